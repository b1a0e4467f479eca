package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

/**
 * Camera driver base class. This class controls selected camera specification.
 *
 * This class follows factory design pattern.
 * At now, this class supports following camera API.
 * 1. Camera1 API
 * 2. Camera2 API (Android 5.0 or later.)
 *
 */
public abstract class CameraControllerBase {
    private static final String logTag = "a";

    // Singleton Object
    private static CameraControllerBase currentDriver = null;

    // resource lock
    protected static final Object lock = new Object();
    /**
     * Camera Status for Camera2 class.
     */
    public static enum CameraState {
        Configured,
        ConfigureFailed,
        Closed
    }

    /**
     * Additional information retained by camera driver.
     */
    public static interface DriverHandle {
    }

    /**
     * Camera Status for Camera2 class.
     */
    public static enum CameraStatus2 {
        /** Camera session is not initialized. */
        NotInitialized,
        /** Preview is running. */
        Previewing,
        /** Decoding is running */
        Decoding,
        /** Both of preview and Decoding are running. */
        PreviewingAndDecoding,
        /** Decode for preparing AR process is running. */
        DecodingForInitialization,
        /** AR process is running. */
        ARProcessing
    }

    /**
     * It has captured image.
     */
    public class ImageFrame {
        /** Image data itself. */
        public byte[] data;
        /** Bytes of the Y plane. */
        public int yPlaneSize;
        /** Row stride of the Y plane. */
        public int yRowStride;
        /** Bytes of the U plane. */
        public int uPlaneSize;
        /** Row stride of the U and V planes. */
        public int uvRowStride;
        public int uvPixelStride;
        public int vPlaneSize;
        public int decodeIso;
    }

