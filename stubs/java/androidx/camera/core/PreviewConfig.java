// Stand-in for CameraX's PreviewConfig (androidx.camera.core alpha; not served): the stand-in camera
// previews the same way whatever is asked.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
  public static final class Builder {
    public Builder setLensFacing(CameraX.LensFacing lensFacing) {
      return this;
    }

    public Builder setTargetAspectRatio(Rational aspectRatio) {
      return this;
    }

    public Builder setTargetResolution(Size resolution) {
      return this;
    }

    public PreviewConfig build() {
      return new PreviewConfig();
    }
  }
}
