// Stand-in for the app's Dart side (its Dart code is not part of this project): it calls the
// plug-ins' channels through the engine's messenger, as Dart does, idling Robolectric's main looper
// until the reply comes, and keeps every call that a plug-in sends back.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DartSide implements DartExecutor.DartSide {
  /** A reply to one call: success with its value, an error, or not implemented. */
  public static class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      done = true;
    }

    @Override
    public String toString() {
      if (!done) {
        return "no reply";
      }
      if (notImplemented) {
        return "not implemented";
      }
      return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + show(value);
    }
  }

  /** A call that a plug-in made on its channel. */
  public static class Call {
    public final String channel;
    public final String method;
    public final Object arguments;

    Call(String channel, MethodCall call) {
      this.channel = channel;
      this.method = call.method;
      this.arguments = call.arguments;
    }

    @Override
    public String toString() {
      return channel + " " + method + " " + show(arguments);
    }
  }

  public final List<Call> received = new ArrayList<>();
  private final DartExecutor executor;
  private final Consumer<Call> onCall;

  public DartSide(FlutterEngine engine, Consumer<Call> onCall) {
    this.executor = engine.getDartExecutor();
    this.onCall = onCall;
    executor.setDartSide(this);
  }

  @Override
  public void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply) {
    Call received = new Call(channel, call);
    this.received.add(received);
    onCall.accept(received);
    if (reply != null) {
      reply.success(null);
    }
  }

  /** Calls method on channel and idles until the reply comes or timeoutMillis pass. */
  public Reply call(String channel, String method, Object arguments, long timeoutMillis) {
    Reply reply = new Reply();
    executor.handleMethodCallFromDart(channel, new MethodCall(method, arguments), reply);
    idleUntil(() -> reply.done, timeoutMillis);
    return reply;
  }

  /** The calls received on channel with that method. */
  public List<Call> received(String channel, String method) {
    return received.stream().filter(c -> c.channel.equals(channel) && c.method.equals(method))
        .collect(Collectors.toList());
  }

  /**
   * Runs the main looper, its clock kept in step with real time so that delayed work and the
   * replies of background threads come in, until done or timeoutMillis pass.
   */
  public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
    long start = System.nanoTime();
    long last = start;
    shadowOf(Looper.getMainLooper()).idle();
    while (!done.getAsBoolean() && System.nanoTime() - start < timeoutMillis * 1_000_000) {
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
    }
  }

  /** A value as Dart would print it, byte arrays shown as their length and first bytes. */
  public static String show(Object value) {
    if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      String head = Arrays.toString(Arrays.copyOf(bytes, Math.min(bytes.length, 16)));
      return bytes.length + " bytes " + (bytes.length > 16 ? head.replace("]", ", …]") : head);
    }
    if (value instanceof Map) {
      return ((Map<?, ?>) value).entrySet().stream()
          .map(e -> e.getKey() + ": " + show(e.getValue()))
          .collect(Collectors.joining(", ", "{", "}"));
    }
    if (value instanceof List) {
      return ((List<?>) value).stream().map(DartSide::show).collect(Collectors.joining(", ", "[", "]"));
    }
    return String.valueOf(value);
  }
}
