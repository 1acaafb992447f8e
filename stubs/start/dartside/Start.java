// The app's start for runs here: Robolectric stands in for the phone and starts MainActivity, the
// stand-in OSS service starts on this machine, and the Dart side's part, with the user's and the
// phone's, is played from standard input, one line a step:
//   CHANNEL METHOD [JSON arguments]     a call on a plug-in's channel; its reply is printed
//   view VIEW_TYPE ID [JSON params]     Dart shows a platform view of that type
//   grant PERMISSION...                 the user grants those permissions in the system's settings
//   allow | deny                        the user answers the permission dialog that is open
//   bluetooth on | off                  the user switches Bluetooth
//   device ADDRESS [NAME] [RSSI]        a Bluetooth LE device (dartside.Device) advertises
//   page VIEW_ID JSON                   the captcha page in that view calls getSlideData(JSON)
//   tap VIEW_NAME | drag VIEW_NAME DX DY  the user touches the app's view with that id name
// Every call that a plug-in sends back is printed as "<- CHANNEL METHOD ARGUMENTS", and every
// activity that the app starts as "<- system opens ACTION". A call whose reply waits on a
// permission dialog prints "dialog asks PERMISSIONS"; a reply that comes later is printed when it
// comes, as "CHANNEL METHOD: REPLY".
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.cyvizo.cognitive_service_plugin.AudioRecorder;
import com.cyvizo.mblock.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oss.OssStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class Start {
  private static final long REPLY_TIMEOUT_MILLIS = 10_000;
  /** How long a call that waits where a permission dialog is open has before it counts as waiting on it. */
  private static final long DIALOG_WAIT_MILLIS = 500;
  /** How long the phone runs on after the user's or a device's step, for its animations and events. */
  private static final long SETTLE_MILLIS = 800;

  public static void main(String[] args) {
    org.junit.runner.Result result = new JUnitCore().run(Session.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** One run of the app, under Robolectric. */
  @RunWith(RobolectricTestRunner.class)
  public static class Session {
    private MainActivity activity;
    private DartSide dart;
    private Phone phone;
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    /** Calls not yet answered, with what they called. */
    private final List<Map.Entry<String, DartSide.Reply>> waiting = new ArrayList<>();
    private ShadowActivity.PermissionsRequest shownDialog;

    @Test
    public void run() throws Exception {
      try {
        OssStandIn.start();
      } catch (Exception e) {
        System.out.println("! the stand-in OSS service did not start: " + e);
      }
      Phone.setUp(AudioRecorder.SAMPLE_RATE);
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      dart = new DartSide(activity.getFlutterEngine(), call -> System.out.println("<- " + call));
      phone = new Phone(activity, intent -> System.out.println("<- system opens "
          + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())));
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty()) {
          continue;
        }
        System.out.println("> " + line);
        try {
          step(line);
          waiting.removeIf(call -> {
            if (call.getValue().done) {
              System.out.println(call.getKey() + ": " + call.getValue());
            }
            return call.getValue().done;
          });
          ShadowActivity.PermissionsRequest dialog = phone.dialog();
          if (dialog != null && dialog != shownDialog) {
            showDialog(dialog);
          }
        } catch (Exception e) {
          System.out.println("! " + e);
        }
        System.out.flush();
      }
    }

    private void step(String line) throws Exception {
      String[] words = line.split("\\s+", 3);
      switch (words[0]) {
        case "grant":
          Application app = RuntimeEnvironment.getApplication();
          shadowOf(app).grantPermissions(line.substring(5).trim().split("\\s+"));
          System.out.println("granted");
          break;
        case "view":
          String[] view = line.split("\\s+", 4);
          views.put(Integer.parseInt(view[2]), activity.getFlutterEngine().getPlatformViewRegistry().createView(
              activity, view[1], Integer.parseInt(view[2]), view.length > 3 ? parse(view[3]) : null).getView());
          DartSide.idleUntil(() -> false, 200);
          System.out.println("view " + view[2] + " created");
          break;
        case "allow":
        case "deny":
          if (!phone.answer(words[0].equals("allow"))) {
            System.out.println("! no permission dialog is open");
            return;
          }
          System.out.println(words[0].equals("allow") ? "allowed" : "denied");
          DartSide.idleUntil(() -> waiting.stream().allMatch(call -> call.getValue().done) || newDialog(), REPLY_TIMEOUT_MILLIS);
          break;
        case "bluetooth":
          Phone.bluetooth(words[1].equals("on"));
          settle();
          break;
        case "device":
          String[] device = line.split("\\s+");
          boolean rssiGiven = device[device.length - 1].matches("-?\\d+");
          String name = device.length > (rssiGiven ? 3 : 2) ? device[2] : null;
          devices.computeIfAbsent(device[1], address -> new Device(address, name))
              .advertise(rssiGiven ? Integer.parseInt(device[device.length - 1]) : -60);
          settle();
          break;
        case "page":
          View page = views.get(Integer.parseInt(words[1]));
          if (!(page instanceof WebView)) {
            System.out.println("! view " + words[1] + " shows no page");
            return;
          }
          Phone.pageCalls((WebView) page, "captchaInterface", "getSlideData", words[2]);
          settle();
          break;
        case "tap":
        case "drag":
          touch(line.split("\\s+"));
          break;
        default:
          DartSide.Reply reply = dart.call(words[0], words[1], words.length > 2 ? parse(words[2]) : null, 0);
          long start = System.nanoTime();
          DartSide.idleUntil(() -> {
            if (reply.done) {
              return true;
            }
            ShadowActivity.PermissionsRequest open = phone.dialog();
            return open != null && (open != shownDialog || System.nanoTime() - start > DIALOG_WAIT_MILLIS * 1_000_000);
          }, REPLY_TIMEOUT_MILLIS);
          ShadowActivity.PermissionsRequest dialog = phone.dialog();
          if (reply.done || dialog == null) {
            System.out.println(reply);
          } else {
            showDialog(dialog);
          }
          if (!reply.done) {
            waiting.add(new AbstractMap.SimpleEntry<>(words[0] + " " + words[1], reply));
          }
      }
    }

    private boolean newDialog() {
      ShadowActivity.PermissionsRequest dialog = phone.dialog();
      return dialog != null && dialog != shownDialog;
    }

    private void showDialog(ShadowActivity.PermissionsRequest dialog) {
      shownDialog = dialog;
      System.out.println("dialog asks " + String.join(" ", dialog.requestedPermissions));
    }

    private void settle() {
      DartSide.idleUntil(() -> false, SETTLE_MILLIS);
    }

    /** tap VIEW_NAME or drag VIEW_NAME DX DY, then where the view is and what came into sight or left it. */
    private void touch(String[] words) {
      int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
      View root = activity.getWindow().getDecorView();
      View view = id == 0 ? null : root.findViewById(id);
      Set<String> before = shown(root, new TreeSet<>());
      if (view == null || !before.contains(words[1])) {
        System.out.println("! no " + words[1] + " is on the screen");
        return;
      }
      boolean drag = words[0].equals("drag");
      Phone.touch(view, drag ? Float.parseFloat(words[2]) : 0, drag ? Float.parseFloat(words[3]) : 0);
      settle();
      Set<String> after = shown(root, new TreeSet<>());
      if (after.contains(words[1])) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        System.out.println(words[1] + " at " + at[0] + "," + at[1] + " on a " + root.getWidth() + "x" + root.getHeight() + " screen");
      }
      Set<String> gone = new TreeSet<>(before);
      gone.removeAll(after);
      after.removeAll(before);
      if (!after.isEmpty()) {
        System.out.println("now shown: " + String.join(", ", after));
      }
      if (!gone.isEmpty()) {
        System.out.println("now gone: " + String.join(", ", gone));
      }
    }

    /** Whether animation has ended, and left its view drawn at no size. */
    private boolean shrunkAway(Animation animation) {
      if (animation == null || !animation.hasEnded() || !animation.getFillAfter()) {
        return false;
      }
      Transformation end = new Transformation();
      animation.getTransformation(animation.getStartTime() + animation.computeDurationHint(), end);
      float[] matrix = new float[9];
      end.getMatrix().getValues(matrix);
      return matrix[Matrix.MSCALE_X] == 0 || matrix[Matrix.MSCALE_Y] == 0;
    }

    /** The id names of the views under view that are shown. */
    private Set<String> shown(View view, Set<String> names) {
      if (!view.isShown() || shrunkAway(view.getAnimation())) {
        return names;
      }
      if (view.getId() != View.NO_ID) {
        try {
          names.add(view.getResources().getResourceEntryName(view.getId()));
        } catch (Resources.NotFoundException e) {
          // An id made at run time has no name.
        }
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          shown(((ViewGroup) view).getChildAt(i), names);
        }
      }
      return names;
    }
  }

  /**
   * JSON as the Dart side's values arrive: maps as HashMap, lists as ArrayList, ints as Integer, and
   * {"Uint8List": [1, 2]} as byte[].
   */
  static Object parse(String json) throws Exception {
    return fromJson(new JSONTokener(json).nextValue());
  }

  private static Object fromJson(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      if (object.length() == 1 && object.has("Uint8List")) {
        JSONArray array = object.getJSONArray("Uint8List");
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < bytes.length; i++) {
          bytes[i] = (byte) array.getInt(i);
        }
        return bytes;
      }
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
