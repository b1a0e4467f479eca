/*
 * Maps the result values reported by authentication, calibration, the camera controller and
 * data-flow conversion to ErrorInfo objects, each pairing a code string with a message, and holds
 * shared constants for checks that have no result enum. Static blocks build the lookup maps once,
 * during class initialization, and the from... methods only read them afterwards. Each lookup
 * falls back to an UnknownError entry when the given value has no entry of its own. Several maps
 * reuse constants declared above them, so the textual order of fields and static blocks matters.
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.Authenticator.AuthResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static. The class is package-private, so only code in this package can resolve
 * results through it.
 */
class ErrorInfos {
    /**
     * Shared by two maps: AuthResult.UnsupportedDeviceError and
     * CalibrationResult.RequiredCalibration both resolve to this one instance, so both report
     * LID-30067201. It must stay above the static blocks that put it into those maps, because
     * static fields and blocks run in textual order and a later declaration would still be null
     * when the maps are filled.
     */
    private static final ErrorInfo unsupportedDevice = new ErrorInfo("LID-30067201", "SDK doesn't support this device.");

    // General
    public static final ErrorInfo noError = new ErrorInfo("LID-00000000", "");
    public static final ErrorInfo sdkUnavailable = new ErrorInfo("LID-30067000", "SDK is unavailable.");
    /**
     * Separate from the per-map unknown entries: this one ends in 099, while the maps use
     * LID-30067199 (authentication), LID-30067299 (calibration) and LID-30017399 (camera and
     * conversion). A caller that picks this constant therefore reports a different code from one
     * that uses a lookup.
     */
    public static final ErrorInfo unknownError = new ErrorInfo("LID-30067099", "Unknown error.");

    /**
     * Has the same message as cameraOperatingOtherRequest but a different code. The camera map
     * uses the camera constant for ErrorCode.OperatingOtherRequest, not this one.
     */
    public static final ErrorInfo operatingOtherRequest = new ErrorInfo("LID-30017001", "Operating other request now.");
    public static final ErrorInfo sdkAlreadyInitialized = new ErrorInfo("LID-30017002", "SDK is already initialized.");
    /**
     * These constants are in no map. Callers return them directly; SdkInitializer returns
     * androidVersionTooOld, rootedDeviceOrUsbDebugging, noPermission and unsupportedCameraApi from
     * its device and permission checks.
     */
    public static final ErrorInfo rootedDeviceOrUsbDebugging = new ErrorInfo("LID-30067003", "Don't use SDK on rooted device or USB debugging mode.");
    public static final ErrorInfo androidVersionTooOld = new ErrorInfo("LID-30067004", "Android Version of this devices is older than required.");
    public static final ErrorInfo noPermission = new ErrorInfo("LID-30067005", "No permission.");
    public static final ErrorInfo unsupportedCameraApi = new ErrorInfo("LID-30067006", "Unsupported camera API.");
    /**
     * Also reused by the camera map for UnsupportedARProcessAPI, so it must stay above the camera
     * static block.
     */
    public static final ErrorInfo unsupportedArProcessApi = new ErrorInfo("LID-30017015", "Unsupported AR process API.");

    //Authenticator
    private static final Map<AuthResult, ErrorInfo> authenticatorErrors;

    /**
     * A result with no entry, including null, falls back to the UnknownError entry. This works
     * because HashMap.containsKey(null) is false when no null key was put. For example,
     * ConnectionError yields LID-30027103, and a result missing from the map yields LID-30067199.
     */
    static ErrorInfo fromAuthResult(AuthResult result) {
        return authenticatorErrors.containsKey(result) ?
                authenticatorErrors.get(result) :
                authenticatorErrors.get(AuthResult.UnknownError);
    }

