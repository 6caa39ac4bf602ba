/*
 * Tests the sign-in screen, using the signIn and typeSignIn helpers and the test server from
 * AppTest. A full sign-in must store the logged flag and the current group and list the driver's
 * four orders. The location permission is requested through Dexter's own activity, and a denial
 * still leads to the list. A driver already signed in skips the form. Empty or refused credentials
 * keep the driver on the form with a message and store nothing.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LoginPassActivityTest extends AppTest {

    @Test
    public void signingInOpensTheOrderListWithTheDriversOrders() {
        DriverActivity list = signIn(app).get();

        // Sign-in must store the logged flag and the current group's GUID, and every listed order
        // must belong to courier 7 on the server.
        assertTrue(app.getSharedPreferences("mainPrefs", 0).getBoolean("logged", false));
        assertEquals("3f2a9c1e-5b7d-4e21-9a0c-6d8e1f4b2a71", app.getCurrentGroup().getGuid());
        waitFor(() -> ((ListView) list.findViewById(R.id.deliveryList)).getCount() > 0);
        ListView rows = list.findViewById(R.id.deliveryList);
        for (Delivery d : app.getDeliveries()) {
            assertTrue(server.order(d.getId()).get("courierId").equals(7L));
        }
        assertEquals(4, rows.getCount());
    }

    @Test
    public void signingInAsksForTheLocationAndADenialStillOpensTheList() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        typeSignIn(login, "driver1", "secret1");
        // Dexter asks for permissions from its own activity, which is built from the queued intent
        // so the request can be checked and denied.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity ask = Robolectric.buildActivity(DexterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Denying fine location must still let sign-in go on to the order list.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DriverActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInDriverGoesStraightToTheList() {
        // After signIn, a new sign-in screen must forward to the list at once and finish itself.
        signIn(app);
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        assertEquals(DriverActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsShowAMessageAndSendNothing() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        // An empty password shows the empty-fields message, and no session is created.
        typeSignIn(login, "driver1", "");
        assertEquals(login.getString(R.string.loginEmptyFields),
                ((TextView) login.findViewById(R.id.loginMessage)).getText().toString());
        assertNull(app.getUserSession());
    }

    @Test
    public void aRefusedSignInShowsTheServersError() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        // The server's error text is shown as sent; nothing is started, and the logged flag stays
        // false.
        typeSignIn(login, "driver1", "wrong");
        TextView message = login.findViewById(R.id.loginMessage);
        waitFor(() -> message.getText().toString().equals("Invalid user name or password"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("mainPrefs", 0).getBoolean("logged", false));
    }
}
