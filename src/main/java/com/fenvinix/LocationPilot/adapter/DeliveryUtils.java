/*
 * Turns server order JSON into Delivery objects, builds the device telemetry sent with posts,
 * manages session teardown and app-version prompts, and supplies the geometry and status helpers
 * that screens use for groups of deliveries. The parse path runs parseOrders into parseOrder,
 * which fills a Delivery with its Address, one pickup waypoint, parts and notes. State shared
 * across calls lives outside the class: DeliveryState's statusMessage, statusOk and lastSync drive
 * checkAppVersion, and clearSession wipes both the preferences and the application's cached
 * objects. Order statuses move between names, numeric codes and display labels through
 * statusToCode, codeToStatus and statusLabel, which statusAfter and nextStatusLabel build on.
 */
package com.fenvinix.LocationPilot.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.DeliveryState;
import com.fenvinix.LocationPilot.model.Address;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.ItemStore;
import com.fenvinix.LocationPilot.model.OrderFilter;
import com.fenvinix.LocationPilot.model.OrderInfo;
import com.fenvinix.LocationPilot.model.Part;
import com.fenvinix.LocationPilot.model.UserSession;
import com.fenvinix.LocationPilot.viewcontroller.LoginPassActivity;
import com.fenvinix.virtuern.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; holds no fields, so the only state these methods share is what they read
 * and write in DeliveryState, SharedPreferences and the DeliveryMapApplication instance.
 */
public class DeliveryUtils
{

    /**
     * Loads a delivery from a json object
     * @param jObj - the order as received from the server
     * @return a newly created delivery object
     */
    public static Delivery parseOrder( JSONObject jObj) throws ParseException, JSONException
    {


        // Precondition: "deliveryAddress", "deliveryLocation" and a "wayPoints" array whose first
        // entry has "location" and "area.guid" must all be present, because get* calls throw
        // JSONException when they are missing, and that exception aborts the whole parse.
        JSONObject da = jObj.getJSONObject( "deliveryAddress" );
        JSONArray wp = jObj.getJSONArray( "wayPoints" );

        Delivery d = new Delivery();
        Address a = new Address();
        ArrayList<Address> wayPoints = new ArrayList<Address>();

        String startTime = AppUtils.optStr( jObj,"deliveryStartTime" );

        // The start time is read as UTC, first with a full date and time; a ParseException is only
        // printed, so the time-only pattern below gets a second try.
        SimpleDateFormat dFormat = new SimpleDateFormat( "MM/dd/yy h:mm a", Locale.US );
        dFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
        	date = dFormat.parse( startTime );
        } catch (ParseException e) {
        	e.printStackTrace();
        }
        // The fallback parse is not caught, so a start time matching neither pattern throws
        // ParseException to the caller. A time-only value such as "2:30 PM" keeps
        // SimpleDateFormat's epoch date for the missing fields.
        if (date == null ) {
        	dFormat = new SimpleDateFormat( "h:mm a", Locale.US );
        	dFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	date = dFormat.parse( startTime );
        }

        d.setStartDate( date );
        // This format is reused at the end of the method to render timeText in the device's own
        // zone, so "2:30 PM" parsed as UTC appears as "9:30 AM" on a device five hours behind UTC.
        dFormat = new SimpleDateFormat( "h:mm a", Locale.US );
        dFormat.setTimeZone(TimeZone.getDefault());

        Location loc = new Location( "" );
        loc.setLatitude( jObj.getJSONObject( "deliveryLocation" ).optDouble( "lat", 0.0 ) );
        loc.setLongitude( jObj.getJSONObject( "deliveryLocation" ).optDouble( "lng", 0.0 ) );

        Location pickupLoc = new Location( "" );
        pickupLoc.setLatitude( wp.getJSONObject( 0 ).getJSONObject( "location" ).optDouble( "lat", 0.0 ) );
        pickupLoc.setLongitude( wp.getJSONObject( 0 ).getJSONObject( "location" ).optDouble( "lng", 0.0 ) );

        d.setAreaGuid(wp.getJSONObject( 0 ).getJSONObject("area").getString("guid"));

