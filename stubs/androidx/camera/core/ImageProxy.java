// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// A camera frame: YUV_420_888 planes, as the analyzer of an ImageAnalysis receives them.
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    /** Gives the frame back; the camera sends the next one after this. */
    @Override
    void close();

    Rect getCropRect();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
