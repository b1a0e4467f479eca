/*
 * Tests LinkRayActivity with an AuthenticatedSdk fixture that supplies the licensed state, a local
 * service and a stored calibration. scanning() builds the activity, gives its TextureView a
 * surface, completes the SDK resume through the fixture and taps the screen so the camera goes
 * from Previewing to Decoding. sendFrame then hands an encoded frame to the SDK's camera driver.
 * Decoding runs off the main thread, so the tests poll with 50 ms sleeps up to 200 times, about 10
 * seconds, through awaitCamera or loops on the activity's state. Each fixture's service is stopped
 * in finally so a failing assertion does not leave it running.
 */
package com.sytalix.android.ta00032.library.linkray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.webkit.WebView;

import com.sytalix.android.ta00032.MainActivity;
import com.sytalix.android.ta00032.R;
import com.sytalix.android.ta00032.SplashActivity;
import com.sytalix.android.ta00032.fragment.WebFragment;
import com.zennolor.lightid.sdk.embedded.AuthenticatedSdk;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;
import com.zennolor.lightid.sdk.embedded.SDKManager;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LinkRayActivityTest {

    /** The page asks for a scan; behind the licence the decoded ID's link comes back to the page. */
    @Test
    public void scannedIdReachesThePage() throws Exception {
        // Built before any SDKManager exists, because its constructor clears the SdkDatabaseHelper
        // singleton and the activity's SDK must open the fresh database.
        AuthenticatedSdk fixture = new AuthenticatedSdk();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            WebView webView = main.findViewById(R.id.webView);
            ((WebFragment) shadowOf(webView).getJavascriptInterface("ionic")).postMessage("LinkRay");
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // Request code 2 marks the LinkRay reader, as 1 marks the QR reader.
            assertEquals(2, request.requestCode);

            LinkRayActivity linkRay = scanning(fixture, request.intent);
            SDKManager sdk = ReflectionHelpers.getField(linkRay, "mSDKManager");
            // One frame whose packet declares an ID of length 4 at offset 0 and carries all four
            // bytes, so a single frame completes the ID.
            AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x01);
            // The result code is asserted only after the loop, so a decode that never finishes
            // shows as a failed assertion rather than a hang.
            for (int i = 0; i < 200 && !linkRay.isFinishing(); i++) {
                Thread.sleep(50);
            }
            assertEquals(Activity.RESULT_OK, shadowOf(linkRay).getResultCode());

            // The result goes back by hand with the original request intent, as MainActivity would
            // get it after the reader finished.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(linkRay).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            // The page gets the ID's title, its link and a type string as three quoted arguments
            // to window.appLinkRay.
            assertEquals("javascript:window.appLinkRay('Shop floor 1', 'https://shop.example.com/en/item/1', 'url');",
                    shadowOf(webView).getLastLoadedUrl());
            // The decode stops by itself once the link is found (the decoder is one per process).
            awaitCamera(sdk, CameraStatus.Previewing);
        } finally {
            fixture.stop();
        }
    }

    @Test
    public void idWithoutLinkShowsTheErrorAndOkCloses() throws Exception {
        AuthenticatedSdk fixture = new AuthenticatedSdk();
        try {
            // An empty intent is enough, since the result is read from the activity itself and not
            // passed on to MainActivity.
            LinkRayActivity linkRay = scanning(fixture, new Intent());
            SDKManager sdk = ReflectionHelpers.getField(linkRay, "mSDKManager");
            // The same frame shape as in scannedIdReachesThePage but with a different last ID
            // byte, for which the test expects the error dialog instead of a link.
            AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x09);
            // The dialog only appears once the main looper runs, so each poll also idles it;
            // sleeping alone would wait the full 10 seconds.
            for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's title is the SDK's error code and its message the app's LinkRay error
            // string.
            assertEquals("LID-30017308", shadowOf(dialog).getTitle().toString());
            assertEquals(linkRay.getString(R.string.message_error_linkray), shadowOf(dialog).getMessage().toString());
            // Pressing OK is what finishes the activity with RESULT_CANCELED.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(linkRay.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(linkRay).getResultCode());
            awaitCamera(sdk, CameraStatus.Previewing);
        } finally {
            fixture.stop();
        }
    }

    /** LinkRayActivity behind the licence, its preview up and a tap given, so it decodes. */
    private static LinkRayActivity scanning(AuthenticatedSdk fixture, Intent intent) throws Exception {
        // Stored before the activity starts, so the calibration run by completeResume finds it.
        fixture.storeCalibration();
        LinkRayActivity linkRay = Robolectric.buildActivity(LinkRayActivity.class, intent).setup().get();
        ((TextureView) linkRay.findViewById(R.id.texture)).setSurfaceTexture(new SurfaceTexture(0));
        SDKManager sdk = ReflectionHelpers.getField(linkRay, "mSDKManager");
        // Finishes the resume that the activity's own resumeSDKAsync began: the calibration runs,
        // then the SDK's callback receives the fixture's authenticator.
        fixture.completeResume(sdk, linkRay);
        awaitCamera(sdk, CameraStatus.Previewing);
        // A tap starts the decode, as the calibration did not ask for decoding with the preview.
        linkRay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        awaitCamera(sdk, CameraStatus.Decoding);
        return linkRay;
    }

    private static void awaitCamera(SDKManager sdk, CameraStatus status) throws InterruptedException {
        // A fresh ErrorInfo is passed on each poll; after 200 tries the final assertEquals reports
        // the last status seen.
        for (int i = 0; i < 200 && sdk.getSDKInfo(new ErrorInfo()).getCameraStatus() != status; i++) {
            Thread.sleep(50);
        }
        assertEquals(status, sdk.getSDKInfo(new ErrorInfo()).getCameraStatus());
    }

    @Test
    public void startRunsTheSdkResumeAndBackFinishesWithoutResult() throws Exception {
        // No fixture is built in this test, so nothing completes the resume the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LinkRayActivity activity = Robolectric.buildActivity(LinkRayActivity.class).setup().get();

        // The activity's own resume is still running, so another one is refused.
        Field field = LinkRayActivity.class.getDeclaredField("mSDKManager");
        field.setAccessible(true);
        ErrorInfo error = new ErrorInfo();
        ((SDKManager) field.get(activity)).resumeSDKAsync(error, activity, activity.getIntent(),
                new SDKEventListener() {
                    @Override
                    public void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo) {
                    }

                    @Override
                    public void onResponseFromID(ErrorInfo errorInfo, JSONArray uriData) {
                    }
                });
        // The refusal comes straight back on the ErrorInfo; the listener's methods are left empty
        // because nothing is asserted on them.
        assertEquals("LID-30017001", error.getErrorCode());

        // Back pressed while the resume is still pending must finish the activity with
        // RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
