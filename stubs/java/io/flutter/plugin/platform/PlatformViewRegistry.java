// Stand-in for Flutter's PlatformViewRegistry and the part of its platform-views controller that
// makes a view when the Dart side shows one (io.flutter is not served here).
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /** False where a factory is already registered under viewTypeId. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /** What Flutter does when Dart shows a view of viewType: the registered factory makes it. */
  public PlatformView createView(Context context, String viewType, int id, Object creationParams) {
    PlatformViewFactory factory = factories.get(viewType);
    if (factory == null) {
      throw new IllegalStateException("No view factory is registered under " + viewType);
    }
    return factory.create(context, id, creationParams);
  }
}
