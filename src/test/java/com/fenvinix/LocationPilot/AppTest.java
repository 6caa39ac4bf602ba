package com.fenvinix.LocationPilot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenvinix.LocationPilot.server.BackendServer;
import com.fenvinix.LocationPilot.task.LocationService;
import com.fenvinix.LocationPilot.viewcontroller.DriverActivity;
import com.fenvinix.LocationPilot.viewcontroller.LoginPassActivity;
import com.fenvinix.virtuern.R;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app against the backend stand-in, started fresh from its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    protected DeliveryMapApplication app;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0, Paths.get("stubs/com/fenvinix/LocationPilot/server/seed.json"));
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mainPrefs", 0).edit().putString("urlPref", baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String baseUrl() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Types the credentials on the sign-in screen and taps sign in. */
    public static void typeSignIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginUserField)).setText(user);
        ((EditText) login.findViewById(R.id.loginPassField)).setText(password);
        login.findViewById(R.id.loginSignInBtn).performClick();
    }

    /** The location service the list started last, created as the system would. */
    public static ServiceController<LocationService> service;

    public static void startService(DeliveryMapApplication app) {
        service = Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Signs the seed driver in as a user would, allowing the location, and opens the order list it
     * leads to, with the location service the list starts; returns once its sync reached the list.
     */
    public static ActivityController<DriverActivity> signIn(DeliveryMapApplication app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        typeSignIn(login, "driver1", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent list = shadowOf(login).getNextStartedActivity();
        ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class, list).setup();
        startService(app);
        waitFor(() -> app.getDeliveries() != null);
        return controller;
    }
}
