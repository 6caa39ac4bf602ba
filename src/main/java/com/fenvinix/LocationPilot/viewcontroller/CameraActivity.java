package com.fenvinix.LocationPilot.viewcontroller;

public class CameraActivity extends android.app.Activity {
}
