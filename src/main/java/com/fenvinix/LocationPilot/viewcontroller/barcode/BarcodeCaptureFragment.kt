/*
 * Shows a camera preview and feeds frames to a BarcodeAnalyzer on a single background thread,
 * passing only the first detected barcode to the listener. onCreate makes the executor,
 * onCreateView inflates the layout and wires the cancel button, onViewCreated starts the camera,
 * and onDestroy shuts the executor down. Camera use cases are bound to this fragment's lifecycle.
 */
package com.fenvinix.LocationPilot.viewcontroller.barcode

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.camera.core.Preview
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import com.fenvinix.LocationPilot.adapter.BarcodeAnalyzer
import com.fenvinix.LocationPilot.adapter.Listener
import com.fenvinix.virtuern.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// the no-argument form is the one the framework re-creates after a rotation; that copy has no listener
class BarcodeCaptureFragment(private val listener: Listener? = null): Fragment() {

  private lateinit var bcPreview : PreviewView
  /**
   * Set by the first barcode callback; nothing here clears it, so later scans from this instance
   * are dropped.
   */
  private val scanGuard = AtomicBoolean(false)
  private val boundState = MutableLiveData<Boolean>().apply {
    setValue(false)
  }

  private lateinit var cameraExecutor: ExecutorService

  @SuppressLint("UnsafeExperimentalUsageError")
  private fun startCamera() {
    // The provider arrives asynchronously, so setup runs in a listener on the main thread once the
    // future is ready.
    val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
    cameraProviderFuture.addListener(
      Runnable {
        val cameraProvider =
          cameraProviderFuture.get()
        val preview = Preview.Builder()
          .build()
        preview.setSurfaceProvider(bcPreview.getSurfaceProvider())
        val imageAnalyzer = ImageAnalysis.Builder().apply {
          // Frames that arrive while the analyzer still holds one are dropped rather than queued.
          setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          setTargetResolution(Size(1080, 720))
        }.build()

        // The view lookups run when this listener executes; if the view is gone, they yield null
        // and the analyzer scans whole frames.
        imageAnalyzer.setAnalyzer(  
          cameraExecutor,
          BarcodeAnalyzer(
            { barcode ->
              if (!scanGuard.compareAndSet(false, true)) {
                return@BarcodeAnalyzer
              }
              handleBarcode(barcode)
            },
            view?.findViewById(R.id.bcPreview),
            view?.findViewById(R.id.bcFrame)
          )
        )
        // Select back camera as a default
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        // Any exception from unbinding or binding is only logged.
        try {
          // Unbind use cases before rebinding
          cameraProvider.unbindAll();

          // Bind use cases to camera
          cameraProvider.bindToLifecycle(
            this, cameraSelector, preview, imageAnalyzer
          );
        } catch(exc: Exception) {
          Log.e("PreviewUseCase", "Binding failed! :(", exc);
        }

      },
      androidx.core.content.ContextCompat.getMainExecutor(requireContext())
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    startCamera()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Created here, before onViewCreated builds the analyzer that runs on it.
    cameraExecutor = Executors.newSingleThreadExecutor()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflate the layout for this fragment
    val view = inflater.inflate(R.layout.barcode_capture, container, false)

    val cancelButton = view.findViewById<Button>(R.id.bcCancel)
    cancelButton.setOnClickListener {
      // With a null listener the button does nothing.
      listener?.onClose()
    }
    bcPreview = view.findViewById(R.id.bcPreview)
    return view
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops accepting new analysis work; a task that is already running can still finish.
    cameraExecutor.shutdown()
  }

  fun handleBarcode(barcode: String) {
    listener?.onBarcodeScanned(barcode)
  }
}
