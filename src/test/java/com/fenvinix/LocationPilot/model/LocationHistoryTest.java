package com.fenvinix.LocationPilot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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

    private final Context context = RuntimeEnvironment.getApplication();
    private final LatLng a = new LatLng(39.7400, -104.9900);
    private final LatLng b = new LatLng(39.7401, -104.9900);   // about 11 m north of a

    @Test
    public void aFixIsSampledWhenAccurateAndSlowAndOnEverySixthCallAnyway() {
        LocationHistory h = new LocationHistory();
        assertTrue(h.shouldSample(10, 5));
        assertFalse(h.shouldSample(51, 5));
        assertFalse(h.shouldSample(10, 31));
        for (int i = 0; i < 3; i++) assertFalse(h.shouldSample(51, 5));
        assertTrue(h.shouldSample(51, 5));
    }

    @Test
    public void aMoveCountsWhenAccurateNotTooFastAndFarEnough() {
        LocationHistory h = new LocationHistory();
        assertTrue(h.isMovementValid(a, b, 70, 11));
        assertFalse(h.isMovementValid(a, b, 71, 0));
        assertFalse(h.isMovementValid(a, b, 10, 12));      // farther per second than it moved
        assertFalse(h.isMovementValid(a, new LatLng(39.74004, -104.99), 10, 0));   // under 5 m
        assertFalse(h.isMovementValid(a, new LatLng(39.75, -104.99), 10, 101));
    }

    @Test
    public void theFirstPointOfADayStartsTheRouteAndMarksTheStart() {
        LocationHistory h = new LocationHistory();
        h.addPoint(a, 10, 0, context);
        h.addPoint(b, 10, 0, context);
        assertEquals(1, h.getEvents().size());
        assertEquals("typeStart", h.getEvents().get(0).getTag());
        assertEquals(a, h.getEvents().get(0).getPoint());

        Gson gson = new Gson();
        JsonObject saved = gson.toJsonTree(h).getAsJsonObject();
        saved.add("startDate", gson.toJsonTree(new Date(System.currentTimeMillis() - 86_400_000L)));
        LocationHistory yesterday = gson.fromJson(saved, LocationHistory.class);
        yesterday.addPoint(b, 10, 0, context);
        assertEquals(Collections.singletonList(Collections.singletonList(b)), yesterday.getPaths());
        assertEquals(b, yesterday.getEvents().get(0).getPoint());
    }
}
