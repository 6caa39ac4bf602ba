/*
 * Runs on the UI thread after a successful upload: hides the loading indicator, shows the success
 * toast, then calls sendGeofenceBroadcast on the activity.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.widget.Toast;

import com.fenvinix.virtuern.R;

class UploadSuccessTask implements Runnable {

    final ImageUploadTask parent;

    UploadSuccessTask(ImageUploadTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.hideLoading();
        Toast.makeText(parent.activity, R.string.uploadSuccess, Toast.LENGTH_SHORT).show();

        parent.activity.sendGeofenceBroadcast();
    }
}
