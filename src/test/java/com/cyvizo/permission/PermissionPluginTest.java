package com.cyvizo.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
  private Application app;
  private DartSide dart;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  /** Calls method and plays the system: it answers the dialog that AndPermission opens. */
  private Object request(String method, Object arguments, boolean grant) throws Exception {
    DartSide.Reply reply = dart.call("permission", method, arguments, 0);
    Intent[] started = new Intent[1];
    // The system's own dialog, which the bridge opens in turn, is played below instead.
    DartSide.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
        && started[0].getComponent() != null, 5000);
    assertNotNull("AndPermission opened no dialog", started[0]);
    Class<? extends Activity> dialog =
        Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
    Activity bridge = Robolectric.buildActivity(dialog, started[0]).setup().get();
    ShadowActivity.PermissionsRequest asked = shadowOf(bridge).getLastRequestedPermission();
    int[] results = new int[asked.requestedPermissions.length];
    if (grant) {
      shadowOf(app).grantPermissions(asked.requestedPermissions);
    } else {
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    DartSide.idleUntil(() -> reply.done, 5000);
    return reply.value;
  }

  @Test
  public void andPermissionRequestsAnswerTheUsersChoice() throws Exception {
    assertEquals(true, request("requestCameraPermission", null, true));
    assertEquals(false, request("requestRecordAudioPermission", null, false));
    assertEquals(true, request("requestPermissions",
        new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)), true));
  }

  @Test
  public void statusFollowsTheGrant() {
    assertEquals(-1, dart.call("permission", "requestCameraPermissionStatus", null, 1000).value);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(1, dart.call("permission", "requestCameraPermissionStatus", null, 1000).value);
  }

  @Test
  public void rationaleFollowsTheSystem() {
    assertEquals(false, dart.call("permission", "cameraPermissionIsAsk", null, 1000).value);
    shadowOf(app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    assertEquals(true, dart.call("permission", "cameraPermissionIsAsk", null, 1000).value);
  }
}