        // radii are kept in meters, convert when the order uses feet
        if (AppUtils.optStrOr(jObj, "units", "METERS").equals("FEET")) {
            // convert feet to meters
            int originR = jObj.optInt("originRadius", 328);
            // Feet defaults are chosen so they round to the meter defaults below: 328 * 0.3048 =
            // 99.97 rounds to 100, and 5280 * 0.3048 = 1609.34 rounds to 1609.
            int approachingR = jObj.optInt("approachingRadius", 5280);
            int destinationR = jObj.optInt("destinationRadius", 328);
            d.setOriginRadius( Math.round(originR * 0.3048f) );
            d.setApproachingRadius( Math.round(approachingR * 0.3048f) );
            d.setDestinationRadius( Math.round(destinationR * 0.3048f) );
        } else {
            // With no "units" key, or any value other than "FEET", radii are taken as meters
            // without conversion.
            d.setOriginRadius( jObj.optInt( "originRadius", 100 ) );
            d.setApproachingRadius( jObj.optInt( "approachingRadius", 1609 ) );
            d.setDestinationRadius( jObj.optInt( "destinationRadius", 100 ) );
        }

        // get image references
        if (jObj.has("images")) {
            JSONObject imgs = jObj.getJSONObject("images");
            d.setSignature( AppUtils.optStr(imgs, "signature") );
            // Both image arrays are optional; a missing "pod" adds no images and an empty
            // "photoId" leaves the photo URL unset.
            JSONArray pods = imgs.optJSONArray("pod");
            JSONArray pids = imgs.optJSONArray("photoId");
            if (pods != null) {
                for (int i = 0; i < pods.length(); i++) {
                    d.addPodImage( pods.getString(i) );
                }
            }
            if (pids != null && pids.length() > 0) {
                // only the first photo id is used
                d.setPhotoIdUrl( pids.optString(0) );
            }
        }
        // get extension data if it exists
        JSONObject xtn = jObj.optJSONObject("extension");
        if (xtn != null) {
            // Extension times are epoch milliseconds. Each is set only when its key exists, so an
            // absent key keeps whatever the Delivery held before rather than a zero date.
            if (xtn.has("deliveryStartTime")) {
                d.setStartTime(new Date(xtn.optLong("deliveryStartTime")));
            }
            if (xtn.has("deliveryEndTime")) {
                d.setEndTime(new Date(xtn.optLong("deliveryEndTime")));
            }
            d.setShipper( AppUtils.optStr(xtn, "shipper"));

            if (xtn.has("deliveryInstructions")) {
                d.setInstructions( AppUtils.optStr( xtn, "deliveryInstructions"));
            }
            // check order type
            if (xtn.has("orderType")) {
                // The comparison ignores case; any value other than pickup or return leaves the
                // order type untouched.
                String ot = xtn.optString("orderType", "delivery");
                if (ot.toLowerCase().equals("pickup")) {
                    d.setOrderType(3001);
                } else if (ot.toLowerCase().equals("return")) {
                    d.setOrderType(3002);
                }
            }
            d.setSignatureRequired( xtn.optBoolean("signatureRequired", false ));
            d.setPhotoIdRequired( xtn.optBoolean("photoIdRequired", false ));
            d.setIdNumberRequired( xtn.optBoolean("idNumberRequired", false ));
            d.setDriverAlerts( AppUtils.optStr(xtn, "driverAlerts") );
            d.setIdNumber( AppUtils.optStr(xtn, "idNumber") );
        }
        // optional
        d.setId( jObj.optInt( "id" ) );
        // Uses the device-zone format from above, not the UTC one that parsed the start time.
        d.setTimeText( dFormat.format(date));
        d.setStatus( AppUtils.optStrOr(jObj, "status", "DELIVERED") );
        // optional
        d.setCourierName( AppUtils.optStr( jObj, "courierName" ) );
        d.setCourierPhone( AppUtils.optStr( jObj, "courierPhone" ) );
        d.setCourierPhotoUrl( AppUtils.optStr(jObj, "courierPhotoURL") );
        d.setGeofence( jObj.optBoolean("geofence", true ) );
        // optional
        d.setCourierStatusLabel( AppUtils.optStrOr(jObj, "courierStatusLabel", "") );
        d.setRecipientStatusLabel( AppUtils.optStrOr(jObj, "recipientStatusLabel", "") );

