/*
 * "Try Later" button: stores the failed photo's uri and isPhotoId through savePhotoRecord,
 * dismisses the dialog, and then calls saveScrollAndExit on the activity.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

class TryLaterListener implements View.OnClickListener {
    final UploadFailedDialogTask failedTask;
    final Dialog dialog;

    TryLaterListener(UploadFailedDialogTask failedTask, Dialog dialog){
        this.failedTask = failedTask;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        failedTask.parent.activity.savePhotoRecord(failedTask.parent.uri, failedTask.parent.isPhotoId);
        dialog.dismiss();
        failedTask.parent.activity.saveScrollAndExit();
    }
}
