/*
 * Drives the cognitive_service_plugin method channel through DartSide on a Robolectric
 * MainActivity and checks the media window it adds to the activity's content. The tests cover
 * opening once, hiding, showing and closing, the window's buttons, image capture with compression,
 * one-second PCM recording, ContinuousWaveView's bar widths, and the floating button's tap and
 * drag. RECORD_AUDIO is granted before the activity is built, and each test closes the window
 * afterwards so it can't carry into the next test.
 */
package com.cyvizo.cognitive_service_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;
import dartside.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CognitiveServicePluginTest {
  private MainActivity activity;
  private DartSide dart;

  @Before
  public void start() {
    // AudioRecorder.getInstance answers null without RECORD_AUDIO, so the grant comes before the
    // activity is built.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Phone.setUp(AudioRecorder.SAMPLE_RATE);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  @After
  public void closeWindow() {
    // Answers false where no window is open, so this is harmless after tests that closed it.
    call("closeMediaWindow", null);
  }

  private Object call(String method, Object arguments) {
    return dart.call("cognitive_service_plugin", method, arguments, 5000).value;
  }

  private Object open() {
    return call("openMediaWindow", Collections.singletonMap("windowTitle", "Camera"));
  }

  @Test
  public void windowOpensOnceHidesShowsAndCloses() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    int children = content.getChildCount();
    assertEquals(true, open());
    TextView title = activity.findViewById(R.id.title);
    assertEquals("Camera", title.getText().toString());
    assertTrue(title.isShown());
    // While a window is open, a second open answers false.
    assertEquals(false, open());
    for (int button : new int[] {R.id.button_close, R.id.button_minimize, R.id.button_float_service, R.id.camera_switch_button}) {
      // getCurrent picks the drawable for the button's present state, in case the background is a
      // state list.
      assertTrue(activity.findViewById(button).getBackground().getCurrent() instanceof BitmapDrawable);
    }

    assertEquals(true, call("hideMediaWindow", null));
    assertTrue(!title.isShown());
    assertEquals(true, call("isMediaWindowActive", null));
    assertEquals(true, call("showMediaWindow", null));
    assertTrue(title.isShown());

    assertEquals(true, call("closeMediaWindow", null));
    assertEquals(false, call("closeMediaWindow", null));
    assertEquals(false, call("isMediaWindowActive", null));
    assertEquals(false, call("showMediaWindow", null));
    // Closing must remove every view the window added.
    assertEquals(children, content.getChildCount());
  }

  @Test
  public void captureImageAnswersACompressedPicture() {
    // With no window open, captureImage answers an empty path.
    assertEquals("", call("captureImage", Collections.singletonMap("shutterDelay", 1)));
    // The picture that the camera gives, before compressFile.
    File placeholder = new File(activity.getCacheDir(), "placeholder.jpg");
    ImageCapture camera = new ImageCapture(new ImageCaptureConfig.Builder().setTargetAspectRatio(new Rational(1, 1)).build());
    CameraX.bindToLifecycle(activity, camera);
    camera.takePicture(placeholder, new ImageCapture.OnImageSavedListener() {
      @Override
      public void onImageSaved(File file) {}

      @Override
      public void onError(ImageCapture.UseCaseError error, String message, Throwable cause) {}
    }, new ImageCapture.Metadata());
    CameraX.unbindAll();

    open();
    String path = (String) call("captureImage", Collections.singletonMap("shutterDelay", 1));
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bounds);
    assertEquals(480, bounds.outWidth);
    assertTrue(new File(path).length() < placeholder.length());
  }

  @Test
  public void aPictureThatCannotBeCompressedAnswersAnEmptyPath() throws Exception {
    open();
    File pictures = new File(activity.getExternalMediaDirs()[0], "TempImages");
    List<File> before = pictures.isDirectory() ? Arrays.asList(pictures.listFiles()) : Collections.emptyList();
    DartSide.Reply reply = dart.call("cognitive_service_plugin", "captureImage", Collections.singletonMap("shutterDelay", 1), 0);
    // Runs main-looper tasks one at a time, at most 100000, and stops as soon as a new file
    // appears in TempImages, before the plugin reads it back.
    for (int task = 0; task < 100_000 && (!pictures.isDirectory() || pictures.listFiles().length == before.size()); task++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // The picture can't be read back for compression: a folder stands where the camera's file was.
    for (File picture : pictures.listFiles()) {
      if (!before.contains(picture)) {
        // Replaces the camera's file with a folder of the same name, so reading it fails and the
        // reply must be an empty path.
        assertTrue(picture.delete() && picture.mkdir());
      }
    }
    DartSide.idleUntil(() -> reply.done, 5000);
    assertEquals("", reply.value);
  }

  @Test
  public void waveViewWidensOnlyTheHeaderBar() {
    ContinuousWaveView wave = new ContinuousWaveView(activity);
    wave.layout(0, 0, 800, 100);
    wave.feedAmplitude(1.0);
    List<Float> widths = new ArrayList<>();
    wave.draw(new Canvas(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        widths.add(rect.width());
      }
    });
    // A full-scale sample, then the header tag.
    assertEquals(800 / 80 * 0.3846154f, widths.get(0), 0.001);
    assertEquals(3 * widths.get(0), widths.get(1), 0.001);
  }

  @Test
  public void recordAudioAnswersOneSecondOfPcm() {
    assertEquals("", call("recordAudio", Collections.singletonMap("duration", 1)));
    open();
    String path = (String) call("recordAudio", Collections.singletonMap("duration", 1));
    // One second at 16000 samples of 2 bytes each gives 32000 bytes, the same as
    // recordDurationPCM's duration × SAMPLE_RATE × 2.
    assertEquals(AudioRecorder.SAMPLE_RATE * 2, new File(path).length());
  }

  @Test
  public void closeButtonClosesTheWindow() {
    open();
    // A touch with no movement counts as a tap.
    Phone.touch(activity.findViewById(R.id.button_close), 0, 0);
    assertEquals(false, call("isMediaWindowActive", null));
  }

  @Test
  public void floatingButtonMaximizesOnATapAndSnapsToACornerAfterADrag() {
    open();
    View floating = activity.findViewById(R.id.button_float_service);
    assertEquals(View.GONE, floating.getVisibility());
    Phone.touch(activity.findViewById(R.id.button_minimize), 0, 0);
    assertEquals(View.VISIBLE, floating.getVisibility());
    // Lets 800 ms of main-looper time pass for the minimize to finish.
    DartSide.idleUntil(() -> false, 800);

    View window = (View) floating.getParent();
    // A drag 300 px to the left must snap the window to x = FLOAT_BUTTON_PADDING and leave it
    // minimized.
    Phone.touch(floating, -300, 0);
    DartSide.idleUntil(() -> false, 800);
    assertEquals(CognitiveView.FLOAT_BUTTON_PADDING, window.getX(), 0);
    assertEquals(View.VISIBLE, floating.getVisibility());

    // A tap with no drag maximizes the window and hides the floating button again.
    Phone.touch(floating, 0, 0);
    DartSide.idleUntil(() -> false, 1000);
    assertEquals(View.GONE, floating.getVisibility());
  }
}
