/*
 * Checks BitmapScaler.scaleBitmap on real pixel buffers, using NATIVE graphics so bitmap sizes are
 * genuine.
 */
package com.fenvinix.LocationPilot.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapScalerTest {

    @Test
    public void aLandscapePictureIsTurnedAndScaledToTheSize() {
        // A 400x200 landscape bitmap with 100 and 1 comes back 50x100: turned to 200x400, then
        // scaled so its long side is 100.
        Bitmap scaled = BitmapScaler.scaleBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 1);
        assertEquals("50x100", scaled.getWidth() + "x" + scaled.getHeight());
    }
}
