/*
 * Drives the permission channel against the real activity and uses Phone to play the user. Request
 * methods open a dialog that the test answers, and the reply mirrors that answer. The status and
 * rationale methods are read before and after the Robolectric shadows change the grant or the
 * rationale flag.
 */
package com.cyvizo.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;
import dartside.Phone;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
  private Application app;
  private DartSide dart;
  private Phone phone;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
    phone = new Phone(activity, intent -> {});
  }

  /** Calls method and plays the user, who answers the dialog that AndPermission opens. */
  private Object request(String method, Object arguments, boolean grant) {
    // A timeout of 0 lets the call return at once, because no reply can arrive before the dialog
    // is answered. The reply is awaited only after the answer.
    DartSide.Reply reply = dart.call("permission", method, arguments, 0);
    DartSide.idleUntil(() -> phone.dialog() != null, 5000);
    assertTrue("AndPermission opened no dialog", phone.answer(grant));
    DartSide.idleUntil(() -> reply.done, 5000);
    return reply.value;
  }

  @Test
  public void andPermissionRequestsAnswerTheUsersChoice() {
    assertEquals(true, request("requestCameraPermission", null, true));
    assertEquals(false, request("requestRecordAudioPermission", null, false));
    assertEquals(true, request("requestPermissions",
        new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)), true));
  }

  @Test
  public void statusFollowsTheGrant() {
    // Status is -1 before the shadow grants CAMERA and 1 after, so the method reports the grant as
    // it stands at the moment of the call.
    assertEquals(-1, dart.call("permission", "requestCameraPermissionStatus", null, 1000).value);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(1, dart.call("permission", "requestCameraPermissionStatus", null, 1000).value);
  }

  @Test
  public void rationaleFollowsTheSystem() {
    // The shadow package manager shows no rationale by default; turning the rationale on for
    // CAMERA makes cameraPermissionIsAsk answer true.
    assertEquals(false, dart.call("permission", "cameraPermissionIsAsk", null, 1000).value);
    shadowOf(app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    assertEquals(true, dart.call("permission", "cameraPermissionIsAsk", null, 1000).value);
  }
}
