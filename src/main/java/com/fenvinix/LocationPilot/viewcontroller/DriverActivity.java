/*
 * Android screen where a driver sees delivery orders, clocks in or out, logs out, switches group,
 * accepts or rejects orders, searches them and scans order barcodes. Orders come from the
 * application object: loadOrders copies them into orders and drops REJECTED ones, filterOrders
 * builds visibleOrders through the app's OrderFilter or a text search, sortOrders reorders them,
 * and a new OrderListAdapter is set on the list. Status changes go through updateStatus, then
 * StatusUpdateTask posts to the server, and afterwards refreshOrders or submitRating runs. Clocked
 * state lives in the clockedIn field and in the "clocked" preference, which onStart reads back.
 * The Android lifecycle runs onCreate, then onStart (which creates both lists), then onResume
 * (which refreshes), so any method that touches the lists needs onStart to have run.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.ApiLock;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.CustomJsonRequest;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.adapter.FontManager;
import com.fenvinix.LocationPilot.adapter.Listener;
import com.fenvinix.LocationPilot.adapter.OrderListAdapter;
import com.fenvinix.LocationPilot.model.ActionEvent;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.OrderFilter;
import com.fenvinix.LocationPilot.model.Part;
import com.fenvinix.LocationPilot.task.LocationService;
import com.fenvinix.LocationPilot.view.ClearableEditText;
import com.fenvinix.LocationPilot.viewcontroller.barcode.BarcodeCaptureFragment;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Every delivery of the current group except REJECTED ones. onStart creates it empty, and
     * loadOrders replaces it with the list the application returns. The Accept All button, the
     * title counts and the order filter screen all read it.
     */
    private ArrayList<Delivery> orders;
    /**
     * Orders shown in the list view, in display order. filterOrders rebuilds it and sortOrders
     * reorders it. List item positions index straight into this list, because the adapter is built
     * from it.
     */
    private ArrayList<Delivery> visibleOrders;
    /**
     * Starts true and is overwritten in onStart from the "clocked" preference, which also defaults
     * to true. refreshOrders checks it: when it is false, both lists are emptied and no order is
     * loaded.
     */
    private boolean clockedIn = true;

    private ListView deliveryListView;

    /**
     * True while the barcode fragment is on screen. onBackPressed uses it to close the scanner
     * instead of leaving the activity.
     */
    private boolean scanShown = false;
    private BarcodeCaptureFragment scanFragment;

    /**
     * Each text change calls filterOrders with the typed text. Gaining or losing focus turns
     * search mode on or off through setSearchMode.
     */
    private EditText searchField;

    /**
     * Two pull-to-refresh containers, one around the list and one around the empty view. Both call
     * onRefresh, and both have their spinner stopped in loadOrders and in the clocked-out branch
     * of refreshOrders.
     */
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Acts only on a change from clocked in to clocked out, so repeated clock-out signals do
     * nothing. clockedIn is cleared before refreshOrders, so the refresh takes the branch that
     * empties the lists instead of loading orders again.
     */
    private void handleClockedOut() {
        if (clockedIn) {
            Log.d("DriverActivity", "A2 clocking out");
            clockedIn = false;
            getDeliveryMapApplication().getLocationHistory().reset(this);
            refreshOrders();
            showClockedOutState();
        }
    }

    /**
     * Puts every view into the clocked-out layout: status text, highlighted menu row, a visible
     * clock-in button, the title "Clocked Out", and hidden sort title, search bar and no-results
     * panel. It does not change clockedIn; callers set that themselves.
     */
    private void showClockedOutState() {
        ((TextView) findViewById(R.id.clockedStatus)).setText(getString(R.string.clockedOutTxt));
        ((TextView) findViewById(R.id.clockedStatus)).setTextColor(Color.parseColor("#f51429"));
        ((TextView) findViewById(R.id.clockedTxt)).setText(R.string.emptyClockedOutTxt);
        findViewById(R.id.clockedStatus).setVisibility(View.VISIBLE);
        findViewById(R.id.clockedTxt).setVisibility(View.VISIBLE);
        findViewById(R.id.clockInRow).setBackgroundColor(Color.parseColor("#e6e6e6"));
        findViewById(R.id.clockOutRow).setBackgroundColor(Color.parseColor("#f9ed40"));

        String indexTxt = getString(R.string.wiListAll);
        String indexNew = getString(R.string.wiListNew);

        findViewById(R.id.clockedBtn).setVisibility(View.VISIBLE);
        // clockIn(false) clocks in without restarting the activity.
        findViewById(R.id.clockedBtn).setOnClickListener(v -> clockIn(false));


        ((TextView)findViewById(R.id.driverTitle)).setText("Clocked Out");
        findViewById(R.id.driverTitleSort).setVisibility(View.GONE);

        findViewById(R.id.driverSearchLayout).setVisibility(View.GONE);
        findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
        // Passing true also hides the no-results layout again, after the status views were made
        // visible.
        setClockedStatusVisible(true);
    }

    /**
     * Does nothing when already clocked in. clockedIn is set before refreshOrders, so the refresh
     * sends the geofence broadcast and loads orders instead of clearing them.
     */
    private void markClockedIn() {
        if (!clockedIn) {
            showClockedInState();
            clockedIn = true;
            refreshOrders();
        }
    }

    /**
     * Reverses showClockedOutState for the status views, the menu rows and the sort title. The
     * clock-in button loses its listener as well as its visibility. The title, search bar and
     * no-results panel are left to filterOrders.
     */
    private void showClockedInState() {
        ((TextView) findViewById(R.id.clockedStatus)).setText(getString(R.string.driverSideClockedIn));
        ((TextView) findViewById(R.id.clockedStatus)).setTextColor(Color.parseColor("#67bc52"));
        ((TextView) findViewById(R.id.clockedTxt)).setText(R.string.emptyTxt);
        findViewById(R.id.clockInRow).setBackgroundColor(Color.parseColor("#f9ed40"));
        findViewById(R.id.clockOutRow).setBackgroundColor(Color.parseColor("#e6e6e6"));
        findViewById(R.id.clockedBtn).setVisibility(View.GONE);
        findViewById(R.id.clockedBtn).setOnClickListener(null);
        findViewById(R.id.driverTitleSort).setVisibility(View.VISIBLE);
    }

    /**
     * The statistics footer item is optional, so it is configured only if the layout has it. The
     * map footer item is used without a check, so the layout must contain driverFooterMap.
     */
    public void setupFooter() {
        closeMenus();
        TextView statisticsTxt = findViewById(R.id.driverFooterStats);
        if (statisticsTxt != null) {
            statisticsTxt.setText("Statistics");
            statisticsTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stats_tab_icon_inactive, 0, 0);
            statisticsTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatsScreen();
                }
            });
        }
        findViewById(R.id.driverFooterMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapScreen();
            }
        });
    }

    /**
     * There is no dialog title. The title and message are joined with a newline into one message
     * body, and OK only closes the dialog.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(title + "\n" + message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    /**
     * Picks which order to open. The automatic path ignores the delivery argument and asks the
     * application for its next delivery. A user action uses the given delivery and skips the time
     * check. Only a NEW target opens, after it is stored as the app's next delivery. Example: an
     * automatic call with the last update 240000 ms ago fails the time check, because 240000 is
     * not more than 300000, so nothing opens.
     */
    private void openNewOrder(Delivery delivery, boolean userClicked, boolean fromBarcode) {
        // Without a user tap, the next new order only opens once five minutes have passed since the last update
        boolean updateOkay = new Date().getTime() - getDeliveryMapApplication().getLastUpdateTime() > 300000;
        Delivery target = getDeliveryMapApplication().findNextDelivery();
        if (userClicked) {
            updateOkay = true;
            target = delivery;
        }
        if (target != null && target.getStatus().equals("NEW") && updateOkay) {
            getDeliveryMapApplication().setNextDelivery(target);
            Intent ii = new Intent(this, NewOrderActivity.class);
            // This is true only when acceptOrderByNumber opened the order from a scan.
            ii.putExtra("fromBarcode", fromBarcode);
            startActivity(ii);
            overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
        }
    }

    /**
     * Clears the app's scanner flag and both scanner fields, so onResume does not reopen it.
     */
    public void closeScanner() {
        getDeliveryMapApplication().setScannerOpen(false);
        // Removes the scanner transaction that showScanner added to the back stack.
        getSupportFragmentManager().popBackStack();
        findViewById(R.id.driverScanLayout).setVisibility(View.GONE);
        scanFragment = null;
        scanShown = false;
    }

    /**
     * A null fragment is ignored. The app's scanner flag stays set while the scanner is open.
     */
    public void showScanner(BarcodeCaptureFragment fragment) {
        if (fragment == null) {return;}
        getDeliveryMapApplication().setScannerOpen(true);
        scanShown = true;
        findViewById(R.id.driverScanLayout).setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FrameLayout scanContainer = findViewById(R.id.driverScanLayout);
        FragmentTransaction ft = fm.beginTransaction();
        // The transaction goes on the back stack so that closeScanner's popBackStack removes the
        // fragment again. replace swaps out any fragment already in driverScanLayout.
        ft.addToBackStack(null);
        ft.replace(scanContainer.getId(), fragment);
        ft.commit();
    }

    /**
     * Sends two chained requests. First an availability-false request for the current group; then,
     * from both its success and its error callback, the logout request for the session. So the
     * logout request is always sent, whether the availability update succeeded or not. Both
     * outcomes of logout clear the session, reset the last update time, broadcast STOP, open the
     * login screen and finish this activity.
     */
    private void logOut() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("apikey", "YOUR_API_KEY");
            obj.put("deviceId", DeliveryMapApplication.deviceId);
            obj.put("groupGUID", getDeliveryMapApplication().getCurrentGroup().getGuid());
            obj.put("userGUID", getDeliveryMapApplication().getUserSession().getUserGuid());
            obj.put("availability_status", false);
            DeliveryUtils.addDeviceInfo(this, obj);


            // Both bodies read the device id before setDeviceId("") below runs. Strings are
            // immutable, so the JSON keeps the id as it was when put.
            final JSONObject logoutBody = new JSONObject();
            logoutBody.put("apikey", "YOUR_API_KEY");
            logoutBody.put("deviceId", DeliveryMapApplication.deviceId);
            logoutBody.put("sessionId", getDeliveryMapApplication().getUserSession().getSessionId());
            DeliveryUtils.addDeviceInfo(this, logoutBody);

            getDeliveryMapApplication().setDeviceId("");
            // Built first and held in a final local so that both callbacks of the availability
            // request can queue it.
            final CustomJsonRequest logoutRequest = new CustomJsonRequest(Request.Method.POST,
                    getDeliveryMapApplication().getBaseUrl() + "dssb/api/logout", logoutBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            AppUtils.logLong("DriverActivity", response != null ? "Volley Response: \n" + response.toString() : "Volley Response: \n");
                            // The same cleanup runs in the error callback, so a failed logout call
                            // still ends the local session.
                            DeliveryUtils.clearSession(DriverActivity.this);
                            getDeliveryMapApplication().setLastUpdateTime(0L);
                            Intent ii = new Intent();
                            ii.addCategory(Intent.CATEGORY_DEFAULT);
                            ii.setAction("instruction");
                            ii.putExtra("instruction", "STOP");
                            // Broadcast with action "instruction" and extra "STOP". It is also
                            // sent on clock-out.
                            sendBroadcast(ii);
                            Intent intent = new Intent(DriverActivity.this, LoginPassActivity.class);
                            // CLEAR_TASK, which needs NEW_TASK, removes this activity and
                            // everything under it, so back cannot return to the order list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    AppUtils.logLong("DriverActivity", error.networkResponse != null ?
                            "Volley Response: \n" + error.networkResponse.toString() :
                            "Volley Response: \n");
                    DeliveryUtils.clearSession(DriverActivity.this);
                    getDeliveryMapApplication().setLastUpdateTime(0L);
                    Intent ii = new Intent();
                    ii.addCategory(Intent.CATEGORY_DEFAULT);
                    ii.setAction("instruction");
                    ii.putExtra("instruction", "STOP");
                    sendBroadcast(ii);
                    Intent intent = new Intent(DriverActivity.this, LoginPassActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            );
            final CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST,
                    getDeliveryMapApplication().getBaseUrl() + "ls/apiLocation/availability_status", obj,
                    new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AppUtils.logLong("DriverActivity", response != null ?
                        "Volley Response: \n" + response.toString() :
                        "Volley Response: \n");
                // Only a successful availability update stores the clocked-out state. On error,
                // neither the "clocked" preference nor clockedIn changes before logout proceeds.
                clockedIn = false;
                getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit().putBoolean("clocked", false).apply();
                getDeliveryMapApplication().addToRequestQueue(logoutRequest);
            }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        AppUtils.logLong("DriverActivity", error.networkResponse != null ?
                                "Volley Response: \n" + error.networkResponse.toString() :
                                "Volley Response: \n");
                        getDeliveryMapApplication().addToRequestQueue(logoutRequest);
                    }
                }
            );
            // Only the availability request is queued here; the logout request follows from its
            // callbacks.
            getDeliveryMapApplication().addToRequestQueue(jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clocks in by calling the LS availability API, then starts the location service.
     * @param loadOrders True to restart this activity after clocking in
     */
    private void clockIn(boolean loadOrders) {
        // Without any network, the user only gets a toast and no request is sent.
        if (AppUtils.isAnyNetworkConnected(this)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("apikey", "YOUR_API_KEY");
                obj.put("deviceId", DeliveryMapApplication.deviceId);
                obj.put("groupGUID", getDeliveryMapApplication().getCurrentGroup().getGuid());
                obj.put("userGUID", getDeliveryMapApplication().getUserSession().getUserGuid());
                obj.put("availability_status", true);
                DeliveryUtils.addDeviceInfo(this, obj);
                CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST,
                        getDeliveryMapApplication().getBaseUrl() + "ls/apiLocation/availability_status", obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                AppUtils.logLong("DriverActivity", response != null ?
                                        "Volley Response: \n" + response.toString() :
                                        "Volley Response: \n");

                                // The location service starts only after the server accepted the
                                // availability change.
                                Intent locationServiceIntent = new Intent(DriverActivity.this, LocationService.class);

                                // From Android O (API 26), a service started while the app may be
                                // in the background must be started with startForegroundService.
                                // Earlier versions use startService.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    startService(locationServiceIntent);
                                } else {
                                    startForegroundService(locationServiceIntent);
                                }

                                // The preference is written before markClockedIn, so a restart
                                // triggered by loadOrders reads "clocked" as true in the new
                                // onStart.
                                getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit().putBoolean("clocked", true).apply();
                                markClockedIn();
                                // clockOut passes true when it switches group. The activity then
                                // restarts, and its fresh lists are loaded for the newly set
                                // group.
                                if (loadOrders) {
                                    Intent ii = new Intent(DriverActivity.this, DriverActivity.class);
                                    startActivity(ii);
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                AppUtils.logLong("DriverActivity", error.networkResponse != null ?
                                        "Volley Response: \n" + error.networkResponse.toString() :
                                        "Volley Response: \n");
                                // The error body is parsed as JSON and its "apiError" text is
                                // shown in a toast. A body that is not JSON is only logged, and
                                // without a network response nothing is shown.
                                if (error.networkResponse != null) {
                                    String result = new String(error.networkResponse.data);
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        Toast.makeText(DriverActivity.this, AppUtils.optStringOrNull(object, "apiError"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
                getDeliveryMapApplication().addToRequestQueue(jsonRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.networkToast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the views registered with this in onStart. The clock-in row acts only when clocked
     * out, and the clock-out row always goes through the confirmation dialog. Three views open the
     * side menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headerMenuBtn:
                openSideMenu();
                break;
            case R.id.logOutRow:
                confirmLogOut();
                break;
            case R.id.clockInRow:
                if (!clockedIn) {
                    clockIn(false);
                }
                break;
            case R.id.clockOutRow:
                confirmClockOut(true);
                break;
            case R.id.statisticsRow:
                showStatsScreen();
                break;
            case R.id.acceptAllRow:
                confirmAcceptAll();
                break;
            case R.id.driverHeaderTitleLayout:
                openOrderFilter();
                break;
            case R.id.driverLeftMenu:
                openSideMenu();
                break;
            case R.id.driverLeftTxt:
                openSideMenu();
                break;
            case R.id.driverConDismiss:
                hideConnectionBanner();
                break;
            default:
                break;
        }
    }

    public void handleAction(ActionEvent action) {
        // Dispatches a pending action by its type: 0 asks to log out, 1 asks to clock out,
        // 2 clocks out and switches to the group from getGroup, and 3 opens the details of the
        // order whose server id equals getDeliveryId. Other values do nothing.
        switch (action.getType()) {
        case 0:
            confirmLogOut();
            break;
        case 1:
            confirmClockOut(true);
            break;
        case 2:
            // A null group from the event only clocks out, because clockOut switches group only
            // when it has one.
            clockOut(true, action.getGroup());
            break;
        case 3:
            // There is no break, so every delivery with that server id starts a details screen.
            // The event's scroll position is passed on to the details screen.
            for (Delivery delivery : orders) {
                if (delivery.getId() == action.getDeliveryId()) {
                    getDeliveryMapApplication().setCurrentDelivery(delivery);
                    Intent ii = new Intent(this, DriverDetailsActivity.class);
                    ii.putExtra("detailsScrollX", action.getScrollX());
                    ii.putExtra("detailsScrollY", action.getScrollY());
                    startActivity(ii);
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * The "relog" flag is cleared first, even when offline or when the request fails. The body
     * carries the current group's GUID, read before any group switch. Example: tapping group B
     * while in group A sends availability false for A. On success the current group becomes B, and
     * clockIn(true) sends availability true for B and restarts the activity.
     */
    private void clockOut(boolean loadOrders, Group group) {
        getSharedPreferences("constantPrefs", MODE_PRIVATE).edit().putBoolean("relog", false).apply();
        if (AppUtils.isAnyNetworkConnected(this)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("apikey", "YOUR_API_KEY");
                obj.put("deviceId", DeliveryMapApplication.deviceId);
                obj.put("groupGUID", getDeliveryMapApplication().getCurrentGroup().getGuid());
                obj.put("userGUID", getDeliveryMapApplication().getUserSession().getUserGuid());
                obj.put("availability_status", false);
                DeliveryUtils.addDeviceInfo(this, obj);
                CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST,
                        getDeliveryMapApplication().getBaseUrl() + "ls/apiLocation/availability_status", obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                AppUtils.logLong("DriverActivity", response != null ?
                                        "Volley Response: \n" + response.toString() :
                                        "Volley Response: \n");
                                // Same STOP broadcast as in logout.
                                Intent ii = new Intent();
                                ii.addCategory(Intent.CATEGORY_DEFAULT);
                                ii.setAction("instruction");
                                ii.putExtra("instruction", "STOP");
                                sendBroadcast(ii);
                                getSharedPreferences("mainPrefs", MODE_PRIVATE).edit().putBoolean("clocked", false).apply();
                                // handleClockedOut runs after the preference is written, and it
                                // only acts if the activity still thought it was clocked in.
                                handleClockedOut();
                                if (loadOrders && group != null) {
                                    // The old group's deliveries are dropped before switching, so
                                    // the restarted activity does not show them.
                                    getDeliveryMapApplication().setDeliveries(null);
                                    getDeliveryMapApplication().setCurrentGroup(group);
                                    clockIn(true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    // On failure the request is only logged: the clocked state, the preference and
                    // the current group stay as they were.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        AppUtils.logLong("DriverActivity", error.networkResponse != null ?
                                "Volley Response: \n" + error.networkResponse.toString() :
                                "Volley Response: \n");
                    }
                }
                );
                getDeliveryMapApplication().addToRequestQueue(jsonRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.networkToast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows nothing unless clocked in. Confirming always calls clockOut(false, null), so it clocks
     * out without switching group or restarting.
     */
    private void confirmClockOut(boolean loadOrders) {

        if (clockedIn) {
            final Dialog dialog = new Dialog(this);
            DialogHelper.showConfirmDialog(dialog, getString(R.string.clockDialogMessage),
                    getString(R.string.dialogConfirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            clockOut(false, null);
                            closeMenus();
                            dialog.dismiss();
                        }
                    }, getString(R.string.dialogCancelBtn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * The text depends on whether the upload queue still holds items. Confirming logs out, drops
     * the app's deliveries and closes the menus, and cancelling does nothing.
     */
    public void confirmLogOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (getDeliveryMapApplication().getUploadQueue().getUploads().size() > 0) {
            builder.setTitle("Unsynched Data")
                    .setMessage("Warning! You are about to log out before all of the data you collected has been synced. " +
                            "Logging out now will cause all unsynced data to be lost. Do you still want to log out?");
        } else {
            builder.setMessage(getString(R.string.logOutConfirmDialogMessage));
        }
        builder.setPositiveButton("Yes, log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        logOut();
                        getDeliveryMapApplication().setDeliveries(null);
                        closeMenus();
                    }
                })
        .setNegativeButton(getString(R.string.dialogCancelBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shorthand for updateStatus with no reason.
     */
    public void updateOrderStatus(final int deliveryId, final String status) {
        updateStatus(deliveryId, status, null);
    }

    @Override
    public DeliveryMapApplication getDeliveryMapApplication() {
        return (DeliveryMapApplication) getApplication();
    }

    /**
     * The inherited three-argument updateOrderStatus always runs first, even offline and before
     * any confirmation. Online, DELIVERED needs a confirmation dialog: confirming sends the task
     * without the reason, and cancelling refreshes. Any other status is sent at once with its
     * reason. Offline, the list only refreshes.
     */
    public void updateStatus(final int deliveryId, final String status, String reason) {
        try {
            updateOrderStatus(status, reason, deliveryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (AppUtils.isAnyNetworkConnected(this)) {
            if (status.equals("DELIVERED")) {
                new AlertDialog.Builder(this)
                .setTitle(getString(R.string.completeDialogTxt))
                .setMessage(getString(R.string.completeDialogMessage))
                .setPositiveButton(getString(R.string.completeDialogTxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The two-argument constructor leaves reason null, so no
                        // "orderStatusReason" is sent for DELIVERED.
                        new StatusUpdateTask(deliveryId, status).execute();
                        }
                    })
                .setNegativeButton(getString(R.string.dialogCancelBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshOrders();
                    }
                })
                .show();
            } else {
                new StatusUpdateTask(deliveryId, status, reason).execute();
            }
        } else {
            refreshOrders();
        }
    }

    /**
     * Copies the application's deliveries into orders, counts NEW ones and removes REJECTED ones,
     * then updates the Accept All controls and re-filters. Example: [a NEW, b REJECTED, c
     * ACCEPTED] gives newCount 1, first a, and orders [a, c].
     */
    public void loadOrders() {
        // Computed before orders is replaced. Equal lists mean nothing changed, so no order is
        // opened automatically.
        boolean sameOrders = (getDeliveryMapApplication().getDeliveries() != null &&
                orders != null &&
                getDeliveryMapApplication().getDeliveries().equals(orders) ? true : false);

        if (getDeliveryMapApplication().getDeliveries() == null) {
            // With no deliveries in the app, both lists are emptied in place, and the loop below
            // sees an empty list.
            orders.clear();
            visibleOrders.clear();
        } else {
            orders = getDeliveryMapApplication().getDeliveries();
        }
        int newCount = 0;
        List<Delivery> excludeList = new ArrayList<>();

        Delivery first = null;
        for (Delivery delivery : orders) {
            if (delivery.getStatus().equals("NEW")) {
                newCount++;
                if (first == null) {
                    first = delivery;
                }
            } else if (delivery.getStatus().equals("REJECTED")) {
                excludeList.add(delivery);
            }
        }
        // Removal happens after the loop, because removing from a list during a for-each loop
        // throws ConcurrentModificationException.
        orders.removeAll(excludeList);

        if (newCount > 0) {
            findViewById(R.id.acceptAllRow).setVisibility(View.VISIBLE);
            findViewById(R.id.acceptAllIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.acceptAllTxt).setVisibility(View.VISIBLE);
            // Only a changed list may open a NEW order automatically, and openNewOrder still
            // applies its own time check.
            if (!sameOrders) {
                openNewOrder(first, false, false);
            }
        } else {
            findViewById(R.id.acceptAllRow).setVisibility(View.GONE);
            findViewById(R.id.acceptAllIcon).setVisibility(View.GONE);
            findViewById(R.id.acceptAllTxt).setVisibility(View.GONE);
        }

        String indexTxt = getString(R.string.wiListAll);
        String indexNew = getString(R.string.wiListNew);

        String fullText = indexTxt + " (" + orders.size() + ")";
        String newText = indexNew + " (" + newCount + ")";

        emptyRefreshLayout.setRefreshing(false);
        refreshLayout.setRefreshing(false);
        // A null search rebuilds visibleOrders from the app's OrderFilter.
        filterOrders(null);

    }

    /**
     * Handles the activity's broadcasts in a fixed order. First the dev text is refreshed. A
     * failed app version check logs out and stops. An "ordersReady" message only reloads orders
     * from the app. Then the extras are checked: devString shows the dev panel, invalidId restarts
     * at login, clockOut clocks out, and clockIn clocks in. Each broadcast that does not return
     * early ends with refreshOrders.
     */
    @Override
    public void onBroadcast(Context context, Intent intent) {
        Log.d("DriverActivity", "A2 notReceived");
        if (AppUtils.isNotEmpty(getDeliveryMapApplication().getDevText())) {
            ((TextView) findViewById(R.id.driverDevTxt)).setText(getDeliveryMapApplication().getDevText());
        }
        // An incompatible app version logs out before any other extra is handled.
        if (!DeliveryUtils.checkAppVersion(this)) {
            logOut();
            return;
        }
        if (intent.getExtras() != null && intent.hasExtra("message")) {
            String message = intent.getStringExtra("message");
            if (message != null && message.equals("ordersReady")) {
                // Returns right after loading, so this path does not send another geofence
                // broadcast through refreshOrders.
                loadOrders();
                return;
            }
        }
        if (intent.hasExtra("devString")) {
            showDevString();
        }
        if (intent.hasExtra("invalidId")) {
            DeliveryUtils.restartToLogin(this);
            return;
        }
        if (intent.hasExtra("clockOut")) {
            Log.d("DriverActivity", "A2 clock out Received");
            handleClockedOut();
            return;
        }
        if (intent.hasExtra("clockIn")) {
            markClockedIn();
        }
        refreshOrders();
    }

    /**
     * Splits the orders in two. NEW orders that carry driver alerts each need a confirmation
     * dialog; every other NEW order is accepted in one batch request. Example: three NEW orders,
     * one with alerts, give one dialog and a batch of two ids. The dialogs and the batch run side
     * by side.
     */
    public void acceptOrders() {
        showLoading(getString(R.string.accepting));
        final List<Delivery> ordersToConfirm = new ArrayList<>();
        final List<Delivery> otherOrders = new ArrayList<>();

        for (Delivery delivery : orders) {
            if (AppUtils.isNotEmpty(delivery.getDriverAlerts()) && delivery.getStatus().equals("NEW")) {
                ordersToConfirm.add(delivery);
            } else {
                otherOrders.add(delivery);
            }
        }
        if (ordersToConfirm.size() > 0) {
            // The spinner is hidden before the dialogs so they can be answered. The last dialog
            // answer then refreshes the list.
            hideLoading();
            acceptOrderSequence(ordersToConfirm, 1, ordersToConfirm.size());
        }

        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Integer> deliveryIds = new ArrayList<>();

                for (Delivery d: otherOrders) {
                    if (d.getStatus().equals("NEW")) {
                        deliveryIds.add(d.getId());
                    }
                }

                String url = getDeliveryMapApplication().getBaseUrl() + "widgetserver/apiDM/order_status_update";
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("apikey", "YOUR_API_KEY");
                    jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
                    JSONArray array = new JSONArray();
                    // Each id is also passed to the inherited updateOrderStatus while the batch
                    // body is built.
                    for (int i : deliveryIds) {
                        array.put(i);
                        updateOrderStatus("ACCEPTED", null, i);
                    }
                    jsonObject.put("deliveryId", array);
                    jsonObject.put("status", "ACCEPTED");
                    DeliveryUtils.addDeviceInfo(DriverActivity.this, jsonObject);
                    // Without a last known location, the trigger event is built with 0, 0.
                    double lat = 0, lng = 0;
                    if (getDeliveryMapApplication().getLastLocation() != null) {
                        lat = getDeliveryMapApplication().getLastLocation().getLatitude();
                        lng = getDeliveryMapApplication().getLastLocation().getLongitude();
                    }
                    jsonObject.put("trigger", DeliveryUtils.buildLocationEvent(DriverActivity.this, "manual", System.currentTimeMillis(), lat, lng));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final ApiResponse response = ApiAdapter.sendRequest(url, "POST", jsonObject);

                // View changes after the request are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideLoading();
                        closeMenus();
                        response.isFailed();
                        // With dialogs pending, the refresh is left to the last dialog answer.
                        if (ordersToConfirm.size() == 0) {
                            refreshOrders();
                        }
                    }
                });
            }
        });


    }

    /**
     * Confirming runs acceptOrders through onAcceptAllConfirmed, which ignores its dialog
     * arguments. Cancel does nothing.
     */
    public void confirmAcceptAll() {
        new AlertDialog.Builder(this).setTitle("Accept All?").setMessage("Do you want to accept all of the orders?")
                .setPositiveButton("Confirm", (dialogInterface, i) -> onAcceptAllConfirmed(dialogInterface, i))
                .setNegativeButton("Cancel", (dialogInterface, i) -> {}).show();
    }

    private void onAcceptAllConfirmed(DialogInterface dialogInterface, int i) {
        acceptOrders();
    }

    /**
     * When clocked in, sends a broadcast with action "DMGeofence", then loads whatever deliveries
     * the application holds right now. It does not wait for any reply to that broadcast. When
     * clocked out, it empties both lists and shows the empty state.
     */
    public void refreshOrders() {
        if (clockedIn) {
            AppUtils.logMessage("DriverActivity", "Refreshing Deliveries...");
            Intent ii = new Intent();
            ii.setAction("DMGeofence");
            ii.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(ii);
            loadOrders();
        } else {
            orders.clear();
            visibleOrders.clear();
            filterOrders(null);
            emptyRefreshLayout.setRefreshing(false);
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        refreshOrders();
    }

    /**
     * The reject button of one alert dialog in the chain started by acceptOrderSequence. index is
     * the 1-based dialog number and total the chain length. Rejecting either opens the next dialog
     * or, after the last one, refreshes the list.
     */
    private class RejectButtonListener implements View.OnClickListener {
        private final List<Delivery> deliveries;
        private final int index;
        private final int total;
        private final Delivery delivery;

        public RejectButtonListener(DriverActivity driverActivity, List<Delivery> ordersToConfirm, int index, int total, Delivery delivery) {
            this.deliveries = ordersToConfirm;
            this.index = index;
            this.total = total;
            this.delivery = delivery;
        }

        @Override
        public void onClick(View v) {
            // Goes through updateStatus, so online this also starts a StatusUpdateTask for
            // REJECTED.
            updateOrderStatus(delivery.getId(), "REJECTED");
            if (index != total) {
                acceptOrderSequence(deliveries, index + 1, total);
            } else {
                refreshOrders();
            }
        }
    }

    /**
     * displayNum is 1-based and runs up to maxNum. Example: 3 noted orders show dialogs 1, 2 and
     * 3, and the answer to dialog 3 refreshes the list. ordersToConfirm must hold at least
     * displayNum entries.
     */
    public void acceptOrderSequence(List<Delivery> ordersToConfirm, int displayNum, int maxNum) {
        // Each answer opens the next dialog from inside its click handler, so only one dialog is
        // on screen at a time.
        final Delivery delivery = ordersToConfirm.get(displayNum - 1);

            final Dialog dialog = new Dialog(this);
            DialogHelper.showAcceptDialog(dialog, delivery.getDriverAlerts(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through updateStatus, so online each accepted order gets its own
                    // StatusUpdateTask, and that task also refreshes the list when it ends.
                    updateOrderStatus(delivery.getId(), "ACCEPTED");
                    if (displayNum != maxNum) {
                        acceptOrderSequence(ordersToConfirm, displayNum + 1, maxNum);
                    } else {
                        refreshOrders();
                    }
                    dialog.dismiss();
                }
            }, new RejectButtonListener(this, ordersToConfirm, displayNum, maxNum, delivery), displayNum, maxNum);

            dialog.show();
    }

    /**
     * Posts one status change for one delivery from a background thread, then refreshes or submits
     * a rating on the UI thread. It is an inner class and holds a reference to the activity;
     * SuppressLint silences lint's leak warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    public class StatusUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private int deliveryId;
        private String status;
        private String reason;

        StatusUpdateTask(int deliveryId, String status) {
            this.deliveryId = deliveryId;
            this.status = status;
        }

        StatusUpdateTask(int deliveryId, String status, String reason) {
            this.deliveryId = deliveryId;
            this.status = status;
            this.reason = reason;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // When ApiLock refuses this delivery and status pair, no request is sent, but
            // onPostExecute still runs.
            if(!ApiLock.getInstance().lock(deliveryId, status)) {
                return false;
            }

            try {
                String url = getDeliveryMapApplication().getBaseUrl() + "widgetserver/apiDM/order_status_update";
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("apikey", "YOUR_API_KEY");
                jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
                jsonObject.put("deliveryId", deliveryId);
                jsonObject.put("status", status);
                if (reason != null) {
                    jsonObject.put("orderStatusReason", reason);
                }
                DeliveryUtils.addDeviceInfo(DriverActivity.this, jsonObject);
                double lat = 0, lng = 0;
                if (getDeliveryMapApplication().getLastLocation() != null) {
                    lat = getDeliveryMapApplication().getLastLocation().getLatitude();
                    lng = getDeliveryMapApplication().getLastLocation().getLongitude();
                }
                jsonObject.put("trigger", DeliveryUtils.buildLocationEvent(DriverActivity.this, "manual", System.currentTimeMillis(), lat, lng));
                final ApiResponse response = ApiAdapter.sendRequest(url, "POST", jsonObject);

                // A request counts as a success only when isFailed() is false and getStatusCode() is
                // 200. Anything else, including an exception, returns false.
                if (!response.isFailed()) {
                    if (response.getStatusCode() == 200) {
                        AppUtils.logMessage("DriverActivity", "Status Update Success");

                        return true;
                    } else {
                        AppUtils.logMessage("DriverActivity", "Error JSON: " + response.getBody());
                        return false;
                    }
                } else {
                    AppUtils.logMessage("LocationService", "Problem with Response");
                    return false;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The result is not checked. A DELIVERED status always goes on to submitRating, and
            // any other status always refreshes.
            if (status.equals("DELIVERED")) {
                submitRating(deliveryId);
            } else {
                refreshOrders();
            }
        }
    }

    /**
     * Posts a rating of 0 with an empty note for the delivered order. Both success and error end
     * with refreshOrders, so the list updates either way.
     */
    public void submitRating(final int deliveryId) {

        final JSONObject obj = new JSONObject();
        try {
            obj.put("apikey", "YOUR_API_KEY");
            obj.put("deviceId", DeliveryMapApplication.deviceId);
            obj.put("deliveryId", deliveryId);
            obj.put("rate", 0);
            obj.put("note", "");
            DeliveryUtils.addDeviceInfo(this, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST,
                getDeliveryMapApplication().getBaseUrl() + "widgetserver/apiDM/order_rate", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        AppUtils.logMessage("DriverActivity", "Rating success");
                        AppUtils.logLong("DriverActivity", response != null ?
                                "Volley Response: \n" + response.toString() :
                                "Volley Response: \n");
                        refreshOrders();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                AppUtils.logLong("DriverActivity", error.networkResponse != null ?
                        "Volley Response: \n" + error.networkResponse.toString() :
                        "Volley Response: \n");
                refreshOrders();
            }
        }
        );
        getDeliveryMapApplication().addToRequestQueue(jsonRequest);
    }

    /**
     * active=false resets the search field and title. skipFilter=true skips re-filtering, for
     * callers that filter on their own.
     */
    public void setSearchMode(boolean active, boolean skipFilter) {
        // Entering search shows a back arrow that leaves search mode. filterOrders("") lists every
        // order whose first checked field is non-null, because contains("") is always true, so the
        // active OrderFilter is bypassed.
        if (active) {
            ((ImageView) findViewById(R.id.driverSearchIcon)).setImageResource(R.drawable.ic_arrow_back_black_24dp);
            ((ImageView) findViewById(R.id.driverSearchIcon))
                    .setOnClickListener(v -> setSearchMode(false, false));
            ((TextView)findViewById(R.id.driverTitle)).setText("Searching all orders...");
            filterOrders("");
        } else {
            ((ImageView) findViewById(R.id.driverSearchIcon)).setImageResource(R.drawable.ic_search_black_24dp);
            ((ImageView) findViewById(R.id.driverSearchIcon)).setOnClickListener(v -> {});
            // Leaving search turns the icon click into a no-op, shows the clock status and hides
            // the no-results panel.
            setClockedStatusVisible(true);
            findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.driverTitle))
                    .setText(getDeliveryMapApplication().getOrderFilter().buildTitle(orders.size(), visibleOrders.size()));
            searchField.setText("");
            searchField.clearFocus();
            if (!skipFilter) {
                filterOrders(null);
            }
        }
    }

    /**
     * A null search applies the app's OrderFilter and manages the title and the empty or
     * no-results panels. Any other string runs a text search over each order. Both paths end by
     * sorting and setting a fresh adapter. With no orders at all, the method returns early with an
     * empty adapter and no sort.
     */
    private void filterOrders(String search) {
        TextView titleView = findViewById(R.id.driverTitle);
        TextView sortedTitle = findViewById(R.id.driverTitleSort);
        OrderFilter filter = getDeliveryMapApplication().getOrderFilter();

        if (orders.size() == 0) {
            if (clockedIn) {
                // Clocked out keeps the "Clocked Out" title set by showClockedOutState.
                titleView.setText("No Orders");
            }
            sortedTitle.setVisibility(View.GONE);
            findViewById(R.id.driverSearchLayout).setVisibility(View.GONE);
            visibleOrders.clear();
            deliveryListView.setAdapter(new OrderListAdapter(this, visibleOrders));
            return;
        } else {
            sortedTitle.setVisibility(View.VISIBLE);
        }

        if (search == null) {
            // skipFilter is true here so setSearchMode does not call filterOrders(null) again and
            // recurse.
            setSearchMode(false, true);
            visibleOrders.clear();
            visibleOrders.addAll(filter.filter(orders));
            titleView.setText(filter.buildTitle(orders.size(), visibleOrders.size()));

            if (visibleOrders.size() > 0) {
                findViewById(R.id.driverSearchLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
                setClockedStatusVisible(true);
            } else {
                // With no match while clocked out, only the clock status is shown, with no search
                // bar and no no-results panel.
                if (!clockedIn) {
                    findViewById(R.id.driverSearchLayout).setVisibility(View.GONE);
                    findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
                    setClockedStatusVisible(true);
                } else {
                    findViewById(R.id.driverSearchLayout).setVisibility(View.GONE);

                    // Only this filter main type shows a no-results message naming the filter's
                    // status label. Other types just show the clock status.
                    if (filter.getMainType() == 101) {
                        setClockedStatusVisible(false);
                        findViewById(R.id.driverNoResultsLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.driverNoResultsTxt).setVisibility(View.GONE);
                        Spanned html = Html.fromHtml("No orders are in the <b>" + filter.getStatusLabel() + "</b> status.");
                        ((TextView) findViewById(R.id.driverNoResultsSubText)).setText(html);
                    } else {
                        setClockedStatusVisible(true);
                        findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
                    }
                }
            }
        } else {
            visibleOrders.clear();
            // The key and every field are trimmed and lowercased, so matching ignores case and
            // surrounding spaces. Example: " ab12 " matches order number "AB12-7". The else-if
            // chain stops at the first matching field, so each delivery is added at most once.
            String filterKey = search.trim().toLowerCase();

            for (Delivery delivery : orders) {

                if (delivery.getDestination().getName() != null &&
                        delivery.getDestination().getName().trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (delivery.getShipper() != null &&
                        delivery.getShipper().trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (delivery.getPickups().get(0) != null &&
                        delivery.getPickups().get(0).getName() != null &&
                        delivery.getPickups().get(0).getName().trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (delivery.getDestination().getPhone() != null &&
                        delivery.getDestination().getPhone().trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (DeliveryUtils.formatAddress(delivery.getDestination())
                        .trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (DeliveryUtils.formatAddress(delivery.getPickups().get(0))
                        .trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else if (delivery.getOrderNumber() != null &&
                        delivery.getOrderNumber().trim().toLowerCase().contains(filterKey)) {
                    visibleOrders.add(delivery);
                } else {
                    // Only reached when no order-level field matched. The first matching part
                    // adds the delivery once.
                    for (Part p: delivery.getParts()) {
                        // The delivery was added by an earlier part exactly when it is the last
                        // element, compared by reference. Then the remaining parts are skipped.
                        if (!visibleOrders.isEmpty() && visibleOrders.get(visibleOrders.size() - 1) == delivery) break;
                        if (p.getDescription() != null &&
                                p.getDescription().trim().toLowerCase().contains(filterKey)) {
                            visibleOrders.add(delivery);
                        } else if (p.getReferenceNumber() != null &&
                                p.getReferenceNumber().trim().toLowerCase().contains(filterKey)) {
                            visibleOrders.add(delivery);
                        } else if (p.getUnit() != null &&
                                p.getUnit().trim().toLowerCase().contains(filterKey)) {
                            visibleOrders.add(delivery);
                        } else if (p.getCategory() != null &&
                                p.getCategory().trim().toLowerCase().contains(filterKey)) {
                            visibleOrders.add(delivery);
                        }
                    }
                }
            }
            if (visibleOrders.size() == 0) {
                setClockedStatusVisible(false);
                findViewById(R.id.driverNoResultsLayout).setVisibility(View.VISIBLE);
                // The no-results message shows the typed text in bold, and the generic "not found"
                // line is shown too.
                Spanned html = Html.fromHtml("<b>" + search + "</b> was not found.");
                ((TextView) findViewById(R.id.driverNoResultsSubText)).setText(html);
                findViewById(R.id.driverNoResultsTxt).setVisibility(View.VISIBLE);
            } else {
                setClockedStatusVisible(true);
                findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
            }
        }
        // Runs after both the filter path and the text-search path, so search results get the same
        // order as filtered results.
        sortOrders();
        deliveryListView.setAdapter(new OrderListAdapter(this, visibleOrders));
    }

    /**
     * Reorders visibleOrders in place. NEW orders come first. Orders whose status is neither NEW
     * nor finished follow in their current order. DELIVERED, CANCELLED and UNDELIVERABLE orders go
     * last, in reverse order. Example: [A NEW, B ACCEPTED, C DELIVERED, D CANCELLED] becomes
     * [A, B, D, C].
     */
    public void sortOrders() {
        List<Delivery> completed = new ArrayList<>();
        List<Delivery> fresh = new ArrayList<>();

        for (Delivery delivery : visibleOrders) {
            if (delivery.getStatus().equals("NEW")) {
                fresh.add(delivery);

            } else if (delivery.getStatus().equals("DELIVERED") || delivery.getStatus().equals("CANCELLED") ||
                    delivery.getStatus().equals("UNDELIVERABLE")) {
                completed.add(delivery);
            }
        }

        // New orders go first, finished ones last in reverse order
        visibleOrders.removeAll(fresh);
        visibleOrders.removeAll(completed);

        Collections.reverse(completed);

        // Inserting at index 0 puts NEW orders first while keeping their relative order.
        visibleOrders.addAll(0, fresh);
        visibleOrders.addAll(completed);
    }

    /**
     * Opens the filter screen only when there is something to filter.
     */
    public void openOrderFilter() {
        if (orders.size() > 0) {
            Intent ii = new Intent(this, OrderFilterActivity.class);
            startActivity(ii);
            overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
        }
    }

    /**
     * INVISIBLE keeps the space the status views take. Showing them also hides the no-results
     * layout, so callers that show that layout call this with false first.
     */
    public void setClockedStatusVisible(boolean visible){

        if(visible){
            findViewById(R.id.clockedTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.clockedStatus).setVisibility(View.VISIBLE);
            findViewById(R.id.driverNoResultsLayout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.clockedTxt).setVisibility(View.INVISIBLE);
            findViewById(R.id.clockedStatus).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        if (scanShown) {
            closeScanner();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up views that do not depend on clock state: the refresh listeners, the scan button that
     * asks for camera permission, fonts, and the debug panel when a debug frame is on. Tapping the
     * debug panel re-reads the dev text. The search field must be a ClearableEditText, because it
     * is cast to one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_activity_meta);
        // The scanner is never open when the activity is created, so its flag starts cleared.
        getDeliveryMapApplication().setScannerOpen(false);

        refreshLayout = findViewById(R.id.driverRefresh);
        emptyRefreshLayout = findViewById(R.id.empty);
        refreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setOnRefreshListener(this);
        // The scanner opens only after requestCameraPermission gets the CAMERA permission.
        findViewById(R.id.driverScanBtn).setOnClickListener(v -> requestCameraPermission());

        searchField = findViewById(R.id.driverSearchField);
        FontManager fontManager;
        fontManager = FontManager.getInstance(this);
        fontManager.applyTypeface(findViewById(android.R.id.content).getRootView(), fontManager.getRegularTypeface());

        ((TextView) findViewById(R.id.clockedTxt)).setTypeface(fontManager.getRegularTypeface());
        ((TextView) findViewById(R.id.clockedStatus)).setTypeface(fontManager.getBoldTypeface());
        TextView devText = findViewById(R.id.driverDevTxt);
        View devView = findViewById(R.id.driverDevView);
        if (getDeliveryMapApplication().getDebugSettings().isInfoFrameOn() ||
                getDeliveryMapApplication().getDebugSettings().isGeoFrameOn()) {
            devView.setVisibility(View.VISIBLE);
            if (getDeliveryMapApplication().getDevText() != null) {
                devText.setText(getDeliveryMapApplication().getDevText());
            }
            devView.setOnClickListener(view -> {
                if (getDeliveryMapApplication().getDevText() != null) {
                    devText.setText(getDeliveryMapApplication().getDevText());
                }
            });
        } else {
            devView.setVisibility(View.GONE);
        }
        ClearableEditText cedit = (ClearableEditText) searchField;
        cedit.setClearIcon(getResources().getDrawable(R.drawable.ic_close_black_24dp));

        // The title text shrinks to fit its view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(findViewById(R.id.driverTitle), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDeliveryMapApplication().scheduleDiagnostics(false);

        registerReceivers();
        ((TextView) findViewById(R.id.driverTitle)).setTypeface(FontManager.getInstance(this).getRegularTypeface());
        // Without the "logged" preference, the login screen starts. This activity is not finished
        // here, and the pending action and scanner checks below still run.
        if (!getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("logged", false)) {
            Intent intent = new Intent(this, LoginPassActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (clockedIn) {
            Intent locationServiceIntent = new Intent(this, LocationService.class);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(locationServiceIntent);
            } else {
                startForegroundService(locationServiceIntent);
            }
            refreshOrders();
        }
        if (getDeliveryMapApplication().getActionEvent() != null) {
            // The pending event is cleared before it is handled, so it runs only once even if
            // handling starts another activity.
            ActionEvent pendingAction = getDeliveryMapApplication().getActionEvent();
            getDeliveryMapApplication().setActionEvent(null);
            handleAction(pendingAction);
        }
        // The scanner flag is set while the scanner is shown and cleared when it closes. The
        // scanner is therefore reopened after a resume if it was open before.
        if (getDeliveryMapApplication().isScannerOpen()) {
            requestCameraPermission();
        }

    }

    /**
     * Asks for CAMERA through Dexter. If granted, any open scanner is closed first, then a new
     * fragment is shown whose listener closes the scanner or looks up a scanned order number. If
     * denied, only a toast is shown. When a rationale is due, the request continues without
     * showing one.
     */
    private void requestCameraPermission() {
        Dexter.withContext(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (scanShown) {
                            closeScanner();
                        }
                        scanFragment = new BarcodeCaptureFragment(new Listener() {
                            @Override
                            public void onClose() {
                                closeScanner();
                            }

                            @Override
                            public void onBarcodeScanned(String barcode) {
                                // Scanned values are matched against visibleOrders, so the current
                                // filter or search limits what a scan can find.
                                acceptOrderByNumber(barcode);
                            }
                        });
                showScanner(scanFragment);
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(DriverActivity.this, "Access to camera was Denied. Please check your permissions.", Toast.LENGTH_LONG).show();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * The dev panel is shown only when there is dev text and both of its views are in the layout.
     */
    private void showDevString() {
        if (AppUtils.isNotEmpty(getDeliveryMapApplication().getDevText())) {
            TextView devText = findViewById(R.id.driverDevTxt);
            View devView = findViewById(R.id.driverDevView);
            if (devText != null && devView != null) {
                devView.setVisibility(View.VISIBLE);
                devText.setText(getDeliveryMapApplication().getDevText());
            }
        }
    }

    /**
     * Looks only in the currently visible orders and takes the first exact order-number match.
     * getOrderNumber must not be null for any visible order.
     */
    private void acceptOrderByNumber(String barcode) {
        Delivery foundDelivery = null;
        for (Delivery delivery: visibleOrders) {
            if (delivery.getOrderNumber().equals(barcode)) {
                foundDelivery = delivery;
            break;
            }
        }
        // A missing order or one that is no longer NEW only shows a message with the barcode. A
        // NEW order opens as a user action, so the five-minute wait does not apply.
        if (foundDelivery == null) {
            showMessageDialog("Order not found", barcode);
            return;
        } else if (!foundDelivery.getStatus().equals("NEW")) {
            showMessageDialog("Order Already Accepted", barcode);
            return;
        } else {
            openNewOrder(foundDelivery, true, true);
        }
    }

    /**
     * Runs before onResume on each start. It restores the clocked state from the "clocked"
     * preference (default true), draws the matching layout, creates fresh empty lists and shows
     * the empty state through filterOrders(null). Orders arrive later through refreshOrders.
     * Listeners, the footer and the side menu groups are set up again each time.
     */
    @Override

    protected void onStart() {
        super.onStart();
        boolean isClocked = getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("clocked", true);
        clockedIn = isClocked;

        if (isClocked) {
            showClockedInState();
        } else {
            showClockedOutState();
        }

        AppUtils.logMessage("DriverActivity", "Group guid: " + getDeliveryMapApplication().getCurrentGroup().getGuid());
        FontManager.getInstance(this);

        deliveryListView = findViewById(R.id.deliveryList);
        orders = new ArrayList<>();
        visibleOrders = new ArrayList<>();

        filterOrders(null);

        deliveryListView.setEmptyView(findViewById(R.id.empty));

        deliveryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // The position indexes visibleOrders, the same list the adapter was built from.
                Delivery delivery = visibleOrders.get(position);

                // NEW orders open the new-order screen as a user action. Any other status opens
                // the details of that order.
                if (delivery.getStatus().equals("NEW")) {
                    openNewOrder(delivery, true, false);
                } else {
                    getDeliveryMapApplication().setCurrentDelivery(delivery);
                    Intent ii = new Intent(DriverActivity.this, DriverDetailsActivity.class);
                    DriverActivity.this.startActivity(ii);
                    overridePendingTransition(R.anim.activity_transition_left_in, R.anim.activity_transition_left_out);
                }
            }
        });

        findViewById(R.id.headerMenuBtn).setOnClickListener(this);
        findViewById(R.id.logOutRow).setOnClickListener(this);
        findViewById(R.id.clockInRow).setOnClickListener(this);
        findViewById(R.id.clockOutRow).setOnClickListener(this);
        findViewById(R.id.acceptAllRow).setOnClickListener(this);
        findViewById(R.id.statisticsRow).setOnClickListener(this);
        findViewById(R.id.driverLeftMenu).setOnClickListener(this);
        findViewById(R.id.driverLeftTxt).setOnClickListener(this);
        findViewById(R.id.driverConDismiss).setOnClickListener(this);
        findViewById(R.id.driverHeaderTitleLayout).setOnClickListener(this);
        findViewById(R.id.driverDevRow).setVisibility(View.GONE);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Gaining focus enters search mode and losing it leaves search mode, with a re-filter
        // either way.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setSearchMode(hasFocus, false);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every text change re-runs the text search. A non-null string never goes through the
            // OrderFilter path.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterOrders(s.toString());
            }
        });

        setupFooter();
        loadProfileHeader();
    }

    /**
     * Loads the header image, using the user's photo URL when set and a default image on the base
     * URL otherwise. The person icon shows while loading and on error. It then rebuilds the side
     * menu's group list. Tapping any group, even the current one, clocks out and clocks in again
     * for that group.
     */
    public void loadProfileHeader() {

        String imgUrl = getDeliveryMapApplication().getBaseUrl() + "/dssb/assets/images/person_bb.png";
        AppUtils.logLong("DriverActivity", "PhotoUrl = " + getDeliveryMapApplication().getUserSession().getPhotoUrl());
        if (AppUtils.isNotEmpty(getDeliveryMapApplication().getUserSession().getPhotoUrl())) {
            imgUrl = getDeliveryMapApplication().getUserSession().getPhotoUrl();
        }
        AppUtils.logLong("DriverActivity", "imageUrl = " + imgUrl);

        ImageView imageView = findViewById(R.id.headerMenuBtn);
        getDeliveryMapApplication().getImageLoader().get(imgUrl, ImageLoader.getImageListener(imageView,
                R.drawable.ic_person_24dp, R.drawable.ic_person_24dp));

        findViewById(R.id.driverLeftTxt).setVisibility(View.INVISIBLE);
        findViewById(R.id.driverLeftMenu).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.driverLeftMenu)).setImageResource(R.drawable.header_logo);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout sgLayout = findViewById(R.id.sgLayout);
        // The list is emptied before rebuilding, so repeated onStart calls do not duplicate the
        // group rows.
        sgLayout.removeAllViews();

        // Without an inflater, the group list stays empty.
        if (inflater == null) {return;}

        // Rebuilds the group switcher in the side menu. Groups whose type starts with DMR are left
        // out, and the current group is highlighted.
        for (final Group group: getDeliveryMapApplication().getUserSession().getGroups()) {

            if (group.getType().equals("DMRECIPIENT") || group.getType().startsWith("DMR")){continue;}

            View line = inflater.inflate(R.layout.side_group_item, sgLayout, false);

            ((TextView) line.findViewById(R.id.gsiTxt)).setText(group.getName());
            ((TextView) line.findViewById(R.id.gsiTxt)).setTypeface(FontManager.getInstance(this).getRegularTypeface());

            // Groups without an image path show their short name in capitals instead of an image.
            if (!AppUtils.isNotEmpty(group.getImageUrl())) {
                line.findViewById(R.id.gsiShortName).setVisibility(View.VISIBLE);
                line.findViewById(R.id.gsiImage).setVisibility(View.GONE);

                ((TextView) line.findViewById(R.id.gsiShortName))
                        .setText(group.getShortName().toUpperCase());
            } else {
                // The base URL's trailing slash is dropped before the image path is appended.
                // Example: base URL "X/" and path "/g.png" give "X/g.png".
                String groupImageUrl = getDeliveryMapApplication().getBaseUrl().substring(0,
                        getDeliveryMapApplication().getBaseUrl().length() - 1) +
                        group.getImageUrl();

                line.findViewById(R.id.gsiShortName).setVisibility(View.GONE);
                line.findViewById(R.id.gsiImage).setVisibility(View.VISIBLE);
                ((NetworkImageView) line.findViewById(R.id.gsiImage)).setImageUrl(groupImageUrl, getDeliveryMapApplication().getImageLoader());
            }

            // The current group is found by GUID and highlighted; every other row gets a white
            // background.
            if (getDeliveryMapApplication().getCurrentGroup().getGuid().equals(group.getGuid())) {
                line.setBackgroundColor(Color.parseColor("#fdea5d"));
            } else {
                line.setBackgroundColor(Color.WHITE);
            }

            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches group through clockOut(true, group), which clocks in again for the
                    // new group and restarts the activity.
                    clockOut(true, group);
                }
            });

            sgLayout.addView(line);
        }
    }

    public void showConnectionBanner() {
        findViewById(R.id.driverConnection).setVisibility(View.VISIBLE);
    }

    public void hideConnectionBanner() {
        findViewById(R.id.driverConnection).setVisibility(View.GONE);
    }

    @Override
    public void onDisconnected() {
        Log.d("DDA", "OnDisconnect");
        getDeliveryMapApplication().setListDisconnected(true);
        showConnectionBanner();
    }

    @Override
    public void onConnected() {
        Log.d("DA", "OnConnect");
        // The list-disconnected flag is set on disconnect. Orders are therefore refreshed only on
        // the first connect after a disconnect, not on every connect.
        if (getDeliveryMapApplication().isListDisconnected()) {
            getDeliveryMapApplication().setListDisconnected(false);
            Log.d("DDA", "OnConnect 2");
            refreshOrders();
        }
        // The banner is hidden on every connect, even when no refresh was needed.
        hideConnectionBanner();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Asks the server to unassign the courier. The request is keyed by the delivery's group id
     * and by its order number. The progress indicator is hidden whether or not isFailed().
     */
    protected void rejectOrder(final Delivery delivery) {
        // Shows a spinner, sends the unassign request off the UI thread, and hides the spinner on
        // the UI thread afterwards. The list is not refreshed here.
        showLoading(getString(R.string.rejecting));

        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("apikey", "YOUR_API_KEY");
                    // The group GUID comes from the delivery itself, not from the current group.
                    obj.put("groupGUID", delivery.getGroupGuid());
                    obj.put("orderNumber", delivery.getOrderNumber());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiResponse ar = ApiAdapter.sendRequest(getDeliveryMapApplication()
                        .getBaseUrl() + "widgetserver/api/ext_unassign_courier", "POST", obj);

                if (ar.isFailed()) {
                    AppUtils.logMessage("DriverActivity", ar.getStatusCode() + ":" + ar.getStatusMessage() + "\n" + ar.getBody());
                } else {
                    AppUtils.logMessage("DriverActivity", ar.getStatusCode() + ":" + ar.getStatusMessage() + "\n" + ar.getBody());
                }
                // Hiding the spinner changes views, so it is posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        });
    }

}
