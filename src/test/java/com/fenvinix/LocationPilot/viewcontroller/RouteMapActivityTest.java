package com.fenvinix.LocationPilot.viewcontroller;

import static com.fenvinix.LocationPilot.task.LocationServiceTest.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.virtuern.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteMapActivityTest extends AppTest {

    private RouteMapActivity openMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriverActivity list = signIn(app).get();
        move(39.7400, -104.9900, 10, 0);
        move(39.7410, -104.9900, 10, 5);
        list.findViewById(R.id.driverFooterMap).performClick();
        RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> map.map != null && !map.map.getMarkers().isEmpty() && map.map.getCameraPosition().zoom > 2);
        return map;
    }

    @Test
    public void drawsTodaysRouteAndTheDeliveriesAndFollowsNewPoints() {
        server.order(5105).put("status", "DELIVERED");
        RouteMapActivity activity = openMap();
        GoogleMap map = activity.map;

        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(new LatLng(39.7400, -104.99), new LatLng(39.7410, -104.99)), map.getPolylines().get(0).getPoints());
        List<Integer> icons = new ArrayList<>();
        for (Marker m : map.getMarkers()) icons.add(m.getIcon().getResourceId());
        Collections.sort(icons);
        List<Integer> expected = Arrays.asList(R.drawable.map_marker_start_flag_centered, R.drawable.map_marker_gray_centered,
                R.drawable.map_marker_red_centered, R.drawable.map_marker_red_centered, R.drawable.map_marker_red_centered);
        Collections.sort(expected);
        assertEquals(expected, icons);
        CameraPosition fit = map.getCameraPosition();
        for (Marker m : map.getMarkers()) {   // every marker within the view fitted around them
            assertTrue(Math.abs(m.getPosition().latitude - fit.target.latitude) < 0.1);
            assertTrue(Math.abs(m.getPosition().longitude - fit.target.longitude) < 0.1);
        }

        move(39.7420, -104.9900, 10, 5);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        activity.findViewById(R.id.rm_myloc_btn).performClick();
        assertEquals(new LatLng(39.7420, -104.99), map.getCameraPosition().target);
        assertEquals(fit.zoom, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void theMenusSwitchTheMapAndHandTheirActionsToTheList() {
        RouteMapActivity activity = openMap();
        GoogleMap map = activity.map;
        activity.findViewById(R.id.rm_options_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rmMenuParent).getVisibility());
        activity.findViewById(R.id.rmMenuTypeSat).performClick();
        activity.findViewById(R.id.rm_traffic_check).performClick();
        assertEquals(2, map.getMapType());
        assertTrue(map.isTrafficEnabled());

        activity.findViewById(R.id.rmFooterStats).performClick();
        assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ViewGroup groups = activity.findViewById(R.id.sgLayout);
        groups.getChildAt(1).performClick();
        assertEquals(2, app.getActionEvent().getRetryCount());
        assertEquals("8c41d7b2-0e6f-4a93-b5c8-2f7e9d1a3c64", app.getActionEvent().getDelayMs().getName());
        assertEquals(DriverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.clockOutRow).performClick();
        assertEquals(1, app.getActionEvent().getRetryCount());
    }
}
