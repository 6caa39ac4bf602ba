package com.fenvinix.LocationPilot.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * The app's dialogs. Each method fills the given Dialog and wires its buttons to the caller's
 * listeners, which dismiss the dialog themselves.
 */
public class DialogHelper {

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The note shown before an order is accepted. index/max number the orders of a sequence;
     * max 0 hides the counter. Reject closes this dialog before the reject listener runs, since
     * the reject listeners open their own dialog without closing this one.
     */
    public static void showAcceptDialog(final Dialog dialog, String message, View.OnClickListener accept,
                                        final View.OnClickListener reject, int index, int max) {
        setContent(dialog, R.layout.dialog_accept);
        TextView counter = dialog.findViewById(R.id.dialogCounter);
        if (max > 0)
            counter.setText(index + "/" + max);
        else
            counter.setVisibility(View.GONE);
        setMessage(dialog, message);
        dialog.findViewById(R.id.dialogPositiveBtn).setOnClickListener(accept);
        dialog.findViewById(R.id.dialogNegativeBtn).setOnClickListener(v -> {
            dialog.dismiss();
            reject.onClick(v);
        });
        dialog.show();
    }

    public static void showConfirmDialog(Dialog dialog, String message, String positiveText, View.OnClickListener positive,
                                         String negativeText, View.OnClickListener negative) {
        setupConfirm(dialog, message, positiveText, positive, negativeText, negative);
        dialog.show();
    }

    /** Asks to move the order on to the status after its current one. */
    public static void setupAdvanceDialog(Dialog dialog, Delivery delivery, String positiveText, View.OnClickListener positive,
                                          String negativeText, View.OnClickListener negative) {
        String message = dialog.getContext().getString(R.string.dialog_advance_msg,
                DeliveryUtils.nextStatusLabel(delivery.getStatus()));
        setupConfirm(dialog, message, positiveText, positive, negativeText, negative);
    }

    public static void setupThreeButtonDialog(Dialog dialog, String message, String firstText, View.OnClickListener first,
                                              String secondText, View.OnClickListener second,
                                              String thirdText, View.OnClickListener third) {
        setContent(dialog, R.layout.dialog_three_button);
        setMessage(dialog, message);
        setButton(dialog, R.id.dialogFirstBtn, firstText, first);
        setButton(dialog, R.id.dialogSecondBtn, secondText, second);
        setButton(dialog, R.id.dialogThirdBtn, thirdText, third);
    }

    /** The new-order screen's menu: leave the new orders for later, or accept them all. */
    public static void showOrdersMenuDialog(Dialog dialog, int count, View.OnClickListener later,
                                            View.OnClickListener acceptAll) {
        setContent(dialog, R.layout.dialog_orders_menu);
        setMessage(dialog, dialog.getContext().getString(R.string.dialog_orders_msg, count));
        dialog.findViewById(R.id.dialogNegativeBtn).setOnClickListener(later);
        dialog.findViewById(R.id.dialogPositiveBtn).setOnClickListener(acceptAll);
        dialog.show();
    }

    /** Completing an order, with an optional note in completeDiagField. */
    public static void setupCompleteDialog(Dialog dialog, View.OnClickListener complete, View.OnClickListener cancel) {
        setContent(dialog, R.layout.dialog_complete);
        setButtons(dialog, complete, cancel);
    }

    /** The reason an order can't be delivered: a choice in undRadioGroup and/or text in undOtherTxt. */
    public static void setupUndeliverableDialog(final Dialog dialog, View.OnClickListener submit) {
        setContent(dialog, R.layout.dialog_undeliverable);
        setButtons(dialog, submit, v -> dialog.dismiss());
    }

    /** A note to send, typed in noteDiagField. */
    public static void setupNoteDialog(Dialog dialog, View.OnClickListener save, View.OnClickListener cancel) {
        setContent(dialog, R.layout.dialog_note);
        setButtons(dialog, save, cancel);
    }

    /** The driver notes of an order, one after the other. */
    public static void setupNotesDialog(Dialog dialog, List<String> notes, View.OnClickListener close) {
        setContent(dialog, R.layout.dialog_notes);
        setMessage(dialog, TextUtils.join("\n\n", notes));
        dialog.findViewById(R.id.dialogPositiveBtn).setOnClickListener(close);
    }

    /** A part's asset id in assetDiagField; unless allowEmpty, Save is off while the field is empty. */
    public static void setupAssetDialog(Dialog dialog, String assetId, View.OnClickListener save,
                                        View.OnClickListener cancel, boolean allowEmpty) {
        setContent(dialog, R.layout.dialog_asset);
        setupField(dialog, R.id.assetDiagField, assetId, allowEmpty);
        setButtons(dialog, save, cancel);
    }

    /** A part's quantity in quantDiagField (at most two decimals); unless allowEmpty, Save is off while it is empty. */
    public static void setupQuantityDialog(Dialog dialog, double quantity, View.OnClickListener save,
                                           View.OnClickListener cancel, boolean allowEmpty) {
        setContent(dialog, R.layout.dialog_quantity);
        ((EditText) dialog.findViewById(R.id.quantDiagField)).setFilters(new InputFilter[]{new DecimalInputFilter()});
        String text = BigDecimal.valueOf(quantity).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        setupField(dialog, R.id.quantDiagField, text, allowEmpty);
        setButtons(dialog, save, cancel);
    }

    private static void setupConfirm(Dialog dialog, String message, String positiveText, View.OnClickListener positive,
                                     String negativeText, View.OnClickListener negative) {
        setContent(dialog, R.layout.dialog_confirm);
        setMessage(dialog, message);
        setButton(dialog, R.id.dialogPositiveBtn, positiveText, positive);
        setButton(dialog, R.id.dialogNegativeBtn, negativeText, negative);
    }

    private static void setContent(Dialog dialog, int layout) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
    }

    private static void setMessage(Dialog dialog, String message) {
        ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
    }

    private static void setButton(Dialog dialog, int id, String text, View.OnClickListener listener) {
        TextView button = dialog.findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    private static void setButtons(Dialog dialog, View.OnClickListener positive, View.OnClickListener negative) {
        dialog.findViewById(R.id.dialogPositiveBtn).setOnClickListener(positive);
        dialog.findViewById(R.id.dialogNegativeBtn).setOnClickListener(negative);
    }

    private static void setupField(Dialog dialog, int id, String text, final boolean allowEmpty) {
        EditText field = dialog.findViewById(id);
        final View save = dialog.findViewById(R.id.dialogPositiveBtn);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setEnabled(allowEmpty || s.length() > 0);
            }
        });
        field.setText(text);
        field.setSelection(field.length());
        save.setEnabled(allowEmpty || field.length() > 0);
    }
}
