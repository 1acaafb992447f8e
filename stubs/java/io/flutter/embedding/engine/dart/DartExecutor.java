// Stand-in for the messenger of Flutter's engine (io.flutter is not served here): it routes the Dart
// side's calls to the channel handlers that plug-ins set, and the plug-ins' calls to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  /** The Dart side, as the messenger sees it: it hears the calls that plug-ins make. */
  public interface DartSide {
    void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    if (dartSide != null) {
      dartSide.onMethodCall(channel, call, reply);
    }
  }

  /**
   * A call from the Dart side. With no handler on the channel it is not implemented, as Dart's
   * MissingPluginException; a handler that throws answers an error, as Flutter's channels do.
   */
  public void handleMethodCallFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(call, reply);
    } catch (RuntimeException e) {
      reply.error("error", e.getMessage(), null);
    }
  }
}
