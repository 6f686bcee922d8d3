/*
 * Loads the private native media library once per process and shares helpers between the local
 * media modules. SUPPORTED records whether loading worked, and callers check it before any native
 * method. WORKER is a single thread, so conversion work and cache cleanup run one after another.
 * Job carries cancellation into the native engine and progress events back out. file limits paths
 * to app-private directories. validateMp4 decodes a sample from each output track after a
 * conversion.
 */
package com.synelor.media;

import android.content.pm.ApplicationInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Private JNI boundary shared by local media modules and QA fixture cleanup. */
public final class BbgoMediaNative {
  /** Serial worker for JNI calls and temporary-file cleanup. */
  public static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  /** Whether the private native media library loaded in this process. */
  public static final boolean SUPPORTED;
  /**
   * Guards cleanupAfterProcessRestart so only the first module creation in a process schedules a
   * cleanup.
   */
  private static final AtomicBoolean cleaned = new AtomicBoolean();

  static {
    boolean loaded;
    try {
      System.loadLibrary("bbgomedia");
      loaded = true;
    } catch (UnsatisfiedLinkError ignored) {
      loaded = false;
    }
    SUPPORTED = loaded;
  }

  private BbgoMediaNative() {}

  /** Native cancellation and progress callback shared by transcode and transcription jobs. */
  public static final class Job {
    /** Generation identifier used for progress events and cancel matching. */
    public final String id;
    /** Cooperative cancellation checked by the native engine. */
    public volatile boolean cancelled;

    private final ReactApplicationContext context;
    /**
     * Starts at 0, so the first callback is never throttled.
     */
    private long lastProgressTime;

    public Job(ReactApplicationContext context, String id) {
      this.context = context;
      this.id = id;
    }

    /** Throttled native callback; returns whether the native engine should stop. */
    public boolean progress(double fraction) {
      // Returning true asks the native engine to stop. Cancellation is checked before throttling,
      // so every callback sees it.
      if (cancelled) return true;
      long now = SystemClock.elapsedRealtime();
      // Events go out at most once per 150 ms, and only while React is active. Negative fractions
      // are never sent. Example: callbacks at 1000, 1100 and 1160 ms emit at 1000 and 1160.
      if (context != null
          && context.hasActiveReactInstance()
          && fraction >= 0
          && now - lastProgressTime >= 150) {
        lastProgressTime = now;
        WritableMap payload = Arguments.createMap();
        payload.putString("id", id);
        payload.putDouble("fraction", fraction);
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("BBGoTranscodeProgress", payload);
      }
      return false;
    }
  }

