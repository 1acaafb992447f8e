// Stand-in for Flutter's ActivityPluginBinding (io.flutter is not served here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    permissionsResultListeners.add(listener);
  }

  /** As Flutter does, every listener hears the result; true where one of them took it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(permissionsResultListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }
}
