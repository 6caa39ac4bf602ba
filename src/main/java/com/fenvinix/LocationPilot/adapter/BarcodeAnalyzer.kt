/*
 * Turns each CameraX analysis frame into a bitmap, crops it to an on-screen frame view when both
 * views are given, and runs ML Kit barcode scanning on it, reporting each raw value to a callback.
 * analyze drives it: toBitmap gets NV21 bytes from toNv21, which sizes the array and has
 * copyPlanes fill it, then yuvToBitmap turns those bytes into a bitmap through JPEG. The
 * ImageProxy stays open until the scan task completes.
 */
package com.fenvinix.LocationPilot.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.view.View
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageAnalysis
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.ByteArrayOutputStream

/**
 * Closes the frame once the scan task finishes, whether it succeeded or failed; the task's result
 * is not read.
 */
private class ImageCloser(private val imageProxy: ImageProxy) : OnCompleteListener<List<Barcode>> {
    override fun onComplete(barcodes: Task<List<Barcode>>) {
        imageProxy.close()
    }
}

/**
 * Swallows scan errors; the frame is still closed, because ImageCloser is registered as a complete
 * listener.
 */
private object ScanFailureIgnorer : OnFailureListener {
    override fun onFailure(e: Exception) {
    }
}

class BarcodeAnalyzer(
        private val barcodeListener: (String) -> Unit,
        private val previewView: View?,
        private val frameView: View?
) : ImageAnalysis.Analyzer {

    private val barcodeScanner = BarcodeScanning.getClient()

    /**
     * Scales the frame view's bounds by bitmap size over preview size, with integer division
     * truncating. For example, bitmap width 720, preview width 1080, frame left 270 and frame
     * width 540 give x = 180 and width 360. Without both views the bitmap passes through whole.
     */
    private fun cropToFrame(bitmap: Bitmap): Bitmap {
      if (previewView == null || frameView == null) {
        return bitmap
      }
      val previewHeight = previewView.getHeight()
      val previewWidth = previewView.getWidth()
      val frameHeight = frameView.getHeight()
      val frameWidth = frameView.getWidth()
      val frameLeft = frameView.getLeft()
      val frameTop = frameView.getTop();
    
      val croppedWidth = (frameWidth * bitmap.getWidth()) / previewWidth;
      val croppedHeight = (frameHeight * bitmap.getHeight()) / previewHeight;
    
      val x = (frameLeft * bitmap.getWidth()) / previewWidth;
      val y = (frameTop * bitmap.getHeight()) / previewHeight;
    
      val croppedBitmap = Bitmap.createBitmap(
        bitmap,
        x,
        y,
        croppedWidth,
        croppedHeight
      );
    
      val stream = ByteArrayOutputStream()
      croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
      val byteArray = stream.toByteArray()
      return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }
    
    /**
     * Writes the cropped planes in NV21 order: all Y bytes first, then interleaved chroma from
     * ySize. Plane 2 starts at ySize and plane 1 one byte later, both with stride 2, so they
     * alternate V, U. Planes past index 2 are skipped.
     */
    private fun copyPlanes(image: ImageProxy, nv21:ByteArray, ySize:Int) {
      image.getFormat();
      val cropRect = image.getCropRect();
      val planes = image.getPlanes();

      for (i in planes.indices) {
        var outputOffset = 0;
        var outputStride = 1;
        when (i) {
          0 -> {
            outputOffset = 0;
            outputStride = 1;
          }
          1 -> {
            outputOffset = ySize + 1;
            outputStride = 2;
          }
          2 -> {
            // V plane
            outputOffset = ySize;
            outputStride = 2;
          }
          else -> continue
        }
      
        val byteBuffer = planes[i].getBuffer();
        val rowStride = planes[i].getRowStride();
        val pixelStride = planes[i].getPixelStride();
      
        // chroma planes are subsampled by two in both directions
        val planeRect = if (i == 0) {
          cropRect;
        } else {
          Rect(cropRect.left / 2, cropRect.top / 2, cropRect.right / 2, cropRect.bottom / 2);
        }
        val w = planeRect.width();
        val h = planeRect.height();
        val rowBuffer = ByteArray(planes[i].getRowStride());
        // Packed pixels with contiguous output are bulk-copied straight into nv21. Otherwise only
        // (w - 1) * pixelStride + 1 bytes are read, ending at the last pixel; for example, w 320
        // and pixelStride 2 read 639 bytes.
        val length = if (pixelStride == 1 && outputStride == 1) {
          w;
        } else {
          (w - 1) * pixelStride + 1;
        }
        for (row in 0 until h) {
          byteBuffer.position(
            (planeRect.top + row) * rowStride + planeRect.left * pixelStride
          );
          if (pixelStride == 1 && outputStride == 1) {
            byteBuffer[nv21, outputOffset, length];
            outputOffset += length;
          } else {
            byteBuffer.get(rowBuffer, 0, length);
            for (col in 0 until w) {
              nv21[outputOffset] = rowBuffer[col * pixelStride];
              outputOffset += outputStride;
            }
          }
        }
      }
    }

    private fun yuvToBitmap(yuvImage: YuvImage): Bitmap? {
      val outputStream = ByteArrayOutputStream()
      val isEncoded = yuvImage.compressToJpeg(
        Rect(
          0,
          0,
          yuvImage.width,
          yuvImage.height
        ), 100, outputStream
      )
      
      if (!isEncoded) {
        return null
      }
      
      val byteArray = outputStream.toByteArray()
      return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    private fun toNv21(image: ImageProxy): ByteArray {
      // getBitsPerPixel gives 12 for YUV_420_888, so the array is 1.5 times ySize; a 640x480 crop
      // gives 307200 Y bytes and 460800 in total.
      val ySize = image.getCropRect().width() * image.getCropRect().height();
      val nv21 = ByteArray(ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) * ySize / 8);
      
      copyPlanes(image,nv21, ySize)
      return nv21
    }

    fun toBitmap(image: ImageProxy): Bitmap? {
      val nv21 = toNv21(image)
      return yuvToBitmap(yuvImage = YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null))
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A null bitmap means conversion failed, so the frame is closed at once instead of waiting
        // for a task.
        val bitmap = toBitmap(imageProxy)
        bitmap?.let {
            val croppedBitmap = cropToFrame(it)
            val inputImage = InputImage.fromBitmap(croppedBitmap, imageProxy.getImageInfo().getRotationDegrees())
            barcodeScanner
                    .process(inputImage)
                    .addOnSuccessListener { 
                for (barcode in it)
                {
                    // Every barcode in the result is reported separately, and a missing raw value
                    // is sent as an empty string.
                    barcodeListener(barcode.getRawValue() ?: "")
                }}
                    .addOnFailureListener(ScanFailureIgnorer)
                    .addOnCompleteListener(ImageCloser(imageProxy))
        } ?: imageProxy.close()
    }
}
