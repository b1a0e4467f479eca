package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonCameraSettings is class for setting of OpenCamera. Setting value is based on json file.
 */
public final class JsonCameraSettings extends CameraSettings {
    private static final String TAG = JsonCameraSettings.class.getSimpleName();

    /**
     * Constructor
     *
     * @param deviceSettings Devices's json file
     * @param cameraFacing Camera facing
     */
    public JsonCameraSettings(JSONObject deviceSettings, int cameraFacing) throws JSONException {
        // A JSONException (a missing or mistyped key) is logged and passed on to the caller, so
        // no settings with zero frame size or rate are handed out.
        try {
            // Required keys are read to validate the format, even where the value is not kept
            deviceSettings.getString("FORMAT_VERSION");
            String keyName = (cameraFacing == 1) ? "BACK" : "FRONT";
            JSONObject settings = deviceSettings.getJSONObject(keyName);

            model = settings.getString("MODEL");
            if (settings.has("DEVICE_ID")) {
                // Parsed as hexadecimal only to check the format. A non-hex value throws
                // NumberFormatException, which this catch does not handle and which leaves the
                // constructor.
                Integer.parseInt(settings.getString("DEVICE_ID"), 16);
            }
            if (settings.has("PRIMARY_CAMERA_ID")) {
                primaryCameraId = settings.getString("PRIMARY_CAMERA_ID");
            }

            // Read only to require the key. The value is not stored.
            settings.getInt("CAMERA_LENS_FACING");
            frameWidth = settings.getInt("FRAME_WIDTH");
            frameHeight = settings.getInt("FRAME_HEIGHT");
            frameRate = settings.getInt("FRAME_RATE");

            // Read with getInt, so a value outside int range fails here even though the field is
            // long.
            previewShutterSpeed = settings.getInt("PREVIEW_SS");
            previewIso = settings.getInt("PREVIEW_ISO");
            previewFrameRate = settings.getInt("PREVIEW_FRAME_RATE");

            decodeShutterSpeed = settings.getInt("DECODE_SS");
            decodeIso = settings.getInt("DECODE_ISO");
            decodeFrameRate = settings.getInt("DECODE_FRAME_RATE");

            // Optional key. When it is absent the value is false.
            if (settings.has("FULL_WIDTH_SCOPE")) {
                fullWidthScope = settings.getBoolean("FULL_WIDTH_SCOPE");
            } else {
                fullWidthScope = false;
            }

            waitTimeMsAfterCameraStop = settings.getInt("WAIT_TIME_MS_AFTER_CAMERA_STOP");
            captureMethod = settings.getString("CAPTURE_METHOD");
            encryptParams = settings.getString("ENCRYPT_PARAMS");
        } catch (JSONException je) {
            Logger.logException(TAG, je);
            throw je;
        }
    }
}
