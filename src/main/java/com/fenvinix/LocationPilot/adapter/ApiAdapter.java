/*
 * Sends blocking HTTP requests to the server. sendRequest sends a JSON body. The three upload
 * methods share upload(), which scales a bitmap, compresses it to JPEG and puts all of the image's
 * metadata in the query string. Every call ends in send(), which catches I/O errors and reports
 * all outcomes through an ApiResponse carrying the status, message, body and a failed flag.
 */
package com.fenvinix.LocationPilot.adapter;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.model.ApiResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Blocking HTTP calls to the server; run them off the main thread. */
public class ApiAdapter {

    /** Uploaded pictures are scaled to this size on their longer side. */
    private static final int UPLOAD_SIZE = 1024;

    public static ApiResponse sendRequest(String url, String method, JSONObject body) {
        // A null body sends the request with no body and no Content-Type.
        return send(url, method, "application/json",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static ApiResponse uploadPod(DeliveryMapApplication app, Bitmap bitmap, int deliveryId,
                                       long timestamp, Location location) {
        // Proof of delivery adds no extra query parameters.
        return upload(app, bitmap, deliveryId, "pod", timestamp, location, "");
    }

    public static ApiResponse uploadPhotoId(DeliveryMapApplication app, Bitmap bitmap, int photoId,
                                           int deliveryId, long timestamp, Location location) {
        return upload(app, bitmap, deliveryId, "photoId", timestamp, location, "&imageId=" + photoId);
    }

    public static ApiResponse uploadSignature(DeliveryMapApplication app, Bitmap bitmap, String signerName,
                                              String relationship, int signatureId, int deliveryId,
                                              long timestamp, Location location) {
        // The signer name and relationship are URL-encoded because they are free text placed in
        // the query.
        return upload(app, bitmap, deliveryId, "signature", timestamp, location, "&imageId=" + signatureId
                + "&signerName=" + Uri.encode(signerName) + "&relationship=" + Uri.encode(relationship));
    }

    private static ApiResponse upload(DeliveryMapApplication app, Bitmap bitmap, int deliveryId, String type,
                                      long timestamp, Location location, String extra) {
        // rotation 4 scales without turning the picture
        Bitmap scaled = BitmapScaler.scaleBitmap(bitmap, Math.min(UPLOAD_SIZE,
                Math.max(bitmap.getWidth(), bitmap.getHeight())), 4);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 85. The compressed bytes become the POST body.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // Everything except the picture goes in the query string, and the session id is
        // URL-encoded there.
        String url = app.getBaseUrl() + "widgetserver/apiDM/image_upload?deliveryId=" + deliveryId
                + "&type=" + type + "&sessionId=" + Uri.encode(app.getUserSession().getSessionId())
                + "&timestamp=" + timestamp + extra;
        // Latitude and longitude are added only when a location is known.
        if (location != null) url += "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
        return send(url, "POST", "image/jpeg", jpeg.toByteArray());
    }

    private static ApiResponse send(String url, String method, String contentType, byte[] body) {
        ApiResponse response = new ApiResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The connection may take 15 s to open, and each read may wait 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Output is turned on, and the Content-Type set, only when there is a body to write.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            response.setStatusCode(code);
            response.setStatusMessage(connection.getResponseMessage());
            // For a status of 400 or above the body comes from the error stream, which can be
            // null. That case gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.setBody(in == null ? "" : readAll(in));
            // Any status below 400, including 3xx, counts as success.
            response.setFailed(code >= 400);
            connection.disconnect();
        } catch (IOException e) {
            // On an I/O error nothing is thrown. The response gets the exception's message and is
            // marked failed, and its status code is not set here.
            AppUtils.logMessage("ApiAdapter", method + " " + url + " failed: " + e);
            response.setStatusMessage(e.getMessage());
            response.setFailed(true);
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        // The body is decoded as UTF-8 whatever charset the server names.
        return out.toString("UTF-8");
    }
}
