package com.fenvinix.LocationPilot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * provides a utility for loading files into bitmaps without the danger of having an outofmemory exception
 */
public class UriBitmapLoader {

    /**
     * compute the size of the sample to be as small as possible but greater than or equal
     * to the requested sample without exceeding twice the requested area
     * @param options contains the image meta data
     * @param reqWidth desired max width
     * @param reqHeight desired max height
     * @return the sample size computed
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                        int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float)height / (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * loads a file into a bitmap with the smallest sample size possible, the size will be roughly the same as 1024x1024 square
     * @param context the context or owner of this action
     * @param uri the uri of the file to be loaded
     * @return the bitmap normalized or scaled down to a reasonable size
     * @throws IOException if the file cannot be read
     */
    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, options);
        input.close();
        int sampleSize = computeSampleSize(options, 1024, 1024);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        bitmap = applyExifRotation(context, bitmap, uri);
        return bitmap;
    }

    /**
     * rotates the bitmap by the degrees given
     * @param source the bitmap to be loaded
     * @param degrees the number of degrees to rotate the image
     * @return the rotated bitmap
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees){
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return result;
    }

    /**
     * applies exif based rotations to the bitmap based on the image's orientation metadata
     * @param context the context or owner of this action
     * @param source the bitmap obj to be rotated
     * @param uri the location of the image file to be rotated
     * @return the bitmap rotated 0, 90, 180, or 270 degrees
     * @throws IOException when the metadata of the file cannot be loaded
     */
    private static Bitmap applyExifRotation(Context context, Bitmap source, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        ExifInterface exifInterface = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? new ExifInterface(input) : new ExifInterface(uri.getPath());
        input.close();
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                source = rotateBitmap(source, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                source = rotateBitmap(source, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                source = rotateBitmap(source, 270);
                break;
        }
        return source;
    }
}
