// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// Not a CameraX class: the stand-in camera's frames. The image file named by the system property
// camera.stub.image is decoded with BitmapFactory and turned into YUV_420_888 planes laid out as
// camera hardware commonly gives them: a Y plane (pixel stride 1) and U and V planes with pixel
// stride 2 that share one interleaved VU buffer (NV21 in memory); row stride = width; full-range
// BT.601 (JFIF) values; width and height cut to even numbers; rotation 0.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

final class FileFrame implements ImageProxy {
    static final String IMAGE_PROPERTY = "camera.stub.image";

    private static String cachedPath;
    private static long cachedModified;
    private static Yuv cached;

    private final Yuv yuv;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    private FileFrame(Yuv yuv, Runnable onClose) {
        this.yuv = yuv;
        this.onClose = onClose;
    }

    /** A new frame of the current image, or null when the property is unset or unreadable. */
    static ImageProxy next(Runnable onClose) {
        Yuv yuv = load();
        return yuv == null ? null : new FileFrame(yuv, onClose);
    }

    private static synchronized Yuv load() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        long modified = new File(path).lastModified();
        if (path.equals(cachedPath) && modified == cachedModified) {
            return cached;
        }
        Bitmap bitmap = null;
        try {
            // read the bytes here: BitmapFactory.decodeFile's own close fails under Robolectric's
            // native graphics without --add-opens java.base/java.io
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // reported below
        }
        Yuv yuv = bitmap == null ? null : Yuv.of(bitmap);
        if (yuv == null) {
            Log.w("CameraStub", "no frames: cannot decode " + IMAGE_PROPERTY + "=" + path);
        }
        cachedPath = path;
        cachedModified = modified;
        cached = yuv;
        return yuv;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            onClose.run();
        }
    }

    @Override
    public Rect getCropRect() {
        return new Rect(0, 0, yuv.width, yuv.height);
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return yuv.width;
    }

    @Override
    public int getHeight() {
        return yuv.height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        int w = yuv.width;
        int chroma = yuv.vu.length - 1;
        return new PlaneProxy[] {
                new Plane(ByteBuffer.wrap(yuv.y), w, 1),
                new Plane(ByteBuffer.wrap(yuv.vu, 1, chroma).slice(), w, 2),
                new Plane(ByteBuffer.wrap(yuv.vu, 0, chroma).slice(), w, 2),
        };
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    private static final class Plane implements PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer.asReadOnlyBuffer();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** Y bytes (width x height) and interleaved V,U bytes (width x height / 2), row stride width. */
    private static final class Yuv {
        final int width;
        final int height;
        final byte[] y;
        final byte[] vu;

        private Yuv(int width, int height) {
            this.width = width;
            this.height = height;
            this.y = new byte[width * height];
            this.vu = new byte[width * height / 2];
        }

        static Yuv of(Bitmap bitmap) {
            int w = bitmap.getWidth() & ~1;
            int h = bitmap.getHeight() & ~1;
            if (w < 2 || h < 2) {
                return null;
            }
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            Yuv yuv = new Yuv(w, h);
            for (int row = 0; row < h; row += 2) {
                for (int col = 0; col < w; col += 2) {
                    double r = 0;
                    double g = 0;
                    double b = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int i = (row + dy) * w + col + dx;
                            int pr = (argb[i] >> 16) & 0xff;
                            int pg = (argb[i] >> 8) & 0xff;
                            int pb = argb[i] & 0xff;
                            yuv.y[i] = clamp(0.299 * pr + 0.587 * pg + 0.114 * pb);
                            r += pr / 4.0;
                            g += pg / 4.0;
                            b += pb / 4.0;
                        }
                    }
                    int c = (row / 2) * w + col;
                    yuv.vu[c] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                    yuv.vu[c + 1] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                }
            }
            return yuv;
        }

        private static byte clamp(double value) {
            return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
        }
    }
}
