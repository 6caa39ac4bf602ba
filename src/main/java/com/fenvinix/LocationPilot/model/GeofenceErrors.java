/*
 * Turns a geofencing status code from Google Play services into a message from the app's string
 * resources, looked up through the given Context.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.res.Resources;

import com.fenvinix.virtuern.R;
import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrors {
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.gfeNotAvailable);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.gfeTooMany);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.gfeTooManyIntents);
            // Any code other than the three handled above falls through to the generic
            // unknown-error message.
            default:
                return mResources.getString(R.string.gfeUnknown);
        }
    }
}
