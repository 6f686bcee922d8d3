// Stand-in for the remote media host that downloadMedia fetches from: a small HTTPS server on
// 127.0.0.1 serving the files of one folder with their Content-Type and Content-Length. Its certificate
// is self-signed for 127.0.0.1 and localhost (made by the build with keytool) and trusted by this JVM.
package bbgo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MediaServer {
  public final HttpsServer server;
  /** The base URL, such as https://127.0.0.1:PORT */
  public final String url;

  private MediaServer(HttpsServer server) {
    this.server = server;
    this.url = "https://127.0.0.1:" + server.getAddress().getPort();
  }

  public static MediaServer start(File root) throws Exception {
    char[] password = "bbgo-stub".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("bbgo.keystore", "target/media-server.p12"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      File file = new File(root, exchange.getRequestURI().getPath());
      if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      String type = Files.probeContentType(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
      exchange.sendResponseHeaders(200, file.length());
      try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
        in.transferTo(out);
      } catch (java.io.IOException closedByClient) {
        // The client went away, as a cancelled download does.
      }
      exchange.close();
    });
    server.start();
    return new MediaServer(server);
  }

  public void stop() {
    server.stop(0);
  }
}
