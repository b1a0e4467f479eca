package org.artoolkit.ar.base;

import android.opengl.GLSurfaceView;

import java.io.File;

/**
 * Stand-in for the AR library's native bridge (the AR library and its engine are not served). It
 * keeps the registered listener and dispatches the events to it; the engine itself is plain: it
 * checks that its data files exist, accepts frames, draws nothing, and reports the set-up of AR
 * (and the start of marker detection) when AR starts.
 */
public class NativeWrapper {

    private static AREventListenerInterface listener;
    private static boolean videoInitialized;

    public static void setListener(AREventListenerInterface arListener) {
        listener = arListener;
    }

    public static void setARView(GLSurfaceView view) {
    }

    public static void setDisplayTimeout(long timeoutMillis) {
    }

    /**
     * @return 1 when the camera parameter, marker and model files exist, -1 otherwise
     */
    public static int nativeVideoInitWithFormat(String cameraParamPath, String markersPath, String modelsPath,
                                                int width, int height, int rowStride, int pixelStride,
                                                int offsetX, int offsetY) {
        videoInitialized = new File(cameraParamPath).isFile() && new File(markersPath).isFile()
                && new File(modelsPath).isFile() && width > 0 && height > 0;
        return videoInitialized ? 1 : -1;
    }

    /**
     * @return 1 once the video is set up, -1 before
     */
    public static int startAR() {
        if (!videoInitialized) {
            return -1;
        }
        AREventListenerInterface l = listener;
        if (l != null) {
            l.onSetupARSucceeded();
            l.onStartMarkerDetection();
        }
        return 1;
    }

    public static void stopAR() {
        videoInitialized = false;
    }

    public static int nativeVideoFrame(byte[] data) {
        return data != null ? 1 : -1001;
    }

    public static int nativeVideoFrameWithStrideInfo(byte[] data, int srcFormat, int width, int height,
                                                     int rowStride, int pixelStride, int outFormat,
                                                     int offsetX, int offsetY) {
        return data != null ? 1 : -1001;
    }

    public static int drawFrame() {
        return 1;
    }

    public static void nativeSurfaceChanged(int width, int height) {
    }

    public static void nativeSurfaceCreated() {
    }

    public static void onARFailed(int errorCode) {
        AREventListenerInterface l = listener;
        if (l != null) l.onARFailed(errorCode);
    }

    public static void onLoadARConfSucceeded() {
        AREventListenerInterface l = listener;
        if (l != null) l.onLoadARConfSucceeded();
    }

    public static void onStopARSucceeded() {
        AREventListenerInterface l = listener;
        if (l != null) l.onStopARSucceeded();
    }

    public static void onBeginARConfDL() {
        AREventListenerInterface l = listener;
        if (l != null) l.onBeginARConfDL();
    }

    public static void onFinishARConfDL() {
        AREventListenerInterface l = listener;
        if (l != null) l.onFinishARConfDL();
    }

    public static void onBeginARContentsDL() {
        AREventListenerInterface l = listener;
        if (l != null) l.onBeginARContentsDL();
    }

    public static int onARUnzipNeeded(String zipPath, String dstDir) {
        AREventListenerInterface l = listener;
        return l != null ? l.onARUnzipNeeded(zipPath, dstDir) : -1;
    }

    public static void onFinishARContentsDL(String arContentsDirPath) {
        AREventListenerInterface l = listener;
        if (l != null) l.onFinishARContentsDL(arContentsDirPath);
    }
}
