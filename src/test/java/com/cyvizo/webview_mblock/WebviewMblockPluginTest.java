/*
 * Checks that getAssetFileUrl on webview_mblock turns an asset key into a file URL under
 * android_asset/flutter_assets, mapping editor/index.html to the editor page a WebView can load.
 */
package com.cyvizo.webview_mblock;

import static org.junit.Assert.assertEquals;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewMblockPluginTest {
  @Test
  public void getAssetFileUrlGivesTheFlutterAssetAddress() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartSide dart = new DartSide(activity.getFlutterEngine(), call -> {});
    assertEquals("file:///android_asset/flutter_assets/editor/index.html",
        dart.call("webview_mblock", "getAssetFileUrl", "editor/index.html", 1000).value);
  }
}
