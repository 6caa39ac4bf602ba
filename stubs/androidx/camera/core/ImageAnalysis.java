// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// While bound to a started lifecycle, it hands its analyzer frames made from the image file named
// by the system property camera.stub.image (see FileFrame), one at a time: the next frame follows
// the close() of the previous one, as with STRATEGY_KEEP_ONLY_LATEST. No property, no frames.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Object lock = new Object();
    private Executor executor;
    private Analyzer analyzer;
    private boolean attached;
    private boolean frameOut;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (lock) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
        sendFrame();
    }

    @Override
    public void onStateAttached() {
        synchronized (lock) {
            attached = true;
        }
        sendFrame();
    }

    @Override
    public void onStateDetached() {
        synchronized (lock) {
            attached = false;
        }
    }

    private void sendFrame() {
        final Executor frameExecutor;
        final Analyzer frameAnalyzer;
        synchronized (lock) {
            if (!attached || analyzer == null || frameOut) {
                return;
            }
            frameExecutor = executor;
            frameAnalyzer = analyzer;
            frameOut = true;
        }
        final ImageProxy frame = FileFrame.next(this::frameClosed);
        if (frame == null) {
            synchronized (lock) {
                frameOut = false;
            }
            return;
        }
        try {
            frameExecutor.execute(() -> frameAnalyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            // the analyzer's executor was shut down: the frame is dropped and no more follow
            synchronized (lock) {
                frameOut = false;
            }
        }
    }

    private void frameClosed() {
        synchronized (lock) {
            frameOut = false;
        }
        sendFrame();
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;
        private Size targetResolution;

        public Builder() {
        }

        /** Only keep-only-latest behaviour is modelled. */
        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        /** Kept for the record; frames come at the image file's own size. */
        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
