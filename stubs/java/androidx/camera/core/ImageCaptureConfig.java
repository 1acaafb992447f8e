// Stand-in for CameraX's ImageCaptureConfig (androidx.camera.core alpha; not served): the stand-in
// camera keeps only the aspect ratio of its pictures.
package androidx.camera.core;

import android.util.Rational;

public final class ImageCaptureConfig {
  final Rational targetAspectRatio;

  private ImageCaptureConfig(Rational targetAspectRatio) {
    this.targetAspectRatio = targetAspectRatio;
  }

  public static final class Builder {
    private Rational targetAspectRatio = new Rational(4, 3);

    public Builder setLensFacing(CameraX.LensFacing lensFacing) {
      return this;
    }

    public Builder setTargetAspectRatio(Rational aspectRatio) {
      targetAspectRatio = aspectRatio;
      return this;
    }

    public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
      return this;
    }

    public Builder setTargetRotation(int rotation) {
      return this;
    }

    public ImageCaptureConfig build() {
      return new ImageCaptureConfig(targetAspectRatio);
    }
  }
}
