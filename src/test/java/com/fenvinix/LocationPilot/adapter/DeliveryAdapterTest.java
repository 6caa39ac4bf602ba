/*
 * Inflates the second row of a DeliveryAdapter over two deliveries and checks that its header
 * number comes from the row's position, not from stop counts.
 */
package com.fenvinix.LocationPilot.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvinix.LocationPilot.model.Address;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeliveryAdapterTest {

    @Test
    public void headersAreNumberedByDeliveryWhateverTheirDropOffCounts() {
        Delivery first = new Delivery();
        Delivery second = new Delivery();
        // The second delivery gets two waypoints and the first none, so the expected #2 depends on
        // the row index alone.
        second.setWayPoints(new ArrayList<>(List.of(new Address(), new Address())));
        Application app = RuntimeEnvironment.getApplication();
        DeliveryAdapter adapter = new DeliveryAdapter(app, new ArrayList<>(List.of(first, second)));
        // A null convertView makes getView inflate a fresh row; the FrameLayout serves only as its
        // parent.
        TextView number = adapter.getView(1, null, new FrameLayout(app)).findViewById(R.id.deliveryNumberText);
        assertEquals("Delivery #2", number.getText().toString());
    }
}
