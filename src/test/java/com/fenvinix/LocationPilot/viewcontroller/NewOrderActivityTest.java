/*
 * Robolectric tests of the new-order screen. Each test signs in through AppTest, takes the intent
 * the driver list fired for the first NEW order, and builds the screen from it. It then taps
 * buttons and dialogs and checks what the screen shows and what the fake server records. The
 * helpers share two fields: `list` is the driver list that started the screen, and `screen` is the
 * current new-order activity, which start() replaces whenever a test opens the screen again. The
 * dialog helpers act on the newest showing non-progress dialog. waitFor lets background server
 * calls settle before server state or the list is read.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.virtuern.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewOrderActivityTest extends AppTest {

    /**
     * Order 5101's note in the server data. Accepting 5101, alone or through accept-all, shows
     * this text as the dialog message in place of the plain question.
     */
    private static final String NOTE = "Gate code 4471. Dog in the yard, call on arrival.";
    private DriverActivity list;
    private NewOrderActivity screen;

    /** Signs in; the sync then opens 5101, the first of the two NEW orders (then 5102). */
    private void open() {
        // Robolectric does not launch started activities by itself, so the intent the list fired
        // during sign-in is read back and built by start().
        list = signIn(app).get();
        start(shadowOf(list).getNextStartedActivity());
    }

    private void start(Intent intent) {
        // setup() runs create, start and resume, so the views are filled in before any test reads
        // them.
        screen = Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
    }

    /**
     * Appends each view's text followed by '|', so views reading "A" and "B" give "A|B|". Expected
     * strings therefore always end with a bar. An id that names a view other than a TextView fails
     * on the cast.
     */
    private static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) v.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    private String texts(int... ids) {
        // Searching from the decor view lets the activity use the same lookup as rows and dialogs.
        return texts(screen.getWindow().getDecorView(), ids);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    /** The status the list shows for the named recipient, or null without a row. */
    private String listStatus(String name) {
        ListView rows = list.findViewById(R.id.deliveryList);
        // getView(i, null, rows) builds a fresh row from the adapter, so the row does not need to
        // be on screen. A name matches only when it is the whole title, hence the added "|".
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (texts(row, R.id.oi718MainHeaderTitle).equals(name + "|")) return texts(row, R.id.oi718MainStatusValue);
        }
        return null;
    }

    /** The last dialog still up, leaving out the progress dialog. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans back from the newest dialog and has no lower bound. If no matching dialog is
        // showing, the index drops below zero, get throws, and the test fails.
        for (int i = shown.size() - 1; ; i--)
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
    }

    private static String dialogTexts(int... ids) {
        return texts(dialog().getWindow().getDecorView(), ids);
    }

    private Object status(int id) {
        return server.order(id).get("status");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> extension(int id) {
        return (Map<String, Object>) server.order(id).get("extension");
    }

    @Test
    public void showsTheNewOrder() {
        open();
        assertEquals("1/2|Maria Lopez|(303) 555-0171|To:|Maria Lopez|1420 Larimer St\nApt 5B\nDenver, CO 80202|100231|"
                        + "Front Range Supply|4800 Dahlia St\nDock 3\nDenver, CO 80216|",
                texts(R.id.newDetsOrderCount, R.id.newDetsMainHeaderTitle, R.id.newDetsMainPhoneValue, R.id.newDetsMainDestLbl,
                        R.id.newDetsMainDestValue, R.id.newDetsMainDestAdrValue, R.id.newDetsONValue, R.id.newDetsPickupName,
                        R.id.newDetsPickupLine1));
        // The expected times come from the order's own start time. The first line gives the date
        // and the window start, and the window end is 7200000 ms, or two hours, later.
        long start = (Long) extension(5101).get("deliveryStartTime");
        assertEquals(new SimpleDateFormat("MMM dd, yyyy, hh:mm a|HH:mm z|", Locale.US).format(start)
                        + new SimpleDateFormat("HH:mm z|", Locale.US).format(start + 7200000L),
                texts(R.id.newDetsDateValue, R.id.newDetsWindowFirstTime, R.id.newDetsWindowSecondTime));
        assertEquals("Leave with front desk if no answer.",
                ((TextView) ((ViewGroup) screen.findViewById(R.id.newDetsDiLayout)).getChildAt(0)).getText().toString());
        // The first row of the parts list; each part's fields are read from its own row view.
        View part = ((ViewGroup) screen.findViewById(R.id.newDetsPartsLayout)).getChildAt(0);
        assertEquals("R-5101-1|SN88412|Office chair|1|new|",
                texts(part, R.id.piRefVal, R.id.piSerialVal, R.id.piDescVal, R.id.piQuantVal, R.id.piStatusVal));
    }

    @Test
    public void previousAndNextCycleThroughTheNewOrdersAndCloseReturns() {
        open();
        // Next from 2/2 wraps to 1/2, and Previous from 1/2 wraps to 2/2. The pickup order 5102
        // labels its destination "Pickup:" instead of "To:".
        tap(R.id.newDetsNextOrder);
        assertEquals("2/2|Kevin Tran|Pickup:|", texts(R.id.newDetsOrderCount, R.id.newDetsMainHeaderTitle, R.id.newDetsMainDestLbl));
        tap(R.id.newDetsNextOrder);
        assertEquals("1/2|Maria Lopez|", texts(R.id.newDetsOrderCount, R.id.newDetsMainHeaderTitle));
        tap(R.id.newDetsPreviousOrder);
        assertEquals("2/2|Kevin Tran|", texts(R.id.newDetsOrderCount, R.id.newDetsMainHeaderTitle));
        tap(R.id.newDetsCloseBtn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptSendsEnrouteForAPickupOrAcceptedAfterTheNote() {
        open();
        tap(R.id.newDetsNextOrder);
        // Order 5102 carries no note, so the plain question is asked. Because it is a pickup,
        // confirming sends ENROUTE rather than ACCEPTED.
        tap(R.id.newDetsAcceptBtn);
        assertEquals("Accept this order?|", dialogTexts(R.id.dialogMessage));
        click(R.id.dialogPositiveBtn);
        waitFor(screen::isFinishing);
        assertEquals("ENROUTE", status(5102));
        list.refreshOrders();
        waitFor(() -> "En Route|".equals(listStatus("Kevin Tran")));

        ((ListView) list.findViewById(R.id.deliveryList)).performItemClick(null, 0, 0);
        start(shadowOf(list).getNextStartedActivity());
        tap(R.id.newDetsAcceptBtn);
        assertEquals(NOTE + "|", dialogTexts(R.id.dialogMessage));
        click(R.id.dialogPositiveBtn);
        waitFor(screen::isFinishing);
        assertEquals("ACCEPTED", status(5101));
    }

    @Test
    public void rejectNeedsAReasonAndUnassignsTheOrder() {
        open();
        tap(R.id.newDetsRejectBtn);
        // Confirming with an empty reason only shows a toast and leaves the dialog up, so the same
        // dialog receives the reason next.
        click(R.id.rejmPositiveBtn);
        assertEquals("Must give reason for rejection", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.rejmOtherTxt)).setText("Too far");
        click(R.id.rejmPositiveBtn);
        // A rejection both sets REJECTED and sets courierId to 0. The order then drops out of the
        // refreshed list, so listStatus returns null.
        waitFor(() -> screen.isFinishing() && server.order(5101).get("courierId").equals(0L));
        assertEquals("REJECTED|Too far", status(5101) + "|" + server.order(5101).get("reasonForRejection"));
        list.refreshOrders();
        waitFor(() -> listStatus("Maria Lopez") == null);
    }

    @Test
    public void laterSnoozesTheAutomaticOpen() {
        open();
        tap(R.id.newDetsMenuBtn);
        assertEquals("New orders: 2|", dialogTexts(R.id.dialogMessage));
        // The negative button of the menu dialog closes the screen.
        click(R.id.dialogNegativeBtn);
        assertTrue(screen.isFinishing());
        // A status change gives the refresh something visible to wait for. Once "Delivered" shows,
        // the refresh has run, and the screen was still not started again.
        server.order(5105).put("status", "DELIVERED");
        list.refreshOrders();
        waitFor(() -> "Delivered|".equals(listStatus("Priya Nair")));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void acceptAllConfirmsTheNotedOrdersOneByOneAndAcceptsTheRestAtOnce() {
        // An alert on 5102 and a third NEW order, 5103, leave two orders that need one-by-one
        // confirmation (5101 with its note, 5102 with its alert) and one, 5103, that is accepted
        // at once.
        extension(5102).put("driverAlerts", "Ring twice");
        server.order(5103).put("status", "NEW");
        open();
        tap(R.id.newDetsMenuBtn);
        click(R.id.dialogPositiveBtn);
        waitFor(() -> "ACCEPTED".equals(status(5103)));
        // The negative button on a noted order opens the reject dialog. Cancelling that returns to
        // the same order, still shown as 1/2.
        click(R.id.dialogNegativeBtn);
        click(R.id.rejmNegativeBtn);
        assertEquals("1/2|" + NOTE + "|", dialogTexts(R.id.dialogCounter, R.id.dialogMessage));
        click(R.id.dialogNegativeBtn);
        click(R.id.rejmPositiveBtn);
        assertEquals("Must give reason for rejection", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.rejmOtherTxt)).setText("Too far");
        click(R.id.rejmPositiveBtn);
        waitFor(() -> "REJECTED".equals(status(5101)) && server.order(5101).get("courierId").equals(0L));
        // After 5101 is rejected, the dialog moves to 2/2 with 5102's alert, and the screen stays
        // open until the last noted order is answered.
        assertEquals("2/2|Ring twice|", dialogTexts(R.id.dialogCounter, R.id.dialogMessage));
        assertFalse(screen.isFinishing());
        click(R.id.dialogPositiveBtn);
        waitFor(() -> "ENROUTE".equals(status(5102)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScannedReturnOrderShowsReturningWithoutNavigation() {
        extension(5101).put("orderType", "return");
        list = signIn(app).get();
        // The extra is added to the intent the sync fired. A return order opened this way reads
        // "Returning" and hides the counter, the navigation bar and the menu.
        start(shadowOf(list).getNextStartedActivity().putExtra("fromBarcode", true));
        assertEquals("Returning|To:|", texts(R.id.newDetsMainHeaderTitle, R.id.newDetsMainDestLbl));
        assertFalse(screen.findViewById(R.id.newDetsNavBar).isShown() || screen.findViewById(R.id.newDetsOrderCount).isShown()
                || screen.findViewById(R.id.newDetsMenuBtn).isShown());
    }

    @Test
    public void phoneDialsAndAddressesOpenMaps() {
        open();
        // With CALL_PHONE granted, a tap on the phone number fires ACTION_CALL directly. "(303)
        // 555-0171" is dialled as "303-555-0171".
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        tap(R.id.newDetsMainPhoneValue);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:303-555-0171", call.getAction() + " " + call.getData());
        // The maps query keeps the street and city lines and drops the "Apt 5B" line: "1420
        // Larimer St\nApt 5B\nDenver, CO 80202" becomes "1420 Larimer St, Denver CO, 80202".
        tap(R.id.newDetsMainDestAdrValue);
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps 1420 Larimer St, Denver CO, 80202",
                maps.getComponent().getPackageName() + " " + maps.getData().getQueryParameter("q"));
        tap(R.id.newDetsPickupLine1);
        assertEquals("4800 Dahlia St, Denver CO, 80216", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("q"));
    }

    @Test
    public void acceptAllSendsAPickupEnRouteAndALastRejectTheServerCannotUnassignStillCloses() {
        open();
        // Only 5101 carries a note here, so accept-all sends the pickup 5102 en route at once.
        // Rejecting 5101, the last noted order, must still close the screen. With the order number
        // altered, only the REJECTED status is checked, not courierId.
        server.order(5101).put("orderNumber", "999999");
        tap(R.id.newDetsMenuBtn);
        click(R.id.dialogPositiveBtn);
        waitFor(() -> "ENROUTE".equals(status(5102)));
        click(R.id.dialogNegativeBtn);
        ((EditText) dialog().findViewById(R.id.rejmOtherTxt)).setText("Too far");
        click(R.id.rejmPositiveBtn);
        waitFor(screen::isFinishing);
        assertEquals("REJECTED", status(5101));
    }
}
