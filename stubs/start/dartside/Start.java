// The app's start for runs here: Robolectric stands in for the phone and starts MainActivity, the
// stand-in OSS service starts on this machine, and the Dart side's part is played from standard
// input, one line a call:
//   CHANNEL METHOD [JSON arguments]     a call on a plug-in's channel; its reply is printed
//   view VIEW_TYPE ID [JSON params]     Dart shows a platform view of that type
//   grant PERMISSION...                 the user grants those permissions in the system's dialog
// Every call that a plug-in sends back is printed as "<- CHANNEL METHOD ARGUMENTS".
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cyvizo.cognitive_service_plugin.AudioRecorder;
import com.cyvizo.mblock.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public final class Start {
  private static final long REPLY_TIMEOUT_MILLIS = 10_000;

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
    @Test
    public void run() throws Exception {
      try {
        OssStandIn.start();
      } catch (Exception e) {
        System.out.println("! the stand-in OSS service did not start: " + e);
      }
      Phone.setUp(AudioRecorder.SAMPLE_RATE);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      DartSide dart = new DartSide(activity.getFlutterEngine(), call -> System.out.println("<- " + call));
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty()) {
          continue;
        }
        System.out.println("> " + line);
        try {
          String[] words = line.split("\\s+", 3);
          if (words[0].equals("grant")) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(line.substring(5).trim().split("\\s+"));
            System.out.println("granted");
          } else if (words[0].equals("view")) {
            String[] view = line.split("\\s+", 4);
            activity.getFlutterEngine().getPlatformViewRegistry().createView(activity, view[1],
                Integer.parseInt(view[2]), view.length > 3 ? parse(view[3]) : null);
            DartSide.idleUntil(() -> false, 200);
            System.out.println("view " + view[2] + " created");
          } else {
            Object arguments = words.length > 2 ? parse(words[2]) : null;
            System.out.println(dart.call(words[0], words[1], arguments, REPLY_TIMEOUT_MILLIS));
          }
        } catch (Exception e) {
          System.out.println("! " + e);
        }
        System.out.flush();
      }
    }
  }

  /** JSON as the Dart side's values arrive: maps as HashMap, lists as ArrayList, ints as Integer. */
  static Object parse(String json) throws Exception {
    return fromJson(new JSONTokener(json).nextValue());
  }

  private static Object fromJson(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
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
