/*
 * Drives the settings screen, reached from the sign-in screen's Settings button, under Robolectric
 * and checks what its Save, Cancel and Default buttons do to the "urlPref" entry in the
 * "mainPrefs" preferences. The first test saves the test server's address and proves it took
 * effect by signing in and syncing orders against that server. The second shows that Cancel
 * returns to sign-in with the stored value unchanged, and that Default clears it. Each settings
 * screen is built from the intent the sign-in screen queued, so tests go through openSettings
 * rather than building DebugActivity directly.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.virtuern.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DebugActivityTest extends AppTest {

    /** Opens the settings screen from the sign-in screen's Settings button. */
    private Activity openSettings() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        login.findViewById(R.id.loginDebugBtn).performClick();
        // Builds the screen from the intent the click queued, as a real launch would;
        // getNextStartedActivity also removes that intent from the queue, so later
        // started-activity checks only see newer launches.
        return Robolectric.buildActivity(DebugActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns null when no URL is stored; the Default check relies on exactly that.
     */
    private String urlPref() {
        return app.getSharedPreferences("mainPrefs", 0).getString("urlPref", null);
    }

    @Test
    public void savingTheServersUrlMakesTheAppSignInThere() {
        // Stores a different address first, so the next assertion shows the field opens with the
        // default address rather than with the stored one.
        app.getSharedPreferences("mainPrefs", 0).edit().putString("urlPref", "http://127.0.0.1:1/").commit();
        Activity debug = openSettings();
        EditText url = debug.findViewById(R.id.dbUrlField);
        assertEquals("https://app-server.example/", url.getText().toString());
        url.setText(baseUrl());
        ((CheckBox) debug.findViewById(R.id.dbInfoFrameCb)).setChecked(true);
        ((RadioGroup) debug.findViewById(R.id.dbInfoSelect)).check(R.id.dbOrderRb);
        // Save must both show the toast and write the field's text to "urlPref", as the next two
        // assertions check.
        debug.findViewById(R.id.dbSaveBtn).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(baseUrl(), urlPref());
        // Back from settings must send the driver to the sign-in screen.
        debug.onBackPressed();
        assertEquals(LoginPassActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());

        // Signing in only succeeds if the saved baseUrl() is used: the four orders arrive and the
        // session is valid on that server.
        DriverActivity list = signIn(app).get();
        waitFor(() -> ((ListView) list.findViewById(R.id.deliveryList)).getCount() == 4);
        assertTrue(server.sessionValid(app.getUserSession().getSessionId()));
        list.refreshOrders();
        TextView devText = list.findViewById(R.id.driverDevTxt);
        // The startsWith check fixes only the synced count after refreshOrders and leaves the rest
        // of the debug text free.
        waitFor(() -> devText.getText().toString().startsWith("Orders synced: 4"));
    }

    @Test
    public void defaultResetsTheFormAndTheUrlAndCancelSavesNothing() {
        Activity debug = openSettings();
        EditText url = debug.findViewById(R.id.dbUrlField);
        url.setText("http://127.0.0.1:1/");
        // Cancel must start sign-in and finish the screen, and "urlPref" still equals baseUrl(),
        // so the typed address was discarded.
        debug.findViewById(R.id.dbCancelBtn).performClick();
        assertEquals(LoginPassActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
        assertTrue(debug.isFinishing());
        assertEquals(baseUrl(), urlPref());

        debug = openSettings();
        ((EditText) debug.findViewById(R.id.dbUrlField)).setText("http://127.0.0.1:1/");
        // Saving first gives Default a stored value to clear.
        debug.findViewById(R.id.dbSaveBtn).performClick();
        debug.findViewById(R.id.dbDefaultBtn).performClick();
        assertEquals("https://app-server.example/", ((EditText) debug.findViewById(R.id.dbUrlField)).getText().toString());
        assertEquals(null, urlPref());
        assertEquals("https://server.example/", app.getBaseUrl());
    }
}
