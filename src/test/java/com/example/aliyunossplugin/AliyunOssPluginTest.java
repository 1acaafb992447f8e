/*
 * Tests aliyun_oss_plugin end to end, starting OssStandIn before each activity is built. Tests
 * upload a temporary file under a commitId, download it back in chunks, or upload with a callback
 * aimed at a local HttpServer. That server can hold its reply on a latch, which keeps an upload
 * running long enough to cancel it or to detach the activity. DartSide records the progress and
 * data calls the plugin sends.
 */
package com.example.aliyunossplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvizo.mblock.MainActivity;
import com.sun.net.httpserver.HttpServer;

import dartside.DartSide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import oss.OssStandIn;

@RunWith(RobolectricTestRunner.class)
public class AliyunOssPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private MainActivity activity;
  private DartSide dart;

  @Before
  public void start() throws Exception {
    OssStandIn.start();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  /**
   * Every call names the object by commitId and carries the region, the bucket and the three STS
   * values. upload adds filePath, and the callback tests add a URL and a body.
   */
  private static Map<String, Object> object(String commitId) {
    Map<String, Object> args = new HashMap<>();
    args.put("commitId", commitId);
    args.put("region", "oss-cn-hangzhou");
    args.put("bucket", "mblock");
    args.put("accessKeyId", "STS.id");
    args.put("accessKeySecret", "secret");
    args.put("stsToken", "token");
    return args;
  }

  private Map<String, Object> upload(String commitId, byte[] content) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), content);
    Map<String, Object> args = object(commitId);
    args.put("filePath", file.getPath());
    return args;
  }

  /** A callback server of the test's own; it answers with the body it got, once let go. */
  private HttpServer callbackServer(List<String> bodies, CountDownLatch letGo) throws Exception {
    // Port 0 on the loopback address lets the system pick a free port, which is read back through
    // getAddress when callbackUrl is built.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      bodies.add(body);
      try {
        // The handler blocks here until letGo reaches zero. A latch of 0 answers at once, while a
        // latch of 1 holds the upload open until countDown.
        letGo.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The reply echoes the raw body, so the test can compare exactly what the callback got, for
      // example object=c2&size=7 for the seven bytes of project.
      byte[] reply = ("{\"received\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    return server;
  }

  @Test
  public void uploadThenDownloadTheSameObject() throws Exception {
    // Seed 7 makes the 5000 random bytes repeatable. The last upload progress call must report
    // totalSize 5000, the full length.
    byte[] content = new byte[5000];
    new Random(7).nextBytes(content);
    Map<?, ?> uploaded = (Map<?, ?>) dart.call("aliyun_oss_plugin", "uploadProjectFileToCloud", upload("c1", content), 20_000).value;
    assertEquals(true, uploaded.get("isSuccess"));
    assertEquals("", uploaded.get("data"));
    List<DartSide.Call> progress = dart.received("aliyun_oss_plugin", "onUploadProgressChanged");
    assertEquals(5000L, ((Map<?, ?>) progress.get(progress.size() - 1).arguments).get("totalSize"));

    assertEquals(true, dart.call("aliyun_oss_plugin", "downloadToFilePath", object("c1"), 20_000).value);
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Joining the data of each onReceiveData call, in order, rebuilds the downloaded object for a
    // byte-for-byte comparison.
    for (DartSide.Call chunk : dart.received("aliyun_oss_plugin", "onReceiveData")) {
      received.write((byte[]) ((Map<?, ?>) chunk.arguments).get("data"));
    }
    assertArrayEquals(content, received.toByteArray());
    assertTrue(!dart.received("aliyun_oss_plugin", "onProgressChanged").isEmpty());

    assertEquals(false, dart.call("aliyun_oss_plugin", "downloadToFilePath", object("missing"), 20_000).value);
  }

  @Test
  public void uploadWithCallbackAnswersTheCallbacksReply() throws Exception {
    List<String> bodies = new CopyOnWriteArrayList<>();
    HttpServer server = callbackServer(bodies, new CountDownLatch(0));
    Map<String, Object> args = upload("c2", "project".getBytes(StandardCharsets.UTF_8));
    args.put("callbackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/uploaded");
    // ${object}, ${size} and the custom ${x:user} are filled in before the callback is sent. The
    // expected reply shows the value form-encoded, with the space turned into +.
    args.put("callbackBody", "object=${object}&size=${size}&user=${x:user}");
    args.put("callbackVar", new HashMap<>(Collections.singletonMap("x:user", "ada lovelace")));
    Map<?, ?> uploaded = (Map<?, ?>) dart.call("aliyun_oss_plugin", "uploadProjectFileToCloud", args, 20_000).value;
    server.stop(0);
    assertEquals(true, uploaded.get("isSuccess"));
    assertEquals("{\"received\":\"object=c2&size=7&user=ada+lovelace\"}", uploaded.get("data"));
  }

  /** Uploads commitId and waits until server holds its callback. */
  private DartSide.Reply heldUpload(String commitId, HttpServer server, List<String> bodies) throws Exception {
    Map<String, Object> args = upload(commitId, commitId.getBytes(StandardCharsets.UTF_8));
    args.put("callbackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/uploaded");
    args.put("callbackBody", "object=${object}");
    // A timeout of 0 returns while the upload is still running. Waiting for a body makes sure the
    // server is now holding the callback.
    DartSide.Reply upload = dart.call("aliyun_oss_plugin", "uploadProjectFileToCloud", args, 0);
    DartSide.idleUntil(() -> !bodies.isEmpty(), 20_000);
    return upload;
  }

  @Test
  public void cancelUploadTaskCancelsARunningUpload() throws Exception {
    List<String> bodies = new CopyOnWriteArrayList<>();
    CountDownLatch letGo = new CountDownLatch(1);
    HttpServer server = callbackServer(bodies, letGo);
    DartSide.Reply upload = heldUpload("c3", server, bodies);

    // Cancelling answers success with no value at once. The held upload then ends with isSuccess
    // false, and only after that is the server let go.
    assertEquals("success null", dart.call("aliyun_oss_plugin", "cancelUploadTask", object("c3"), 1000).toString());
    DartSide.idleUntil(() -> upload.done, 20_000);
    letGo.countDown();
    server.stop(0);
    assertEquals(false, ((Map<?, ?>) upload.value).get("isSuccess"));
  }

  @Test
  public void anUploadIsAnsweredAfterItsActivityIsDetached() throws Exception {
    List<String> bodies = new CopyOnWriteArrayList<>();
    CountDownLatch letGo = new CountDownLatch(1);
    HttpServer server = callbackServer(bodies, letGo);
    DartSide.Reply upload = heldUpload("c4", server, bodies);

    // The activity is detached while the callback is still held; letting go afterwards shows that
    // the upload's reply still reaches Dart.
    activity.getFlutterEngine().getPlugins().detachFromActivityForConfigChanges();
    letGo.countDown();
    DartSide.idleUntil(() -> upload.done, 20_000);
    server.stop(0);
    assertEquals(true, ((Map<?, ?>) upload.value).get("isSuccess"));
  }
}
