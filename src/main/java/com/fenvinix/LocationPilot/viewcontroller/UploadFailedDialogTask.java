/*
 * Runs on the UI thread after ImageUploadTask reports failure. It hides the loading indicator and
 * offers three choices: try later, try now or discard. Discard only dismisses the dialog, so the
 * image is neither uploaded again nor recorded. The parent task gives the button listeners the
 * activity, uri and isPhotoId.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.virtuern.R;

class UploadFailedDialogTask implements Runnable {
    final ImageUploadTask parent;

    UploadFailedDialogTask(ImageUploadTask task){
        this.parent = task;
    }

    @Override
    public void run() {
        //remove loading modal
        parent.activity.hideLoading();
        final Dialog dialog = new Dialog(parent.activity);
        String message = "Upload failed. Would you like to try to upload now, upload later, or discard the image?";
        DialogHelper.setupThreeButtonDialog(dialog, message, "Try Later", new TryLaterListener(this, dialog), "Try Now", new TryNowListener(this, dialog), parent.activity.getString(R.string.discard_image), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
