package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginPassActivityTest extends AppTest {

    @Test
    public void signingInOpensTheOrderListWithTheDriversOrders() {
        DriverActivity list = signIn(app).get();

        assertTrue(app.getSharedPreferences("mainPrefs", 0).getBoolean("logged", false));
        assertEquals("3f2a9c1e-5b7d-4e21-9a0c-6d8e1f4b2a71", app.getCurrentGroup().getName());
        waitFor(() -> ((ListView) list.findViewById(R.id.deliveryList)).getCount() > 0);
        ListView rows = list.findViewById(R.id.deliveryList);
        for (Delivery d : app.getDeliveries()) {
            assertTrue(server.order(d.getId()).get("courierId").equals(7L));
        }
        assertEquals(4, rows.getCount());
    }

    @Test
    public void aSignedInDriverGoesStraightToTheList() {
        signIn(app);
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        assertEquals(DriverActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsShowAMessageAndSendNothing() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        typeSignIn(login, "driver1", "");
        assertEquals(login.getString(R.string.loginEmptyFields),
                ((TextView) login.findViewById(R.id.loginMessage)).getText().toString());
        assertNull(app.getRouteState());
    }

    @Test
    public void aRefusedSignInShowsTheServersError() {
        Activity login = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        typeSignIn(login, "driver1", "wrong");
        TextView message = login.findViewById(R.id.loginMessage);
        waitFor(() -> message.getText().toString().equals("Invalid user name or password"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("mainPrefs", 0).getBoolean("logged", false));
    }
}
