/*
 * Exposes local media work to React Native: device memory and thermal metrics, file hashing and
 * probing, atomic text writes, audio extraction into a new file, and HTTPS media downloads. Heavy
 * tasks run on BbgoMediaNative.WORKER and settle their Promise there. Cancellation is shared
 * through the generation counter: a task captures its value on the calling thread and treats any
 * later change as cancelled. cancel() also flags the current native job and disconnects the live
 * HTTP connection, so blocked work ends early. Host pause, when work is active, and host destroy
 * both go through cancel().
 */
package com.synelor.media;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.StatFs;
import android.system.Os;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@ReactModule(name = BbgoTranscriptionModule.NAME)
public final class BbgoTranscriptionModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String NAME = "BbgoTranscriptionLab";
    /**
     * Cancellation epoch: cancel() increments it, which voids every task that compares against a
     * value captured before the increment.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Connection of the running download, published so cancel() on another thread can disconnect
     * it and unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    /**
     * Job of the most recent prepareAudio call, which cancel() flags. That task's finally clears
     * it only if no newer job has replaced it.
     */
    private volatile BbgoMediaNative.Job current;
    /**
     * Set by JS through setActive; onHostPause cancels only while it is true.
     */
    private volatile boolean active;
    /**
     * Written by the download worker and read by metrics(); reset to 0 when a download starts its
     * requests.
     */
    private volatile long bytesReceived;

    public BbgoTranscriptionModule(ReactApplicationContext context) {
        super(context);
        // Registering here is what lets the pause and destroy callbacks below reach cancel().
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        return Collections.singletonMap("supported", BbgoMediaNative.SUPPORTED);
    }

    @ReactMethod
    public void runtimeInfo(Promise promise) {
        if (!BbgoMediaNative.SUPPORTED) {
            promise.reject("MEDIA_UNAVAILABLE", "Native media library unavailable");
            return;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        WritableMap value = Arguments.createMap();
        value.putInt("apiVersion", 1);
        value.putDouble("totalMemoryBytes", info.totalMem);
        promise.resolve(value);
    }

    @ReactMethod
    public void metrics(Promise promise) {
        WritableMap value = Arguments.createMap();
        // Debug.getPss reports kibibytes, so multiplying by 1024 gives bytes; the same value fills
        // both footprint fields.
        value.putDouble("physicalFootprintBytes", Debug.getPss() * 1024d);
        value.putDouble("residentBytes", Debug.getPss() * 1024d);
        value.putDouble("bytesReceived", bytesReceived);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shifts the PowerManager thermal status down by one and clamps it to 0..3. NONE (0)
            // and LIGHT (1) both give 0, MODERATE gives 1, SEVERE gives 2, and CRITICAL or higher
            // gives 3.
            value.putInt("thermalState", Math.min(3, Math.max(0, ((PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus() - 1)));
        } else {
            // No thermal status is read before Android Q, so 0 is reported.
            value.putInt("thermalState", 0);
        }
        promise.resolve(value);
    }

    @ReactMethod
    public void setActive(boolean value) {
        active = value;
        BbgoMediaAwake.set(this, getCurrentActivity(), value);
    }

    @ReactMethod
    public void cancel() {
        // Incrementing first means any worker that next checks its token sees the cancel, even if
        // no job or connection is live.
        generation.incrementAndGet();
        BbgoMediaNative.Job job = current;
        if (job != null) {
            // prepareAudio hands this job to BbgoMediaNative.audio and checks the flag after that
            // call returns.
            job.cancelled = true;
        }
        HttpURLConnection value = connection;
        if (value != null) {
            // Disconnecting makes a blocked connect or read throw instead of waiting for its
            // timeout. The download worker then rejects with MEDIA_CANCELLED because the
            // generation changed.
            value.disconnect();
        }
    }

    @ReactMethod
    public void inspectModel(String path, Promise promise) {
        // Captured before queuing, so a cancel issued while the task waits in the queue still
        // counts.
        long token = generation.get();
        BbgoMediaNative.WORKER.execute(() -> {
            try {
                File file = BbgoMediaNative.file(getReactApplicationContext(), path, false);
                String hash = BbgoMediaNative.sha256(file);
                // Hashing runs to the end; a cancel during it surfaces only here and is rejected
                // as MODEL_READ.
                if (token != generation.get()) throw new InterruptedException();
                WritableMap value = Arguments.createMap();
                value.putString("sha256", hash);
                value.putDouble("bytes", file.length());
                promise.resolve(value);
            } catch (Exception error) {
                promise.reject("MODEL_READ", "Cannot inspect local file", error);
            }
        });
    }

    @ReactMethod
    public void inspectMedia(String path, Promise promise) {
        BbgoMediaNative.WORKER.execute(() -> {
            try {
                File file = BbgoMediaNative.file(getReactApplicationContext(), path, false);
                // Only slots 0, 1 and 3 of the probe result are read: the duration, the audio
                // check and the audio start.
                double[] value = BbgoMediaNative.probe(file.getPath());
                // A zero in slot 1 is treated as no audio track and gets its own error code.
                if (value[1] == 0) {
                    promise.reject("MEDIA_NO_AUDIO", "No audio track");
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putDouble("durationSeconds", value[0]);
                map.putDouble("audioStart", value[3]);
                promise.resolve(map);
            } catch (Exception error) {
                promise.reject("MEDIA_PROBE", "Cannot inspect local media", error);
            }
        });
    }

    @ReactMethod
    public void writeAtomic(String content, String relativePath, Promise promise) {
        BbgoMediaNative.WORKER.execute(() -> {
            File temporary = null;
            try {
                File destination = BbgoMediaNative.file(getReactApplicationContext(), relativePath, true);
                // The temporary file sits in the destination's directory, so the rename below
                // stays within one file system.
                temporary = File.createTempFile("bbgo-atomic-", ".tmp", destination.getParentFile());
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(content.getBytes(StandardCharsets.UTF_8));
                    stream.getFD().sync();
                }
                // Os.rename replaces any existing destination in one step, so readers see either
                // the old file or the complete new one.
                Os.rename(temporary.getPath(), destination.getPath());
                promise.resolve(null);
            } catch (Exception error) {
                // On failure only the temporary file is removed; the destination is never written
                // directly.
                if (temporary != null) temporary.delete();
                promise.reject("MEDIA_WRITE", "Cannot save local progress", error);
            }
        });
    }

    @ReactMethod
    public void prepare(String input, String output, Promise promise) {
        // An end of -1 selects the whole source. prepareAudio still caps the result at 181
        // seconds, so a 200 second source is rejected.
        prepareAudio(input, output, 0, -1, promise);
    }

    @ReactMethod
    public void prepareRange(String input, String output, double start, double end, Promise promise) {
        // Start 10 with end 80 spans 70 seconds and is rejected; start 10 with end 70 passes.
        if (end - start > 65 || end <= start || start < 0) {
            promise.reject("MEDIA_RANGE", "Invalid audio window");
            return;
        }
        prepareAudio(input, output, start, end, promise);
    }

    private void prepareAudio(String input, String output, double start, double end, Promise promise) {
        long token = generation.get();
        BbgoMediaNative.Job dedicated = new BbgoMediaNative.Job(getReactApplicationContext(), "audio");
        // Set on the calling thread, so a cancel() issued right after this call already finds the
        // job.
        current = dedicated;
        BbgoMediaNative.WORKER.execute(() -> {
            File writable = null;
            boolean created = false;
            try {
                File source = BbgoMediaNative.file(getReactApplicationContext(), input, false);
                writable = BbgoMediaNative.file(getReactApplicationContext(), output, true);
                // Refuses to overwrite anything, including the input itself. Because this runs
                // before created is set, the catch never deletes a file that already existed.
                if (source.equals(writable) || writable.exists()) throw new IOException("Unsafe output");
                double[] value = BbgoMediaNative.probe(source.getPath());
                // A negative end means "until the end of the source".
                double realEnd = end < 0 ? value[0] : Math.min(end, value[0]);
                // The end is clipped to the probed duration: asking for 30 to 90 seconds of a 75
                // second source gives remaining = 45.
                double remaining = realEnd - start;
                if (value[1] == 0 || realEnd <= start || remaining > 181) throw new IOException("Unsupported audio interval");
                // A cancel seen here flags the job rather than throwing; the check after the
                // native call then rejects it as MEDIA_CANCELLED.
                if (token != generation.get()) dedicated.cancelled = true;
                // Requires 32,000 bytes per second plus a 32 MiB margin: 60 seconds needs
                // 1,920,000 + 33,554,432 = 35,474,432 bytes free.
                if (new StatFs(writable.getParent()).getAvailableBytes() < remaining * 32000 + 33_554_432) throw new IOException("Insufficient space");
                created = true;
                double[] result = BbgoMediaNative.audio(source.getPath(), writable.getPath(), start, realEnd, dedicated);
                // The token also catches a cancel that flagged a newer job after current was
                // replaced.
                if (dedicated.cancelled || token != generation.get()) throw new InterruptedException();
                WritableMap map = Arguments.createMap();
                map.putDouble("durationSeconds", result[0]);
                map.putDouble("firstPTS", result[1]);
                map.putDouble("lastEnd", result[2]);
                map.putDouble("sourceDurationSeconds", result[3]);
                promise.resolve(map);
            } catch (Exception error) {
                if (created && writable != null) writable.delete();
                promise.reject(dedicated.cancelled ? "MEDIA_CANCELLED" : "MEDIA_DECODE", "Cannot prepare local audio", error);
            } finally {
                // Clearing only its own job keeps a later prepareAudio's job reachable by
                // cancel().
                if (current == dedicated) current = null;
            }
        });
    }

    @ReactMethod
    public void downloadMedia(String urlString, ReadableMap requestHeaders, String relativePath, Promise promise) {
        long token = generation.get();
        BbgoMediaNative.WORKER.execute(() -> {
            File destination = null;
            File part = null;
            boolean complete = false;
            long expected = -1;
            String detectedMime = "";
            try {
                destination = BbgoMediaNative.file(getReactApplicationContext(), relativePath, true);
                // part is still null at this point, so the catch leaves the existing file alone.
                if (destination.exists()) {
                    throw new IOException("Destination exists");
                }
                // Data goes to a sibling .part file and takes the final name only after the
                // completeness check.
                part = new File(destination.getPath() + ".part");
                URL url = new URL(urlString);
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("HTTPS source required");
                Map<String, String> headers = new HashMap<>();
                ReadableMapKeySetIterator iterator = requestHeaders.keySetIterator();
                while (iterator.hasNextKey()) {
                    String key = iterator.nextKey();
                    // The source key header is never forwarded to the remote host.
                    if (!key.equalsIgnoreCase("X-BBGo-Source-Key")) headers.put(key, requestHeaders.getString(key));
                }
                bytesReceived = 0;
                HttpURLConnection connection = null;
                // Redirects are followed by hand. Indexes 0 to 4 may follow a 3xx and a 3xx at
                // index 5 throws, so there are at most five redirects.
                for (int redirect = 0; redirect < 6; redirect++) {
                    if (token != generation.get()) throw new InterruptedException();
                    connection = (HttpURLConnection) url.openConnection();
                    // Published before the request so cancel() can disconnect it while
                    // getResponseCode blocks.
                    this.connection = connection;
                    connection.setConnectTimeout(30_000);
                    connection.setReadTimeout(60_000);
                    connection.setInstanceFollowRedirects(false);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    int status = connection.getResponseCode();
                    if (status >= 300 && status <= 399) {
                        String location = connection.getHeaderField("Location");
                        // Location is resolved against the current URL, so a relative path keeps
                        // the current scheme, host and port.
                        URL nextUrl = new URL(url, location);
                        connection.disconnect();
                        if (!"https".equals(nextUrl.getProtocol()) || nextUrl.getUserInfo() != null || redirect == 5) throw new IOException("Invalid redirect");
                        // Credentials are dropped when a redirect leaves the original host and port.
                        if (!nextUrl.getHost().equalsIgnoreCase(url.getHost()) || nextUrl.getPort() != url.getPort()) headers.entrySet().removeIf(entry -> entry.getKey().equalsIgnoreCase("Authorization") || entry.getKey().equalsIgnoreCase("Cookie"));
                        url = nextUrl;
                        continue;
                    }
                    // Any status other than 200 that is not a redirect, such as 206, fails. The
                    // loop therefore leaves connection holding a 200 response or throws.
                    if (status != 200) throw new IOException("Download failed");
                    break;
                }
                // The value is -1 when the length is unknown, which skips the space check and the
                // length comparison.
                expected = connection.getContentLengthLong();
                String mime = connection.getContentType();
                detectedMime = mime == null ? "" : mime;
                if (mime != null && (mime.contains("text/html") || mime.contains("application/json"))) throw new IOException("Not media");
                // A 100,000,000 byte file needs 167,108,864 bytes free, with 64 MiB as the margin.
                if (expected > 0 && new StatFs(destination.getParent()).getAvailableBytes() < expected + 67_108_864) throw new IOException("Insufficient space");
                byte[] buffer = new byte[65_536];
                try (InputStream stream = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        // Checked per 64 KiB chunk, so a cancel stops the copy within one buffer.
                        if (token != generation.get()) throw new InterruptedException();
                        output.write(buffer, 0, read);
                        bytesReceived += read;
                    }
                    output.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                // A 1,000 byte announcement with 999 bytes received fails, while an unknown length
                // accepts any positive count.
                complete = bytesReceived > 0 && (expected < 0 || expected == bytesReceived) && token == generation.get();
                if (!complete) throw new IOException("Download incomplete");
                Os.rename(part.getPath(), destination.getPath());
                WritableMap map = Arguments.createMap();
                map.putDouble("bytes", bytesReceived);
                // Drops parameters after the first semicolon: "audio/mpeg; charset=x" becomes
                // "audio/mpeg".
                map.putString("mime", detectedMime.split(";")[0]);
                map.putString("sha256", BbgoMediaNative.sha256(destination));
                promise.resolve(map);
            } catch (Exception error) {
                if (part != null) part.delete();
                // A changed generation labels the failure as a cancellation, whichever exception
                // surfaced.
                promise.reject(token != generation.get() ? "MEDIA_CANCELLED" : "MEDIA_DOWNLOAD", "Cannot download media", error);
            } finally {
                // Also releases a connection left open when a check above threw.
                if (this.connection != null) this.connection.disconnect();
                this.connection = null;
            }
        });
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
        // Without the active flag, in-flight tasks keep running while the host is paused.
        if (active) {
            cancel();
            setActive(false);
        }
    }

    @Override
    public void onHostDestroy() {
        cancel();
        setActive(false);
    }
}
