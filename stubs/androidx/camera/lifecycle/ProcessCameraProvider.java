// Stand-in for CameraX (androidx.camera): a camera is a device, which Robolectric lacks.
// Binds use cases to a lifecycle: the camera runs (ImageAnalysis gets frames) while the lifecycle
// is at least STARTED, stops on ON_STOP, and the use cases are unbound on ON_DESTROY or unbindAll.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<LifecycleOwner, Binding> bindings = new LinkedHashMap<>();

    private ProcessCameraProvider() {
    }

    /** Already done: the stand-in camera needs no start-up. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new DoneFuture<>(INSTANCE);
    }

    /** Main thread only (it observes the lifecycle). */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        // The camera selector is never read and nothing is returned, unlike CameraX, which
        // resolves a camera from the selector (throwing IllegalArgumentException if none fits) and
        // returns it; this stub also skips CameraX's IllegalStateException for a call off the main
        // thread or for a use case already bound to another lifecycle, which here is simply added
        // to this owner as well.
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Binding binding = bindings.get(owner);
        if (binding == null) {
            binding = new Binding(owner);
            bindings.put(owner, binding);
            lifecycle.addObserver(binding);
        }
        boolean started = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        for (UseCase useCase : useCases) {
            if (!binding.useCases.contains(useCase)) {
                binding.useCases.add(useCase);
                if (started) {
                    useCase.onStateAttached();
                }
            }
        }
    }

    public void unbindAll() {
        for (Binding binding : new ArrayList<>(bindings.values())) {
            binding.unbind();
        }
    }

    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final List<UseCase> useCases = new ArrayList<>();

        Binding(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                for (UseCase useCase : new ArrayList<>(useCases)) {
                    useCase.onStateAttached();
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                for (UseCase useCase : new ArrayList<>(useCases)) {
                    useCase.onStateDetached();
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                unbind();
            }
        }

        void unbind() {
            for (UseCase useCase : useCases) {
                useCase.onStateDetached();
            }
            useCases.clear();
            bindings.remove(owner);
            owner.getLifecycle().removeObserver(this);
        }
    }

    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
