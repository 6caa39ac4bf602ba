package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.ShadowYuvImageJpeg;
import com.fenvinix.virtuern.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = ShadowYuvImageJpeg.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScanTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Puts a Code 128 barcode of the text in front of the stand-in camera. */
    private void camera(String text) throws Exception {
        // Each true cell of the 600x300 matrix becomes a black pixel and each false one white.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 600, 300);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // Each file is named after its text, so one test can stage several codes in the folder,
        // which the rule deletes afterwards.
        File file = tmp.newFile(text + ".png");
        ImageIO.write(image, "png", file);
        // A system property outlives the test, so noCamera clears it after each one.
        System.setProperty("camera.stub.image", file.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void noCamera() {
        System.clearProperty("camera.stub.image");
    }

    private static String scanMessage(DriverActivity list) {
        // Resets the dialog record first, so waitFor only sees a dialog raised by this scan.
        ShadowAlertDialog.reset();
        list.findViewById(R.id.driverScanBtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scanningANewOrdersNumberOpensThatOrder() throws Exception {
        DriverActivity list = signIn(app).get();
        camera("100232");
        list.findViewById(R.id.driverScanBtn).performClick();
        // The scan layout is already showing right after the tap, before any frame is decoded.
        assertEquals(View.VISIBLE, list.findViewById(R.id.driverScanLayout).getVisibility());
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("fromBarcode", false));
        NewOrderActivity order = Robolectric.buildActivity(NewOrderActivity.class, next).setup().get();
        assertEquals("100232", ((TextView) order.findViewById(R.id.newDetsONValue)).getText().toString());
        // Opened from a scan, the order screen hides its menu button.
        assertEquals(View.GONE, order.findViewById(R.id.newDetsMenuBtn).getVisibility());
        assertEquals("NEW", server.order(5102).get("status"));
    }

    @Test
    public void unknownAndAcceptedNumbersAreRefusedAndCancelOrBackCloseTheScanner() throws Exception {
        DriverActivity list = signIn(app).get();
        camera("999999");
        // A number missing from the seed gives an alert with the message line, a newline and the
        // number.
        assertEquals("Order not found\n999999", scanMessage(list));
        list.findViewById(R.id.bcCancel).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.driverScanLayout).getVisibility());

        camera("100233");
        // 100233 is refused as already accepted.
        assertEquals("Order Already Accepted\n100233", scanMessage(list));
        list.onBackPressed();
        // Back with the scanner open removes its fragment and hides the layout instead of
        // finishing the list.
        waitFor(() -> list.getSupportFragmentManager().findFragmentById(R.id.driverScanLayout) == null);
        assertEquals(View.GONE, list.findViewById(R.id.driverScanLayout).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void debugScreensCameraButtonListsTheScannedCode() throws Exception {
        camera("100231");
        // The debug screen needs no sign-in; its camera button starts the scanner for a result.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.dbCamera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(debug).getNextStartedActivityForResult();
        // Robolectric does not launch started activities itself, so the scanner is built from the
        // requested intent.
        BTestActivity scanner = Robolectric.buildActivity(BTestActivity.class, scan.intent).setup().get();
        waitFor(scanner::isFinishing);

        // The scanner's result is handed back by hand, after which the code shows as the first
        // child of the barcode list.
        shadowOf(debug).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        LinearLayout codes = debug.findViewById(R.id.dbBarcodeLL);
        assertEquals("100231", ((TextView) codes.getChildAt(0)).getText().toString());
    }

    @Test
    public void aFrameThatFailsToEncodeIsSkippedAndTheNextOneScans() throws Exception {
        DriverActivity list = signIn(app).get();
        while (shadowOf(list).getNextStartedActivity() != null) ;
        camera("100232");
        // One encode failure spoils the first frame; the scan must still complete from a later
        // frame.
        ShadowYuvImageJpeg.failures = 1;
        list.findViewById(R.id.driverScanBtn).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("fromBarcode", false));
    }

    @Test
    public void theScannerComesBackAfterARotationAndStillReturnsTheCode() throws Exception {
        // The scanner is running before any camera image is set.
        ActivityController<BTestActivity> scanner = Robolectric.buildActivity(BTestActivity.class).setup();
        camera("100231");
        // recreate runs the destroy and create cycle a rotation causes; the new instance must
        // resume scanning.
        scanner.recreate();
        waitFor(scanner.get()::isFinishing);
        // The code comes back as the result intent's data string.
        assertEquals("100231", shadowOf(scanner.get()).getResultIntent().getDataString());
    }
}
