// Stand-in for CameraX's UseCase (androidx.camera.core alpha; not served): what binding tells a use case.
package androidx.camera.core;

public abstract class UseCase {
  private boolean bound;

  void onBind() {
    bound = true;
  }

  void onUnbind() {
    bound = false;
  }

  boolean isBound() {
    return bound;
  }
}
