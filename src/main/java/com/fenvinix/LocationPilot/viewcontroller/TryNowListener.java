/*
 * "Try Now" button: reruns the upload on the activity with the same uri and isPhotoId that
 * ImageUploadTask used for the failed attempt.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

class TryNowListener implements View.OnClickListener {
    final UploadFailedDialogTask failedTask;
    final Dialog dialog;

    TryNowListener(UploadFailedDialogTask failedTask, Dialog dialog){
        this.failedTask = failedTask;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Closes this dialog and starts another upload attempt.
        dialog.dismiss();
        failedTask.parent.activity.uploadPhoto(failedTask.parent.uri, failedTask.parent.isPhotoId);
    }
}
