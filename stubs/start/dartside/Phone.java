// Stand-in for the parts of the phone that Robolectric leaves out, and for its user and system:
// mounted shared storage, Bluetooth LE, and a microphone (through Robolectric's AudioRecord shadow)
// that records a steady tone no faster than a real one, so that reads wait as they do on a phone;
// the Bluetooth switch, the activities that the system opens for the app, the permission dialog
// and the user's answer to it, the user's touches, and a page's script calls into its WebView.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

public final class Phone {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Consumer<Intent> onOpen;
  /** The app's activities on the screen, newest last: the one it started in and those it opened. */
  private final List<Activity> screens = new ArrayList<>();
  private final Set<ShadowActivity.PermissionsRequest> answered =
      Collections.newSetFromMap(new IdentityHashMap<>());

  /** The system and user of the phone that activity runs on; onOpen hears each activity it opens. */
  public Phone(Activity activity, Consumer<Intent> onOpen) {
    this.onOpen = onOpen;
    screens.add(activity);
  }

  /** Mounts the shared storage, gives the phone Bluetooth LE, and every AudioRecord from now on records at sampleRate. */
  public static void setUp(int sampleRate) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.addExternalDir("sdcard");
    ShadowAudioRecord.setSource(new Microphone(sampleRate));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
  }

  /** The user switches Bluetooth on or off, and the system broadcasts the change. */
  public static void bluetooth(boolean on) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
  }

  /**
   * Opens what the app has started since the last look, its own activities for real, and answers
   * the permission request that is open on the screen, or null.
   */
  public ShadowActivity.PermissionsRequest dialog() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      onOpen.accept(intent);
      ComponentName component = intent.getComponent();
      if (component != null && component.getPackageName().equals(app.getPackageName())) {
        try {
          Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
          screens.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("the app starts a missing activity: " + component, e);
        }
      }
    }
    Activity screen = open();
    return screen == null ? null : shadowOf(screen).getLastRequestedPermission();
  }

  private Activity open() {
    for (int i = screens.size() - 1; i >= 0; i--) {
      ShadowActivity.PermissionsRequest request = shadowOf(screens.get(i)).getLastRequestedPermission();
      if (request != null && !answered.contains(request)) {
        return screens.get(i);
      }
    }
    return null;
  }

  /** The user allows or denies what the open permission dialog asks; false where none is open. */
  public boolean answer(boolean allow) {
    dialog();
    Activity screen = open();
    if (screen == null) {
      return false;
    }
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    answered.add(request);
    if (allow) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
    }
    // Each permission is answered as it now stands, so one granted before stays granted.
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
    }
    // The system hands the answer back as the request's activity result, which also ends the
    // activity's open request, so that it can ask again.
    Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    return true;
  }

  /**
   * The user's finger goes down at the middle of view, as the screen sees it, moves by dx and dy in
   * steps and comes up: a tap where both are 0.
   */
  public static void touch(View view, float dx, float dy) {
    View root = view.getRootView();
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    int[] rootAt = new int[2];
    root.getLocationOnScreen(rootAt);
    // The middle of view, in the root's coordinates.
    float x = at[0] - rootAt[0] + view.getWidth() / 2f;
    float y = at[1] - rootAt[1] + view.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    int steps = dx == 0 && dy == 0 ? 0 : 10;
    touch(root, down, MotionEvent.ACTION_DOWN, x, y);
    for (int step = 1; step <= steps; step++) {
      touch(root, down, MotionEvent.ACTION_MOVE, x + dx * step / steps, y + dy * step / steps);
    }
    touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
  }

  private static void touch(View root, long down, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    root.dispatchTouchEvent(event);
    event.recycle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page in view calls method(argument) of the JavaScript interface that the app added as name. */
  public static void pageCalls(WebView view, String name, String method, String argument) throws Exception {
    Object script = shadowOf(view).getJavascriptInterface(name);
    Method called = script == null ? null : script.getClass().getMethod(method, String.class);
    if (called == null || !called.isAnnotationPresent(JavascriptInterface.class)) {
      throw new NoSuchMethodException("the page sees no " + name + "." + method);
    }
    Exception[] failed = new Exception[1];
    // A page's script calls in on the WebView's own thread, not on the main one.
    Thread page = new Thread(() -> {
      try {
        called.invoke(script, argument);
      } catch (Exception e) {
        failed[0] = e;
      }
    }, "JavaBridge");
    page.start();
    page.join();
    if (failed[0] != null) {
      throw failed[0];
    }
  }

  private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private long samples;
    private long nextDueNanos;

    Microphone(int sampleRate) {
      this.sampleRate = sampleRate;
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
      long now = System.nanoTime();
      nextDueNanos = Math.max(nextDueNanos, now) + sizeInShorts * 1_000_000_000L / sampleRate;
      try {
        Thread.sleep((nextDueNanos - now) / 1_000_000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      for (int i = 0; i < sizeInShorts; i++, samples++) {
        audioData[offsetInShorts + i] = (short) (9000 * Math.sin(2 * Math.PI * 440 * samples / sampleRate));
      }
      return sizeInShorts;
    }
  }
}
