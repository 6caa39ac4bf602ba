/*
 * Runs OrderFilter over five fixed orders with the statuses NEW, ACCEPTED, DELIVERED, REJECTED and
 * AT_LOCATION and types 3000 to 3002. Each main and sub type pair is checked for the ids it keeps
 * and for the title it builds. Kept orders come out in input order.
 */
package com.fenvinix.LocationPilot.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderFilterTest {

    private static Delivery order(int id, String status, int type) {
        Delivery d = new Delivery();
        d.setId(id);
        d.setStatus(status);
        d.setOrderType(type);
        return d;
    }

    private final List<Delivery> orders = new ArrayList<>(Arrays.asList(
            order(1, "NEW", 3000), order(2, "ACCEPTED", 3001), order(3, "DELIVERED", 3002),
            order(4, "REJECTED", 3000), order(5, "AT_LOCATION", 3000)));

    private static OrderFilter filter(int main, int sub) {
        OrderFilter f = new OrderFilter();
        f.setMainType(main);
        f.setSubType(sub);
        return f;
    }

    private List<Integer> ids(OrderFilter f) {
        List<Integer> ids = new ArrayList<>();
        for (Delivery d : f.filter(orders)) ids.add(d.getId());
        return ids;
    }

    @Test
    public void collectionsSplitActiveFromNewAndFinishedOrders() {
        // Main type 100 groups collections: 200 keeps all, 201 keeps ACCEPTED and AT_LOCATION, and
        // 202 keeps the NEW, DELIVERED and REJECTED rest.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(filter(100, 200)));
        assertEquals(Arrays.asList(2, 5), ids(filter(100, 201)));
        assertEquals(Arrays.asList(1, 3, 4), ids(filter(100, 202)));
    }

    @Test
    public void statusAndTypeFiltersKeepTheirOrdersOnly() {
        // Main type 101 filters by status: 305 keeps the AT_LOCATION order, and 302 matches none
        // of these five.
        assertEquals(Arrays.asList(5), ids(filter(101, 305)));
        // Main type 102 filters by type: 402 keeps only order 2, the one typed 3001.
        assertEquals(Arrays.asList(2), ids(filter(102, 402)));
        assertEquals(Arrays.asList(), ids(filter(101, 302)));
    }

    @Test
    public void titlesNameTheFilterAndCountShownOfAll() {
        // buildTitle takes the total first and the shown count second, and renders them as
        // shown/total.
        assertEquals("All Orders (5/5)", filter(100, 200).buildTitle(5, 5));
        assertEquals("Active Orders (2/5)", filter(100, 201).buildTitle(5, 2));
        assertEquals("Status: At Location (1/5)", filter(101, 305).buildTitle(5, 1));
        assertEquals("Type: Return (1/5)", filter(102, 403).buildTitle(5, 1));
        // The sub type 399 has no name, so the title falls back to plain Orders.
        assertEquals("Orders (0/5)", filter(101, 399).buildTitle(5, 0));
    }
}
