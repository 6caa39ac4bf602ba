/*
 * One Robolectric test of the route map. It marks 5105 DELIVERED, signs in, records two location
 * points with move(), and opens the map from the list's footer. It then checks the route line, the
 * marker icons, the camera's fit, how new points are followed, the my-location button, the map
 * options, the stats link, and how a group entry hands an action back to the list.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static com.fenvinix.LocationPilot.task.LocationServiceTest.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.virtuern.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class RouteMapActivityTest extends AppTest {

    @Test
    public void drawsTodaysRouteAndTheDeliveriesFollowsNewPointsAndHandsMenuActionsToTheList() {
        server.order(5105).put("status", "DELIVERED");
        DriverActivity list = signIn(app).get();
        move(39.7400, -104.99, 10, 0);
        move(39.7410, -104.99, 10, 5);
        list.findViewById(R.id.driverFooterMap).performClick();
        RouteMapActivity activity = Robolectric.buildActivity(RouteMapActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The map arrives asynchronously. Waiting until the zoom exceeds 2 lets the camera's fit
        // around the markers finish first.
        waitFor(() -> activity.map != null && activity.map.getCameraPosition().zoom > 2);
        GoogleMap map = activity.map;

        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(new LatLng(39.7400, -104.99), new LatLng(39.7410, -104.99)), map.getPolylines().get(0).getPoints());
        int[] icons = new int[5];   // the start, then 5101, 5102, 5103 outstanding and 5105 delivered
        for (int i = 0; i < 5; i++) icons[i] = map.getMarkers().get(i).getIcon().getResourceId();
        int red = R.drawable.map_marker_red_centered;
        // The markers come in order: a start flag, then red for outstanding orders and gray for
        // delivered ones.
        assertTrue(Arrays.equals(new int[]{R.drawable.map_marker_start_flag_centered, red, red, red, R.drawable.map_marker_gray_centered}, icons));
        float zoom = map.getCameraPosition().zoom;   // fitted around the markers: centred on them
        // The fitted camera is centred on the markers.
        assertEquals(39.7277, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-104.9611, map.getCameraPosition().target.longitude, 1e-9);

        // A point recorded while the map is open extends the same line to three points.
        move(39.7420, -104.99, 10, 5);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        activity.findViewById(R.id.rm_myloc_btn).performClick();
        // My location moves the camera to the newest point and keeps the fitted zoom.
        assertEquals(new LatLng(39.7420, -104.99), map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.rm_options_btn).performClick();
        activity.findViewById(R.id.rmMenuTypeSat).performClick();
        activity.findViewById(R.id.rm_traffic_check).performClick();
        // Map type 2 is GoogleMap's satellite type, chosen through the options menu, and the
        // checkbox turns on traffic.
        assertEquals(2, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        activity.findViewById(R.id.rmFooterStats).performClick();
        assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) activity.findViewById(R.id.sgLayout)).getChildAt(1).performClick();
        assertEquals(2, app.getActionEvent().getType());
        assertEquals("8c41d7b2-0e6f-4a93-b5c8-2f7e9d1a3c64", app.getActionEvent().getGroup().getGuid());
        assertEquals(DriverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
