/*
 * Exercises the SDK's AR start and stop, its AR error codes, and the upload of access logs after a
 * link conversion, all against an AuthenticatedSdk fixture whose local service serves AR content
 * and records uploads. Before each test, startPreview builds the fixture, stores a calibration,
 * creates and resumes an SDKManager, completes the resume through the fixture and starts a
 * preview; after each test the service is stopped. Callbacks land in an ArEvents queue that
 * extends ScanTest.Events, and the tests read them back as strings naming the event and its error
 * code.
 */
package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.AREventListener;

import com.zennolor.lightid.sdk.embedded.internal.webservice.LIDPFWebService;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's AR jobs and the access-log upload, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ArAndAccessLogTest {
    /**
     * Built in a field initialiser, so each test instance gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ArEvents events = new ArEvents();
    private AuthenticatedSdk fixture;
    private SDKManager sdk;

    @Before
    public void startPreview() throws Exception {
        fixture = new AuthenticatedSdk();
        fixture.storeCalibration();
        // Created after the fixture, so the SDK opens the database the fixture just reset.
        sdk = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        ErrorInfo error = new ErrorInfo();
        sdk.resumeSDKAsync(error, activity, new Intent(), events);
        // resumeSDKAsync alone does not finish with these credentials; completeResume runs the
        // calibration and the SDK's callback, which queues the resumed event read next.
        fixture.completeResume(sdk, activity);
        assertEquals("resumed LID-00000000", events.next());
        TextureView preview = new TextureView(activity);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals("preview started LID-00000000", events.next());
    }

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void arContentsAreDownloadedAndArStartsAndStops() throws Exception {
        ErrorInfo error = new ErrorInfo();
        // An AR view must be set before startARAsync; arErrorsReportTheSdksCodes shows the call
        // fails without one.
        sdk.setARView(error, new GLSurfaceView(activity));
        assertEquals("LID-00000000", error.getErrorCode());
        // The AR descriptor is fetched by URL from the fixture's local service.
        sdk.startARAsync(error, fixture.service.baseUrl() + "/ar/demo.json", events);
        assertEquals("LID-00000000", error.getErrorCode());
        assertEquals("ar started LID-00000000", events.next());
        // The downloaded contents sit under files/temp/ARContents, and exactly one session
        // directory is expected after one start.
        File[] sessions = new File(activity.getFilesDir(), "temp/ARContents").listFiles();
        assertEquals(1, sessions.length);
        for (String name : new String[] {"demo.json", "camera_para.dat", "markers.dat", "models.dat"}) {
            // Each named file must exist under demo/ in that session directory; the name doubles
            // as the assertion message.
            assertTrue(name, new File(sessions[0], "demo/" + name).isFile());
        }
        // Stopping reports both through the ErrorInfo and through the stopped event.
        sdk.stopARAsync(error);
        assertEquals("LID-00000000", error.getErrorCode());
        assertEquals("ar stopped LID-00000000", events.next());
    }

    @Test
    public void arErrorsReportTheSdksCodes() throws Exception {
        ErrorInfo error = new ErrorInfo();
        // Without setARView the call fails at once on the ErrorInfo and queues no event, so the
        // next event read belongs to the following call.
        sdk.startARAsync(error, fixture.service.baseUrl() + "/ar/demo.json", events);
        assertEquals("LID-30017347", error.getErrorCode());
        sdk.setARView(error, new GLSurfaceView(activity));
        // With the view set, each bad descriptor starts asynchronously and its failure code
        // arrives in the started event, read in call order.
        sdk.startARAsync(error, fixture.service.baseUrl() + "/ar/nocontents.json", events);
        assertEquals("ar started LID-30057320", events.next());
        sdk.startARAsync(error, fixture.service.baseUrl() + "/ar/escape.json", events);
        assertEquals("ar started LID-30057326", events.next());
        sdk.startARAsync(error, fixture.service.baseUrl() + "/ar/unknown.json", events);
        assertEquals("ar started LID-30057318", events.next());
    }

    @Test
    public void accessLogOfConversionIsUploadedOnce() throws Exception {
        ErrorInfo error = new ErrorInfo();
        // Saved before decoding so the access log can carry it, as asserted below.
        sdk.saveLanguageAttribute(error, "en");
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200));
        assertEquals("decode started LID-00000000", events.next());
        // Two frames of one 4-byte ID, the first with two bytes at offset 0 and the second with
        // two at offset 2, so the ID is complete only after both.
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00);
        AuthenticatedSdk.sendFrame(sdk, 4, 2, 0x00, 0x01);
        assertEquals("response LID-00000000", events.await("response"));
        sdk.pauseSDK(error, activity);
        ((ExecutorService) ReflectionHelpers.getStaticField(LIDPFWebService.class, "logExecutor"))
                .submit(() -> { }).get(20, TimeUnit.SECONDS);
        List<JSONObject> uploads = fixture.service.accessLogs();
        // One upload holding one log entry shows the conversion was logged exactly once.
        assertEquals(1, uploads.size());
        JSONObject log = uploads.get(0).getJSONArray("logList").getJSONObject(0);
        assertEquals(1, uploads.get(0).getJSONArray("logList").length());
        assertEquals(AuthenticatedSdk.SERVICE_ID, log.getString("coreServiceID"));
        assertEquals("en", log.getString("languageAttribute"));
        assertEquals("https://shop.example.com/en/item/1", log.getJSONArray("result").getJSONObject(0).getString("redirectURI"));
        // The access_log table is empty afterwards, so uploaded entries are removed from the
        // database.
        assertEquals(0, DatabaseUtils.queryNumEntries(
                SdkDatabaseHelper.getInstance(activity).getReadableDatabase(), "access_log"));
    }

    /** Records the AR events beside the scan events. */
    static class ArEvents extends ScanTest.Events implements AREventListener {
        @Override
        public void onStartARFinished(ErrorInfo error) {
            // Each event is stored as one string of name and error code, so a single assertEquals
            // checks both.
            queue.add("ar started " + error.getErrorCode());
        }

        @Override
        public void onStopARFinished(ErrorInfo error, boolean wasActive) {
            // wasActive is not recorded; only the error code is checked.
            queue.add("ar stopped " + error.getErrorCode());
        }

        @Override
        public void noticeARMarkerDetected() {
        }

        @Override
        public void noticeARMarkerLost() {
        }
    }
}
