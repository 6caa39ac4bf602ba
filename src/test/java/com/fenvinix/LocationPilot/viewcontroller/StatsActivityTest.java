/*
 * One Robolectric test of the stats screen. It posts two status updates straight to the server,
 * marks the driver available since 2h 15m ago, and records a route with move(). It then opens
 * stats from the list's footer and checks order counts, time, distance and speeds.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static com.fenvinix.LocationPilot.task.LocationServiceTest.move;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.virtuern.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsActivityTest extends AppTest {

    /** A status update made at the given place and time, as the app sends it. */
    private void statusUpdate(int id, String status, double lat, long time) throws Exception {
        // Sends the same POST body the app sends: the order, the new status, and a trigger holding
        // the place and time it was crossed.
        ApiAdapter.sendRequest(baseUrl() + "widgetserver/apiDM/order_status_update", "POST", new JSONObject()
                .put("deliveryId", id).put("status", status)
                .put("trigger", new JSONObject().put("lat", lat).put("lng", -104.99).put("timeCrossed", time)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOrderCountsAndTodaysFiguresFromTheServerAndTheRoute() throws Exception {
        long now = System.currentTimeMillis();
        statusUpdate(5103, "ENROUTE", 39.740, now - 120_000);
        statusUpdate(5105, "DELIVERED", 39.749, now - 60_000);     // 1 km in a minute: 17 m/s
        DriverActivity list = signIn(app).get();
        server.availability().put("available", true);
        server.availability().put("since", now - 135 * 60_000);      // clocked in 2h 15m ago
        move(39.74, -104.99, 10, 10);
        move(39.76, -104.99, 10, 12);                                // 2.22 km, more than the server's 1

        list.findViewById(R.id.driverFooterStats).performClick();
        Activity stats = Robolectric.buildActivity(StatsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The figures load asynchronously, so the test waits for the elapsed time before reading
        // them.
        waitFor(() -> text(stats, R.id.statsTimeElapsedVal).equals("2h 15m"));

        // The four orders are 5101 and 5102 NEW, 5103 ENROUTE after its update, and 5105
        // DELIVERED.
        assertEquals("4", text(stats, R.id.statsTotalOrdersVal));
        assertEquals("2", text(stats, R.id.statsNewOrdersVal));
        assertEquals("1", text(stats, R.id.statsEnrouteOrdersVal));
        assertEquals("1", text(stats, R.id.statsCompleteOrdersVal));
        // 0.02 degrees of latitude is about 2.22 km, or 1.38 miles. The route's distance is shown
        // rather than the server's 1 km.
        assertEquals("1.38 miles", text(stats, R.id.statsMilesTraveledVal));
        assertEquals("24.2 mph", text(stats, R.id.statsAverageSpeedVal));
        assertEquals("37.4 mph", text(stats, R.id.statsTopSpeedVal));
    }
}
