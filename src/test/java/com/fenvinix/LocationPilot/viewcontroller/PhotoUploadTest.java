package com.fenvinix.LocationPilot.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.fenvinix.LocationPilot.AppTest;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.PhotoQueue;
import com.fenvinix.LocationPilot.model.PhotoUpload;
import com.fenvinix.virtuern.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest extends AppTest {
    ActivityController<DriverActivity> list;

    @Before
    public void signInWithACamera() throws Exception {
        // FileProvider keeps the roots of the first test's files directory
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // no NEW orders, so the details refresh themselves rather than show a new order
        server.order(5101).put("status", "ACCEPTED");
        server.order(5102).put("status", "ACCEPTED");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        list = signIn(app);
    }

    ActivityController<DriverDetailsActivity> open(int id) {
        for (Delivery d : app.getDeliveries()) if (d.getId() == id) app.setCurrentDelivery(d);
        return Robolectric.buildActivity(DriverDetailsActivity.class).setup();
    }

    /** Waits for the details to close on a changed order and opens them again as the list does. */
    ActivityController<DriverDetailsActivity> reopened(ActivityController<DriverDetailsActivity> details) {
        waitFor(details.get()::isFinishing);
        list.pause().resume();
        Intent i;
        do i = shadowOf(list.get()).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(DriverDetailsActivity.class.getName()));
        return Robolectric.buildActivity(DriverDetailsActivity.class, i).setup();
    }

    /** Answers the camera app the screen started with a red 80x60 picture in the file it was given. */
    static void answerCamera(Activity screen) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Uri file = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    static Dialog failureDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn) != null);
        return ShadowDialog.getLatestDialog();
    }

    static void sign(CaptureSignature capture) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            capture.pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 45 * action, 10 + 25 * action, 0));
        capture.findViewById(R.id.captureSigSave).performClick();
        waitFor(capture::isFinishing);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> images(int id) {
        return (Map<String, Object>) server.order(id).get("images");
    }

    void serverDown(boolean down) {
        app.getSharedPreferences("mainPrefs", 0).edit().putString("urlPref", down ? "http://127.0.0.1:9/" : baseUrl()).commit();
    }

    static void waitForImage(ImageView view) {
        waitFor(() -> view.getDrawable() != null);
    }

    @Test
    public void proofPhotosAreUploadedAndShownInThePager() throws Exception {
        ActivityController<DriverDetailsActivity> details = open(5103);
        for (int i = 0; i < 2; i++) {
            details.get().findViewById(R.id.sDetsTakePicBtn).performClick();
            answerCamera(details.get());
            details = reopened(details);
        }
        assertEquals("Upload successful", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("/uploads/1.jpg", "/uploads/2.jpg"), images(5103).get("pod"));
        assertEquals(80, BitmapFactory.decodeByteArray(server.file("uploads/2.jpg"), 0, server.file("uploads/2.jpg").length).getWidth());
        DriverDetailsActivity shown = details.get();
        ViewPager pager = shown.findViewById(R.id.sDetsPhotoPager);
        assertEquals(2, pager.getAdapter().getCount());
        shown.findViewById(R.id.sDetsPhotosRight).performClick();
        assertEquals(1, pager.getCurrentItem());
        shown.findViewById(R.id.sDetsPhotosRight).performClick();
        assertEquals(0, pager.getCurrentItem());
        shown.findViewById(R.id.sDetsPhotosLeft).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aFailedUploadIsRetriedDiscardedOrQueuedAndTheQueueSyncs() throws Exception {
        ActivityController<DriverDetailsActivity> details = open(5103);
        serverDown(true);
        details.get().findViewById(R.id.sDetsTakePicBtn).performClick();
        answerCamera(details.get());
        Dialog failed = failureDialog(null);
        failed.findViewById(R.id.dialogSecondBtn).performClick(); // Try now
        Dialog again = failureDialog(failed);
        assertFalse(failed.isShowing());
        again.findViewById(R.id.dialogThirdBtn).performClick(); // Discard
        assertTrue(app.getUploadQueue().getUploads().isEmpty());
        details.get().findViewById(R.id.sDetsTakePicBtn).performClick();
        answerCamera(details.get());
        failureDialog(again).findViewById(R.id.dialogFirstBtn).performClick(); // Try later
        PhotoUpload queued = PhotoQueue.load(app).getUploads().get(0);
        assertEquals(300, queued.getType());
        assertEquals(5103, queued.getDeliveryId());

        serverDown(false);
        details = reopened(details);
        assertEquals(1, ((ViewPager) details.get().findViewById(R.id.sDetsPhotoPager)).getAdapter().getCount());
        details.get().findViewById(R.id.sDetsPhotoSync).performClick();
        waitFor(() -> app.getUploadQueue().getUploads().isEmpty());
        assertEquals(List.of("/uploads/1.jpg"), images(5103).get("pod"));
        assertTrue(PhotoQueue.load(app).getUploads().isEmpty());
    }

    @Test
    public void aPhotoIdIsUploadedAndShownInItsOwnImage() throws Exception {
        ActivityController<DriverDetailsActivity> details = open(5103);
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.sDetsPhotoIdReq).getVisibility());
        details.get().findViewById(R.id.sDetsTakePhotoIdBtn).performClick();
        answerCamera(details.get());
        details = reopened(details);
        assertEquals(List.of("/uploads/1.jpg"), images(5103).get("photoId"));
        assertEquals(List.of(), images(5103).get("pod"));
        assertEquals(View.GONE, details.get().findViewById(R.id.sDetsPhotoIdReq).getVisibility());
        waitForImage(details.get().findViewById(R.id.sDetsPhotoIdImage));
    }

    @Test
    public void aSignatureIsDrawnAndUploadedWithItsSigner() {
        ActivityController<DriverDetailsActivity> details = open(5103);
        details.get().findViewById(R.id.sDetsTakeSigBtn).performClick();
        details.pause();
        EsigRelationship esig = Robolectric.buildActivity(EsigRelationship.class, shadowOf(details.get()).getNextStartedActivity()).setup().get();
        esig.findViewById(R.id.sigOptionFamily).performClick();
        EditText name = esig.findViewById(R.id.sigNameField);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter your name in the field provided", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(esig).getNextStartedActivity());
        name.setText("Maria Lopez");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sign(Robolectric.buildActivity(CaptureSignature.class, shadowOf(esig).getNextStartedActivity()).setup().get());
        assertEquals("/uploads/1.jpg", images(5103).get("signature"));
        assertEquals("Maria Lopez", images(5103).get("signerName"));
        assertEquals("Family Member", images(5103).get("relationship"));
        Bitmap stored = BitmapFactory.decodeByteArray(server.file("uploads/1.jpg"), 0, server.file("uploads/1.jpg").length);
        assertTrue(Color.red(stored.getPixel(55, 35)) < 128 && Color.red(stored.getPixel(5, 60)) > 200);

        esig.findViewById(R.id.sigCancel).performClick();
        details.resume();
        waitForImage(reopened(details).get().findViewById(R.id.sDetsSigImage));
    }

    @Test
    public void aSignatureThatFailsIsQueuedAndSyncedWithItsSigner() {
        serverDown(true);
        sign(Robolectric.buildActivity(CaptureSignature.class, new Intent(app, CaptureSignature.class)
                .putExtra("otherName", "Ann Roe").putExtra("relationship", "Neighbor").putExtra("serverId", 5103)).setup().get());
        assertEquals(302, PhotoQueue.load(app).getUploads().get(0).getType());
        assertEquals(null, images(5103).get("signerName"));
        serverDown(false);
        DriverDetailsActivity details = open(5103).get();
        details.findViewById(R.id.sDetsSignatureSync).performClick();
        waitFor(() -> app.getUploadQueue().getUploads().isEmpty());
        assertEquals("/uploads/1.jpg", images(5103).get("signature"));
        assertEquals("Ann Roe", images(5103).get("signerName"));
        assertEquals("Neighbor", images(5103).get("relationship"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappingTheSignatureOrPhotoIdEnlargesIt() {
        images(5103).put("signature", "/dssb/assets/images/sig_100236.png");
        ((List<Object>) images(5103).get("photoId")).add("/dssb/assets/images/pod_100236.png");
        DriverDetailsActivity details = reopened(open(5103)).get();
        for (int image : new int[]{R.id.sDetsSigImage, R.id.sDetsPhotoIdImage}) {
            details.findViewById(image).performClick();
            Intent enlarge = shadowOf(details).getNextStartedActivity();
            assertTrue(enlarge.getStringExtra("imageUrl").startsWith(baseUrl() + "dssb/assets/images/"));
            waitForImage(Robolectric.buildActivity(EnlargePhotoActivity.class, enlarge).setup().get().findViewById(R.id.enlargeImage));
        }
    }

    @Test
    public void thePreviewShowsTheTakenPictureAndRetakesOrUploadsIt() throws Exception {
        for (Delivery d : app.getDeliveries()) if (d.getId() == 5103) app.setCurrentDelivery(d);
        PreviewActivity preview = null;
        for (int i = 0; i < 2; i++) {
            if (preview != null) preview.findViewById(R.id.previewRetake).performClick();
            Activity camera = Robolectric.buildActivity(CameraActivity.class,
                    preview == null ? null : shadowOf(preview).getNextStartedActivity()).setup().get();
            answerCamera(camera);
            preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
            Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
            assertEquals(80, shown.getWidth());
        }
        serverDown(true);
        preview.findViewById(R.id.previewUse).performClick();
        Dialog failed = failureDialog(null);
        assertEquals("OK", ((TextView) failed.findViewById(R.id.dialogFirstBtn)).getText().toString());
        serverDown(false);
        failed.findViewById(R.id.dialogSecondBtn).performClick(); // Retry
        waitFor(preview::isFinishing);
        assertFalse(failed.isShowing());
        assertEquals(List.of("/uploads/1.jpg"), images(5103).get("pod"));
    }
}
