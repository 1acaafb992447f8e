/*
 * Checks the permission_requester channel, whose only argument is a name such as camera, ble or
 * gps. Requests go to the activity's real permission dialog, as recorded by ShadowActivity, and
 * are answered through Phone or through the plugin binding. The tests cover pending requests
 * sharing one dialog, refusal while a dialog is open, a reattached activity, unknown names and
 * switches.
 */
package com.cyvizo.permission_requester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;
import dartside.Phone;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterPluginTest {
  private MainActivity activity;
  private DartSide dart;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  /**
   * Each call passes a 1000 timeout, so a request still waiting on its dialog comes back not done
   * instead of holding the test, as first and second show.
   */
  private DartSide.Reply call(String method, String name) {
    return dart.call("permission_requester", method, name, 1000);
  }

  @Test
  public void queuedRequestsShareOneSystemDialog() {
    assertEquals(false, call("checkPermissionState", "camera").value);
    Phone phone = new Phone(activity, intent -> {});
    DartSide.Reply first = call("requestPermissionWithResult", "camera");
    // The first request opened this dialog; assertSame checks by identity that the second request
    // opened no new one.
    ShadowActivity.PermissionsRequest asked = phone.dialog();
    DartSide.Reply second = call("requestPermissionWithResult", "camera");
    assertFalse(first.done || second.done);
    assertSame(asked, phone.dialog());
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

    assertTrue(phone.answer(true));
    assertEquals(true, first.value);
    assertEquals(true, second.value);
    assertEquals(true, call("checkPermissionState", "camera").value);
    // Granted already: answered at once, with no new request.
    assertEquals(true, call("requestPermissionWithResult", "camera").value);
    // The last requested permission is still the first dialog, which shows that the already
    // granted request never reached the system.
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void everyPermissionMustBeGrantedAndARefusedRequestAnswersFalse() {
    Phone phone = new Phone(activity, intent -> {});
    // Scanning was allowed before; now the user denies connecting.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    DartSide.Reply ble = call("requestPermissionWithResult", "ble");
    assertTrue(phone.answer(false));
    assertEquals(false, ble.value);

    // The camera request stays pending with its dialog open. A ble request made meanwhile answers
    // false at once, and the camera reply is still not done.
    DartSide.Reply camera = call("requestPermissionWithResult", "camera");
    // The system refuses a request while another one's dialog is open.
    assertEquals(false, call("requestPermissionWithResult", "ble").value);
    assertFalse(camera.done);
  }

  @Test
  public void requestsAreAnsweredAfterAConfigurationChange() {
    PluginRegistry plugins = activity.getFlutterEngine().getPlugins();
    // Detaching for a configuration change and attaching a fresh activity mimics a rotation. The
    // request is then asked of the new activity, and its result is delivered through the new
    // binding.
    plugins.detachFromActivityForConfigChanges();
    ActivityPluginBinding rotated = new ActivityPluginBinding(Robolectric.buildActivity(MainActivity.class).setup().get());
    plugins.attachToActivity(rotated);
    DartSide.Reply reply = call("requestPermissionWithResult", "camera");
    ShadowActivity.PermissionsRequest asked = shadowOf(rotated.getActivity()).getLastRequestedPermission();
    rotated.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(true, reply.value);
  }

  @Test
  public void requestPermissionAsksTheSystemWithoutWaiting() {
    // requestPermission is done at once, yet the system was still asked for both Bluetooth
    // permissions behind ble.
    assertTrue(call("requestPermission", "ble").done);
    assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void unsupportedNamesAnswerAnError() {
    // A permission name the plugin does not know, and a switch name like nfc, answer the error
    // code error rather than false.
    assertEquals("error", call("checkPermissionState", "sms").errorCode);
    assertEquals("error", call("isSwitchOn", "nfc").errorCode);
    assertEquals("error", call("requestPermissionWithResult", "sms").errorCode);
  }

  @Test
  public void switchesFollowAndOpenTheSystemSettings() {
    LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // gps counts as on when either location provider is enabled: with both off it answers false,
    // and with only network enabled it answers true.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals(false, call("isSwitchOn", "gps").value);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertEquals(true, call("isSwitchOn", "gps").value);

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals(false, call("isSwitchOn", "ble").value);
    // openSwitch for ble starts the enable request for a result. jumpToSettingForPermission opens
    // the app details page, addressed by the package URI.
    call("openSwitch", "ble");
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
        shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

    call("jumpToSettingForPermission", "camera");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.fromParts("package", "com.cyvizo.mblock", null), settings.getData());
  }
}
