/*
 * The order receiver and the network callback are active only between onResume and onPause.
 * registerReceivers sets a flag that makes a second call a no-op, and onPause unregisters only
 * while that flag is set. Network callbacks are moved onto the UI thread before the subclass hooks
 * run. The progress dialog is created lazily if initBaseViews was not called first, and it is
 * hidden on each pause.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import org.json.JSONException;

/**
 * The screens' base: hands the app's order notifications ("DMOrderNotification") and connectivity
 * changes to the screen's hooks, and holds the progress dialog, side menu and footer navigation.
 */
public abstract class BaseActivity extends FragmentActivity {

    private ProgressDialog progressDialog;
    /**
     * Guards against unregistering twice, because unregistering a receiver that is not registered
     * throws.
     */
    private boolean receiversRegistered;

    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(context, intent);
        }
    };

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // ConnectivityManager calls this on its own thread, hence runOnUiThread.
            runOnUiThread(() -> onConnected());
        }

        @Override
        public void onLost(Network network) {
            runOnUiThread(() -> onDisconnected());
        }
    };

    /** An order notification: extras message=ordersReady, invalidId, clockOut, clockIn, devString. */
    public abstract void onBroadcast(Context context, Intent intent);

    public abstract void onConnected();

    public abstract void onDisconnected();

    public DeliveryMapApplication getDeliveryMapApplication() {
        return (DeliveryMapApplication) getApplication();
    }

    /** Call after setContentView. */
    public void initBaseViews() {
        // Created with an empty message, which showLoading replaces before each show.
        progressDialog = DialogHelper.createProgressDialog(this, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, so only the screen in front reacts to notifications.
        registerReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiversRegistered) {
            unregisterReceiver(orderReceiver);
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            receiversRegistered = false;
        }
        // The dialog is dismissed so it does not stay attached to a paused screen.
        hideLoading();
    }

    public void registerReceivers() {
        if (receiversRegistered) return;
        IntentFilter filter = new IntentFilter("DMOrderNotification");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppUtils.registerAppReceiver(this, orderReceiver, filter);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
        receiversRegistered = true;
    }

    public void showLoading(String message) {
        if (progressDialog == null) initBaseViews();
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Sets the new status on the app's copy of the order, so the screens show it before the next
     * sync.
     */
    public void updateOrderStatus(String status, String reason, int deliveryId) throws JSONException {
        // Before the first sync there are no deliveries, so nothing changes.
        if (getDeliveryMapApplication().getDeliveries() == null) return;
        for (Delivery d : getDeliveryMapApplication().getDeliveries()) {
            // Every delivery with a matching id gets the status, and deliveries are matched by id
            // only.
            if (d.getId() == deliveryId) d.setStatus(status);
        }
    }

    public void openSideMenu() {
        View menu = findViewById(R.id.sideMenu);
        if (menu != null) menu.setVisibility(View.VISIBLE);
    }

    public void closeMenus() {
        View menu = findViewById(R.id.sideMenu);
        if (menu != null) menu.setVisibility(View.GONE);
    }

    public void showListScreen() {
        Intent intent = new Intent(this, DriverActivity.class);
        // If DriverActivity is already in the back stack, the activities above it are closed and
        // the existing instance receives the intent instead of a new one. This screen then
        // finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void showMapScreen() {
        // The map and stats screens open on top, and this screen stays below them.
        startActivity(new Intent(this, RouteMapActivity.class));
    }

    public void showStatsScreen() {
        startActivity(new Intent(this, StatsActivity.class));
    }
}
