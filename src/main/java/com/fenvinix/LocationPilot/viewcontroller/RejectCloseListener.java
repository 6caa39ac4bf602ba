/*
 * Close icon: does exactly what Cancel does, resuming acceptOrderSequence at the same index and
 * dismissing the dialog without recording a rejection.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

class RejectCloseListener implements View.OnClickListener {
    final RejectButtonListener parent;
    final Dialog dialog;

    RejectCloseListener(RejectButtonListener parent, Dialog d){
        this.parent = parent;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        parent.driverActivity.acceptOrderSequence(parent.items, parent.index, parent.total);
        dialog.dismiss();
    }

}
