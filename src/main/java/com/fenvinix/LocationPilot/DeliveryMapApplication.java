/*
 * Keeps the signed-in session, the current group and its deliveries, the last location and
 * history, the order filter, the photo upload queue and the developer settings in memory, so
 * screens and the location service read and change one shared copy. onCreate restores the saved
 * parts from storage. The session, group, filter and debug-settings setters write the new value
 * back to storage at once, while the delivery list, the flags and the captured photo live only in
 * memory. Network calls go through one lazily built Volley queue, which the image loader also
 * uses.
 */
package com.fenvinix.LocationPilot;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.CustomJsonRequest;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.model.ActionEvent;
import com.fenvinix.LocationPilot.model.DebugSettings;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.LocationHistory;
import com.fenvinix.LocationPilot.model.OrderFilter;
import com.fenvinix.LocationPilot.model.PhotoQueue;
import com.fenvinix.LocationPilot.model.PhotoUpload;
import com.fenvinix.LocationPilot.model.UserSession;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The application: holds the signed-in session and the state the screens and the location
 * service share.
 */
public class DeliveryMapApplication extends Application {

    /**
     * The server base used whenever mainPrefs holds no urlPref.
     */
    public static final String DEFAULT_URL = "https://server.example/";
    /** This device's key, sent with every request; emptied on log out. */
    public static String deviceId = "";

