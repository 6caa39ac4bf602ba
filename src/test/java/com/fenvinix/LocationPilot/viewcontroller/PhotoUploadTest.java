/*
 * Robolectric tests of taking, uploading, queueing and showing proof photos, photo IDs and
 * signatures for order 5103, on the delivery details screen and on the camera and preview screens.
 * Before each test, the setup clears FileProvider's cache, marks 5101 and 5102 ACCEPTED, registers
 * a resolvable camera app, signs in, and makes 5103 the current delivery. takePicture plays the
 * camera app by writing a red 80x60 JPEG to the capture uri. After a change, the details screen
 * finishes, and reopened() starts it again as the list would. serverDown points the app at an
 * address where requests fail, so failure dialogs and PhotoQueue can be checked. images() and
 * stored() read what the server kept.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.*;
import com.fenvinix.virtuern.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/**
 * Native graphics make JPEG encoding and decoding produce real pixels. The width checks and the
 * getPixel checks on stored images depend on this.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest extends AppTest {
    /**
     * Both controllers are kept so that tests can drive the lifecycle. reopened() pauses and
     * resumes the list, and open() and reopened() replace `details` each time.
     */
    ActivityController<DriverActivity> list;
    ActivityController<DriverDetailsActivity> details;

    @Before
    public void signInWithACamera() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // holds the first test's directories
        // The cache is a private static field reached by reflection. Clearing it makes
        // FileProvider read its paths afresh for this test's app.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server.order(5101).put("status", "ACCEPTED"); // no NEW order: the details refresh themselves
        server.order(5102).put("status", "ACCEPTED");
        // The CAMERA permission plus an activity that resolves ACTION_IMAGE_CAPTURE let the
        // take-picture buttons start the capture intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        list = signIn(app);
        // Picks order 5103 as the current delivery, which the details screen then shows.
        for (Delivery d : app.getDeliveries()) if (d.getId() == 5103) app.setCurrentDelivery(d);
    }

    DriverDetailsActivity open() {
        details = Robolectric.buildActivity(DriverDetailsActivity.class).setup();
        return details.get();
    }

    /** Waits for the details to close on the changed order and opens them again as the list does. */
    DriverDetailsActivity reopened() {
        waitFor(details.get()::isFinishing);
        // Pausing and resuming the list makes it start the details screen again.
        list.pause().resume();
        Intent i;
        // Skips any other intents the list started. If no details intent comes,
        // getNextStartedActivity yields null, and the loop fails on it.
        do i = shadowOf(list.get()).getNextStartedActivity();
        while (!i.getComponent().getClassName().endsWith("DriverDetailsActivity"));
        details = Robolectric.buildActivity(DriverDetailsActivity.class, i).setup();
        return details.get();
    }

    /** Taps the button, then answers the camera app with a red 80x60 picture in the file given. */
    static void takePicture(Activity screen, int button) throws Exception {
        // A button of 0 means the screen has already asked for the capture itself, as
        // CameraActivity does.
        if (button != 0) screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Writes the picture to the uri the screen passed as EXTRA_OUTPUT. The result carries no
        // data, so the screen must read back its own file.
        try (OutputStream out = screen.getContentResolver().openOutputStream(
                capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    static Dialog failureDialog(Dialog previous) {
        // A failure dialog is the newest dialog that differs from `previous` and has
        // dialogFirstBtn. Passing null accepts the first such dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn) != null);
        return ShadowDialog.getLatestDialog();
    }

    static void sign(Intent intent) {
        CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, intent).setup().get();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            capture.pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 45 * action, 10 + 25 * action, 0));
        capture.findViewById(R.id.captureSigSave).performClick();
        waitFor(capture::isFinishing);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> images() {
        return (Map<String, Object>) server.order(5103).get("images");
    }

    Bitmap stored(int n) {
        // Uploads are stored as uploads/1.jpg, uploads/2.jpg and so on, in the order the server
        // received them.
        byte[] jpeg = server.file("uploads/" + n + ".jpg");
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    void serverDown(boolean down) {
        // commit() writes synchronously, so the very next request already uses the new address.
        app.getSharedPreferences("mainPrefs", 0).edit().putString("urlPref", down ? "http://127.0.0.1:9/" : baseUrl()).commit();
    }

    static void waitForImage(ImageView view) {
        waitFor(() -> view.getDrawable() != null);
    }

    @Test
    public void proofPhotosAreUploadedAndShownInThePager() throws Exception {
        open();
        // Each upload closes the details screen, so the screen is reopened before the second
        // picture and before the pager is read.
        for (int i = 0; i < 2; i++) {
            takePicture(details.get(), R.id.sDetsTakePicBtn);
            reopened();
        }
        assertEquals("Upload successful", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("/uploads/1.jpg", "/uploads/2.jpg"), images().get("pod"));
        assertEquals(80, stored(2).getWidth());
        ViewPager pager = details.get().findViewById(R.id.sDetsPhotoPager);
        assertEquals(2, pager.getAdapter().getCount());
        // With two pages, Right, Right, Left take the page 0 to 1, 1 to 0, and 0 to 1. Each tap
        // flips the page, and at the last page Right wraps to the first.
        for (int id : new int[]{R.id.sDetsPhotosRight, R.id.sDetsPhotosRight, R.id.sDetsPhotosLeft}) {
            int before = pager.getCurrentItem();
            details.get().findViewById(id).performClick();
            assertEquals(1 - before, pager.getCurrentItem());
        }
    }

    @Test
    public void aFailedUploadIsRetriedDiscardedOrQueuedAndTheQueueSyncs() throws Exception {
        open();
        serverDown(true);
        takePicture(details.get(), R.id.sDetsTakePicBtn);
        Dialog failed = failureDialog(null);
        failed.findViewById(R.id.dialogSecondBtn).performClick(); // Try now
        // Try now fails again while the server is down. It opens a new failure dialog and closes
        // the old one.
        Dialog again = failureDialog(failed);
        assertFalse(failed.isShowing());
        again.findViewById(R.id.dialogThirdBtn).performClick(); // Discard
        assertTrue(app.getUploadQueue().getUploads().isEmpty());
        takePicture(details.get(), R.id.sDetsTakePicBtn);
        failureDialog(again).findViewById(R.id.dialogFirstBtn).performClick(); // Try later
        // Try later saves the upload, so PhotoQueue.load reads it back for this delivery.
        PhotoUpload queued = PhotoQueue.load(app).getUploads().get(0);
        assertEquals(300, queued.getType());
        assertEquals(5103, queued.getDeliveryId());

        serverDown(false);
        DriverDetailsActivity shown = reopened();
        // The queued photo already shows in the pager before it is synced. The sync then uploads
        // it and empties the queue both in memory and in storage.
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.sDetsPhotoPager)).getAdapter().getCount());
        shown.findViewById(R.id.sDetsPhotoSync).performClick();
        waitFor(() -> app.getUploadQueue().getUploads().isEmpty());
        assertEquals(List.of("/uploads/1.jpg"), images().get("pod"));
        assertTrue(PhotoQueue.load(app).getUploads().isEmpty());
    }

    @Test
    public void aPhotoIdIsUploadedAndShownInItsOwnImage() throws Exception {
        // The photo-ID prompt shows until a photo ID has been uploaded. The photo goes to the
        // server's photoId list, and pod stays empty.
        assertTrue(open().findViewById(R.id.sDetsPhotoIdReq).isShown());
        takePicture(details.get(), R.id.sDetsTakePhotoIdBtn);
        reopened();
        assertEquals(List.of("/uploads/1.jpg"), images().get("photoId"));
        assertEquals(List.of(), images().get("pod"));
        assertFalse(details.get().findViewById(R.id.sDetsPhotoIdReq).isShown());
        waitForImage(details.get().findViewById(R.id.sDetsPhotoIdImage));
    }

    @Test
    public void aSignatureIsDrawnAndUploadedWithItsSigner() {
        open().findViewById(R.id.sDetsTakeSigBtn).performClick();
        // Pausing the details screen mimics leaving it for the signature screens started from it.
        details.pause();
        Activity esig = Robolectric.buildActivity(EsigRelationship.class, shadowOf(details.get()).getNextStartedActivity()).setup().get();
        esig.findViewById(R.id.sigOptionFamily).performClick();
        EditText name = esig.findViewById(R.id.sigNameField);
        // Family Member requires a name. Pressing Done with an empty field shows a toast and
        // starts nothing.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter your name in the field provided", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(esig).getNextStartedActivity());
        name.setText("Maria Lopez");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sign(shadowOf(esig).getNextStartedActivity());
        assertEquals("/uploads/1.jpg", images().get("signature"));
        assertEquals("Maria Lopez", images().get("signerName"));
        assertEquals("Family Member", images().get("relationship"));
        // The stroke ends at (55,35), so that pixel holds dark ink. (5,60) is off the stroke and
        // has a high red value.
        assertTrue(Color.red(stored(1).getPixel(55, 35)) < 128 && Color.red(stored(1).getPixel(5, 60)) > 200);
        esig.findViewById(R.id.sigBack).performClick();
        esig.findViewById(R.id.sigOptionCust).performClick();
        // Choosing Customer starts the signature screen without an otherName extra.
        assertFalse(shadowOf(esig).getNextStartedActivity().hasExtra("otherName"));

        esig.findViewById(R.id.sigCancel).performClick();
        details.resume();
        waitForImage(reopened().findViewById(R.id.sDetsSigImage));
    }

    @Test
    public void aCustomersSignatureThatFailsIsQueuedAndSynced() {
        serverDown(true);
        // Built without an intent, the screen works on the current delivery, 5103. The customer's
        // name, Alicia Grant, comes from that order.
        Activity esig = Robolectric.buildActivity(EsigRelationship.class).setup().get();
        esig.findViewById(R.id.sigOptionCust).performClick();
        sign(shadowOf(esig).getNextStartedActivity());
        assertEquals(302, PhotoQueue.load(app).getUploads().get(0).getType());
        serverDown(false);
        // The queued signature shows on the details screen before it is synced.
        waitForImage(open().findViewById(R.id.sDetsSigImage));
        details.get().findViewById(R.id.sDetsSignatureSync).performClick();
        waitFor(() -> app.getUploadQueue().getUploads().isEmpty());
        assertEquals("/uploads/1.jpg", images().get("signature"));
        assertEquals("Alicia Grant", images().get("signerName"));
        assertEquals("Customer", images().get("relationship"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappingTheSignatureOrPhotoIdEnlargesIt() {
        // Server-side paths for the signature and the photo ID make both images tappable.
        images().put("signature", "/dssb/assets/images/sig_100236.png");
        ((List<Object>) images().get("photoId")).add("/dssb/assets/images/pod_100236.png");
        open();
        DriverDetailsActivity shown = reopened();
        for (int image : new int[]{R.id.sDetsSigImage, R.id.sDetsPhotoIdImage}) {
            shown.findViewById(image).performClick();
            Intent enlarge = shadowOf(shown).getNextStartedActivity();
            // The enlarge intent's URL is the base URL followed by the stored path without its
            // leading slash.
            assertTrue(enlarge.getStringExtra("imageUrl").startsWith(baseUrl() + "dssb/assets/images/"));
            waitForImage(Robolectric.buildActivity(EnlargePhotoActivity.class, enlarge).setup().get().findViewById(R.id.enlargeImage));
        }
        // Without extras, the enlarge screen does not finish.
        assertFalse(Robolectric.buildActivity(EnlargePhotoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void thePreviewShowsTheTakenPictureAndRetakesOrUploadsIt() throws Exception {
        Activity preview = null;
        for (int i = 0; i < 2; i++) {
            if (preview != null) preview.findViewById(R.id.previewRetake).performClick();
            // The first pass builds the camera screen with no intent. The second pass builds it
            // from the intent the preview's Retake button started.
            Activity camera = Robolectric.buildActivity(CameraActivity.class,
                    preview == null ? null : shadowOf(preview).getNextStartedActivity()).setup().get();
            takePicture(camera, 0);
            preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
            ImageView image = preview.findViewById(R.id.previewImage);
            assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
        serverDown(true);
        preview.findViewById(R.id.previewUse).performClick();
        Dialog failed = failureDialog(null);
        // The preview's failure dialog puts OK first. Its second button retries, and here it does
        // so after the server is reachable again.
        assertEquals("OK", ((TextView) failed.findViewById(R.id.dialogFirstBtn)).getText().toString());
        serverDown(false);
        failed.findViewById(R.id.dialogSecondBtn).performClick(); // Retry
        waitFor(preview::isFinishing);
        assertFalse(failed.isShowing());
        assertEquals(List.of("/uploads/1.jpg"), images().get("pod"));
    }

    @Test
    public void thePreviewKeepsThePictureWhenTheAppComesBack() throws Exception {
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        takePicture(camera, 0);
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup();
        // A full stop and restart cycle must neither finish the preview nor lose the picture,
        // which Use still uploads.
        preview.pause().stop().restart().start().resume();
        assertFalse(preview.get().isFinishing());
        preview.get().findViewById(R.id.previewUse).performClick();
        waitFor(preview.get()::isFinishing);
        assertEquals(List.of("/uploads/1.jpg"), images().get("pod"));
    }
}
