/*
 * Drives CameraPreviewActivity under Robolectric, both on its own and as launched by MainActivity
 * when the web page posts "QRCodeReader" over the "ionic" bridge. The helpers chain in one order.
 * startFromPage builds SplashActivity and then MainActivity, posts the message and keeps the
 * started-for-result request. start builds the reader and fires its surface callbacks so the
 * camera opens, frame makes NV21 preview frames, and resultToPage feeds the reader's result back
 * and reads the URL the WebView last loaded. The fields controller, main and request carry state
 * between helpers, so resultToPage only works after startFromPage in the same test.
 */
package com.sytalix.android.ta00032.library.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sytalix.android.ta00032.MainActivity;
import com.sytalix.android.ta00032.R;
import com.sytalix.android.ta00032.SplashActivity;
import com.sytalix.android.ta00032.fragment.WebFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

    // ShadowCamera's default preview size.
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /**
     * Set by start(); the tests and resultToPage reach the running reader through it.
     */
    private ActivityController<CameraPreviewActivity> controller;
    /**
     * Set only by startFromPage; webView() and resultToPage dereference it, so a test that calls
     * start() directly must not use them.
     */
    private MainActivity main;
    /**
     * Its intent is replayed in resultToPage so MainActivity receives the result against the
     * request it made.
     */
    private ShadowActivity.IntentForResult request;

    /** The page asks for the reader, as it does through the "ionic" bridge with the camera allowed. */
    private Camera startFromPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent SplashActivity started, so it launches the way the
        // app launches it rather than from a bare intent.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The object the page calls is taken from the WebView's registered JavaScript interfaces,
        // so postMessage runs the same handler the page reaches.
        WebFragment ionic = (WebFragment) shadowOf(webView()).getJavascriptInterface("ionic");
        ionic.postMessage("QRCodeReader");
        request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 marks the QR reader; LinkRayActivityTest expects 2 for the other reader.
        assertEquals(1, request.requestCode);
        return start(request.intent);
    }

    /** Hands the reader's result back to MainActivity and returns what the page was last told. */
    private String resultToPage() {
        CameraPreviewActivity activity = controller.get();
        // MainActivity's result handling sees the original request intent plus the reader's own
        // result code and data intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Work MainActivity posted to the main looper runs here, so the URL read next reflects the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing new was loaded this is still the earlier URL, which
        // backCancelsAndReleasesCamera relies on.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private WebView webView() {
        return main.findViewById(R.id.webView);
    }

    /** Starts the reader and lets its surface appear, which opens the camera. */
    private Camera start(Intent intent) {
        controller = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
        SurfaceView view = controller.get().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so each registered SurfaceHolder.Callback is
        // told by hand that one exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is read from the private field mCamera by reflection, so renaming that field
        // breaks this helper.
        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** An NV21 frame: white, with the QR code of text (if any) drawn black in its middle. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full Y plane followed by interleaved chroma at quarter resolution: 640 * 480 *
        // 3 / 2 = 460800 bytes, of which the first 307200 are luma.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Chroma from index 307200 on is set to 128, the neutral value, so the frame carries no
        // colour.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // Centres the code: a 300-wide, 300-high matrix gives left = (640 - 300) / 2 = 170 and
            // top = (480 - 300) / 2 = 90.
            int left = (WIDTH - matrix.getWidth()) / 2, top = (HEIGHT - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Only the Y plane is written: each set module becomes luma 0 at row top +
                        // y and column left + x, while chroma stays neutral.
                        nv21[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void firstCodeReadFinishesWithItsText() throws Exception {
        // Each text, a URL and a plain string, goes through a fresh launch from the page, which
        // overwrites the shared fields.
        for (String text : new String[] {"https://example.com/coupon?id=42", "MEMBER-0123"}) {
            Camera camera = startFromPage();
            shadowOf(camera).invokePreviewCallback(frame(text));
            // A frame with other text follows the first decode; the expected URL still carries the
            // first text, so later frames must not replace the result.
            shadowOf(camera).invokePreviewCallback(frame("later"));

            assertTrue(controller.get().isFinishing());
            assertTrue(shadowOf(camera).isReleased());
            // The page is told through a javascript: URL that calls window.appQRCodeReader with
            // the text in single quotes.
            assertEquals("javascript:window.appQRCodeReader('" + text + "');", resultToPage());
        }
    }

    @Test
    public void frameWithoutCodeKeepsReaderOpen() throws Exception {
        // Started with a null intent and no MainActivity, since only the reader's own state is
        // checked.
        Camera camera = start(null);
        // frame(null) is an all-white frame with no code to find.
        shadowOf(camera).invokePreviewCallback(frame(null));

        assertFalse(controller.get().isFinishing());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void backCancelsAndReleasesCamera() {
        Camera camera = startFromPage();
        // Kept to show that a cancelled read makes MainActivity load nothing new.
        String before = shadowOf(webView()).getLastLoadedUrl();
        controller.get().onBackPressed();
        // The camera is checked as released only after the activity is paused.
        controller.pause();

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // No result intent means MainActivity gets no data to pass to the page.
        assertNull(shadowOf(controller.get()).getResultIntent());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(before, resultToPage());
    }
}
