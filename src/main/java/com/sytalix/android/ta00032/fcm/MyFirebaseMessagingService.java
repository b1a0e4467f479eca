/*
 * Receives push-messaging callbacks. A new token is saved through Shared. A message with any data
 * entries becomes a system notification built from that map, while a notification payload is only
 * logged here. sendNotification fills in defaults, creates the channel on Android 8.0 and later,
 * chooses which screen a tap opens, and can download an image for a large-picture style before
 * posting.
 */
package com.sytalix.android.ta00032.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sytalix.android.ta00032.MainActivity;
import com.sytalix.android.ta00032.R;
import com.sytalix.android.ta00032.SplashActivity;
import com.sytalix.android.ta00032.library.Shared;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import common.app.library.Version;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Shared.setString(this, token, "TOKEN");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A notification is built only from the data map; an empty map produces nothing here, even
        // when a notification block is present.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Every value comes from the data map; missing channel and id keys get defaults, but title,
     * body, url and image_url may stay null.
     */
    private void sendNotification(Map<String, String> data) {

        String channelId = data.get("channel_id");
        String channelTitle = data.get("channel_title");

        String title = data.get("title");
        String body = data.get("body");
        String url = data.get("url");
        String imageUrl = data.get("image_url");
        String id = data.get("id");

        if (channelId == null) {
            channelId = "1";
        }

        if (channelTitle == null) {
            channelTitle = "Default";
        }

        // id must parse as an int because it serves as both the PendingIntent request code and the
        // notification id; non-numeric text throws NumberFormatException.
        if (id == null) {
            id = "0";
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later; re-creating an existing channel just updates
        // its name, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelTitle, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // 通知をタップしたらアクティビティ起動
        PendingIntent contentIntent;
        if (url != null) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Turns a hash route into query parameters: base/#/news becomes
            // base/?app_version=<version name>&page=news.
            url = url.replace("/#/", "/?app_version=" + Version.getVersionName(this) + "&page=");
            notificationIntent.putExtra("URL", url);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using id as the request code keeps intents for different ids apart; UPDATE_CURRENT
            // applies the new URL extra when an id repeats, and ONE_SHOT lets the intent fire
            // once.
            contentIntent = PendingIntent.getActivity(this, Integer.valueOf(id), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Without a url, a tap starts the app from its splash screen.
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, Integer.valueOf(id), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 通知音
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The builder's channel id matches the channel created above; on versions without
        // channels, the priority and vibration defaults take effect instead.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_stat_notifications)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setPriority(NotificationCompat.PRIORITY_HIGH) //ポップアップ通知
                .setTicker(title) //ステータスバーに表示
                .setContentTitle(title) //タイトル
                .setContentText(body) //内容
                .setAutoCancel(true) //タップ時に通知を消す
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(contentIntent);

        // 画像表示
        if (imageUrl != null) {
            try {
                // The image is downloaded synchronously on the messaging callback's background
                // thread. Any failure, such as a malformed URL or a network error, is ignored and
                // the notification is posted without the picture.
                InputStream in = new java.net.URL(imageUrl).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setBigContentTitle(title)
                        .setSummaryText(body));
                in.close();
            } catch (Exception e) {

            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posts under the numeric id, so a later message with the same id replaces this
        // notification.
        manager.notify(Integer.valueOf(id).intValue(), mBuilder.build());

    }

}
