/*
 * A developer settings screen that keeps six values in the private "devPrefs" SharedPreferences
 * and shows them in a form. onStart binds the widgets and button listeners, and onResume then
 * fills the form through loadSettings. Save copies the form into the fields, writes them to prefs
 * and hands a matching DebugSettings to the application. The screen also has test hooks: a scanner
 * behind a camera-permission check whose results are listed as text, a preview of the photo held
 * by the application, and a link to the signature screen. Back and Cancel both go to the login
 * screen and clear the task.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.LocationPilot.DeliveryMapApplication;
import com.fenvinix.LocationPilot.model.DebugSettings;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Locale;

public class DebugActivity extends Activity {
    //region Variables

    private EditText urlField;
    /**
     * Widget references. They are only valid after onStart has bound them, which is why
     * loadSettings runs from onResume, after onStart.
     */
    private CheckBox activeLogCheck;
    private CheckBox locLogsCheck;
    private CheckBox infoFrameCheck;
    private RadioGroup ecomGroup;
    private RadioGroup infoSelectGroup;

    /**
     * Working copies of the stored values: loadSettings fills them from prefs, and saveSettings
     * fills them from the widgets before writing them back.
     */
    private boolean activeLogClock;
    private boolean locLogs;
    private boolean infoFrameEnabled;
    private boolean infoFrame;
    private boolean geoFrame;
    private String url;
    private String ecomMode;

    /**
     * Request codes that onActivityResult uses to tell the photo result apart from the scanner
     * result.
     */
    private static final int R_photo = 1001;
    private static final int R_barcode = 1002;

    //endregion
    //region events
    private void openLogin(){
        // CLEAR_TASK together with NEW_TASK-free startActivity clears the activities above the
        // login screen, and finish() also closes this screen, so Back from the login screen does
        // not return here.
        Intent i = new Intent(this, LoginPassActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        this.finish();
    }

    /**
     * Asks the application to reset its developer prefs, then reloads the form from "devPrefs" so
     * the widgets show whatever is stored afterwards.
     */
    private void resetDefaults(){
        DeliveryMapApplication a = getApp();
        a.resetDevPrefs();
        loadSettings();
    }
    //endregion
    //region Misc functions

    private DeliveryMapApplication getApp(){
        return (DeliveryMapApplication) getApplicationContext();
    }

    /**
     * Reads the widgets into the fields. If no ecom radio button matches, ecomMode keeps its
     * previous value, and the same holds for the frame flags when the checkbox is on but no frame
     * radio is checked.
     */
    private void saveSettings(){
        activeLogClock = activeLogCheck.isChecked();
        infoFrameEnabled = infoFrameCheck.isChecked();
        locLogs = locLogsCheck.isChecked();
        url = urlField.getText().toString();
        switch (ecomGroup.getCheckedRadioButtonId()){
            case R.id.dbEcomAssembly:
                ecomMode = "demoassembly";
                break;
            case R.id.dbEcomNone:
                ecomMode = "demonone";
                break;
            case R.id.dbEcomWare:
                ecomMode = "demoware";
                break;
            case R.id.dbEcomDelivery:
                ecomMode = "demodel";
                break;
        }
        // The frame flags exclude each other. For example, the checkbox on with dbGeoRb checked
        // gives infoFrame=false and geoFrame=true, and the checkbox off clears both.
        if (infoFrameEnabled){
            switch (infoSelectGroup.getCheckedRadioButtonId()){
                case R.id.dbOrderRb:
                    infoFrame = true;
                    geoFrame = false;
                    break;
                case R.id.dbGeoRb:
                    infoFrame = false;
                    geoFrame = true;
                    break;
            }
        } else {
            infoFrame = false;
            geoFrame = false;
        }

        // These key names must match the ones loadSettings reads. apply() writes in the
        // background, while the fields already hold the new values.
        SharedPreferences prefs = getSharedPreferences("devPrefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("devActiveLogClock", activeLogClock);
        edit.putBoolean("devInfoFrame", infoFrame);
        edit.putBoolean("devGeoFrame", geoFrame);
        edit.putBoolean("devLocLogs", locLogs);
        edit.putString("urlPref", url);
        edit.putString("devEcomMode", ecomMode);
        edit.apply();

        // Gives the application the same six values that were just written, in the order the
        // DebugSettings constructor takes them.
        DeliveryMapApplication a = getApp();
        a.setDebugSettings(new DebugSettings(url, activeLogClock, locLogs, infoFrame, geoFrame, ecomMode));
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing key falls back to false, the default server url or "demonone", so a first run
     * shows unchecked boxes and the "none" ecom mode.
     */
    private void loadSettings(){

        SharedPreferences prefs = getSharedPreferences("devPrefs", MODE_PRIVATE);
        activeLogClock = prefs.getBoolean("devActiveLogClock", false);
        infoFrame = prefs.getBoolean("devInfoFrame", false);
        geoFrame = prefs.getBoolean("devGeoFrame", false);
        locLogs = prefs.getBoolean("devLocLogs", false);
        url = prefs.getString("urlPref", "https://app-server.example/");
        ecomMode = prefs.getString("devEcomMode", "demonone");

        urlField.setText(url);
        activeLogCheck.setChecked(activeLogClock);
        locLogsCheck.setChecked(locLogs);
        // The single checkbox stands for both flags: it is checked if either one is set, and the
        // radio group then picks geo only when geoFrame is true, otherwise order.
        infoFrameCheck.setChecked(infoFrame || geoFrame);
        if (geoFrame){
            infoSelectGroup.check(R.id.dbGeoRb);
        } else {
            infoSelectGroup.check(R.id.dbOrderRb);
        }

        // A stored mode that matches none of the four strings leaves the ecom radio group as the
        // layout or an earlier check left it.
        switch (ecomMode){
            case "demonone":
                ecomGroup.check(R.id.dbEcomNone);
                break;
            case "demoassembly":
                ecomGroup.check(R.id.dbEcomAssembly);
                break;
            case "demoware":
                ecomGroup.check(R.id.dbEcomWare);
                break;
            case "demodel":
                ecomGroup.check(R.id.dbEcomDelivery);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the bitmap in a plain ImageView inside an alert dialog with "Use" and "Cancel"
     * buttons, and both buttons simply close it.
     */
    public void showPreview(Bitmap bitmap){
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        new AlertDialog.Builder(this)
                .setTitle("Preview")
                .setView(view)
                .setPositiveButton("Use", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK, so a cancelled photo or scan leaves the screen
        // unchanged.
        switch (requestCode){
            case R_photo:{
                if (resultCode == RESULT_OK){
                    // On a "done" status the captured photo is shown if present, and it is cleared
                    // either way.
                    if (data.getExtras().getString("status").equalsIgnoreCase("done")){
                        if (getApp().getCapturedPhoto() != null){
                            showPreview(getApp().getCapturedPhoto());
                        }
                        getApp().setCapturedPhoto(null);
                    }
                }
                break;
            }
            case R_barcode:{
                if (resultCode == RESULT_OK){
                    // The scan result arrives as the intent's data string and is appended as a new
                    // line under dbBarcodeLL.
                    String r = data.getDataString();

                    TextView t = new TextView(this);
                    t.setText(r);
                    LinearLayout l = findViewById(R.id.dbBarcodeLL);

                    l.addView(t);
                }
                break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the Cancel button.
        openLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so any edits that were not saved are discarded when the screen
        // returns to the foreground.
        loadSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.dbSaveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        findViewById(R.id.dbCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });

        findViewById(R.id.dbDefaultBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDefaults();
            }
        });

        // The views are bound here, and onResume always runs after onStart, so loadSettings can
        // use them.
        urlField = findViewById(R.id.dbUrlField);
        activeLogCheck = findViewById(R.id.dbActiveCb);
        locLogsCheck = findViewById(R.id.dbLocLogsCb);
        infoFrameCheck = findViewById(R.id.dbInfoFrameCb);
        ecomGroup = findViewById(R.id.dbEcomRg);
        infoSelectGroup = findViewById(R.id.dbInfoSelect);

        String localeString;
        // API 21 and above give a BCP 47 tag. Older devices turn toString output such as "en_US"
        // into "en-US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            localeString = Locale.getDefault().toLanguageTag();
        } else {
            localeString = Locale.getDefault().toString().replace("_", "-");
        }
        TextView localeText = findViewById(R.id.localeText);
        localeText.setText(localeString);

        findViewById(R.id.dbCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionListener li = new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Clears earlier scan results before starting a new scan, so the list
                        // shows only the latest result.
                        LinearLayout ll = findViewById(R.id.dbBarcodeLL);
                        ll.removeAllViews();
                        Intent i = new Intent(DebugActivity.this, BTestActivity.class);
                        startActivityForResult(i, R_barcode);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(DebugActivity.this, "We need this permission to show the camera", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system permission request without showing any
                        // rationale UI.
                        token.continuePermissionRequest();
                    }
                };
                Dexter.withContext(DebugActivity.this).withPermission(Manifest.permission.CAMERA).withListener(li).check();
            }
        });

        findViewById(R.id.dbSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DebugActivity.this, DriverDetailsActivity.class);
                startActivity(i);
            }
        });
    }
}
