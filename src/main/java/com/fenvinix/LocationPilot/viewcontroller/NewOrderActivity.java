/*
 * Shows one new delivery order at a time, lets the driver page through every order whose status is
 * NEW, and sends accept, en-route or reject status updates to the server. The application object
 * holds the shared state: its next delivery decides which order bindOrder draws, and the
 * navigation buttons change it and redraw. onCreate builds the sorted NEW list through loadOrders,
 * onStart draws the current order and then applies the barcode visibility rules, and onResume
 * reports the listed ids as seen. Status changes go out one at a time through sendOrderStatus on
 * the Volley queue, or as one batched request that acceptAllOrders sends on a background thread.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.CustomJsonRequest;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.adapter.FontManager;
import com.fenvinix.LocationPilot.model.Address;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Part;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderActivity extends BaseActivity {

    /**
     * The order drawn on screen; bindOrder reassigns it from the application's next delivery, so
     * it changes whenever the driver pages.
     */
    private Delivery currentOrder;
    /**
     * Deliveries with status NEW, earliest date first; onCreate creates it empty, loadOrders
     * rebuilds it, and the counter and navigation indexes are computed against it.
     */
    private List<Delivery> orders;
    /**
     * Read once from the fromBarcode intent extra, false when the extra is absent; when true,
     * updateNavigationVisibility hides the counter, navigation and menu.
     */
    private boolean fromBarcode;

    /**
     * Redraws the whole screen for the application's current next delivery. The counter and
     * navigation must run after currentOrder is reassigned, because both look it up in orders with
     * indexOf. bindPickupDetails then chains into bindMainDetails, bindOrderSummary and bindParts.
     */
    public void bindOrder() {
        currentOrder = getDeliveryMapApplication().getNextDelivery();
        bindOrderCounter();
        setupNavigation();
        bindButtonListeners();
        bindPickupDetails();
    }

    /**
     * Sends the status with no reason and closes the screen once the server answers or fails.
     */
    public void updateOrderStatus(int deliveryId, String status) {
        sendOrderStatus(deliveryId, status, null, true);
    }

    public void updateOrderStatusWithReason(int deliveryId, String status, String reason) {
        sendOrderStatus(deliveryId, status, reason, true);
    }

    /**
     * Posts one status change for one delivery through the application's Volley queue. The loading
     * text depends only on whether status is exactly REJECTED; any other status shows the
     * accepting text. When finishActivity is true the screen closes on success and on error alike.
     * False lets acceptAllOrders and the dialog chain send several updates while keeping control
     * of when the screen closes.
     */
    public void sendOrderStatus(final int deliveryId, String status, String reason, final boolean finishActivity) {
        if(status.equals("REJECTED")) {
            showLoading("Rejecting...");
        } else {
            showLoading("Accepting...");
        }
        String url = getDeliveryMapApplication().getBaseUrl() + "widgetserver/apiDM/order_status_update";
        JSONObject jsonBody = new JSONObject();
        try {
            // The three-argument updateOrderStatus overload runs before the body is built. It sits
            // inside the try, so if it or any put throws JSONException, the stack trace is printed
            // and the request is still sent with whatever fields were added by then.
            updateOrderStatus(status, reason, deliveryId);
            jsonBody.put("apikey", "YOUR_API_KEY");
            jsonBody.put("deviceId", DeliveryMapApplication.deviceId);
            jsonBody.put("deliveryId", deliveryId);
            jsonBody.put("status", status);
            // The reason key is left out entirely when reason is null, as it is for every caller
            // except the reject dialog.
            if(reason != null) {
                jsonBody.put("orderStatusReason", reason);
            }
            DeliveryUtils.addDeviceInfo(this, jsonBody);

            // With no last known location, the trigger event carries 0, 0 for latitude and
            // longitude rather than being left out.
            double lat = 0;
            double lng = 0;
            if(getDeliveryMapApplication().getLastLocation() != null) {
                lat = getDeliveryMapApplication().getLastLocation().getLatitude();
                lng = getDeliveryMapApplication().getLastLocation().getLongitude();
            }
            jsonBody.put("trigger", DeliveryUtils.buildLocationEvent(this, "manual", System.currentTimeMillis(), lat, lng));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both listeners behave the same way; neither the response body nor the error is examined.
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoading();
                if(finishActivity) {
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                if(finishActivity) {
                    finish();
                }
            }
        });
        getDeliveryMapApplication().addToRequestQueue(request);
    }

    /**
     * Same as sendOrderStatus with no reason, but the caller decides whether the screen closes;
     * passing false keeps it open for further updates.
     */
    public void sendOrderStatusOptionalFinish(final int deliveryId, String status, final boolean finishActivity) {
        sendOrderStatus(deliveryId, status, null, finishActivity);
    }

    /**
     * Sets fonts once, after setContentView. Headings, labels and the two action buttons get the
     * bold face; values, the close text and the counter get the regular face. Part rows are styled
     * separately in addPartView because they are inflated later.
     */
    public void applyTypefaces() {
        Typeface boldFont = FontManager.getInstance(this).getBoldTypeface();
        ((TextView)findViewById(R.id.newDetsTitle)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsMainHeaderTitle)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsMainPhoneLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsMainDestLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsPickupLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsPartNumLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsONLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsDateLbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsTELbl)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.newDetsWindowLbl)).setTypeface(boldFont);
        ((Button)findViewById(R.id.newDetsAcceptBtn)).setTypeface(boldFont);
        ((Button)findViewById(R.id.newDetsRejectBtn)).setTypeface(boldFont);

        Typeface regularFont = FontManager.getInstance(this).getRegularTypeface();

        ((TextView)findViewById(R.id.newDetsCloseBtn)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsOrderCount)).setTypeface(regularFont);

        ((TextView)findViewById(R.id.newDetsTimeAcceptedTime)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsMainPhoneValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsMainDestValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsMainDestAdrValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsPickupName)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsPickupLine1)).setTypeface(regularFont);

        ((TextView)findViewById(R.id.newDetsPartNumValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsONValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsDateValue)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsTEValue)).setTypeface(regularFont);

        ((TextView)findViewById(R.id.newDetsWindowFirstDay)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsWindowFirstTime)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsWindowSecondDay)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsWindowSecondTime)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.newDetsWindowToLbl)).setTypeface(regularFont);
    }

    /**
     * Fills the order number, full date and time of day from the current order. The pattern MMM
     * dd, yyyy, hh:mm a gives a 12-hour clock with AM or PM, and Locale.US keeps month names and
     * the marker in English whatever the device language is.
     */
    public void bindOrderSummary() {
        Date date = currentOrder.getDate();
        final TextView orderNumber = ((TextView) findViewById(R.id.newDetsONValue));
        final TextView orderDate = ((TextView) findViewById(R.id.newDetsDateValue));
        final TextView timeAccepted = ((TextView) findViewById(R.id.newDetsTEValue));
        final TextView partNums = findViewById(R.id.newDetsPartNumValue);
        final LinearLayout partNumLayout = findViewById(R.id.newDetsPartNumLayout);
        SimpleDateFormat sdfShort = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.US);
        orderNumber.setText(currentOrder.getOrderNumber());
        orderDate.setText(sdfShort.format(date));
        timeAccepted.setText(AppUtils.formatTimeOfDay(date));

        // The part count row is hidden when the order has no parts, so zero is never shown;
        // otherwise it shows the count, for example 3 for three parts.
        int partsNum = currentOrder.getParts().size();
        if(partsNum == 0) {
            partNumLayout.setVisibility(View.GONE);
        } else {
            partNumLayout.setVisibility(View.VISIBLE);
            partNums.setText(String.valueOf(partsNum));
        }
    }

    /**
     * Fills the header, phone and destination block and picks labels by order type, then hands on
     * to bindOrderSummary.
     */
    public void bindMainDetails() {
        final ImageView headerIcon = findViewById(R.id.newDetsMainHeaderIcon);
        final TextView headerName = findViewById(R.id.newDetsMainHeaderTitle);
        final TextView headerTime = findViewById(R.id.newDetsMainHeaderTime);
        final TextView phone = findViewById(R.id.newDetsMainPhoneValue);
        final TextView destinationLabel = findViewById(R.id.newDetsMainDestLbl);
        final TextView destination = findViewById(R.id.newDetsMainDestValue);
        final TextView destinationAdr = findViewById(R.id.newDetsMainDestAdrValue);
        String name = currentOrder.getDestination().getName();
        // formatRelativeDay gives a relative day label. When it reads today in any letter case,
        // the header shows only the clock time instead, for example 09:30 AM.
        String timeHeader = AppUtils.formatRelativeDay(this, currentOrder.getDate().getTime());
        if(timeHeader.toLowerCase().equals("today")) {
            SimpleDateFormat sdfShort = new SimpleDateFormat("hh:mm a", Locale.US);
            timeHeader = sdfShort.format(currentOrder.getDate());
        }
        // The phone is wrapped in u tags so it renders underlined as a tappable link; a tap goes
        // through the permission request before dialing.
        Spanned phoneTxt = Html.fromHtml("<u>" + AppUtils.formatPhone(currentOrder.getDestination().getPhone()) + "</u>");
        phone.setText(phoneTxt);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCallPermissionAndDial();
            }
        });

        String adrTxt = DeliveryUtils.formatAddress(currentOrder.getDestination());
        // Html.fromHtml treats plain newlines as spaces, so each line break of the formatted
        // address becomes br to keep the multi-line layout.
        adrTxt = adrTxt.replace("\n", "<br/>");
        Spanned adrWithLines = Html.fromHtml("<u>" + adrTxt + "</u>");

        headerName.setText(name);
        headerTime.setText(timeHeader);
        destination.setText(name);
        destinationAdr.setText(adrWithLines);
        destinationAdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapsForAddress(currentOrder.getDestination());
            }
        });
        // 3001: pickup order, 3002: return order
        if(currentOrder.getType() == 3001) {
            // For a pickup the destination is where goods are collected, so the separate pick and
            // drop block is hidden and the label reads Pickup.
            headerIcon.setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsPickDropLayout).setVisibility(View.GONE);
            destinationLabel.setText("Pickup:");
        } else if(currentOrder.getType() == 3002) {
            // A return keeps the pick and drop block and replaces the header name with Returning.
            headerIcon.setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsPickDropLayout).setVisibility(View.VISIBLE);
            headerName.setText("Returning");
            destinationLabel.setText("To:");
        } else {
            // Any other type hides the header icon with INVISIBLE, which keeps its space so the
            // title does not shift.
            headerIcon.setVisibility(View.INVISIBLE);
            findViewById(R.id.newDetsPickDropLayout).setVisibility(View.VISIBLE);
            destinationLabel.setText("To:");
        }
        // Called last, so the summary is drawn from the same currentOrder.
        bindOrderSummary();
    }

    /**
     * Logs the unassign event, shows the loading overlay and runs UnassignOrderTask off the main
     * thread; finishAfter is passed through to that task.
     */
    protected void rejectOrderAssignment(final Delivery order, final boolean finishAfter) {
        AppUtils.logEvent("UnassignOrder", "1");
        showLoading(getString(R.string.rejecting));
        AppUtils.runInBackground(new UnassignOrderTask(this, order, finishAfter));
    }

    /**
     * Reports the ids of every listed NEW order as seen. An empty list makes no call, so nothing
     * is sent before loadOrders has filled orders.
     */
    public void syncOrderIds() {
        List<Integer> ids = new ArrayList<>();
        for(Delivery order : orders) {
            ids.add(order.getId());
        }
        if(ids.size() > 0) {
            getDeliveryMapApplication().addSeenIds(ids);
        }
    }

    /**
     * Reloads only for a broadcast whose message extra equals ordersReady; intents without extras
     * or with other messages are ignored.
     */
    @Override
    public void onBroadcast(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.hasExtra("message")) {
                String msg = intent.getExtras().getString("message", "");
                if (msg.equals("ordersReady")) {
                    // reloadOrders refreshes the list, counter and navigation but does not redraw
                    // the order details.
                    reloadOrders();
                }
            }
        }
    }

    /**
     * Overridden so every exit path, including the status callbacks and dialogs, plays the same
     * slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.new_activity_out, R.anim.new_activity_up);
    }

    /**
     * Accepts every listed order in three groups. Orders with driver alerts are set aside for one
     * confirmation dialog each. Pickups without alerts are sent ENROUTE one by one without closing
     * the screen. The rest are gathered for one batched ACCEPTED request. Example: five orders
     * where two have alerts and one is a pickup give two dialogs, one single ENROUTE call and a
     * batch of two ids.
     */
    public void acceptAllOrders() {
        showLoading(getString(R.string.accepting));
        final List<Delivery> withMessage = new ArrayList<>();
        final List<Delivery> withoutMessage = new ArrayList<>();
        for(Delivery d : orders) {
            if(AppUtils.isNotEmpty(d.getDriverAlerts())) {
                withMessage.add(d);
            } else if(d.getType() == 3001) {
                sendOrderStatusOptionalFinish(d.getId(), "ENROUTE", false);
            } else {
                withoutMessage.add(d);
            }
        }
        // The loading overlay is hidden while dialogs are shown so the driver can answer them; the
        // background batch still runs alongside.
        if(withMessage.size() > 0) {
            hideLoading();
            showAcceptDialogs(withMessage, 1, withMessage.size());
        }
        // The batch is built and sent on a background thread with ApiAdapter.sendRequest. It runs
        // even when withoutMessage is empty, and then sends an empty id array.
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Integer> ids = new ArrayList<>();
                for(Delivery delivery : withoutMessage) {
                    ids.add(delivery.getId());
                }
                String url = getDeliveryMapApplication().getBaseUrl() + "widgetserver/apiDM/order_status_update";
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("apikey", "YOUR_API_KEY");
                    jsonBody.put("deviceId", DeliveryMapApplication.deviceId);
                    JSONArray arr = new JSONArray();
                    // Each id is added to the JSON array and given the ACCEPTED status through the
                    // three-argument overload before the request goes out.
                    for(int deliveryId : ids) {
                        arr.put(deliveryId);
                        updateOrderStatus("ACCEPTED", null, deliveryId);
                    }
                    // Unlike sendOrderStatus, deliveryId here is an array, so one request covers
                    // the whole group.
                    jsonBody.put("deliveryId", arr);
                    jsonBody.put("status", "ACCEPTED");
                    DeliveryUtils.addDeviceInfo(NewOrderActivity.this, jsonBody);

                    double lat = 0;
                    double lng = 0;
                    if(getDeliveryMapApplication().getLastLocation() != null) {
                        lat = getDeliveryMapApplication().getLastLocation().getLatitude();
                        lng = getDeliveryMapApplication().getLastLocation().getLongitude();
                    }
                    jsonBody.put("trigger", DeliveryUtils.buildLocationEvent(NewOrderActivity.this, "manual", System.currentTimeMillis(), lat, lng));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiAdapter.sendRequest(url, "POST", jsonBody);
                // Views may only be touched on the main thread, so hiding the overlay and closing
                // the screen are posted back. The screen closes here only when no alert dialogs
                // are pending; otherwise the last dialog closes it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (withMessage.size() == 0) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the alert dialog for the order at a 1-based index out of max. Accepting sends ENROUTE
     * for a pickup and ACCEPTED otherwise, without closing, then opens the next dialog or, on the
     * last one, closes the screen. Example: with three orders, index 1 reads element 0, index 2
     * reads element 1, and index 3 equals max, so finish runs.
     */
    public void showAcceptDialogs(final List<Delivery> toAccept, final int index, final int max) {
        final Delivery order = toAccept.get(index - 1);
        final Dialog dialog = new Dialog(this);
        DialogHelper.showAcceptDialog(dialog, order.getDriverAlerts(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order.getType() == 3001) {
                    sendOrderStatusOptionalFinish(order.getId(), "ENROUTE", false);
                } else {
                    sendOrderStatusOptionalFinish(order.getId(), "ACCEPTED", false);
                }
                if(index != max) {
                    showAcceptDialogs(toAccept, index + 1, max);
                } else {
                    finish();
                }
                // The current dialog is dismissed only after the next one has been created and
                // shown, so the chain has no gap.
                dialog.dismiss();
            }
        }, new RejectDialogListener(this, toAccept, index, max, order), index, max);
        dialog.show();
    }

    /**
     * Inflates one part row, labelled with the number ix, and fills it from the part. Most text
     * rows are hidden when their value is null or blank after trimming, but asset id and
     * description stay visible with N/A. A label gets the bold face only when its row has a value.
     */
    public void addPartView(final Part part, final LinearLayout partsLayout, final LayoutInflater inflater, final int ix) {
        final View partView = inflater.inflate(R.layout.part_item, partsLayout, false);
        ((TextView) partView.findViewById(R.id.piPartNum)).setText("Part " + ix + ":");
        ((TextView) partView.findViewById(R.id.piPartNum)).setTypeface(FontManager.getInstance(this).getBoldTypeface());

        Typeface boldFont = FontManager.getInstance(this).getBoldTypeface();
        Typeface regularFont = FontManager.getInstance(this).getRegularTypeface();

        if (part.getReferenceNumber() != null && !part.getReferenceNumber().trim().isEmpty()) {
            ((TextView) partView.findViewById(R.id.piRefVal)).setText(part.getReferenceNumber());
            (((TextView) partView.findViewById(R.id.piRefLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piRefVal))).setTypeface(regularFont);
        } else {
            partView.findViewById(R.id.piRefRow).setVisibility(View.GONE);
        }
        if (part.getAssetId() != null && !part.getAssetId().trim().isEmpty()) {
            ((TextView) partView.findViewById(R.id.piAssetVal)).setText(part.getAssetId());
            (((TextView) partView.findViewById(R.id.piAssetLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piAssetVal))).setTypeface(regularFont);
        } else {
            ((TextView) partView.findViewById(R.id.piAssetVal)).setText("N/A");
        }
        if (part.getSerialNumber() != null && !part.getSerialNumber().trim().isEmpty()) {
            ((TextView) partView.findViewById(R.id.piSerialVal)).setText(part.getSerialNumber());
            (((TextView) partView.findViewById(R.id.piSerialLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piSerialVal))).setTypeface(regularFont);
        } else {
            partView.findViewById(R.id.piSerialRow).setVisibility(View.GONE);
        }
        if (part.getOrderNumber() != null && !part.getOrderNumber().trim().isEmpty()) {
            ((TextView) partView.findViewById(R.id.piOrderVal)).setText(part.getOrderNumber());
            (((TextView) partView.findViewById(R.id.piOrderLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piOrderVal))).setTypeface(regularFont);
        } else {
            partView.findViewById(R.id.piOrderRow).setVisibility(View.GONE);
        }
        if (part.getDescription() != null && !part.getDescription().trim().isEmpty()) {
            ((TextView) partView.findViewById(R.id.piDescVal)).setText(part.getDescription());
            (((TextView) partView.findViewById(R.id.piDescLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piDescVal))).setTypeface(regularFont);
        } else {
            ((TextView) partView.findViewById(R.id.piDescVal)).setText("N/A");
        }
        // A quantity of zero or below hides the row; there is no N/A fallback for it.
        if (part.getQuantity() > 0) {
            ((TextView) partView.findViewById(R.id.piQuantVal)).setText(AppUtils.formatQuantity(part.getQuantity()));
        } else {
            partView.findViewById(R.id.piQuantRow).setVisibility(View.GONE);
        }
        if (part.getStatus() != null && !part.getStatus().trim().isEmpty()) {
            // For pickups, a part whose status reads delivered in any letter case is shown as
            // picked up; other statuses appear unchanged.
            if(currentOrder.getType() == 3001) {
                String status = part.getStatus().toLowerCase().equals("delivered") ? "picked up" : part.getStatus();
                ((TextView) partView.findViewById(R.id.piStatusVal)).setText(status);
            } else {
                ((TextView) partView.findViewById(R.id.piStatusVal)).setText(part.getStatus());
            }
            (((TextView) partView.findViewById(R.id.piStatusLbl))).setTypeface(boldFont);
            (((TextView) partView.findViewById(R.id.piStatusVal))).setTypeface(regularFont);
        } else {
            partView.findViewById(R.id.piStatusRow).setVisibility(View.GONE);
        }
        // Only the exact lowercase status new keeps the button row, with the delivered and reject
        // buttons hidden inside it. Any other status, including null, hides the whole row.
        if ("new".equals(part.getStatus())) {
            partView.findViewById(R.id.piDeliveredBtn).setVisibility(View.GONE);
            partView.findViewById(R.id.piRejectBtn).setVisibility(View.GONE);
        } else {
            partView.findViewById(R.id.piBtnRow).setVisibility(View.GONE);
        }
        // Editing and scanning controls are made INVISIBLE rather than GONE, so the row keeps its
        // spacing while they cannot be used.
        partView.findViewById(R.id.piEditAsset).setVisibility(View.INVISIBLE);
        partView.findViewById(R.id.piEditQuant).setVisibility(View.INVISIBLE);
        partView.findViewById(R.id.piScan).setVisibility(View.INVISIBLE);
        if(currentOrder.getType() == 3001) {
            ((Button)partView.findViewById(R.id.piDeliveredBtn)).setText("Picked Up");
        }
        partsLayout.addView(partView);
    }

    // Opened from a barcode scan: hide the order counter, navigation and menu
    public void updateNavigationVisibility() {
        // onStart calls this after bindOrder, whose setupNavigation shows the navigation bar when
        // there is more than one order. Running in that order lets the barcode case hide the bar
        // again.
        if (fromBarcode) {
            findViewById(R.id.newDetsOrderCount).setVisibility(View.INVISIBLE);
            findViewById(R.id.newDetsNavDiv).setVisibility(View.GONE);
            findViewById(R.id.newDetsNavBar).setVisibility(View.GONE);
            findViewById(R.id.newDetsMenuBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.newDetsOrderCount).setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsNavDiv).setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsNavBar).setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsMenuBtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the barcode flag and styles the views before any order is drawn. With no next delivery
     * the screen closes at once; Android then skips onStart, so bindOrder never sees a null order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_order_screen);
        fromBarcode = getIntent().getBooleanExtra("fromBarcode", false);
        initBaseViews();
        applyTypefaces();
        // orders starts empty, so syncOrderIds and the counter have a list even if loadOrders
        // returns early.
        orders = new ArrayList<>();
        if ((currentOrder = getDeliveryMapApplication().getNextDelivery()) == null) {
            finish();
            return;
        }
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reports the current ids as seen again.
        syncOrderIds();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on every start, so returning from another screen picks up any change to the
        // application's next delivery.
        bindOrder();
        updateNavigationVisibility();
    }

    /**
     * ACTION_CALL dials directly, without the dialer confirmation, and needs CALL_PHONE. A
     * SecurityException from a missing grant is caught and only printed.
     */
    public void dialPhone() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + currentOrder.getDestination().getPhone()));
            startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for CALL_PHONE through Dexter and dials only when it is granted. When a rationale is
     * due, the request simply continues without showing one; a denial shows a long toast asking
     * the driver to change settings.
     */
    public void requestCallPermissionAndDial() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(NewOrderActivity.this, "We need your permission in order to access your phone, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        dialPhone();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Wires the menu, reject and accept buttons. It runs on every bindOrder and replaces earlier
     * listeners. Each handler reads currentOrder when tapped, not when wired.
     */
    public void bindButtonListeners() {
        findViewById(R.id.newDetsMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(NewOrderActivity.this);
                // The menu shows the order count. Its first action stamps the application's last
                // update time with the current time and closes the screen; its second accepts all
                // orders.
                DialogHelper.showOrdersMenuDialog(dialog, orders.size(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getDeliveryMapApplication().setLastUpdateTime(new Date().getTime());
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        acceptAllOrders();
                    }
                });
                dialog.show();
            }
        });
        findViewById(R.id.newDetsRejectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRejectDialog();
            }
        });
        findViewById(R.id.newDetsAcceptBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(NewOrderActivity.this);
                // Orders with driver alerts must be confirmed through the alert dialog, whose
                // second button dismisses it and opens the reject dialog.
                if (AppUtils.isNotEmpty(currentOrder.getDriverAlerts())) {
                    DialogHelper.showAcceptDialog(dialog, currentOrder.getDriverAlerts(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Pickups go straight to ENROUTE and other types to ACCEPTED;
                            // updateOrderStatus closes the screen once the server replies.
                            if (currentOrder.getType() == 3001) {
                                updateOrderStatus(currentOrder.getId(), "ENROUTE");
                            } else {
                                updateOrderStatus(currentOrder.getId(), "ACCEPTED");
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showRejectDialog();
                        }
                    }, 0, 0);
                    dialog.show();
                } else {
                    // Without alerts, a plain confirmation is enough; Cancel only dismisses it.
                    DialogHelper.showConfirmDialog(dialog, "Accept this order?", "Accept", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (currentOrder.getType() == 3001) {
                                updateOrderStatus(currentOrder.getId(), "ENROUTE");
                            } else {
                                updateOrderStatus(currentOrder.getId(), "ACCEPTED");
                            }
                        }
                    }, "Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Builds a query from line1, then city and region when city is non-empty, then postal code,
     * and opens it in the Google Maps app by explicit class. Example: line1 12 Main St, city
     * Springfield, region IL and postal 62701 give 12 Main St, Springfield IL, 62701; with no city
     * the query is 12 Main St, 62701.
     */
    public void openMapsForAddress(Address address) {
        String adr = address.getLine1();
        if (address.getCity() != null && !address.getCity().isEmpty()) {
            String withCity = adr + ", " + address.getCity();
            adr = withCity + " " + address.getRegion();
        }
        String fullAdr = adr + ", " + address.getPostalCode();
        // Uri.encode escapes spaces and commas so the address survives as one q parameter; the
        // debug log shows it unencoded.
        Uri uri = Uri.parse("http://maps.google.com/maps?hl=en&q=" + Uri.encode(fullAdr));
        AppUtils.logDebug("DriverActivity", "Map url: http://maps.google.com/maps?hl=en&q=" + fullAdr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    /**
     * Makes the close button finish the screen and shows the 1-based position. Example: the third
     * of five orders gives 3/5; an order missing from the list makes indexOf return -1 and so
     * gives 0/5.
     */
    public void bindOrderCounter() {
        findViewById(R.id.newDetsCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String counter = orders.indexOf(currentOrder) + 1 + "/" + orders.size();
        ((TextView) findViewById(R.id.newDetsOrderCount)).setText(counter);
    }

    /**
     * Draws the instructions, the first pickup address and the time window, then chains into
     * bindMainDetails and bindParts, so every detail section is drawn from here. It reads
     * getPickups().get(0) and so expects at least one pickup.
     */
    public void bindPickupDetails() {
        // Instructions are parsed as HTML into a fresh TextView. The layout is emptied first so
        // paging between orders does not stack old instructions. Null hides the block, while an
        // empty string still shows it.
        if (currentOrder.getDeliveryInstructions() != null) {
            ((LinearLayout) findViewById(R.id.newDetsDiLayout)).removeAllViews();
            findViewById(R.id.newDetsDiLayout).setVisibility(View.VISIBLE);
            TextView instructions = new TextView(this);
            // From Android N the non-deprecated fromHtml takes a mode flag; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                instructions.setText(Html.fromHtml(currentOrder.getDeliveryInstructions(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                instructions.setText(Html.fromHtml(currentOrder.getDeliveryInstructions()));
            }
            instructions.setTextColor(Color.parseColor("#000000"));
            ((LinearLayout) findViewById(R.id.newDetsDiLayout)).addView(instructions);
        } else {
            findViewById(R.id.newDetsDiLayout).setVisibility(View.GONE);
        }
        // The name view is hidden when the first pickup has no name, but its text is set either
        // way.
        if (AppUtils.isNotEmpty(currentOrder.getPickups().get(0).getName())) {
            findViewById(R.id.newDetsPickupName).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.newDetsPickupName).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.newDetsPickupName)).setText(currentOrder.getPickups().get(0).getName());
        Spanned pickupAdr = Html.fromHtml("<u>" + DeliveryUtils.formatAddress(currentOrder.getPickups().get(0)).replace("\n", "<br/>") + "</u>");
        ((TextView) findViewById(R.id.newDetsPickupLine1)).setText(pickupAdr);
        findViewById(R.id.newDetsPickupLine1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapsForAddress(currentOrder.getPickups().get(0));
            }
        });
        // Only the first address line view is used, because the formatted address already holds
        // every line joined with breaks.
        findViewById(R.id.newDetsPickupLine2).setVisibility(View.GONE);
        findViewById(R.id.newDetsPickupLine3).setVisibility(View.GONE);
        // The window shows only when both ends exist. Times use a 24-hour HH:mm with the time
        // zone, unlike the 12-hour clock in the header, so a start at 14:00 reads 14:00 followed
        // by the zone abbreviation.
        if (currentOrder.getWindowStart() != null && currentOrder.getWindowEnd() != null) {
            findViewById(R.id.newDetsWindowLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.newDetsWindowFirstDay)).setText(AppUtils.formatRelativeDay(this, currentOrder.getWindowStart().getTime()));
            Locale locale = Locale.US;
            ((TextView) findViewById(R.id.newDetsWindowFirstTime)).setText(new SimpleDateFormat("HH:mm z", locale).format(currentOrder.getWindowStart()));
            ((TextView) findViewById(R.id.newDetsWindowSecondDay)).setText(AppUtils.formatRelativeDay(this, currentOrder.getWindowEnd().getTime()));
            ((TextView) findViewById(R.id.newDetsWindowSecondTime)).setText(new SimpleDateFormat("HH:mm z", locale).format(currentOrder.getWindowEnd()));
        } else {
            findViewById(R.id.newDetsWindowLayout).setVisibility(View.GONE);
        }
        bindMainDetails();
        bindParts();
    }

    /**
     * Hides the previous and next bar when there is exactly one order; otherwise both buttons wrap
     * around. The index is captured when the listener is set. Each tap stores the new order as the
     * application's next delivery and calls bindOrder, which wires fresh listeners with the new
     * index.
     */
    public void setupNavigation() {
        if (orders.size() == 1) {
            findViewById(R.id.newDetsNavDiv).setVisibility(View.GONE);
            findViewById(R.id.newDetsNavBar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.newDetsNavDiv).setVisibility(View.VISIBLE);
            findViewById(R.id.newDetsNavBar).setVisibility(View.VISIBLE);
            final int currentIndex = orders.indexOf(currentOrder);
            final int count = orders.size();
            findViewById(R.id.newDetsPreviousOrder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stepping back from the first order jumps to the last: with count 3 and index
                    // 0, ix becomes 3 and then 2.
                    int ix = currentIndex;
                    if (ix == 0) {
                        ix = count;
                    }
                    ix--;
                    getDeliveryMapApplication().setNextDelivery(orders.get(ix));
                    bindOrder();
                }
            });
            findViewById(R.id.newDetsNextOrder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stepping forward from the last order wraps to the first: with count 3, index
                    // 2 goes to 0 and index 1 goes to 2.
                    int ix = currentIndex;
                    if (ix == count - 1) {
                        ix = 0;
                    } else {
                        ix++;
                    }
                    getDeliveryMapApplication().setNextDelivery(orders.get(ix));
                    bindOrder();
                }
            });
        }
    }

    /**
     * Entry point for the ordersReady broadcast; it only refreshes the list and does not redraw
     * the shown order.
     */
    public void reloadOrders() {
        loadOrders();
    }

    /**
     * Clears old part rows before inflating, so paging between orders shows only the current
     * order's parts, numbered from 1.
     */
    public void bindParts() {
        LinearLayout partsLayout = findViewById(R.id.newDetsPartsLayout);
        partsLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int ix = 0;
        for (Part part : currentOrder.getParts()) {
            ix++;
            addPartView(part, partsLayout, inflater, ix);
        }
    }

    /**
     * Keeps only deliveries whose status is exactly NEW and sorts them by date, earliest first, so
     * the counter and navigation follow date order. When the application has no delivery list yet,
     * it returns without touching orders, the counter or navigation.
     */
    public void loadOrders() {
        if (getDeliveryMapApplication().getDeliveries() == null) {
            return;
        }
        orders.clear();
        for (Delivery order : getDeliveryMapApplication().getDeliveries()) {
            if (order.getStatus().equals("NEW")) {
                orders.add(order);
            }
        }
        Collections.sort(orders, new Comparator<Delivery>() {
            @Override
            public int compare(Delivery first, Delivery second) {
                return first.getDate().compareTo(second.getDate());
            }
        });
        bindOrderCounter();
        setupNavigation();
        syncOrderIds();
    }

    /**
     * Builds a custom reject modal with no title and a transparent window background, so only the
     * layout's own shape shows.
     */
    public void showRejectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reject_part_modal);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView closeBtn = dialog.findViewById(R.id.rejmClose);
        final EditText reasonTxt = dialog.findViewById(R.id.rejmOtherTxt);
        Button cancelBtn = dialog.findViewById(R.id.rejmNegativeBtn);
        Button rejectBtn = dialog.findViewById(R.id.rejmPositiveBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Forces the soft keyboard open when the dialog appears, so the driver can type the reason
        // at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(reasonTxt, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only reason is refused with a short toast and the dialog
                // stays open; any other reason is sent untrimmed.
                if (reasonTxt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(NewOrderActivity.this, "Must give reason for rejection", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The REJECTED status is sent with the reason and closes the screen on reply, and
                // the unassign task starts right after with finishAfter true.
                updateOrderStatusWithReason(currentOrder.getId(), "REJECTED", reasonTxt.getText().toString());
                rejectOrderAssignment(currentOrder, true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The BaseActivity connection callbacks need no action on this screen.
     */
    @Override
    public void onConnected() {}

    @Override
    public void onDisconnected() {}
}
