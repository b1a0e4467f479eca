/*
 * Robolectric tests that launch the app as a user would, splash first and then MainActivity. Each
 * test takes the object registered on the main WebView under the "ionic" JavaScript interface name
 * and calls its methods as page script would. Most answers to the page arrive as javascript: URLs
 * loaded into the main WebView after posted work runs, so page() drains the main looper before
 * reading the last loaded URL. pressOk checks a dialog's text and confirms it. A shadow of
 * FirebaseAnalytics records logEvent and setUserProperty calls into a static list that the
 * analytics test reads.
 */
package com.sytalix.android.ta00032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.sytalix.android.ta00032.fragment.WebFragment;
import com.sytalix.android.ta00032.library.Shared;

import common.app.library.ui.ProgressDialogEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The page's bridge ("ionic" and "AnalyticsWebInterface"), called as the page would, on the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class BridgeTest {

    /**
     * The application id, used to check settings intents, store links and the class names of the
     * scanner screens.
     */
    private static final String PACKAGE = "com.sytalix.android.ta00032";

    private Application app;
    private MainActivity main;
    private WebView webView;
    /**
     * The same object that page script reaches under the name ionic.
     */
    private WebFragment ionic;

    /**
     * Each test gets a fresh MainActivity, started from the intent the splash produced, as in a
     * real launch.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        webView = main.findViewById(R.id.webView);
        ionic = (WebFragment) shadowOf(webView).getJavascriptInterface("ionic");
    }

    /** What the main WebView was last told to load, once the posted work has run. */
    private String page() {
        // Bridge calls may post their page updates to the main thread, so the queue is drained
        // first; without this, the previous URL would be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Checks the latest dialog's message, then presses its positive button. */
    private void pressOk(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The click runs the dialog's listener, and the idle that follows lets anything the
        // listener posted, such as a page load, finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedValuesReachThePage() {
        ionic.postMessage("uid");
        String uid = page();
        // The pattern allows exactly 36 lower-case hex digits and dashes, the length of a UUID
        // string. Because the second request returns the identical call, the uid is made once and
        // then kept.
        assertTrue(uid, uid.matches("javascript:window\\.appUid\\('[0-9a-f-]{36}'\\);"));
        ionic.postMessage("uid");
        assertEquals(uid, page());

        // The token is written straight into storage here, so this checks only that the bridge
        // reads it back.
        Shared.setString(app, "fcm-token-1", "TOKEN");
        ionic.postMessage("token");
        assertEquals("javascript:window.appToken('fcm-token-1');", page());

        ionic.postMessage("user_authenticate");
        // With nothing stored, authentication is reported as '0'.
        assertEquals("javascript:window.appUserAuthenticates('0');", page());
    }

    @Test
    public void locationWithoutPermissionOffersSettings() {
        ionic.postMessage("Location");
        // Idling lets the permission check run and show the error dialog.
        page();
        pressOk(app.getString(R.string.message_error_location));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // The last load is still the start URL, so the page was sent no appLocation call when
        // permission was missing.
        assertEquals("http://localhost:8080/?app_version=1.19.1", page());
    }

    @Test
    public void locationFixOrTimeoutReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ionic.postMessage("Location");
        // Sixty simulated seconds pass with no fix, and the page gets empty latitude and
        // longitude: the timeout path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("javascript:window.appLocation('', '');", page());

        ionic.postMessage("Location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered on the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("javascript:window.appLocation('35.5', '139.25');", page());
        // The fix is also saved as strings under the keys latitude and longitude.
        assertEquals("35.5", Shared.getString(app, "latitude"));
        assertEquals("139.25", Shared.getString(app, "longitude"));

        // A blank page is loaded first, so a matching URL afterwards must be a new appLocation
        // call. The third request answers with the same coordinates without a new simulated fix.
        webView.loadUrl("about:blank");
        ionic.postMessage("Location");
        assertEquals("javascript:window.appLocation('35.5', '139.25');", page());
    }

    @Test
    public void brightnessFollowsThePage() {
        ionic.postMessage("BrightnessOn");
        page();
        // BrightnessOn forces full brightness, 1.0; BrightnessOff hands control back to the system
        // with BRIGHTNESS_OVERRIDE_NONE.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0f);
        ionic.postMessage("BrightnessOff");
        page();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void pushSettingOpensNotificationSettings() {
        ionic.postMessage("PushSetting");
        // No idle is needed here: the bridge call starts the notification settings screen before
        // it returns.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(PACKAGE, intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void reloadClearsCacheAndReloads() {
        ionic.postMessage("Reload");
        page();
        // The shadow reports the argument of the last clearCache call, and true means disk files
        // were dropped as well.
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void scannersNeedCameraThenStartForResult() {
        // Without CAMERA, both scanners show the same error and offer the app's details settings
        // instead of starting.
        ionic.postMessage("LinkRay");
        pressOk(app.getString(R.string.message_error_camera));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        ionic.postMessage("QRCodeReader");
        pressOk(app.getString(R.string.message_error_camera));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ionic.postMessage("LinkRay");
        // Request codes separate the results in onActivityResult: 1 for the QR reader, 2 for the
        // link scanner, 3 for the in-app browser tested below.
        ShadowActivity.IntentForResult linkRay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, linkRay.requestCode);
        assertEquals(PACKAGE + ".library.linkray.LinkRayActivity", linkRay.intent.getComponent().getClassName());
        ionic.postMessage("QRCodeReader");
        ShadowActivity.IntentForResult qr = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, qr.requestCode);
        assertEquals(PACKAGE + ".library.barcode.CameraPreviewActivity", qr.intent.getComponent().getClassName());
    }

    @Test
    public void scannerResultsReachThePage() {
        // The single quote in the code comes out escaped with a backslash, so it cannot end the
        // JavaScript string literal early.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("code", "QR'1"));
        assertEquals("javascript:window.appQRCodeReader('QR\\'1');", page());
        shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("location", "L1")
                .putExtra("redirectURI", "http://localhost:8080/r").putExtra("uriAttribute", "A"));
        assertEquals("javascript:window.appLinkRay('L1', 'http://localhost:8080/r', 'A');", page());
        // A cancelled result loads nothing, so the last URL is still the earlier appLinkRay call.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:window.appLinkRay('L1', 'http://localhost:8080/r', 'A');", page());
    }

    @Test
    public void outsideLinksReviewAndShare() {
        ionic.postWebBrowser("browser://?url=https://example.com/shop?id=1");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/shop?id=1", view.getDataString());

        ionic.postReview();
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE,
                shadowOf(main).getNextStartedActivity().getDataString());

        // Share wraps a plain intent in a chooser. The text joins title and message with one
        // space, and the title also becomes the subject.
        ionic.postShare("Sale", "50% off");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sale 50% off", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sale", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void inAppBrowserShowsPageAndHandsItsCloseUrlBack() throws Exception {
        // The header image, as a server answers it: a 40x20 PNG.
        BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // The server binds port 0, so the system picks a free port, which is read back when
        // header_image_url is stored.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        Shared.setString(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", "header_image_url");

        // The second argument is a stylesheet URL that the browser adds to each finished page.
        ionic.postInWebBrowser("inbrowser://?url=http://localhost:8080/news", "http://localhost:8080/app.css");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);

        // The browser is built from the intent MainActivity started, as the system would launch
        // it.
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        assertEquals(0xFF1565C0, ((ColorDrawable) browser.findViewById(R.id.main_layout).getBackground()).getColor());
        Button close = browser.findViewById(R.id.closeImageButton);
        assertEquals(0xFFFFFFFF, close.getCurrentTextColor());
        ImageView header = browser.findViewById(R.id.headerImageView);
        // The image loads on another thread, so the loop sleeps in real time and then runs due
        // main-looper work. It gives up after 100 tries, about two seconds of real waiting.
        for (int i = 0; i < 100 && header.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        // A 40 by 20 drawable shows that the served PNG itself reached the view.
        assertEquals(40, header.getDrawable().getIntrinsicWidth());
        assertEquals(20, header.getDrawable().getIntrinsicHeight());
        WebView inner = browser.findViewById(R.id.webView);
        assertEquals("http://localhost:8080/news", shadowOf(inner).getLastLoadedUrl());
        // onPageFinished is called by hand because the shadow WebView loads nothing. The script it
        // evaluates must set a link href to the stylesheet URL.
        shadowOf(inner).getWebViewClient().onPageFinished(inner, "http://localhost:8080/news");
        assertTrue(shadowOf(inner).getLastEvaluatedJavascript().contains("link.setAttribute('href','http://localhost:8080/app.css');"));
        // The close button finishes with RESULT_CANCELED, so the main page has nothing to open.
        close.performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());

        browser = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        // A close link with an empty url also cancels.
        inner = browser.findViewById(R.id.webView);
        ((WebViewActivity) shadowOf(inner).getJavascriptInterface("ionic")).postInWebBrowserClose("inbrowserclose://?url=");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());

        browser = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        // A non-empty url finishes with RESULT_OK and carries the URL back in the result intent.
        inner = browser.findViewById(R.id.webView);
        ((WebViewActivity) shadowOf(inner).getJavascriptInterface("ionic"))
                .postInWebBrowserClose("inbrowserclose://?url=http://localhost:8080/coupon");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Handing that result to MainActivity under request code 3 makes the main WebView load the
        // returned URL.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals("http://localhost:8080/coupon", page());
    }

    @Test
    public void pageLocationGoesToTheAppsOwnPagesOrWhereTheUserAllows() {
        List<Boolean> answers = new ArrayList<>();
        // Each answer's allow flag is appended, so the list records the decisions in order.
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> answers.add(allow);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080", answer);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example.com", answer);
        // In the main WebView, the app's own origin is allowed and a foreign origin refused, both
        // at once.
        assertEquals(List.of(true, false), answers);

        ionic.postInWebBrowser("inbrowser://?url=https://maps.example.com/", "");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WebView inner = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView);
        // In the in-app browser a foreign origin gets no immediate answer: a confirmation dialog
        // waits, so the list stays at two.
        shadowOf(inner).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com", answer);
        assertEquals(2, answers.size());
        // The negative button refuses. A second prompt shows the dialog again, and its positive
        // button allows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(inner).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com", answer);
        pressOk(app.getString(R.string.message_confirm_location, "https://maps.example.com"));
        assertEquals(List.of(true, false, false, true), answers);
    }

    /**
     * The listener is read from View's private ListenerInfo by reflection, because View offers no
     * getter for it.
     */
    @Test
    public void backGoesBackThenAsksToFinish() {
        // The WebView's key listener, as the framework calls it with a key the page leaves unhandled.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // With history, back goes back one page and is consumed, and the activity keeps running.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, back);
        // Without history, back asks for confirmation, and the positive button finishes the
        // activity.
        pressOk("アプリを終了します。よろしいですか？");
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlinePageWarnsAndOnlinePageDismissesProgress() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = "http://localhost:8080/?app_version=1.19.1";
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // onPageStarted shows the ProgressDialogEx spinner.
        ProgressDialogEx progress = (ProgressDialogEx) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        pressOk(app.getString(R.string.message_error_network));
        // While offline, back leaves the spinner showing, so isKeyEventDismiss must be false at
        // this point.
        progress.onBackPressed();
        assertTrue(progress.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once connected, finishing the page dismisses the spinner.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(progress.isShowing());
    }

    @Test
    public void analyticsReachFirebaseWithThePageValues() {
        // The list is static and so shared by every test in the same run, so it is cleared first.
        ShadowFirebaseAnalytics.calls.clear();
        AnalyticsWebInterface analytics = (AnalyticsWebInterface) shadowOf(webView).getJavascriptInterface("AnalyticsWebInterface");
        // The JSON values keep their types in the Bundle: a string, an int from 7 and a double
        // from 1.5.
        analytics.logEvent("select_content", "{\"content_type\":\"coupon\",\"item_id\":7,\"value\":1.5}");
        analytics.setUserProperty("member_rank", "gold");
        assertEquals(2, ShadowFirebaseAnalytics.calls.size());
        Object[] event = ShadowFirebaseAnalytics.calls.get(0);
        Bundle params = (Bundle) event[1];
        assertEquals("select_content", event[0]);
        assertEquals("coupon", params.getString("content_type"));
        assertEquals(7, params.getInt("item_id"));
        assertEquals(1.5, params.getDouble("value"), 0);
        assertEquals("member_rank", ShadowFirebaseAnalytics.calls.get(1)[0]);
        assertEquals("gold", ShadowFirebaseAnalytics.calls.get(1)[1]);
    }

    /** Records what reaches Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * For events each entry holds the name and the Bundle; for user properties, the name and
         * the value.
         */
        static final List<Object[]> calls = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Replaces the real method, so only the call is recorded.
            calls.add(new Object[] {name, params});
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            calls.add(new Object[] {name, value});
        }
    }
}
