/*
 * Robolectric tests of start-up. The first follows a launcher intent through SplashActivity to
 * MainActivity and checks the start URL built from shipped settings. It then writes a screenshot
 * and the bar colours for a person to inspect, and expects destroying the screen to unregister the
 * network-change receiver. The second stores gray header and footer settings before launch and
 * expects light status and navigation bar flags.
 */
package com.sytalix.android.ta00032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.sytalix.android.ta00032.library.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the launcher as the home screen opens it, then MainActivity on the shipped settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheWebApp() throws Exception {
        // Built like the home screen's launch intent: MAIN action, LAUNCHER category and an
        // explicit component.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sytalix.android.ta00032", SplashActivity.class.getName());
        // setup() runs create, start and resume, so by the time get() returns the splash has
        // already started its successor and is finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());

        // The intent the splash started is reused, so MainActivity sees exactly the extras the
        // splash put on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        WebView webView = main.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://localhost:8080/?app_version=1.19.1", url);

        View decor = main.getWindow().getDecorView();
        // The decor view was laid out by setup(), so its size is the window size; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and the target folder must already
        // exist or FileOutputStream fails.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity loads: " + url);
        System.out.printf("status bar: #%08X, navigation bar: #%08X%n",
                main.getWindow().getStatusBarColor(), main.getWindow().getNavigationBarColor());
        System.out.println("screenshot: " + png.getPath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");

        // Closing the screen lets go of the web page's network-change receiver.
        controller.destroy();
        // Only action names are compared, so any registered filter that still lists NETWORK_CHANGE
        // fails the test.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("NETWORK_CHANGE")));
    }

    @Test
    public void grayBarsGetDarkIcons() {
        // Shared takes the value before the key. The values are stored before the activity is
        // built so that setup sees them.
        Shared.setInt(RuntimeEnvironment.getApplication(), 1, "header_is_color_gray");
        Shared.setInt(RuntimeEnvironment.getApplication(), 1, "footer_is_color_gray");
        Shared.setString(RuntimeEnvironment.getApplication(), "null", "header_background_color");
        Shared.setString(RuntimeEnvironment.getApplication(), "null", "footer_background_color");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // assertEquals demands exactly these two flags, so any extra system UI flag that
        // MainActivity sets would fail the test.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
                main.getWindow().getDecorView().getSystemUiVisibility());
    }
}
