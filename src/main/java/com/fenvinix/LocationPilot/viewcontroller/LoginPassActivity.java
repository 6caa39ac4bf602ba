/*
 * If the "logged" flag in "mainPrefs" is set and the app already holds a session, the form is
 * skipped. Otherwise signIn checks both fields, disables the button and calls ApiClient.signIn on
 * a background thread. handleSignIn then runs on the UI thread: it parses the reply into a
 * UserSession with its groups, stores it on the app, picks the current group, sets the flag and
 * opens DriverActivity after the location permission request.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiClient;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.UserSession;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The launcher: signs the driver in, keeps the session and its groups, then opens the order list. */
public class LoginPassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions are needed. A set flag while the app holds no session shows the form
        // again.
        if (getSharedPreferences("mainPrefs", MODE_PRIVATE).getBoolean("logged", false)
                && ((DeliveryMapApplication) getApplication()).getUserSession() != null) {
            openOrderList();
            return;
        }
        setContentView(R.layout.login_activity);
        findViewById(R.id.loginSignInBtn).setOnClickListener(v -> signIn());
        findViewById(R.id.loginDebugBtn).setOnClickListener(v -> {
            startActivity(new Intent(this, DebugActivity.class));
            finish();
        });
    }

    private void signIn() {
        // The user name is trimmed, but the password is taken exactly as typed, so its spaces
        // count.
        final String user = ((EditText) findViewById(R.id.loginUserField)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.loginPassField)).getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.loginEmptyFields));
            return;
        }
        // Disabled to stop a second request while one is running. The first line of handleSignIn
        // re-enables it on every outcome.
        findViewById(R.id.loginSignInBtn).setEnabled(false);
        showMessage(getString(R.string.loginSigningIn));
        final DeliveryMapApplication app = (DeliveryMapApplication) getApplication();
        app.loadDeviceKey();
        AppUtils.runInBackground(() -> {
            ApiResponse response;
            try {
                response = ApiClient.signIn(app, user, password);
            } catch (JSONException e) {
                // A JSONException while building the request becomes a failed response, so
                // handleSignIn shows a failure message instead of the thread dying.
                response = new ApiResponse();
                response.setFailed(true);
            }
            final ApiResponse result = response;
            runOnUiThread(() -> handleSignIn(app, result));
        });
    }

    private void handleSignIn(DeliveryMapApplication app, ApiResponse response) {
        findViewById(R.id.loginSignInBtn).setEnabled(true);
        try {
            // The body is parsed before the failure check so an error reply's "apiError" text can
            // be shown. Without that field, the generic loginFailed text appears.
            JSONObject json = new JSONObject(response.getBody());
            if (response.isFailed()) {
                showMessage(json.optString("apiError", getString(R.string.loginFailed)));
                return;
            }
            UserSession session = new UserSession();
            // getString, getInt and getJSONArray throw when a field is missing. That lands in the
            // catch below with the generic message, and nothing is stored on the app.
            session.setSessionId(json.getString("sessionId"));
            session.setUserGuid(json.getString("userGuid"));
            session.setUserId(json.getInt("userId"));
            session.setPhotoUrl(AppUtils.optStr(json, "photoUrl"));
            ArrayList<Group> groups = new ArrayList<>();
            JSONArray ga = json.getJSONArray("groups");
            for (int i = 0; i < ga.length(); i++) {
                JSONObject g = ga.getJSONObject(i);
                Group group = new Group();
                group.setGuid(g.getString("guid"));
                group.setName(g.getString("name"));
                group.setType(g.getString("type"));
                // imagePath and shortName are optional and go through optStr, unlike the required
                // guid, name and type.
                group.setImageUrl(AppUtils.optStr(g, "imagePath"));
                group.setShortName(AppUtils.optStr(g, "shortName"));
                groups.add(group);
            }
            session.setGroups(groups);
            app.setUserSession(session);
            for (Group group : groups) {
                // The first group whose type does not start with "DMR" becomes current. Example:
                // types "DMR1" then "X" picks "X". If every type starts with "DMR", no current
                // group is set here.
                if (!group.getType().startsWith("DMR")) {
                    app.setCurrentGroup(group);
                    break;
                }
            }
            // The flag is written only after the session is on the app, which is what onCreate's
            // skip check relies on.
            getSharedPreferences("mainPrefs", MODE_PRIVATE).edit().putBoolean("logged", true).apply();
            openOrderList();
        } catch (JSONException e) {
            showMessage(getString(R.string.loginFailed));
        }
    }

    /** Asks for the location the list's tracking needs; the list opens either way. */
    private void openOrderList() {
        // Dexter asks for fine location. A grant and a denial both lead to startOrderList.
        Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        startOrderList();
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        startOrderList();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // The request goes on without showing a rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void startOrderList() {
        Intent list = new Intent(this, DriverActivity.class);
        // The login screen finishes right after, so going back from the list does not return to
        // it.
        list.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(list);
        finish();
    }

    private void showMessage(String message) {
        ((TextView) findViewById(R.id.loginMessage)).setText(message);
    }
}
