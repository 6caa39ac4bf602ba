/*
 * Opens the reject dialog for one delivery during DriverActivity's accept sequence. It keeps the
 * item list, the position and the total so the helper listeners can resume the sequence. Close and
 * Cancel both return to acceptOrderSequence at the same index. Submit needs a reason, marks the
 * order REJECTED and moves on. A show listener raises the keyboard for the reason field.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import java.util.List;

/*
This listener is used from within DriverActivity to show the reject part dialog for a given order
 */
class RejectButtonListener implements View.OnClickListener {
    final DriverActivity driverActivity;
    final List items;
    final int index, total;
    final Delivery delivery;

    RejectButtonListener(DriverActivity context, List items, int index, int total, Delivery delivery){
        driverActivity = context;
        this.items = items;
        this.index = index;
        this.total = total;
        this.delivery = delivery;
    }
    @Override
    public void onClick(View v) {
        final Dialog dialog = new Dialog(driverActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reject_part_modal);
        // A transparent window background hides the default dialog frame, so only the drawn
        // content of reject_part_modal is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView close = dialog.findViewById(R.id.rejmClose);

        //------data vars
        final EditText reasonInput = dialog.findViewById(R.id.rejmOtherTxt);


        Button cancel = dialog.findViewById(R.id.rejmNegativeBtn);
        Button reject = dialog.findViewById(R.id.rejmPositiveBtn);

        close.setOnClickListener(new RejectCloseListener(this, dialog));
        cancel.setOnClickListener(new RejectCancelListener(this, dialog));
        // The show listener is attached before dialog.show(), which fires it, so the keyboard
        // request happens on the first display.
        dialog.setOnShowListener(new RejectShowListener(this, reasonInput));

        reject.setOnClickListener(new RejectSubmitListener(this, reasonInput, dialog));
        dialog.show();
    }
}
