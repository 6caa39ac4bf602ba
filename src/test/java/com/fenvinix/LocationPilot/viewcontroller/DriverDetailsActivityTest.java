package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.virtuern.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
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
        ListView rows = list.get().findViewById(R.id.deliveryList);
        waitFor(() -> rows.getCount() > 0);
        for (int i = 0; i < rows.getCount(); i++)
            if (((Delivery) rows.getItemAtPosition(i)).getId() == id) shadowOf(rows).performItemClick(i);
        start(list.pause().get());
    }

    private void start(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (dets != null) dets.pause().stop().destroy();
        dets = Robolectric.buildActivity(DriverDetailsActivity.class, intent).setup();
        waitFor(() -> true);
    }

    /** Waits for the details screen to leave, then lets the list reopen it. */
    private void reopen() {
        waitFor(dets.get()::isFinishing);
        dets.pause().stop().destroy();
        dets = null;
        list.resume();
        start(list.pause().get());
    }

    private View screen() {
        return dets.get().getWindow().getDecorView();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View view(Object in, int id) {
        return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static void click(Object in, int id) {
        view(in, id).performClick();
    }

    private static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    private static void type(Object in, int id, String s) {
        ((EditText) view(in, id)).setText(s);
    }

    private View part(int i) {
        return ((ViewGroup) view(screen(), R.id.sDetsPartsLayout)).getChildAt(i);
    }

    private Map<String, Object> serverPart(int i) {
        return (Map<String, Object>) ((List<?>) server.order(5103).get("parts")).get(i);
    }

    private JSONObject groupJsonOrder(int id) throws Exception {
        for (int i = 0; ; i++) {
            JSONObject o = app.getGroupJson().getJSONArray("orders").getJSONObject(i);
            if (o.getInt("id") == id) return o;
        }
    }

    private Intent started() {
        return shadowOf(dets.get()).getNextStartedActivity();
    }

    @Test
    public void showsTheOrder() {
        Map<String, Object> o = server.order(5103), x = (Map<String, Object>) o.get("extension");
        o.put("homePhone", "303-555-0194");
        x.put("deliveryInstructions", "Ring <b>twice</b>");
        x.put("driverAlerts", "Dog in yard");
        ((Map<String, Object>) o.get("deliveryLocation")).put("lat", 0L);
        ((Map<String, Object>) o.get("deliveryLocation")).put("lng", 0L);
        open(5103);
        View v = screen();
        assertEquals("Order: Alicia Grant", text(v, R.id.sDetsTitle));
        assertEquals("Accepted", text(v, R.id.sDetsStatusValue));
        assertEquals(View.VISIBLE, view(v, R.id.sDetsStatusIcon).getVisibility());
        assertEquals("(303) 555-0173", text(v, R.id.sDetsMainPhoneValue));
        assertEquals("(303) 555-0194", text(v, R.id.sDetsSecondPhoneValue));
        assertEquals("Front Range Supply", text(v, R.id.sDetsPickupName));
        assertEquals(View.GONE, view(v, R.id.sDetsDropoffLine1).getVisibility());
        assertEquals("100233", text(v, R.id.sDetsONValue));
        assertEquals("Front Range Supply", text(v, R.id.sDetsShipperValue));
        assertEquals("Alicia Grant", text(v, R.id.sDetsCustomerValue));
        assertEquals(View.VISIBLE, view(v, R.id.sDetsWindowLayout).getVisibility());
        assertEquals("Ring twice", ((TextView) ((ViewGroup) view(v, R.id.sDetsDiLayout)).getChildAt(0)).getText().toString());
        assertEquals("Dog in yard", text(v, R.id.sDetsDaBody));
        assertEquals("USB-C cable", text(part(1), R.id.piDescVal));
        assertEquals(View.VISIBLE, view(v, R.id.sDetsidNumberReq).getVisibility());
        assertEquals("Advance to Waiting", text(v, R.id.sDetsAdvanceButton));
    }

    @Test
    public void advanceRunsTheOrderToAtLocation() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(39.75);
        app.setLastLocation(here);
        open(5103);
        click(screen(), R.id.sDetsMenu);
        click(dialog(), R.id.detMenuAdvRow);
        for (String next : new String[]{"WAITING", "ENROUTE", "APPROACHING", "AT_LOCATION"}) {
            if (!next.equals("WAITING")) click(screen(), R.id.sDetsAdvanceButton);
            click(dialog(), R.id.dialogPositiveBtn);
            assertEquals(next, groupJsonOrder(5103).get("status"));
            reopen();
            assertEquals(next, server.order(5103).get("status"));
            assertEquals(next, groupJsonOrder(5103).get("status"));
        }
        assertEquals("At Location", text(screen(), R.id.sDetsStatusValue));
        assertEquals(View.GONE, view(screen(), R.id.sDetsAdvanceButton).getVisibility());
        assertEquals(39.75, server.track().get(0)[0], 1e-9);
    }

    @Test
    public void completeDeliversRatesClosesAndTheListShowsItDelivered() {
        open(5105);
        click(screen(), R.id.sDetsCompleteButton);
        type(dialog(), R.id.completeDiagField, "Left at the door");
        click(dialog(), R.id.dialogPositiveBtn);
        waitFor(dets.get()::isFinishing);
        Map<String, Object> o = server.order(5105);
        assertEquals("DELIVERED", o.get("status"));
        assertEquals(0L, o.get("rating"));
        assertTrue(o.get("driverNotes").toString().contains("Left at the door"));
        assertEquals("delivered", ((Map<?, ?>) ((List<?>) o.get("parts")).get(0)).get("status"));
        dets.pause().stop().destroy();
        list.resume();
        ListView rows = list.get().findViewById(R.id.deliveryList);
        waitFor(() -> text(rows.getAdapter().getView(1, null, rows), R.id.oi718MainStatusValue).equals("Delivered"));
    }

    @Test
    public void completeAsksForTheIdNumberThenTheSignature() {
        open(5103);
        click(screen(), R.id.sDetsCompleteButton);
        assertEquals("ID Number Required", text(dialog(), androidx.appcompat.R.id.alertTitle));
        click(screen(), R.id.sDetsidNumberLayout);
        AlertDialog d = (AlertDialog) dialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Id Number cannot be emtpy", ShadowToast.getTextOfLatestToast());
        ((EditText) ((ViewGroup) ((ViewGroup) view(d, androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("D-4471");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "D-4471".equals(((Map<?, ?>) server.order(5103).get("extension")).get("idNumber")));
        reopen();
        assertEquals("D-4471", text(screen(), R.id.sDetsidNumberValue));
        click(screen(), R.id.sDetsCompleteButton);
        assertEquals("Signature Required", text(dialog(), androidx.appcompat.R.id.alertTitle));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(EsigRelationship.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void undeliverableNeedsAReason() {
        open(5103);
        click(screen(), R.id.sDetsUndeliverableBtn);
        Dialog d = dialog();
        click(d, R.id.dialogPositiveBtn);
        assertEquals("A reason is required", ShadowToast.getTextOfLatestToast());
        click(d, R.id.undRadioRefused);
        type(d, R.id.undOtherTxt, "Back door locked");
        click(d, R.id.dialogPositiveBtn);
        waitFor(dets.get()::isFinishing);
        assertEquals("UNDELIVERABLE", server.order(5103).get("status"));
        assertEquals("Refused - Back door locked", server.order(5103).get("orderStatusReason"));
    }

    @Test
    public void notesAreAddedAndShown() throws Exception {
        open(5103);
        click(screen(), R.id.sDetsNoteButton);
        type(dialog(), R.id.noteDiagField, "Gate was open");
        click(dialog(), R.id.dialogPositiveBtn);
        assertTrue(groupJsonOrder(5103).get("driverNotes").toString().contains("Gate was open"));
        reopen();
        assertEquals(2, ((List<?>) server.order(5103).get("driverNotes")).size());
        click(screen(), R.id.sDetsNoteTxt);
        assertEquals("Called ahead, customer available after 2pm.\n\nGate was open", text(dialog(), R.id.dialogMessage));
    }

    @Test
    public void partsAreDeliveredRejectedAndEdited() {
        open(5103);
        click(part(0), R.id.piDeliveredBtn);
        click(dialog(), R.id.dialogPositiveBtn);
        reopen();
        click(part(1), R.id.piRejectBtn);
        click(dialog(), R.id.rejmPositiveBtn);
        assertEquals("Must give reason for rejection", ShadowToast.getTextOfLatestToast());
        type(dialog(), R.id.rejmOtherTxt, "Damaged");
        click(dialog(), R.id.rejmPositiveBtn);
        reopen();
        click(part(0), R.id.piEditAsset);
        type(dialog(), R.id.assetDiagField, "AST-1");
        click(dialog(), R.id.dialogPositiveBtn);
        reopen();
        click(part(1), R.id.piEditQuant);
        type(dialog(), R.id.quantDiagField, "2.75");
        click(dialog(), R.id.dialogPositiveBtn);
        reopen();
        assertEquals("delivered", text(part(0), R.id.piStatusVal));
        assertEquals("AST-1", text(part(0), R.id.piAssetVal));
        assertEquals("cancelled", text(part(1), R.id.piStatusVal));
        assertEquals("2.75", text(part(1), R.id.piQuantVal));
        assertEquals("delivered", serverPart(0).get("status"));
        assertEquals("AST-1", serverPart(0).get("assetId"));
        assertEquals("Damaged", serverPart(1).get("partStatusReason"));
        assertEquals(2.75, (Double) serverPart(1).get("quantity"), 1e-9);
    }

    @Test
    public void movesBetweenOrdersClosesAndOpensPhoneSmsAndMaps() {
        open(5103);
        assertEquals(View.INVISIBLE, view(screen(), R.id.sDetsPreviousWi).getVisibility());
        click(screen(), R.id.sDetsNextWi);
        start(dets.get());
        assertEquals(5105, app.getCurrentDelivery().getId());
        assertEquals(View.INVISIBLE, view(screen(), R.id.sDetsNextWi).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(screen(), R.id.sDetsCallBtn);
        assertEquals("tel:303-555-0175", started().getData().toString());
        click(screen(), R.id.sDetsMenuMessageBtn);
        assertEquals("sms:303-555-0175", started().getData().toString());
        click(screen(), R.id.sDetsMainDestAdrValue);
        assertEquals("1001 S Gaylord St, Denver CO, 80209", started().getData().getQueryParameter("q"));
        click(screen(), R.id.sDetsMenu);
        assertEquals("Advance to Delivered", text(dialog(), R.id.detMenuAdvLbl));
        click(dialog(), R.id.detMenuDirRow);
        assertEquals("com.google.android.apps.maps", started().getComponent().getPackageName());
        click(screen(), R.id.sDetsPreviousWi);
        start(dets.get());
        assertEquals(5103, app.getCurrentDelivery().getId());
        click(screen(), R.id.sDetsClose);
        assertTrue(dets.get().isFinishing());
    }

    @Test
    public void aChangedOrderReopensWhereItWasAndANewOrderOpensTheNewOrderScreen() {
        open(5103);
        ((ScrollView) view(screen(), R.id.sDetsScrollView)).scrollTo(0, 150);
        server.order(5103).put("courierStatusLabel", "Running late");
        app.sendBroadcast(new Intent("DMGeofence"));
        reopen();
        assertEquals("Running late", text(screen(), R.id.sDetsStatusValue));
        assertEquals(150, view(screen(), R.id.sDetsScrollView).getScrollY());
        server.order(5101).put("courierId", 7L);
        app.sendBroadcast(new Intent("DMGeofence"));
        waitFor(() -> shadowOf(dets.get()).peekNextStartedActivity() != null);
        assertEquals(NewOrderActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(5101, app.getNextDelivery().getId());
    }
}
