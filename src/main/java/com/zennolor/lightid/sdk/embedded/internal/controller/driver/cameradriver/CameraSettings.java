package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CameraSettings is class for setting of OpenCamera.
 */
public abstract class CameraSettings {
    /**
     * Subclass constructors fill these fields. A key that is never read leaves its field at the
     * Java default: null, 0 or false.
     */
    protected String model;
    protected String primaryCameraId;

    protected int frameWidth;
    protected int frameHeight;
    protected int frameRate;

    /**
     * Held as long, but JsonCameraSettings reads it with getInt, so the value always fits in int.
     */
    protected long previewShutterSpeed;
    protected int previewIso;
    protected int previewFrameRate;

    protected long decodeShutterSpeed;
    protected int decodeIso;
    protected int decodeFrameRate;

    protected boolean fullWidthScope;
    protected int waitTimeMsAfterCameraStop;

    protected String captureMethod;
    protected String encryptParams;

    /**
     * Create CameraSettings instance based on Devices's json file.
     *
     * @param deviceSettings Devices's json file
     * @param cameraFacing Camera facing
     * @return CameraSettings instance
     */
    public static CameraSettings create(JSONObject deviceSettings, int cameraFacing) throws JSONException {
        // Always returns a JsonCameraSettings. A cameraFacing of 1 reads the "BACK" section, and
        // any other value reads "FRONT".
        return new JsonCameraSettings(deviceSettings, cameraFacing);
    }

    public String getCaptureMethod() {
        return captureMethod;
    }

    public int getDecodeIso() {
        return decodeIso;
    }

    public long getDecodeShutterSpeed() {
        return decodeShutterSpeed;
    }

    public int getDecodeFrameRate() {
        return decodeFrameRate;
    }

    public String getEncryptParams() {
        return encryptParams;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    /**
     * Get Model name
     *
     * @return model name
     */
    public String getModel() {
        return model;
    }

    public int getPreviewIso() {
        return previewIso;
    }

    public long getPreviewShutterSpeed() {
        return previewShutterSpeed;
    }

    public int getPreviewFrameRate() {
        return previewFrameRate;
    }

    /**
     * Get Primary Camera Id
     *
     * @return Primary Camera Id
     */
    public String getPrimaryCameraId() {
        // Null unless the selected section has PRIMARY_CAMERA_ID.
        return primaryCameraId;
    }

    public int getWaitTimeMsAfterCameraStop() {
        return waitTimeMsAfterCameraStop;
    }

    /**
     * Check whether the full width scope is used
     *
     * @return Whether the full width scope is used.
     */
    public boolean isFullWidthScope() {
        return fullWidthScope;
    }
}
