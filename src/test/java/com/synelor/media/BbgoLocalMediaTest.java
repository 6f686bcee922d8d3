/*
 * Exercises the BbgoTranscriptionLab and BBGoLocalTranscode modules on two AVI resources copied
 * into the files directory, one of which has no audio. Output lands in the cache directory, and
 * tests check both the resolved figures and the files left behind. Ordering depends on
 * BbgoMediaNative.WORKER: blockWorker from the companion test holds it, so calls can queue and be
 * cancelled before they start. Mid-job cancels come through Host.onEvent on the first progress
 * event.
 */
package com.synelor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.synelor.BbgoHostExample.Host;
import com.synelor.BbgoHostExample.HostPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BbgoLocalMediaTest {
  private final Host host = new Host();
  private final File files = host.app.getFilesDir();
  private final File cache = host.app.getCacheDir();
  /**
   * File URIs of the copied resources. The silent clip has no audio track, so inspectMedia rejects
   * it with MEDIA_NO_AUDIO.
   */
  private final String clip = "file://" + files + "/clip.avi";
  private final String silent = "file://" + files + "/silent.avi";

  public BbgoLocalMediaTest() throws Exception {
    for (String name : new String[] {"clip.avi", "silent.avi"})
      try (InputStream in = getClass().getResourceAsStream("/media/" + name)) {
        // The copy does not replace existing files, so a target that already exists makes the
        // constructor throw.
        Files.copy(in, new File(files, name).toPath());
      }
    // The progress throttle counts from time 0, so the clock starts a second in.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private HostPromise prepare(String input, String output) throws Exception {
    return host.run("BbgoTranscriptionLab.prepare [\"" + input + "\",\"file://" + cache + "/" + output + "\"]");
  }

  /** Also waits for the convert's cleanup, which runs after it settles, to end. */
  private HostPromise convert(String id, String input) throws Exception {
    // blockWorker returns only once its hold has started on the worker, which is after the
    // convert's queued cleanup. The immediate countDown then frees the worker.
    HostPromise promise = host.run("BBGoLocalTranscode.convert [\"" + id + "\",\"" + input + "\"]");
    BbgoTranscriptionModuleTest.blockWorker().countDown();
    return promise;
  }

  private static double number(HostPromise promise, String key) {
    return ((ReadableMap) promise.value).getDouble(key);
  }

  @Test
  public void runtimeInfoAndConstantsShowTheNativeLibrary() throws Exception {
    assertEquals(1, number(host.run("BbgoTranscriptionLab.runtimeInfo []"), "apiVersion"), 0);
    for (String name : new String[] {"BbgoTranscriptionLab", "BBGoLocalTranscode"})
      assertEquals(true, ((BaseJavaModule) host.modules.get(name)).getConstants().get("supported"));
  }

  @Test
  public void inspectMediaGivesDurationAndAudioStart() throws Exception {
    HostPromise media = host.run("BbgoTranscriptionLab.inspectMedia [\"" + clip + "\"]");
    assertEquals(4.1, number(media, "durationSeconds"), 0.05);
    assertEquals(0, number(media, "audioStart"), 0.05);
    assertEquals("MEDIA_NO_AUDIO", host.run("BbgoTranscriptionLab.inspectMedia [\"" + silent + "\"]").code);
  }

  @Test
  public void prepareWritesTheWholeClipAsSixteenKilohertzMonoWav() throws Exception {
    HostPromise audio = prepare(clip, "offline-transcription-1.wav");
    // The prepared audio measures about 4.0 s while the source reports 4.1 s, so the two durations
    // are checked separately.
    assertEquals(4.0, number(audio, "durationSeconds"), 0.15);
    assertEquals(0, number(audio, "firstPTS"), 0.05);
    assertEquals(4.1, number(audio, "sourceDurationSeconds"), 0.05);
    // The header fields are little-endian: offset 22 is channels (1), offset 24 is sample rate
    // (16000), offset 34 is bits per sample (16), and offset 40 is the data size. At 16000 samples
    // × 2 bytes × 1 channel the data grows by 32 000 bytes a second, so 4.0 s gives 128 000 bytes.
    // Everything after the 44-byte header is data.
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(cache, "offline-transcription-1.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(Arrays.copyOf(wav.array(), 4)));
    assertEquals(1, wav.getShort(22));
    assertEquals(16000, wav.getInt(24));
    assertEquals(16, wav.getShort(34));
    assertEquals(Math.round(number(audio, "durationSeconds") * 32000), wav.getInt(40));
    assertEquals(wav.capacity() - 44, wav.getInt(40));
  }

  @Test
  public void prepareRangeWritesTheWindow() throws Exception {
    HostPromise audio = host.run("BbgoTranscriptionLab.prepareRange [\"" + clip + "\",\"file://" + cache + "/offline-transcription-2.wav\",1,2.5]");
    // The window from 1 s to 2.5 s lasts 1.5 s, and 1.5 × 32 000 = 48 000 data bytes, plus the
    // 44-byte header, as the length check below expects.
    assertEquals(1.5, number(audio, "durationSeconds"), 0.01);
    assertEquals(1.0, number(audio, "firstPTS"), 0.01);
    assertEquals(2.5, number(audio, "lastEnd"), 0.01);
    assertEquals(44 + 48000, new File(cache, "offline-transcription-2.wav").length());
    // A range ending at 65.5 s is refused with MEDIA_RANGE.
    assertEquals("MEDIA_RANGE", host.run("BbgoTranscriptionLab.prepareRange [\"" + clip + "\",\"file://" + cache + "/w.wav\",0,65.5]").code);
  }

  @Test
  public void convertMakesAnMp4AndReportsProgress() throws Exception {
    HostPromise converted = convert("avi-clip1", clip);
    File mp4 = new File(Uri.parse(((ReadableMap) converted.value).getString("uri")).getPath());
    // The output path is derived from the id: bbgo-transcode-<id>.mp4 in the cache directory.
    assertEquals(new File(cache, "bbgo-transcode-avi-clip1.mp4"), mp4);
    assertEquals(mp4.length(), number(converted, "bytes"), 0);
    assertEquals(4.1, number(converted, "duration"), 0.1);
    assertEquals(40, number(converted, "videoFrames"), 0);
    assertEquals(0, number(converted, "skippedAudioPackets"), 0);
    assertTrue(host.events.get(0).startsWith("BBGoTranscodeProgress {"));
    assertTrue(host.events.get(0).contains("id=avi-clip1"));
    // An id containing a space is expected to be rejected with TRANSCODE_BUSY.
    assertEquals("TRANSCODE_BUSY", convert("bad id", clip).code);
  }

  @Test
  public void cancelOrPauseDuringAConvertRejectsCancelledAndLeavesNoMp4() throws Exception {
    // The worker is held so the convert only queues. Cancelling another id must not touch it, and
    // then either a cancel of its own id or a host pause comes in before it starts. Both must
    // reject with TRANSCODE_CANCELLED. The resume restores the host for the next pass.
    for (String stop : new String[] {"cancel", "pause"}) {
      CountDownLatch worker = BbgoTranscriptionModuleTest.blockWorker();
      HostPromise promise = host.call("BBGoLocalTranscode.convert [\"avi-clip1\",\"" + clip + "\"]");
      host.call("BBGoLocalTranscode.cancel [\"avi-other\"]");
      host.run(stop.equals("cancel") ? "BBGoLocalTranscode.cancel [\"avi-clip1\"]" : "pause");
      worker.countDown();
      host.await(promise);
      assertEquals("TRANSCODE_CANCELLED", promise.code);
      host.run("resume");
    }
    BbgoTranscriptionModuleTest.blockWorker().countDown(); // the last job's slot is free again
    // The first progress event cancels the job from the emitting thread, so this cancel lands
    // while encoding is under way. No .mp4 may survive it.
    host.onEvent = () -> ((BBGoLocalTranscodeModule) host.modules.get("BBGoLocalTranscode")).cancel("avi-clip1");
    assertEquals("TRANSCODE_CANCELLED", convert("avi-clip1", clip).code);
    assertArrayEquals(new String[0], cache.list((dir, name) -> name.endsWith(".mp4")));
  }

  @Test
  public void creatingTheModulesRemovesLeftoversOncePerProcess() throws Exception {
    // Only the first two names are expected to go: an avi transcode output and a numbered
    // transcription WAV. A transcode name without avi-, a WAV with a non-digit suffix, a .part
    // file, an unrelated file, and a directory with a WAV-like name all stay.
    String[] names = {"bbgo-transcode-avi-x1.mp4", "offline-transcription-12.wav", "bbgo-transcode-x1.mp4",
        "offline-transcription-a.wav", "bbgo-transcode-avi-x1.mp4.part", "notes.txt"};
    for (String name : names) Files.writeString(new File(cache, name).toPath(), "x");
    new File(cache, "offline-transcription-3.wav").mkdir();
    java.lang.reflect.Field cleaned = BbgoMediaNative.class.getDeclaredField("cleaned");
    cleaned.setAccessible(true);
    ((AtomicBoolean) cleaned.get(null)).set(false); // as after a process restart
    new BbgoLocalMediaPackage().createNativeModules(host.context);
    // Waiting on a no-op submitted to the worker ensures the cleanup that module creation queued
    // there has finished before the directory is listed.
    BbgoMediaNative.WORKER.submit(() -> {}).get();
    assertEquals(Set.of("bbgo-transcode-x1.mp4", "offline-transcription-a.wav", "bbgo-transcode-avi-x1.mp4.part",
        "notes.txt", "offline-transcription-3.wav"), Set.of(cache.list()));
    // With the flag now set, building the modules again must leave a fresh leftover in place.
    Files.writeString(new File(cache, names[0]).toPath(), "x");
    new BbgoLocalMediaPackage().createNativeModules(host.context);
    BbgoMediaNative.WORKER.submit(() -> {}).get();
    assertTrue(new File(cache, names[0]).exists());
  }

  @Test
  public void aClipWithoutAudioCanBeConvertedButNotPrepared() throws Exception {
    // Preparing a clip without audio fails with MEDIA_DECODE and writes nothing. Converting the
    // same clip still succeeds with no skipped audio packets.
    assertEquals("MEDIA_DECODE", prepare(silent, "offline-transcription-4.wav").code);
    assertFalse(new File(cache, "offline-transcription-4.wav").exists());
    assertEquals(0, number(convert("avi-silent", silent), "skippedAudioPackets"), 0);
  }

  @Test
  public void anOutputThatExistsOrIsTheSourceIsRefusedAndLeftAlone() throws Exception {
    Files.writeString(new File(cache, "offline-transcription-5.wav").toPath(), "keep");
    // An existing output keeps its content, and naming the source as its own output leaves the
    // source's length unchanged. Both cases reject with MEDIA_DECODE.
    assertEquals("MEDIA_DECODE", prepare(clip, "offline-transcription-5.wav").code);
    assertEquals("keep", Files.readString(new File(cache, "offline-transcription-5.wav").toPath()));
    long size = new File(files, "clip.avi").length();
    assertEquals("MEDIA_DECODE", host.run("BbgoTranscriptionLab.prepare [\"" + clip + "\",\"" + clip + "\"]").code);
    assertEquals(size, new File(files, "clip.avi").length());
  }

  @Test
  public void aCancelBeforeOrDuringDecodingRejectsCancelledAndRemovesTheOutput() throws Exception {
    CountDownLatch worker = BbgoTranscriptionModuleTest.blockWorker();
    // The held worker keeps this prepare queued, so the cancel arrives before decoding starts.
    HostPromise before = host.call("BbgoTranscriptionLab.prepare [\"" + clip + "\",\"file://" + cache + "/offline-transcription-6.wav\"]");
    host.run("BbgoTranscriptionLab.cancel []");
    worker.countDown();
    host.await(before);
    assertEquals("MEDIA_CANCELLED", before.code);
    // The second prepare is cancelled on its first progress event, whose payload carries id=audio.
    // The empty cache afterwards shows that neither WAV from this test was left.
    host.onEvent = () -> ((BbgoTranscriptionModule) host.modules.get("BbgoTranscriptionLab")).cancel();
    assertEquals("MEDIA_CANCELLED", prepare(clip, "offline-transcription-7.wav").code);
    assertTrue(host.events.get(0).contains("id=audio"));
    assertArrayEquals(new String[0], cache.list());
  }

  @Test
  public void aConversionMuchShorterThanItsSourceFails() throws Exception {
    File truncated = new File(files, "truncated.avi");
    // Keeping only the first 12 000 bytes makes a clip much shorter than its header claims, so the
    // convert must fail with TRANSCODE_FAILED and leave no .mp4.
    Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(new File(files, "clip.avi").toPath()), 12_000));
    assertEquals("TRANSCODE_FAILED", convert("avi-cut", "file://" + truncated).code);
    assertArrayEquals(new String[0], cache.list((dir, name) -> name.endsWith(".mp4")));
  }
}
