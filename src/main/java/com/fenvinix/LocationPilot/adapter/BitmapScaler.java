/*
 * Shrinks image data for display. decodeSampled reads only the dimensions of the encoded bytes,
 * asks computeSampleSize for a subsampling factor, then decodes again at that factor. scaleBitmap
 * works on an already decoded bitmap: it resizes it so its longer side equals a given size and,
 * for landscape images only, rotates it by an angle chosen from a code.
 */
package com.fenvinix.LocationPilot.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapScaler {

    /**
     * Picks the factor from the shorter side's ratio, and only when either side exceeds the
     * request. For example, 4000x3000 with a 1000x1000 request takes round(3000/1000) = 3. The
     * result can be 0: 2000x400 with the same request gives round(0.4) = 0, and BitmapFactory
     * treats values at or below 1 as no subsampling.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                        int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        // power of two at or above the sample size; not applied to the returned value
        float desiredScale = inSampleSize;
        int lastPower2 = 1;
        int multiple = 1;
        while (desiredScale > lastPower2){
            lastPower2 = lastPower2*2;
            multiple = multiple * 2;
        }
        if (lastPower2 > 1){
            multiple = multiple / 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes twice over the same array. The bounds-only pass fills outWidth and outHeight without
     * allocating pixels. The second pass then decodes at the computed factor. data must be
     * non-null because its length is read.
     */
    public static Bitmap decodeSampled(byte[] data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Calculate inSampleSize
        options.inSampleSize = BitmapScaler.computeSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Returns null for a null input. Otherwise it returns a new filtered bitmap and leaves the
     * original untouched.
     */
    public static Bitmap scaleBitmap(Bitmap original, int size, int rotation){
        Bitmap result = null;

        if (original != null) {

            int oriW = original.getWidth();
            int oriH = original.getHeight();
            float targetW = size;
            float targetH = size;

            // Fits the longer side to size and keeps the aspect ratio: 4000x3000 with size 1000
            // gives 1000x750, so both factors are 0.25.
            if (oriW > oriH) {
                targetW = size;
                targetH = (float) size / oriW * oriH;
            } else {
                targetH = size;
                targetW = (float) size / oriH * oriW;
            }

            float factorW = targetW/oriW;
            float factorH = targetH/oriH;

            Matrix matrix = new Matrix();

            // Only landscape input is rotated. Codes 0, 1 and any unlisted value turn it 90
            // degrees, 2 turns it 180, 3 turns it 270, and 4 leaves it unrotated.
            if (oriW > oriH) {
                matrix.postScale(factorW, factorH);
                switch(rotation){
                    case 0:
                        matrix.postRotate(90);
                        break;

                    case 1:
                        matrix.postRotate(90);
                        break;

                    case 2:
                        matrix.postRotate(180);
                        break;

                    case 3:
                        matrix.postRotate(270);
                        break;

                    case 4:
                        break;

                    default:
                        matrix.postRotate(90);
                        break;

                }
            } else {
                matrix.postScale(factorW, factorH);
            }
            result = Bitmap.createBitmap(original, 0, 0, oriW, oriH, matrix, true);
        }
        return result;
    }
}
