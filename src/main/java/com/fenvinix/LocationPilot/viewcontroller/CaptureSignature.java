/*
 * save copies the pad into a bitmap on the UI thread, then uploads it in the background. Only if
 * the upload fails does it write the bitmap as a JPEG in the app's Pictures folder and build a
 * PhotoUpload with the same name, relationship, time, location and order id, so a later retry
 * sends what this attempt sent. Back on the UI thread it closes the progress dialog, queues the
 * upload if there is one, shows a toast and finishes.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.PhotoUpload;
import com.fenvinix.virtuern.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The driver hands the device to the signer, who signs with a finger. Save uploads the signature
 * for the order in the "serverId" extra, signed by "otherName" as "relationship" (the customer when
 * they are absent); a failed upload is kept in the upload queue as a 302 for a later sync.
 */
public class CaptureSignature extends Activity {
    SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);
        // A FrameLayout gives a child added without layout params MATCH_PARENT in both directions,
        // so the pad fills the frame.
        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.captureSigPad)).addView(pad);
        findViewById(R.id.captureSigClear).setOnClickListener(v -> pad.clear());
        findViewById(R.id.captureSigSave).setOnClickListener(v -> save());
    }

    private void save() {
        final DeliveryMapApplication app = (DeliveryMapApplication) getApplication();
        // Taken on the UI thread before the background work, because drawing a View belongs on
        // that thread.
        final Bitmap signature = pad.toBitmap();
        String other = getIntent().getStringExtra("otherName");
        // With no "otherName" extra, the signer is the current delivery's destination name, and
        // below the relationship defaults to "Customer".
        final String name = other != null ? other : app.getCurrentDelivery().getDestination().getName();
        String relation = getIntent().getStringExtra("relationship");
        final String relationship = relation != null ? relation : "Customer";
        // -1 when the extra is missing.
        final int serverId = getIntent().getIntExtra("serverId", -1);
        // Read once, so the upload attempt and any queued copy share the same time in
        // milliseconds.
        final long time = System.currentTimeMillis();
        final Location location = app.getLastLocation();
        final Dialog progress = DialogHelper.createProgressDialog(this, getString(R.string.posting));
        progress.show();
        AppUtils.runInBackground(() -> {
            ApiResponse response = ApiAdapter.uploadSignature(app, signature, name, relationship, -1, serverId, time, location);
            // Non-null exactly when the upload failed. It is final so the UI lambda below can read
            // it.
            final PhotoUpload queued = response.isFailed() ? new PhotoUpload() : null;
            if (queued != null) {
                // The file is named by the capture time in milliseconds.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SIG_" + time + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    // JPEG has no alpha, but toBitmap also drew the white background, so the saved
                    // image stays black on white.
                    signature.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    // The upload is still queued below with this Uri even if writing the file
                    // fails.
                    AppUtils.logMessage("CaptureSignature", "cannot save " + file + ": " + e);
                }
                queued.setUri(Uri.fromFile(file));
                queued.setType(302);
                queued.setDeliveryId(serverId);
                queued.setSignerName(name);
                queued.setSignerRelationship(relationship);
                queued.setTimestamp(time);
                queued.setLocation(location);
            }
            runOnUiThread(() -> {
                progress.dismiss();
                if (queued != null) {
                    // The queue is changed on the UI thread, the same thread the other app state
                    // is changed on in this activity.
                    app.addPhotoUpload(queued);
                    Toast.makeText(this, R.string.signatureQueued, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.uploadSuccess, Toast.LENGTH_SHORT).show();
                }
                // The activity finishes after both success and failure.
                finish();
            });
        });
    }

    /** Draws the strokes of the finger in black on white. */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath, so separate strokes are not joined. Every other
            // action, including ACTION_UP, extends the current stroke to the event's point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
            else path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the gesture, so the later move and up events come here.
            return true;
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap toBitmap() {
            // Sized to the view at the moment of saving. createBitmap throws if the width or
            // height is 0.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // View.draw paints the white background as well as the path.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
