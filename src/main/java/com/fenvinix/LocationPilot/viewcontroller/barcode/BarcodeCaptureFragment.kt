package com.fenvinix.LocationPilot.viewcontroller.barcode

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.camera.lifecycle.c_2
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.lifecycle.l
import c.c.a.l2
import c.c.a.p1
import c.c.a.w1
import com.fenvinix.LocationPilot.adapter.BarcodeAnalyzer
import com.fenvinix.LocationPilot.adapter.Listener
import com.fenvinix.virtuern.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BarcodeCaptureFragment(private val listener: Listener): Fragment() {

  private lateinit var bcPreview : PreviewView
  private val scanGuard = AtomicBoolean(false)
  private val boundState = l<Boolean>().apply {
    k(false)
  }

  private lateinit var cameraExecutor: ExecutorService

  @SuppressLint("UnsafeExperimentalUsageError")
  private fun startCamera() {
    val cameraProviderFuture = c_2.c(requireContext())
    cameraProviderFuture.h(
      Runnable {
        val cameraProvider =
          cameraProviderFuture.get() as c_2
        val preview = l2.b_2()
          .c()
        preview.Q(bcPreview.getSurfaceProvider())
        val imageAnalyzer = w1.c_2().apply {
          g(0)
          r(Size(1080, 720))
        }.c()

        imageAnalyzer.Q(  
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
        val cameraSelector = p1.b

        try {
          // Unbind use cases before rebinding
          cameraProvider.f();

          // Bind use cases to camera
          cameraProvider.b(
            this, cameraSelector, preview, imageAnalyzer
          );
        } catch(exc: Exception) {
          Log.e("PreviewUseCase", "Binding failed! :(", exc);
        }

      },
      androidx.core.content.a.i(requireContext())
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    startCamera()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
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
      listener.onComplete()
    }
    bcPreview = view.findViewById(R.id.bcPreview)
    return view
  }

  override fun onDestroy() {
    super.onDestroy()
    cameraExecutor.shutdown()
  }

  fun handleBarcode(barcode: String) {
    listener.onMessage(barcode)
  }
}
