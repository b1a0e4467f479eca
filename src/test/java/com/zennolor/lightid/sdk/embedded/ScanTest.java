/*
 * Robolectric tests that drive the SDK manager through resume, calibration, preview, decode and
 * ID-to-link conversion. An AuthenticatedSdk fixture supplies the licence exchange, the service's
 * answers and a stored calibration. Events turns each listener callback into a queued string, so a
 * test asserts the exact order of reports. Each wait is bounded at 20 seconds. A test must resume
 * before it previews and preview before it decodes. RecordingSession keeps the last repeating
 * capture request so tests can check which surfaces the camera feeds.
 */
package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.cameraparams.CameraParamsLoader;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.controller.IDConvertDataFlowController;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's jobs behind the licence: calibration, preview, decode and ID-to-link conversion. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.RecordingSession.class)
public class ScanTest {
    /**
     * Error code that every successful callback carries; expected events are built as a prefix
     * plus this code, e.g. "preview started " + OK.
     */
    private static final String OK = "LID-00000000";
    /**
     * A fully set-up activity; it is the context for the manager, the views and the database
     * helper.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One listener per test instance gathers the SDK, preview and decode callbacks of every call.
     */
    private final Events events = new Events();
    private AuthenticatedSdk fixture;
    private SDKManager sdk;
    private TextureView preview;

    @Before
    public void setUp() throws Exception {
        // The service answer maps a key built from SERVICE_ID to an object that holds the link
        // list from contents() under SERVICE_ID.
        fixture = new AuthenticatedSdk(new JSONObject().put(AuthenticatedSdk.SERVICE_ID + "2000000004",
                new JSONObject().put(AuthenticatedSdk.SERVICE_ID, contents())));
        sdk = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        preview = new TextureView(activity);
        // Giving the view a surface texture lets preview start without a drawn window.
        preview.setSurfaceTexture(new SurfaceTexture(0));
    }

