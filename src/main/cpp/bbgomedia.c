/*
 * bbgomedia: the native side of com.synelor.media.BbgoMediaNative, on FFmpeg.
 * probe reads a file's streams, audio decodes a window of its audio to a 16 kHz mono WAV, and convert
 * turns an AVI into an MP4 (H.264 video, AAC audio). Failures throw java.io.IOException.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define WAV_RATE 16000

/* FFmpeg logs only errors; the Java side reports the rest. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  av_log_set_level(AV_LOG_ERROR);
  return JNI_VERSION_1_6;
}

/* The Java job: progress(fraction) reports and answers whether to stop. */
typedef struct {
  JNIEnv *env;
  jobject job;
  jmethodID progress;
} Job;

static Job job_of(JNIEnv *env, jobject job) {
  Job value = {env, job, NULL};
  if (job) value.progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, job), "progress", "(D)Z");
  return value;
}

static int stop_requested(Job *job, double fraction) {
  if (!job->progress) return 0;
  if (fraction < 0) fraction = 0;
  if (fraction > 1) fraction = 1;
  jboolean stop = (*job->env)->CallBooleanMethod(job->env, job->job, job->progress, fraction);
  return stop || (*job->env)->ExceptionCheck(job->env);
}

static void throw_io(JNIEnv *env, const char *message) {
  if ((*env)->ExceptionCheck(env)) return;
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static jdoubleArray doubles(JNIEnv *env, double a, double b, double c, double d) {
  jdouble values[4] = {a, b, c, d};
  jdoubleArray result = (*env)->NewDoubleArray(env, 4);
  if (result) (*env)->SetDoubleArrayRegion(env, result, 0, 4, values);
  return result;
}

static int open_input(const char *path, AVFormatContext **format) {
  if (avformat_open_input(format, path, NULL, NULL) < 0) return -1;
  return avformat_find_stream_info(*format, NULL) < 0 ? -1 : 0;
}

static double duration_of(AVFormatContext *format) {
  if (format->duration != AV_NOPTS_VALUE) return format->duration / (double) AV_TIME_BASE;
  double longest = 0;
  for (unsigned i = 0; i < format->nb_streams; i++) {
    AVStream *stream = format->streams[i];
    double seconds = stream->duration == AV_NOPTS_VALUE ? 0 : stream->duration * av_q2d(stream->time_base);
    if (seconds > longest) longest = seconds;
  }
  return longest;
}

/* The best stream of that type, or -1; cover art does not count as video. */
static int find_stream(AVFormatContext *format, enum AVMediaType type) {
  int index = av_find_best_stream(format, type, -1, -1, NULL, 0);
  if (index < 0) return -1;
  if (format->streams[index]->disposition & AV_DISPOSITION_ATTACHED_PIC) return -1;
  return index;
}

static AVCodecContext *open_decoder(AVStream *stream) {
  const AVCodec *codec = avcodec_find_decoder(stream->codecpar->codec_id);
  AVCodecContext *context = codec ? avcodec_alloc_context3(codec) : NULL;
  if (!context) return NULL;
  context->pkt_timebase = stream->time_base;
  if (avcodec_parameters_to_context(context, stream->codecpar) < 0 || avcodec_open2(context, codec, NULL) < 0)
    avcodec_free_context(&context);
  return context;
}

static double frame_time(AVFrame *frame, AVStream *stream, double fallback) {
  return frame->best_effort_timestamp == AV_NOPTS_VALUE ? fallback
      : frame->best_effort_timestamp * av_q2d(stream->time_base);
}

static void fix_layout(AVFrame *frame) {
  if (frame->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
    av_channel_layout_default(&frame->ch_layout, frame->ch_layout.nb_channels);
}

JNIEXPORT jdoubleArray JNICALL Java_com_synelor_media_BbgoMediaNative_probe(JNIEnv *env, jclass type, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  AVFormatContext *format = NULL;
  jdoubleArray result = NULL;
  if (open_input(name, &format) < 0) {
    throw_io(env, "Cannot read media");
  } else {
    int audio = find_stream(format, AVMEDIA_TYPE_AUDIO);
    int video = find_stream(format, AVMEDIA_TYPE_VIDEO);
    double start = 0;
    if (audio >= 0 && format->streams[audio]->start_time != AV_NOPTS_VALUE)
      start = format->streams[audio]->start_time * av_q2d(format->streams[audio]->time_base);
    result = doubles(env, duration_of(format), audio >= 0, video >= 0, start);
  }
  avformat_close_input(&format);
  (*env)->ReleaseStringUTFChars(env, path, name);
  return result;
}

static void put_le(uint8_t *at, uint32_t value, int bytes) {
  for (int i = 0; i < bytes; i++) at[i] = (uint8_t) (value >> (8 * i));
}

/* The 44-byte header of a 16 kHz mono 16-bit PCM WAV file holding that many data bytes. */
static int write_wav_header(FILE *file, uint32_t data_bytes) {
  uint8_t header[44];
  memcpy(header, "RIFF", 4);
  put_le(header + 4, 36 + data_bytes, 4);
  memcpy(header + 8, "WAVEfmt ", 8);
  put_le(header + 16, 16, 4);
  put_le(header + 20, 1, 2);
  put_le(header + 22, 1, 2);
  put_le(header + 24, WAV_RATE, 4);
  put_le(header + 28, WAV_RATE * 2, 4);
  put_le(header + 32, 2, 2);
  put_le(header + 34, 16, 2);
  memcpy(header + 36, "data", 4);
  put_le(header + 40, data_bytes, 4);
  return fseek(file, 0, SEEK_SET) == 0 && fwrite(header, 1, 44, file) == 44 ? 0 : -1;
}

/* Resamples count samples (none to flush) and appends them to the WAV data. */
static int write_pcm(SwrContext *swr, const uint8_t **input, int count, FILE *file, int64_t *written) {
  int capacity = swr_get_out_samples(swr, count);
  if (capacity <= 0) return 0;
  int16_t *samples = malloc(capacity * sizeof(int16_t));
  if (!samples) return -1;
  uint8_t *planes[1] = {(uint8_t *) samples};
  int made = swr_convert(swr, planes, capacity, input, count);
  if (made > 0 && fwrite(samples, sizeof(int16_t), made, file) != (size_t) made) made = -1;
  free(samples);
  if (made < 0) return -1;
  *written += made;
  return 0;
}

JNIEXPORT jdoubleArray JNICALL Java_com_synelor_media_BbgoMediaNative_audio(JNIEnv *env, jclass type,
    jstring input, jstring output, jdouble start, jdouble end, jobject job_object) {
  Job job = job_of(env, job_object);
  const char *in_name = (*env)->GetStringUTFChars(env, input, NULL);
  const char *out_name = (*env)->GetStringUTFChars(env, output, NULL);
  AVFormatContext *format = NULL;
  AVCodecContext *decoder = NULL;
  SwrContext *swr = NULL;
  AVPacket *packet = av_packet_alloc();
  AVFrame *frame = av_frame_alloc();
  FILE *file = NULL;
  const char *error = NULL;
  jdoubleArray result = NULL;
  int64_t written = 0;
  double first = -1, last = 0, next = 0;
  int index = -1, finished = 0;
  AVStream *stream = NULL;

  if (!packet || !frame) error = "Out of memory";
  else if (open_input(in_name, &format) < 0) error = "Cannot read media";
  else if ((index = find_stream(format, AVMEDIA_TYPE_AUDIO)) < 0) error = "No audio stream";
  else if (!(decoder = open_decoder(stream = format->streams[index]))) error = "No audio decoder";
  else if (!(file = fopen(out_name, "wb")) || write_wav_header(file, 0) < 0) error = "Cannot write output";
  if (!error && start > 0)
    av_seek_frame(format, index, (int64_t) (start / av_q2d(stream->time_base)), AVSEEK_FLAG_BACKWARD);

  while (!error && !finished) {
    if (av_read_frame(format, packet) < 0) {
      avcodec_send_packet(decoder, NULL);
      finished = 1;
    } else {
      int skip = packet->stream_index != index;
      if (!skip) avcodec_send_packet(decoder, packet); /* a packet that fails to decode is left out */
      av_packet_unref(packet);
      if (skip) continue;
    }
    while (!error && avcodec_receive_frame(decoder, frame) >= 0) {
      double time = frame_time(frame, stream, next);
      double span = frame->nb_samples / (double) frame->sample_rate;
      next = time + span;
      if (stop_requested(&job, (time - start) / (end - start))) error = "Cancelled";
      double from = time > start ? time : start;
      double to = next < end ? next : end;
      int offset = (int) ((from - time) * frame->sample_rate + 0.5);
      int count = (int) ((to - from) * frame->sample_rate + 0.5);
      if (offset + count > frame->nb_samples) count = frame->nb_samples - offset;
      if (!error && count > 0) {
        fix_layout(frame);
        AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
        int channels = frame->ch_layout.nb_channels;
        int planar = av_sample_fmt_is_planar(frame->format);
        int bytes = av_get_bytes_per_sample(frame->format) * (planar ? 1 : channels);
        const uint8_t *planes[64];
        if (!swr && (swr_alloc_set_opts2(&swr, &mono, AV_SAMPLE_FMT_S16, WAV_RATE, &frame->ch_layout,
                         frame->format, frame->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0)) {
          error = "Cannot resample audio";
        } else if (channels > 64) {
          error = "Too many channels";
        } else {
          for (int i = 0; i < (planar ? channels : 1); i++) planes[i] = frame->extended_data[i] + offset * bytes;
          if (write_pcm(swr, planes, count, file, &written) < 0) error = "Cannot write output";
          if (first < 0) first = from;
          last = to;
        }
      }
      if (next >= end) finished = 1;
      av_frame_unref(frame);
    }
  }
  if (!error && swr && write_pcm(swr, NULL, 0, file, &written) < 0) error = "Cannot write output";
  if (!error && written == 0) error = "No audio in that interval";
  if (!error && (write_wav_header(file, (uint32_t) (written * 2)) < 0 || fflush(file) != 0)) error = "Cannot write output";
  if (error) throw_io(env, error);
  else result = doubles(env, written / (double) WAV_RATE, first, last, duration_of(format));

  if (file) fclose(file);
  swr_free(&swr);
  avcodec_free_context(&decoder);
  avformat_close_input(&format);
  av_frame_free(&frame);
  av_packet_free(&packet);
  (*env)->ReleaseStringUTFChars(env, input, in_name);
  (*env)->ReleaseStringUTFChars(env, output, out_name);
  return result;
}

/* One AVI to MP4 conversion: its input, output, codecs and counters. */
typedef struct {
  AVFormatContext *in, *out;
  AVCodecContext *video_decoder, *video_encoder, *audio_decoder, *audio_encoder;
  AVStream *video_in, *audio_in, *video_out, *audio_out;
  struct SwsContext *sws;
  SwrContext *swr;
  AVAudioFifo *fifo;
  AVFrame *frame, *scaled, *chunk;
  AVPacket *packet, *encoded;
  int64_t next_video_pts, audio_pts;
  double audio_packets, video_frames, skipped;
} Convert;

static int write_packets(Convert *c, AVCodecContext *encoder, AVStream *stream, double *count) {
  int status;
  while ((status = avcodec_receive_packet(encoder, c->encoded)) >= 0) {
    av_packet_rescale_ts(c->encoded, encoder->time_base, stream->time_base);
    c->encoded->stream_index = stream->index;
    if (av_interleaved_write_frame(c->out, c->encoded) < 0) return -1;
    (*count)++;
  }
  return status == AVERROR(EAGAIN) || status == AVERROR_EOF ? 0 : -1;
}

/* Encodes one decoded video frame as yuv420p at the encoder's frame rate; NULL flushes. */
static int encode_video(Convert *c, AVFrame *frame) {
  AVFrame *source = frame;
  if (frame && frame->format != AV_PIX_FMT_YUV420P) {
    c->sws = sws_getCachedContext(c->sws, frame->width, frame->height, frame->format, c->video_encoder->width,
        c->video_encoder->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    if (!c->scaled->data[0]) {
      c->scaled->format = AV_PIX_FMT_YUV420P;
      c->scaled->width = c->video_encoder->width;
      c->scaled->height = c->video_encoder->height;
      if (av_frame_get_buffer(c->scaled, 0) < 0) return -1;
    }
    if (!c->sws || av_frame_make_writable(c->scaled) < 0) return -1;
    sws_scale(c->sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height, c->scaled->data,
        c->scaled->linesize);
    source = c->scaled;
  }
  if (source) {
    int64_t pts = frame->best_effort_timestamp == AV_NOPTS_VALUE ? c->next_video_pts
        : av_rescale_q(frame->best_effort_timestamp, c->video_in->time_base, c->video_encoder->time_base);
    source->pts = pts < c->next_video_pts ? c->next_video_pts : pts;
    source->pict_type = AV_PICTURE_TYPE_NONE;
    c->next_video_pts = source->pts + 1;
  }
  if (avcodec_send_frame(c->video_encoder, source) < 0) return -1;
  return write_packets(c, c->video_encoder, c->video_out, &c->video_frames);
}

/* Encodes whole AAC frames from the FIFO; at the end, the rest and the encoder's flush too. */
static int encode_audio(Convert *c, int final) {
  int size = c->audio_encoder->frame_size;
  while (av_audio_fifo_size(c->fifo) >= size || (final && av_audio_fifo_size(c->fifo) > 0)) {
    int count = FFMIN(size, av_audio_fifo_size(c->fifo));
    av_frame_unref(c->chunk);
    c->chunk->nb_samples = count;
    c->chunk->format = c->audio_encoder->sample_fmt;
    c->chunk->sample_rate = c->audio_encoder->sample_rate;
    if (av_channel_layout_copy(&c->chunk->ch_layout, &c->audio_encoder->ch_layout) < 0
        || av_frame_get_buffer(c->chunk, 0) < 0
        || av_audio_fifo_read(c->fifo, (void **) c->chunk->data, count) < count) return -1;
    c->chunk->pts = c->audio_pts;
    c->audio_pts += count;
    if (avcodec_send_frame(c->audio_encoder, c->chunk) < 0
        || write_packets(c, c->audio_encoder, c->audio_out, &c->audio_packets) < 0) return -1;
  }
  if (!final) return 0;
  if (avcodec_send_frame(c->audio_encoder, NULL) < 0) return -1;
  return write_packets(c, c->audio_encoder, c->audio_out, &c->audio_packets);
}

/* Resamples one decoded audio frame (NULL flushes the resampler) into the FIFO. */
static int add_audio(Convert *c, AVFrame *frame) {
  if (!c->swr) {
    if (!frame) return 0;
    fix_layout(frame);
    if (swr_alloc_set_opts2(&c->swr, &c->audio_encoder->ch_layout, c->audio_encoder->sample_fmt,
            c->audio_encoder->sample_rate, &frame->ch_layout, frame->format, frame->sample_rate, 0, NULL) < 0
        || swr_init(c->swr) < 0) return -1;
    if (frame->best_effort_timestamp != AV_NOPTS_VALUE)
      c->audio_pts = av_rescale_q(frame->best_effort_timestamp, c->audio_in->time_base, c->audio_encoder->time_base);
  }
  int capacity = swr_get_out_samples(c->swr, frame ? frame->nb_samples : 0);
  if (capacity <= 0) return 0;
  uint8_t **data = NULL;
  if (av_samples_alloc_array_and_samples(&data, NULL, c->audio_encoder->ch_layout.nb_channels, capacity,
          c->audio_encoder->sample_fmt, 0) < 0) return -1;
  int made = swr_convert(c->swr, data, capacity, frame ? (const uint8_t **) frame->extended_data : NULL,
      frame ? frame->nb_samples : 0);
  if (made > 0 && av_audio_fifo_write(c->fifo, (void **) data, made) < made) made = -1;
  av_freep(&data[0]);
  av_freep(&data);
  return made < 0 ? -1 : encode_audio(c, 0);
}

/* Sends a packet (NULL flushes) to its decoder and encodes what comes out. */
static int decode(Convert *c, AVCodecContext *decoder, AVPacket *packet) {
  int video = decoder == c->video_decoder;
  if (avcodec_send_packet(decoder, packet) < 0) {
    if (!video) c->skipped++;
    return 0;
  }
  int status;
  while ((status = avcodec_receive_frame(decoder, c->frame)) >= 0) {
    int failed = video ? encode_video(c, c->frame) : add_audio(c, c->frame);
    av_frame_unref(c->frame);
    if (failed < 0) return -1;
  }
  if (status != AVERROR(EAGAIN) && status != AVERROR_EOF && !video) c->skipped++;
  return 0;
}

static const char *open_video_encoder(Convert *c) {
  const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
  if (!codec) codec = avcodec_find_encoder(AV_CODEC_ID_H264);
  AVCodecContext *encoder = c->video_encoder = codec ? avcodec_alloc_context3(codec) : NULL;
  if (!encoder) return "No H.264 encoder";
  AVRational rate = av_guess_frame_rate(c->in, c->video_in, NULL);
  if (rate.num <= 0 || rate.den <= 0) rate = (AVRational) {25, 1};
  encoder->width = c->video_decoder->width;
  encoder->height = c->video_decoder->height;
  encoder->pix_fmt = AV_PIX_FMT_YUV420P;
  encoder->sample_aspect_ratio = c->video_decoder->sample_aspect_ratio;
  encoder->framerate = rate;
  encoder->time_base = av_inv_q(rate);
  if (c->out->oformat->flags & AVFMT_GLOBALHEADER) encoder->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
  av_opt_set(encoder->priv_data, "preset", "veryfast", 0);
  if (avcodec_open2(encoder, codec, NULL) < 0 || !(c->video_out = avformat_new_stream(c->out, NULL))
      || avcodec_parameters_from_context(c->video_out->codecpar, encoder) < 0) return "Cannot open H.264 encoder";
  c->video_out->time_base = encoder->time_base;
  return NULL;
}

static const char *open_audio_encoder(Convert *c) {
  const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
  AVCodecContext *encoder = c->audio_encoder = codec ? avcodec_alloc_context3(codec) : NULL;
  if (!encoder) return "No AAC encoder";
  int rate = c->audio_decoder->sample_rate > 0 ? c->audio_decoder->sample_rate : 44100;
  int supported = 0;
  for (const int *each = codec->supported_samplerates; each && *each; each++) supported |= *each == rate;
  encoder->sample_rate = supported || !codec->supported_samplerates ? rate : 44100;
  AVChannelLayout layout = c->audio_decoder->ch_layout.nb_channels > 1 ? (AVChannelLayout) AV_CHANNEL_LAYOUT_STEREO
      : (AVChannelLayout) AV_CHANNEL_LAYOUT_MONO;
  av_channel_layout_copy(&encoder->ch_layout, &layout);
  encoder->sample_fmt = AV_SAMPLE_FMT_FLTP;
  encoder->bit_rate = 128000;
  encoder->time_base = (AVRational) {1, encoder->sample_rate};
  if (c->out->oformat->flags & AVFMT_GLOBALHEADER) encoder->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
  if (avcodec_open2(encoder, codec, NULL) < 0 || !(c->audio_out = avformat_new_stream(c->out, NULL))
      || avcodec_parameters_from_context(c->audio_out->codecpar, encoder) < 0
      || !(c->fifo = av_audio_fifo_alloc(encoder->sample_fmt, encoder->ch_layout.nb_channels, encoder->frame_size)))
    return "Cannot open AAC encoder";
  c->audio_out->time_base = encoder->time_base;
  return NULL;
}

JNIEXPORT jdoubleArray JNICALL Java_com_synelor_media_BbgoMediaNative_convert(JNIEnv *env, jclass type,
    jstring input, jstring output, jobject job_object) {
  Job job = job_of(env, job_object);
  const char *in_name = (*env)->GetStringUTFChars(env, input, NULL);
  const char *out_name = (*env)->GetStringUTFChars(env, output, NULL);
  Convert c = {0};
  const char *error = NULL;
  jdoubleArray result = NULL;
  int video = -1, audio = -1, header = 0;
  c.frame = av_frame_alloc();
  c.scaled = av_frame_alloc();
  c.chunk = av_frame_alloc();
  c.packet = av_packet_alloc();
  c.encoded = av_packet_alloc();

  if (!c.frame || !c.scaled || !c.chunk || !c.packet || !c.encoded) error = "Out of memory";
  else if (open_input(in_name, &c.in) < 0) error = "Cannot read media";
  else if ((video = find_stream(c.in, AVMEDIA_TYPE_VIDEO)) < 0) error = "No video stream";
  else if (!(c.video_decoder = open_decoder(c.video_in = c.in->streams[video]))) error = "No video decoder";
  else if ((audio = find_stream(c.in, AVMEDIA_TYPE_AUDIO)) >= 0
      && !(c.audio_decoder = open_decoder(c.audio_in = c.in->streams[audio]))) error = "No audio decoder";
  else if (avformat_alloc_output_context2(&c.out, NULL, "mp4", out_name) < 0) error = "Cannot create MP4";
  if (!error) error = open_video_encoder(&c);
  if (!error && c.audio_decoder) error = open_audio_encoder(&c);
  if (!error && (avio_open(&c.out->pb, out_name, AVIO_FLAG_WRITE) < 0 || avformat_write_header(c.out, NULL) < 0))
    error = "Cannot write MP4";
  header = !error;

  double duration = error ? 0 : duration_of(c.in);
  while (!error && av_read_frame(c.in, c.packet) >= 0) {
    AVStream *stream = c.in->streams[c.packet->stream_index];
    int64_t stamp = c.packet->pts != AV_NOPTS_VALUE ? c.packet->pts : c.packet->dts;
    double time = stamp == AV_NOPTS_VALUE ? 0 : stamp * av_q2d(stream->time_base);
    if (stop_requested(&job, duration > 0 ? time / duration : 0)) error = "Cancelled";
    else if (c.packet->stream_index == video && decode(&c, c.video_decoder, c.packet) < 0) error = "Cannot encode video";
    else if (c.packet->stream_index == audio && decode(&c, c.audio_decoder, c.packet) < 0) error = "Cannot encode audio";
    av_packet_unref(c.packet);
  }
  if (!error && (decode(&c, c.video_decoder, NULL) < 0 || encode_video(&c, NULL) < 0)) error = "Cannot encode video";
  if (!error && c.audio_decoder && (decode(&c, c.audio_decoder, NULL) < 0 || add_audio(&c, NULL) < 0
      || encode_audio(&c, 1) < 0)) error = "Cannot encode audio";
  if (!error && av_write_trailer(c.out) < 0) error = "Cannot write MP4";
  if (header && error) av_write_trailer(c.out);
  if (c.out && c.out->pb) avio_closep(&c.out->pb);

  if (!error) {
    AVFormatContext *written = NULL;
    if (open_input(out_name, &written) < 0) error = "Cannot read MP4";
    else result = doubles(env, duration_of(written), c.audio_packets, c.video_frames, c.skipped);
    avformat_close_input(&written);
  }
  if (error) throw_io(env, error);

  av_audio_fifo_free(c.fifo);
  swr_free(&c.swr);
  sws_freeContext(c.sws);
  avcodec_free_context(&c.video_decoder);
  avcodec_free_context(&c.video_encoder);
  avcodec_free_context(&c.audio_decoder);
  avcodec_free_context(&c.audio_encoder);
  avformat_free_context(c.out);
  avformat_close_input(&c.in);
  av_frame_free(&c.frame);
  av_frame_free(&c.scaled);
  av_frame_free(&c.chunk);
  av_packet_free(&c.packet);
  av_packet_free(&c.encoded);
  (*env)->ReleaseStringUTFChars(env, input, in_name);
  (*env)->ReleaseStringUTFChars(env, output, out_name);
  return result;
}