    private UserSession userSession;
    private Group currentGroup;
    /**
     * Null until setGroupJson parses an order JSON or setDeliveries is called.
     */
    private ArrayList<Delivery> deliveries;
    private JSONObject groupJson;
    private Delivery currentDelivery;
    private Delivery nextDelivery;
    private long lastUpdateTime;
    /**
     * Built on first use by getRequestQueue, then reused for every request and for the image
     * loader.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Location lastLocation;
    private LocationHistory locationHistory;
    private OrderFilter orderFilter;
    private PhotoQueue uploadQueue;
    private DebugSettings debugSettings;
    /**
     * Set to null by scheduleDiagnostics(false).
     */
    private String devText;
    private boolean scannerOpen;
    private boolean listDisconnected;
    private boolean disconnected;
    private ActionEvent actionEvent;
    private Bitmap capturedPhoto;
    /**
     * Ids of orders already shown to the driver. The set is kept only in memory and only grows.
     * findNextDelivery skips these ids.
     */
    private final Set<Integer> seenIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so deviceId is filled before anything can send a request.
        loadDeviceKey();
        userSession = UserSession.load(this);
        // Restores the session_id cookie that Volley requests carry, so a saved session keeps
        // working after a restart.
        if (userSession != null) CustomJsonRequest.sessionId = userSession.getSessionId();
        currentGroup = Group.load(this);
        locationHistory = LocationHistory.load(this);
        // Falls back to an empty history when nothing was saved.
        if (locationHistory == null) locationHistory = new LocationHistory();
        orderFilter = OrderFilter.load(this);
        if (orderFilter == null) {
            // no saved filter: all orders
            orderFilter = new OrderFilter();
            orderFilter.setMainType(100);
            orderFilter.setSubType(200);
        }
        uploadQueue = PhotoQueue.load(this);
        // Falls back to an empty queue when nothing was saved.
        if (uploadQueue == null) uploadQueue = new PhotoQueue();
        // the developer frames saved by DebugActivity
        SharedPreferences dev = getSharedPreferences("devPrefs", MODE_PRIVATE);
        // Reads the URL and the two frame flags from devPrefs, and fills the remaining arguments
        // with false and null. This URL comes from devPrefs, while getBaseUrl reads the urlPref
        // key in mainPrefs.
        debugSettings = new DebugSettings(dev.getString("urlPref", null), false, false,
                dev.getBoolean("devInfoFrame", false), dev.getBoolean("devGeoFrame", false), null);
    }

    public String getBaseUrl() {
        // setDebugSettings writes mainPrefs urlPref and resetDevPrefs removes it, so each call
        // returns the latest value.
        return getSharedPreferences("mainPrefs", MODE_PRIVATE).getString("urlPref", DEFAULT_URL);
    }

    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of failing when the package lookup throws.
            return "";
        }
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // LruCache counts entries by default, so this keeps at most 20 bitmaps and evicts the
            // least recently used one. The cache is in memory only.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    /** Keeps the session and saves it, or forgets it when null. */
    public void setUserSession(UserSession session) {
        userSession = session;
        // Copies the id into the static cookie field that CustomJsonRequest sends, so a null
        // session sends an empty session_id.
        CustomJsonRequest.sessionId = session == null ? "" : session.getSessionId();
        if (session == null) UserSession.clearSaved(this);
        else session.save(this);
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }

    public void setCurrentGroup(Group group) {
        currentGroup = group;
        // Expects a non-null group, since it is saved straight away.
        group.save(this);
    }

    /** Saves the delivery on screen, or clears the saved one when null. */
    public void saveDelivery(Delivery delivery) {
        if (delivery == null) Delivery.clearSaved(this);
        else delivery.save(this);
    }

    public ArrayList<Delivery> getDeliveries() {
        return deliveries;
    }

    public void setDeliveries(ArrayList<Delivery> deliveries) {
        this.deliveries = deliveries;
    }

    public JSONObject getGroupJson() {
        return groupJson;
    }

    /** Keeps the group's order JSON and the deliveries read from it, so local changes show at once. */
    public void setGroupJson(JSONObject groupJson) {
        this.groupJson = groupJson;
        try {
            // Only a non-null JSON is parsed. If parsing throws, the error is logged and the old
            // delivery list stays, even though groupJson already holds the new object.
            if (groupJson != null) deliveries = DeliveryUtils.parseOrders(groupJson, userSession);
        } catch (Exception e) {
            AppUtils.logMessage("DeliveryMapApplication", "bad group json: " + e);
        }
    }

    public Delivery getCurrentDelivery() {
        return currentDelivery;
    }

    public void setCurrentDelivery(Delivery currentDelivery) {
        this.currentDelivery = currentDelivery;
    }

    public Delivery getNextDelivery() {
        return nextDelivery;
    }

    public void setNextDelivery(Delivery nextDelivery) {
        this.nextDelivery = nextDelivery;
    }

    /** The first NEW order of the list that the driver has not been shown yet, or null. */
    public Delivery findNextDelivery() {
        if (deliveries != null) {
            for (Delivery d : deliveries) {
                // Calling equals on the literal avoids a null-pointer error when an order has no
                // status.
                if ("NEW".equals(d.getStatus()) && !seenIds.contains(d.getId())) return d;
            }
        }
        return null;
    }

    public void addSeenIds(List<Integer> ids) {
        // The set ignores duplicates, so adding an id twice does no harm.
        seenIds.addAll(ids);
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public LocationHistory getLocationHistory() {
        return locationHistory;
    }

    public OrderFilter getOrderFilter() {
        return orderFilter;
    }

    public void setOrderFilter(OrderFilter filter) {
        orderFilter = filter;
        // Expects a non-null filter, since it is saved straight away.
        filter.save(this);
    }

    public PhotoQueue getUploadQueue() {
        return uploadQueue;
    }

    public void addPhotoUpload(PhotoUpload photo) {
        uploadQueue.addPhoto(this, photo);
    }

    public void removePhotoUpload(PhotoUpload photo) {
        uploadQueue.removePhoto(this, photo);
    }

    public DebugSettings getDebugSettings() {
        return debugSettings;
    }

    /** Takes the settings DebugActivity saved; their server URL is the one every request uses. */
    public void setDebugSettings(DebugSettings settings) {
        debugSettings = settings;
        // apply writes asynchronously, but SharedPreferences updates its in-memory copy at once,
        // so the next getBaseUrl call already sees the new URL.
        getSharedPreferences("mainPrefs", MODE_PRIVATE).edit().putString("urlPref", settings.getServerUrl()).apply();
    }

    public void resetDevPrefs() {
        // commit clears the developer frames synchronously, before the URL is removed.
        getSharedPreferences("devPrefs", MODE_PRIVATE).edit().clear().commit();
        // With urlPref gone, getBaseUrl falls back to DEFAULT_URL.
        getSharedPreferences("mainPrefs", MODE_PRIVATE).edit().remove("urlPref").apply();
        debugSettings = new DebugSettings();
    }

    /** The developer text shown on the screens when the dev frame is on. */
    public String getDevText() {
        return devText;
    }

    public void setDevText(String devText) {
        this.devText = devText;
    }

    /** The location service writes its diagnostics to the developer text; false starts it afresh. */
    public void scheduleDiagnostics(boolean keep) {
        // Passing true leaves the text as it is.
        if (!keep) devText = null;
    }

    public boolean isScannerOpen() {
        return scannerOpen;
    }

    public void setScannerOpen(boolean scannerOpen) {
        this.scannerOpen = scannerOpen;
    }

    public boolean isListDisconnected() {
        return listDisconnected;
    }

    public void setListDisconnected(boolean listDisconnected) {
        this.listDisconnected = listDisconnected;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    /** The action another screen hands to the order list, carried out when the list resumes. */
    public ActionEvent getActionEvent() {
        return actionEvent;
    }

    public void setActionEvent(ActionEvent actionEvent) {
        this.actionEvent = actionEvent;
    }

    public Bitmap getCapturedPhoto() {
        return capturedPhoto;
    }

    public void setCapturedPhoto(Bitmap capturedPhoto) {
        this.capturedPhoto = capturedPhoto;
    }

    /** Reads this device's key from mainPrefs, or makes one when a log out has cleared it. */
    public void loadDeviceKey() {
        SharedPreferences prefs = getSharedPreferences("mainPrefs", MODE_PRIVATE);
        // The fresh UUID is used only when no key is saved yet.
        deviceId = prefs.getString("deviceKey", UUID.randomUUID().toString());
        // Writes the key back, so later calls return the same key until the preference is cleared.
        prefs.edit().putString("deviceKey", deviceId).apply();
    }

    public void setDeviceId(String key) {
        deviceId = key;
    }
}
