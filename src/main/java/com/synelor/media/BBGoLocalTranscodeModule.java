/*
 * Runs one local AVI-to-MP4 conversion at a time for React Native and resolves the promise with
 * the result's metadata. convert claims the occupied flag and publishes its Job in current. It
 * holds the screen on and then hands the work to the shared native worker thread. On that thread
 * it checks free space, converts, validates the output and compares durations. At the end it
 * always releases the screen, the output file (unless kept), current and the flag. cancel and host
 * pause or destroy only set the job's cancelled flag. The native engine and the checks between
 * steps act on that flag.
 */
package com.synelor.media;

import android.net.Uri;
import android.os.StatFs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Listener-compatible module for one-at-a-time local AVI to MP4 transcoding. */
@ReactModule(name = BBGoLocalTranscodeModule.NAME)
public final class BBGoLocalTranscodeModule
    extends ReactContextBaseJavaModule implements LifecycleEventListener {
  public static final String NAME = "BBGoLocalTranscode";
  private final AtomicBoolean occupied = new AtomicBoolean();
  private volatile BbgoMediaNative.Job current;

  public BBGoLocalTranscodeModule(ReactApplicationContext context) {
    super(context);
    context.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Map<String, Object> getConstants() {
    // Exposes whether the native library loaded, so JavaScript can check before calling convert.
    return Collections.singletonMap("supported", BbgoMediaNative.SUPPORTED);
  }

  /**
   * No-ops that let a JavaScript event emitter subscribe; progress events come from Job.progress,
   * not from these methods.
   */
  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(double count) {}

  /** Cancel the active generation job when it matches [generationID]. */
  @ReactMethod
  public void cancel(String generationID) {
    BbgoMediaNative.Job job = current;
    // An ID that does not match the current job is ignored, so a late cancel cannot stop a newer
    // conversion.
    if (job != null && job.id.equals(generationID)) job.cancelled = true;
  }

  /**
   * Converts [inputURI] into an app-cache MP4 named after [generationID], validates it, and
   * resolves its metadata.
   */
  @ReactMethod
  public void convert(String generationID, String inputURI, Promise promise) {
    if (!BbgoMediaNative.SUPPORTED) {
      promise.reject("TRANSCODE_UNAVAILABLE", "Native media library unavailable");
      return;
    }
    // An ID outside the pattern and a conversion already running are both rejected with
    // TRANSCODE_BUSY. The pattern also keeps the output file name matching the cleanup pattern in
    // BbgoMediaNative.
    if (!generationID.matches("avi-[a-zA-Z0-9-]{1,100}")
        || !occupied.compareAndSet(false, true)) {
      promise.reject("TRANSCODE_BUSY", "Another conversion is active");
      return;
    }
    BbgoMediaNative.Job job = new BbgoMediaNative.Job(getReactApplicationContext(), generationID);
    current = job;
    // This module is the owner here and is removed in the finally block, so the screen flag is
    // released on every exit path.
    BbgoMediaAwake.set(this, getCurrentActivity(), true);
    BbgoMediaNative.WORKER.execute(() -> {
      boolean persist = false;
      File output =
          new File(
              getReactApplicationContext().getCacheDir(),
              "bbgo-transcode-" + generationID + ".mp4");
      try {
        File input = BbgoMediaNative.file(getReactApplicationContext(), inputURI, false);
        double[] source = BbgoMediaNative.probe(input.getPath());
        // Worked example: a source duration of 100 gives 33,554,432 + 155,000,000 = 188,554,432
        // bytes. The check then needs at least 2 × 188,554,432 + 67,108,864 = 444,217,728 bytes
        // free in the cache.
        double estimate = 32 * 1024 * 1024 + source[0] * 1_550_000.0;
        if (!Double.isFinite(estimate)
            || estimate
                > (new StatFs(output.getParent()).getAvailableBytes() - 64L * 1024 * 1024) / 2.0)
          throw new IllegalStateException("SPACE");
        // Cancellation is checked around each expensive step. The InterruptedException this throws
        // is reported as TRANSCODE_CANCELLED.
        if (job.cancelled) throw new InterruptedException();
        double[] result = BbgoMediaNative.convert(input.getPath(), output.getPath(), job);
        if (job.cancelled) throw new InterruptedException();
        BbgoMediaNative.validateMp4(output, result[1] > 0);
        double[] produced = BbgoMediaNative.probe(output.getPath());
        // Index 0 of probe is the duration. An output more than 0.75 away from the source duration
        // is treated as a failed conversion.
        if (Math.abs(produced[0] - source[0]) > 0.75)
          throw new IllegalStateException("Duration mismatch");
        if (job.cancelled) throw new InterruptedException();
        WritableMap map = Arguments.createMap();
        map.putString("uri", Uri.fromFile(output).toString());
        map.putDouble("duration", produced[0]);
        map.putDouble("bytes", output.length());
        map.putDouble("videoFrames", result[2]);
        map.putInt("skippedAudioPackets", (int) result[3]);
        // persist is set only just before resolve, so any exception earlier deletes the partial
        // MP4.
        persist = true;
        promise.resolve(map);
      } catch (Throwable fault) {
        // Cancellation wins over every other cause, even a storage failure. TRANSCODE_STORAGE is
        // chosen only by the exact "SPACE" message.
        promise.reject(
            job.cancelled
                ? "TRANSCODE_CANCELLED"
                : ("SPACE".equals(fault.getMessage()) ? "TRANSCODE_STORAGE" : "TRANSCODE_FAILED"),
            "Local AVI conversion failed",
            fault);
      } finally {
        BbgoMediaAwake.set(this, getCurrentActivity(), false);
        if (!persist) //noinspection ResultOfMethodCallIgnored
          output.delete();
        // current is cleared before occupied is released. A new convert can set current only after
        // taking occupied, so its job is never wiped by this cleanup.
        current = null;
        occupied.set(false);
      }
    });
  }

  @Override
  public void onHostResume() {}

  @Override
  public void onHostPause() {
    // Sending the app to the background cancels the running conversion.
    BbgoMediaNative.Job job = current;
    if (job != null) job.cancelled = true;
  }

  @Override
  public void onHostDestroy() {
    onHostPause();
  }
}
