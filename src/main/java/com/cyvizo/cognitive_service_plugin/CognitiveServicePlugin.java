/*
 * Bridges the "cognitive_service_plugin" method channel to a floating CognitiveView that is
 * layered over the current activity's content. The channel handler and application context are set
 * when the engine attaches, and the activity reference is tracked through the activity lifecycle
 * callbacks. The cognitiveView field is the shared state: openMediaWindow fills it and
 * closeMediaWindow clears it. Show, hide, capture and record need an open window; without one they
 * reply false or an empty string.
 */
package com.cyvizo.cognitive_service_plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CognitiveServicePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

  private MethodChannel methodChannel;
  private Activity activity;
  private Context context;

  private CognitiveView cognitiveView;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    methodChannel =
        new MethodChannel(binding.getBinaryMessenger(), "cognitive_service_plugin");
    methodChannel.setMethodCallHandler(this);

    context = binding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    context = null;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "openMediaWindow":
        // The title may be null if Dart omits it; it is only used when a new view is built.
        result.success(openMediaWindow(call.<String>argument("windowTitle")));
        break;
      case "closeMediaWindow":
        result.success(closeMediaWindow());
        break;
      case "showMediaWindow":
        // Showing or hiding before opening replies false instead of failing.
        if (cognitiveView == null) {
          result.success(false);
        } else {
          cognitiveView.setVisibility(View.VISIBLE);
          result.success(true);
        }
        break;
      case "hideMediaWindow":
        if (cognitiveView == null) {
          result.success(false);
        } else {
          cognitiveView.setVisibility(View.INVISIBLE);
          result.success(true);
        }
        break;
      case "isMediaWindowActive":
        // The window counts as active only while the view is attached to a parent, not merely
        // constructed.
        result.success(cognitiveView != null && cognitiveView.getParent() != null);
        break;
      case "captureImage":
        Object delayArg = call.argument("shutterDelay");
        // A missing argument becomes 0, so the capture runs with no shutter delay.
        int delay = delayArg != null ? (int) delayArg : 0;
        captureImage(delay, result);
        break;
      case "recordAudio":
        Object durationArg = call.argument("duration");
        int duration = durationArg != null ? (int) durationArg : 0;
        recordAudio(duration, result);
        break;
    }
  }

  private boolean openMediaWindow(String windowTitle) {
    // A second open while the window is attached is refused with false, so no second overlay is
    // stacked.
    if (cognitiveView != null && cognitiveView.getParent() != null) {
      // camera view already opened
      Log.e("CognitiveView", "Camera is already opened! Ignore calling.");
      return false;
    }

    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(
            CognitiveView.Companion.windowWidthInPx(activity),
            CognitiveView.Companion.windowHeightInPx(activity));

    // An existing but detached view is reused, keeping its first title and close listener.
    if (cognitiveView == null) {
      cognitiveView = new CognitiveView(activity, windowTitle);
      // A close from inside the view goes through the same teardown as the channel call, so the
      // field is cleared either way.
      cognitiveView.setOnWindowCloseListener(new OnWindowCloseListener() {
        @Override
        public void onWindowClosed() {
          closeMediaWindow();
        }
      });
    }
    cognitiveView.setLayoutParams(layoutParams);

    // A transparent full-screen wrapper lets the view be placed by absolute X and Y at the
    // centered position.
    FrameLayout rootLayout = new FrameLayout(activity);
    rootLayout.setBackgroundColor(Color.TRANSPARENT);
    rootLayout.addView(cognitiveView);

    cognitiveView.setX(CognitiveView.Companion.windowCenteredX(activity));
    cognitiveView.setY(CognitiveView.Companion.windowCenteredY(activity));

    // addContentView layers the wrapper over the activity's existing content instead of replacing
    // it.
    activity.addContentView(
        rootLayout,
        new FrameLayout.LayoutParams(CognitiveView.Companion.screenSize(activity).x, CognitiveView.Companion.screenSize(activity).y)
    );

    // On API 28 and later the wrapper is widened by the stable right inset after the cutout is
    // consumed, so a 1080 px screen with an 80 px inset gets a 1160 px wrapper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      int rightInset = cognitiveView
          .getRootWindowInsets()
          .consumeDisplayCutout()
          .getStableInsetRight();
      rootLayout.setLayoutParams(
          new FrameLayout.LayoutParams(CognitiveView.Companion.screenSize(activity).x + rightInset, CognitiveView.Companion.screenSize(activity).y)
      );
    }

    return true;
  }

  private boolean closeMediaWindow() {
    // camera view already closed
    if (cognitiveView == null || cognitiveView.getParent() == null) return false;

    // The view is cleared and disposed while it is still attached, and only then removed.
    cognitiveView.clear();
    cognitiveView.dispose();
    // The parent is the wrapper that openMediaWindow created, so removing both undoes the whole
    // overlay.
    ViewGroup rootLayout = (ViewGroup) cognitiveView.getParent();
    rootLayout.removeView(cognitiveView);
    // The transparent full-screen host that openMediaWindow added goes with it.
    ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);

    // Nulling the field makes the next open build a fresh view.
    cognitiveView = null;

    return true;
  }

  private void captureImage(int shutterDelay, final MethodChannel.Result result) {
    if (cognitiveView == null) {
      // An empty path tells Dart that no window was open.
      result.success("");
      return;
    }
    // The reply is sent later, when the view reports the saved image path.
    cognitiveView.captureImage(shutterDelay, new OnImageCaptured() {
      @Override
      public void onImageCaptured(@NonNull String imagePath) {
        result.success(imagePath);
      }
    });
  }

  private void recordAudio(int duration, final MethodChannel.Result result) {
    if (cognitiveView == null) {
      result.success("");
      return;
    }
    cognitiveView.recordAudio(duration, new OnRecordFinishListener() {
      @Override
      public void onRecordFinish(@NonNull String recordPath, boolean isForceStop) {
        result.success(recordPath);
      }
    });
  }
}