        d.setOrderNumber( AppUtils.optStr( jObj, "orderNumber" ) );
        // A missing "acceptedStamp" yields optLong's 0, which becomes a Date at the epoch rather
        // than null.
        d.setAcceptedTime(new Date(jObj.optLong("acceptedStamp")));
		d.setHomePhone(AppUtils.optStr(jObj, "homePhone"));

        d.setOrderStatusReason(AppUtils.optStr(jObj, "orderStatusReason"));
        d.setRejectionReason(AppUtils.optStr(jObj, "reasonForRejection"));

        a.setLine1( AppUtils.optStr( da, "line1" ) );
        a.setLine2( AppUtils.optStr( da, "line2" ) );
        a.setCity( AppUtils.optStr( da, "city" ) );
        a.setRegion( AppUtils.optStr( da, "region" ) );
        a.setPostalCode( AppUtils.optStr( da, "postalCode" ) );
        // The recipient's phone and name come from the order root, not from the "deliveryAddress"
        // object like the other address fields.
        a.setPhone(AppUtils.optStr(jObj, "recipientPhone"));
        a.setName( AppUtils.optStr(jObj, "recipientName") );
        a.setLocation( loc );


        // Only the first waypoint is turned into a pickup Address; any further entries in the
        // array are ignored.
        if (wp.length() > 0 )
        {
            Address b = new Address();
            JSONObject pickup = wp.getJSONObject( 0 );
            b.setName( AppUtils.optStr( pickup, "name" ) );
            b.setPhone( AppUtils.optStr( pickup, "phone" ) );
            b.setLine1( AppUtils.optStr(pickup, "line1" ) );
            b.setLine2( AppUtils.optStr( pickup, "line2" ) );
            b.setCity( AppUtils.optStr( pickup, "city" ) );
            b.setRegion( AppUtils.optStr( pickup, "region" ) );
            b.setPostalCode( AppUtils.optStr( pickup, "postalCode" ) );
            b.setLocation( pickupLoc );
            wayPoints.add( b );
        }

        d.setDeliveryAddress( a );
        d.setWayPoints(wayPoints);

