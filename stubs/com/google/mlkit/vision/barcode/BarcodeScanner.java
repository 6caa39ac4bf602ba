// Stand-in for ML Kit barcode scanning (com.google.mlkit): its detector is native code, which cannot
// run on the JVM.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);
}