    /**
     * Builds a fresh HashMap keyed by AuthResult; a second put for the same key would replace the
     * first. The UnknownError entry must remain, because fromAuthResult uses it as its fallback.
     */
    private static Map<AuthResult, ErrorInfo> buildAuthenticatorErrors() {
        final Map<AuthResult, ErrorInfo> map = new HashMap<AuthResult, ErrorInfo>();
        map.put(AuthResult.OK, ErrorInfos.noError);
        map.put(AuthResult.InvalidSDKLicense, new ErrorInfo("LID-30067101", "Invalid SDK license."));
        map.put(AuthResult.ActivateError, new ErrorInfo("LID-30067102", "SDK license is not activated."));
        map.put(AuthResult.UnsupportedDeviceError, unsupportedDevice);
        // The *SdkUpdateInfo entries below repeat these four messages with their own codes
        // (LID-30027103 here against LID-30027113 for ConnectionErrorSdkUpdateInfo). Only the code
        // tells the two groups apart.
        map.put(AuthResult.ConnectionError, new ErrorInfo("LID-30027103", "Can't connect to network."));
        map.put(AuthResult.NetworkError, new ErrorInfo("LID-30027104", "Network error."));
        map.put(AuthResult.ServerUnavailable, new ErrorInfo("LID-30047105", "Server temporally unavailable."));
        map.put(AuthResult.ServerError, new ErrorInfo("LID-30057106", "Server error."));
        //update
        map.put(AuthResult.ConnectionErrorSdkUpdateInfo, new ErrorInfo("LID-30027113", "Can't connect to network."));
        map.put(AuthResult.NetworkErrorSdkUpdateInfo, new ErrorInfo("LID-30027114", "Network error."));
        map.put(AuthResult.ServerUnavailableSdkUpdateInfo, new ErrorInfo("LID-30047115", "Server temporally unavailable."));
        map.put(AuthResult.ServerErrorSdkUpdateInfo, new ErrorInfo("LID-30057116", "Server error."));
        //cooperation
        map.put(AuthResult.InvalidCooperationServiceID, new ErrorInfo("LID-30077107", "Invalid cooperation service ID."));
        map.put(AuthResult.InvalidCooperationSDKLicense, new ErrorInfo("LID-30077108", "Cooperation SDK license is invalid."));
        map.put(AuthResult.ExpiredCooperationService, new ErrorInfo("LID-30077109", "Cooperation SDK license is expired."));
        // Unlike every other entry in these maps, this message is written in Japanese.
        map.put(AuthResult.InvalidApplicationType, new ErrorInfo("LID-30077110", "起動方法とアプリケーション種別が不一致"));
        map.put(AuthResult.ExpiredError, new ErrorInfo("LID-30067111", "SDK license is expired."));
        map.put(AuthResult.NoAgreement, new ErrorInfo("LID-30067112", "Not agree SDK agreement."));
        // The fallback entry read by fromAuthResult. Without it, unmapped results would come back
        // as null.
        map.put(AuthResult.UnknownError, new ErrorInfo("LID-30067199", "Unknown error is occurred."));
        return map;
    }

    static {
        // Runs after the field initializers above it, so noError and unsupportedDevice are already
        // set when the map stores references to them.
        authenticatorErrors = buildAuthenticatorErrors();
    }

    //Calibrator
    private static Map<Calibrator.CalibrationResult, ErrorInfo> buildSupportErrors() {
        final Map<Calibrator.CalibrationResult, ErrorInfo> map = new HashMap<Calibrator.CalibrationResult, ErrorInfo>();
        map.put(Calibrator.CalibrationResult.OK, ErrorInfos.noError);
        map.put(Calibrator.CalibrationResult.RequiredCalibration, unsupportedDevice);
        map.put(Calibrator.CalibrationResult.FailToGetSkew, new ErrorInfo("LID-30067202", "Fail to get parameter."));
        map.put(Calibrator.CalibrationResult.ExpiredError, new ErrorInfo("LID-30067203", "SDK license is expired."));
        map.put(Calibrator.CalibrationResult.UnknownError, new ErrorInfo("LID-30067299", "Unknown error is occurred."));
        return map;
    }

    // The built map is not stored
    static {
        buildSupportErrors();
    }

