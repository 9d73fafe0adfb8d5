/*
 * Turns incoming push messages that carry an "event" JSON payload into system notifications. The
 * payload's device, event and storage fields are parsed, the device name or MAC is reconciled with
 * the local device database, and the values go into a broadcast intent for RetryReceiver that runs
 * when the notification is tapped. The notification shows three labelled lines and plays a bundled
 * alarm sound, on a high-importance channel on Android 8.0 and later. A static counter cycles the
 * notification IDs, which are also used as request codes for the pending intents.
 */
package com.Melberel.ipcameraviewer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FCMService extends FirebaseMessagingService {
    /**
     * Shared by every message and used both as the notification ID and the PendingIntent request
     * code; it runs 1 to 10, then 0 to 10 repeatedly, so at most 11 notifications stay distinct
     * and a reused ID replaces the older one.
     */
    private static int notificationId = 1;

    private static final boolean debugEnabled = ViewerConfig.debug;

    /**
     * Decodes the launcher icon and scales it to 72x72 pixels without filtering, for use as the
     * large notification icon.
     */
    private Bitmap getAppIconBitmap() {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        bm = Bitmap.createScaledBitmap(bm, 72, 72, false);

        return bm;
    }

    /**
     * Only 14-character stamps are reformatted, e.g. "12345678901234" becomes "1234/56/78
     * 90:12:34"; any other length yields an empty string.
     */
    private String formatEventTime(String timeStamp) {
        String result = "";
        if (timeStamp.length() == 14) {
            result = timeStamp.substring(0, 4) + "/" + timeStamp.substring(4, 6) + "/" + timeStamp.substring(6, 8) +
                    " " + timeStamp.substring(8, 10) + ":" + timeStamp.substring(10, 12) + ":" + timeStamp.substring(12, 14);
        }

        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String eventString = remoteMessage.getData().get("event");
        // A message without an event payload only has its data logged, and no notification is
        // shown.
        if (eventString == null || eventString.isEmpty()) {
            String logString = "";
            for (String key : remoteMessage.getData().keySet()) {
                logString += key + " : " + remoteMessage.getData().get(key) + "\n";
            }

            FileLogger.error("FCMService", "onMessageReceived: \n" + logString);
        }
        else {
            FileLogger.error("FCMService", "onMessageReceived: " + eventString);

            JSONObject eventObj = null;
            String mac = "";
            String name = "";
            String eventType = "";
            String eventTime = "";
            String storageType = "";
            String path = "";
            String actionType = "";

            // mac, name, actionType and eventTime are required: a missing one jumps to the outer
            // catch, leaving the later fields empty, yet eventObj is already set, so a
            // notification is still shown.
            try {
                eventObj = new JSONObject(eventString);
                JSONObject deviceJson = eventObj.getJSONObject("device");
                mac = (String) deviceJson.get("mac");
                name = (String) deviceJson.get("name");
                actionType = (String) eventObj.get("actionType");
                // eventType, storageType and path are optional, each in its own try, so a missing
                // one is only logged.
                try {
                    eventType = (String) eventObj.get("eventType");
                } catch (JSONException e) {
                    FileLogger.logException("FCMService", e);
                }
                eventTime = (String) eventObj.get("eventTime");
                try {
                    storageType = (String) eventObj.get("storageType");
                } catch (JSONException e) {
                    FileLogger.logException("FCMService", e);
                }
                try {
                    path = (String) eventObj.get("path");
                } catch (JSONException e) {
                    FileLogger.logException("FCMService", e);
                }
            } catch (JSONException e) {
                FileLogger.logException("FCMService", e);
            }
            // 使用mac查詢database devicename
            if (eventObj == null)
            {
                FileLogger.error("FCMService", "EventObj incorrect");
                return;
            }

            DeviceDataHelper deviceDataHelper = DeviceDataHelper.getInstance(this);
            // A stored name for the MAC takes precedence over the sent name; when there is none,
            // the MAC is instead looked up from the sent name.
            String checkName = deviceDataHelper.getNameByMac(mac);

            if (checkName == null) {
                mac = deviceDataHelper.getMacByModelName(name);
            }
            else {
                name = checkName;
            }

            String appNameMessage = "" + (getResources().getString(R.string.app_name));
            String nameMessage = getResources().getString(R.string.device_name);
            String eventTypeMessage = getResources().getString(R.string.event_type);
            String eventTimeMessage = getResources().getString(R.string.event_time);

            String formatEventTime = formatEventTime(eventTime);
            Bitmap bmIcon = getAppIconBitmap();
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Both branches put the same extras; only TIME_LAPSE_FINISH events also carry the Path
            // extra.
            Intent retryIntent = new Intent(this, RetryReceiver.class);
            if(!actionType.equals("TIME_LAPSE_FINISH")) {
                retryIntent.putExtra("HaveEvent", true);
                retryIntent.putExtra("DeviceMac", mac);
                retryIntent.putExtra("DeviceName", name);
                retryIntent.putExtra("EventType", eventType);
                retryIntent.putExtra("EventTime", eventTime);
                retryIntent.putExtra("EventTimeData", eventTime);
                retryIntent.putExtra("StorageType", storageType);
                retryIntent.putExtra("ActionType", actionType);
            }else {
                retryIntent.putExtra("HaveEvent", true);
                retryIntent.putExtra("DeviceMac", mac);
                retryIntent.putExtra("DeviceName", name);
                retryIntent.putExtra("EventType", eventType);
                retryIntent.putExtra("EventTime", eventTime);
                retryIntent.putExtra("EventTimeData", eventTime);
                retryIntent.putExtra("StorageType", storageType);
                retryIntent.putExtra("ActionType", actionType);
                retryIntent.putExtra("Path", path);
            }

            String[] msgList = new String[3];
            msgList[0] = nameMessage + ":" + name;
            msgList[1] = eventTypeMessage + ":" + eventType;
            msgList[2] = eventTimeMessage + ":" + formatEventTime;

            String showbody= nameMessage + ":" + name + "\n" +
                    eventTypeMessage + ":" + eventType + "\n" +
                    eventTimeMessage + ":" + formatEventTime;

            if (debugEnabled) {
                FileLogger.debug("FCMService", "message show: " + Arrays.toString(msgList));
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < 3; i++) {
                inboxStyle.addLine(msgList[i]);
            }

            // FLAG_UPDATE_CURRENT with a recycled request code replaces the extras of an earlier
            // pending intent that had the same code.
            PendingIntent retryPending = PendingIntent.getBroadcast(this, notificationId, retryIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            // The sound URI points to the bundled raw resource and is used for both the channel
            // and the builder.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/"  + R.raw.evt_alarm);

            NotificationCompat.Builder builder;
            // The channel is created on every message; for an existing ID Android keeps the
            // original sound and importance, so changes to those here do not take effect after
            // first creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("enviewer_notifier", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getString(R.string.app_name));
                notificationChannel.setSound(uri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

                notificationManager.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(this, notificationChannel.getId());
            }
            else {
                // Before Android 8.0 there are no channels, so the sound set on the builder is the
                // one that plays.
                builder = new NotificationCompat.Builder(this);
            }

            builder.setSmallIcon(R.drawable.push_smallicon);
            builder.setLargeIcon(bmIcon);
            // The notification stays in the shade after being tapped.
            builder.setAutoCancel(false);
            builder.setContentTitle(name);
            builder.setContentText(showbody);
            builder.setStyle(inboxStyle);
            builder.setSound(uri);

            TaskStackBuilder.create(this).addNextIntent(retryIntent);
            builder.setContentIntent(retryPending);

            // Posting with an ID already shown replaces that notification.
            notificationManager.notify(notificationId, builder.build());

            notificationId++;

            // When the counter reaches 11 it wraps to 0, giving the cycle described above.
            if (notificationId > 10) {
                notificationId = 0;
            }
        }
    }
}
