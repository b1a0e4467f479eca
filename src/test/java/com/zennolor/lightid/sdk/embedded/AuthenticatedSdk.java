package com.zennolor.lightid.sdk.embedded;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Range;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import stubs.platform.PlatformServiceStub;

/**
 * Test fixture: the state a passed licence check leaves behind, put in place by test code only.
 * The SDK's own check stays in force (the placeholder credentials are refused, and the host's
 * device check stops the resume thread); this fixture builds the authenticator the check would
 * have made (session settings of a licence pointing at the platform-service stand-in, state
 * Active) and hands it to the resume the SDK started, after the calibration the resume runs.
 * Build it before the SDKManager: it gives the test a database of its own.
 */
public final class AuthenticatedSdk {
    public static final String SERVICE_ID = "SVC-TA00032";
    /** Licence key A (hex) and the IV the native stand-in gives for it. */
    public static final String KEY_A = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    public static final String IV_A = "00000000000000000000000000000000";
    /** Key and IV of the decoder stand-in (IDCoreModuleDriver.ngetHKI). */
    private static final CryptoUtils.CipherKeys DECODER_KEYS = new CryptoUtils.CipherKeys(
            "00000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000");

    public final PlatformServiceStub service;
    public final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;

    public AuthenticatedSdk() throws Exception {
        this(null);
    }

    /** @param moreIds IDs and their links served besides those of the stand-in's data file */
    public AuthenticatedSdk(JSONObject moreIds) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Path data = Paths.get(System.getProperty("basedir", "."), "stubs", "server", "data.json");
        if (moreIds != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
            for (Iterator<String> ids = moreIds.keys(); ids.hasNext(); ) {
                String id = ids.next();
                json.getJSONObject("ids").put(id, moreIds.get(id));
            }
            data = Files.write(Files.createTempFile("data", ".json"), json.toString().getBytes(StandardCharsets.UTF_8));
            data.toFile().deleteOnExit();
        }
        service = new PlatformServiceStub(data, KEY_A, IV_A);
        service.start();
        // The helper is a singleton; each test gets its own database.
        ReflectionHelpers.setStaticField(SdkDatabaseHelper.class, "instance", null);
        dbHelper = SdkDatabaseHelper.getInstance(app);
        authenticator = Authenticator.create(dbHelper, SDKMode.Online);
        authenticator.createSession(new JSONObject().put("osType", 1).put("serviceID", SERVICE_ID)
                .put("licenseKey", "LK-TEST").put("encryptKeyA", KEY_A).put("encryptIVB", IV_A)
                .put("encryptKeyB", KEY_A).put("lidpfUrl", service.baseUrl()).toString());
        authenticator.token = "AK-TEST";
        authenticator.frameIds.add(DecodeType.LightID.getValue());
        authenticator.state = Authenticator.State.Active;

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera(app, "0", 90);
    }

    /** A back camera with manual sensor control, as the devices the SDK supports have. */
    public static void addBackCamera(Context context, String id, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Camera parameters of this device (1280x720, decode only), ENCRYPT_PARAMS opened by the decoder stand-in. */
    public static JSONObject cameraParameters(String primaryCameraId) throws Exception {
        return new JSONObject().put("FORMAT_VERSION", "1.5").put("BACK", new JSONObject()
                .put("MODEL", Build.MODEL).put("PRIMARY_CAMERA_ID", primaryCameraId).put("CAMERA_LENS_FACING", 1)
                .put("FRAME_WIDTH", 1280).put("FRAME_HEIGHT", 720).put("FRAME_RATE", 30)
                .put("PREVIEW_SS", 100).put("PREVIEW_ISO", 100).put("PREVIEW_FRAME_RATE", 1)
                .put("DECODE_SS", 8000).put("DECODE_ISO", 400).put("DECODE_FRAME_RATE", 1)
                .put("WAIT_TIME_MS_AFTER_CAMERA_STOP", 0).put("CAPTURE_METHOD", "REPEATING_REQUEST")
                .put("ENCRYPT_PARAMS", CryptoUtils.encrypt(DECODER_KEYS, "decoder parameters of the test device")));
    }

    /** Stores a fresh calibration (camera parameters and skew) for this OS version. */
    public void storeCalibration() throws Exception {
        storeCalibration("0");
    }

    public void storeCalibration(String primaryCameraId) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            new CalibrationStore(db).saveCameraParameter(Build.VERSION.RELEASE, cameraParameters(primaryCameraId), false, 16000L);
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransactionQuietly(db);
        }
    }

    /**
     * Completes the resume that resumeSDKAsync started, as the initializer does once the licence
     * check passed: the calibration runs, then the result goes to the SDK's resume callback.
     */
    public void completeResume(SDKManager sdk, Activity activity) throws Exception {
        CompletableFuture<Calibrator.CalibrationResult> result = new CompletableFuture<>();
        Calibrator.create(authenticator, dbHelper, SDKMode.Online).calibrate(activity, result::complete);
        Calibrator.CalibrationResult calibration = result.get(10, TimeUnit.SECONDS);
        Object initializer = ReflectionHelpers.getField(sdk, "resumeTask");
        SdkInitializer.InitCallback callback = ReflectionHelpers.getField(initializer, "callback");
        if (Calibrator.CalibrationResult.OK.equals(calibration)) {
            callback.onResult(ErrorInfos.noError, authenticator, SupportStatus.Supported, DecodeType.LightID);
        } else {
            callback.onResult(ErrorInfos.fromAuthResult(Authenticator.AuthResult.UnsupportedDeviceError),
                    null, SupportStatus.Unsupported, DecodeType.None);
        }
    }

    /**
     * Hands the camera driver's decode listener (the scanner, while decoding) one 1280x720 YUV
     * frame as the driver copies camera images, its Y rows carrying the packet (0xA5, length,
     * offset, count, ID bytes, sum) over and over, one bit a row.
     */
    public static void sendFrame(SDKManager sdk, int length, int offset, int... bytes) {
        sendFrameOnRows(sdk, 0, 720, length, offset, bytes);
    }

    /** The same, the packet only on rows from firstRow to endRow (exclusive), the others dark. */
    public static void sendFrameOnRows(SDKManager sdk, int firstRow, int endRow, int length, int offset, int... bytes) {
        int[] packet = new int[bytes.length + 5];
        packet[0] = 0xA5;
        packet[1] = length;
        packet[2] = offset;
        packet[3] = bytes.length;
        int sum = length + offset + bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            packet[4 + i] = bytes[i];
            sum += bytes[i];
        }
        packet[packet.length - 1] = sum & 0xFF;
        int width = 1280;
        int height = 720;
        byte[] data = new byte[width * height * 3 / 2];
        for (int row = firstRow; row < endRow; row++) {
            int bit = (row - firstRow) % (8 * packet.length);
            if ((packet[bit / 8] >> (7 - bit % 8) & 1) != 0) {
                Arrays.fill(data, row * width, (row + 1) * width, (byte) 255);
            }
        }
        CameraControllerBase driver = ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "cameraController"), "cameraController");
        CameraControllerBase.ImageFrame frame = driver.new ImageFrame();
        frame.data = data;
        frame.yPlaneSize = width * height;
        frame.yRowStride = width;
        frame.uPlaneSize = width * height / 4;
        frame.uvRowStride = width / 2;
        frame.uvPixelStride = 1;
        frame.vPlaneSize = width * height / 4;
        frame.decodeIso = 400;
        CameraControllerBase.ImageListener listener = ReflectionHelpers.getField(driver, "imageListener");
        listener.onImageAvailable(frame);
    }

    public void stop() {
        service.stop();
    }
}
