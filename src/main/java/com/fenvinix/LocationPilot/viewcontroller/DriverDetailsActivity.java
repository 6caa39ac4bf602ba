/*
 * Shows one delivery order to the driver and lets them advance its status, complete or reject it,
 * capture photos, photo ids and signatures, add notes and edit its parts. onCreate builds the
 * views that are added only once, such as the side menu, the parts list, the ID number row and the
 * instructions, from the application's current delivery. onStart then draws the rest through
 * populateDetails, which first refreshes the unsynced-upload flags and then the photo, signature,
 * status and header sections that read them. Each edit is first written into the application's
 * cached group json and then POSTed with Volley, and for most edits success and failure end the
 * same way, with a DMGeofence broadcast, a rating call or an exit, so the screen behaves alike
 * offline and online. Queued local images stay in the application's upload queue until
 * syncUnsyncedImages sends them, and exits go through finishActivity or saveScrollAndExit, which
 * leaves the scroll position in an ActionEvent.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.ApiLock;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.CustomJsonRequest;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.adapter.DialogHelper;
import com.fenvinix.LocationPilot.adapter.FontManager;
import com.fenvinix.LocationPilot.adapter.PhotoPagerAdapter;
import com.fenvinix.LocationPilot.adapter.UriBitmapLoader;
import com.fenvinix.LocationPilot.model.ActionEvent;
import com.fenvinix.LocationPilot.model.Address;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.Part;
import com.fenvinix.LocationPilot.model.PhotoUpload;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of the current delivery and lets the driver advance it.
 * The launching intent may carry "detailsScrollX" and "detailsScrollY" extras to restore the
 * scroll position.
 */
public class DriverDetailsActivity extends BaseActivity {

    // The current delivery
    Delivery delivery;
    /**
     * Orders the driver can step through with the previous and next arrows. This is the
     * application's deliveries without those still NEW, kept in the application's order and built
     * once in onCreate.
     */
    private ArrayList<Delivery> deliveries;
    /**
     * Position of the current delivery in deliveries. indexOf gives -1 when it is absent, for
     * instance when the current order is itself NEW, and populateDetails then hides the previous
     * arrow because -1 is not above 0.
     */
    private int currentIndex = 0;
    /**
     * Toggle shared by both sDetsVl buttons. At 0 a tap hides the option menu, shows the default
     * bar and sets 1; at 1 a tap does the reverse and sets 0.
     */
    private int optionMenuState = 0;
    /**
     * Set by updateSyncIcons from the upload queue: whether this order has queued photos (type
     * 300), photo ids (301) or signatures (302). The photo, signature and header sections and
     * canComplete read these flags, so they must be refreshed before any of those run.
     */
    boolean hasUnsyncedPhotos = false;
    boolean hasUnsyncedPhotoId = false;
    boolean hasUnsyncedSignature = false;
    /**
     * True when the status is DELIVERED, CANCELLED, REJECTED or UNDELIVERABLE. It is set once in
     * onCreate and hides or greys the action buttons, part edit icons and required-field markers.
     */
    private boolean isFinished;
    /**
     * Content uri and file path of the image file handed to the camera. createImageFile sets
     * photoPath and launchCamera sets photoUri; onActivityResult decodes the path to check the
     * capture and uploads the uri.
     */
    Uri photoUri;
    String photoPath;


    /**
     * While true, Back closes the scan view through stopScan instead of leaving the screen.
     */
    boolean scanActive = false;


    /**
     * The cast holds only while the manifest's application class is DeliveryMapApplication; all
     * app-wide state in this class (session, group json, upload queue, request queue) is reached
     * through it.
     */
    public DeliveryMapApplication getDeliveryApp() {
        return (DeliveryMapApplication) getApplication();
    }

    /**
     * Populates logged in user info, and a list of their currently assigned groups
     */
    public void populateSideMenu() {
        // Load network image for driver's mugshot
        String placeHolderUrl = getDeliveryApp().getBaseUrl() + "/dssb/assets/images/person_bb.png";

        // Uses the session's photo url when AppUtils.isNotEmpty accepts it, otherwise a fixed
        // placeholder image under the base url.
        String imageUrl;
        if (AppUtils.isNotEmpty(getDeliveryApp().getUserSession().getPhotoUrl()))
            imageUrl = getDeliveryApp().getUserSession().getPhotoUrl();
        else
            imageUrl = placeHolderUrl;

        ImageView headerImg = findViewById(R.id.headerMenuBtn);
        // The Volley listener shows side_menu_ic both while loading and on error, so the header
        // button keeps an icon even when the image request fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                headerImg,
                R.drawable.side_menu_ic, R.drawable.side_menu_ic);

        getDeliveryApp().getImageLoader().get(imageUrl, listener);

