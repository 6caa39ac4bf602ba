// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
