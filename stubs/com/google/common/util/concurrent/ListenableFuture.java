// Stand-in for Guava's ListenableFuture (com.google.guava), which CameraX's
// ProcessCameraProvider.getInstance returns: no Guava is on the app's class path (only the empty
// listenablefuture:9999.0 marker). Same binary surface as Guava's interface, so it is harmless
// where Robolectric's own Guava sits on the test class path.
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable listener, Executor executor);
}
