/*
 * onCreate registers the broadcast receiver, starts a new history path, syncs orders and asks the
 * GPS provider for fixes. onStartCommand keeps the service in the foreground with a notification.
 * Order fetches run on a background thread and post their result to mainHandler. Because the
 * location updates are also bound to the main looper, handleOrders and onLocationChanged both
 * change the app's state on the main thread. onDestroy undoes the receiver and the location
 * updates.
 */
package com.fenvinix.LocationPilot.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.DeliveryState;
import com.fenvinix.LocationPilot.adapter.ApiClient;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Runs while the driver is clocked in: records locations into the app and its LocationHistory,
 * syncs the group's orders when it starts and on each "DMGeofence" broadcast, reports them with
 * "ordersReady", and stops on the "instruction" = "STOP" broadcast.
 */
public class LocationService extends Service implements LocationListener {

    private static final String CHANNEL = "location";
    /**
     * Bound to the main looper so that results from background fetches come back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is tested first. Any other intent the filter lets through stops the
            // service only if its "instruction" extra is exactly "STOP".
            if ("DMGeofence".equals(intent.getAction())) {
                syncOrders();
            } else if ("STOP".equals(intent.getStringExtra("instruction"))) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("DMGeofence");
        filter.addAction("instruction");
        // An intent matches only if the filter lists every category the intent carries, so senders
        // that add CATEGORY_DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppUtils.registerAppReceiver(this, receiver, filter);
        // each start of tracking draws apart from the last stretch, and brings the orders at once
        app().getLocationHistory().startNewPath(this);
        syncOrders();
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without the permission the service still runs and syncs orders, but it gets no
            // fixes.
            AppUtils.logMessage("LocationService", "no location permission: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel. Creating one that already exists does not
            // duplicate it, so repeated starts are harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Location", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        }
        // The fixed id 1 means each later start replaces the same notification.
        startForeground(1, builder.setContentTitle("Clocked in")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).build());
        // The system recreates the service after a kill. The intent here is unused, so a null
        // restart intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both registrations are removed before teardown, so no broadcast or fix reaches a
        // destroyed service.
        unregisterReceiver(receiver);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private DeliveryMapApplication app() {
        return (DeliveryMapApplication) getApplication();
    }

    /** Fetches the current group's orders off the main thread and hands them to the app. */
    private void syncOrders() {
        final DeliveryMapApplication app = app();
        // Before sign-in, or while no current group is set, nothing is fetched.
        if (app.getUserSession() == null || app.getCurrentGroup() == null) return;
        // The group id is read on the main thread before the fetch, so the request keeps this
        // group even if the current group changes meanwhile.
        final String groupGuid = app.getCurrentGroup().getGuid();
        AppUtils.runInBackground(() -> {
            ApiResponse response = ApiClient.getOrders(app, groupGuid);
            mainHandler.post(() -> handleOrders(response));
        });
    }

    private void handleOrders(ApiResponse response) {
        // 401 is checked before isFailed, so an expired session is broadcast as invalid instead of
        // only being logged.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            DeliveryUtils.broadcastInvalidSession(this);
            return;
        }
        if (response.isFailed()) {
            AppUtils.logMessage("LocationService", "order sync failed: " + response.getStatusMessage());
            return;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            // A reply without "status" is treated as "OK".
            DeliveryState.statusMessage = json.optString("status", "OK");
            // the app reads this driver's deliveries from the group's order JSON
            app().setGroupJson(json);
            if (app().getDebugSettings().isInfoFrameOn()) {
                // the screens show the developer text with each order notification
                app().setDevText("Orders synced: " + (app().getDeliveries() == null ? 0 : app().getDeliveries().size()) + " at " + AppUtils.formatTimeOfDay(new Date()));
            }
            Intent ready = new Intent("DMOrderNotification");
            ready.addCategory(Intent.CATEGORY_DEFAULT);
            ready.putExtra("message", "ordersReady");
            // Sent only after setGroupJson, so screens that receive "ordersReady" read the updated
            // deliveries.
            sendBroadcast(ready);
        } catch (Exception e) {
            // A reply that cannot be parsed sends no broadcast, so screens keep the orders they
            // already have.
            AppUtils.logMessage("LocationService", "bad order list: " + e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        app().setLastLocation(location);
        if (app().getDebugSettings().isGeoFrameOn()) {
            // Example text: "52.1, 4.3 ±8.0 m", with accuracy in meters.
            app().setDevText(location.getLatitude() + ", " + location.getLongitude() + " ±" + location.getAccuracy() + " m");
        }
        // Accuracy is in meters and speed in meters per second, as Location reports them.
        app().getLocationHistory().addPoint(new LatLng(location.getLatitude(), location.getLongitude()),
                location.getAccuracy(), location.getSpeed(), this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
