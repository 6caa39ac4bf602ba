package com.fenvinix.LocationPilot.viewcontroller;

import android.view.View;

class TryNowListener implements View.OnClickListener {
    final UploadFailedDialogTask failedTask;

    TryNowListener(UploadFailedDialogTask failedTask){
        this.failedTask = failedTask;
    }

    @Override
    public void onClick(View v) {
        // Starts another upload attempt without dismissing this dialog.
        failedTask.parent.activity.uploadPhoto(failedTask.parent.uri, failedTask.parent.isPhoto);
    }
}
