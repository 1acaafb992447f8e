// Stand-in for the Aliyun OSS service (a server that can't be had here): an HTTPS server on this
// machine's port 443 that keeps uploaded objects by bucket and key, serves them back, and makes an
// upload's callback as OSS does. Runs point the OSS host names at 127.0.0.1 (stubs/oss/hosts, given
// to the JVM as jdk.net.hosts.file) and trust its certificate, which the build makes.
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class OssStandIn {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
  private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private static HttpsServer server;

  private OssStandIn() {}

  /** Starts the service once, with the key store named by the system property oss.keystore. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    char[] password = "stand-in".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("oss.keystore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", OssStandIn::handle);
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
    server = https;
  }

  /**
   * Requests are served without reading their Authorization header, so an unsigned or wrongly
   * signed request still succeeds here, whereas OSS refuses it for a private bucket.
   */
  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host");
      String bucket = host.substring(0, host.indexOf('.'));
      String object = exchange.getRequestURI().getPath().substring(1);
      exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
      switch (exchange.getRequestMethod()) {
        case "PUT":
          put(exchange, bucket, object);
          break;
        case "GET":
          get(exchange, bucket, object);
          break;
        // Only PUT and GET are served, so DELETE, HEAD and the other requests that OSS supports
        // get 405 here.
        default:
          error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
      }
    } catch (Exception e) {
      error(exchange, 500, "InternalError", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private static void put(HttpExchange exchange, String bucket, String object) throws Exception {
    byte[] data = exchange.getRequestBody().readAllBytes();
    StringBuilder etag = new StringBuilder("\"");
    for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
      etag.append(String.format("%02X", b));
    }
    etag.append('"');
    objects.put(bucket + "/" + object, data);
    exchange.getResponseHeaders().set("ETag", etag.toString());
    String callback = exchange.getRequestHeaders().getFirst("x-oss-callback");
    if (callback == null) {
      exchange.sendResponseHeaders(200, -1);
      return;
    }
    JSONObject params = new JSONObject(decode(callback));
    String callbackVar = exchange.getRequestHeaders().getFirst("x-oss-callback-var");
    JSONObject customVars = callbackVar == null ? new JSONObject() : new JSONObject(decode(callbackVar));
    Map<String, String> systemVars = Map.of("bucket", bucket, "object", object,
        "etag", etag.substring(1, etag.length() - 1), "size", String.valueOf(data.length),
        "mimeType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
    String bodyType = params.optString("callbackBodyType", "application/x-www-form-urlencoded");
    boolean form = bodyType.startsWith("application/x-www-form-urlencoded");
    // Each ${name} takes its value, URL-encoded in a form body; an unknown name becomes empty.
    Matcher variables = VARIABLE.matcher(params.optString("callbackBody"));
    StringBuffer body = new StringBuffer();
    while (variables.find()) {
      String name = variables.group(1);
      String value = systemVars.containsKey(name) ? systemVars.get(name) : customVars.optString(name);
      variables.appendReplacement(body,
          Matcher.quoteReplacement(form ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value));
    }
    variables.appendTail(body);

    // Only the first of the semicolon-separated callback URLs is tried, whereas OSS moves on to
    // the next one when a URL fails; the POST also carries none of the signature headers that OSS
    // adds to a callback.
    HttpURLConnection connection =
        (HttpURLConnection) new URL(params.getString("callbackUrl").split(";")[0]).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", bodyType);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Any 200 reply is passed back whatever its body, whereas OSS also requires the callback's
    // reply to be JSON.
    if (connection.getResponseCode() != 200) {
      error(exchange, 203, "CallbackFailed", "Response body is not valid json format.");
      return;
    }
    byte[] reply;
    try (InputStream in = connection.getInputStream()) {
      reply = in.readAllBytes();
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, reply);
  }

  private static void get(HttpExchange exchange, String bucket, String object) throws IOException {
    byte[] data = objects.get(bucket + "/" + object);
    if (data == null) {
      error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    send(exchange, 200, data);
  }

  private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
        + message + "</Message>\n  <RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
        + "</RequestId>\n</Error>\n";
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String decode(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }
}