  /**
   * Once per process, removes QA fixtures in non-debuggable builds and leftover transcode and
   * transcription files from the cache directory.
   */
  static void cleanupAfterProcessRestart(ReactApplicationContext context) {
    if (!cleaned.compareAndSet(false, true)) return;
    WORKER.execute(
        () -> {
          // QA fixtures are removed only in non-debuggable builds.
          if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            File directory = new File(context.getFilesDir(), "android-media-qa");
            int removed = 0;
            for (String name :
                new String[] {"source.avi", "first.wav", "tail.wav", "captions.json"})
              if (new File(directory, name).delete()) removed++;
            // Succeeds only once the directory is empty, so unknown files keep it in place.
            directory.delete();
            if (removed > 0) Log.i("BBGoMedia", "Removed regression fixtures: " + removed);
          }
          File[] files = context.getCacheDir().listFiles();
          if (files != null)
            for (File file : files) {
              String name = file.getName();
              // Matches every name convert produces, including outputs kept by earlier successful
              // conversions, and WAV files named offline-transcription-<digits>.
              if (file.isFile()
                  && (name.matches("bbgo-transcode-avi-[a-zA-Z0-9-]{1,100}\\.mp4")
                      || name.matches("offline-transcription-[0-9]+\\.wav"))) //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        });
  }

  /** Resolves a checked app-private file URI for input (read) or output (write). */
  public static File file(
      ReactApplicationContext context, String uriString, boolean writable) throws Exception {
    Uri uri = Uri.parse(uriString);
    if (!"file".equals(uri.getScheme()) || uri.getPath() == null)
      throw new IOException("Local file URI required");
    // The canonical form resolves ".." and symlinks before the prefix check. Appending the
    // separator rejects the root itself and siblings such as "cache-other/x" when the root is
    // "cache".
    File file = new File(uri.getPath()).getCanonicalFile();
    boolean allowed = false;
    for (File root : new File[] {context.getFilesDir(), context.getCacheDir()}) {
      if (file.getPath().startsWith(root.getCanonicalPath() + File.separator)) allowed = true;
    }
    if (!allowed) throw new IOException("App-private file required");
    // Output paths get their parent directories created, and input paths must already be regular
    // files.
    if (writable) {
      if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
        throw new IOException("Cannot create destination");
    } else if (!file.isFile()) throw new IOException("Missing local file");
    return file;
  }

  /** Returns the lowercase hex SHA-256 digest of [file]. */
  public static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[1 << 20];
    try (InputStream in = new FileInputStream(file)) {
      for (int count; (count = in.read(buffer)) != -1; ) digest.update(buffer, 0, count);
    }
    StringBuilder text = new StringBuilder();
    for (byte byteValue : digest.digest())
      text.append(String.format(Locale.US, "%02x", byteValue & 0xff));
    return text.toString();
  }

  /** Decodes the first output sample of each MP4 track to catch truncated or corrupt output. */
  public static void validateMp4(File file, boolean requireAudio) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    boolean video = false;
    boolean audio = false;
    try {
      extractor.setDataSource(file.getPath());
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Tracks that are neither video nor audio are skipped and do not count toward the final
        // check.
        if (mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/"))) continue;
        extractor.selectTrack(index);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        MediaCodec codec = null;
        try {
          codec = MediaCodec.createDecoderByType(mime);
          codec.configure(format, null, null, 0);
          codec.start();
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          boolean inputDone = false;
          boolean decoded = false;
          // Each track gets 10 s. The dequeue timeouts are 10,000 µs, so each loop pass waits at
          // most about 20 ms.
          long deadline = SystemClock.elapsedRealtime() + 10_000;
          while (!decoded && SystemClock.elapsedRealtime() < deadline) {
            if (!inputDone) {
              int input = codec.dequeueInputBuffer(10_000);
              if (input >= 0) {
                int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                if (size < 0) {
                  // Once the extractor has no more samples, end of stream is signalled so the
                  // decoder can flush its pending output.
                  codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                  inputDone = true;
                } else {
                  codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                  extractor.advance();
                }
              }
            }
            int output = codec.dequeueOutputBuffer(info, 10_000);
            if (output >= 0) {
              // Format-change and try-again codes are negative and simply loop. An end-of-stream
              // buffer with no data ends the loop undecoded, so the check below throws.
              decoded = info.size > 0;
              codec.releaseOutputBuffer(output, false);
              if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
          }
          if (!decoded) throw new IOException("Cannot decode output sample");
          if (mime.startsWith("video/")) video = true;
          else audio = true;
        } finally {
          // Unselecting keeps only one track selected on the next pass.
          extractor.unselectTrack(index);
          if (codec != null) {
            // Exceptions from stop are swallowed so release always runs.
            try {
              codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
          }
        }
      }
    } finally {
      extractor.release();
    }
    // A decodable video track is always required; audio is required only when the caller asks.
    if (!video || (requireAudio && !audio)) throw new IOException("Missing decodable output track");
  }

  /**
   * Result indices as used by the transcode module: [1] > 0 means audio must be validated, [2] is
   * the video frame count and [3] is the count of skipped audio packets.
   */
  public static native double[] convert(String input, String output, Job job);

  /**
   * Index 0 is the duration compared against the source.
   */
  public static native double[] probe(String path);

  public static native double[] audio(
      String input, String output, double start, double end, Job job);
}
