// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// Base of the use cases ProcessCameraProvider binds; it tells them when the camera runs.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }

    /** The bound camera started (lifecycle at least STARTED). */
    public void onStateAttached() {
    }

    /** The bound camera stopped or the use case was unbound. */
    public void onStateDetached() {
    }
}
