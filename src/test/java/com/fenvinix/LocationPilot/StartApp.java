package com.fenvinix.LocationPilot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvinix.LocationPilot.server.BackendServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: surefire skips it by name). Starts the backend
 * stand-in, launches the activity the manifest names as launcher under Robolectric, pointed at
 * the stand-in, prints the texts on its screen and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Exits with 0 only when the start test passed and 1 otherwise, so a caller sees a failure
        // through the exit code.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 asks for any free port; the URL below reads the chosen one back through
        // server.port().
        BackendServer server = BackendServer.start(0, Paths.get("stubs/com/fenvinix/LocationPilot/server/seed.json"));
        DeliveryMapApplication app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is in place before the activity reads
        // the base URL.
        app.getSharedPreferences("mainPrefs", 0).edit()
                .putString("urlPref", "http://127.0.0.1:" + server.port() + "/").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class name is loaded by reflection; asSubclass throws ClassCastException
        // if it does not name an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches and shows the window, so the decor view is laid out with a real size
        // before it is measured for the bitmap.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Started " + launcher.getSimpleName() + " against " + app.getBaseUrl());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; drawing into it gives real pixels
        // because the class runs in NATIVE graphics mode.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
        server.stop();
    }

    /**
     * Walks the tree depth-first in child order; a view that is not VISIBLE stops the walk for its
     * whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint; String.valueOf turns a missing hint into
            // "null", which the next line skips along with empty strings.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.isEmpty() && !shown.equals("null")) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
