// Stand-in for Flutter's PlatformViewFactory (io.flutter is not served here).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
  protected PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

  /** Makes the view with the given id; args are the creation params that the Dart side passed. */
  public abstract PlatformView create(Context context, int viewId, Object args);
}
