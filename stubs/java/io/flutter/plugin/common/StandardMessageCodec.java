// Stand-in for Flutter's StandardMessageCodec (io.flutter is not served here): values pass as Java
// objects in-process, so there is nothing to encode.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private StandardMessageCodec() {}
}
