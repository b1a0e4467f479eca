/*
 * Robolectric tests of MyFirebaseMessagingService. One push travels the full path, from a RECEIVE
 * broadcast to a posted notification whose tap opens MainActivity on the pushed page. Others call
 * onMessageReceived directly to check the defaults, the reuse of id 0, and a non-numeric id. The
 * last stores a token through onNewToken and reads it back through the page bridge after a normal
 * launch. The tap target of each notification is read from the saved intent inside its content
 * PendingIntent.
 */
package com.sytalix.android.ta00032.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sytalix.android.ta00032.MainActivity;
import com.sytalix.android.ta00032.R;
import com.sytalix.android.ta00032.SplashActivity;
import com.sytalix.android.ta00032.fragment.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Push messages as FCM hands them to the app's service, and the token it hands on to the page. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void create() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments are read in key, value pairs; an odd count indexes past the end and throws.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private static Intent tapped(Notification notification) {
        // The shadow keeps the intent the PendingIntent was built from, so the tap target can be
        // checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWithUrlOpensItsPageInMainActivity() throws InterruptedException {
        // The push as Google Play services delivers it; Robolectric binds no service by itself, so it is handed the binder.
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the service's component now returns this instance's binder, so the broadcast
        // reaches the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyFirebaseMessagingService.class),
                service.onBind(new Intent("com.google.firebase.MESSAGING_EVENT")));
        // A file URI to a real PNG lets the large picture load without a network.
        String image = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra("google.message_id", "0:1")
                .putExtra("title", "Winter sale").putExtra("body", "Up to 30% off").putExtra("id", "77")
                .putExtra("url", "http://localhost:8080/#/sale/winter").putExtra("image_url", image)
                .putExtra("channel_id", "news").putExtra("channel_title", "News");
        // Delivery runs off the main thread, so the loop idles and sleeps until notification 77
        // appears or 100 tries have passed.
        app.sendBroadcast(push);
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(77) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Notification notification = shadowOf(notifications).getNotification(77);
        // The id extra becomes the notification id, and channel_id and channel_title name the
        // channel created for it.
        assertEquals("news", notification.getChannelId());
        assertEquals("News", notifications.getNotificationChannel("news").getName());
        assertEquals("Winter sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Up to 30% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent intent = tapped(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The part of the url after #/ is added to the start URL as the page parameter, here
        // sale/winter.
        assertEquals("http://localhost:8080/?app_version=1.19.1&page=sale/winter", intent.getStringExtra(MainActivity.URL));
    }

    @Test
    public void messageWithoutUrlOpensTheLauncherOnDefaults() {
        // The message has no id, channel or url, and its image host cannot be reached.
        service.onMessageReceived(message("title", "Hello", "body", "News", "image_url", "http://localhost:1/none.png"));

        Notification notification = shadowOf(notifications).getNotification(0);
        // The expected defaults: id 0, channel "1" named Default, no picture, and a tap that opens
        // the splash screen.
        assertEquals("1", notification.getChannelId());
        assertEquals("Default", notifications.getNotificationChannel("1").getName());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(), tapped(notification).getComponent().getClassName());
    }

    @Test
    public void laterMessageWithTheSameIdOpensItsOwnPage() {
        service.onMessageReceived(message("url", "http://localhost:8080/#/a"));
        // Both messages use id 0, so the second replaces the first, and the tap must carry page b.
        service.onMessageReceived(message("url", "http://localhost:8080/#/b"));

        assertEquals("http://localhost:8080/?app_version=1.19.1&page=b",
                tapped(shadowOf(notifications).getNotification(0)).getStringExtra(MainActivity.URL));
    }

    @Test
    public void nonNumericIdPostsNothing() {
        // A non-numeric id throws before anything is posted.
        assertThrows(NumberFormatException.class, () -> service.onMessageReceived(message("title", "x", "id", "abc")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenReachesThePage() {
        // The service stores the token, and the page later asks for it through the bridge.
        service.onNewToken("fcm-token-1");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        ((WebFragment) shadowOf(webView).getJavascriptInterface("ionic")).postMessage("token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.appToken('fcm-token-1');", shadowOf(webView).getLastLoadedUrl());
    }
}
