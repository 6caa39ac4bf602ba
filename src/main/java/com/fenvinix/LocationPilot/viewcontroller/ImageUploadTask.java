package com.fenvinix.LocationPilot.viewcontroller;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.UriBitmapLoader;
import com.fenvinix.LocationPilot.model.ApiResponse;

import java.io.IOException;

/**
 * Runs off the UI thread. It loads the image, sends it through uploadPhotoId or uploadPod depending
 * on isPhotoId, and posts the outcome to the UI thread.
 */
class ImageUploadTask implements Runnable {
    final DriverDetailsActivity activity;
    final Uri uri;
    final boolean isPhotoId;

    ImageUploadTask(DriverDetailsActivity activity, Uri uri, boolean isPhotoId){
        this.activity = activity;
        this.uri = uri;
        this.isPhotoId = isPhotoId;
    }

    @Override
    public void run() {
        Bitmap bit = null;
        try {
            bit = UriBitmapLoader.loadBitmap(activity, uri);

        } catch (IOException e){
            e.printStackTrace();
        }
        ApiResponse r = new ApiResponse();
        if (bit != null){
            if (isPhotoId){
                // the id is the last path segment of the photo id url, -1 if missing or no number
                int parsedId;
                if (AppUtils.isNotEmpty(activity.delivery.getPhotoIdUrl())){
                    String photoIdUrl = activity.delivery.getPhotoIdUrl();
                    // For example, "orders/42" gives "42" and id 42. A url with no slash is
                    // parsed whole, and "orders/" gives "", which fails to -1.
                    String idPart = photoIdUrl.substring(photoIdUrl.lastIndexOf("/") + 1);
                    try {
                        parsedId = Integer.parseInt(idPart);
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                        parsedId = -1;
                    }
                } else {
                    parsedId = -1;
                }
                r = ApiAdapter.uploadPhotoId(activity.getDeliveryApp(), bit, parsedId, activity.delivery.getId(), System.currentTimeMillis(), activity.getDeliveryApp().getLastLocation());
            } else {
                r = ApiAdapter.uploadPod(activity.getDeliveryApp(), bit, activity.delivery.getId(), System.currentTimeMillis(), activity.getDeliveryApp().getLastLocation());
            }
            // The bitmap is released after the upload and must not be used past this point.
            bit.recycle();
        } else {
            // An unreadable image is flagged like a failed response, so the user still gets the
            // retry dialog.
            r.setFailed(true);
        }


        // A true isFailed means failure here; false shows the success toast.
        if (!r.isFailed()){
            activity.runOnUiThread(new UploadSuccessTask(this));
        } else {
            activity.runOnUiThread(new UploadFailedDialogTask(this));
        }

    }
}
