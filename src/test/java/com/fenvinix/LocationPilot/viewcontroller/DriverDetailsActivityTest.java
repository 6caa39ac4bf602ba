/*
 * Tests the order details screen, opened the way a driver opens it: sign in, tap the order's row,
 * then build DriverDetailsActivity from the intent the list started. The list controller and the
 * current details controller are kept in fields. To see state the screen reloads, reopen waits for
 * the details screen to finish, destroys it, resumes the list so the list starts details again,
 * and builds that new instance. Assertions check the screen's views and dialogs, the server's
 * order maps and, in some tests, the app's cached group JSON before a reopen, showing the change
 * is applied locally first.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static com.fenvinix.virtuern.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.Delivery;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("unchecked")
public class DriverDetailsActivityTest extends AppTest {

    private ActivityController<DriverActivity> list;
    private ActivityController<DriverDetailsActivity> dets;

    /** Signs in with no NEW orders, taps the order's row and opens the details screen it starts. */
    private void open(int id) {
        server.order(5101).put("courierId", 9L);
        server.order(5102).put("courierId", 9L);
        list = signIn(app);
        openRow(id);
    }

    /**
     * The row is clicked through its shadow so the list's own item-click handling runs; the list
     * is then paused, as launching details would pause it.
     */
    private void openRow(int id) {
        ListView rows = list.get().findViewById(deliveryList);
        waitFor(() -> rows.getCount() > 0);
        for (int i = 0; i < rows.getCount(); i++)
            if (((Delivery) rows.getItemAtPosition(i)).getId() == id) shadowOf(rows).performItemClick(i);
        start(list.pause().get());
    }

    /**
     * from is the list or the current details screen when moving between orders; any existing
     * details instance is torn down first, so only one is alive at a time.
     */
    private void start(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (dets != null) dets.pause().stop().destroy();
        dets = Robolectric.buildActivity(DriverDetailsActivity.class, intent).setup();
        waitFor(() -> true);
    }

    /** Waits for the details screen to leave, then lets the list reopen it. */
    private void reopen() {
        // The list is paused again after resuming because a real launch of details would pause it.
        waitFor(dets.get()::isFinishing);
        dets.pause().stop().destroy();
        dets = null;
        list.resume();
        start(list.pause().get());
    }

    private View v(int id) {
        return dets.get().findViewById(id);
    }

    private static View d(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void tap(int id) {
        v(id).performClick();
    }

    private static void dtap(int id) {
        d(id).performClick();
    }

    private void is(String expected, int id) {
        assertEquals(expected, text(v(id)));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void type(View v, String s) {
        ((EditText) v).setText(s);
    }

    /**
     * The parts layout holds one child view per part; id picks a view inside part i.
     */
    private View part(int i, int id) {
        return ((ViewGroup) v(sDetsPartsLayout)).getChildAt(i).findViewById(id);
    }

    /**
     * Returns the next launch queued by the details screen itself.
     */
    private Intent started() {
        waitFor(() -> true);
        return shadowOf(dets.get()).getNextStartedActivity();
    }

    @Test
    public void showsTheOrder() {
        // Sets extra fields before opening: a home phone, HTML instructions expected to show as
        // plain "Ring twice", a driver alert, and zero coordinates.
        Map<String, Object> o = server.order(5103), x = (Map<String, Object>) o.get("extension");
        o.put("homePhone", "303-555-0194");
        x.put("deliveryInstructions", "Ring <b>twice</b>");
        x.put("driverAlerts", "Dog in yard");
        ((Map<String, Object>) o.get("deliveryLocation")).put("lat", 0L);
        ((Map<String, Object>) o.get("deliveryLocation")).put("lng", 0L);
        open(5103);
        is("Order: Alicia Grant", sDetsTitle);
        is("Accepted", sDetsStatusValue);
        assertEquals(View.VISIBLE, v(sDetsStatusIcon).getVisibility());
        is("(303) 555-0173", sDetsMainPhoneValue);
        is("(303) 555-0194", sDetsSecondPhoneValue);
        is("Front Range Supply", sDetsPickupName);
        assertEquals(View.GONE, v(sDetsDropoffLine1).getVisibility());
        is("100233", sDetsONValue);
        is("Front Range Supply", sDetsShipperValue);
        assertEquals(View.VISIBLE, v(sDetsWindowLayout).getVisibility());
        assertEquals("Ring twice", text(((ViewGroup) v(sDetsDiLayout)).getChildAt(0)));
        is("Dog in yard", sDetsDaBody);
        assertEquals("USB-C cable", text(part(1, piDescVal)));
        assertEquals(View.VISIBLE, v(sDetsidNumberReq).getVisibility());
        assertEquals("Returns Desk", text(((ViewGroup) v(sgLayout)).getChildAt(1).findViewById(gsiTxt)));
    }

    @Test
    public void advanceRunsTheOrderToAtLocation() throws Exception {
        // The latitude set here must come back as the first point the server tracked.
        Location here = new Location("gps");
        here.setLatitude(39.75);
        app.setLastLocation(here);
        open(5103);
        tap(sDetsMenu);
        dtap(detMenuAdvRow);
        // The first step comes from the menu's Advance row and each later one from the advance
        // button; each step is confirmed and appears in index 2 of the cached group's orders
        // before reopen, and on the server after it.
        for (String next : new String[]{"WAITING", "ENROUTE", "APPROACHING", "AT_LOCATION"}) {
            if (!next.equals("WAITING")) tap(sDetsAdvanceButton);
            dtap(dialogPositiveBtn);
            assertEquals(next, app.getGroupJson().getJSONArray("orders").getJSONObject(2).get("status"));
            reopen();
            assertEquals(next, server.order(5103).get("status"));
        }
        is("At Location", sDetsStatusValue);
        // At Location is the last state this button advances to, so the button is hidden there.
        assertEquals(View.GONE, v(sDetsAdvanceButton).getVisibility());
        assertEquals(39.75, server.track().get(0)[0], 1e-9);
    }

    @Test
    public void completeDeliversRatesClosesAndTheListShowsItDelivered() {
        // Order 5105 completes without ID or signature prompts: the server gets DELIVERED, a
        // rating of 0, the typed note and delivered parts.
        open(5105);
        tap(sDetsCompleteButton);
        type(d(completeDiagField), "Left at the door");
        dtap(dialogPositiveBtn);
        waitFor(dets.get()::isFinishing);
        Map<String, Object> o = server.order(5105);
        assertEquals("DELIVERED", o.get("status"));
        assertEquals(0L, o.get("rating"));
        assertTrue(o.get("driverNotes").toString().contains("Left at the door"));
        assertTrue(o.get("parts").toString().contains("status=delivered"));
        dets.pause().stop().destroy();
        // Resuming the list after details closes must show row 1 as Delivered.
        ListView rows = list.resume().get().findViewById(deliveryList);
        assertEquals("Delivered", text(rows.getAdapter().getView(1, null, rows).findViewById(oi718MainStatusValue)));
    }

    @Test
    public void completeAsksForTheIdNumberThenTheSignature() {
        open(5103);
        // Completing 5103 first asks for an ID number; an empty entry is refused with a toast, and
        // the value is typed into the first field nested in the dialog's custom view.
        tap(sDetsCompleteButton);
        assertEquals("ID Number Required", text(d(androidx.appcompat.R.id.alertTitle)));
        tap(sDetsidNumberLayout);
        dtap(android.R.id.button1);
        assertEquals("Id Number cannot be emtpy", ShadowToast.getTextOfLatestToast());
        type(((ViewGroup) ((ViewGroup) d(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0), "D-4471");
        dtap(android.R.id.button1);
        waitFor(() -> "D-4471".equals(((Map<?, ?>) server.order(5103).get("extension")).get("idNumber")));
        // After a reopen the saved ID is shown, and completing now asks for a signature, whose OK
        // opens EsigRelationship.
        reopen();
        is("D-4471", sDetsidNumberValue);
        tap(sDetsCompleteButton);
        assertEquals("Signature Required", text(d(androidx.appcompat.R.id.alertTitle)));
        dtap(android.R.id.button1);
        assertEquals(EsigRelationship.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void undeliverableNeedsAReason() {
        open(5103);
        tap(sDetsUndeliverableBtn);
        // Confirming with no reason must be refused; the stored reason joins the chosen option's
        // label and the typed text with " - ".
        dtap(dialogPositiveBtn);
        assertEquals("A reason is required", ShadowToast.getTextOfLatestToast());
        dtap(undRadioRefused);
        type(d(undOtherTxt), "Back door locked");
        dtap(dialogPositiveBtn);
        waitFor(dets.get()::isFinishing);
        assertEquals("UNDELIVERABLE", server.order(5103).get("status"));
        assertEquals("Refused - Back door locked", server.order(5103).get("orderStatusReason"));
    }

    @Test
    public void notesAreAddedAndShown() throws Exception {
        open(5103);
        tap(sDetsNoteButton);
        type(d(noteDiagField), "Gate was open");
        dtap(dialogPositiveBtn);
        // The note reaches the cached group JSON at once, and reaches the server only by the time
        // the screen reopens.
        assertTrue(app.getGroupJson().toString().contains("Gate was open"));
        reopen();
        assertTrue(server.order(5103).get("driverNotes").toString().contains("Gate was open"));
        tap(sDetsNoteTxt);
        // The notes dialog shows the earlier note and the new one separated by a blank line.
        assertEquals("Called ahead, customer available after 2pm.\n\nGate was open", text(d(dialogMessage)));
    }

    @Test
    public void partsAreDeliveredRejectedAndEdited() {
        open(5103);
        // Each part action is followed by reopen, so the next action works on parts the screen has
        // reloaded.
        part(0, piDeliveredBtn).performClick();
        dtap(dialogPositiveBtn);
        reopen();
        part(1, piRejectBtn).performClick();
        dtap(rejmPositiveBtn);
        // Rejecting without a reason is refused; a rejected part is then shown as "cancelled".
        assertEquals("Must give reason for rejection", ShadowToast.getTextOfLatestToast());
        type(d(rejmOtherTxt), "Damaged");
        dtap(rejmPositiveBtn);
        reopen();
        part(0, piEditAsset).performClick();
        type(d(assetDiagField), "AST-1");
        dtap(dialogPositiveBtn);
        reopen();
        part(1, piEditQuant).performClick();
        type(d(quantDiagField), "2.75");
        dtap(dialogPositiveBtn);
        reopen();
        assertEquals("delivered", text(part(0, piStatusVal)));
        assertEquals("AST-1", text(part(0, piAssetVal)));
        assertEquals("cancelled", text(part(1, piStatusVal)));
        assertEquals("2.75", text(part(1, piQuantVal)));
        String parts = server.order(5103).get("parts").toString();
        for (String s : new String[]{"status=delivered", "assetId=AST-1", "partStatusReason=Damaged", "quantity=2.75"})
            assertTrue(parts.contains(s));
    }

    @Test
    public void movesBetweenOrdersClosesAndOpensPhoneSmsAndMaps() {
        open(5103);
        // 5103 is first in the sequence (no previous arrow) and 5105 is last (no next arrow); each
        // move starts a new details instance.
        assertEquals(View.INVISIBLE, v(sDetsPreviousWi).getVisibility());
        tap(sDetsNextWi);
        start(dets.get());
        assertEquals(5105, app.getCurrentDelivery().getId());
        assertEquals(View.INVISIBLE, v(sDetsNextWi).getVisibility());
        // The call button is checked with CALL_PHONE granted, so it can start a tel: intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        tap(sDetsCallBtn);
        assertEquals("tel:303-555-0175", started().getDataString());
        tap(sDetsMenuMessageBtn);
        assertEquals("sms:303-555-0175", started().getDataString());
        tap(sDetsMainDestAdrValue);
        // The address tap opens a map intent whose "q" parameter is the one-line address.
        assertEquals("1001 S Gaylord St, Denver CO, 80209", started().getData().getQueryParameter("q"));
        tap(sDetsMenu);
        assertEquals("Advance to Delivered", text(d(detMenuAdvLbl)));
        dtap(detMenuDirRow);
        // The Directions row must target the maps app's package.
        assertEquals("com.google.android.apps.maps", started().getComponent().getPackageName());
        tap(sDetsPreviousWi);
        start(dets.get());
        assertEquals(5103, app.getCurrentDelivery().getId());
        tap(sDetsClose);
        assertTrue(dets.get().isFinishing());
    }

    @Test
    public void aChangedOrderReopensWhereItWasAndANewOrderOpensTheNewOrderScreen() {
        open(5103);
        // The screen is scrolled to 150 before the server changes the order; the "DMGeofence"
        // broadcast makes the details screen finish and come back showing the new label at the
        // same scroll position.
        v(sDetsScrollView).scrollTo(0, 150);
        server.order(5103).put("courierStatusLabel", "Running late");
        app.sendBroadcast(new Intent("DMGeofence"));
        reopen();
        is("Running late", sDetsStatusValue);
        assertEquals(150, v(sDetsScrollView).getScrollY());
        // Moving 5101 back to this driver (courier 7) before the next broadcast makes details
        // start the new-order screen for 5101.
        server.order(5101).put("courierId", 7L);
        app.sendBroadcast(new Intent("DMGeofence"));
        waitFor(() -> shadowOf(dets.get()).peekNextStartedActivity() != null);
        assertEquals(NewOrderActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(5101, app.getNextDelivery().getId());
    }

    @Test
    public void aNewOrderAlreadyShownLeavesTheDetailsToFollowTheServer() {
        // Here sign-in's new-order screen is built and closed first; the same change and broadcast
        // must still lead to a reopened details screen showing the new label.
        list = signIn(app);
        Activity shown = Robolectric.buildActivity(NewOrderActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        shown.findViewById(newDetsCloseBtn).performClick();
        openRow(5103);
        server.order(5103).put("courierStatusLabel", "Running late");
        app.sendBroadcast(new Intent("DMGeofence"));
        reopen();
        is("Running late", sDetsStatusValue);
    }

    @Test
    public void aNewOrderInTheDetailsOffersNoPreviousOrder() {
        list = signIn(app);
        // Details is built with no intent after the NEW order 5101 is set as the current delivery;
        // no previous arrow may be offered.
        for (Delivery d : app.getDeliveries()) if (d.getId() == 5101) app.setCurrentDelivery(d);
        dets = Robolectric.buildActivity(DriverDetailsActivity.class).setup();
        assertEquals(View.INVISIBLE, v(sDetsPreviousWi).getVisibility());
    }
}
