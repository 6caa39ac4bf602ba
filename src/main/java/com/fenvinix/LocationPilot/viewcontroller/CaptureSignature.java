package com.fenvinix.LocationPilot.viewcontroller;

public class CaptureSignature extends android.app.Activity {
}
