/*
 * Exercises DeliveryUtils on one server-shaped order JSON and on edited copies of it. Parsing is
 * checked for unit conversion, images, extension fields, parts and notes, and filtering for the
 * session's courier id. The remaining tests cover the version check, the status code ladder, and
 * the restart intent with device telemetry. checkAppVersion reads the static
 * DeliveryState.statusMessage, so that test assigns it before each call and reads toasts through
 * ShadowToast.
 */
package com.fenvinix.LocationPilot.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvinix.LocationPilot.DeliveryState;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Part;
import com.fenvinix.LocationPilot.model.UserSession;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveryUtilsTest {

    /**
     * org.json accepts the single-quoted keys. The order uses FEET units so its radii get
     * converted, and it carries two pod photos, two photo ids, two parts (the second without a
     * quantity) and two driver notes.
     */
    private static final String ORDER = "{'id':7001,'courierId':7,'status':'ENROUTE','orderNumber':'555','units':'FEET',"
            + "'originRadius':1000,'approachingRadius':5280,'deliveryStartTime':'03/04/26 2:30 PM',"
            + "'recipientName':'Ann','recipientPhone':'3035550100','deliveryLocation':{'lat':39.7,'lng':-104.9},"
            + "'deliveryAddress':{'line1':'1 Main St','city':'Denver','region':'CO','postalCode':'80202'},"
            + "'wayPoints':[{'name':'Depot','line1':'9 Dock Rd','location':{'lat':39.8,'lng':-105.0},'area':{'guid':'g1'}}],"
            + "'images':{'signature':'/s.png','pod':['/p1.jpg','/p2.jpg'],'photoId':['/id1.jpg','/id2.jpg']},"
            + "'extension':{'orderType':'Return','photoIdRequired':true,'idNumber':'D123','deliveryInstructions':'Side door'},"
            + "'parts':[{'referenceNumber':'R1','assetId':'A1','status':'pending','quantity':2.5},{'referenceNumber':'R2'}],"
            + "'driverNotes':[{'note':'Gate 4'},{'note':'Dog'}]}";

    @Test
    public void parseOrderReadsTheServersOrder() throws Exception {
        Delivery d = DeliveryUtils.parseOrder(new JSONObject(ORDER));

        assertEquals(7001, d.getId());
        assertEquals("ENROUTE", d.getStatus());
        // An extension orderType of Return yields type 3002; without the extension the next test
        // sees 3000.
        assertEquals(3002, d.getType());
        // 1000 feet becomes 305 metres: 1000 × 0.3048 = 304.8, rounded.
        assertEquals(305, d.getOriginSize());
        // 5280 feet is one mile: 5280 × 0.3048 = 1609.344, rounded to 1609.
        assertEquals(1609, d.getApproachingSize());
        // The order carries no destination radius, so the 100 comes from the parser itself.
        assertEquals(100, d.getDestinationSize());
        assertEquals("/s.png", d.getSignatureUrl());
        assertEquals(2, d.getPhotoUrls().size());
        // Only the first of the two photoId URLs is kept.
        assertEquals("/id1.jpg", d.getPhotoIdUrl());
        assertTrue(d.isPhotoIdRequired());
        assertEquals("D123", d.getIdNumber());
        assertEquals("Side door", d.getDeliveryInstructions());
        assertEquals("Depot", d.getPickups().get(0).getName());
        assertEquals(39.8, d.getPickups().get(0).getLocation().getLatitude(), 1e-9);
        // The destination's name is taken from recipientName.
        assertEquals("Ann", d.getDestination().getName());
        List<Part> parts = d.getParts();
        assertEquals(2, parts.size());
        assertEquals(2.5, parts.get(0).getQuantity(), 1e-9);
        assertTrue(parts.get(0).hasQuantity());
        // The second part has no quantity key, so hasQuantity reports false.
        assertEquals(false, parts.get(1).hasQuantity());
        assertEquals(2, d.getNotes().size());
        assertEquals("Gate 4", d.getNotes().get(0));
    }

    @Test
    public void metreRadiiAndMissingExtensionKeepDefaults() throws Exception {
        JSONObject o = new JSONObject(ORDER);
        o.remove("units");
        o.remove("extension");
        o.remove("status");
        // A start time with no date part must not make parseOrder fail.
        o.put("deliveryStartTime", "9:15 AM");
        Delivery d = DeliveryUtils.parseOrder(o);
        // With units removed, the radius is read as metres and 1000 stays 1000.
        assertEquals(1000, d.getOriginSize());
        assertEquals(3000, d.getType());
        // With the status key removed, the delivery reports DELIVERED.
        assertEquals("DELIVERED", d.getStatus());
    }

    @Test
    public void parseOrdersKeepsOnlyTheSessionsCourier() throws Exception {
        // The same order under id 7002 with courierId 9; only the original's courierId 7 matches
        // the session's user id 7.
        JSONObject other = new JSONObject(ORDER).put("id", 7002).put("courierId", 9);
        JSONObject list = new JSONObject().put("orders", new org.json.JSONArray().put(new JSONObject(ORDER)).put(other));
        UserSession session = new UserSession();
        session.setUserId(7);
        List<Delivery> mine = DeliveryUtils.parseOrders(list, session);
        assertEquals(1, mine.size());
        assertEquals(7001, mine.get(0).getId());
    }

    @Test
    public void onlyAnIncompatibleVersionFailsTheCheckAndABetterOneIsToldOnce() {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        DeliveryState.statusMessage = "BETTER_VERSION";
        // BETTER_VERSION passes the check and shows the versionToast.
        assertTrue(DeliveryUtils.checkAppVersion(ctx));
        assertEquals(ctx.getString(com.fenvinix.virtuern.R.string.versionToast), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A second call under the same status still passes, and no further toast appears.
        assertTrue(DeliveryUtils.checkAppVersion(ctx));
        assertEquals(0, ShadowToast.shownToastCount());
        DeliveryState.statusMessage = "INCOMPATIBLE";
        // Of the values tried, INCOMPATIBLE is the one that fails the check; OK passes.
        assertEquals(false, DeliveryUtils.checkAppVersion(ctx));
        DeliveryState.statusMessage = "OK";
        assertTrue(DeliveryUtils.checkAppVersion(ctx));
    }

    @Test
    public void statusCodesAndLabelsFollowTheStatusOrder() {
        // WAITING's code plus one decodes to ENROUTE, so the codes run in status order.
        assertEquals("ENROUTE", DeliveryUtils.codeToStatus(DeliveryUtils.statusToCode("WAITING") + 1));
        assertEquals("At Location", DeliveryUtils.nextStatusLabel("APPROACHING"));
        // DELIVERED ranks after NEW in that order.
        assertTrue(DeliveryUtils.statusAfter("DELIVERED", "NEW"));
        // A status outside the known list maps to code 7.
        assertEquals(7, DeliveryUtils.statusToCode("SOMETHING_ELSE"));
    }

    @Test
    public void restartingToLoginFromTheAppClearsTheTaskAndTelemetryCarriesTheInstalledVersion() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // It is started from the application rather than an activity; the mask checks that both
        // NEW_TASK and CLEAR_TASK are set, whatever other flags there are.
        DeliveryUtils.restartToLogin(app);
        int flags = shadowOf(app).getNextStartedActivity().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // Sets the installed versionName through the package manager shadow; addDeviceInfo copies
        // it into appVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
        assertEquals("2.1.0", DeliveryUtils.addDeviceInfo(app, new JSONObject()).getString("appVersion"));
    }
}