    //Camera Controller
    public static final ErrorInfo cameraOperatingOtherRequest = new ErrorInfo("LID-30017301", "Operating other request now.");
    /**
     * nowCalibrating, noCameraParameter, previewStopError, previewStopDuplicate and nowDecoding
     * are never put into the camera map, so fromCameraResult never returns them.
     */
    public static final ErrorInfo nowCalibrating = new ErrorInfo("LID-30010007", "Now calibrating.");
    public static final ErrorInfo noCameraParameter = new ErrorInfo("LID-30017008", "No camera parameter.");
    public static final ErrorInfo previewAlreadyStarted = new ErrorInfo("LID-30017009", "Previewing is already started.");
    public static final ErrorInfo previewAlreadyStopped = new ErrorInfo("LID-30017010", "Preview is already stopped.");
    public static final ErrorInfo decodingAlreadyStarted = new ErrorInfo("LID-30017011", "Decoding is already started.");
    public static final ErrorInfo previewStopError = new ErrorInfo("LID-30017013", "Preview is already stopped.");
    public static final ErrorInfo arProcessAlreadyStarted = new ErrorInfo("LID-30017016", "AR process is already started.");
    public static final ErrorInfo arProcessAlreadyStopped = new ErrorInfo("LID-30017017", "AR process is already stopped.");

    public static final ErrorInfo decodingAlreadyStopped = new ErrorInfo("LID-30017012","Decoding is already stopped.");
    public static final ErrorInfo previewStopDuplicate = new ErrorInfo("LID-30017013", "Preview is already stopped.");
    public static final ErrorInfo nowDecoding = new ErrorInfo("LID-30017014", "Now decoding.");

    private static final Map<CameraControllerBase.ErrorCode, ErrorInfo> cameraErrors;

    /**
     * Unmapped codes, including null, fall back to the conversion map's UnknownError entry, not
     * the camera map's. Both entries carry LID-30017399 and the same message, so callers see the
     * same code either way. convertErrors is assigned in a later static block, but class
     * initialization completes before any call to this method can run.
     */
    static ErrorInfo fromCameraResult(CameraControllerBase.ErrorCode result) {
        return cameraErrors.containsKey(result) ?
                cameraErrors.get(result) :
                convertErrors.get(DataFlowController.ConvertStatus.UnknownError);
    }

