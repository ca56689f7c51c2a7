/*
 * Turns each incoming push message's data payload into a system notification that opens
 * AppActivity when tapped. onMessageReceived takes the title from the "title" entry and the body
 * from the first "loc-args" element of the JSON held in the "pattern" entry, then hands both to
 * sendNotification. sendNotification builds the notification on the channel whose ID AppActivity
 * registers on Android 8.0 and later, picks its icon through getNotificationIcon, and posts it
 * under the fixed ID 0. Because the ID is fixed, each new message replaces the one still showing.
 */
package jp.elbeza.sensil.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.ui.AppActivity;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
        Log.d(TAG, "FCM From: " + remoteMessage.getFrom());

        Map<String, String> receivedData = remoteMessage.getData();

        if(receivedData != null) {

            // Both start empty so that a parse failure still posts a notification. If the failure
            // happens before the title is read, the title stays empty as well.
            String message = "";
            String title = "";
            try {
                // The body is the first element of "loc-args" in the JSON held by "pattern"
                Map loc = CapJsonUtil.parse(receivedData.get("pattern"));
                // Example: a pattern of {"loc-args":["New reply","x"]} gives the body "New reply".
                // A missing or empty array leaves the body empty.
                ArrayList<String> jsonarray = (ArrayList<String>) loc.get("loc-args");
                if (jsonarray != null && jsonarray.size() > 0) {
                    message = jsonarray.get(0).toString();
                }
                // Title is null when the payload has no "title" entry.
                title = receivedData.get("title");

            } catch (Exception e) {
                e.printStackTrace();
            }

            //Notification Manager
            sendNotification(title, message);

        }else{
            DebugManager.printLog("Message Notification Body empty ");
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String title, String messageBody) {

        Log.d(TAG, "sendNotification start.");

        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. CLEAR_TOP brings an existing
        // AppActivity forward and closes the activities above it, instead of stacking a new copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        // From Android 8.0 a notification must name a channel. This ID has to match the one
        // AppActivity.createNotificationChannel registers, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        if(notificationBuilder == null){
            Log.d(TAG, "ERROR: create notificationBuilder failed.");
        }
        else
        {
            notificationBuilder.setSmallIcon(getNotificationIcon(notificationBuilder))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            /** show more for big text **/
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
            // Building the style around the builder attaches it to the builder. The expanded view
            // then shows the full body, where plain content text would be cut to one line, and the
            // summary line repeats the body.
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(messageBody);
            bigTextStyle.setSummaryText(messageBody);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * On Android 5.0 and later this sets the accent color on the builder as a side effect and
     * returns the alternate drawable. Older versions get the launcher icon and no color.
     */
    private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if (useWhiteIcon) {
            notificationBuilder.setColor(32768);
            return R.drawable.andoroid_icon_2;
        }
        return R.drawable.ic_launcher;
    }
}
