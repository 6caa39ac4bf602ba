package com.fenvinix.LocationPilot.viewcontroller;

public class BTestActivity extends android.app.Activity {
}
