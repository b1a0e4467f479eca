package com.zennolor.lightid.sdk.embedded.internal.controller.ar;

import android.graphics.ImageFormat;

/**
 * The AR engine calls the camera driver makes, over ArWrapper. AR runs on the preview frames
 * (YUV_420_888), which are handed on with their Y row stride and UV pixel stride.
 */
public class ArEngine {

    /**
     * Sets the frame parameters of the preview frames AR reads. The decode frame size and the
     * sensor orientation play no part in AR.
     */
    public static void initialize(int previewWidth, int previewHeight, int frameWidth, int frameHeight, int orientation) {
        ArWrapper.setFrameParams(previewWidth, previewHeight, previewWidth, 1, 0);
    }

    /**
     * Sets up the AR engine for the contents at this URL: 1 on success, a negative code otherwise.
     */
    public static int resolveMode(String url) {
        return ArWrapper.initialize(url);
    }

    /**
     * Starts AR once it is set up: 1 on success, a negative code otherwise.
     */
    public static int getDefaultMode() {
        return ArWrapper.startAr();
    }

    public static boolean isEnabled() {
        return ArWrapper.isRunning();
    }

    /**
     * Passes one preview frame, its planes Y, U and V one after another, to the engine.
     */
    public static void processFrame(byte[] data, int width, int height, int ySize, int uSize, int vSize,
                                    int yRowStride, int uvRowStride, int uvPixelStride) {
        ArWrapper.sendVideoFrame(data, ImageFormat.YUV_420_888, width, height, yRowStride, uvPixelStride,
                ImageFormat.NV21, 0, 0);
    }

    public static void stopProcessing() {
        ArWrapper.stop();
    }

    /**
     * Stops AR, if it runs, before the camera closes.
     */
    public static void release() {
        if (ArWrapper.isRunning()) {
            ArWrapper.stop();
        }
    }
}
