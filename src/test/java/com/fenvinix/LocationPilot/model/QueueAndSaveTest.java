/*
 * Checks two model persistence paths through the application context. PhotoQueue's handling of
 * repeated uploads is read back with PhotoQueue.load. A Delivery makes a save, load and clearSaved
 * round trip.
 */
package com.fenvinix.LocationPilot.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueAndSaveTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static PhotoUpload upload(String name, int type, int deliveryId) {
        PhotoUpload p = new PhotoUpload();
        p.setUri(Uri.parse("file:///tmp/" + name));
        p.setType(type);
        p.setDeliveryId(deliveryId);
        return p;
    }

    @Test
    public void queueKeepsOneSignatureAndOnePhotoIdButEveryProofPhoto() {
        PhotoQueue queue = new PhotoQueue();
        // The repeated b does not appear twice and keeps its first place; the later 302 replaces
        // the earlier one even across delivery ids, and the later 301 replaces the earlier 301 in
        // its place.
        for (PhotoUpload p : Arrays.asList(upload("a", 300, 1), upload("b", 300, 1), upload("s1", 302, 1),
                upload("s2", 302, 2), upload("i1", 301, 1), upload("i2", 301, 1), upload("b", 300, 1))) {
            queue.addPhoto(context, p);
        }
        List<String> names = new ArrayList<>();
        // Reading back through a fresh load shows that addPhoto stored the queue, not just changed
        // the instance in memory.
        for (PhotoUpload p : PhotoQueue.load(context).getUploads()) names.add(p.getUri().getLastPathSegment());
        assertEquals(Arrays.asList("a", "b", "s2", "i2"), names);
    }

    @Test
    public void deliverySavedThroughGsonLoadsEqual() {
        Delivery d = new Delivery();
        d.setId(42);
        d.setStatus("ENROUTE");
        d.setOrderType(3001);
        d.setOrderNumber("100232");
        Address a = new Address();
        a.setLine1("2890 Fairfax St");
        Location loc = new Location("");
        loc.setLatitude(39.7578);
        loc.setLongitude(-104.9228);
        a.setLocation(loc);
        d.setDeliveryAddress(a);
        d.setWayPoints(new ArrayList<>(Arrays.asList(new Address())));
        d.addDriverNote("Ring twice");
        d.save(context);

        Delivery loaded = Delivery.load(context);
        // Equal by Delivery.equals after loading means the fields set above came back through save
        // and load.
        assertEquals(d, loaded);
        // The destination is built from the delivery address, so this checks that the nested
        // Location's latitude survived.
        assertEquals(39.7578, loaded.getDestination().getLocation().getLatitude(), 1e-9);
        Delivery.clearSaved(context);
        // After clearSaved, load returns null.
        assertEquals(null, Delivery.load(context));
    }
}
