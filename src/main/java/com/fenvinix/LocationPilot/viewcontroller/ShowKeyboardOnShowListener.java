/*
 * Puts the keyboard up for the rejection reason field once the dialog is on screen, so the user
 * can type straight away.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardOnShowListener implements DialogInterface.OnShowListener {

    final RejectDialogListener outer;
    final EditText reasonField;

    ShowKeyboardOnShowListener(RejectDialogListener parent, EditText reason) {
        this.outer = parent;
        this.reasonField = reason;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dialog's onShow fires after the window is visible, which is when the field can take
        // input; a null manager simply skips the request.
        InputMethodManager imm = (InputMethodManager) outer.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(reasonField, InputMethodManager.SHOW_FORCED);
        }
    }
}
