// Stand-in for CameraX's ImageCapture (androidx.camera.core alpha; not served): a taken picture is a
// plain placeholder JPEG, one solid colour 480 pixels wide at the configured aspect ratio.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCapture extends UseCase {
  public enum CaptureMode { MIN_LATENCY, MAX_QUALITY }

  public enum UseCaseError { UNKNOWN_ERROR, FILE_IO_ERROR }

  public static final class Metadata {
    public boolean isReversedHorizontal;
  }

  public interface OnImageSavedListener {
    void onImageSaved(File file);

    void onError(UseCaseError useCaseError, String message, Throwable cause);
  }

  private static final int PLACEHOLDER_WIDTH = 480;
  private static final int PLACEHOLDER_COLOR = Color.rgb(0x3b, 0x7d, 0xd8);
  private final ImageCaptureConfig config;

  public ImageCapture(ImageCaptureConfig config) {
    this.config = config;
  }

  /** Writes the picture to saveLocation, then tells listener on the main thread. */
  public void takePicture(File saveLocation, OnImageSavedListener listener, Metadata metadata) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    if (!isBound()) {
      mainHandler.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
      return;
    }
    int height = PLACEHOLDER_WIDTH * config.targetAspectRatio.getDenominator()
        / config.targetAspectRatio.getNumerator();
    Bitmap picture = Bitmap.createBitmap(PLACEHOLDER_WIDTH, height, Bitmap.Config.ARGB_8888);
    picture.eraseColor(PLACEHOLDER_COLOR);
    try (FileOutputStream out = new FileOutputStream(saveLocation)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
      mainHandler.post(() -> listener.onImageSaved(saveLocation));
    } catch (IOException e) {
      mainHandler.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, e.getMessage(), e));
    }
  }
}