    /**
     * Error codes of camera driver.
     */
    public static enum ErrorCode {
        /** Success */
        OK("OK"),
        /** Can't access to camera with invalid permission. */
        CameraAccessNotPermitted("Camera access is not permitted. "),
        /** Can't access to camera with invalid camera id. */
        InvalidCameraSpecified("Invalid camera is specified. "),
        /** Can't access to camera with same time because camera driver is busy by another request. */
        OperatingOtherRequest("Operating other request now. "),
        /** Attempt to setup capture session fail. */
        FailToSetupCaptureSession("Fail to setup capture session. "),
        /** Attempt to setup capture session fail at Frame. */
        FailToSetupCaptureSessionFrame("Fail to setup capture session. "),
        /** Preview is already started. */
        PreviewAlreadyStarted("Preview is already started. "),
        /** Preview is already stopped. */
        PreviewAlreadyStopped("Preview is already stopped. "),
        /** LightID decoding is already started. */
        DecodeAlreadyStarted("Decode is already started. "),
        /** LightID decoding is already stopped. */
        DecodeAlreadyStopped("Decode is already stopped. "),
        /** AR process is already started. */
        ARAlreadyStarted("AR process is already started. "),
        /** AR process is already stopped. */
        ARAlreadyStopped("AR process is already stopped. "),
        /** Fail to get camera device resource. */
        FailToGetCameraDeviceResource("Fail to get camera device resource. "),
        /** Fail to get camera device resource at Frame. */
        FailToGetCameraDeviceResourceFrame("Fail to get camera device resource. "),
        /** No camera resource. */
        NoCameraResource("No camera resource. "),
        /** Attempt to configure capture session fail. */
        FailToConfigureCaptureSession("Fail to configure capture session. "),
        /** Attempt to configure capture session fail at Frame. */
        FailToConfigureCaptureSessionFrame("Fail to configure capture session. "),
        /** Wrong parameters are given. */
        WrongParameter("Given wrong parameter. "),
        /** Wrong parameters are given at Frame. */
        WrongParameterFrame("Given wrong parameter. "),
        /** Preview view is not available when preview is started. */
        PreviewViewIsNotAvailable("Preview view is not available. "),
        /** Runtime error is occurred in camera. */
        RuntimeErrorIsOccurred("Camera runtime error is occurred. "),
        UnsupportedARProcessAPI("Unsupported AR process API. "),
        /** Can't connect to network. */
        ConnectionErrorDownloadARConfigurationFile("Can't connect to network. "),
        NetworkErrorDownloadARConfigurationFile("Network error. "),
        ServerUnavailableDownloadARConfigurationFile("Server temporally unavailable. "),
        ServerErrorDownloadARConfigurationFile("Server error. "),
        FailedDownloadARConfigurationFile("Failed to get AR Contents. "),
        FailedGetARContentsURL("Failed to get AR Contents. "),
        /** Can't connect to network. */
        ConnectionErrorDownloadARContents("Can't connect to network. "),
        /** Network error. */
        NetworkErrorDownloadARContents("Network error. "),
        /** Server temporally unavailable. */
        ServerUnavailableDownloadARContents("Server temporally unavailable. "),
        /** Server error. */
        ServerErrorDownloadARContents("Server error. "),
        FailedDownloadARContents("Failed to get AR Contents. "),
        /** Can't unzip zip file. */
        FailedUnZipARContents("Failed to get AR Contents. "),
        FailedInvalidARContents("Failed to get AR Contents. "),
        FailedLoadMarkerConfigurationFile("Failed to load marker configuration. "),
        FailedLoadMarkerConfigurationNum("Failed to load marker configuration. "),
        FailedLoadMarkerConfigurationName("Failed to load marker configuration. "),
        FailedLoadMarkerConfigurationType("Failed to load marker configuration. "),
        FailedUnknownMarkerConfigurationType("Failed to load marker configuration. "),
        FailedLoadARModelConfigurationFile("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationNum("Failed to load AR model configuration. "),
        FailedInvalidARModelConfigurationNum("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationFileName("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationFilePath("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationTranslation("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationRotation("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationScale("Failed to load AR model configuration. "),
        FailedLoadARModelConfigurationMultiMovie("Failed to load AR model configuration. "),
        FailedUnSupportedModelType("Failed to load AR model Data. "),
        FailedLoadARModelFile("Failed to load AR model Data. "),
        FailedLoadMarkerDataFset3("Failed to load marker data. "),
        FailedLoadMarkerDataFset("Failed to load marker data. "),
        /** Camera parameters for AR estimation can't be loaded. */
        FailedLoadCameraParameters("Failed to load camera parameters. "),
        ARViewIsNotAvailable("AR view is not available. "),
        NotEnoughDeviceResource("Device doesn't have enough resource to execute AR now. "),

        UnknownError("Unknown error is occurred. ");

        private final String message;

        private ErrorCode(String message) {
            this.message = message;
        }

        /**
         * Status checks run in order and the first match wins. An OK status maps to the connection
         * error, and both unauthorized and other errors map to the server error.
         */
        public static ErrorCode fromDownloadErrorForConfig(WebServiceBase.ServiceException e) {
            ErrorCode errorCode;
            if (e.isOk()) {
                errorCode = CameraControllerBase.ErrorCode.ConnectionErrorDownloadARConfigurationFile;
            } else if (e.isGatewayError()) {
                errorCode = CameraControllerBase.ErrorCode.NetworkErrorDownloadARConfigurationFile;
            } else if (e.isServiceUnavailable()) {
                errorCode = CameraControllerBase.ErrorCode.ServerUnavailableDownloadARConfigurationFile;
            } else if (e.isUnauthorized()) {
                errorCode = CameraControllerBase.ErrorCode.ServerErrorDownloadARConfigurationFile;
            } else if (e.isOtherError()) {
                errorCode = ServerErrorDownloadARConfigurationFile;
            } else {
                errorCode = CameraControllerBase.ErrorCode.UnknownError;
            }
            return errorCode;
        }

        /**
         * Same order and mapping as for the configuration file, but producing the AR contents
         * codes.
         */
        public static ErrorCode fromDownloadErrorForContents(WebServiceBase.ServiceException e) {
            ErrorCode errorCode;
            if (e.isOk()) {
                errorCode = CameraControllerBase.ErrorCode.ConnectionErrorDownloadARContents;
            } else if (e.isGatewayError()) {
                errorCode = CameraControllerBase.ErrorCode.NetworkErrorDownloadARContents;
            } else if (e.isServiceUnavailable()) {
                errorCode = CameraControllerBase.ErrorCode.ServerUnavailableDownloadARContents;
            } else if (e.isUnauthorized()) {
                errorCode = CameraControllerBase.ErrorCode.ServerErrorDownloadARContents;
            } else if (e.isOtherError()) {
                errorCode = ServerErrorDownloadARContents;
            } else {
                errorCode = CameraControllerBase.ErrorCode.UnknownError;
            }
            return errorCode;
        }

        /**
         * The message is returned instead of the constant name. Several codes share the same text,
         * so use name() when the exact code matters.
         */
        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Camera status listener for preparing. It would be used when decode is started.
     */
    public static interface DecodeStateListener {
        /**
         * <p>This function will be called when decode is started.</p>
         * <p>It is called on the performing thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         */
        void onStartDecode(ErrorCode status);

        /**
         * <p>This function will be called when decode is stopped.</p>
         * <p>It is called on the stopping thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         */
        void onStopDecode(ErrorCode status);

    }

    /**
     * Image listener.
     */
    public static interface ImageListener {
        /**
         * <p>This function will be called when image is prepared.</p>
         * <p>It is called on the performing thread.</p>
         *
         * @param data ImageData
         */
        void onImageAvailable(ImageFrame data);
    }

    /**
     * Receives the timestamp of captured frames.
     */
    public static interface FrameTimestampListener {
        void onFrameTimestamp(long time);
    }


    /**
     * Camera status listener for preparing. It would be used when AR process is started.
     */
    public static interface ArStateListener {
        /**
         * <p>This function will be called when AR process is started.</p>
         * <p>It is called on the performing thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         */
        void onStartAr(ErrorCode status);

        /**
         * <p>This function will be called after calling stopAr.</p>
         * <p>It is called on the stopping thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         */
        void onStopAr(ErrorCode status);
    }

    /**
     * Camera status listener for preparing. It would be used when preview is started.
     */
    public static interface PreviewStateListener {
        /**
         * <p>This function will be called when preview is started.</p>
         * <p>It is called on the performing thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         * @param info resolution etc.
         */
        void onStartPreview(ErrorCode status, Map<String, String> info);

        /**
         * <p>This function will be called when preview is stopped.</p>
         * <p>It is called on the stopping thread.</p>
         *
         * @param status CameraControllerBase.ErrorCode
         */
        void onStopPreview(ErrorCode status);
    }

    protected Context appContext;
    /** on going flag. */
    protected boolean running;
    /** Camera Controller class state. this process is used to asynchronous call from client. */
    protected CameraStatus2 cameraStatus;
    protected TextureView previewView;
    protected Map<String, String> previewInfo = new HashMap<>();
    protected PreviewStateListener previewListener;
    protected DecodeStateListener decodeListener;
    protected ArStateListener arListener;
    protected ImageListener imageListener;
    protected ExecutorService executor;
    protected ExecutorService workerExecutor;
    /** semaphore manages status of started preview. */
    protected Semaphore semaphore;

    /**
     * Only appContext is set here. Every notify method reads semaphore, so a subclass must create
     * it before any of them runs.
     */
    protected CameraControllerBase(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Return camera orientation.
     *
     * @param context .
     * @param cameraId .
     *
     * @return camera orientation
     */
    protected static int getCameraOrientation(Context context, String cameraId) {
        // On API 21 and later this returns the raw sensor orientation with no display rotation
        // applied. Older devices get a value already adjusted for the current display rotation
        // and, for the front camera, for mirroring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getSensorOrientation(context, cameraId);
        } else {
            return getLegacyOrientation(context, cameraId);
        }
    }

    public abstract CameraStatus2 getCameraStatus() ;

    /**
     * Setter of this class.
     *
     * @param status .
     */
    public abstract void setCameraStatus(CameraStatus2 status);

    private static Map<Integer, List<String>> listCamera2Ids(Context context) {
        List<String> front = new ArrayList<>();
        List<String> back = new ArrayList<>();
        Map<Integer, List<String>> ids = new HashMap<>();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int[] allCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                List<Integer> capabilities = new ArrayList<>();
                for (int capability : allCapabilities) {
                    capabilities.add(capability);
                }
                // A camera is listed only if it reports every capability in requiredCapabilities.
                // Devices without manual sensor control therefore end up with empty lists.
                if (capabilities.containsAll(requiredCapabilities)) {
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Any facing other than front, including back and external lenses, is put in
                    // the back list.
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        front.add(id);
                    } else {
                        back.add(id);
                    }
                }
            }
        } catch (CameraAccessException e) {
            // Ids collected before the access failure are kept, so a partial list may be returned.
            Logger.logException(logTag, e);
        }

        // Both facing keys are always present, but their lists may be empty.
        ids.put(CameraCharacteristics.LENS_FACING_FRONT, front);
        ids.put(CameraCharacteristics.LENS_FACING_BACK, back);
        return ids;
    }

    /**
     * Camera2 listing accepts only cameras offering manual sensor control.
     */
    private static final List<Integer> requiredCapabilities = Arrays.asList(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);

    protected static Map<Integer, List<String>> listAvailableCameras(Context context, DecodeType type) {
        // The Camera2 listing is used only for LightID on API 21 and later. Every other case gets
        // the fixed Camera1 ids.
        if (type == DecodeType.LightID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return listCamera2Ids(context);
        }
        return listLegacyCameraIds(context);
    }

    private static int getSensorOrientation(Context context, String cameraId) {
        // -1 is returned when the characteristics cannot be read.
        int result = -1;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            result = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            Logger.logException(logTag, e);
        }
        return result;
    }

