/*
 * Tests the LocationHistory fix filters and the route's day rollover. shouldSample and
 * isMovementValid are probed at the edges of their thresholds. addPoint is tested on a fresh
 * history and on one saved the day before. That saved history is rebuilt through Gson with its
 * startDate field rewritten, so the test depends on the class's field name and Gson layout.
 */
package com.fenvinix.LocationPilot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {

    private final LatLng a = new LatLng(39.7400, -104.99), b = new LatLng(39.7401, -104.99);   // 11 m apart

    @Test
    public void aFirstFixIsKeptWhenAccurateAndSlowOrEverySixthOneAndAMoveWhenPlausible() {
        LocationHistory h = new LocationHistory();
        assertTrue(h.shouldSample(10, 5));
        assertFalse(h.shouldSample(10, 31));
        // Four refusals and then an acceptance for identical inputs show that shouldSample counts
        // across calls.
        for (int i = 0; i < 4; i++) assertFalse(h.shouldSample(51, 5));
        assertTrue(h.shouldSample(51, 5));

        // 70 and 11 are the passing edges: one more in the third argument (next line) or the
        // fourth (the line after) fails.
        assertTrue(h.isMovementValid(a, b, 70, 11));
        assertFalse(h.isMovementValid(a, b, 71, 0));
        assertFalse(h.isMovementValid(a, b, 10, 12));                               // speed past the distance
        assertFalse(h.isMovementValid(a, new LatLng(39.74004, -104.99), 10, 0));   // under 5 m
        // About 1.1 km north, with 101 as the fourth argument, is refused.
        assertFalse(h.isMovementValid(a, new LatLng(39.75, -104.99), 10, 101));
    }

    @Test
    public void theFirstPointOfEachDayStartsTheRouteAndMarksTheStart() {
        LocationHistory h = new LocationHistory();
        h.addPoint(a, 10, 0, RuntimeEnvironment.getApplication());
        h.addPoint(b, 10, 0, RuntimeEnvironment.getApplication());
        // Two close points on one day add a single typeStart event, placed at the first point.
        assertEquals(1, h.getEvents().size());
        assertEquals("typeStart", h.getEvents().get(0).getTag());
        assertEquals(a, h.getEvents().get(0).getPoint());

        Gson gson = new Gson();
        JsonObject saved = gson.toJsonTree(h).getAsJsonObject();
        // Replacing startDate with a moment 24 hours back makes the history look as if it was
        // saved yesterday.
        saved.add("startDate", gson.toJsonTree(new Date(System.currentTimeMillis() - 86_400_000L)));
        LocationHistory yesterdays = gson.fromJson(saved, LocationHistory.class);
        yesterdays.addPoint(b, 10, 0, RuntimeEnvironment.getApplication());
        // The new day's first point drops the earlier paths and starts a single path at b, and the
        // start event moves to b.
        assertEquals(Collections.singletonList(Collections.singletonList(b)), yesterdays.getPaths());
        assertEquals(b, yesterdays.getEvents().get(0).getPoint());
    }
}
