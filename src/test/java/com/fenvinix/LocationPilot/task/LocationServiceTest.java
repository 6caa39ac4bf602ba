/*
 * Drives the signed-in app's LocationService with simulated GPS fixes. It checks two records the
 * service leaves: the last location on the application and the first path of the saved
 * LocationHistory.
 */
package com.fenvinix.LocationPilot.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.LocationHistory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

public class LocationServiceTest extends AppTest {

    /** Reports a GPS fix to the app's LocationManager, as the device would, five seconds apart. */
    public static void move(double lat, double lng, float accuracy, float speed) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the LocationManager shadow, so it reaches the app the way a device
        // update would.
        shadowOf(manager).simulateLocation(l);
        // Advancing the main looper's clock by five seconds spaces the fixes in time and runs
        // whatever work they posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void whileClockedInFixesBecomeTheLastLocationAndTheSavedRoute() {
        signIn(app);

        move(39.7400, -104.9900, 10, 0);
        move(39.7401, -104.9900, 90, 0);    // too inaccurate: not kept
        // A fix about 110 m north at accuracy 10 and speed 12 is kept and becomes the last
        // location.
        move(39.7410, -104.9900, 10, 12);

        assertEquals(39.7410, app.getLastLocation().getLatitude(), 1e-9);
        // The path holds only the first and third fixes, in order, so the inaccurate second one
        // was left out of the route too.
        assertEquals(Arrays.asList(new LatLng(39.7400, -104.9900), new LatLng(39.7410, -104.9900)),
                LocationHistory.load(app).getPaths().get(0));
    }
}