    /**
     * @param context .
     * @param type .
     *
     * @return .
     */
    static CameraControllerBase createDriver(Context context, DecodeType type) {
        try {
            Class<? extends CameraControllerBase> driverClass;
            // FrameID always gets the legacy driver, and every other decode type gets the standard
            // one.
            if (type.equals(DecodeType.FrameID)) {
                driverClass = Class.forName("com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.LegacyCameraDriver").asSubclass(CameraControllerBase.class);
            } else {
                driverClass = Class.forName("com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.StandardCameraDriver").asSubclass(CameraControllerBase.class);
            }
            // The driver class must declare a constructor taking only a Context. setAccessible
            // lets that constructor be non-public.
            Constructor constructor = driverClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            // Each call replaces the stored driver. The previous one is not released here.
            currentDriver = (CameraControllerBase) constructor.newInstance(context);
            return currentDriver;
        } catch (Exception e) {
            // Any failure while loading or building the driver is logged and rethrown as a plain
            // RuntimeException, without the original as its cause.
            Logger.logException(logTag, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    /**
     * Fixed camera ids for Camera1 API, keyed by lens facing.
     */
    private static Map<Integer, List<String>> listLegacyCameraIds(Context context) {
        List<String> front = new ArrayList<>();
        // No hardware is queried here. Each list holds the Camera1 facing constant as its id,
        // under the Camera2 facing keys, so callers look up both APIs with the same keys.
        front.add(String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT));
        List<String> back = new ArrayList<>();
        back.add(String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK));

        Map<Integer, List<String>> ids = new HashMap<>();
        ids.put(CameraCharacteristics.LENS_FACING_FRONT, front);
        ids.put(CameraCharacteristics.LENS_FACING_BACK, back);
        return ids;
    }

    private static int getLegacyOrientation(Context context, String cameraId) {
        // cameraId must be a decimal integer string on this path, or Integer.parseInt throws
        // NumberFormatException.
        int cameraIdInt = Integer.parseInt(cameraId);

        Camera.CameraInfo cmInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIdInt, cmInfo);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int rotation = d.getRotation();

        // degrees stays 0 for any rotation value outside the four Surface constants.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (cmInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor orientation 270 and display rotation 90 give (270 + 90)
            // % 360 = 0. The next step mirrors this to (360 - 0) % 360 = 0, and the outer modulo
            // keeps the result at 0 rather than 360.
            result = (cmInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative, because Java's % keeps
            // the sign of the dividend. Back camera example: orientation 90 and display rotation
            // 270 give (90 - 270 + 360) % 360 = 180.
            result = (cmInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * @param decodeListener DecodeStateListener.
     * @param listener ImageListener.
     * @param configuration DecodeConfiguration.
     */
    public abstract void startDecode(DecodeStateListener decodeListener,
                                     ImageListener listener,
                                     DecodeConfiguration configuration);

    /**
     * @param errorCode
     */
    protected void notifyStartDecodeFinished(ErrorCode errorCode) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStartDecodeFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus + ", "
                + "SemaphoreAvailablePermits:" + semaphore.availablePermits());
        // A permit is released only when none is available, so this call never raises the count
        // above one. The release comes before the callback, so the permit is already free while
        // the listener runs.
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (decodeListener != null) {
            decodeListener.onStartDecode(errorCode);
        }
    }

    /**
     * @param listIndex .
     * @param driverConfig .
     * @param decodeListener .
     * @param frameTimestampListener .
     */
    public abstract void startCamera(int listIndex,
                                     CameraSettings driverConfig,
                                     DecodeStateListener decodeListener,
                                     FrameTimestampListener frameTimestampListener);

    /**
     * @return true if a camera of this device can decode.
     */
    public abstract boolean isDecodeSupported();

    /**
     * @return true if the application holds the camera permission.
     */
    protected boolean hasCameraPermission() {
        String packageName = appContext.getPackageName();
        // Checks the grant recorded for this package rather than the calling process.
        return appContext.getPackageManager().checkPermission("android.permission.CAMERA", packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Override by subclass.
     */
    public abstract void stopAr();

    /**
     * @param errorCode
     */
    protected void notifyStopDecodeFinished(ErrorCode errorCode) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStopDecodeFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus + ", "
                + "SemaphoreAvailablePermits:" + semaphore.availablePermits());
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (decodeListener != null) {
            decodeListener.onStopDecode(errorCode);
        }
    }

    /**
     * Override by subclass.
     */
    public abstract void startAr(String targetName, ArStateListener listener);

    /**
     * @param errorCode
     */
    protected void notifyStartARFinished(ErrorCode errorCode) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStartARFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus);
        // AR notifications follow the same release rule as decode and preview.
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (arListener != null) {
            arListener.onStartAr(errorCode);
        }
    }

