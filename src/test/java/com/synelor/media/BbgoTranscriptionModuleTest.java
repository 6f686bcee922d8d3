/*
 * Exercises BbgoTranscriptionLab's non-transcoding calls through Host: metrics, setActive and the
 * keep-screen-on flag, model hashing and path limits, atomic writes, and downloadMedia. Downloads
 * go to a local MediaServer serving a TemporaryFolder, with extra handlers added per test for
 * slow, short and redirecting responses. One server is started lazily by serve(), shared within a
 * test, and stopped after it. blockWorker is package-visible so BbgoLocalMediaTest can queue calls
 * behind the same worker.
 */
package com.synelor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import bbgo.BbgoDevice;
import bbgo.MediaServer;

import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.Headers;
import com.synelor.BbgoHostExample.Host;
import com.synelor.BbgoHostExample.HostPromise;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BbgoTranscriptionModuleTest {
  /**
   * The rule deletes the served folder after each test.
   */
  @Rule public final TemporaryFolder served = new TemporaryFolder();
  private final Host host = new Host();
  private final File files = host.app.getFilesDir();
  private MediaServer server;
  /**
   * Request headers seen by the last request that reached /hop/0. A server thread writes this
   * field, so it is volatile.
   */
  private volatile Headers seen;

  /**
   * Holds the media worker until the latch opens, so that calls queue behind it. Returns once the
   * hold has begun, that is once all earlier work, a job's cleanup included, has ended.
   */
  static CountDownLatch blockWorker() throws InterruptedException {
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch latch = new CountDownLatch(1);
    // The worker must be free for the hold to start. Until then, started stays closed and the
    // caller waits, for at most 10 seconds.
    BbgoMediaNative.WORKER.execute(() -> {
      started.countDown();
      try {
        // The 10-second cap frees the worker even if a test never opens the latch.
        latch.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
    });
    started.await(10, TimeUnit.SECONDS);
    return latch;
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  private MediaServer serve(String name, byte[] content) throws Exception {
    Files.write(new File(served.getRoot(), name).toPath(), content);
    // The first call starts the server. Later calls in the same test only add files to the folder
    // it already serves.
    return server = server != null ? server : MediaServer.start(served.getRoot());
  }

  private HostPromise download(String url, String headers, String name) throws Exception {
    // Headers are passed as raw JSON object text, and the output goes under files/media/<name>.
    return host.run("BbgoTranscriptionLab.downloadMedia [\"" + url + "\"," + headers + ",\"file://" + files + "/media/" + name + "\"]");
  }

  private boolean keepScreenOn() {
    return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void metricsResolvesItsFourFigures() throws Exception {
    ReadableMap metrics = (ReadableMap) host.run("BbgoTranscriptionLab.metrics []").value;
    for (String key : new String[] {"physicalFootprintBytes", "residentBytes", "bytesReceived", "thermalState"})
      assertTrue(key, metrics.hasKey(key));
  }

  @Test
  public void setActiveKeepsTheScreenOnUntilReleased() throws Exception {
    host.run("BbgoTranscriptionLab.setActive [true]");
    assertTrue(keepScreenOn());
    host.run("BbgoTranscriptionLab.setActive [false]");
    assertFalse(keepScreenOn());
  }

  @Test
  public void inspectModelHashesTheFile() throws Exception {
    Files.writeString(new File(files, "model.bin").toPath(), "abc");
    ReadableMap model = (ReadableMap) host.run("BbgoTranscriptionLab.inspectModel [\"file://" + files + "/model.bin\"]").value;
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", model.getString("sha256"));
    // The digest is compared as lowercase hex, and bytes counts the three bytes written.
    assertEquals(3, model.getDouble("bytes"), 0);
  }

  @Test
  public void writeAtomicReplacesTheFileAndLeavesNoTemporary() throws Exception {
    File state = new File(files, "progress/state.json");
    state.getParentFile().mkdirs();
    Files.writeString(state.toPath(), "{\"step\":2,\"old\":true}");
    // The JSON is escaped twice, once for Java and once for the call's JSON array, so the module
    // receives {"step":3}. The old keys must be gone afterwards, showing a replacement rather than
    // a merge.
    host.run("BbgoTranscriptionLab.writeAtomic [\"{\\\"step\\\":3}\",\"file://" + state + "\"]");
    assertEquals("{\"step\":3}", Files.readString(state.toPath()));
    // A sole state.json shows that no temporary file was left beside it.
    assertArrayEquals(new String[] {"state.json"}, state.getParentFile().list());
  }

  @Test
  public void downloadMediaSavesTheServedFile() throws Exception {
    // A fixed seed keeps the 200 000 bytes the same across runs.
    byte[] clip = new byte[200_000];
    new java.util.Random(1).nextBytes(clip);
    serve("clip.mp3", clip);
    ReadableMap result = (ReadableMap) download(server.url + "/clip.mp3", "{\"Authorization\":\"Bearer t\"}", "clip.mp3").value;
    assertEquals(clip.length, result.getDouble("bytes"), 0);
    assertEquals("audio/mpeg", result.getString("mime"));
    assertEquals(BbgoMediaNative.sha256(new File(served.getRoot(), "clip.mp3")), result.getString("sha256"));
    assertArrayEquals(clip, Files.readAllBytes(new File(files, "media/clip.mp3").toPath()));
    // Only the final name remains in the directory; no .part file is left.
    assertArrayEquals(new String[] {"clip.mp3"}, new File(files, "media").list());
    // A second download to an existing name fails with MEDIA_DOWNLOAD. So does the same file
    // fetched over plain http.
    assertEquals("MEDIA_DOWNLOAD", download(server.url + "/clip.mp3", "{}", "clip.mp3").code);
    assertEquals("MEDIA_DOWNLOAD", download(server.url.replace("https", "http") + "/clip.mp3", "{}", "other.mp3").code);
  }

  @Test
  public void cancelDuringADownloadRejectsCancelledAndLeavesNoPart() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    serve("unused", new byte[0]).server.createContext("/slow", exchange -> {
      // The handler declares 1 MiB (1 << 20 = 1 048 576 bytes), sends only 64 KiB, and then
      // stalls. The download is therefore still running when it is cancelled.
      exchange.sendResponseHeaders(200, 1 << 20);
      exchange.getResponseBody().write(new byte[65_536]);
      exchange.getResponseBody().flush();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      exchange.close();
    });
    HostPromise promise = host.call("BbgoTranscriptionLab.downloadMedia [\"" + server.url + "/slow\",{},\"file://" + files + "/media/slow.mp3\"]");
    File part = new File(files, "media/slow.mp3.part");
    // Polls up to 500 × 10 ms = 5 s for the .part file to receive data, so the cancel arrives
    // mid-transfer.
    for (int i = 0; i < 500 && part.length() == 0; i++) Thread.sleep(10);
    host.call("BbgoTranscriptionLab.cancel []");
    host.await(promise);
    // The handler is released only after the promise settles, so the cancel itself, not the end of
    // the stream, must settle it.
    release.countDown();
    assertEquals("MEDIA_CANCELLED", promise.code);
    assertFalse(part.exists());
  }

  @Test
  public void pauseCancelsOnlyWhileActiveAndDestroyAlwaysCancels() throws Exception {
    Files.writeString(new File(files, "model.bin").toPath(), "abc");
    String inspect = "BbgoTranscriptionLab.inspectModel [\"file://" + files + "/model.bin\"]";
    // A plain pause lets the queued inspect finish. A pause after setActive(true), and a destroy,
    // each reject it with MODEL_READ. The flag must be off after every step.
    for (String step : new String[] {"pause", "active pause", "destroy"}) {
      if (step.startsWith("active")) host.run("BbgoTranscriptionLab.setActive [true]");
      CountDownLatch worker = blockWorker();
      HostPromise promise = host.call(inspect);
      host.run(step.replace("active ", ""));
      worker.countDown();
      host.await(promise);
      // The step is the assertion message, so a failure names which case broke.
      assertEquals(step, "pause".equals(step) ? null : "MODEL_READ", promise.code);
      assertFalse(keepScreenOn());
    }
  }

  @Test
  public void onlyFilesInsideTheAppDirectoriesAreAllowed() throws Exception {
    // The sibling directory's path is the cache path with 2 appended. Its file is also reached
    // through a .. path from the files directory.
    File sibling = new File(host.app.getCacheDir().getPath() + "2", "model.bin");
    sibling.getParentFile().mkdirs();
    Files.writeString(sibling.toPath(), "abc");
    Files.writeString(new File(files, "model.bin").toPath(), "abc");
    // Rejected: a .. path leaving files, the sibling itself, the files directory as a whole, and a
    // content URI. The next line accepts a .. path that resolves back into files.
    for (String path : new String[] {"file://" + files + "/../cache2/model.bin", "file://" + sibling,
        "file://" + files, "content://com.synelor.babblingo/files/model.bin"})
      assertEquals(path, "MODEL_READ", host.run("BbgoTranscriptionLab.inspectModel [\"" + path + "\"]").code);
    assertEquals(null, host.run("BbgoTranscriptionLab.inspectModel [\"file://" + files + "/../files/model.bin\"]").code);
  }

  @Test
  public void redirectsStayOnHttpsAtMostFiveTimesAndDropCredentialsOffTheirHost() throws Exception {
    MediaServer other = MediaServer.start(served.getRoot());
    try {
      for (MediaServer each : new MediaServer[] {serve("unused", new byte[0]), other})
        each.server.createContext("/hop", exchange -> {
          // /hop/N redirects to /hop/N-1 until N reaches 0. With a query, to=URL redirects
          // straight to that absolute URL. /hop/0 records the request headers and serves two
          // audio/mpeg bytes.
          String rest = exchange.getRequestURI().getPath().substring("/hop/".length());
          String query = exchange.getRequestURI().getQuery();
          if (query != null) {
            exchange.getResponseHeaders().set("Location", query.replace("to=", ""));
            exchange.sendResponseHeaders(302, -1);
          } else if (!rest.equals("0")) {
            exchange.getResponseHeaders().set("Location", "/hop/" + (Integer.parseInt(rest) - 1));
            exchange.sendResponseHeaders(302, -1);
          } else {
            seen = exchange.getRequestHeaders();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] {1, 2});
          }
          exchange.close();
        });
      String headers = "{\"Authorization\":\"Bearer t\",\"Cookie\":\"c=1\",\"X-BBGo-Source-Key\":\"k\",\"X-Trace\":\"7\"}";
      // Five hops succeed, and the sixth fails on the next line. On the same host Authorization is
      // forwarded, while X-BBGo-Source-Key never reaches the server.
      assertNull(download(server.url + "/hop/5", headers, "five.mp3").code);
      assertEquals("Bearer t", seen.getFirst("Authorization"));
      assertNull(seen.getFirst("X-BBGo-Source-Key"));
      assertEquals("MEDIA_DOWNLOAD", download(server.url + "/hop/6", headers, "six.mp3").code);
      // A single hop to http fails the download.
      assertEquals("MEDIA_DOWNLOAD", download(server.url + "/hop/1?to=" + server.url.replace("https", "http") + "/hop/0", headers, "http.mp3").code);
      for (String target : new String[] {server.url.replace("127.0.0.1", "localhost"), other.url}) {
        seen = null;
        // One hop to a different host name, or to another server, succeeds but drops Authorization
        // and Cookie while keeping X-Trace. The target's hashCode gives each case its own output
        // name.
        assertNull(download(server.url + "/hop/1?to=" + target + "/hop/0", headers, target.hashCode() + ".mp3").code);
        assertNull(seen.getFirst("Authorization"));
        assertNull(seen.getFirst("Cookie"));
        assertEquals("7", seen.getFirst("X-Trace"));
      }
    } finally {
      other.stop();
    }
  }

  @Test
  public void aBodyShorterThanItsContentLengthIsIncomplete() throws Exception {
    serve("unused", new byte[0]).server.createContext("/short", exchange -> {
      // Declares 1000 bytes and closes after 10, so the download is incomplete. It must fail and
      // leave neither the output nor a .part file.
      exchange.sendResponseHeaders(200, 1000);
      exchange.getResponseBody().write(new byte[10]);
      exchange.getResponseBody().flush();
      exchange.close();
    });
    assertEquals("MEDIA_DOWNLOAD", download(server.url + "/short", "{}", "short.mp3").code);
    assertFalse(new File(files, "media/short.mp3").exists() || new File(files, "media/short.mp3.part").exists());
  }

  @Test
  public void htmlAndJsonAreNotMedia() throws Exception {
    serve("page.html", "<html></html>".getBytes(StandardCharsets.UTF_8));
    serve("data.json", "{}".getBytes(StandardCharsets.UTF_8));
    // HTML and JSON responses are refused with MEDIA_DOWNLOAD.
    assertEquals("MEDIA_DOWNLOAD", download(server.url + "/page.html", "{}", "page.mp3").code);
    assertEquals("MEDIA_DOWNLOAD", download(server.url + "/data.json", "{}", "data.mp3").code);
  }

  @Test
  public void aDownloadNeedsItsLengthAndSixtyFourMebibytesFree() throws Exception {
    serve("clip.mp3", new byte[1000]);
    // 64L << 20 is 67 108 864 bytes, and with exactly that free a 1000-byte file is refused.
    // Adding 4096 bytes gives 67 112 960, which covers the file plus 64 MiB (67 109 864), so the
    // next download succeeds.
    BbgoDevice.freeSpace(host.app, 64L << 20);
    assertEquals("MEDIA_DOWNLOAD", download(server.url + "/clip.mp3", "{}", "clip.mp3").code);
    BbgoDevice.freeSpace(host.app, (64L << 20) + 4096);
    assertNull(download(server.url + "/clip.mp3", "{}", "clip.mp3").code);
    assertEquals(Set.of("clip.mp3"), Set.of(new File(files, "media").list()));
  }
}
