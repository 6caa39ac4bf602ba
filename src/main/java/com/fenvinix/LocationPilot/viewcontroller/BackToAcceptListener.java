/*
 * Click handler for the reject dialog's back button. It reopens the accept dialogs for the same
 * orders, index and last flag that the RejectDialogListener holds, then dismisses the reject
 * dialog.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;

class BackToAcceptListener implements View.OnClickListener {

    final RejectDialogListener outer;
    final Dialog dialog;

    BackToAcceptListener(RejectDialogListener parent, Dialog rejDialog) {
        this.outer = parent;
        this.dialog = rejDialog;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showAcceptDialogs(outer.orders, outer.index, outer.last);
        dialog.dismiss();
    }
}
