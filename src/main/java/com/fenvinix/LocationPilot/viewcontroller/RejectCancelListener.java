/*
 * Cancel button: drops the rejection, hands control back to acceptOrderSequence at the same index
 * with the same items and total, then dismisses the dialog.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

class RejectCancelListener implements View.OnClickListener{

    final RejectButtonListener parent;
    final Dialog dialog;

    RejectCancelListener(RejectButtonListener parent, Dialog d){
        this.parent = parent;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        parent.driverActivity.acceptOrderSequence(parent.items, parent.index, parent.total);
        dialog.dismiss();
    }
}
