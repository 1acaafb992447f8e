// Stand-in for the camera of CameraX's alpha API (androidx.camera.core; no release with this API is
// served): a device stand-in with a front and a back camera whose pictures are plain placeholders.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {
  public enum LensFacing { FRONT, BACK }

  private static final List<UseCase> boundUseCases = new ArrayList<>();

  private CameraX() {}

  public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
    if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
    }
    for (UseCase useCase : useCases) {
      boundUseCases.add(useCase);
      useCase.onBind();
    }
  }

  public static void unbindAll() {
    for (UseCase useCase : boundUseCases) {
      useCase.onUnbind();
    }
    boundUseCases.clear();
  }

  public static boolean isInitialized() {
    return true;
  }

  /** The id of the camera that faces that way. */
  public static String getCameraWithLensFacing(LensFacing lensFacing) {
    return lensFacing == LensFacing.BACK ? "0" : "1";
  }
}
