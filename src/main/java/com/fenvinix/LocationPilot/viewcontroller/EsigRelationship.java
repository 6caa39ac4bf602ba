/*
 * Lets the person signing for the current delivery say who they are before signature capture
 * starts. The screen opens on a list of options. The customer option goes straight to
 * CaptureSignature. Every other option stores a relationship label, swaps the list for a name
 * field and waits for the keyboard's done action. The relationship and otherName fields carry that
 * choice from the click handlers to startCapture, and the back button clears both and brings the
 * list back.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

public class EsigRelationship extends BaseActivity {
    /**
     * The current delivery, read once in onCreate; its id goes to the capture screen and its
     * destination name labels the customer option.
     */
    Delivery order;
    /**
     * Label set by showNameEntry and cleared by the back button; it stays null when the customer
     * option is used straight away.
     */
    String relationship;
    /**
     * Trimmed name typed by a non-customer signer, set only when the done action finds non-blank
     * text.
     */
    String otherName;

    EditText nameField;

    @Override
    public void onCreate(Bundle bundleActivity) {
        super.onCreate(bundleActivity);
        setContentView(R.layout.esig_relationship);
        initBaseViews();
        nameField = findViewById(R.id.sigNameField);
        // The null check has to come before bindOptionClicks, which reads the destination name
        // from order and would fail without a delivery.
        order = getDeliveryMapApplication().getCurrentDelivery();
        if(order == null) {
            finish();
            return;
        }

        findViewById(R.id.sigCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is handled, and returning true consumes it; any other
                // action returns false so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A blank or whitespace-only entry such as "  " trims to empty, so the user
                    // stays on the name step and gets a toast instead of a capture.
                    if(nameField.getText().toString().trim().isEmpty()) {
                        Toast.makeText(EsigRelationship.this, "Please enter your name in the field provided", Toast.LENGTH_SHORT).show();
                    }else {
                        otherName = nameField.getText().toString().trim();
                        startCapture();
                    }
                    return true;
                }
                return false;
            }
        });

        // Reverses what showNameEntry did: it hides the keyboard and name step, shows the option
        // list again and forgets the chosen relation and name.
        findViewById(R.id.sigBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(EsigRelationship.this);
                findViewById(R.id.sigEnterNameLayout).setVisibility(View.GONE);
                findViewById(R.id.sigBack).setVisibility(View.GONE);
                findViewById(R.id.sigOptionsLayout).setVisibility(View.VISIBLE);
                // Clearing both means a later tap on the customer option sends neither extra,
                // because startCapture skips null values.
                relationship = null;
                otherName = null;
                nameField.clearFocus();
            }
        });
        bindOptionClicks();
    }

    /**
     * Left empty: this screen does nothing on connection changes or broadcasts.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onBroadcast(Context context, Intent receivedBroadcastIntent) {

    }


    @Override
    public void onConnected() {

    }

    /**
     * Builds the launch intent for CaptureSignature. It adds otherName and relationship only when
     * they are set, so the plain customer path passes just serverId. This activity is not
     * finished, so leaving the capture screen returns here.
     */
    private void startCapture() {
        Intent signature = new Intent(EsigRelationship.this, CaptureSignature.class);
        if(otherName != null) {
            signature.putExtra("otherName", otherName);
        }
        if(relationship != null) {
            signature.putExtra("relationship", relationship);
        }
        signature.putExtra("serverId", order.getId());
        startActivity(signature);
    }

    private void bindOptionClicks() {
        // Shows the destination's name on the customer option so the signer can see who the order
        // is for.
        TextView optionTv = findViewById(R.id.sigOptionCustTitle);

        optionTv.setText(order.getDestination().getName());

        // The customer option skips the name step because the signer is the named destination.
        findViewById(R.id.sigOptionCust).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
            }
        });

        findViewById(R.id.sigOptionFacility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Facility Employee");
            }
        });

        findViewById(R.id.sigOptionFamily).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Family Member");
            }
        });

        findViewById(R.id.sigOptionCare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Caregiver");
            }
        });

        findViewById(R.id.sigOptionNeighbor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Neighbor");
            }
        });

        findViewById(R.id.sigOptionCoworker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Coworker");
            }
        });

        findViewById(R.id.sigOptionFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Friend");
            }
        });

        findViewById(R.id.sigOptionOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEntry("Other");
            }
        });
    }

    /**
     * Moves to the name step for a non-customer signer. It records the relation, shows it above
     * the field, hides the option list and question, and shows the back button.
     */
    private void showNameEntry(String relation) {
        relationship = relation;
        TextView relationLbl = findViewById(R.id.sigRelationLbl);
        relationLbl.setText(relation);
        findViewById(R.id.sigEnterNameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.sigBack).setVisibility(View.VISIBLE);
        findViewById(R.id.sigOptionsLayout).setVisibility(View.GONE);
        findViewById(R.id.sigQuestion).setVisibility(View.INVISIBLE);
        // The keyboard is asked for only when the field actually took focus; SHOW_IMPLICIT lets
        // the system decline it.
        if (nameField.requestFocus()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) EsigRelationship.this.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
