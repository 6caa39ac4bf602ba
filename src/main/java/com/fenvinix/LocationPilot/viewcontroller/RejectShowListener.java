/*
 * Runs when the reject dialog appears and asks the input method manager to force the soft keyboard
 * onto the reason field, so the driver can type right away.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class RejectShowListener implements DialogInterface.OnShowListener {
    final RejectButtonListener parent;
    final EditText reasonInput;

    RejectShowListener(RejectButtonListener parent, EditText t){
        this.parent = parent;
        this.reasonInput = t;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        //show keyboard automatically
        InputMethodManager imm = (InputMethodManager) parent.driverActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and in that case the keyboard is simply not raised.
        if (imm != null){
            imm.showSoftInput(reasonInput, InputMethodManager.SHOW_FORCED);
        }
    }
}
