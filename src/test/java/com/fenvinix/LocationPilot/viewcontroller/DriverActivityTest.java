/*
 * Tests the driver's order list screen after a full sign-in against the test server. Each test
 * starts with openList, which waits for the driver's four orders. The tests cover row contents,
 * search, filtering, pull-to-refresh, clocking in and out, logging out, switching groups,
 * accept-all, opening screens and network loss. Server-side changes are made by editing the
 * server's order maps and then starting a sync (a pull, a reconnect or refreshOrders), followed by
 * show or waitFor. Row views are built straight from the list's adapter, and queued launches are
 * drained or searched so each check only sees the intents it expects.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.*;
import com.fenvinix.virtuern.R;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class DriverActivityTest extends AppTest {

    /**
     * The same controller lets tests pause and resume this list so it re-reads saved state; list
     * is the activity the helpers read, and show replaces it when a new list is built.
     */
    private ActivityController<DriverActivity> controller;
    private DriverActivity list;

    @Before
    public void openList() {
        controller = signIn(app);
        // Four is the number of orders the server assigns the signed-in driver before any test
        // changes.
        show(controller.get(), 4);
    }

    /**
     * Waits until exactly count rows are listed, then drains every queued launch, such as the
     * new-order screen that sign-in opens, so started() only finds launches made after this point.
     */
    private void show(DriverActivity a, int count) {
        list = a;
        waitFor(() -> rows().getCount() == count);
        while (shadowOf(list).getNextStartedActivity() != null) ;
    }

    private ListView rows() {
        return list.findViewById(R.id.deliveryList);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(list.getWindow().getDecorView(), id);
    }

    /**
     * Passing no recycled view makes the adapter build a fresh row from current data, even if the
     * ListView has not laid its children out.
     */
    private View row(int i) {
        return rows().getAdapter().getView(i, null, rows());
    }

    private String name(int i) {
        return text(row(i), R.id.oi718MainHeaderTitle);
    }

    private String status(int i) {
        return text(row(i), R.id.oi718MainStatusValue);
    }

    private void click(int id) {
        list.findViewById(id).performClick();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Pops queued launches until one targets screen, discarding the others; if the queue empties
     * first, i is null and the test fails with an exception.
     */
    private Intent started(Class<?> screen) {
        Intent i;
        do i = shadowOf(list).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(screen.getName()));
        return i;
    }

    /**
     * Reads the "available" flag from the last availability the app reported to the server.
     */
    private Object available() {
        return server.availability().get("available");
    }

    private boolean clocked() {
        // Defaults to true, so a missing entry reads as clocked in; clockOut waits for it to
        // become false.
        return app.getSharedPreferences("mainPrefs", 0).getBoolean("clocked", true);
    }

    @Test
    public void rowsShowNewOrdersFirstUnderTheFilterTitle() {
        // The bracket shows shown/total orders, here 4 of 4.
        assertEquals("All Orders (4/4)", text(R.id.driverTitle));
        String[] names = {"Maria Lopez", "Kevin Tran", "Alicia Grant", "Priya Nair"};
        for (int i = 0; i < 4; i++) assertEquals(names[i], name(i));
        // Row 1 is a pickup order: the header icon is visible, the destination label reads
        // "Pickup:", and the phone and two-line address are formatted for display.
        View pickup = row(1);
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.oi718MainHeaderIcon).getVisibility());
        assertEquals("Pickup:", text(pickup, R.id.oi718MainDestLbl));
        assertEquals("New", status(1));
        assertEquals("(303) 555-0172", text(pickup, R.id.oi718MainPhoneValue));
        assertEquals("2890 Fairfax St\nDenver, CO 80207", text(pickup, R.id.oi718MainDestAdrValue));
    }

    @Test
    public void pullingSyncsAndReloads() throws Exception {
        // A pull gesture calls the listener SwipeRefreshLayout keeps in its private mListener
        // field, so reading that field by reflection triggers the same refresh; moving order 5101
        // to courier 9 takes it off this driver, and 3 rows prove the list reloaded.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        server.order(5101).put("courierId", 9L);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.findViewById(R.id.driverRefresh))).onRefresh();
        show(list, 3);
    }

    @Test
    public void searchMatchesOrderAndPartFields() {
        EditText search = list.findViewById(R.id.driverSearchField);
        // Focus comes before typing, as when a driver taps the search field.
        search.requestFocus();
        // Pairs of query and the single name it must match; the loop steps by two through the
        // array.
        String[] hits = {"toner", "Kevin Tran", "r-5103", "Alicia Grant", "0175", "Priya Nair"};
        for (int i = 0; i < 6; i += 2) {
            search.setText(hits[i]);
            assertEquals(1, rows().getCount());
            assertEquals(hits[i + 1], name(0));
        }
        search.setText("zzz");
        assertEquals("zzz was not found.", text(R.id.driverNoResultsSubText));
        // An ACTION_UP at x = width - 1 is a tap at the field's right edge, which clears the query
        // and brings back all 4 rows.
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 1, 1, 0));
        assertEquals(4, rows().getCount());
        // Tapping the search icon leaves search, and the filter title returns.
        click(R.id.driverSearchIcon);
        assertEquals("All Orders (4/4)", text(R.id.driverTitle));
    }

    @Test
    public void aChosenFilterIsSavedAndLimitsTheList() {
        click(R.id.driverHeaderTitleLayout);
        // The filter screen is built from the intent the header tap queued.
        Activity filter = Robolectric.buildActivity(OrderFilterActivity.class, started(OrderFilterActivity.class)).setup().get();
        ViewGroup options = filter.findViewById(R.id.ofOptionsLayout);
        String counts = "";
        // Reads six option rows whose counts are single digits, so "421101" is 4, 2, 1, 1, 0 and
        // 1.
        for (int i : new int[] {1, 5, 6, 10, 11, 17}) counts += text(options.getChildAt(i), R.id.ofi_count);
        assertEquals("421101", counts);
        // Picking row 11 (count 0) must close the filter screen and save subtype 306.
        options.getChildAt(11).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(306, OrderFilter.load(app).getSubType());
        // Pause and resume make the list re-read the saved filter: 0 of 4 orders match, and an
        // empty-status message replaces the rows.
        controller.pause().resume();
        assertEquals("Status: Complete (0/4)", text(R.id.driverTitle));
        assertEquals("No orders are in the Complete status.", text(R.id.driverNoResultsSubText));
    }

    /**
     * Opens the header menu, taps clock out, confirms in the custom dialog, then waits for the
     * stored flag to clear.
     */
    private void clockOut() {
        click(R.id.headerMenuBtn);
        click(R.id.clockOutRow);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveBtn).performClick();
        waitFor(() -> !clocked());
    }

    @Test
    public void clockingOutEmptiesTheListAndClockingInNeedsANetwork() {
        clockOut();
        assertEquals(false, available());
        assertEquals("Clocked Out", text(R.id.driverTitle));
        assertEquals(0, rows().getCount());
        ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
        // With no active network, clocking in must show the network toast and leave the driver
        // clocked out.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.clockedBtn);
        assertEquals(list.getString(R.string.networkToast), ShadowToast.getTextOfLatestToast());
        assertFalse(clocked());
    }

    @Test
    public void clockingInStartsTrackingThatBringsTheOrdersWithoutAPull() {
        clockOut();
        // Clocking out must make the tracking service stop itself; destroying it and clearing the
        // started services means clocking in has to start it afresh.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(app).clearStartedServices();
        click(R.id.clockInRow);
        waitFor(this::clocked);
        // The list reaches 4 rows without a pull or a refreshOrders call, so the restarted service
        // work brings the orders.
        startService(app);
        show(list, 4);
        assertEquals(true, available());
    }

    @Test
    public void loggingOutWarnsOfPendingUploadsThenEndsTheSession() {
        // One queued photo upload is enough for logout to warn with "Unsynched Data" before it
        // proceeds.
        app.getUploadQueue().getUploads().add(new PhotoUpload());
        String session = app.getUserSession().getSessionId();
        click(R.id.logOutRow);
        assertEquals("Unsynched Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Once confirmed, logout must report unavailability, end the session on the server and
        // locally, broadcast a "STOP" instruction, and start the sign-in screen.
        confirm();
        waitFor(list::isFinishing);
        assertEquals(false, available());
        assertFalse(server.sessionValid(session));
        assertNull(app.getUserSession());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "STOP".equals(i.getStringExtra("instruction"))));
        started(LoginPassActivity.class);
    }

    @Test
    public void tappingAGroupClocksBackInThereAndListsItsOrders() {
        click(R.id.headerMenuBtn);
        ViewGroup groups = list.findViewById(R.id.sgLayout);
        // Pins the first group row's background as an exact ARGB value.
        assertEquals(0xfffdea5d, ((ColorDrawable) groups.getChildAt(0).getBackground()).getColor());
        // Tapping the second group finishes this list and starts a new one, which show rebuilds
        // and waits on for that group's 2 orders; the server records the chosen group's GUID.
        groups.getChildAt(1).performClick();
        waitFor(list::isFinishing);
        show(Robolectric.buildActivity(DriverActivity.class, started(DriverActivity.class)).setup().get(), 2);
        assertEquals(true, available());
        assertEquals("8c41d7b2-0e6f-4a93-b5c8-2f7e9d1a3c64", server.availability().get("groupGUID"));
        assertEquals("Return from Sam Whitfield", name(0));
        assertEquals("Picked Up", status(1));
        // Pins the exact ARGB text colour of the "Picked Up" status.
        assertEquals(0xff31963f, ((TextView) row(1).findViewById(R.id.oi718MainStatusValue)).getCurrentTextColor());
    }

    @Test
    public void acceptAllAsksAboutAlertedOrdersAndSendsTheRestTogether() {
        assertEquals(View.VISIBLE, list.findViewById(R.id.acceptAllRow).getVisibility());
        // After confirming, one order's alert note is shown; 5102 is accepted while the note is
        // open, but 5101 stays NEW until the note's button is pressed.
        click(R.id.acceptAllRow);
        confirm();
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("Gate code 4471. Dog in the yard, call on arrival.", text(note.getWindow().getDecorView(), R.id.dialogMessage));
        waitFor(() -> "ACCEPTED".equals(server.order(5102).get("status")));
        assertEquals("NEW", server.order(5101).get("status"));
        note.findViewById(R.id.dialogPositiveBtn).performClick();
        // Both rows turn Accepted, and the accept-all row is hidden once no NEW orders remain.
        waitFor(() -> (status(0) + status(1)).equals("AcceptedAccepted"));
        assertEquals("ACCEPTED", server.order(5101).get("status"));
        assertEquals(View.GONE, list.findViewById(R.id.acceptAllRow).getVisibility());
    }

    @Test
    public void rowsAndPendingActionsOpenTheirScreens() {
        // Row 0, a NEW order, opens the new-order screen and sets the next delivery; row 2 opens
        // details and sets the current delivery.
        rows().performItemClick(null, 0, 0);
        started(NewOrderActivity.class);
        assertEquals(5101, app.getNextDelivery().getId());
        rows().performItemClick(null, 2, 2);
        started(DriverDetailsActivity.class);
        assertEquals(5103, app.getCurrentDelivery().getId());
        // A pending ActionEvent for order 5105 with a scroll of 250 makes the list, on resume,
        // open details for 5105 and pass the scroll as "detailsScrollY".
        ActionEvent back = new ActionEvent();
        back.setType(3);
        back.setDeliveryId(5105);
        back.setScrollY(250);
        app.setActionEvent(back);
        controller.pause().resume();
        assertEquals(250, started(DriverDetailsActivity.class).getIntExtra("detailsScrollY", 0));
        assertEquals(5105, app.getCurrentDelivery().getId());
    }

    @Test
    public void aBannerShowsWhileOfflineAndReconnectingRefreshes() {
        View banner = list.findViewById(R.id.driverConnection);
        // The callbacks registered with ConnectivityManager are called directly: losing the
        // network shows the banner, and regaining it hides the banner and refreshes, with 5101
        // moved away so 3 rows prove the reload.
        Set<ConnectivityManager.NetworkCallback> net = shadowOf(list.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        net.forEach(c -> c.onLost(null));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        server.order(5101).put("courierId", 9L);
        net.forEach(c -> c.onAvailable(null));
        show(list, 3);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anOpenOrderWithoutAValidPhoneHidesThePhoneRow() {
        // Order 5103 is row 2; once its refreshed phone is empty, the row's whole phone block must
        // be GONE.
        server.order(5103).put("recipientPhone", "");
        list.refreshOrders();
        waitFor(() -> ((Delivery) rows().getItemAtPosition(2)).getDestination().getPhone().isEmpty());
        assertEquals(View.GONE, row(2).findViewById(R.id.oi718MainPhone).getVisibility());
    }

    @Test
    public void aFailedUnassignStillHidesTheProgress() {
        // After the order number is changed on the server, the progress dialog opened by
        // rejectOrder must still close once the request ends.
        server.order(5103).put("orderNumber", "999999");
        list.rejectOrder((Delivery) rows().getItemAtPosition(2));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }
}
