// Stand-in for Flutter's PlatformView (io.flutter is not served here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
