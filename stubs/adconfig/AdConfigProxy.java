// Stand-in for the ad-config client's two endpoints (its config file and its log endpoint), which
// cannot be reached from here. It is a local HTTP proxy: install() points the JVM's proxy settings
// at it, and it answers for whatever host a request names, without knowing the endpoints. HTTPS
// requests arrive as CONNECT; it then speaks TLS as the named host, with a certificate made at run
// time and signed by a CA that install() makes the JVM trust. A GET answers with the config file
// (404 while the file is missing); a POST answers with its form field "ads" (400 without one).
package adconfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AdConfigProxy {

  /** A request as the endpoint saw it; header names in lower case. */
  public static class Request {
    public final String method;
    public final String path;
    public final String query;
    public final Map<String, String> headers;

    Request(String method, String path, String query, Map<String, String> headers) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.headers = headers;
    }
  }

  public final List<Request> requests = new CopyOnWriteArrayList<>();

  private final File config;
  private final ServerSocket server;
  private final HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();

  public AdConfigProxy(File config) throws IOException {
    this.config = config;
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          new Thread(() -> serve(socket)).start();
        } catch (IOException e) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  /** Points the JVM's HTTP and HTTPS proxy settings at this proxy, and its trust store at its CA. */
  public void install() throws Exception {
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("ad-config-proxy", authority.certificate());
    File file = File.createTempFile("ad-config-proxy", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      trust.store(out, "proxy".toCharArray());
    }
    String port = Integer.toString(server.getLocalPort());
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", port);
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "proxy");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  private void serve(Socket socket) {
    try (Socket connection = socket) {
      InputStream in = connection.getInputStream();
      String[] line = readLine(in).split(" ");
      Map<String, String> headers = readHeaders(in);
      if (line[0].equals("CONNECT")) {
        OutputStream out = connection.getOutputStream();
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String host = line[1].substring(0, line[1].lastIndexOf(':'));
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName(host).signedBy(authority).build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
            .heldCertificate(certificate, authority.certificate()).build();
        try (SSLSocket secure = (SSLSocket) tls.sslSocketFactory().createSocket(connection, host, connection.getPort(), true)) {
          secure.setUseClientMode(false);
          InputStream secureIn = secure.getInputStream();
          line = readLine(secureIn).split(" ");
          answer(line, readHeaders(secureIn), secureIn, secure.getOutputStream());
        }
      } else {
        answer(line, headers, in, connection.getOutputStream());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void answer(String[] line, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
    URI target = URI.create(line[1]);
    requests.add(new Request(line[0], target.getRawPath(), target.getRawQuery(), headers));
    int status = 200;
    String body;
    if (line[0].equals("POST")) {
      byte[] content = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
      for (int read = 0; read < content.length; ) {
        read += Math.max(0, in.read(content, read, content.length - read));
      }
      body = form(new String(content, StandardCharsets.UTF_8)).get("ads");
      if (body == null) {
        status = 400;
        body = "no ads field";
      }
    } else if (config.isFile()) {
      body = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    } else {
      status = 404;
      body = "no config";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

  private static Map<String, String> form(String body) throws Exception {
    Map<String, String> fields = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    return fields;
  }

  private static Map<String, String> readHeaders(InputStream in) throws IOException {
    Map<String, String> headers = new HashMap<>();
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
      int colon = line.indexOf(':');
      headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
    }
    return headers;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("connection closed");
      }
      if (c != '\r') {
        line.write(c);
      }
    }
    return line.toString("ISO-8859-1");
  }
}
