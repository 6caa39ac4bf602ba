/*
 * Builds the JSON bodies for sign-in, order sync and user stats, and posts each one through
 * ApiAdapter.sendRequest to a path under the base URL. The order and stats calls share a body made
 * of the session id, the group GUID and the device key, so they need a signed-in session.
 */
package com.fenvinix.LocationPilot.adapter;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.model.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/** The server calls the app makes outside the screens: sign-in, order sync and user stats. */
public class ApiClient {

    /**
     * Sends the credentials together with the device key. A JSONException from building the body
     * goes to the caller.
     */
    public static ApiResponse signIn(DeliveryMapApplication app, String userName, String password) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("userName", userName);
        body.put("password", password);
        body.put("deviceId", DeliveryMapApplication.deviceId);
        return ApiAdapter.sendRequest(app.getBaseUrl() + "dssb/api/login", "POST", body);
    }

    /** The orders of a group, for every courier; DeliveryUtils.parseOrders keeps this driver's. */
    public static ApiResponse getOrders(DeliveryMapApplication app, String groupGuid) {
        return ApiAdapter.sendRequest(app.getBaseUrl() + "widgetserver/apiDM/orders", "POST", sessionBody(app, groupGuid));
    }

    public static ApiResponse getUserStats(DeliveryMapApplication app, String groupGuid) {
        // Posts the same session body as getOrders, to the stats path.
        return ApiAdapter.sendRequest(app.getBaseUrl() + "widgetserver/apiDM/user_stats", "POST", sessionBody(app, groupGuid));
    }

    /**
     * Callers must have a signed-in session, since its id is read here.
     */
    private static JSONObject sessionBody(DeliveryMapApplication app, String groupGuid) {
        JSONObject body = new JSONObject();
        try {
            body.put("sessionId", app.getUserSession().getSessionId());
            body.put("groupGUID", groupGuid);
            body.put("deviceId", DeliveryMapApplication.deviceId);
        } catch (JSONException e) {
            // Rethrown unchecked so that getOrders and getUserStats do not have to declare
            // JSONException.
            throw new IllegalStateException(e);
        }
        return body;
    }
}
