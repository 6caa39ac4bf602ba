package com.fenvinix.LocationPilot.adapter;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A JSON request that carries the signed-in session as the session_id cookie. */
public class CustomJsonRequest extends JsonObjectRequest {

    /** The signed-in session's id, set by the application. */
    public static String sessionId = "";

    public CustomJsonRequest(int method, String url, JSONObject body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "session_id=" + sessionId);
        return headers;
    }
}