        // get parts list if any
        JSONArray pa = jObj.optJSONArray( "parts" );
        if (pa != null) {
            for (int i = 0; i < pa.length(); i++) {
                JSONObject po = pa.optJSONObject( i );
                if (po != null) {
                    Part p = new Part();
                    p.setReferenceNumber(po.optString("referenceNumber"));
                    p.setAssetId( po.optString( "assetId" ) );
                    p.setSerialNumber( po.optString( "serialNumber" ) );
                    p.setDescription( po.optString( "description" ) );
                    p.setStatus( po.optString( "status" ) );
                    // hasQuantity records whether the key was sent, so a missing quantity (stored
                    // as -1.0) can be told apart from a real value.
                    p.setHasQuantity( po.has("quantity") );
                    p.setQuantity( po.optDouble( "quantity", -1.0d ) );
                    p.setDeliveryId(String.valueOf(d.getId()));
                    d.addPart( p );
                }
            }
        }
        // get notes if any
        JSONArray na = jObj.optJSONArray( "driverNotes" );
        if (na != null) {
            for (int i = 0; i < na.length(); i++) {
                JSONObject no = na.optJSONObject( i );
                if (no != null) {
                    // optString returns an empty string for a missing "note", so entries without
                    // text still add an empty note; non-object entries are skipped by the null
                    // check above.
                    String note = no.optString( "note" );
                    if (note != null) d.addDriverNote( note );
                }
            }
        }
        return d;
    }

    /**
     * Parses the "orders" array and keeps only the orders of the session's courier
     * @param jObj - the response holding the orders
     * @param session - the current user session
     * @return the parsed deliveries of this courier
     */
    public static ArrayList<Delivery> parseOrders(JSONObject jObj, UserSession session) throws ParseException, JSONException
    {
        // Every order is parsed before its courier is checked, so a malformed order belonging to
        // another courier still throws and aborts the whole list.
        ArrayList<Delivery> orders = new ArrayList<>();
        JSONArray ja = jObj.getJSONArray( "orders" );
        for (int i = 0; i < ja.length(); i++) {
            Delivery d = parseOrder( ja.getJSONObject( i ) );
            // "courierId" is required (getInt throws without it); only orders whose courier
            // matches the session's user id are kept, in their server order.
            if (ja.getJSONObject( i ).getInt( "courierId" ) == session.getUserId()) {
                orders.add( d );
            }
        }
        return orders;
    }

    /**
     * Add standard device telemetry to a json object for posting
     * @param jsonObj - the object the telemetry is added to
     * @return the same object
     */
    public static JSONObject addDeviceInfo(Context ctx, JSONObject jsonObj) throws JSONException
    {

        // Puts keys into the caller's object in place and returns that same instance, so the call
        // can be chained into a post body.
        TelephonyManager tman = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String version = ((DeliveryMapApplication) ctx.getApplicationContext()).getAppVersionName();

        jsonObj.put("osVersion", Build.VERSION.RELEASE);

        jsonObj.put("appVersion", version);
        jsonObj.put("platformType", "Android");
        jsonObj.put("deviceType", Build.MODEL);

        jsonObj.put("batteryLevel", AppUtils.getBatteryLevel(ctx));
        jsonObj.put("batteryState", AppUtils.getBatteryState(ctx));

        // If reading the carrier throws SecurityException, the two signal keys after it are
        // skipped as well, and the object is posted without any of the three.
        try {
            jsonObj.put("carrier", tman.getNetworkOperatorName());
            jsonObj.put("signalStrength", AppUtils.getSignalStrength(ctx));
            jsonObj.put("signalDbm", AppUtils.getSignalDbm(ctx));
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        String langTag = "en-US";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            langTag = Locale.getDefault().toLanguageTag();
        } else {
            langTag = Locale.getDefault().toString().replace( "_", "-" );
        }
        // Only the bare language code, such as "en", is sent as the locale.
        jsonObj.put("locale", Locale.getDefault().getLanguage());
        return jsonObj;
    }

    /**
     * Session data is cleared before the login screen starts, so the new activity cannot see stale
     * credentials.
     */
    public static void restartToLogin( Context ctx ) {
        // clear app preferences from storage
        clearSession(ctx);

        Intent i = new Intent(ctx, LoginPassActivity.class);
        // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK removes the
        // existing back stack so Back cannot return to logged-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ctx.startActivity(i);
    }

    /**
     * Clears the session, then notifies any receiver registered for the "DMOrderNotification"
     * action, with the invalidId extra set to true, so it can react to the lost session.
     */
    public static void broadcastInvalidSession(Context ctx) {

        clearSession(ctx);
        Intent intent = new Intent();
        intent.setAction("DMOrderNotification");
        intent.putExtra("invalidId", true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.sendBroadcast(intent);
    }

    /**
     * Dial a phone number
     * @param phoneNo - is an string like "555-555-0100"
     */
    public static void dialPhone(String phoneNo, Context ctx){
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission; without it the
        // SecurityException is only printed and no call is made.
        Intent phoneIntent = new Intent( Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse("tel:" + phoneNo));
        try{
            ctx.startActivity(phoneIntent);
        }
        catch(SecurityException e){
            e.printStackTrace();
        }
    }
    /**
     * Check the version status reported by the server
     *
     * @return false if the app version is incompatible, true otherwise
     */
    public static boolean checkAppVersion(Context ctx) {

        // Precondition: DeliveryState.statusMessage and statusOk must be non-null, since equals is
        // called on both. statusOk remembers the last status acted on, so each prompt fires only
        // when the status changes.
        Date now = null;

        String vCode = DeliveryState.statusMessage;

        if (vCode.equals("BETTER_VERSION")) {

            // The toast shows once per switch into this status, and clearing lastSync makes a
            // later NEW_FEATURE status treat its reminder timer as unset.
            if (!DeliveryState.statusOk.equals("BETTER_VERSION")) {
                DeliveryState.statusOk = "BETTER_VERSION";
                Toast t = Toast.makeText(ctx, ctx.getString(R.string.versionToast), Toast.LENGTH_LONG);
                t.show();
                DeliveryState.lastSync = null; // reset
            }

            return true;

        } else if (vCode.equals("NEW_FEATURE")) {

            if (!DeliveryState.statusOk.equals("NEW_FEATURE")) {
                // new display
                DeliveryState.statusOk = "NEW_FEATURE";
                // lastSync doubles as the time of the last version reminder; it is set when the
                // dialog first shows.
                DeliveryState.lastSync = new Date();
                showVersionDialog(ctx);

            } else {
                now = new Date();
                if (DeliveryState.lastSync != null) {
                    // 5 * 24 * 60 * 60000 = 432,000,000 ms, which still fits in an int, so the
                    // constant does not overflow before the long comparison.
                    long dif = now.getTime() - DeliveryState.lastSync.getTime();
                    // remind again after five days
                    if (dif > (5 * 24 * 60 * 60000)) {
                        DeliveryState.lastSync = now;
                        showVersionDialog(ctx);
                    }
                } else {
                    DeliveryState.lastSync = now;
                    showVersionDialog(ctx);
                }
            }
            return true;

        } else if (vCode.equals("OK")) {

            DeliveryState.statusOk = "OK";
            return true;

        } else if (vCode.equals("INCOMPATIBLE")) {

            DeliveryState.statusOk = "INCOMPATIBLE";
            return false;
        }

        // Any unrecognised status returns true and leaves statusOk unchanged.
        return true;
    }

    /**
     * Reads the server URL before clearing so a custom server survives logout.
     */
    public static void clearSession(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences( "mainPrefs", Context.MODE_PRIVATE );
        String baseUrlPref = prefs.getString("urlPref", DeliveryMapApplication.DEFAULT_URL);
        // SharedPreferences.Editor applies clear() before any puts in the same commit, whatever
        // the call order, so the urlPref written below is kept.
        SharedPreferences.Editor editor = prefs.edit();
        // and clear user session first
        editor.clear();
        // and clear cached session from disk
        UserSession.clearSaved(ctx);
        OrderFilter.clearSaved(ctx);
        Group.clearSaved(ctx);
        Delivery.clearSaved(ctx);
        // and map state
        DeliveryMapApplication dma = ((DeliveryMapApplication)ctx.getApplicationContext());
        dma.getLocationHistory().clearSaved(ctx);
        // Dropping the in-memory session together with the saved copies keeps the two from
        // disagreeing after logout.
        dma.setUserSession(null);
        // and cache
        dma.getUploadQueue().clearSaved( ctx );

        // and keep a non-default server url
        if (!baseUrlPref.equals(DeliveryMapApplication.DEFAULT_URL)) editor.putString("urlPref", baseUrlPref);
        // apply() writes asynchronously; the in-memory preferences change at once.
        editor.apply();
    }

    /**
     * Codes order the delivery lifecycle; null and unknown names map to 7, the same code as
     * DELIVERED, so they rank between AT_LOCATION and CANCELLED.
     */
    public static int statusToCode( String status ) {

        if (status != null) {
            switch (status) {
                case "NEW":
                    return 1;
                case "ACCEPTED":
                    return 2;
                case "WAITING":
                    return 3;
                case "ENROUTE":
                    return 4;
                case "APPROACHING":
                    return 5;
                case "AT_LOCATION":
                    return 6;
                case "CANCELLED":
                    return 8;
                case "REJECTED":
                    return 9;
                case "UNDELIVERABLE":
                    return 10;
                default:
                    return 7;
            }
        } else {
            return 7;
        }
    }

    /**
     * Inverse of statusToCode for codes 1 to 10; every other code falls back to "DELIVERED".
     */
    public static String codeToStatus( int code ) {

        switch (code) {
            case 1:
                return "NEW";
            case 2:
                return "ACCEPTED";
            case 3:
                return "WAITING";
            case 4:
                return "ENROUTE";
            case 5:
                return "APPROACHING";
            case 6:
                return "AT_LOCATION";
            case 7:
                return "DELIVERED";
            case 8:
                return "CANCELLED";
            case 9:
                return "REJECTED";
            case 10:
                return "UNDELIVERABLE";
            default:
                return "DELIVERED";
        }
    }

    /**
     * Null or unrecognised statuses, including "DELIVERED" itself, are shown as "Delivered".
     */
    public static String statusLabel( String status ) {

        if (status != null) {
            switch (status) {
                case "NEW":
                    return "New";
                case "APPROACHING":
                    return "Approaching";
                case "AT_LOCATION":
                    return "At Location";
                case "CANCELLED":
                    return "Cancelled";
                case "ENROUTE":
                    return "En Route";
                case "ACCEPTED":
                    return "Accepted";
                case "WAITING":
                    return "Waiting";
                case "REJECTED":
                    return "Rejected";
                case "UNDELIVERABLE":
                    return "Undeliverable";
                default:
                    return "Delivered";
            }
        } else {
            return "Delivered";
        }
    }

    /**
     * True only when a's code is strictly greater, so equal statuses return false; for example
     * statusAfter("ENROUTE", "ACCEPTED") compares 4 > 2 and returns true.
     */
    public static boolean statusAfter( String a, String b  ) {

        int ia = statusToCode(a);
        int ib = statusToCode(b);

        if (ia > ib) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a location event for posting
     * @param locType - the event type
     * @param timeCrossed - the time the event happened
     */
    public static JSONObject buildLocationEvent(Context ctx, String locType, long timeCrossed, double lat, double lng) throws JSONException {

        // timeCrossed is stored exactly as passed, with no unit conversion.
        JSONObject locEvent = new JSONObject();

        DeliveryMapApplication dma = (DeliveryMapApplication)ctx.getApplicationContext();

        locEvent.put("lat", lat);
        locEvent.put("lng", lng);
        locEvent.put("type", locType);
        locEvent.put("timeCrossed",timeCrossed);

        return locEvent;
    }

    /**
     * ctx must be able to host a window, such as an Activity, for the dialog to show. The negative
     * button only dismisses.
     */
    public static void showVersionDialog(final Context ctx) {
        new AlertDialog.Builder( ctx )
                .setTitle( ctx.getString(R.string.versionDialogTitle) )
                .setMessage( ctx.getString(R.string.versionDialogMessage) )
                .setPositiveButton( ctx.getString(R.string.versionDialogPositiveBtn), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppStore( ctx );
                    }
                })
                .setNegativeButton( ctx.getString(R.string.versionDialogNegativeBtn), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // continue
                    }
                }).show();
    }

    /**
     * Plain arithmetic mean of latitudes and longitudes: points (10, 20) and (12, 24) give (11,
     * 22). An empty list returns a Location left at its default coordinates.
     */
    public static Location centroid( List<Location> locList ) {

        double n = locList.size();
        double lat = 0.0;
        double lng = 0.0;

        for (Location l : locList) {
            lat += l.getLatitude();
            lng += l.getLongitude();
        }

        Location c = new Location("");
        if (n != 0) {
            c.setLatitude(lat / n);
            c.setLongitude(lng / n);
        }
        return c;
    }

    /**
     * Each delivery must have a destination with a location, or the loop fails on a null.
     */
    public static Location deliveryCentroid( List<Delivery> deliveries) {

        List<Location> locations = new ArrayList<>();
        for (Delivery d: deliveries) {
            locations.add(d.getDestination().getLocation());
        }
        return DeliveryUtils.centroid(locations);
    }

    /**
     * Returns the distance in meters from loc to the farthest delivery destination.
     */
    public static double maxDistanceToDeliveries(List<Delivery> deliveries, Location loc) {
        List<Location> locations = new ArrayList<>();
        for (Delivery d: deliveries) {
            locations.add(d.getDestination().getLocation());
        }
        return DeliveryUtils.maxDistance(locations, loc);
    }

    /**
     * distanceTo gives meters; an empty list returns 0.0.
     */
    public static double maxDistance(List<Location> locations, Location loc) {

        double max = 0.0;

        for (Location l: locations) {
            if (l.distanceTo(loc) > max) max = l.distanceTo(loc);
        }
        return max;
    }

    /**
     * Uses only the first pickup of each delivery, so every delivery needs at least one pickup.
     */
    public static Location pickupCentroid( List<Delivery> deliveries) {

        List<Location> locations = new ArrayList<>();
        for (Delivery d: deliveries) {
            locations.add(d.getPickups().get(0).getLocation());
        }
        return DeliveryUtils.centroid(locations);
    }

    /**
     * Same as maxDistanceToDeliveries but measured to each delivery's first pickup.
     */
    public static double maxDistanceToPickups(List<Delivery> deliveries, Location loc) {
        List<Location> locations = new ArrayList<>();
        for (Delivery d: deliveries) {
            locations.add(d.getPickups().get(0).getLocation());
        }
        return DeliveryUtils.maxDistance(locations, loc);
    }

    /**
     * Example: line1 "L1", empty line2, city "C", region "R", postal "P" gives "L1\nC, R P". Null
     * parts are concatenated as the text "null".
     */
    public static String formatAddress(Address a) {
        String ft = null;
        String line1 = a.getLine1();
        if (AppUtils.isNotEmpty(a.getLine2())) {
            // add line 2
            line1 = line1 + "\n" + a.getLine2();
        }
        ft = line1 + "\n" + a.getCity() + ", " + a.getRegion() + " " + a.getPostalCode();
		AppUtils.logMessage("DMUtil","AddressFormat: "+ ft);
		String trimmed = ft.trim();
        // With all parts empty the string is "\n, ", which trims to "," and is shown as "N/A".
        if(trimmed.isEmpty() || trimmed.equals(",")) ft = "N/A";
        return ft;
    }

    /**
     * Carries the same telemetry as addDeviceInfo in OrderInfo setters: OS release in address,
     * platform in phone, model in notes, battery level and state in priority and sequence, carrier
     * and signal readings in orderId, packages and quantity, and the language in signature.
     */
    public static OrderInfo buildDeviceInfo(Context ctx){

       OrderInfo orderInfo = new OrderInfo();

        TelephonyManager tman = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String version = ((DeliveryMapApplication) ctx.getApplicationContext()).getAppVersionName();

        orderInfo.setAddress(Build.VERSION.RELEASE);
        orderInfo.setCustomerName("2.0.49");
        orderInfo.setPhone("Android");
        orderInfo.setNotes(Build.MODEL);


        orderInfo.setPriority(AppUtils.getBatteryLevel(ctx));
        orderInfo.setSequence(AppUtils.getBatteryState(ctx));

        // A SecurityException here skips the signal values too, leaving those OrderInfo fields at
        // their defaults.
        try {
            orderInfo.setOrderId(tman.getNetworkOperatorName());
            orderInfo.setPackages(AppUtils.getSignalStrength(ctx));
            orderInfo.setQuantity(AppUtils.getSignalDbm(ctx));
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        String langTag = "en-US";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            langTag = Locale.getDefault().toLanguageTag();
        } else {
            langTag = Locale.getDefault().toString().replace( "_", "-" );
        }
        orderInfo.setSignature(Locale.getDefault().getLanguage());
        return orderInfo;
    }

    public static void openInMaps(Address address, Context ctx) {
        String source = null;

        String line1 = address.getLine1();
        // With no city the query is "line1, postal"; otherwise "line1, city region, postal".
        if (address.getCity() != null && !address.getCity().isEmpty()) {

            line1 = line1 + ", " + address.getCity();
            line1 = line1 + " " + address.getRegion();
        }
        source = line1 + ", " + address.getPostalCode();

        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?hl=en&q=" +
                android.net.Uri.encode(source));
        AppUtils.logMessage("DriverActivity","Map url: http://maps.google.com/maps?hl=en&q=" +
                source );

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pins the intent to the Google Maps app, so startActivity throws
        // ActivityNotFoundException when that app is not installed.
        mapIntent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");

        ctx.startActivity(mapIntent);
    }

    /**
     * Steps one code forward: "NEW" (1) becomes 2 and gives "Accepted", while "AT_LOCATION" (6)
     * becomes 7 and gives "Delivered".
     */
    public static String nextStatusLabel(String status) {
        int nc = statusToCode(status) + 1;
        return statusLabel(codeToStatus(nc));
    }

    /**
     * Needs a current group and a user session on dma. An empty body is treated as an empty
     * object, so a successful call with no body stores an empty stat set.
     */
    public static void fetchUserStats(DeliveryMapApplication dma) {

        ApiResponse resp = ApiClient.getUserStats(dma, dma.getCurrentGroup().getGuid() );

        try {
            JSONObject jObj = new JSONObject();
            if (AppUtils.isNotEmpty(resp.getBody())) jObj = new JSONObject(resp.getBody() );
            if (!resp.isFailed()){
                Log.d("UserStats", "StatResponse:\n" + jObj.toString(2));
                ItemStore statStore = new ItemStore();
                Iterator<String> keys = jObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    ItemStore.Item s = statStore.createItem();
                    // Only keys whose values are JSON objects become stats; the item created for
                    // other values is never added.
                    if (jObj.get( k ) instanceof JSONObject) {
                        // add stat to store
                        JSONObject so = (JSONObject)jObj.get( k );

                        s.setKey(k);
                        s.setKilometersDriven( so.optInt("kilometersDriven") );
                        s.setClockInTime( so.optInt("clockInHours") );
                        s.setOrdersNew( so.optInt("ordersNew") );
                        s.setOrdersRejected( so.optInt("ordersRejected"));
                        s.setOrdersAccepted( so.optInt("ordersAccepted") );
                        s.setOrdersActive( so.optInt("ordersActive") );
                        s.setOrdersDelivered( so.optInt("ordersDelivered") );
                        s.setOrdersCanceled( so.optInt("ordersCanceled") );
                        s.setOrdersCompleted( so.optInt("ordersCompleted") );
                        s.setTopSpeed( so.optInt("topSpeed") );

                        statStore.addItem( s );
                    }
                }
                // The stats are attached to the existing session object, which is then set again
                // on the application.
                UserSession session = dma.getUserSession();
                session.setStats(statStore);
                dma.setUserSession( session );

            } else {
                Log.d("UserStats", "Error StatResponse:\n" + jObj.toString(2));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests toTest's destination against every delivery's destination using withinRadius.
     */
    public static boolean withinDeliveryRadius(List<Delivery> deliveries, Delivery toTest,
                                    int approachingRadius, int originRadius) {
        List<Location> locs = new ArrayList<>();

        for( Delivery d: deliveries) {
            locs.add(d.getDestination().getLocation());
        }
        return withinRadius(locs, toTest.getDestination().getLocation(),
                approachingRadius, originRadius );
    }

    /**
     * Same test on the first pickup of each delivery, so every delivery, toTest included, needs at
     * least one pickup.
     */
    public static boolean withinPickupRadius(List<Delivery> deliveries, Delivery toTest,
                                    int approachingRadius, int originRadius) {
        List<Location> locs = new ArrayList<>();

        for( Delivery d: deliveries) {
            locs.add(d.getPickups().get(0).getLocation());
        }
        return withinRadius(locs, toTest.getPickups().get(0).getLocation(),
                approachingRadius, originRadius );
    }

    /**
     * True only when some location is within approachingRadius and none is at or beyond
     * originRadius. With origin 100 and approaching 1609, distances 50 and 80 give true; 50 and
     * 150 give false. An empty list gives false.
     */
    public static boolean withinRadius(List<Location> deliveryLocations, Location testLocation,
                                    int approachingRadius, int originRadius) {
        boolean hasOutside = false;
        boolean hasInside = false;

        for( Location l: deliveryLocations) {

            if (l.distanceTo( testLocation ) <= approachingRadius) hasInside = true;
            // all must be inside for true
            if (l.distanceTo( testLocation ) >= originRadius) hasOutside = true;
        }

        if (hasInside && !hasOutside) return true;
        else return false;
    }
}
