/*
 * Creates the captcha platform view with id 4 and a url argument, then checks it through the
 * per-view channel captcha_verification-4. The WebView loads the given page, and refresh reloads
 * it once. Results that the page posts through its captchaInterface bridge arrive as
 * successVerification or failedVerification calls.
 */
package com.ralsaTia.captcha_verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;
import dartside.Phone;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CaptchaVerificationPluginTest {
  private static final String URL = "https://captcha.example/slide.html";
  private DartSide dart;
  private WebView view;
  private ShadowWebView page;

  @Before
  public void showView() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
    // The channel name ends in the view id passed here, so the channel the tests use changes with
    // this id.
    view = (WebView) activity.getFlutterEngine().getPlatformViewRegistry().createView(
        activity, "plugins.mBlock.captcha.verification", 4, Collections.singletonMap("url", URL)).getView();
    page = shadowOf(view);
  }

  @Test
  public void viewLoadsThePageAndRefreshReloadsIt() {
    assertEquals(URL, page.getLastLoadedUrl());
    assertEquals(true, dart.call("captcha_verification-4", "refresh", null, 1000).value);
    assertEquals(1, page.getReloadInvocations());
  }

  @Test
  public void slideResultsReachTheDartSide() throws Exception {
    // Code 0 counts as success and passes csessionid, token and sig on; code 3 is reported as a
    // failure carrying an errMsg.
    Phone.pageCalls(view, "captchaInterface", "getSlideData", "{\"code\": 0, \"csessionid\": \"s1\", \"token\": \"t1\", \"sig\": \"g1\"}");
    Phone.pageCalls(view, "captchaInterface", "getSlideData", "{\"code\": 3}");
    // Both page calls reach Dart asynchronously, so the test waits until two calls have been
    // recorded before reading them.
    DartSide.idleUntil(() -> dart.received.size() == 2, 1000);
    Map<String, Object> success = new HashMap<>();
    success.put("csessionid", "s1");
    success.put("token", "t1");
    success.put("sig", "g1");
    assertEquals(success, dart.received("captcha_verification-4", "successVerification").get(0).arguments);
    assertTrue(((Map<?, ?>) dart.received("captcha_verification-4", "failedVerification").get(0).arguments)
        .containsKey("errMsg"));
  }
}
