/*
 * Shows BarcodeCaptureFragment full screen in android.R.id.content and turns its two Listener
 * callbacks into this activity's result. A scan ends with RESULT_OK and the barcode as the
 * Intent's data Uri. Closing finishes with the default canceled result.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvinix.LocationPilot.adapter.Listener;
import com.fenvinix.LocationPilot.viewcontroller.barcode.BarcodeCaptureFragment;

/** Scans one barcode and returns it as the result's data string; cancel returns nothing. */
public class BTestActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new BarcodeCaptureFragment(new Listener() {
            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onBarcodeScanned(String barcode) {
                // Uri.parse keeps the raw barcode text, so the caller gets it back unchanged from
                // getDataString.
                setResult(RESULT_OK, new Intent().setData(Uri.parse(barcode)));
                finish();
            }
        })).commit();
    }
}
