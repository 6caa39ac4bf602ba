// Stand-in for ML Kit barcode scanning (com.google.mlkit): its detector is native code, which cannot
// run on the JVM. The scanner here hands the decoding to ZXing (com.google.zxing:core, a real dependency):
// MultiFormatReader over the bitmap's pixels with TRY_HARDER, upright and then turned a quarter
// (ML Kit finds codes at any angle). Nothing found gives an empty list, as ML Kit does. It decodes
// at once on the calling thread; the Task's listeners still run on the main thread, as usual.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new ZxingScanner();
    }

    private static final class ZxingScanner implements BarcodeScanner {
        @Override
        public Task<List<Barcode>> process(InputImage image) {
            try {
                return Tasks.forResult(decode(image.getBitmapInternal()));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        private static List<Barcode> decode(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Result result = read(w, h, pixels);
            if (result == null) {
                int[] turned = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        turned[x * h + (h - 1 - y)] = pixels[y * w + x];
                    }
                }
                result = read(h, w, turned);
            }
            if (result == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(new Barcode(result.getText()));
        }

        private static Result read(int width, int height, int[] pixels) {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                return new MultiFormatReader().decode(binary, hints);
            } catch (ReaderException e) {
                // NotFoundException, or a code seen but not readable (checksum / format): none found
                return null;
            }
        }
    }
}