    /** Tests end with the decoder released (see events.await("decode stopped")): it is one per process. */
    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the fixture's state does not
        // carry into the next test.
        fixture.stop();
    }

    /** Links of ID 4: contents told apart by their convert attribute, an older one among them. */
    private static JSONArray contents() throws Exception {
        JSONArray links = new JSONArray();
        for (String[] link : new String[][] {{"coupon", "Coupon 4", "2024"}, {"event", "Event 4", "2024"}, {"event", "Old event 4", "2023"}}) {
            // All three links are valid from 2020 through 2099, so no date window drops any of
            // them; only the convert attribute and the timestamp differ.
            links.put(new JSONObject().put("languageAttribute", "default").put("convertAttribute", link[0])
                    .put("linkStartDate", "2020-01-01T00:00:00Z").put("linkEndDate", "2099-12-31T23:59:59Z")
                    .put("redirectURI", "https://shop.example.com/" + link[1].replace(' ', '/')).put("uriAttribute", "url")
                    .put("location", "Shop floor 4").put("title", link[1]).put("timestamp", link[2] + "-01-01T00:00:00Z"));
        }
        return links;
    }

    /** Resumes behind the licence with this device's stored calibration. */
    private void resume() throws Exception {
        // With a calibration already stored, resume does not wait for a camera run, unlike the
        // calibration test, which has to deliver the skew itself.
        fixture.storeCalibration();
        // Resume reports through the listener only after completeResume has finished the licence
        // exchange, so the next event must be the resume result.
        sdk.resumeSDKAsync(new ErrorInfo(), activity, new Intent(), events);
        fixture.completeResume(sdk, activity);
        assertEquals("resumed " + OK, events.next());
    }

    @Test
    public void errorFromTheOtherAppReachesTheListenerWithItsMessage() throws Exception {
        // The response is handed in as the "lightidResponse" bundle extra of the resume intent.
        // Its timestamp is the current time as yyyyMMddHHmmss, encrypted with the authenticator's
        // cipher IV.
        Bundle response = new Bundle();
        response.putString("timestamp", CryptoUtils.encrypt(fixture.authenticator.getCipherIv(),
                DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")));
        response.putString("errorCode", "LID-30067101");
        response.putString("errorMessage", "Invalid SDK license.");
        // The default listener queues only the code, so this one adds the message to check that it
        // arrives unchanged.
        Events events = new Events() {
            @Override
            public void onResponseFromID(ErrorInfo error, JSONArray uriData) {
                queue.add("response " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        };
        fixture.storeCalibration();
        sdk.resumeSDKAsync(new ErrorInfo(), activity, new Intent().putExtra("lightidResponse", response), events);
        fixture.completeResume(sdk, activity);
        assertEquals("resumed " + OK, events.next());
        // The other app's error comes after the resume result, not in place of it.
        assertEquals("response LID-30067101 Invalid SDK license.", events.next());
    }

    @Test
    public void calibrationTakesTheServiceParametersAndTheCameraSkew() throws Exception {
        // No calibration is stored, so resume has to calibrate.
        sdk.resumeSDKAsync(new ErrorInfo(), activity, new Intent(), events);
        // Resume is completed on a pool thread because the calibration blocks until a capture
        // result carries the skew, and this thread has to deliver that result.
        CompletableFuture<Void> resume = CompletableFuture.runAsync(() -> {
            try {
                fixture.completeResume(sdk, activity);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The calibration's camera keeps decoding through an ISO change, and its frames leave the
        // decode reader though no decoder takes them.
        CameraControllerBase camera = calibrationCamera();
        // Changing ISO while decoding must not stop the decode request from repeating.
        camera.setDecodeIso(800);
        ImageReader reader = ReflectionHelpers.getField(camera, "decodeImageReader");
        // Posting an empty canvas puts one frame into the decode reader.
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
        ((ExecutorService) ReflectionHelpers.getField(camera, "executor2")).submit(() -> { }).get();
        shadowOf(ReflectionHelpers.<Handler>getField(camera, "imageReaderHandler").getLooper()).idle();
        // After the ISO change, the decode request is still the one repeated.
        assertSame(ReflectionHelpers.getField(camera, "decodeRequest"), RecordingSession.repeating);
        // Null means the frame was taken off the reader and released, even with no decoder
        // attached.
        assertNull(reader.acquireNextImage());
        deliverSkew(21000L);
        resume.get(20, TimeUnit.SECONDS);
        assertEquals("resumed " + OK, events.next());

        // The skew from the capture result and this device's model end up in the stored row.
        JSONObject stored = storedCalibration();
        assertEquals(21000L, stored.getLong("skew"));
        assertEquals(Build.MODEL, new JSONObject(stored.getString("cameraParameter")).getJSONObject("BACK").getString("MODEL"));
        assertEquals(SupportStatus.Supported, sdk.getSDKInfo(new ErrorInfo()).getSupportStatus());

        // The service's parameters open in the decoder.
        startDecode();
        // One frame moves progress to 50; decodedIdReachesItsLink shows a second frame bringing it
        // to 100.
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00);
        assertEquals("progress 50", events.next());
        sdk.stopDecodeAsync(new ErrorInfo());
        events.await("decode stopped");
    }

    /** The camera the calibration runs, once it decodes for the initialization. */
    private static CameraControllerBase calibrationCamera() throws InterruptedException {
        CameraControllerBase driver = null;
        // Polls the static currentDriver up to 200 times at 50 ms, about ten seconds. After that
        // it returns whatever it found, which may be null or a driver in another state.
        for (int i = 0; i < 200 && (driver == null || driver.getCameraStatus()
                != CameraControllerBase.CameraStatus2.DecodingForInitialization); i++) {
            Thread.sleep(50);
            driver = ReflectionHelpers.getStaticField(CameraControllerBase.class, "currentDriver");
        }
        return driver;
    }

    /** The calibration runs the camera; its first capture result carries the rolling-shutter skew. */
    private static void deliverSkew(long skew) throws InterruptedException {
        CameraControllerBase driver = calibrationCamera();
        // The capture result carries exposure and frame duration in nanoseconds, as camera2
        // defines them: 125000 is 0.125 ms and 33333333 is about 33 ms.
        TotalCaptureResult capture = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowCaptureResult result = Shadow.extract(capture);
        result.set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, skew);
        result.set(CaptureResult.SENSOR_EXPOSURE_TIME, 125000L);
        result.set(CaptureResult.SENSOR_FRAME_DURATION, 33333333L);
        result.set(CaptureResult.SENSOR_SENSITIVITY, 400);
        // The driver's own callback is called directly, with its session and decode request, so
        // the calibration sees the result as if the camera had produced it.
        CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(driver, "captureCallback");
        callback.onCaptureCompleted(ReflectionHelpers.<CameraCaptureSession>getField(driver, "captureSession"),
                ReflectionHelpers.<CaptureRequest>getField(driver, "decodeRequest"), capture);
    }

    @Test
    public void calibrationWithoutTheServiceTakesTheBundledOrStoredParameters() throws Exception {
        // With the service down and no bundled entry for the default model, calibration reports
        // that a calibration is still required.
        fixture.service.setOutage(503);
        assertEquals(Calibrator.CalibrationResult.RequiredCalibration, calibrate());

        // Nexus 5 has a bundled entry, so calibration succeeds without the service and stores the
        // delivered skew, 33000.
        ShadowBuild.setModel("Nexus 5");
        CompletableFuture<Calibrator.CalibrationResult> bundled = new CompletableFuture<>();
        Calibrator.create(fixture.authenticator, SdkDatabaseHelper.getInstance(activity), SDKMode.Online)
                .calibrate(activity, bundled::complete);
        deliverSkew(33000L);
        assertEquals(Calibrator.CalibrationResult.OK, bundled.get(10, TimeUnit.SECONDS));
        assertEquals(33000L, storedCalibration().getLong("skew"));
        assertEquals("Nexus 5", new JSONObject(storedCalibration().getString("cameraParameter")).getJSONObject("BACK").getString("MODEL"));

        fixture.storeCalibration();
        SdkDatabaseHelper helper = SdkDatabaseHelper.getInstance(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues stale = new ContentValues();
            // Moving create_date back two days, 2 × 86400000 ms, ages this OS version's row.
            stale.put("create_date", System.currentTimeMillis() - 2 * 86400000L);
            db.update("camera_parameter", stale, "os_version = ?", new String[] {Build.VERSION.RELEASE});
            helper.commitTransaction(db);
        } finally {
            helper.endTransactionQuietly(db);
        }
        // The service is still down from the first step and no skew is delivered here. The OK
        // therefore comes from the aged stored row, whose skew of 16000 stays.
        assertEquals(Calibrator.CalibrationResult.OK, calibrate());
        assertEquals(16000L, storedCalibration().getLong("skew"));
    }

    @Test
    public void bundledParametersTakeTheEntryOfAnOlderOsVersion() throws Exception {
        Resources real = activity.getResources();
        // Only the raw device table is replaced. In the replacement, Nexus 5 refers to a parent
        // entry for OS 5.1.0.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return id != R.raw.model_device_table ? super.openRawResource(id) : new ByteArrayInputStream(("{\"MODEL_DEVICE_TABLE\":{\"Nexus 5\":{\"PARAMETER_TYPE\":1,"
                        + "\"PARENT_MODEL_LIST\":[{\"OS_VERSION\":\"5.1.0\",\"PARENT_MODEL\":\"NEXUS5\"}]}}}").getBytes());
            }
        };
        // The loader reads the resources through this context, so it sees the replaced table.
        CameraParamsLoader loader = new CameraParamsLoader(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // 5.1.0 is older than 6.0, so the entry applies and the parameters come back. 5.0.2 is
        // older than 5.1.0, so the loader finds none and returns null.
        assertEquals("Nexus 5", loader.loadCameraParams("Nexus 5", "6.0").getJSONObject("BACK").getString("MODEL"));
        assertNull(loader.loadCameraParams("Nexus 5", "5.0.2"));
    }

    private Calibrator.CalibrationResult calibrate() throws Exception {
        // The calibration reports through a callback; the future turns that report into a value
        // with a ten-second limit.
        CompletableFuture<Calibrator.CalibrationResult> result = new CompletableFuture<>();
        Calibrator.create(fixture.authenticator, SdkDatabaseHelper.getInstance(activity), SDKMode.Online)
                .calibrate(activity, result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    private JSONObject storedCalibration() {
        // Reads the row stored for the running OS release, the same key that calibrations write
        // under.
        return new CalibrationStore(SdkDatabaseHelper.getInstance(activity).getReadableDatabase())
                .loadCameraParameter(Build.VERSION.RELEASE);
    }

    @Test
    public void previewStartsAndStops() throws Exception {
        // Camera threads from earlier tests may still exist, so the check is against this count
        // rather than zero.
        long threads = cameraThreads();
        resume();
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals(OK, error.getErrorCode());
        assertEquals("preview started " + OK, events.next());
        // The status read back follows each call, going from Previewing to Stopped.
        assertEquals(CameraStatus.Previewing, sdk.getSDKInfo(error).getCameraStatus());
        sdk.stopPreviewAsync(error);
        assertEquals(OK, error.getErrorCode());
        assertEquals("preview stopped " + OK, events.next());
        assertEquals(CameraStatus.Stopped, sdk.getSDKInfo(error).getCameraStatus());
        // The session's threads end with it.
        for (int i = 0; i < 100 && cameraThreads() > threads; i++) {
            Thread.sleep(20);
        }
        assertTrue(cameraThreads() <= threads);
    }

    private static long cameraThreads() {
        // Counts live threads whose names match exactly one of the three camera thread names.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("CameraThread|ImageReaderThread|CaptureSessionThread")).count();
    }

    @Test
    public void aCameraHangIsRecoveredEachTime() throws Exception {
        resume();
        sdk.startPreviewAsync(new ErrorInfo(), preview, events, new DefaultTargetView(activity, null));
        assertEquals("preview started " + OK, events.next());
        CameraControllerBase driver = ReflectionHelpers.getStaticField(CameraControllerBase.class, "currentDriver");
        // Two rounds show that recovery works again after a first hang, not just once.
        for (int hang = 0; hang < 2; hang++) {
            if (hang > 0) {
                // The same driver opens the camera again.
                driver.startPreview(1, ReflectionHelpers.getField(driver, "cameraParameter"), preview,
                        ReflectionHelpers.getField(driver, "previewListener"), null);
                assertEquals("preview started " + OK, events.next());
            }
            CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(driver, "captureCallback");
            // 91 failed captures in a row, with sequence numbers 0 to 90, make the driver stop the
            // preview and report the runtime-error code instead of OK.
            for (int i = 0; i < 91; i++) {
                callback.onCaptureFailed(null, null, new CaptureFailure(null, 0, false, 0, i, null));
            }
            assertEquals("preview stopped " + ErrorInfos.fromCameraResult(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred).getErrorCode(), events.next());
        }
    }

    @Test
    public void decodeShownAsPreviewReachesThePreviewSurface() throws Exception {
        resume();
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals("preview started " + OK, events.next());
        // This configuration asks for the decode image to be shown, so the repeated request must
        // also target the preview surface.
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200),
                DecodeConfiguration.SHOW_LIGHT_ID_DECODE_IMAGE_CONFIGURATION);
        assertEquals("decode started " + OK, events.next());
        CameraControllerBase driver = ReflectionHelpers.getStaticField(CameraControllerBase.class, "currentDriver");
        assertTrue(RecordingSession.repeating.getTargets().contains(ReflectionHelpers.<Surface>getField(driver, "previewSurface")));
        sdk.stopDecodeAsync(error);
        events.await("decode stopped");
    }

    @Test
    public void previewWithoutAStoredCalibrationFailsAndStartsOnceOneIsStored() throws Exception {
        resume();
        SdkDatabaseHelper helper = SdkDatabaseHelper.getInstance(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removing every calibration row leaves preview nothing to start from, and it throws
        // straight away rather than reporting through the listener.
        db.delete("camera_parameter", null, null);
        helper.commitTransaction(db);
        assertThrows(RuntimeException.class, () -> sdk.startPreviewAsync(
                new ErrorInfo(), preview, events, new DefaultTargetView(activity, null)));
        // Once a row is stored again, the same manager previews without a new resume.
        fixture.storeCalibration();
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals(OK, error.getErrorCode());
        assertEquals("preview started " + OK, events.next());
    }

    /** The progress gauge goes ten seconds after the redraws that showed it, however many there were. */
    @Test
    public void progressGaugeTimesOutOnceAfterSeveralRedraws() throws Exception {
        DefaultTargetView view = new DefaultTargetView(activity, null);
        // The state puts the gauge at 50.
        view.setState(null, null, 50, true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.draw(canvas);
        Thread.sleep(500); // the countdown is posted from a thread of its own
        // Six seconds is less than the ten-second countdown, so the gauge still reads 50. The next
        // six bring the total to twelve and clear it to 0. A countdown restarted by the second
        // draw would also have ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(50, (int) ReflectionHelpers.getField(view, "progress"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, (int) ReflectionHelpers.getField(view, "progress"));
    }

    @Test
    public void cameraCallsOutOfOrderAreRefused() throws Exception {
        // The same ErrorInfo is reused and each call overwrites its code, so every assert checks
        // only the call just before it.
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        // Before resume, every camera call is refused as SDK unavailable.
        assertEquals(ErrorInfos.sdkUnavailable.getErrorCode(), error.getErrorCode());
        resume();
        // Decode before preview is refused, and so is stopping a preview that never started.
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200));
        assertEquals(ErrorInfos.previewAlreadyStopped.getErrorCode(), error.getErrorCode());
        sdk.stopPreviewAsync(error);
        assertEquals(ErrorInfos.previewStopDuplicate.getErrorCode(), error.getErrorCode());

        startDecode();
        // While decoding, preview can neither start again nor stop. Only stopping the decode
        // works, and it leaves the camera previewing.
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals(ErrorInfos.previewAlreadyStarted.getErrorCode(), error.getErrorCode());
        sdk.stopPreviewAsync(error);
        assertEquals(ErrorInfos.nowDecoding.getErrorCode(), error.getErrorCode());
        sdk.stopDecodeAsync(error);
        assertEquals(OK, error.getErrorCode());
        assertEquals("decode stopped " + OK, events.next());
        assertEquals(CameraStatus.Previewing, sdk.getSDKInfo(error).getCameraStatus());
        sdk.stopDecodeAsync(error);
        assertEquals(ErrorInfos.decodingAlreadyStopped.getErrorCode(), error.getErrorCode());
        // A packet change the scanner reports once decoding stopped is dropped.
        ((IDConvertDataFlowController) ReflectionHelpers.getField(sdk, "cameraController")).onChangePacketDetected(true);
    }

    @Test
    public void decodedIdReachesItsLink() throws Exception {
        resume();
        sdk.saveLanguageAttribute(new ErrorInfo(), "en");
        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00);
        assertEquals("progress 50", events.next());
        // The second frame finishes the ID: progress reaches 100, the decode finishes, the link
        // response follows, and decoding stops on its own, marked " auto".
        AuthenticatedSdk.sendFrame(sdk, 4, 2, 0x00, 0x01);
        assertEquals("progress 100", events.next());
        assertEquals("decoded " + OK, events.next());
        assertEquals("response " + OK, events.next());
        JSONObject link = events.links.take().getJSONObject(0);
        assertEquals("https://shop.example.com/en/item/1", link.getString("redirectURI"));
        assertEquals("Shop floor 1", link.getString("location"));
        assertEquals("url", link.getString("uriAttribute"));
        assertEquals("decode stopped " + OK + " auto", events.next());
    }

    @Test
    public void aSecondIdGivesItsOwnLinkAfterTheServiceChoice() throws Exception {
        resume();
        startDecode();
        // This frame carries the whole ID at once, so the test waits for the response and skips
        // the progress reports.
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x01);
        assertEquals("response " + OK, events.await("response"));
        assertEquals("https://shop.example.com/item/1", events.links.take().getJSONObject(0).getString("redirectURI"));
        events.await("decode stopped");

        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x02);
        // This ID has more than one service, so the SDK asks the user. Items appear in the order
        // Partner, TA00032, and choosing the first gives the partner's coupon link.
        AlertDialog dialog = awaitDialog();
        assertEquals("Partner", shadowOf(dialog).getItems()[0].toString());
        assertEquals("TA00032", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("response " + OK, events.await("response"));
        assertEquals("https://partner.example.com/coupon", events.links.take().getJSONObject(0).getString("redirectURI"));
        events.await("decode stopped");
    }

    @Test
    public void severalContentsAreChosenInTheDialogOrNarrowedByTheConvertAttribute() throws Exception {
        resume();
        startDecode();
        // The last frame value 4 selects the ID whose links come from contents().
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x04);
        AlertDialog dialog = awaitDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        // Three contents give two items; the 2023 event entry is not offered alongside "Event 4".
        assertEquals(2, items.size());
        // The item is found by title, not position, so the test does not depend on the dialog's
        // order.
        shadowOf(dialog).clickOnItem(items.indexOf("Event 4"));
        assertEquals("response " + OK, events.await("response"));
        assertEquals("https://shop.example.com/Event/4", events.links.take().getJSONObject(0).getString("redirectURI"));
        events.await("decode stopped");

        // With the partial convert attribute "coup", only the coupon content matches, so no dialog
        // is shown and its link comes back directly.
        sdk.saveConvertAttribute(new ErrorInfo(), "coup");
        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x04);
        assertEquals("response " + OK, events.await("response"));
        assertEquals("https://shop.example.com/Coupon/4", events.links.take().getJSONObject(0).getString("redirectURI"));
        events.await("decode stopped");
    }

    @Test
    public void decodeRegionFollowsTheCameraTheParametersName() throws Exception {
        // A second back camera, mounted the other way round, is the one the camera parameters name.
        AuthenticatedSdk.addBackCamera(activity, "1", 270);
        resume();
        // Stored after resume, this calibration names camera "1", and the next decode uses it.
        fixture.storeCalibration("1");
        // A 360 × 640 layout fixes the view size that the decode rectangle is mapped from.
        preview.layout(0, 0, 360, 640);
        startDecode();
        // Rows 80 to 560 of its frames are in the decode rectangle; the packet is on rows 84 to 155.
        AuthenticatedSdk.sendFrameOnRows(sdk, 84, 156, 4, 0, 0x00, 0x00, 0x00, 0x01);
        assertEquals("response " + OK, events.await("response"));
        events.await("decode stopped");
    }

    @Test
    public void overlayWithoutATargetViewIsCentredOnThePreview() throws Exception {
        resume();
        OverlayImageView overlay = new OverlayImageView(activity, null);
        // The preview spans x 100 to 300 and y 40 to 440. Its centre, (200, 240), is where the
        // overlay goes, not the decode rectangle's centre.
        preview.layout(100, 40, 300, 440);
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, List.of(overlay));
        assertEquals("preview started " + OK, events.next());
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200));
        assertEquals("decode started " + OK, events.next());
        assertEquals(new PointF(200, 240), ReflectionHelpers.getField(overlay, "position"));
        sdk.stopDecodeAsync(error);
        events.await("decode stopped");
    }

    @Test
    public void localTablesGiveTheLinkWhileTheServiceIsDown() throws Exception {
        resume();
        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x01);
        assertEquals("response " + OK, events.await("response"));
        events.links.take();
        events.await("decode stopped");
        // The service's link list for this ID is kept in the local tables in the background.
        for (int i = 0; i < 200 && sdk.getSDKInfo(new ErrorInfo()).getPrefetchConvertListTimestamp() == null; i++) {
            Thread.sleep(50);
        }
        // Taking the service down after the prefetch means the second decode can only get its link
        // from the local tables.
        fixture.service.setOutage(503);

        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, 0x01);
        assertEquals("response " + OK, events.await("response"));
        assertEquals("https://shop.example.com/item/1", events.links.take().getJSONObject(0).getString("redirectURI"));
        events.await("decode stopped");
    }

    @Test
    public void idsWithoutALinkAndServiceFailuresGiveTheirErrors() throws Exception {
        resume();
        // Each row gives the outage status passed to setOutage, the last frame value that picks
        // the ID, and the error code the response must carry.
        String[][] cases = {
                {"0", "9", ErrorInfos.fromConvertResult(DataFlowController.ConvertStatus.NoConvertResult).getErrorCode()},
                {"0", "3", ErrorInfos.fromConvertResult(DataFlowController.ConvertStatus.NoConvertResult).getErrorCode()},
                {"503", "2", ErrorInfos.fromConvertResult(DataFlowController.ConvertStatus.ServerUnavailable).getErrorCode()},
                {"401", "2", ErrorInfos.fromConvertResult(DataFlowController.ConvertStatus.ExpiredError).getErrorCode()},
        };
        // Each case waits for decoding to stop on its own before the next one starts.
        for (String[] c : cases) {
            fixture.service.setOutage(Integer.parseInt(c[0]));
            startDecode();
            AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00, 0x00, Integer.parseInt(c[1]));
            assertEquals("response " + c[2], events.await("response"));
            events.await("decode stopped");
        }
        // The service refused the session: the SDK is no longer usable until it resumes again.
        ErrorInfo error = new ErrorInfo();
        sdk.getSDKInfo(error);
        assertEquals(ErrorInfos.sdkUnavailable.getErrorCode(), error.getErrorCode());
    }

    private void startDecode() throws Exception {
        ErrorInfo error = new ErrorInfo();
        // After an automatic stop, the camera is still previewing, so the preview is started only
        // when the status is Stopped.
        if (sdk.getSDKInfo(error).getCameraStatus() == CameraStatus.Stopped) {
            sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
            assertEquals("preview started " + OK, events.next());
        }
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200));
        assertEquals(OK, error.getErrorCode());
        assertEquals("decode started " + OK, events.next());
    }


    /** The SDK's selection dialog, once the main thread has shown it. */
    private AlertDialog awaitDialog() throws InterruptedException {
        // The dialog is shown on the main thread, so each 50 ms poll also idles the main looper;
        // the limit is about ten seconds.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Robolectric's camera session, keeping the request it repeats. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Written on the camera's thread and read on the test thread, hence volatile.
         */
        static volatile CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The request is only recorded; the shadow runs no session and returns 1 as its
            // sequence id.
            repeating = request;
            return 1;
        }
    }

    /** Records what the SDK reports, in order. */
    static class Events implements SDKEventListener, PreviewEventListener, DecodeEventListener {
        /**
         * One string per callback, in arrival order. Link arrays go to a separate queue so they
         * can be asserted on their own.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final BlockingQueue<JSONArray> links = new LinkedBlockingQueue<>();

        /** The next event of that kind, the ones before it passed over. */
        String await(String kind) throws InterruptedException {
            // A 20-second silence yields "(none)", which also ends the loop, so a missing event
            // fails the assert instead of hanging the test.
            String event;
            do {
                event = next();
            } while (!event.startsWith(kind) && !event.equals("(none)"));
            return event;
        }

        /**
         * Returns "(none)" rather than null, so a missing event fails as a readable mismatch.
         */
        String next() throws InterruptedException {
            String event = queue.poll(20, TimeUnit.SECONDS);
            return event == null ? "(none)" : event;
        }

        @Override
        public void onResumeSDKFinished(ErrorInfo error, SDKInfo info) {
            queue.add("resumed " + error.getErrorCode());
        }

        @Override
        public void onResponseFromID(ErrorInfo error, JSONArray uriData) {
            queue.add("response " + error.getErrorCode());
            // Error responses carry no link data and add nothing to links, so links.take() follows
            // only successful responses.
            if (uriData != null) {
                links.add(uriData);
            }
        }

        @Override
        public void onStartPreviewFinished(ErrorInfo error) {
            queue.add("preview started " + error.getErrorCode());
        }

        @Override
        public void onStopPreviewFinished(ErrorInfo error) {
            queue.add("preview stopped " + error.getErrorCode());
        }

        @Override
        public void onStartDecodeFinished(ErrorInfo error) {
            queue.add("decode started " + error.getErrorCode());
        }

        @Override
        public void onStopDecodeFinished(ErrorInfo error, boolean auto) {
            // " auto" marks a stop the SDK made itself after a response, as opposed to one the
            // test requested.
            queue.add("decode stopped " + error.getErrorCode() + (auto ? " auto" : ""));
        }

        @Override
        public void onDecodeFinished(ErrorInfo error) {
            queue.add("decoded " + error.getErrorCode());
        }

        @Override
        public void onUpdateDecodeProgress(int progress) {
            queue.add("progress " + progress);
        }

        /**
         * Status changes are not recorded, so they cannot come between the events that tests
         * expect in order.
         */
        @Override
        public void onDecodeStatusChanged(ErrorInfo error, DecodeStatus status) {
        }
    }
}
