/*
 * Submits a rejection after checking that a reason was typed, then moves the accept flow on to the
 * next order or marks this one as the last.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SubmitRejectListener implements View.OnClickListener {

    final RejectDialogListener outer;
    final EditText reasonField;
    final Dialog dialog;

    SubmitRejectListener(RejectDialogListener parent, EditText reasonField, Dialog rejDialog) {
        this.outer = parent;
        this.reasonField = reasonField;
        this.dialog = rejDialog;
    }

    @Override
    public void onClick(View v) {
        // A blank or whitespace-only reason only shows a toast, and the dialog stays open.
        if (reasonField.getText().toString().trim().isEmpty()) {
            Toast.makeText(outer.activity, "Must give reason for rejection", Toast.LENGTH_SHORT).show();
        } else {
            // The reason is sent as typed, without trimming.
            outer.activity.sendOrderStatus(outer.delivery.getId(), "REJECTED",
                    reasonField.getText().toString(), false);

            boolean lastOrder = false;
            // With index 0 and last 2, the prompt for index 1 opens next; at index 2 no more
            // prompts open and lastOrder becomes true.
            if (outer.index != outer.last) {
                outer.activity.showAcceptDialogs(outer.orders, outer.index + 1, outer.last);
            } else {
                lastOrder = true;
            }
            outer.activity.rejectOrderAssignment(outer.delivery, lastOrder);
            dialog.dismiss();
        }
    }
}
