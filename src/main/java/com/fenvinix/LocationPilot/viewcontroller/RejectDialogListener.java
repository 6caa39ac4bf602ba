/*
 * Opens the rejection dialog for one order within a run of accept prompts on NewOrderActivity. The
 * listener keeps the activity, the order list, the current and last index, and the delivery. It
 * passes itself to each dialog listener, so the close, negative, submit and keyboard handlers all
 * read the same state. Listeners are wired before the dialog is shown.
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

class RejectDialogListener implements View.OnClickListener {

    final NewOrderActivity activity;
    /**
     * Raw List handed back unchanged to showAcceptDialogs; this class never reads its elements.
     */
    final List orders;
    final int index;
    final int last;
    final Delivery delivery;

    RejectDialogListener(NewOrderActivity mActivity, List mOrders, int mIndex, int mLast, Delivery mDelivery) {
        this.activity = mActivity;
        this.orders = mOrders;
        this.index = mIndex;
        this.last = mLast;
        this.delivery = mDelivery;

    }

    @Override
    public void onClick(View v) {

        final Dialog rejDialog = new Dialog(activity);

        // The title feature must be turned off before setContentView; Android rejects window
        // feature requests made after content is set.
        rejDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rejDialog.setContentView(R.layout.reject_part_modal);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        rejDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView closeBtn = rejDialog.findViewById(R.id.rejmClose);
        EditText reasonField = rejDialog.findViewById(R.id.rejmOtherTxt);
        Button negativeBtn = rejDialog.findViewById(R.id.rejmNegativeBtn);
        Button positiveBtn = rejDialog.findViewById(R.id.rejmPositiveBtn);

        closeBtn.setOnClickListener(new BackToAcceptListener(RejectDialogListener.this, rejDialog));

        negativeBtn.setOnClickListener(new NegativeButtonListener(RejectDialogListener.this, rejDialog));

        rejDialog.setOnShowListener(new ShowKeyboardOnShowListener(RejectDialogListener.this, reasonField));

        positiveBtn.setOnClickListener(new SubmitRejectListener(RejectDialogListener.this, reasonField, rejDialog));

        rejDialog.show();
    }
}
