/*
 * Single-use activity. onCreate makes an empty temp JPEG in the app's external Pictures folder and
 * launches ACTION_IMAGE_CAPTURE with a FileProvider Uri pointing at it. onActivityResult decodes
 * that file into the app's captured photo and opens PreviewActivity. It then deletes the file and
 * finishes, whether the picture was taken or not.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.UriBitmapLoader;

import java.io.File;
import java.io.IOException;

/**
 * Takes a picture with the device's camera app and hands it to PreviewActivity as the app's
 * captured photo; closes when the picture is cancelled or no camera app is there.
 */
public class CameraActivity extends Activity {
    File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // createTempFile puts random characters between "JPEG_" and ".jpg", so each launch
            // gets its own file.
            photoFile = File.createTempFile("JPEG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            AppUtils.logMessage("CameraActivity", "no picture file: " + e);
        }
        // A null resolveActivity means no app handles image capture. In that case, or when the
        // file could not be made, the activity closes at once.
        if (photoFile == null || capture.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        capture.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "com.fenvinix.virtuern.fileprovider", photoFile));
        // Request code 1 is not checked later, because this is the only request the activity
        // makes.
        startActivityForResult(capture, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel the decode is skipped, but the temp file is still deleted below.
        if (resultCode == RESULT_OK) {
            try {
                ((DeliveryMapApplication) getApplication()).setCapturedPhoto(
                        UriBitmapLoader.loadBitmap(this, Uri.fromFile(photoFile)));
                startActivity(new Intent(this, PreviewActivity.class));
            } catch (IOException e) {
                AppUtils.logMessage("CameraActivity", "cannot read the picture: " + e);
            }
        }
        photoFile.delete();
        finish();
    }
}
