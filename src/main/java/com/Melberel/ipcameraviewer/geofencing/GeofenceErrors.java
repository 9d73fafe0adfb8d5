/*
 * Turns a geofencing error code into a localized message from the app's string resources.
 */
package com.Melberel.ipcameraviewer.geofencing;

import android.content.Context;
import android.content.res.Resources;

import com.Melberel.ipcameraviewer.R;

public class GeofenceErrors {
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        // Codes 1000, 1001 and 1002 each get a specific message. Any other code falls back to the
        // generic unknown-error string.
        switch(errorCode) {
            case 1000:
                return mResources.getString(R.string.geofence_not_available);
            case 1001:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case 1002:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

}
