// Stand-in for Flutter's BinaryMessenger (io.flutter is not served here): messages pass in-process
// as Java objects (a MethodCall and its reply), not as encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets the handler of the calls that the Dart side makes on channel; null clears it. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Sends call on channel to the Dart side; reply, where given, hears its answer. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
