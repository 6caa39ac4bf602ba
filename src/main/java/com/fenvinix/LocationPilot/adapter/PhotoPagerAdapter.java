/*
 * Builds one ViewPager page per photo Uri. Uris whose scheme starts with "http" become
 * NetworkImageViews that load through the app's image loader and open EnlargePhotoActivity with
 * the URL when tapped. Any other Uri is decoded on the device by UriBitmapLoader. Each page view
 * is also the key object the pager keeps, so isViewFromObject compares identity and destroyItem
 * removes that same view.
 */
package com.fenvinix.LocationPilot.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.viewcontroller.EnlargePhotoActivity;

import java.io.IOException;
import java.util.List;

/**
 * The order's proof photos: uploaded ones load from the server, photos still waiting in the
 * upload queue from the device. Tapping a server photo enlarges it.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private final DeliveryMapApplication app;
    /**
     * Held as passed in, so getCount reports the list's current size each time the pager asks.
     */
    private final List<Uri> photos;
    private final Activity activity;

    public PhotoPagerAdapter(DeliveryMapApplication app, List<Uri> photos, Activity activity) {
        this.app = app;
        this.photos = photos;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Uri uri = photos.get(position);
        ImageView view;
        // getScheme is null for a relative Uri, hence the null check. The prefix test sends both
        // "http" and "https" to the server branch, while "content" or "file" Uris are read
        // locally.
        if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            NetworkImageView remote = new NetworkImageView(activity);
            remote.setImageUrl(uri.toString(), app.getImageLoader());
            remote.setOnClickListener(v -> activity.startActivity(
                    new Intent(activity, EnlargePhotoActivity.class).putExtra("imageUrl", uri.toString())));
            view = remote;
        } else {
            view = new ImageView(activity);
            // If the read fails, the page stays blank and only a log line records it, so a missing
            // local file does not break the pager.
            try {
                view.setImageBitmap(UriBitmapLoader.loadBitmap(activity, uri));
            } catch (IOException e) {
                AppUtils.logMessage("PhotoPager", "cannot read " + uri);
            }
        }
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each page fills the whole container.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // This view is the key object that isViewFromObject and destroyItem later receive.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
