/*
 * Shows one image on a full screen. The image is fetched through the application's Volley
 * ImageLoader from the "imageUrl" intent extra, and the Done button closes the screen.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.virtuern.R;

public class EnlargePhotoActivity extends Activity {
    String imageUrl;

    private DeliveryMapApplication getApp(){
        return (DeliveryMapApplication)getApplication();
    }

    private void loadImage(){
        final ImageView imageView = findViewById(R.id.enlargeImage);
        ImageLoader loader = getApp().getImageLoader();
        loader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can call onResponse right away with a null bitmap when the image is not
                // cached, and again later with the loaded one, so only a non-null bitmap is set.
                // onErrorResponse does nothing, so a failed load leaves the view as the layout set
                // it.
                if (imageView != null && response.getBitmap() != null){
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    //=======ac lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enlarge_photo);
        // If the extras or the key are missing, the url is "", which is then passed to loader.get
        // as it is.
        imageUrl = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("imageUrl", "");
        findViewById(R.id.enlargeDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadImage();
    }
}
