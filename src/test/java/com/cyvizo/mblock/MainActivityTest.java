/*
 * Builds the real activity and checks its plugins through the Flutter engine. An unknown method on
 * each plugin channel, and any method on an unregistered channel, comes back not implemented, and
 * the captcha view type yields a WebView. It then clears the decor view's system UI flags, lets a
 * layout pass run and expects the activity to set them back to 5894.
 */
package com.cyvizo.mblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import dartside.DartSide;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersEveryPluginAndKeepsImmersiveFlags() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartSide dart = new DartSide(activity.getFlutterEngine(), call -> {});

    // The channel name is the assertion message, so a failure names the channel that did not
    // answer as expected.
    for (String channel : new String[] {"ble_plugin", "permission", "unzip_plugin", "webview_mblock", "aliyun_oss_plugin"}) {
      assertTrue(channel, dart.call(channel, "noSuchMethod", null, 1000).notImplemented);
    }
    assertTrue(dart.call("permission_requester", "noSuchMethod", "camera", 1000).notImplemented);
    // cognitive_service_plugin is checked through a method it handles, which answers false with no
    // media window open.
    assertEquals(false, dart.call("cognitive_service_plugin", "isMediaWindowActive", null, 1000).value);
    assertTrue(dart.call("no_such_channel", "anything", null, 1000).notImplemented);

    View captcha = activity.getFlutterEngine().getPlatformViewRegistry()
        .createView(activity, "plugins.mBlock.captcha.verification", 7, new HashMap<>()).getView();
    assertTrue(captcha instanceof WebView);

    View decorView = activity.getWindow().getDecorView();
    decorView.setSystemUiVisibility(0);
    decorView.requestLayout();
    // Idling the main looper runs the posted layout and whatever resets the flags; without it, the
    // read would still see the 0 just written.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5894, decorView.getSystemUiVisibility());
  }
}
