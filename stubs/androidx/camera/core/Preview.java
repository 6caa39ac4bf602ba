// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// The stand-in camera renders no preview; Preview only keeps the surface provider it is given.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview would be drawn (the real interface is asked for a Surface; nothing asks here). */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Builder() {
        }

        public Preview build() {
            return new Preview();
        }
    }
}