    /**
     * Each ErrorCode put here gets one entry. The ...Frame variants below reuse the messages of
     * their plain counterparts with codes LID-30017348 to LID-30017351, so only the code
     * distinguishes them.
     */
    private static Map<CameraControllerBase.ErrorCode, ErrorInfo> buildCameraErrors() {
        final Map<CameraControllerBase.ErrorCode, ErrorInfo> map =
                new HashMap<CameraControllerBase.ErrorCode, ErrorInfo>();
        map.put(CameraControllerBase.ErrorCode.OK, ErrorInfos.noError);
        map.put(CameraControllerBase.ErrorCode.OperatingOtherRequest, ErrorInfos.cameraOperatingOtherRequest);
        map.put(CameraControllerBase.ErrorCode.CameraAccessNotPermitted, new ErrorInfo("LID-30017302", "Camera access is not permitted."));
        map.put(CameraControllerBase.ErrorCode.FailToSetupCaptureSession, new ErrorInfo("LID-30017303", "Fail to setup capture session."));
        map.put(CameraControllerBase.ErrorCode.FailToGetCameraDeviceResource, new ErrorInfo("LID-30017304", "Fail to get camera device resource."));
        map.put(CameraControllerBase.ErrorCode.FailToConfigureCaptureSession, new ErrorInfo("LID-30017305", "Fail to configure capture session."));
        map.put(CameraControllerBase.ErrorCode.WrongParameter, new ErrorInfo("LID-30017306", "Given wrong parameter."));

        map.put(CameraControllerBase.ErrorCode.FailToSetupCaptureSessionFrame, new ErrorInfo("LID-30017348", "Fail to setup capture session."));
        map.put(CameraControllerBase.ErrorCode.FailToGetCameraDeviceResourceFrame, new ErrorInfo("LID-30017349", "Fail to get camera device resource."));
        map.put(CameraControllerBase.ErrorCode.FailToConfigureCaptureSessionFrame, new ErrorInfo("LID-30017350", "Fail to configure capture session."));
        map.put(CameraControllerBase.ErrorCode.WrongParameterFrame, new ErrorInfo("LID-30017351", "Given wrong parameter."));

        // These entries, together with OperatingOtherRequest, PreviewAlreadyStarted,
        // PreviewAlreadyStopped and UnsupportedARProcessAPI, store the public constants
        // themselves. A lookup therefore returns the very instance a caller could name directly.
        map.put(CameraControllerBase.ErrorCode.ARAlreadyStarted, ErrorInfos.arProcessAlreadyStarted);
        map.put(CameraControllerBase.ErrorCode.ARAlreadyStopped, ErrorInfos.arProcessAlreadyStopped);
        map.put(CameraControllerBase.ErrorCode.DecodeAlreadyStarted, ErrorInfos.decodingAlreadyStarted);
        map.put(CameraControllerBase.ErrorCode.DecodeAlreadyStopped, ErrorInfos.decodingAlreadyStopped);
        map.put(CameraControllerBase.ErrorCode.NoCameraResource, new ErrorInfo("LID-30067307",
                "No camera resource."));
        map.put(CameraControllerBase.ErrorCode.PreviewViewIsNotAvailable, new ErrorInfo("LID-30017314",
                "Preview view is not available."));
        map.put(CameraControllerBase.ErrorCode.PreviewAlreadyStarted, ErrorInfos.previewAlreadyStarted);

        map.put(CameraControllerBase.ErrorCode.PreviewAlreadyStopped, ErrorInfos.previewAlreadyStopped);
        map.put(CameraControllerBase.ErrorCode.UnsupportedARProcessAPI, ErrorInfos.unsupportedArProcessApi);
        // The download failures form two groups, AR configuration file and AR contents. Each group
        // has connection, network, server-unavailable and server-error variants that share
        // messages with the authentication map but hold their own codes.
        map.put(CameraControllerBase.ErrorCode.ConnectionErrorDownloadARConfigurationFile, new ErrorInfo("LID-30027315", "Can't connect to network."));
        map.put(CameraControllerBase.ErrorCode.NetworkErrorDownloadARConfigurationFile, new ErrorInfo("LID-30027316", "Network error."));
        map.put(CameraControllerBase.ErrorCode.ServerUnavailableDownloadARConfigurationFile, new ErrorInfo("LID-30047317", "Server temporally unavailable."));
        map.put(CameraControllerBase.ErrorCode.ServerErrorDownloadARConfigurationFile, new ErrorInfo("LID-30057318", "Server error."));
        // Several distinct failures share the message "Failed to get AR Contents." (LID-30057319,
        // 30057320 and 30057325 to 30057327), so the code is the only field that separates them.
        map.put(CameraControllerBase.ErrorCode.FailedDownloadARConfigurationFile, new ErrorInfo("LID-30057319", "Failed to get AR Contents."));
        map.put(CameraControllerBase.ErrorCode.FailedGetARContentsURL, new ErrorInfo("LID-30057320", "Failed to get AR Contents."));
        map.put(CameraControllerBase.ErrorCode.ConnectionErrorDownloadARContents, new ErrorInfo("LID-30027321", "Can't connect to network."));
        map.put(CameraControllerBase.ErrorCode.NetworkErrorDownloadARContents, new ErrorInfo("LID-30027322", "Network error."));
        map.put(CameraControllerBase.ErrorCode.ServerUnavailableDownloadARContents, new ErrorInfo("LID-30047323", "Server temporally unavailable."));
        map.put(CameraControllerBase.ErrorCode.ServerErrorDownloadARContents, new ErrorInfo("LID-30057324", "Server error."));
        map.put(CameraControllerBase.ErrorCode.FailedDownloadARContents, new ErrorInfo("LID-30057325", "Failed to get AR Contents."));
        map.put(CameraControllerBase.ErrorCode.FailedUnZipARContents, new ErrorInfo("LID-30057326", "Failed to get AR Contents."));
        map.put(CameraControllerBase.ErrorCode.FailedInvalidARContents, new ErrorInfo("LID-30057327", "Failed to get AR Contents."));
        // The marker and AR-model configuration failures likewise share one message per group,
        // with codes running from LID-30017328 to LID-30017341.
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerConfigurationFile, new ErrorInfo("LID-30017328", "Failed to load marker configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerConfigurationNum, new ErrorInfo("LID-30017329", "Failed to load marker configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerConfigurationName, new ErrorInfo("LID-30017330", "Failed to load marker configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerConfigurationType, new ErrorInfo("LID-30017331", "Failed to load marker configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedUnknownMarkerConfigurationType, new ErrorInfo("LID-30017332", "Failed to load marker configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationFile, new ErrorInfo("LID-30017333", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationNum, new ErrorInfo("LID-30017334", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedInvalidARModelConfigurationNum, new ErrorInfo("LID-30017335", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationFileName, new ErrorInfo("LID-30017336", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationFilePath, new ErrorInfo("LID-30017337", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationTranslation, new ErrorInfo("LID-30017338", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationRotation, new ErrorInfo("LID-30017339", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationScale, new ErrorInfo("LID-30017340", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelConfigurationMultiMovie, new ErrorInfo("LID-30017341", "Failed to load AR model configuration."));
        map.put(CameraControllerBase.ErrorCode.FailedUnSupportedModelType, new ErrorInfo("LID-30017343", "Failed to load AR model Data."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadARModelFile, new ErrorInfo("LID-30017342", "Failed to load AR model Data."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerDataFset3, new ErrorInfo("LID-30017344", "Failed to load marker data."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadMarkerDataFset, new ErrorInfo("LID-30017345", "Failed to load marker data."));
        map.put(CameraControllerBase.ErrorCode.FailedLoadCameraParameters, new ErrorInfo("LID-30017346", "Failed to load camera parameters."));
        map.put(CameraControllerBase.ErrorCode.ARViewIsNotAvailable, new ErrorInfo("LID-30017347",
                "AR view is not available."));
        map.put(CameraControllerBase.ErrorCode.NotEnoughDeviceResource, new ErrorInfo("LID-30017352",
                "Device doesn't have enough resource to execute AR now."));
        map.put(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred, new ErrorInfo("LID-30017353",
                "Camera runtime error is occurred. "));

        // fromCameraResult returns this entry only when ErrorCode.UnknownError itself is passed.
        // Codes with no entry go to the conversion map's entry instead.
        map.put(CameraControllerBase.ErrorCode.UnknownError, new ErrorInfo("LID-30017399", "Unknown error is occurred."));
        return map;
    }

    static {
        // Runs after all the camera constants above are initialized, which the reused entries rely
        // on.
        cameraErrors = buildCameraErrors();
    }

    //Data Flow Controller
    //デコード
    private static Map<DataFlowController.ConvertStatus, ErrorInfo> buildConvertErrors() {
        final Map<DataFlowController.ConvertStatus, ErrorInfo> map =
                new HashMap<DataFlowController.ConvertStatus, ErrorInfo>();
        map.put(DataFlowController.ConvertStatus.OK, ErrorInfos.noError);
        map.put(DataFlowController.ConvertStatus.NoConvertResult, new ErrorInfo("LID-30017308", "No corresponding uri info was found."));
        map.put(DataFlowController.ConvertStatus.ConnectionError, new ErrorInfo("LID-30027309", "Can't connect to network."));
        map.put(DataFlowController.ConvertStatus.NetworkError, new ErrorInfo("LID-30027310", "Network error."));
        map.put(DataFlowController.ConvertStatus.ServerUnavailable, new ErrorInfo("LID-30047311", "Server temporally unavailable."));
        map.put(DataFlowController.ConvertStatus.ExpiredError, new ErrorInfo("LID-30067312", "SDK license is expired."));
        map.put(DataFlowController.ConvertStatus.ServerError, new ErrorInfo("LID-30057313", "Server error."));
        map.put(DataFlowController.ConvertStatus.UnknownError, new ErrorInfo("LID-30017399", "Unknown error is occurred."));
        return map;
    }

    /**
     * Declared between the builder and its static block. As a static final field it is assigned
     * exactly once, in that block.
     */
    private static final Map<DataFlowController.ConvertStatus, ErrorInfo> convertErrors;

    /**
     * Uses the same lookup pattern as fromAuthResult: a status with no entry, or null, yields
     * LID-30017399.
     */
    static ErrorInfo fromConvertResult(DataFlowController.ConvertStatus result) {
        return convertErrors.containsKey(result) ?
                convertErrors.get(result) :
                convertErrors.get(DataFlowController.ConvertStatus.UnknownError);
    }
    static {
        // This is the last map built during class initialization.
        convertErrors = buildConvertErrors();
    }

    //その他
    public static final ErrorInfo internalAuthError = new ErrorInfo("LID-30067354", "Internal error is occurred in authentication process. ");
}
