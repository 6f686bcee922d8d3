// Stand-in for the device's media extractor: it lists the tracks that an MP4 file really holds, read
// from its moov/trak boxes (handler type and sample entry: avc1 as video/avc, mp4a as audio/mp4a-latm),
// each with its first sample, so that a decoder can be fed from the real output.
package bbgo;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses an MP4 file's moov/trak boxes into one MIME-only format and the first sample of each avc1
 * video or mp4a audio track, then replays only that sample; unlike Android's MediaExtractor,
 * advance always returns false, getSampleTime gives 0 and then -1, seekTo ignores its time and
 * only rewinds to that sample, and release does nothing.
 */
@Implements(MediaExtractor.class)
public class ShadowBbgoMediaExtractor {
  private final List<MediaFormat> formats = new ArrayList<>();
  private final List<byte[]> samples = new ArrayList<>();
  private int selected = -1;
  private boolean read;

  @Implementation
  protected void setDataSource(String path) throws IOException {
    ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Path.of(path)));
    ByteBuffer moov = box(file, "moov");
    if (moov == null) throw new IOException("No moov box");
    for (ByteBuffer trak; (trak = box(moov, "trak")) != null; ) {
      ByteBuffer mdia = box(trak, "mdia");
      ByteBuffer hdlr = box(mdia.duplicate(), "hdlr");
      ByteBuffer stbl = box(box(mdia.duplicate(), "minf"), "stbl");
      ByteBuffer stsd = box(stbl.duplicate(), "stsd");
      String handler = type(hdlr, 8);
      String entry = type(stsd, 12);
      String mime = "vide".equals(handler) && "avc1".equals(entry) ? MediaFormat.MIMETYPE_VIDEO_AVC
          : "soun".equals(handler) && "mp4a".equals(entry) ? MediaFormat.MIMETYPE_AUDIO_AAC : null;
      if (mime == null) continue;
      ByteBuffer stsz = box(stbl.duplicate(), "stsz");
      int size = stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12);
      ByteBuffer stco = box(stbl.duplicate(), "stco");
      long offset = stco != null ? stco.getInt(8) & 0xffffffffL : box(stbl.duplicate(), "co64").getLong(8);
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, mime);
      formats.add(format);
      samples.add(Arrays.copyOfRange(file.array(), (int) offset, (int) offset + size));
    }
  }

  /** The next child box of that type, its payload as a buffer; the parent's position moves past it. */
  private static ByteBuffer box(ByteBuffer parent, String type) {
    while (parent.remaining() >= 8) {
      int start = parent.position();
      long size = parent.getInt(start) & 0xffffffffL;
      int header = 8;
      if (size == 1) { size = parent.getLong(start + 8); header = 16; }
      if (size == 0) size = parent.remaining();
      parent.position(start + (int) size);
      if (type.equals(type(parent, start + 4)))
        return parent.duplicate().position(start + header).limit(start + (int) size).slice();
    }
    return null;
  }

  private static String type(ByteBuffer buffer, int at) {
    byte[] name = new byte[4];
    for (int i = 0; i < 4; i++) name[i] = buffer.get(at + i);
    return new String(name, StandardCharsets.ISO_8859_1);
  }

  @Implementation
  protected int getTrackCount() {
    return formats.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    return formats.get(index);
  }

  @Implementation
  protected void selectTrack(int index) {
    selected = index;
    read = false;
  }

  @Implementation
  protected void unselectTrack(int index) {
    if (selected == index) selected = -1;
  }

  @Implementation
  protected void seekTo(long time, int mode) {
    read = false;
  }

  @Implementation
  protected int readSampleData(ByteBuffer buffer, int offset) {
    if (selected < 0 || read) return -1;
    byte[] sample = samples.get(selected);
    int count = Math.min(sample.length, buffer.capacity() - offset);
    buffer.position(offset);
    buffer.put(sample, 0, count);
    buffer.position(offset).limit(offset + count);
    return count;
  }

  @Implementation
  protected long getSampleTime() {
    return selected < 0 || read ? -1 : 0;
  }

  @Implementation
  protected boolean advance() {
    read = true;
    return false;
  }

  @Implementation
  protected void release() {}
}