    /**
     * Override by subclass.
     */
    public abstract void stopCamera();

    /**
     * @param errorCode ErrorCode.
     */
    protected void notifyStopARFinished(ErrorCode errorCode) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStopARFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus);
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (arListener != null) {
            arListener.onStopAr(errorCode);
        }
    }

    /**
     * Override by subclass.
     */
    public abstract void startPreview(int listIndex,
                                      CameraSettings driverConfig,
                                      TextureView textureView, PreviewStateListener listener,
                                      DriverHandle handle);

    /**
     * @param errorCode ErrorCode.
     * @param info Map.
     */
    protected void notifyStartPreviewFinished(ErrorCode errorCode, Map<String, String> info) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStartPreviewFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus + ", "
                + "SemaphoreAvailablePermits:" + semaphore.availablePermits());
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (previewListener != null) {
            previewListener.onStartPreview(errorCode, info);
        }
    }

    /**
     * Override by subclass.
     */
    public abstract void stopDecode();

    /**
     * @param errorCode ErrorCode.
     */
    protected void notifyStopPreviewFinished(ErrorCode errorCode) {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "notifyStopPreviewFinished..." + "ErrorCode:" + errorCode + ", " + "CameraStatus:" + cameraStatus + ", "
                + "SemaphoreAvailablePermits:" + semaphore.availablePermits());
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
        if (previewListener != null) {
            previewListener.onStopPreview(errorCode);
        }
    }

    /**
     * @param iso ISO sensitivity for decoding.
     */
    public abstract void setDecodeIso(int iso);

    /**
     * clean .
     */
    public abstract void release();

    /**
     * @param e native result code.
     * @return The enum value corresponding to the result code.
     */
    public ErrorCode toErrorCode(int e) {
        // Non-negative codes mean success. Negative codes fall into three bands: -1 to -9998 go
        // through the first table, -9999 to -19998 through the second, and -19999 or lower count
        // as success. Any negative code not listed in its band becomes UnknownError. For example,
        // -9999 reaches the second table and yields UnknownError, while -20000 yields OK.
        if (e >= 0) {
            return ErrorCode.OK;
        }
        if (-9999 < e) {
            switch (e) {
                case -902:
                    return ErrorCode.FailedLoadCameraParameters;
                case -704:
                    return ErrorCode.FailedLoadMarkerDataFset;
                case -701:
                    return ErrorCode.FailedLoadMarkerDataFset3;
                case -108:
                    return ErrorCode.FailedUnknownMarkerConfigurationType;
                case -513:
                    return ErrorCode.FailedUnSupportedModelType;
                case -512:
                    return ErrorCode.FailedLoadARModelFile;
                case -511:
                    return ErrorCode.FailedLoadARModelConfigurationMultiMovie;
                case -510:
                    return ErrorCode.FailedLoadARModelConfigurationScale;
                case -509:
                    return ErrorCode.FailedLoadARModelConfigurationRotation;
                case -508:
                    return ErrorCode.FailedLoadARModelConfigurationTranslation;
                case -507:
                    return ErrorCode.FailedLoadARModelConfigurationFilePath;
                case -506:
                    return ErrorCode.FailedLoadARModelConfigurationFileName;
                case -504:
                    return ErrorCode.FailedInvalidARModelConfigurationNum;
                case -503:
                    return ErrorCode.FailedLoadARModelConfigurationNum;
                case -502:
                    return ErrorCode.FailedLoadARModelConfigurationFile;
                case -106:
                    return ErrorCode.FailedLoadMarkerConfigurationType;
                case -105:
                    return ErrorCode.FailedLoadMarkerConfigurationName;
                case -104:
                    return ErrorCode.FailedLoadMarkerConfigurationNum;
                case -103:
                    return ErrorCode.FailedLoadMarkerConfigurationFile;
                default:
                    return ErrorCode.UnknownError;
            }
        } else if (-19999 >= e) {
            // codes at or below -19999 are not treated as errors
            return ErrorCode.OK;
        } else {
            switch (e) {
                case -11008:
                    return ErrorCode.FailedInvalidARContents;
                case -11006:
                    return ErrorCode.FailedUnZipARContents;
                case -11005:
                    return ErrorCode.FailedDownloadARContents;
                case -11003:
                    return ErrorCode.FailedGetARContentsURL;
                case -11002:
                    return ErrorCode.FailedDownloadARConfigurationFile;
                default:
                    return ErrorCode.UnknownError;
            }
        }
    }
}