        // The title shows the work order number; the left text is made INVISIBLE so it keeps its
        // space, and the logo image is shown in its place.
        TextView ordersTxt = findViewById(R.id.sDetsTitleSort);
        ordersTxt.setText("Work Order: " + delivery.getOrderNumber());
        findViewById(R.id.sDetsLeftTxt).setVisibility(View.INVISIBLE);
        findViewById(R.id.sDetsLeftMenu).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.sDetsLeftMenu)).setImageResource(R.drawable.header_logo);

        // The inflater is fetched once and reused for every group row below.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Populate group list
        LinearLayout gListContainer = findViewById(R.id.sgLayout);

        // Inflates one row per session group into sgLayout. Since rows are appended, this is
        // called once, from onCreate, and not from onStart, which runs again on every return to
        // the screen.
        for (final Group group: getDeliveryApp().getUserSession().getGroups()) {
            // Skip the recipient groups
            if (group.getType().equals("DMRECIPIENT") || group.getType().startsWith("DMR"))
                continue;
            View v = inflater.inflate(R.layout.side_group_item, null);
            TextView titleTxt  = v.findViewById(R.id.gsiTxt);
            titleTxt.setText(group.getName());

            // A group without an image url shows its short name upper-cased in place of a picture.
            // With an url, the image is loaded through NetworkImageView from the base url with its
            // last character dropped and the group's relative path appended.
            if (!AppUtils.isNotEmpty(group.getImageUrl())) {
                v.findViewById(R.id.gsiShortName).setVisibility(View.VISIBLE);
                v.findViewById(R.id.gsiImage).setVisibility(View.GONE);
                TextView shortNameTxt = v.findViewById(R.id.gsiShortName);
                String shortName = group.getShortName();
                shortNameTxt.setText(shortName.toUpperCase());
            }
            else {
                String partialUrl = getDeliveryApp().getBaseUrl();
                final String absUrl = partialUrl.substring(0, partialUrl.length() - 1) + group.getImageUrl();
                v.findViewById(R.id.gsiShortName).setVisibility(View.GONE);
                v.findViewById(R.id.gsiImage).setVisibility(View.VISIBLE);
                ((NetworkImageView) v.findViewById(R.id.gsiImage)).setImageUrl(absUrl, getDeliveryApp().getImageLoader());
            }

            // Groups are matched by guid; the row of the application's current group is
            // highlighted yellow and every other row is white.
            if (getDeliveryApp().getCurrentGroup().getGuid().equals(group.getGuid()))
                v.setBackgroundColor(Color.parseColor("#fdea5d"));
            else
                v.setBackgroundColor(Color.WHITE);

            // Tapping a group does not switch the group here: it leaves an ActionEvent of type 2
            // holding that group on the application and finishes with animation.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Post a group change event and leave
                    ActionEvent a = new ActionEvent();
                    a.setType(2);
                    a.setGroup(group);
                    getDeliveryApp().setActionEvent(a);
                    finishActivity(true);
                }
            });

            gListContainer.addView(v);
        }
    }

    /**
     * Updates the status of a given delivery in the locally saved group json
     * @param newStatus - The new status to set
     * @param delivId   - The delivery id of the order to update
     */
    @Override
    public void updateOrderStatus(String newStatus, String status_reason, int delivId) throws JSONException {
        // Get the group json
        JSONObject groupJson;
        // Edits the cached group json in place: each order whose "id" equals delivId gets its
        // status and courierStatusLabel replaced, the reason stored under the key that fits the
        // new status, and the time and last known position stamped. A missing json or orders array
        // just skips the edit, and the write-back and saveDelivery(null) still run, with null when
        // there was no json.
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null) {
                        int deliveryId = orderJson.optInt("id");
                        if (deliveryId == delivId) {
                            if (orderJson.has("status"))
                                orderJson.remove("status");

                            if (orderJson.has("courierStatusLabel"))
                                orderJson.remove("courierStatusLabel");


                            // A reason is stored only for UNDELIVERABLE, under orderStatusReason,
                            // and for REJECTED, under reasonForRejection. For any other status, or
                            // a null reason, existing reason keys stay as they were.
                            if (status_reason != null) {
                                if (newStatus.equals("UNDELIVERABLE")) {
                                    if (orderJson.has("orderStatusReason"))
                                        orderJson.remove("orderStatusReason");

                                    orderJson.put("orderStatusReason", status_reason);
                                } else if (newStatus.equals("REJECTED")) {
                                    if (orderJson.has("reasonForRejection"))
                                        orderJson.remove("reasonForRejection");

                                    orderJson.put("reasonForRejection", status_reason);
                                }
                            }

                            orderJson.put("status", newStatus);

                            // The label is derived from the status by AppUtils.capitalizeWords
                            // with space and underscore as the word separators.
                            orderJson.put("courierStatusLabel", AppUtils.capitalizeWords(newStatus, new char[]{' ', '_'}));

                            // statusTimestamp is the device clock in epoch milliseconds, so it
                            // reflects when the driver acted, not when the server received it.
                            orderJson.put("statusTimestamp", System.currentTimeMillis());

                            // Default to 0 when no location is available
                            double lat = 0;
                            // Without a last location the status is stamped at 0,0, the same pair
                            // the detail screen treats as having no coordinates.
                            double lng = 0;
                            if (getDeliveryApp().getLastLocation() != null) {
                                lat = getDeliveryApp().getLastLocation().getLatitude();
                                lng = getDeliveryApp().getLastLocation().getLongitude();
                            }

                            orderJson.put("statusLat", lat);
                            orderJson.put("statusLng", lng);
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);
    }

    /**
     * Recomputes the three unsynced flags from scratch by scanning the whole upload queue for
     * entries of this delivery, then shows a sync badge for each kind that has entries. Every
     * badge starts syncUnsyncedImages, which uploads all three kinds of this order at once, not
     * only the kind tapped.
     */
    private void updateSyncIcons() {
        hasUnsyncedPhotos = false;
        hasUnsyncedSignature = false;
        hasUnsyncedPhotoId = false;
        for (PhotoUpload p : getDeliveryApp().getUploadQueue().getUploads()) {
            if (p.getDeliveryId() == delivery.getId()) {
                // Type codes match savePhotoRecord, which queues 300 for photos and 301 for photo
                // ids; 302 is counted as a signature here. Entries of any other type leave all
                // three flags unchanged.
                switch (p.getType()) {
                    case 300:
                        hasUnsyncedPhotos = true;
                        break;
                    case 301:
                        hasUnsyncedPhotoId = true;
                        break;
                    case 302:
                        hasUnsyncedSignature = true;
                        break;
                }
            }
        }
        AppUtils.logMessage("UnsyncedPhotoId", "Boolean: " + hasUnsyncedPhotoId);

        // The listener is attached again on every refresh; a view holds one click listener, so
        // repeated calls replace it instead of stacking.
        if (hasUnsyncedPhotos) {
            findViewById(R.id.sDetsPhotoSync).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsPhotoSync).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncUnsyncedImages();
                }
            });
        }
        else
            findViewById(R.id.sDetsPhotoSync).setVisibility(View.GONE);

        if (hasUnsyncedSignature) {
            findViewById(R.id.sDetsSignatureSync).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsSignatureSync).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncUnsyncedImages();
                }
            });
        }
        else
            findViewById(R.id.sDetsSignatureSync).setVisibility(View.GONE);

        if (hasUnsyncedPhotoId) {
            findViewById(R.id.sDetsPhotoIdSync).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsPhotoIdSync).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncUnsyncedImages();
                }
            });
        }
        else
            findViewById(R.id.sDetsPhotoIdSync).setVisibility(View.GONE);
    }

    /**
     * Uploads this order's unsynced photos, photo ids and signatures in the background.
     * Successful uploads are removed from the queue; on any failure the driver can retry,
     * try later or discard the images.
     */
    public void syncUnsyncedImages() {
        // The loading overlay stays until the UI-thread block below runs, after every queued entry
        // of this order has been tried.
        showLoading("Syncing...");
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A one-element array because the flag is written in this Runnable and read by the
                // inner UI Runnable, and captured locals must be effectively final.
                final boolean[] failed = {false};
                List<PhotoUpload> toDelete = new ArrayList<>();
                // Uploads run one at a time on this background thread. Entries of other deliveries
                // are skipped, and a failure of one entry does not stop the following ones.
                for (PhotoUpload p : getDeliveryApp().getUploadQueue().getUploads()) {
                    if (p.getDeliveryId() != delivery.getId())
                        continue;

                    if (p.getType() == 300) {
                        // A null bitmap, whether from an IOException or an unreadable uri, counts
                        // as a failed upload and leaves the entry queued for the next try.
                        Bitmap bitmap = null;
                        try {
                            bitmap = UriBitmapLoader.loadBitmap(DriverDetailsActivity.this, p.getUri());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ApiResponse response = new ApiResponse();
                        if (bitmap == null) {
                            response.setFailed(true);
                        } else {
                            // uploadPod returns its ApiResponse directly, so each upload finishes
                            // before the next bitmap is loaded; recycling right after frees the
                            // pixel memory before the next image is decoded.
                            response = ApiAdapter.uploadPod(getDeliveryApp(), bitmap, delivery.getId(), p.getTimestamp(), p.getLocation());
                            bitmap.recycle();
                        }
                        if (response.isFailed())
                            failed[0] = true;
                        else
                            toDelete.add(p);            // Collected first to avoid concurrent modification
                    } else if (p.getType() == 302) {
                        // Sync unsynced signatures
                        Bitmap bitmap = null;
                        try {
                            bitmap = UriBitmapLoader.loadBitmap(DriverDetailsActivity.this, p.getUri());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ApiResponse response = new ApiResponse();
                        if (bitmap == null) {
                            response.setFailed(true);
                        } else {
                            // The signature id stays -1 unless the order already has a signature
                            // url whose last path segment is a number. For a url ending in
                            // "/sig/57" the text after the last slash is "57" and signatureId
                            // becomes 57, while a tail like "abc" throws NumberFormatException and
                            // leaves -1.
                            int signatureId = -1;
                            if (AppUtils.isNotEmpty(delivery.getSignatureUrl())) {
                                // Use the id at the end of the existing signature url
                                String url = delivery.getSignatureUrl();
                                String idStr = url.substring(url.lastIndexOf("/") + 1);
                                try {
                                    signatureId = Integer.parseInt(idStr);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            response = ApiAdapter.uploadSignature(getDeliveryApp(), bitmap, p.getSignerName(), p.getSignerRelationship(), signatureId, delivery.getId(), p.getTimestamp(), p.getLocation());
                            bitmap.recycle();
                        }
                        if (response.isFailed())
                            failed[0] = true;
                        else
                            toDelete.add(p);
                    } else if (p.getType() == 301) {
                        // Sync unsynced photo ids
                        Bitmap bitmap = null;
                        try {
                            bitmap = UriBitmapLoader.loadBitmap(DriverDetailsActivity.this, p.getUri());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ApiResponse response = new ApiResponse();
                        if (bitmap == null) {
                            response.setFailed(true);
                        } else {
                            // Same id rule as for signatures, read from the existing photo id url:
                            // a tail of "/12" gives photoId 12, and no url or a non-numeric tail
                            // gives -1.
                            int photoId = -1;
                            if (AppUtils.isNotEmpty(delivery.getPhotoIdUrl())) {
                                // Use the id at the end of the existing photo id url
                                String url = delivery.getPhotoIdUrl();
                                String idStr = url.substring(url.lastIndexOf("/") + 1);
                                try {
                                    photoId = Integer.parseInt(idStr);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            response = ApiAdapter.uploadPhotoId(getDeliveryApp(), bitmap, photoId, delivery.getId(), p.getTimestamp(), p.getLocation());
                            bitmap.recycle();
                        }
                        if (response.isFailed())
                            failed[0] = true;
                        else
                            toDelete.add(p);
                    }
                }
                // Only entries whose upload succeeded are removed, and only after the loop, so a
                // partial failure still clears what went through and a retry resends just the
                // rest.
                for (PhotoUpload p : toDelete)
                    getDeliveryApp().removePhotoUpload(p);

                // Report the result on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after all uploads were tried. The geofence broadcast at the end is
                        // sent whether or not anything failed; the dialog appears only on failure.
                        hideLoading();
                        if (failed[0]) {
                            hideLoading();
                            final Dialog d = new Dialog(DriverDetailsActivity.this);
                            // Try Later exits keeping the scroll position, Try Now repeats the
                            // whole sync for this order, and the discard choice removes every
                            // queued entry of this delivery, of any type, before exiting the same
                            // way.
                            DialogHelper.setupThreeButtonDialog(d, "Upload failed. Would you like to try to upload now, upload later, or discard the images? If you choose to discard the images, all unsynced images will be lost.",
                                    "Try Later", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                            saveScrollAndExit();
                                        }
                                    }, "Try Now", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                            syncUnsyncedImages();
                                        }
                                    }, getString(R.string.discard_images), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                            // Collected into a separate list before removal so the
                                            // queue is not changed while it is being iterated.
                                            List<PhotoUpload> toDelete = new ArrayList<>();
                                            for (PhotoUpload p : getDeliveryApp().getUploadQueue().getUploads()) {
                                                if (p.getDeliveryId() == delivery.getId())
                                                    toDelete.add(p);
                                            }
                                            for (PhotoUpload u : toDelete)
                                                getDeliveryApp().removePhotoUpload(u);
                                            saveScrollAndExit();
                                        }
                                    });
                            d.show();
                        }
                        sendGeofenceBroadcast();
                    }
                });
            }
        });
    }

    /**
     * Shows the posting overlay and hands the uri to ImageUploadTask on a background thread;
     * isPhotoId tells the task whether the image is a photo id or a regular photo.
     */
    final void uploadPhoto(Uri photoUri, boolean isPhotoId) {
        showLoading(getString(R.string.posting));
        AppUtils.runInBackground(new ImageUploadTask(this, photoUri, isPhotoId));
    }

    /**
     * Creates an empty temporary file to store a picture before it's uploaded or saved
     * @return The created file
     * @throws IOException If any error occurs in creating the file
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is "JPEG_", a second-resolution yyyyMMdd_HHmmss stamp and "_". createTempFile
        // inserts a unique part before ".jpg", so two captures within the same second still get
        // distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Get the directory
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The file goes into the app-specific external pictures directory. Its absolute path is
        // kept in photoPath because a capture started with EXTRA_OUTPUT usually returns no data in
        // its result intent.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the system camera writing into a fresh temp file. Nothing happens when no camera app
     * resolves the intent or the file cannot be created, and the request code given to
     * startActivityForResult is decided by isPhotoId: 3 for photo ids, 1 otherwise.
     */
    private void launchCamera(int requestCode, boolean isPhotoId) {
        String photoLabel = delivery.getOrderNumber() + ": " + delivery.getPhotoUrls().size() + requestCode;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the file into a content uri the camera app may write to; the
                // authority string must match a provider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(this, "com.fenvinix.virtuern.fileprovider", photoFile);
                this.photoUri = photoUri;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                if (isPhotoId)
                    startActivityForResult(takePictureIntent, 3);
                else
                    startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Reacts to refreshed orders: switches to a pending new order, exits when this order's data
     * changed, and closes the activity when this order is gone
     */
    private void handleOrdersReady() {
        // If there's an order intended for the alert activity, switch to that instead
        if (getDeliveryApp().findNextDelivery() != null) {
            showNewOrder();
        }
        else {
            // Looks for this order among the refreshed deliveries by id and compares it with
            // equals. An unchanged match returns early; a changed one leaves through
            // saveScrollAndExit so the driver's place can be restored; no match at all closes the
            // screen with animation.
            boolean existFlag = false;
            for (Delivery d: getDeliveryApp().getDeliveries()) {
                if (d.getId() == delivery.getId()) {
                    // Nothing to do if our details still match
                    if (delivery.equals(d))
                        return;
                    AppUtils.logMessage("ordersReceived", d.toString());
                    AppUtils.logMessage("ordersReceived", delivery.toString());
                    // Keep the state of the scroll view so the user doesn't get lost
                    saveScrollAndExit();
                    existFlag = true;
                }
            }
            // If our order is now gone, close the activity
            if (!existFlag) {
                finishActivity(true);
            }
        }
    }

    /**
     * Broadcasts a DMGeofence intent
     */
    final void sendGeofenceBroadcast() {
        // Fires an implicit broadcast with action DMGeofence and the default category. This class
        // sends it after edits, captures, sync attempts, reconnects and on every resume.
        Intent intent = new Intent();
        intent.setAction("DMGeofence");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Switches to the pending new order when it is still NEW and the last order time is more
     * than 5 minutes ago
     */
    private void showNewOrder() {
        // True when the application's last update time is more than 5 minutes (300,000 ms) before
        // now. With a last update 4 minutes ago the gap is 240,000 ms, oldTime is false and
        // nothing happens.
        boolean oldTime = (new Date().getTime() - getDeliveryApp().getLastUpdateTime() > 5 * 60 * 1000);

        // The alert screen opens only for a pending order still NEW; that order is first stored as
        // the application's next delivery, then NewOrderActivity is started on top of this screen,
        // which stays open.
        Delivery d = getDeliveryApp().findNextDelivery();
        if (d != null && d.getStatus().equals("NEW") && oldTime) {
            getDeliveryApp().setNextDelivery(d);
            Intent alertIntent = new Intent(this, NewOrderActivity.class);
            startActivity(alertIntent);
            overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
        }
    }

    /**
     * Gives us some information about the order we're currently viewing
     */
    public void populateHeader() {
        ImageView headerIcon = findViewById(R.id.sDetsMainHeaderIcon);
        TextView headerTitle = findViewById(R.id.sDetsMainHeaderTitle);
        TextView headerTime  = findViewById(R.id.sDetsMainHeaderTime);
        TextView mainStatus  = findViewById(R.id.sDetsMainStatusValue);
        TextView mainPhone   = findViewById(R.id.sDetsMainPhoneValue);
        TextView mainPhoneLabel= findViewById(R.id.sDetsMainPhoneLbl);
        LinearLayout secondPhone= findViewById(R.id.sDetsSecondPhone);
        TextView sPhoneValue = findViewById(R.id.sDetsSecondPhoneValue);
        TextView mainDestLabel= findViewById(R.id.sDetsMainDestLbl);
        TextView mainDestValue= findViewById(R.id.sDetsMainDestValue);
        TextView mainDestAddr= findViewById(R.id.sDetsMainDestAdrValue);
        TextView titleTxt    = findViewById(R.id.sDetsTitle);

        final String customerName = delivery.getDestination().getName();
        // The relative day from AppUtils is replaced by a 12-hour US clock time when it reads
        // "today" in any letter case; other days keep the relative text.
        String timeDesc = AppUtils.formatRelativeDay(this, delivery.getDate().getTime());
        if (timeDesc.toLowerCase().equals("today"))
            timeDesc = (new SimpleDateFormat("hh:mm a", Locale.US)).format(delivery.getDate());

        // The phone number is underlined through HTML, and tapping it asks for the call permission
        // before dialling the customer.
        mainPhone.setText(Html.fromHtml("<u>"+AppUtils.formatPhone(delivery.getDestination().getPhone()) + "</u>"));
        mainPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomer();
            }
        });

        // A home phone, when present, shows as a second callable number and the first one is
        // relabelled "Mobile:"; without it the label is "Phone:" and the second row is hidden.
        final String s = delivery.getHomePhone();
        if (AppUtils.isNotEmpty(s)) {
            secondPhone.setVisibility(View.VISIBLE);
            mainPhoneLabel.setText("Mobile:");
            sPhoneValue.setText(Html.fromHtml("<u>" + AppUtils.formatPhone(s) + "</u>"));
            sPhoneValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callNumber(s);
                }
            });
        }
        else {
            secondPhone.setVisibility(View.GONE);
            mainPhoneLabel.setText("Phone:");
        }

        // The formatted address's newlines become <br/> so the underlined HTML keeps its line
        // breaks; tapping it opens the destination in the maps app.
        Spanned addr = Html.fromHtml( "<u>" + DeliveryUtils.formatAddress(delivery.getDestination()).replace("\n", "<br/>") + "</u>");

        headerTitle.setText(customerName);
        headerTime.setText(timeDesc);
        mainStatus.setText(delivery.getStatusLabel());
        mainDestValue.setText(customerName);
        mainDestAddr.setText(addr);
        mainDestAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(delivery.getDestination());
            }
        });
        // Type 3001 is treated as a pickup and 3002 as a return; any other value gets the plain
        // order title and an invisible header icon.
        if (delivery.getType() == 3001) {
            // Our delivery is actually a pick up...change title
            headerIcon.setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsPickDropLayout).setVisibility(View.GONE);
            titleTxt.setText("Pickup: " + customerName);
            mainDestLabel.setText("Pickup:");
            // For a pickup in ACCEPTED or WAITING, drawing the header itself requests an advance
            // past WAITING. populateHeader runs on every onStart, so whether a repeat request is
            // sent depends on the ApiLock check in advanceOrder.
            if (delivery.getStatus().equals("ACCEPTED") || delivery.getStatus().equals("WAITING")) {
                advanceStatus("WAITING");
            }
        } else if (delivery.getType() == 3002) {
            // Our delivery is actually a return
            headerIcon.setVisibility(View.VISIBLE);
            headerTitle.setText("Returning");
            titleTxt.setText("Return: " + customerName);
        } else {
            headerIcon.setVisibility(View.INVISIBLE);
            titleTxt.setText("Order: " + customerName);
        }

        // The signature-required marker shows only when a signature is needed, no signature url is
        // stored, none waits in the upload queue and the order is not finished, so updateSyncIcons
        // must have run first.
        if (delivery.isSignatureRequired() && (delivery.getSignatureUrl() == null || delivery.getSignatureUrl().isEmpty()) && !hasUnsyncedSignature && !isFinished)
            findViewById(R.id.sDetsSignatureReq).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sDetsSignatureReq).setVisibility(View.GONE);

        populateDates();
    }

    public void populateDates() {
        Date orderDate = delivery.getDate();

        final TextView orderNumTxtVw = findViewById(R.id.sDetsONValue);
        final TextView createdDateTxtVw = findViewById(R.id.sDetsDateValue);
        TextView elapsedTimeTxtVw = findViewById(R.id.sDetsTEValue);
        // Full created date in US format, for example month name, day, year and 12-hour time with
        // AM or PM.
        SimpleDateFormat p = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.US);

        orderNumTxtVw.setText(delivery.getOrderNumber());
        createdDateTxtVw.setText(p.format(orderDate));
        elapsedTimeTxtVw.setText(AppUtils.timeSince(orderDate));

        // At AT_LOCATION the advance button is hidden, leaving completion to the complete button
        // and the checks in canComplete.
        if (delivery.getStatus().equals("AT_LOCATION"))
            findViewById(R.id.sDetsAdvanceButton).setVisibility(View.GONE);
    }

    /**
     * Wires every fixed button of the layout. It runs from onStart, so each return to the screen
     * replaces the listeners rather than adding more, because a view holds only one click
     * listener.
     */
    public void setClickListeners() {
        findViewById(R.id.sDetsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });

        findViewById(R.id.sDetsMenuPicBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCamera(false);
            }
        });

        findViewById(R.id.sDetsMenuSigBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignature();
            }
        });

        findViewById(R.id.sDetsMenuMessageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        findViewById(R.id.sDetsCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomer();
            }
        });

        findViewById(R.id.sDetsAdvanceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceDialog();
            }
        });

        // Both sDetsVl buttons flip the same optionMenuState, so tapping either one swaps between
        // the option menu and the default bar.
        findViewById(R.id.sDetsVlLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionMenuState == 0) {
                    optionMenuState = 1;
                    findViewById(R.id.sDetsOptionMenu).setVisibility(View.GONE);
                    findViewById(R.id.sDetsVlDefault).setVisibility(View.VISIBLE);
                } else {
                    optionMenuState = 0;
                    findViewById(R.id.sDetsVlDefault).setVisibility(View.GONE);
                    findViewById(R.id.sDetsOptionMenu).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.sDetsVlRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionMenuState == 0) {
                    optionMenuState = 1;
                    findViewById(R.id.sDetsOptionMenu).setVisibility(View.GONE);
                    findViewById(R.id.sDetsVlDefault).setVisibility(View.VISIBLE);
                } else {
                    optionMenuState = 0;
                    findViewById(R.id.sDetsVlDefault).setVisibility(View.GONE);
                    findViewById(R.id.sDetsOptionMenu).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.sDetsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(true);
            }
        });

        // Previous and next make the neighbouring order in deliveries the application's current
        // delivery, start a fresh copy of this activity that reads it in onCreate, and finish this
        // one. populateDetails hides the arrows at the list ends, which keeps currentIndex - 1 and
        // currentIndex + 1 inside the list.
        findViewById(R.id.sDetsPreviousWi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeliveryApp().setCurrentDelivery(deliveries.get(currentIndex - 1));

                Intent intent = new Intent(DriverDetailsActivity.this, DriverDetailsActivity.class);
                startActivity(intent);
                finishActivity(true);
            }
        });

        findViewById(R.id.sDetsNextWi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeliveryApp().setCurrentDelivery(deliveries.get(currentIndex + 1));

                Intent intent = new Intent(DriverDetailsActivity.this, DriverDetailsActivity.class);
                startActivity(intent);
                finishActivity(true);
            }
        });

        findViewById(R.id.sDetsTakeSigBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignature();
            }
        });

        findViewById(R.id.sDetsTakePicBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCamera(false);
            }
        });

        findViewById(R.id.sDetsTakePhotoIdBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCamera(true);
            }
        });

        findViewById(R.id.headerMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

        findViewById(R.id.sDetsLeftMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

        findViewById(R.id.sDetsLeftTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

        findViewById(R.id.sDetsCompleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showCompleteDialog();
            }
        });

        findViewById(R.id.sDetsUndeliverableBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUndeliverableDialog();
            }
        });

        // The note section is always made visible before its button is wired, whatever the order's
        // status.
        findViewById(R.id.sDetsNoteLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsNoteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog();
            }
        });

        // Dismissing only hides the banner; onDisconnected shows it again on the next loss of
        // connection.
        findViewById(R.id.sDetsConDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConnectionBanner();
            }
        });

    }

    /**
     * Shows the order's server photos followed by its queued local photos in a pager; with
     * neither, the empty message replaces the pager. It reads hasUnsyncedPhotos, so
     * updateSyncIcons must run first.
     */
    public void showPhotos() {
        if (delivery.getPhotoUrls().size() == 0 && !hasUnsyncedPhotos) {
            AppUtils.logVerbose("UnsynchedPhoto A", "No photos, hiding ui");
            findViewById(R.id.sDetsPhotosLayout).setVisibility(View.GONE);
            findViewById(R.id.sDetsNoPhotos).setVisibility(View.VISIBLE);
        } else {
            AppUtils.logVerbose("UnsynchedPhoto B", "Photos found");
            List<Uri> photoUris = new ArrayList<>();
            // Server photo paths are appended to the base url minus its last character, the same
            // join used for group images, signatures and photo ids.
            String partialUrl = getDeliveryApp().getBaseUrl();
            String url = partialUrl.substring(0, partialUrl.length() - 1);
            for (String s : delivery.getPhotoUrls()) {
                photoUris.add(Uri.parse(url + s));
                AppUtils.logVerbose("DetailsPhoto", url + s);
            }

            // Unsynched photos are photos on the device that have not yet been uploaded
            // Add them to the list of photoUris to display as thumbnails
            if (hasUnsyncedPhotos) {
                AppUtils.logVerbose("UnsynchedPhoto C", "Unsynched Photo Check");
                for (PhotoUpload p : getDeliveryApp().getUploadQueue().getUploads()) {
                    if (p.getDeliveryId() != delivery.getId() || p.getType() != 300)
                        continue;
                    AppUtils.logVerbose("UnsynchedPhoto D", "Unsynched Photo Found");
                    photoUris.add(p.getUri());
                }
            }

            // The adapter gets both remote and local uris in one list, so arrows and paging treat
            // uploaded and queued photos alike.
            final PhotoPagerAdapter adapter = new PhotoPagerAdapter(getDeliveryApp(), photoUris, this);
            final ViewPager pager = findViewById(R.id.sDetsPhotoPager);
            pager.setAdapter(adapter);

            findViewById(R.id.sDetsPhotosLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsNoPhotos).setVisibility(View.GONE);

            // With a single photo the arrows are hidden but keep their space, since INVISIBLE
            // still takes part in layout.
            if (adapter.getCount() == 1) {
                findViewById(R.id.sDetsPhotosRight).setVisibility(View.INVISIBLE);
                findViewById(R.id.sDetsPhotosLeft).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.sDetsPhotosRight).setVisibility(View.VISIBLE);
                findViewById(R.id.sDetsPhotosLeft).setVisibility(View.VISIBLE);

                // Implement cycling of photos with arrows
                findViewById(R.id.sDetsPhotosLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving left from the first photo wraps to the last: with 4 photos
                        // position 0 goes to 3, and position 2 goes to 1.
                        int size = adapter.getCount();
                        int position = pager.getCurrentItem();
                        if (position == 0)
                            pager.setCurrentItem(size - 1);
                        else {
                            position--;
                            if (position >= 0)
                                pager.setCurrentItem(pager.getCurrentItem() - 1);
                        }
                    }
                });

                findViewById(R.id.sDetsPhotosRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving right from the last photo wraps to the first: with 4 photos
                        // position 3 goes to 0, and position 1 goes to 2.
                        int size = adapter.getCount();
                        int position = pager.getCurrentItem();
                        if (position == size - 1)
                            pager.setCurrentItem(0);
                        else {
                            position++;
                            if (position < size)
                                pager.setCurrentItem(pager.getCurrentItem() + 1);
                        }
                    }
                });
            }
        }
    }

    public void showSignatureSection() {
        // The section shows when a signature is stored on the server or one waits in the upload
        // queue; otherwise the empty message is shown instead.
        if (!AppUtils.isNotEmpty(delivery.getSignatureUrl()) && !hasUnsyncedSignature) {
            findViewById(R.id.sDetsNoSignatures).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsSigLayout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.sDetsNoSignatures).setVisibility(View.GONE);
            findViewById(R.id.sDetsSigLayout).setVisibility(View.VISIBLE);

            String partialUrl = getDeliveryApp().getBaseUrl();
            final String sigUrl = partialUrl.substring(0, partialUrl.length() - 1) + delivery.getSignatureUrl();
            AppUtils.logMessage("Signature Url", sigUrl);
            final ImageView img = findViewById(R.id.sDetsSigImage);
            final ProgressBar spinner = findViewById(R.id.sDetsSigProgress);

            // A synced signature loads through Volley's ImageLoader and replaces the spinner once
            // a bitmap arrives; on an error or a null bitmap the spinner stays visible.
            if (!hasUnsyncedSignature) {
                getDeliveryApp().getImageLoader().get(sigUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (img == null || response.getBitmap() == null)
                            return;
                        if (spinner != null)
                            spinner.setVisibility(View.GONE);
                        img.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
            else {
                // A queued signature is loaded from its local uri with Glide; if several are
                // queued for this order, the loop keeps the last one in queue order.
                PhotoUpload p = null;
                for (PhotoUpload u : getDeliveryApp().getUploadQueue().getUploads()) {
                    if (u.getType() == 302 && u.getDeliveryId() == delivery.getId()) {
                        p = u;
                    }
                }
                // If we found a photo, display it
                if (p != null && img != null) {
                    Glide.with(this).load(p.getUri()).into(img);
                    if (spinner != null)
                        spinner.setVisibility(View.GONE);
                }
            }

            // Tapping the image opens EnlargePhotoActivity with the server url built above.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent enlargeIntent = new Intent(DriverDetailsActivity.this, EnlargePhotoActivity.class);
                    enlargeIntent.putExtra("imageUrl", sigUrl);
                    startActivity(enlargeIntent);
                }
            });
        }
    }

    /**
     * Same pattern as the signature section, for the photo id, plus a required marker that shows
     * only while no photo id exists and the order is not finished.
     */
    public void showPhotoIdSection() {
        if (!AppUtils.isNotEmpty(delivery.getPhotoIdUrl()) && !hasUnsyncedPhotoId) {
            findViewById(R.id.sDetsNoPhotoId).setVisibility(View.VISIBLE);
            if (isFinished) {
                findViewById(R.id.sDetsPhotoIdReq).setVisibility(View.GONE);
            } else {
                findViewById(R.id.sDetsPhotoIdReq).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.sDetsPhotoIdLayout).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.sDetsNoPhotoId).setVisibility(View.GONE);
            findViewById(R.id.sDetsPhotoIdReq).setVisibility(View.GONE);
            findViewById(R.id.sDetsPhotoIdLayout).setVisibility(View.VISIBLE);

            String partialUrl = getDeliveryApp().getBaseUrl();
            final String photoIdUrl = partialUrl.substring(0, partialUrl.length() - 1) + delivery.getPhotoIdUrl();
            AppUtils.logMessage("Photo Id Url", photoIdUrl);
            final ImageView idImg = findViewById(R.id.sDetsPhotoIdImage);
            final ProgressBar idSpinner = findViewById(R.id.sDetsPhotoIdProgress);

            // A synced photo id loads through Volley and replaces the spinner when a bitmap
            // arrives; on error the spinner stays.
            if (!hasUnsyncedPhotoId) {
                getDeliveryApp().getImageLoader().get(photoIdUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (idImg == null || response.getBitmap() == null)
                            return;
                        if (idSpinner != null)
                            idSpinner.setVisibility(View.GONE);
                        idImg.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
            else {
                AppUtils.logMessage("UnsyncedPhotoId", "Right Branch");
                // A queued photo id loads from its local uri with Glide; with several queued for
                // this order, the last one in queue order is shown.
                PhotoUpload p = null;
                for (PhotoUpload u : getDeliveryApp().getUploadQueue().getUploads()) {
                    if (u.getType() == 301 && u.getDeliveryId() == delivery.getId()) {
                        AppUtils.logMessage("UnsyncedPhotoId", "Photo Found");
                        p = u;
                    }
                }
                // If we found a photo, display it
                if (p != null && idImg != null) {
                    Glide.with(this).load(p.getUri()).into(idImg);
                    if (idSpinner != null)
                        idSpinner.setVisibility(View.GONE);
                }
            }

            // Tapping opens EnlargePhotoActivity with the server url built above.
            idImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent enlargeIntent = new Intent(DriverDetailsActivity.this, EnlargePhotoActivity.class);
                    enlargeIntent.putExtra("imageUrl", photoIdUrl);
                    startActivity(enlargeIntent);
                }
            });
        }
    }

    /**
     * Sets status text, colour and icon by status. A non-empty status label wins over the default
     * string for every status except NEW, which always shows its default text; an unknown status
     * leaves these views as they were but still fills shipper and elapsed time, where the shipper
     * falls back to the first pickup's name.
     */
    public void updateStatusViews() {
        TextView statusValue = findViewById(R.id.sDetsStatusValue);
        ImageView statusIcon = findViewById(R.id.sDetsStatusIcon);

        String note = delivery.getStatusLabel();

        // A null status returns before anything is drawn, including the shipper and elapsed fields
        // below.
        if (delivery.getStatus() == null)
            return;

        if (delivery.getStatus().equals("NEW")) {
            statusValue.setText(getString(R.string.defaultNewTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setVisibility(View.GONE);
        } else if (delivery.getStatus().equals("ACCEPTED")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultAcceptedTxt));
            // ACCEPTED and WAITING use blue text and the picking-up icon; the later statuses use
            // black text and the dropping-off icon.
            statusValue.setTextColor(Color.parseColor("#271fbd"));
            statusIcon.setImageResource(R.drawable.wilist_pickingup_ic);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (delivery.getStatus().equals("WAITING")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultWaitingTxt));
            statusValue.setTextColor(Color.parseColor("#271fbd"));
            statusIcon.setImageResource(R.drawable.wilist_pickingup_ic);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (delivery.getStatus().equals("ENROUTE")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultEnrouteTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setImageResource(R.drawable.wilist_droppingoff_ic);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (delivery.getStatus().equals("APPROACHING")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultApproachingTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setImageResource(R.drawable.wilist_droppingoff_ic);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (delivery.getStatus().equals("AT_LOCATION")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultAtLocationTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setImageResource(R.drawable.wilist_droppingoff_ic);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (delivery.getStatus().equals("DELIVERED")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultDeliveredTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setImageResource(R.drawable.wilist_droppingoff_ic);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (delivery.getStatus().equals("CANCELLED")) {
            if (AppUtils.isNotEmpty(note))
                statusValue.setText(note);
            else
                statusValue.setText(getString(R.string.defaultCancelledTxt));
            statusValue.setTextColor(Color.parseColor("#000000"));
            statusIcon.setImageResource(R.drawable.wilist_droppingoff_ic);
            statusIcon.setVisibility(View.VISIBLE);

        }


        // Populate the shipper/orders field
        if (AppUtils.isNotEmpty(delivery.getShipper()))
            ((TextView)findViewById(R.id.sDetsShipperValue)).setText(delivery.getShipper());
        else
            ((TextView)findViewById(R.id.sDetsShipperValue)).
                    setText(delivery.getPickups().get(0).getName());
        // Populate time elapsed
        if (delivery.getStatus().equals("NEW")) {
            ((TextView) findViewById(R.id.sDetsElapsedValue)).setText("-");
        }
        else {
            ((TextView) findViewById(R.id.sDetsElapsedValue)).setText(AppUtils.timeSince(delivery.getAcceptedTime()));
        }
    }

    /**
     * Closes the scan view by popping the top of the fragment back stack, hiding its layout and
     * clearing scanActive, so Back leaves the screen again.
     */
    public void stopScan() {
        getSupportFragmentManager().popBackStack();

        findViewById(R.id.sDetsScanLayout).setVisibility(View.GONE);
        scanActive = false;
    }

    public void showCompleteDialog() {
        // canComplete shows its own dialog when something is missing, so this just returns without
        // opening the complete dialog.
        if (!canComplete())
            return;

        final Dialog d = new Dialog(this);

        DialogHelper.setupCompleteDialog(d, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note field is read before dismissing; a missing field counts as an empty
                // note.
                EditText field = d.findViewById(R.id.completeDiagField);
                String note = "";
                if (field != null)
                    note = field.getText().toString();
                d.dismiss();
                // Every part still "new" is marked delivered silently first. With a non-blank note
                // the advance waits until the note request finishes, success or failure, inside
                // submitNote; a blank note advances at once.
                markNewPartsDelivered();
                if (!note.trim().isEmpty()) {
                    AppUtils.logMessage("DetailsActivity", "Submitting note...");
                    submitNote(note, true);
                } else {
                    AppUtils.logMessage("DetailsActivity", "note was empty");
                    // AT_LOCATION is passed as the status to leave, so the order moves to the
                    // status after AT_LOCATION in DeliveryUtils' code order, whatever step it is
                    // at now.
                    advanceStatus("AT_LOCATION");
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Returns true if an order can be marked as complete. A required ID number, signature and
     * photo id must be present; otherwise the matching dialog is shown.
     * @return  true if the order can be completed
     */
    public boolean canComplete() {

        // Checks in a fixed order, ID number, then signature, then photo id, and shows the dialog
        // for only the first one missing. A queued signature or photo id counts as present, while
        // the ID number counts only once it is saved on the delivery; an order needing both a
        // signature and a photo id, with neither, shows the signature dialog first and the photo
        // id dialog on the next try.
        Delivery d = delivery;
        boolean idNumRequired = d.isIdNumberRequired() && !AppUtils.isNotEmpty(d.getIdNumber());
        boolean photoIdReq = d.isPhotoIdRequired() &&
                (d.getPhotoIdUrl() == null || d.getPhotoIdUrl().isEmpty()) &&
                !hasUnsyncedPhotoId;
        boolean sigReq = (d.isSignatureRequired() &&
                (d.getSignatureUrl() == null || d.getSignatureUrl().isEmpty()) &&
                !hasUnsyncedSignature);

        if (idNumRequired) {
            showIdRequiredDialog();
        } else if (sigReq) {
            showSignatureRequiredDialog();
        } else if (photoIdReq) {
            showPhotoIdRequiredDialog();
        } else {
            return true;
        }
        return false;
    }

    public void showOptionsMenu() {
        View menuBtn = findViewById(R.id.sDetsMenu);

        // The dialog's top-left corner is placed at the horizontal centre of the menu button and
        // 48 dp below its bottom edge: a button spanning x 900 to 1000 with bottom 150 gives x 950
        // and y 150 plus 48 dp in pixels.
        int menuY = menuBtn.getBottom();
        int menuX = (menuBtn.getRight() + menuBtn.getLeft()) / 2;

        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.wi_details_menu);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Position the top left corner of the dialog window below the menu button
        int topPadding = AppUtils.dpToPx(this, 48);
        WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP|Gravity.LEFT;
        wmlp.x = menuX;
        wmlp.y = menuY + topPadding;

        d.findViewById(R.id.detMenuPicRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCamera(false);
            }
        });

        d.findViewById(R.id.detMenuSigRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignature();
            }
        });

        d.findViewById(R.id.detMenuDirRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NEW, ACCEPTED and WAITING use the first pickup address; every other status uses
                // the destination.
                Address toOpen;
                // If the order is still NEW, ACCEPTED or WAITING, open directions to the origin
                if (delivery.getStatus().equals("NEW") ||
                        delivery.getStatus().equals("ACCEPTED") ||
                        delivery.getStatus().equals("WAITING"))
                    toOpen = delivery.getPickups().get(0);
                else
                    toOpen = delivery.getDestination();

                openMap(toOpen);
            }
        });

        d.findViewById(R.id.detMenuNoteRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog();
            }
        });

        d.findViewById(R.id.detMenuCallRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomer();
            }
        });

        d.findViewById(R.id.detMenuMsgRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        ((TextView)d.findViewById(R.id.detMenuAdvLbl)).setText(getString(R.string.sDetsAdvanceWithStatus, DeliveryUtils.nextStatusLabel(delivery.getStatus())));

        // For a finished order the advance and complete rows are greyed and get no click listener,
        // so tapping them does nothing; the other rows keep working.
        if (isFinished) {
            ((TextView) d.findViewById(R.id.detMenuAdvLbl)).setTextColor(Color.parseColor("#cccccc"));
            ImageViewCompat.setImageTintList((ImageView) d.findViewById(R.id.detMenuAdvIcon),
                    ColorStateList.valueOf(Color.parseColor("#cccccc")));
            ((TextView) d.findViewById(R.id.detMenuComLbl)).setTextColor(Color.parseColor("#cccccc"));
            ImageViewCompat.setImageTintList((ImageView) d.findViewById(R.id.detMenuComIcon),
                    ColorStateList.valueOf(Color.parseColor("#cccccc")));
        }
        else {
            d.findViewById(R.id.detMenuAdvRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvanceDialog();
                }
            });
            d.findViewById(R.id.detMenuComRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCompleteDialog();
                }
            });
        }


        d.show();
    }

    public void showConnectionBanner() {
        findViewById(R.id.sDetsConnection).setVisibility(View.VISIBLE);
    }

    public void hideConnectionBanner() {
        findViewById(R.id.sDetsConnection).setVisibility(View.GONE);
    }

    /**
     * Builds a reason from the chosen radio button and the free text, joined by " - " when both
     * exist: "Refused" with "gate locked" gives "Refused - gate locked", and either alone stands
     * as is. With neither, a toast asks for a reason and the dialog stays open; otherwise the
     * order advances from REJECTED with that reason.
     */
    public void showUndeliverableDialog() {
        final Dialog d = new Dialog(this);

        DialogHelper.setupUndeliverableDialog(d, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup group = d.findViewById(R.id.undRadioGroup);
                int selectedId = group.getCheckedRadioButtonId();

                String reason = "";

                switch (selectedId) {
                    case R.id.undRadioHome:
                        reason += "No one home";
                        break;
                    case R.id.undRadioRefused:
                        reason += "Refused";
                        break;
                    case R.id.undRadioUnable:
                        reason += "Unable to sign";
                        break;
                }
                EditText editText = d.findViewById(R.id.undOtherTxt);
                String otherTxt = editText.getText().toString();
                if (!otherTxt.isEmpty()) {
                    if (!reason.isEmpty())
                        reason += " - ";
                    reason += otherTxt;
                }
                if (reason.isEmpty()) {
                    Toast.makeText(DriverDetailsActivity.this, "A reason is required", Toast.LENGTH_SHORT).show();
                } else {
                    advanceOrder("REJECTED", reason);
                    d.dismiss();
                }
            }
        });
        d.show();
    }

    public void showNoteDialog() {
        final Dialog d = new Dialog(this);

        // The typed note is submitted as is, without advancing the order; the dialog closes only
        // when its field was found.
        DialogHelper.setupNoteDialog(d, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = d.findViewById(R.id.noteDiagField);
                if (editText != null) {
                    String note = editText.getText().toString();
                    submitNote(note, false);
                    d.dismiss();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Opens up the signature activity
     */
    public void openSignature() {
        Intent intent = new Intent(this, EsigRelationship.class);
        startActivity(intent);
    }

    public void takePhotoId() {
        // Passes true so launchCamera starts the capture with request code 3, which
        // onActivityResult uploads as a photo id.
        launchCamera(1, true);
    }

    /**
     * Sends an sms to the customer
     */
    public void sendSms() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        String p = "sms";
        String message = null;
        // fromParts with the "sms" scheme builds an sms uri for the destination phone with no
        // fragment; ACTION_VIEW lets a messaging app open a conversation with that number.
        Uri r = Uri.fromParts(p, delivery.getDestination().getPhone(), message);
        i.setData(r);
        startActivity(i);
    }

    /**
     *
     * @param p phone number to call (optional), if none is given, the delivery customer number is dialed
     */
    public void dialPhone(String p) {
        String phone;
        if (p == null)
            phone = delivery.getDestination().getPhone();
        else
            phone = p;
        // ACTION_CALL dials immediately and needs CALL_PHONE; a SecurityException, thrown when
        // that permission is missing, is caught and only printed.
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void callCustomer() {
        callNumber(null);
    }

    /**
     * Asks for CALL_PHONE through Dexter and dials only once it is granted; a null number means
     * the customer's phone, as dialPhone resolves it. A denial shows a toast, and when a rationale
     * is due the request simply continues.
     */
    public void callNumber(final String p) {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.CALL_PHONE)
            .withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // Permission has been granted, call the given number
                    dialPhone(p);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // Toast to let user know that we need their permission
                    Toast.makeText(DriverDetailsActivity.this, "We need your permission in order to access your phone, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();

    }

    public void takePhoto() {
        launchCamera(1, false);
    }

    public void requestCamera(final boolean isPhotoId) {
        // Same pattern for CAMERA: a grant opens the camera for a photo id or a regular photo, and
        // a denial shows a toast.
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(new PermissionListener() {

                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // Permission has been granted, launch the camera
                    if (isPhotoId)
                        takePhotoId();
                    else
                        takePhoto();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // Toast to let user know that we need their permission
                    Toast.makeText(DriverDetailsActivity.this, "We need your permission in order to access your camera, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    token.continuePermissionRequest();
                }
        }).check();
    }

    /**
     * All parts with new status marked delivered on order completion
     */
    public void markNewPartsDelivered() {
        // Only parts whose status is exactly "new" are sent, and silently, so completion shows no
        // loading, toast or broadcast per part. Each call also rewrites the cached group json.
        for (Part part : delivery.getParts()) {
            if (part.getStatus().equals("new")) {
                submitPartStatus(part, "delivered", null, true);
            }
        }
    }

    /**
     * Asks a user to confirm that they want to mark a part as delivered because the action cannot
     * be reversed. Wording of dialog changes depending on whether or not the order is a delivery
     * or pickup
     * @param part
     */
    public void confirmDeliverPart(final Part part) {

        String message;
        // Pickups (type 3001) word the warning as 'Picked Up'; the status sent is "delivered"
        // either way.
        if (delivery.getType() == 3001)
            message = "Once the part is marked 'Picked Up' it cannot be reversed.";
        else
            message = "Once the part is marked 'Delivered' it cannot be reversed.";

        final Dialog d = new Dialog(this);
        DialogHelper.showConfirmDialog(d, message, "Confirmed", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPartStatus(part, "delivered", null, false);
                d.dismiss();
            }
        }, "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    public void editPartAsset(final Part part) {
        showAssetDialog(part, null, true);
    }

    public void showAssetDialog(final Part part, String assetId, boolean allowEmptyDialog) {
        final Dialog d = new Dialog(this);

        // The prefilled id comes from the assetId argument when given, else the part's current
        // asset id, else an empty string. allowEmptyDialog is passed through to DialogHelper
        // unchanged.
        String pId = part.getAssetId();
        if (assetId != null)
            pId = assetId;
        if (pId == null)
            pId = "";

        DialogHelper.setupAssetDialog(d, pId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                EditText et = d.findViewById(R.id.assetDiagField);
                String assetId = et.getText().toString();
                submitPartAsset(part, assetId);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        }, allowEmptyDialog);
        d.show();
    }

    public void submitPartAsset(final Part part, String assetId) {

        // Ensure that if we reopen the details activity, we see the changes we just made to the part
        // Even if we don't have internet and sending the update to the server fails
        try {
            updatePartAsset(assetId, part.getReferenceNumber(), delivery.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading("Updating...");
        // The request posts one part entry, keyed by reference number, with the new asset id and a
        // device timestamp; quantity and status changes below use the same part_update endpoint
        // and body layout.
        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/part_update";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("groupGUID", getDeliveryApp().getCurrentGroup().getGuid());
            jsonObject.put("orderId", delivery.getId());
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);

            // Add part modifications to json object
            JSONArray partArray = new JSONArray();

            JSONObject aPart = new JSONObject();
            aPart.put("referenceNumber", part.getReferenceNumber());
            aPart.put("assetId", assetId);
            aPart.put("timestamp", System.currentTimeMillis());

            partArray.put(aPart);
            jsonObject.put("parts", partArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideLoading();
                        AppUtils.logMessage("DriverDetailActivity", response != null ? "Volley Response: \n" + "200:OK\n" + response.toString() : "Volley Response: \n" + "200:OK\n");
                        Toast.makeText(DriverDetailsActivity.this, "Part update successful", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("DMGeofence");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(intent);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        // Handle error
                        error.printStackTrace();
                        AppUtils.logMessage("DriverDetailActivity", error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                        if (error.networkResponse != null)
                            AppUtils.logMessage("DriverDetailActivity", new String(error.networkResponse.data));
                        // The DMGeofence broadcast goes out after a failure just as after success,
                        // so both outcomes end the same way apart from the toast.
                        Intent intent = new Intent();
                        intent.setAction("DMGeofence");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(intent);
                    }
                }) ;

        // Add the request to the RequestQueue.
        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    public void editPartQuantity(final Part part) {
        final Dialog d = new Dialog(this);
        DialogHelper.setupQuantityDialog(d, part.getQuantity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                EditText et = d.findViewById(R.id.quantDiagField);
                String qString = et.getText().toString();
                // The field text must parse as a number; Double.valueOf accepts forms such as "3"
                // or "2.5".
                double qAmount = Double.valueOf(qString);
                submitPartQuantity(part, qAmount);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        }, false);
        d.show();
    }

    public void submitPartQuantity(final Part part, double quantity) {

        // Ensure that if we reopen the details activity, we see the changes we just made to the part
        // Even if we don't have internet and sending the update to the server fails
        try {
            updatePartQuantity(quantity, part.getReferenceNumber(), delivery.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading("Updating...");


        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/part_update";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("groupGUID", getDeliveryApp().getCurrentGroup().getGuid());
            jsonObject.put("orderId", delivery.getId());
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);

            // Add part modifications to json object
            JSONArray partArray = new JSONArray();

            JSONObject aPart = new JSONObject();
            aPart.put("referenceNumber", part.getReferenceNumber());
            // The value is sent as adjustedQuantity but stored locally under quantity by
            // updatePartQuantity.
            aPart.put("adjustedQuantity", quantity);
            aPart.put("timestamp", System.currentTimeMillis());

            partArray.put(aPart);
            jsonObject.put("parts", partArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideLoading();
                        AppUtils.logMessage("DriverDetailActivity", response != null ? "Volley Response: \n" + "200:OK\n" + response.toString() : "Volley Response: \n" + "200:OK\n");
                        Toast.makeText(DriverDetailsActivity.this, "Part update successful", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("DMGeofence");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(intent);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        // Handle error
                        error.printStackTrace();
                        AppUtils.logMessage("DriverDetailActivity", error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                        if (error.networkResponse != null)
                            AppUtils.logMessage("DriverDetailActivity", new String(error.networkResponse.data));
                        Intent intent = new Intent();
                        intent.setAction("DMGeofence");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(intent);

                    }
                }) ;

        // Add the request to the RequestQueue.
        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends a part status change to the server. When silent, no loading indicator, toast or
     * broadcast is shown.
     */
    public void submitPartStatus(final Part part, String status, String reason, final boolean silent) {
        // "cancelled" shows "Rejecting..."; any other status shows "Picking Up..." for pickups and
        // "Delivering..." otherwise.
        String loadingText = status.equals("cancelled") ? "Rejecting..." : delivery.getType() == 3001 ? "Picking Up..." : "Delivering...";
        if (!silent)
            showLoading(loadingText);

        // Keep the local group json in step with the change
        try {
            // The cached group json is updated before the request, so the new part status holds
            // locally even if sending fails.
            updatePartStatus(status, reason, part.getReferenceNumber(), delivery.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/part_update";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("groupGUID", getDeliveryApp().getCurrentGroup().getGuid());
            jsonObject.put("orderId", delivery.getId());
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);

            // Add part modifications to json object
            JSONArray partArray = new JSONArray();

            JSONObject aPart = new JSONObject();
            aPart.put("referenceNumber", part.getReferenceNumber());
            aPart.put("status", status);
            // A partStatusReason is sent only for a non-empty reason; rejections send the typed
            // text, deliveries send none.
            if (reason != null && !reason.isEmpty())
                aPart.put("partStatusReason", reason);
            aPart.put("timestamp", System.currentTimeMillis());

            partArray.put(aPart);
            jsonObject.put("parts", partArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logMessage("DriverDetailActivity", response != null ? "Volley Response: \n" + "200:OK\n" + response.toString() : "Volley Response: \n" + "200:OK\n");
                        // In silent mode neither outcome changes the screen; only the log lines
                        // run.
                        if (!silent) {
                            hideLoading();
                            Toast.makeText(DriverDetailsActivity.this, "Part update successful", Toast.LENGTH_SHORT).show();
                            broadcastGeofenceUpdate();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        error.printStackTrace();
                        AppUtils.logMessage("DriverDetailActivity", error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                        if (error.networkResponse != null)
                            AppUtils.logMessage("DriverDetailActivity", new String(error.networkResponse.data));
                        if (!silent) {
                            hideLoading();
                            broadcastGeofenceUpdate();
                        }
                    }
                }) ;

        // Add the request to the RequestQueue.
        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    public void submitNote(final String note, final boolean thenAdvance) {

        showLoading("Adding note...");

        // One timestamp is used for the local note and the request, so both copies carry the same
        // stamp.
        long timeStamp = System.currentTimeMillis();

        try {
            addDriverNote(note, timeStamp, delivery.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/order_note";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
            jsonObject.put("groupGUID", getDeliveryApp().getCurrentGroup().getGuid());
            jsonObject.put("orderId", delivery.getId());
            jsonObject.put("note", note);
            jsonObject.put("timestamp", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logVerbose("DriverDetailActivity", "VolleyResponse:\n200OK");
                        hideLoading();
                        // With thenAdvance the order advances from AT_LOCATION on success and
                        // failure alike, so completing with a note still moves on without a
                        // connection; the success toast is only for plain notes.
                        if (thenAdvance)
                            advanceStatus("AT_LOCATION");
                        else {
                            Toast.makeText(DriverDetailsActivity.this, "Note uploaded successfully!", Toast.LENGTH_SHORT).show();
                            broadcastGeofenceUpdate();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        // Handle error
                        error.printStackTrace();
                        AppUtils.logMessage("DriverDetailActivity", error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                        if (error.networkResponse != null)
                            AppUtils.logMessage("DriverDetailActivity", new String(error.networkResponse.data));
                        if (thenAdvance)
                            advanceStatus("AT_LOCATION");
                        else
                            broadcastGeofenceUpdate();
                    }
                }) ;

        // Add the request to the RequestQueue.
        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    /**
     * Appends a {note, stamp} object to driverNotes of the matching order in the cached group
     * json, creating the array when it is absent or not an array. Nothing is sent from here.
     */
    public void addDriverNote(String note, long stamp, int deliveryId) throws JSONException {
        JSONObject groupJson;
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null) {
                        if (orderJson.optInt("id") == deliveryId) {
                            JSONArray notesArray = null;
                            if (orderJson.has("driverNotes")) {
                                notesArray = orderJson.optJSONArray("driverNotes");
                            }
                            if (notesArray == null) {
                                notesArray = new JSONArray();
                            }

                            JSONObject newNote = new JSONObject();
                            newNote.put("note", note);
                            newNote.put("stamp", stamp);
                            notesArray.put(newNote);

                            orderJson.remove("driverNotes");
                            orderJson.put("driverNotes", notesArray);
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);

    }

    /**
     * Shows the appropriate dialog box for advancing an order
     */
    public void showAdvanceDialog() {
        final Dialog d = new Dialog(this);

        String oldStatus = delivery.getStatusLabel();
        // Captured before the dialog shows; confirming advances from this status even if the order
        // changed while the dialog was open.
        final String currentStatus = delivery.getStatus();

        DialogHelper.setupAdvanceDialog(d, delivery, getString(R.string.dialogConfirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                advanceStatus(currentStatus);
            }
        }, getString(R.string.dialogCancelBtn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    public void advanceStatus(String currentStatus) {
        advanceOrder(currentStatus, null);
    }

    /**
     * Queues a local image for later upload: type 301 for a photo id, 300 for a photo, tagged with
     * this delivery, the current time and the last known location, which may be null.
     */
    public void savePhotoRecord(Uri mediaUri, boolean isPhotoId) {
        PhotoUpload photo = new PhotoUpload();
        photo.setUri(mediaUri);
        if (isPhotoId)
            photo.setType(301);
        else
            photo.setType(300);
        photo.setDeliveryId(delivery.getId());
        photo.setTimestamp(System.currentTimeMillis());
        photo.setLocation(getDeliveryApp().getLastLocation());
        getDeliveryApp().addPhotoUpload(photo);
    }

    public void advanceOrder(final String currentStatus, final String reason) {
        // The target is the status whose code follows currentStatus in DeliveryUtils;
        // currentStatus is the status being left, not the one being set.
        String newStatus = DeliveryUtils.codeToStatus(DeliveryUtils.statusToCode(currentStatus) + 1);

        // If this order is already in the act of advancing status to new status, ignore the request
        if (!ApiLock.getInstance().lock(delivery.getId(), newStatus))
            return;

        showLoading(getString(R.string.advancing));


        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/order_status_update";
        JSONObject jsonObject = new JSONObject();
        try {
            // The cached json is updated before the request is queued, so the new status holds
            // locally even when the request fails.
            updateOrderStatus(newStatus, reason, delivery.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
            jsonObject.put("deliveryId", delivery.getId());
            // With a null newStatus the status key is left out of the request.
            if (newStatus != null) {
                AppUtils.logMessage("advanceStatus", "Advancing to: " + newStatus);
                jsonObject.put("status", newStatus);
            }
            if (reason != null)
                jsonObject.put("orderStatusReason", reason);

            DeliveryUtils.addDeviceInfo(this, jsonObject);

            // The position defaults to 0,0 without a fix, and the trigger is recorded as "manual"
            // with the current time.
            double latitude = 0;
            double longitude = 0;
            if (getDeliveryApp().getLastLocation() != null) {
                latitude = getDeliveryApp().getLastLocation().getLatitude();
                longitude = getDeliveryApp().getLastLocation().getLongitude();
            }
            JSONObject triggerData = DeliveryUtils.buildLocationEvent(this, "manual",
                    System.currentTimeMillis(), latitude, longitude);
            jsonObject.put("trigger", triggerData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Success and error take the same path: DELIVERED sends the default
                        // rating, which then closes the screen; UNDELIVERABLE closes at once;
                        // anything else only broadcasts.
                        hideLoading();
                        if (newStatus != null && newStatus.equals("DELIVERED"))
                            submitRating(delivery.getId());
                        else if (newStatus != null && newStatus.equals("UNDELIVERABLE"))
                            finishActivity(true);
                        else
                            sendGeofenceBroadcast();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        error.printStackTrace();

                        hideLoading();
                        if (newStatus != null && newStatus.equals("DELIVERED"))
                            submitRating(delivery.getId());
                        else if (newStatus != null && newStatus.equals("UNDELIVERABLE"))
                            finishActivity(true);
                        else
                            sendGeofenceBroadcast();
                    }
                }) ;

        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends a default rating for an order after it has been marked delivered
     * @param deliveryId    The delivery id of the newly completed order
     */
    public void submitRating(final int deliveryId) {
        // Sends a fixed rating of 0 with an empty note; the screen closes after the response or
        // the error alike.
        JSONObject jsonObject = new JSONObject();
        int rate = 0;
        String note = "";

        try {
            jsonObject.put("apikey", "YOUR_API_KEY");
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
            jsonObject.put("deliveryId", deliveryId);
            jsonObject.put("rate", rate);
            jsonObject.put("note", note);
            DeliveryUtils.addDeviceInfo(this, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/order_rate";
        CustomJsonRequest jsObjRequest = new CustomJsonRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            AppUtils.logMessage("DriverDetails", "Volley Response: \n" + response.toString());
                        }
                        // Return to active orders
                        finishActivity(true);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        error.printStackTrace();
                        String networkResponse = error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n";
                        AppUtils.logMessage("DriverDetails", networkResponse);
                        // Return to active orders
                        finishActivity(true);
                    }
                }) ;

        // Add the request to the RequestQueue.
        getDeliveryApp().addToRequestQueue(jsObjRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DDA", "Result Code: " + resultCode);
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code does nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                    case 3:
                        // Request codes 1 and 3 come from launchCamera. Decoding photoPath checks
                        // that the camera wrote a readable image before its uri is uploaded, code
                        // 3 as a photo id; a failed decode shows a toast and uploads nothing.
                        Bitmap bitmap = photoPath != null ? BitmapFactory.decodeFile(photoPath) : null;
                        if (bitmap != null)
                            uploadPhoto(photoUri, (requestCode == 3) ? true : false);
                        else
                            Toast.makeText(this, "Problem converting bitmap", Toast.LENGTH_SHORT).show();
                        break;
                    // Code 2 uploads the uri returned in the result intent as a regular photo, and
                    // does nothing when no intent came back.
                    case 2:
                        if (data != null)
                            uploadPhoto(data.getData(), false);
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                // A cancelled capture still refreshes the order through a geofence broadcast
                sendGeofenceBroadcast();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every return to the screen, so sync flags, photos and status reflect current
        // data; views that are appended rather than set are built only in onCreate.
        populateDetails();
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A broadcast on every resume, including the first.
        sendGeofenceBroadcast();

        // Both scroll extras must be present. The scroll is posted to the ScrollView so it runs
        // after layout, when the content is tall enough to scroll that far.
        if (getIntent().hasExtra("detailsScrollX") && getIntent().hasExtra("detailsScrollY")) {
            final int scrollX = getIntent().getIntExtra("detailsScrollX", 0);
            final int scrollY = getIntent().getIntExtra("detailsScrollY", 0);
            Log.d("DDA", "Scrolling to: " + scrollX + ", " + scrollY);
            final ScrollView scrollView = findViewById(R.id.sDetsScrollView);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(scrollX, scrollY);
                }
            });
        }

        // If the order is completed, we don't want to show any action buttons
        if (isFinished)
            hideActionButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides the menu, advance, complete and undeliverable buttons, and leaves the three capture
     * buttons visible but disabled at half opacity.
     */
    public void hideActionButtons() {

        findViewById(R.id.sDetsMenu).setVisibility(View.INVISIBLE);
        findViewById(R.id.sDetsAdvanceButton).setVisibility(View.GONE);
        findViewById(R.id.sDetsCompleteButton).setVisibility(View.GONE);
        findViewById(R.id.sDetsUndeliverableBtn).setVisibility(View.GONE);
        findViewById(R.id.sDetsTakePicBtn).setEnabled(false);
        findViewById(R.id.sDetsTakePicBtn).setAlpha(0.5f);
        findViewById(R.id.sDetsTakeSigBtn).setEnabled(false);
        findViewById(R.id.sDetsTakeSigBtn).setAlpha(0.5f);
        findViewById(R.id.sDetsTakePhotoIdBtn).setEnabled(false);
        findViewById(R.id.sDetsTakePhotoIdBtn).setAlpha(0.5f);

    }

    @Override
    public void onBackPressed() {
        if (scanActive)
            stopScan();
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scroll_details_meta);

        // List of deliveries, for switching functionality at the bottom of the app.
        deliveries = new ArrayList<>();

        // Leave out orders with NEW status so the user can't switch to them
        if (getDeliveryApp().getDeliveries() != null) {
            // NEW orders are left out so the arrows cannot reach them.
            for (int i = 0; i < getDeliveryApp().getDeliveries().size(); i++) {
                Delivery curr = getDeliveryApp().getDeliveries().get(i);
                if (!curr.getStatus().equals("NEW"))
                    deliveries.add(curr);
            }
        } else
            AppUtils.logVerbose("DetailsUI", "App deliveries null");

        // indexOf relies on Delivery.equals and gives -1 when the current order is not in the
        // list.
        if (deliveries != null)
            currentIndex = deliveries.indexOf(getDeliveryApp().getCurrentDelivery());

        // Get the delivery that the application is currently focused on
        delivery = getDeliveryApp().getCurrentDelivery();
        // Without a current delivery the screen closes at once; finishing inside onCreate makes
        // Android skip onStart and onResume, so populateDetails never runs with a null delivery.
        if (delivery == null) {
            finishActivity(true);
            return;
        }

        // Determine if the order we are viewing is completed, so we can hide the action buttons
        isFinished = delivery.getStatus().equals("DELIVERED") || delivery.getStatus().equals("CANCELLED") || delivery.getStatus().equals("REJECTED") || delivery.getStatus().equals("UNDELIVERABLE");

        // Log out and clock out differ only in the event type, 0 and 1.
        findViewById(R.id.logOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionEvent a = new ActionEvent();
                a.setType(0);
                getDeliveryApp().setActionEvent(a);
                // Finish the current activity and leave the event for the main activity
                finishActivity(true);
            }
        });

        // Clock out
        findViewById(R.id.clockOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionEvent a = new ActionEvent();
                a.setType(1);
                getDeliveryApp().setActionEvent(a);
                // Finish the current activity and leave the event for the main activity
                finishActivity(true);
            }
        });

        // Both append views, so they are called only here, once per activity, to avoid duplicate
        // rows.
        populateSideMenu();
        populatePartsList();

        // Show the id number section if it's required, otherwise, hide it
        if (delivery.isIdNumberRequired()) {
            // For a finished order the section is dimmed and gets no click listener, so the ID
            // number cannot be edited.
            findViewById(R.id.sDetsidNumberLayout).setVisibility(View.VISIBLE);
            // If the order is complete, don't allow the user to modify the id number
            if (isFinished)
                findViewById(R.id.sDetsidNumberLayout).setAlpha(0.5f);
            else
                findViewById(R.id.sDetsidNumberLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIdNumberDialog();
                    }
                });

            // A null or whitespace-only value counts as missing; the required marker shows only
            // while the order is not finished, and a present value is shown in place of the
            // marker.
            boolean isMissing = (delivery.getIdNumber() == null || delivery.getIdNumber().trim().isEmpty());
            if (isMissing) {
                if (!isFinished) {
                    findViewById(R.id.sDetsidNumberReq).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.sDetsidNumberReq).setVisibility(View.GONE);
                }
            }
            else {
                findViewById(R.id.sDetsidNumberReq).setVisibility(View.GONE);
                findViewById(R.id.sDetsidNumberValue).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.sDetsidNumberValue)).setText(delivery.getIdNumber());
            }
        } else {
            findViewById(R.id.sDetsidNumberLayout).setVisibility(View.GONE);
        }

        // Instructions are rendered as HTML into a new TextView, using FROM_HTML_MODE_LEGACY on N
        // and later and the one-argument form before.
        if (delivery.getDeliveryInstructions() != null) {
            TextView detailsView = new TextView(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                detailsView.setText(Html.fromHtml(delivery.getDeliveryInstructions(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                detailsView.setText(Html.fromHtml(delivery.getDeliveryInstructions()));
            }
            detailsView.setTextColor(Color.parseColor("#000000"));
            LinearLayout layout = findViewById(R.id.sDetsDiLayout);
            layout.addView(detailsView);
        }
        else {
            findViewById(R.id.sDetsDiLayout).setVisibility(View.GONE);
        }

        // Driver alerts use the same HTML rendering into the existing body view; the section hides
        // when they are empty.
        if (AppUtils.isNotEmpty(delivery.getDriverAlerts())) {
            findViewById(R.id.sDetsDaLayout).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                TextView daBody = ((TextView) findViewById(R.id.sDetsDaBody));
                daBody.setText(Html.fromHtml(delivery.getDriverAlerts(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) findViewById(R.id.sDetsDaBody)).setText(Html.fromHtml(delivery.getDriverAlerts()));
            }
        }
        else
            findViewById(R.id.sDetsDaLayout).setVisibility(View.GONE);

        AppUtils.logVerbose("DriverDetailsActivity", "" + "Delivery Lat: " + delivery.getDestination().getLocation().getLatitude() + "\n Delivery Long: " + delivery.getDestination().getLocation().getLongitude());
        // Hide the drop-off address place holders when the delivery address is at lat/long 0,0
        if (delivery.getDestination().getLocation().getLatitude() == 0 && delivery.getDestination().getLocation().getLongitude() == 0) {
            findViewById(R.id.sDetsDropoffLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffName).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine1).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine2).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine3).setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the delivery details, fonts, addresses, photo and signature sections
     */
    public void populateDetails() {
        // Fills the details that onStart redraws each time, then the photo, signature, status,
        // photo id and header sections.
        FontManager fonts = FontManager.getInstance(this);
        AppUtils.logVerbose("DetailsUI", "Size: " + deliveries.size() + "\nIndex: " + currentIndex);
        // A list of at most one hides both arrows, index 0 or -1 hides previous, and the last
        // index hides next: with 3 orders at index 2 only previous stays visible.
        if (deliveries.size() <= 1) {
            AppUtils.logVerbose("DetailsUI", "1");
            findViewById(R.id.sDetsNextWi).setVisibility(View.INVISIBLE);
            findViewById(R.id.sDetsPreviousWi).setVisibility(View.INVISIBLE);
        }
        if (currentIndex <= 0) {
            AppUtils.logVerbose("DetailsUI", "2");
            findViewById(R.id.sDetsPreviousWi).setVisibility(View.INVISIBLE);
        }
        if (currentIndex == deliveries.size() - 1) {
            AppUtils.logVerbose("DetailsUI", "3");
            findViewById(R.id.sDetsNextWi).setVisibility(View.INVISIBLE);
        }

        // The shipper falls back to the first pickup's name when empty, and the shipper row hides
        // when both are empty.
        String shipper;
        if (!AppUtils.isNotEmpty(delivery.getShipper()))
            shipper = delivery.getPickups().get(0).getName();
        else
            shipper = delivery.getShipper();

        ((TextView) findViewById(R.id.sDetsShipperLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsCustomerLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsStatusLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsWiLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsElapsedLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsPickupLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsDropoffLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsShipperValue)).setText(shipper);
        ((TextView) findViewById(R.id.sDetsShipperValue)).setTypeface(fonts.getRegularTypeface());
        if (!AppUtils.isNotEmpty(shipper)) {
            findViewById(R.id.sDetsShipperLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsShipperValue).setVisibility(View.GONE);
        }
        if (!AppUtils.isNotEmpty(delivery.getDestination().getName())) {
            findViewById(R.id.sDetsCustomerLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsCustomerValue).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.sDetsCustomerValue)).setText(delivery.getDestination().getName());
        ((TextView) findViewById(R.id.sDetsCustomerValue)).setTypeface(fonts.getRegularTypeface());
        ((TextView) findViewById(R.id.sDetsStatusValue)).setText(delivery.getStatusLabel());
        ((TextView) findViewById(R.id.sDetsStatusValue)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsWiValue)).setText(delivery.getOrderNumber());
        ((TextView) findViewById(R.id.sDetsWiValue)).setTypeface(fonts.getRegularTypeface());
        ((TextView) findViewById(R.id.sDetsElapsedValue)).setText(AppUtils.timeSince(delivery.getDate()));
        ((TextView) findViewById(R.id.sDetsElapsedValue)).setTypeface(fonts.getRegularTypeface());

        // The notes link appears only when the order has notes; tapping it shows them in a dialog.
        if (delivery.getNotes().size() == 0) {
            findViewById(R.id.sDetsNoteTxt).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sDetsNoteTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsNoteTxt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog d = new Dialog(DriverDetailsActivity.this);
                    DialogHelper.setupNotesDialog(d, delivery.getNotes(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    d.show();
                }
            });
        }

        ((Button) findViewById(R.id.sDetsAdvanceButton)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsMenuMessageBtn)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsCallBtn)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsMenuSigBtn)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsMenuPicBtn)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsMenuDirBtn)).setTypeface(fonts.getBoldTypeface());
        ((Button) findViewById(R.id.sDetsAdvanceButton)).setText(getString(R.string.sDetsAdvanceWithStatus, DeliveryUtils.nextStatusLabel(delivery.getStatus())));
        ((TextView) findViewById(R.id.sDetsDetailsLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsPhotosLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsSignaturesLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsPhotoIdLbl)).setTypeface(fonts.getBoldTypeface());
        ((TextView) findViewById(R.id.sDetsNoPhotos)).setTypeface(fonts.getRegularTypeface());
        ((TextView) findViewById(R.id.sDetsNoSignatures)).setTypeface(fonts.getRegularTypeface());
        ((TextView) findViewById(R.id.sDetsNoPhotoId)).setTypeface(fonts.getRegularTypeface());

        // Pickup address
        if (AppUtils.isNotEmpty(delivery.getPickups().get(0).getName()))
            findViewById(R.id.sDetsPickupName).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sDetsPickupName).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sDetsPickupName)).setText(delivery.getPickups().get(0).getName());
        Spanned pickupAddr = Html.fromHtml("<u>" + DeliveryUtils.formatAddress(delivery.getPickups().get(0)).replace("\n", "<br/>") + "</u>");
        ((TextView) findViewById(R.id.sDetsPickupLine1)).setText(pickupAddr);
        findViewById(R.id.sDetsPickupLine1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(delivery.getPickups().get(0));
            }
        });
        findViewById(R.id.sDetsPickupLine2).setVisibility(View.GONE);
        findViewById(R.id.sDetsPickupLine3).setVisibility(View.GONE);

        // Drop-off address
        if (!AppUtils.isNotEmpty(delivery.getDestination().getName()))
            findViewById(R.id.sDetsDropoffName).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sDetsDropoffName)).setText(delivery.getDestination().getName());
        ((TextView) findViewById(R.id.sDetsDropoffName)).setTypeface(fonts.getRegularTypeface());
        ((TextView) findViewById(R.id.sDetsDropoffLine1)).setText(DeliveryUtils.formatAddress(delivery.getDestination()));
        ((TextView) findViewById(R.id.sDetsDropoffLine1)).setTypeface(fonts.getRegularTypeface());
        findViewById(R.id.sDetsDropoffLine2).setVisibility(View.GONE);
        findViewById(R.id.sDetsDropoffLine3).setVisibility(View.GONE);

        // Hide addresses that have no coordinates
        if (delivery.getPickups().get(0).getLocation().getLatitude() == 0.0
                && delivery.getPickups().get(0).getLocation().getLongitude() == 0.0) {
            findViewById(R.id.sDetsPickupLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsPickupName).setVisibility(View.GONE);
            findViewById(R.id.sDetsPickupLine1).setVisibility(View.GONE);
            findViewById(R.id.sDetsPickupLine2).setVisibility(View.GONE);
            findViewById(R.id.sDetsPickupLine3).setVisibility(View.GONE);
        }
        if (delivery.getDestination().getLocation().getLatitude() == 0.0 && delivery.getDestination().getLocation().getLongitude() == 0.0) {
            findViewById(R.id.sDetsDropoffLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffName).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine1).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine2).setVisibility(View.GONE);
            findViewById(R.id.sDetsDropoffLine3).setVisibility(View.GONE);
        }

        // Order matters: updateSyncIcons sets the unsynced flags that showPhotos,
        // showSignatureSection, showPhotoIdSection and populateHeader read.
        updateSyncIcons();
        showPhotos();
        showSignatureSection();
        updateStatusViews();
        // Photo id views are shown and filled only for orders that require a photo id, and hidden
        // otherwise.
        if (delivery.isPhotoIdRequired()) {
            showPhotoIdViews();
            showPhotoIdSection();
        } else {
            hidePhotoId();
        }

        // Delivery window
        if (delivery.getWindowStart() != null && delivery.getWindowEnd() != null) {
            // Each window end shows a relative day and a 24-hour time with its time zone in US
            // format; a missing start or end hides the whole window.
            findViewById(R.id.sDetsWindowLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sDetsWindowFirstDay)).setText(AppUtils.formatRelativeDay(this, delivery.getWindowStart().getTime()));
            Locale locale = Locale.US;
            ((TextView) findViewById(R.id.sDetsWindowFirstTime)).setText(new SimpleDateFormat("HH:mm z", locale).format(delivery.getWindowStart()));
            ((TextView) findViewById(R.id.sDetsWindowSecondDay)).setText(AppUtils.formatRelativeDay(this, delivery.getWindowEnd().getTime()));
            ((TextView) findViewById(R.id.sDetsWindowSecondTime)).setText(new SimpleDateFormat("HH:mm z", locale).format(delivery.getWindowEnd()));
        } else {
            findViewById(R.id.sDetsWindowLayout).setVisibility(View.GONE);
        }

        populateHeader();
    }

    /**
     * Asks for a rejection reason and, when the trimmed text is not blank, sends the part as
     * "cancelled" with the text as typed; a blank reason shows a toast and keeps the dialog open.
     */
    public void showRejectDialog(final Part part) {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.reject_part_modal);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ImageView closeImg = d.findViewById(R.id.rejmClose);
        // The "edit text" for typing in a specific reason
        final EditText otherTxt = d.findViewById(R.id.rejmOtherTxt);
        Button negativeBtn = d.findViewById(R.id.rejmNegativeBtn);
        Button positiveBtn = d.findViewById(R.id.rejmPositiveBtn);

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Opens the soft keyboard for the reason field as soon as the dialog is shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(otherTxt, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typedOther = otherTxt.getText().toString().trim();
                if (typedOther.isEmpty()) {
                    Toast.makeText(DriverDetailsActivity.this, "Must give reason for rejection", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitPartStatus(part, "cancelled", otherTxt.getText().toString(), false);
                d.dismiss();
            }
        });

        d.show();
    }

    public void populatePartsList() {

        LinearLayout ll = findViewById(R.id.sDetsPartsLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Parts are numbered from 1 in list order, so the first row reads "Part 1:".
        int count = 0;
        for (Part p : delivery.getParts()) {
            count++;
            addPartView(p, ll, inflater, count);
        }
    }

    public void addPartView(final Part part, LinearLayout ll, LayoutInflater inflater, int count) {
        // Inflated with the container as parent so its layout params apply, but attached only at
        // the end.
        View view = inflater.inflate(R.layout.part_item, ll, false);

        ((TextView) view.findViewById(R.id.piPartNum)).setText("Part " + count + ":");

        if (part.getReferenceNumber() != null && !part.getReferenceNumber().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.piRefVal)).setText(part.getReferenceNumber());
        }
        else {
            view.findViewById(R.id.piRefRow).setVisibility(View.GONE);
        }

        // A missing asset id or description shows "N/A"; a missing reference, serial, order
        // number, quantity or status hides its row.
        if (part.getAssetId() != null && !part.getAssetId().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.piAssetVal)).setText(part.getAssetId());
        }
        else {
            ((TextView) view.findViewById(R.id.piAssetVal)).setText("N/A");
        }

        if (part.getSerialNumber() != null && !part.getSerialNumber().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.piSerialVal)).setText(part.getSerialNumber());
        }
        else {
            view.findViewById(R.id.piSerialRow).setVisibility(View.GONE);
        }

        if (part.getOrderNumber() != null && !part.getOrderNumber().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.piOrderVal)).setText(part.getOrderNumber());
        }
        else {
            view.findViewById(R.id.piOrderRow).setVisibility(View.GONE);
        }

        if (part.getDescription() != null && !part.getDescription().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.piDescVal)).setText(part.getDescription());
        }
        else {
            ((TextView) view.findViewById(R.id.piDescVal)).setText("N/A");
        }

        if (part.hasQuantity()) {
            ((TextView) view.findViewById(R.id.piQuantVal)).setText(AppUtils.formatQuantity(part.getQuantity()));
        }
        else {
            view.findViewById(R.id.piQuantRow).setVisibility(View.GONE);
        }

        // For pickups a "delivered" status, in any letter case, displays as "picked up"; the
        // stored status is unchanged.
        if (part.getStatus() != null && !part.getStatus().trim().isEmpty()) {
            String status = part.getStatus();
            // We want pick up and delivered to be synonymous
            if (delivery.getType() == 3001) {
                if (status.toLowerCase().equals("delivered"))
                    status = "picked up";
                ((TextView) view.findViewById(R.id.piStatusVal)).setText(status);
            }
            else {
                ((TextView) view.findViewById(R.id.piStatusVal)).setText(part.getStatus());
            }
        }
        else {
            view.findViewById(R.id.piStatusRow).setVisibility(View.GONE);
        }



        // Hook up listeners
        if (part.getStatus().equals("new") && !isFinished) {
            // Deliver and reject are offered only for parts still "new" on an unfinished order;
            // otherwise the whole button row is hidden.
            view.findViewById(R.id.piDeliveredBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeliverPart(part);
                }
            });

            view.findViewById(R.id.piRejectBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRejectDialog(part);
                }
            });
        } else {
            view.findViewById(R.id.piBtnRow).setVisibility(View.GONE);
        }

        // Edit icons hide for finished orders; the scan icon stays invisible either way.
        if (isFinished) {
            view.findViewById(R.id.piEditAsset).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.piEditQuant).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.piScan).setVisibility(View.INVISIBLE);
        }
        else {
            view.findViewById(R.id.piEditAsset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPartAsset(part);
                }
            });

            view.findViewById(R.id.piEditQuant).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPartQuantity(part);
                }
            });

            view.findViewById(R.id.piScan).setVisibility(View.INVISIBLE);
        }
        // Change the text of the complete button for pick up orders
        if (delivery.getType() == 3001) {
            ((Button)view.findViewById(R.id.piDeliveredBtn)).setText("Picked Up");
        }

        ll.addView(view);
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // The dev text view shows only with the debug info frame on; an empty dev text leaves the
        // view as it was.
        if (AppUtils.isNotEmpty(getDeliveryApp().getDevText())) {
            TextView devTxt = findViewById(R.id.driverDevTxt);
            View devView = findViewById(R.id.driverDevView);
            if (devTxt != null && devView != null && getDeliveryApp().getDebugSettings().isInfoFrameOn()) {
                devView.setVisibility(View.VISIBLE);
                devTxt.setText(getDeliveryApp().getDevText());
            } else if (devView != null) {
                devView.setVisibility(View.GONE);
            }
        }
        // Only a "message" extra equal to "ordersReady" triggers handleOrdersReady; other
        // broadcasts only touch the dev text.
        if (intent.hasExtra("message") && intent.getExtras().getString("message").equals("ordersReady")) {
            handleOrdersReady();
        }
    }

    @Override
    public void onConnected() {
        Log.d("DDA", "OnConnect");
        // A refresh broadcast goes out only after a disconnect recorded by onDisconnected; the
        // banner hides on every connect.
        if (getDeliveryApp().isDisconnected()) {
            getDeliveryApp().setDisconnected(false);
            Log.d("DDA", "OnConnect 2");
            sendGeofenceBroadcast();
        }
        hideConnectionBanner();
    }

    @Override
    public void onDisconnected() {
        Log.d("DDA", "OnDisconnect");
        getDeliveryApp().setDisconnected(true);
        showConnectionBanner();
    }

    /**
     * Broadcasts a DMGeofence intent
     */
    public void broadcastGeofenceUpdate() {
        // Same broadcast as sendGeofenceBroadcast: action DMGeofence with the default category.
        Intent intent = new Intent();
        intent.setAction("DMGeofence");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void updateIdNumber(final String idNumber) {

        // The id is saved into the cached order's extension first, then posted with the session
        // cookie; the screen exits right after queuing the request without waiting for its
        // response.
        JSONObject jsonObject = null;
        try {
            // If setIdNumberExtension throws, jsonObject stays null and no request is sent, though
            // the screen still exits.
            setIdNumberExtension(idNumber, delivery.getId());
            jsonObject = new JSONObject();
            jsonObject.put("deviceId", DeliveryMapApplication.deviceId);
            jsonObject.put("groupGUID", getDeliveryApp().getCurrentGroup().getGuid());
            jsonObject.put("deliveryId", delivery.getId());
            jsonObject.put("idNumber", idNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            String url = getDeliveryApp().getBaseUrl() + "widgetserver/apiDM/order_update";
            CustomJsonRequest jsObjRequest = new CustomJsonRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Handle error
                            error.printStackTrace();
                        }
                    }) {
                // Overrides getHeaders so this request carries the session id as a cookie.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Cookie", "session_id=" + getDeliveryApp().getUserSession().getSessionId());
                    return headers;
                }
            };
            getDeliveryApp().addToRequestQueue(jsObjRequest);
        }
        // Exit regardless of whether the request was sent
        saveScrollAndExit();
    }

    public void showIdNumberDialog() {
        // A single-line field wrapped in a FrameLayout so its side margins apply inside the
        // dialog.
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        // Create the field, add margins, THEN add it to the dialog view
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        editText.setLayoutParams(params);
        String idNum = delivery.getIdNumber();
        if (idNum != null && !idNum.trim().isEmpty())
            editText.setText(idNum);
        container.addView(editText);
        // Prompt the user for the ID number
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("ID Number");
        alertDialog.setMessage("Enter delivery ID number:");
        alertDialog.setView(container);

        // Empty listeners only make the buttons appear; the real positive handler is attached
        // after show().
        alertDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        // Replacing the positive button's listener after show() keeps the dialog open on blank
        // input, because AlertDialog's own handler dismisses on any click. A valid id is set on
        // the delivery and sent by updateIdNumber, which then exits the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = editText.getText().toString();
                if (id.trim().isEmpty()) {
                    Toast.makeText(DriverDetailsActivity.this, "Id Number cannot be emtpy", Toast.LENGTH_SHORT).show();
                } else {
                    delivery.setIdNumber(id);
                    updateIdNumber(id);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Writes idNumber into the matching order's "extension" object, creating an empty one first
     * when absent.
     */
    public void setIdNumberExtension(String idNum, int deliveryId) throws JSONException {
        JSONObject groupJson;
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null) {
                        if (orderJson.optInt("id") == deliveryId) {
                            if (!orderJson.has("extension"))
                                orderJson.put("extension", new JSONObject());
                            // An extension that exists but is not a JSON object makes
                            // getJSONObject throw, which ends the method before the write-back.
                            JSONObject extensionObject = orderJson.getJSONObject("extension");
                            if (extensionObject.has("idNumber")) {
                                extensionObject.remove("idNumber");
                            }
                            extensionObject.put("idNumber", idNum);
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);
    }

    /**
     * Finds the order by id and parts by reference number, setting assetId on every matching part;
     * the cached json is written back and the saved delivery cleared even when nothing matched.
     */
    public void updatePartAsset(String assetId, String referenceNumber, int deliveryId) throws JSONException {
        JSONObject groupJson;
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null && orderJson.optInt("id") == deliveryId) {
                        JSONArray partsJson = orderJson.optJSONArray("parts");
                        if (partsJson != null) {
                            for (int j = 0; j < partsJson.length(); j++) {
                                JSONObject partJson = partsJson.optJSONObject(j);
                                if (partJson != null && partJson.optString("referenceNumber").equals(referenceNumber)) {
                                    if (partJson.has("assetId"))
                                        partJson.remove("assetId");
                                    partJson.put("assetId", assetId);
                                }
                            }
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);
    }

    /**
     * Same matching as updatePartAsset, replacing quantity on every matching part.
     */
    public void updatePartQuantity(double quantity, String referenceNumber, int deliveryId) throws JSONException {
        JSONObject groupJson;
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null && orderJson.optInt("id") == deliveryId) {
                        JSONArray partsJson = orderJson.optJSONArray("parts");
                        if (partsJson != null) {
                            for (int j = 0; j < partsJson.length(); j++) {
                                JSONObject partJson = partsJson.optJSONObject(j);
                                if (partJson != null && partJson.optString("referenceNumber").equals(referenceNumber)) {
                                    if (partJson.has("quantity"))
                                        partJson.remove("quantity");
                                    partJson.put("quantity", quantity);
                                }
                            }
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);
    }

    /**
     * Same matching, setting status and, only for a non-empty reason, partStatusReason; an earlier
     * reason stays when none is given.
     */
    public void updatePartStatus(String status, String reason, String referenceNumber, int deliveryId) throws JSONException {
        JSONObject groupJson;
        groupJson = getDeliveryApp().getGroupJson();
        if (groupJson != null) {
            JSONArray ordersJson = groupJson.optJSONArray("orders");
            if (ordersJson != null) {
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null && orderJson.optInt("id") == deliveryId) {
                        JSONArray partsJson = orderJson.optJSONArray("parts");
                        if (partsJson != null) {
                            for (int j = 0; j < partsJson.length(); j++) {
                                JSONObject partJson = partsJson.optJSONObject(j);
                                if (partJson != null && partJson.optString("referenceNumber").equals(referenceNumber)) {
                                    if (partJson.has("status"))
                                        partJson.remove("status");
                                    partJson.put("status", status);
                                    if (reason != null && !reason.isEmpty()) {
                                        if (partJson.has("partStatusReason"))
                                            partJson.remove("partStatusReason");
                                        partJson.put("partStatusReason", reason);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        getDeliveryApp().setGroupJson(groupJson);

        // Clear the saved delivery group
        getDeliveryApp().saveDelivery(null);
    }


    /**
     * Shows the photo id divider, section, label, empty message and capture button;
     * showPhotoIdSection then decides which of them stay.
     */
    public void showPhotoIdViews() {
        findViewById(R.id.sDetsPhotoIdDiv).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsPhotoIdDiv).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsPhotoIdLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsPhotoIdLblLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsNoPhotoId).setVisibility(View.VISIBLE);
        findViewById(R.id.sDetsTakePhotoIdBtn).setVisibility(View.VISIBLE);
    }

    /**
     * Hides every photo id view for orders that do not require one.
     */
    public void hidePhotoId() {
        findViewById(R.id.sDetsPhotoIdDiv).setVisibility(View.GONE);
        findViewById(R.id.sDetsPhotoIdDiv).setVisibility(View.GONE);
        findViewById(R.id.sDetsPhotoIdLayout).setVisibility(View.GONE);
        findViewById(R.id.sDetsPhotoIdLblLayout).setVisibility(View.GONE);
        findViewById(R.id.sDetsNoPhotoId).setVisibility(View.GONE);
        findViewById(R.id.sDetsTakePhotoIdBtn).setVisibility(View.GONE);
    }

    /**
     * Only informs; the dialog offers no way to enter the number, which is done through the ID
     * number row.
     */
    public void showIdRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("ID Number Required");
        alertDialog.setMessage("An ID number is required for this order. The order cannot" +
                " be completed until an ID number is saved.");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    public void showPhotoIdRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Photo Id Required");
        alertDialog.setMessage("A photo id is required as proof of delivery for this order." +
                " The order cannot be completed until a photo id is saved. Would you like to" +
                " collect it now?");

        // Yes asks for the camera permission and opens the camera for a photo id.
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestCamera(true);
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    public void showSignatureRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Signature Required");
        alertDialog.setMessage("A signature is required as proof of delivery for this order. The order cannot" +
                " be completed until a signature is saved in the signature box. Would you like to" +
                " collect it now?");

        // Yes opens the signature screen.
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSignature();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Saves the scroll view's position in an exit event for this delivery, then exits without animation
     */
    public void saveScrollAndExit() {
        // Event type 3 carries this delivery's id and the current scroll offsets, and the screen
        // then finishes without animation.
        ActionEvent event = new ActionEvent();
        event.setType(3);
        event.setDeliveryId(delivery.getId());
        // Get the coordinates of the scroll view, save them, and exit
        ScrollView scroller = findViewById(R.id.sDetsScrollView);
        int scrollX = scroller.getScrollX();
        int scrollY = scroller.getScrollY();
        Log.d("DDA", "Saving scroll points: " + scrollX + ", " + scrollY);
        event.setScrollX(scrollX);
        event.setScrollY(scrollY);
        getDeliveryApp().setActionEvent(event);
        finishActivity(false);
    }

    /**
     * overridePendingTransition right after finish sets the exit animation; 0,0 switches it off.
     */
    public void finishActivity(boolean animated) {
        super.finish();
        if (animated)
            overridePendingTransition(R.anim.activity_transition_left_out, R.anim.activity_transition_right_in);
        else
            overridePendingTransition(0,0);
    }

    public void openMap(Address addr) {
        // The query reads "line1, city region, postal code", or "line1, postal code" without a
        // city; it is URL-encoded and the intent is bound to the Google Maps activity by class
        // name.
        String addressText = addr.getLine1();
        if (addr.getCity() != null && !addr.getCity().isEmpty())
            addressText += ", " + addr.getCity() + " " + addr.getRegion();

        String destination = addressText + ", " + addr.getPostalCode();

        Uri mapUri = Uri.parse("http://maps.google.com/maps?hl=en&q=" + Uri.encode(destination));
        AppUtils.logVerbose("DriverActivity", "Map url: http://maps.google.com/maps?hl=en&q=" + destination);
        Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }
}
