// Stand-in for CameraX's Preview (androidx.camera.core alpha; not served): once bound it hands its
// listener the texture that the (stand-in) camera draws into.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {
  public interface OnPreviewOutputUpdateListener {
    void onUpdated(PreviewOutput output);
  }

  public static final class PreviewOutput {
    private final SurfaceTexture surfaceTexture;

    PreviewOutput(SurfaceTexture surfaceTexture) {
      this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
      return surfaceTexture;
    }
  }

  private OnPreviewOutputUpdateListener listener;

  public Preview(PreviewConfig config) {}

  public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
    this.listener = listener;
  }

  @Override
  void onBind() {
    super.onBind();
    if (listener != null) {
      listener.onUpdated(new PreviewOutput(new SurfaceTexture(0)));
    }
  }
}
