// Stand-in for Flutter's PluginRegistry (io.flutter is not served here): only the listener type.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface RequestPermissionsResultListener {
    /** True where the listener took the result as its own. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
