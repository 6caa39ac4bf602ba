/*
 * Shows the photo just taken for the current delivery and lets the user cancel, retake it, or
 * upload it as proof of delivery. The bitmap is handed over through the application, which is
 * cleared once the photo is read. Upload runs in the background behind a progress dialog, and the
 * result comes back on the UI thread. A failure offers retake, retry or discard, and a success
 * shows a toast and closes the screen.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.adapter.FontManager;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.virtuern.R;

public class PreviewActivity extends Activity {
    /**
     * Kept in a field once taken from the application, so a later onStart reuses it even though
     * the application copy was cleared.
     */
    Bitmap photo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview);

        FontManager fontManager = FontManager.getInstance(PreviewActivity.this);
        ((TextView)findViewById(R.id.previewCancel)).setTypeface(fontManager.getBoldTypeface());
        ((TextView)findViewById(R.id.previewUse)).setTypeface(fontManager.getBoldTypeface());
        ((TextView)findViewById(R.id.previewPreviewTxt)).setTypeface(fontManager.getBoldTypeface());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the shared photo only when none is held yet.
        if(photo == null) photo = getMapApplication().getCapturedPhoto();
        // With no photo there is nothing to preview, so the activity closes.
        if(photo == null) {
            finish();
        }else {
            // Clears the application's reference once the photo is taken, so the same capture is
            // not picked up again by a later preview.
            getMapApplication().setCapturedPhoto(null);
            ImageView imageView = findViewById(R.id.previewImage);
            imageView.setImageBitmap(photo);
        }

        findViewById(R.id.previewCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Retake opens the camera and finishes this screen so the old preview is not left in the
        // back stack.
        findViewById(R.id.previewRetake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent camera = new Intent(PreviewActivity.this, CameraActivity.class);
                startActivity(camera);
                finish();
            }
        });

        findViewById(R.id.previewUse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
            }
        });
    }

    /**
     * Shows a progress dialog, then calls ApiAdapter.uploadPod off the UI thread with the photo,
     * the current delivery's id, the current time in milliseconds and the last known location.
     * Both outcomes switch back with runOnUiThread, because dialogs and toasts must be handled on
     * the UI thread.
     */
    private void uploadPhoto() {
        final Dialog progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.posting));
        progressDialog.show();
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = ApiAdapter.uploadPod(getMapApplication(), photo,
                        getMapApplication().getCurrentDelivery().getId(),
                                System.currentTimeMillis(), getMapApplication().getLastLocation());
                if(response.isFailed()) {
                    //failed
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The isShowing check guards the dismiss in case the progress dialog
                            // was already closed.
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            final Dialog dialog = new Dialog(PreviewActivity.this);
                            // The OK button goes back to the camera for a new photo, retry calls
                            // uploadPhoto again with a new progress dialog, and discard only
                            // closes this dialog, leaving the preview open.
                            DialogHelper.setupThreeButtonDialog(dialog,
                                    getString(R.string.picRetryDialogMsg),
                                    getString(R.string.dialogOkTxt),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent camera = new Intent(PreviewActivity.this, CameraActivity.class);
                                            startActivity(camera);
                                            finish();
                                            dialog.dismiss();
                                        }
                                    },
                                    getString(R.string.retry),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            uploadPhoto();
                                        }
                                    },
                                    getString(R.string.discard_image), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    });
                } else {
                    //Success
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(PreviewActivity.this, R.string.uploadSuccess, Toast.LENGTH_SHORT)
                                    .show();
                            // After a successful upload the preview closes and the bitmap is not
                            // reused.
                            finish();
                        }
                    });
                }
            }
        });
    }


    /**
     * Casts the Application to DeliveryMapApplication, which holds the captured photo, current
     * delivery and last location used here.
     */
    public DeliveryMapApplication getMapApplication() {
        return (DeliveryMapApplication) getApplication();
    }
}
