/*
 * Handles geofence transition events on the IntentService worker thread. For an enter, dwell or
 * exit event, it takes the first triggering geofence id as a device MAC. If that MAC is still
 * registered, it posts a notification naming the device and the transition. Otherwise it connects
 * a GoogleApiClient and blocks on a latch while the callbacks remove every geofence tied to this
 * service's PendingIntent and post a result notification. The fields parts, device,
 * transitionMessage and removalDone are set in onHandleIntent and read by those callbacks, so the
 * latch must exist before connect() is called.
 */
package com.Melberel.ipcameraviewer.geofencing;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.SplashActivity;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GeofenceTransitionsIntentService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Equal to ViewerConfig.debug, and it gates every Log and FileLogger call in this class.
     */
    private static final boolean loggable = true&ViewerConfig.debug;

    protected GoogleApiClient googleApiClient;

    private PendingIntent pendingIntent;
    private String transitionMessage ; // "<transition>:<triggering geofence ids>"
    private IpCamDevice device = null;
    private String[] parts = null;
    private DeviceDataHelper deviceStore = null;
    /**
     * Counted down by onResult, by onConnectionFailed or by the SecurityException path in
     * onConnected. onHandleIntent makes a fresh latch of count 1 for each removal.
     */
    private CountDownLatch removalDone = null;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIS");
    }

    /**
     * Returns the field when it is set. Otherwise it requests a service PendingIntent for this
     * class with request code 0. PendingIntents with equal intents and request codes refer to the
     * same system token, so removing by it reaches the geofences registered with that token.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Example: an enter event for ids "A" and "B" gives the entered string followed by ":A, B".
     */
    private String buildTransitionMessage(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = this.getTransitionName(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofencingEvent : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofencingEvent.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ":" + triggeringGeofencesIdsString;
    }

    /**
     * Cases 1, 2 and 4 match Geofence.GEOFENCE_TRANSITION_ENTER, EXIT and DWELL. Any other value
     * yields the unknown-transition string.
     */
    private String getTransitionName(int geofenceTransition) {
        int resourceId = R.string.unknown_geofence_transition;
        switch(geofenceTransition) {
            case 1:
                resourceId = R.string.geofence_transition_entered;
                break;
            case 2:
                resourceId = R.string.geofence_transition_exited;
                break;
            case 4:
                resourceId = R.string.geofence_transition_dwell;
        }
        return this.getString(resourceId);
    }

    /**
     * Tapping the notification opens SplashActivity on top of its declared parent stack, and
     * auto-cancel removes the notification once tapped.
     */
    private void sendNotification(String tittle ,String text) {

        // Create an explicit content Intent that starts the main Activity.
        Intent notificationIntent =  new Intent(getApplicationContext(), SplashActivity.class);

        // Construct a task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Add the main Activity to the task stack as the parent.
        stackBuilder.addParentStack(SplashActivity.class);

        // Push the content Intent onto the stack.
        stackBuilder.addNextIntent(notificationIntent);

        // Get a PendingIntent containing the entire back stack.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Channels exist only from Android 8.0 (API 26). Creating a channel with an id that
        // already exists adds no duplicate, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            String CHANNEL_ID = "enviewer_notifier";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);

            mNotificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        else {
            builder = new NotificationCompat.Builder(this);
        }
        // Define the notification settings.
        builder.setSmallIcon(R.drawable.ic_info_online).setTicker(text).setContentTitle(tittle).setContentText(text).setContentIntent(notificationPendingIntent).setDefaults(-1).setWhen(System.currentTimeMillis()).setAutoCancel(true);

        // The id is a random value from 0 to 9999, so separate notifications normally stack
        // instead of replacing one another. Two that draw the same id replace each other.
        Random randomGenerator = new Random();
        int nConnName = randomGenerator.nextInt(10000);

        // Build the notification and issues it with notification manager.
        mNotificationManager.notify(nConnName, builder.build());
    }

    /**
     * Suspension does not count down removalDone, so onHandleIntent then waits for a later
     * callback or its 30-second timeout.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs only after the connect() in the unregistered branch. It looks the device up again from
     * parts[1] and asks for removal by PendingIntent, and onResult receives the outcome.
     */
    @Override
    public void onConnected(Bundle bundle) {
        deviceStore = DeviceDataHelper.getInstance(this);
        device  = deviceStore.getDeviceByMac(parts[1]);
        try {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofencePendingIntent())
                    .setResultCallback(this);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            if (loggable) Log.e("GeofenceTransitionsIS","Invalid location permission. " +
                    "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
            // The latch is released before the notification is posted, so the worker may resume
            // while posting is still under way.
            removalDone.countDown();
            sendNotification(device.name,securityException.toString());
        }
    }

    /**
     * A failed connection releases the worker at once, with no removal and no notification.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        removalDone.countDown();
    }

    /**
     * Success or failure changes only the notification text. Either way the latch is released so
     * onHandleIntent can finish.
     */
    @Override
    public void onResult(Status status) {
        if ( status.isSuccess() ) {
            sendNotification("remove device", "delete success");
            if (loggable) FileLogger.error("GeofenceTransitionsIS", "remove " + transitionMessage + " success");

        } else {
            sendNotification("remove device", "delete fail");
            // Log the error
            if (loggable) FileLogger.error("GeofenceTransitionsIS", "remove delete failed");
        }
        removalDone.countDown();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * IntentService calls this after onHandleIntent returns and no intents are left in its queue,
     * so the client is disconnected only after the latch wait.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition, so only the error message is logged.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrors.getErrorMessage(this,
                    geofencingEvent.getErrorCode());
            if(loggable) {
                FileLogger.error("GeofenceTransitionsIS", errorMessage);
            }
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if( geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Log the transition type.
            if (loggable) FileLogger.debug("GeofenceTransitionsIS", getTransitionName(geofenceTransition));

            transitionMessage = buildTransitionMessage(this, geofenceTransition,  geofencingEvent.getTriggeringGeofences());

            // "T:A, B" splits to {"T", "A, B"}. parts[0] is the transition name, and parts[1] is
            // then set to the first triggering id and used as the MAC for both lookups.
            parts = transitionMessage .split(":", 2);
            parts[1] = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
            deviceStore = DeviceDataHelper.getInstance(this);
            device  = deviceStore.getDeviceByMac(parts[1]);
            // isMacRegistered decides the branch. The device from getDeviceByMac is used only for
            // its name, and only when the MAC is registered.
            if(deviceStore.isMacRegistered(parts[1]) ){
                sendNotification(device.name, parts[0]);
            }else{ // not registered any more: remove the geofences once connected
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(LocationServices.API);
                googleApiClient = builder.build();
                // connect; the removal continues in onConnected()
                removalDone = new CountDownLatch(1);
                googleApiClient.connect();
                try {
                    // Blocks the worker until a callback counts down or 30 seconds pass. The
                    // boolean result is not checked, so a timeout simply continues to the cleanup.
                    removalDone.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the thread's interrupt flag and carries on with the cleanup.
                    Thread.currentThread().interrupt();
                }
            }
            // Runs after both branches, and in the removal branch only once the wait has ended.
            deviceStore.clear();
            deviceStore = null;
            if (loggable) FileLogger.info("GeofenceTransitionsIS", transitionMessage);
        }
        // An invalid transition was reported. Report an error.
        else {
            if (loggable) FileLogger.error("GeofenceTransitionsIS", this.getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }
    }
}
