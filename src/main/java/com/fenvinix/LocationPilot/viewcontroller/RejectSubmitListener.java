/*
 * Submit button: checks the reason, records the rejection through the activity, then continues the
 * sequence or refreshes the orders, and closes the dialog last.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class RejectSubmitListener implements View.OnClickListener{
    final RejectButtonListener parent;
    final EditText reasonInput;
    final Dialog dialog;


    RejectSubmitListener(RejectButtonListener parent, EditText t, Dialog d){
        this.parent = parent;
        this.reasonInput = t;
        this.dialog = d;
    }


    @Override
    public void onClick(View v) {
        // A reason that is empty after trim, such as "   ", only shows a toast and leaves the
        // dialog open.
        if (reasonInput.getText().toString().trim().isEmpty()){
            Toast.makeText(parent.driverActivity, "Must give reason for rejection", Toast.LENGTH_SHORT).show();
        } else {
            parent.driverActivity.updateStatus(parent.delivery.getId(), "REJECTED", reasonInput.getText().toString());
            parent.driverActivity.rejectOrder(parent.delivery);
            // The reason is sent untrimmed. For example, index 2 with total 5 continues at index
            // 3, while index equal to total ends with refreshOrders.
            if (parent.index != parent.total){
                parent.driverActivity.acceptOrderSequence(parent.items, parent.index + 1, parent.total);
            } else {
                parent.driverActivity.refreshOrders();
            }
            dialog.dismiss();
        }
    }
}
