/*
 * Coordinates the SDK's lifecycle, camera and database work. resumeSDKAsync runs an SdkInitializer
 * on a new thread. Its callback installs the authenticator, support status and decode type, and
 * pauseSDK clears them again; most calls refuse to run without that active state. Preview, decode
 * and AR calls share one lazily created DataFlowController: each checks the camera status first,
 * writes immediate failures into the caller's ErrorInfo, and reports completion through listener
 * callbacks, which also keep the optional target and overlay views in step. Conversion results
 * from decoding and from a resume-time notification bundle both go through one handler that routes
 * them to the SDK listener.
 */
package com.zennolor.lightid.sdk.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.database.tables.AttributeReader;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.database.tables.LinkSettingTable;
import com.zennolor.lightid.sdk.embedded.database.tables.ServiceDataTable;
import com.zennolor.lightid.sdk.embedded.database.tables.SqlTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.AlertPlayer;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DensityUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ErrorCode;
import com.zennolor.lightid.sdk.embedded.listener.AREventListener;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;

class SdkCore {

    private static final String logTag = "b";

    /**
     * Derived once in the constructor from the application and license keys, then handed to every
     * SdkInitializer that resumeSDKAsync starts.
     */
    private final String authToken;
    /**
     * Shared database helper used for the startup purge, for building SDKInfo, for attribute reads
     * and writes, and passed to every controller and initializer.
     */
    private final SdkDatabaseHelper dbHelper;

    // SDK state
    private SDKMode sdkMode = SDKMode.Online;
    /**
     * Written by the resume callback on success and reset to Unsupported and None by pauseSDK.
     * Together with sdkMode, which only ever holds Online in this class, these drive the preview
     * checks and controller creation.
     */
    private SupportStatus supportStatus = SupportStatus.Unsupported;
    private DecodeType decodeType = DecodeType.None;
    /**
     * Non-null from the moment resumeSDKAsync starts an initializer until its callback has
     * notified the listener; while set, further resume calls are refused.
     */
    private Runnable resumeTask = null;

    // Core objects
    private Authenticator authenticator = null;
    /**
     * Only checked and cleared here. While non-null it blocks starting a LightID preview, and
     * pauseSDK calls start() on it before dropping it.
     */
    private Calibrator calibrator = null;
    /**
     * Created on first use by setARView or startPreviewAsync, and dropped by pauseSDK. While it is
     * null, buildSdkInfo reports the camera as Stopped, which is what keeps decode, AR and
     * preview-stop calls from reaching a null controller.
     */
    private DataFlowController cameraController = null;
    /**
     * Created on each successful resume, played when decode progress reaches 100, and released and
     * nulled by pauseSDK.
     */
    private AlertPlayer soundPlayer;

    // Listeners
    private SDKEventListener sdkListener;

    // for Default View
    private PointF centerPoint = new PointF();
    /**
     * Optional views taken from the list passed to startPreviewAsync. They stay assigned across
     * pause and resume until another preview call replaces them.
     */
    private DefaultTargetView targetView = null;
    private OverlayImageView overlayView = null;
    /**
     * Application context from the constructor, used for dp-to-pixel conversion and for starting
     * the camera and AR flows.
     */
    private Context context = null;

    // Callback handler for convert results
    private DataFlowController.ConvertResultCallback responseHandler = new DataFlowController.ConvertResultCallback() {
        @Override
        public void onResult(DataFlowController.ConvertStatus convertResult, ServiceInfo service,
                             JSONArray resultAttributes) {

            // Shared by decoding and by notifications. A null service means there is nothing to
            // route, so the data goes straight to the listener with the error mapped from the
            // status.
            Communicator comm = Communicator.create(sdkListener);
            ErrorInfo error = ErrorInfos.fromConvertResult(convertResult);
            if (service == null) {
                comm.sendData(error, resultAttributes);
                return;
            }

            try {
                // Application type 3 continues a conversion, type 4 starts a new one, and any
                // other value just passes the data on.
                switch (service.getApplicationType()) {
                    case 3:
                        comm.continueConvert(error, service, resultAttributes);
                        break;
                    case 4:
                        comm.startConvert(error, service, resultAttributes);
                        break;
                    default:
                        comm.sendData(error, resultAttributes);
                }
            } catch (Exception e) {
                // If routing throws, the listener still hears back, with an UnknownError and no
                // data, so the caller is never left waiting.
                Logger.logException(logTag, e);

                error = ErrorInfos.fromConvertResult(DataFlowController.ConvertStatus.UnknownError);
                sdkListener.onResponseFromID(error, null);
            }
        }
    };

    /**
     * Creates the SDK core.
     *
     * @param context        application Context
     * @param applicationKey SDK Key
     * @param licenseKey     license Key
     */
    SdkCore(Context context, String applicationKey, String licenseKey) {

        // Argument null check
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (applicationKey == null) {
            throw new NullPointerException("key is null");
        }

        if (licenseKey == null) {
            throw new NullPointerException("license is null");
        }

        // Each time the core is created, expired link settings are purged in one transaction. The
        // finally block always ends the transaction, so it is closed even if the purge throws
        // before the commit.
        dbHelper = SdkDatabaseHelper.getInstance(context);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            SqlTable.purgeExpiredLinkSettings(database);
            dbHelper.commitTransaction(database);
        } finally {
            dbHelper.endTransactionQuietly(database);
        }

        // Computed after the purge, so a database failure above stops construction before any key
        // material is derived.
        authToken = Authenticator.encrypt(applicationKey, licenseKey);
        this.context = context;
    }

    /**
     * Handles the notification passed back to the application.
     *
     * @param activity Activity of the application
     * @param extras   notification contents
     */
    private void handleNotification(Activity activity, Bundle extras) {

        // Timestamp check
        Date timestamp = DateHelper
                .parseCompact(CryptoUtils.decryptToString(
                        authenticator.getCipherIv(),
                        extras.getString("timestamp")));
        // The timestamp is decrypted with the authenticator's cipher IV and parsed. A missing or
        // unparsable value gets a warning and the notification is ignored.
        if (timestamp == null) {
            Logger.log(Logger.LogLevel.WARN, logTag,
                    "\u6a19\u6e96AP\u304b\u3089\u306e\u901a\u77e5\u306b\u30bf\u30a4\u30e0\u30b9\u30bf\u30f3\u30d7\u304c\u306a\u3044");
            return;
        }

        // Accepts a notification only when now lies in [timestamp, timestamp + 1 minute). For
        // example, now 30 seconds after the timestamp passes, while exactly 60 seconds after, or
        // any time before it, is rejected.
        Date nowDate = DateHelper.now();
        Date timestampRange = DateUtils.addMinutes(timestamp, 1);
        if (nowDate.compareTo(timestamp) < 0 || nowDate.compareTo(timestampRange) >= 0) {
            Logger.log(Logger.LogLevel.WARN, logTag,
                    "\u6a19\u6e96AP\u304b\u3089\u306e\u901a\u77e5\u306b\u542b\u307e\u308c\u308b\u30bf\u30a4\u30e0\u30b9\u30bf\u30f3\u30d7\u304c\u4e0d\u6b63");
            return;
        }

        // Error code
        String errorCode = extras.getString("errorCode");
        String errorMessage = extras.getString("errorMessage");
        // A null or empty error code makes the bundle invalid, and it is dropped with a warning.
        if (StringUtils.isEmpty(errorCode)) {
            Logger.log(Logger.LogLevel.WARN, logTag,
                    "\u6a19\u6e96AP\u304b\u3089\u306e\u901a\u77e5\u306b\u542b\u307e\u308c\u308b\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9\u304c\u4e0d\u6b63");
            return;
        }

        // Error notification
        if (!ErrorInfo.SUCCESS_ERROR_CODE.equals(errorCode)) {
            // Any code other than the success code goes straight to the SDK listener with its
            // message and no data; conversion is not attempted.
            this.sdkListener.onResponseFromID(new ErrorInfo(errorCode, errorMessage), null);
            return;
        }

        // Decrypt convert results
        String convertResultStr = CryptoUtils.decryptToString(
                authenticator.getCipherIv(), extras.getString("convertResults"));

        // The results are decrypted with the same IV. An empty string or malformed JSON leaves
        // convertResults null; the parse exception is logged and handled by the null check below.
        JSONArray convertResults = null;
        try {
            if (!StringUtils.isEmpty(convertResultStr)) {
                convertResults = new JSONArray(convertResultStr);
            }
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        }

        // Only a valid array reaches the conversion. It runs on a new controller and reports
        // through responseHandler, just like results produced by decoding.
        if (convertResults == null) {
            Logger.log(Logger.LogLevel.WARN, logTag,
                    "\u6a19\u6e96AP\u304b\u3089\u306e\u901a\u77e5\u306b\u542b\u307e\u308c\u308b\u5909\u63db\u7d50\u679c\u304c\u4e0d\u6b63");
            return;
        }

        // Convert
        DataFlowController.create(authenticator, dbHelper, sdkMode)
                .convertAttributes(
                        activity,
                        convertResults,
                        responseHandler);
    }

    /**
     * Active means an authenticator exists and its state is neither None nor Inactive. Before the
     * first resume and after pauseSDK, authenticator is null, so this returns false.
     */
    private boolean isActive() {
        if (this.authenticator == null) return false;
        if (Authenticator.State.None.equals(this.authenticator.getState())) return false;
        if (Authenticator.State.Inactive.equals(this.authenticator.getState())) return false;
        return true;
    }

    /**
     * Dereferences authenticator for the cipher key, so it is only reached once an authenticator
     * is installed. It opens a readable database for the table lookups.
     */
    private SDKInfo buildSdkInfo() {

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        ServiceDataTable serviceTable = new ServiceDataTable(db, authenticator.getCipherKey());
        LinkSettingTable linkSettingTable = new LinkSettingTable(db);
        CalibrationStore calibrationStore =
                new CalibrationStore(db);

        // Camera status
        CameraStatus cameraStatus = CameraStatus.Stopped;
        // With no controller, the status is reported as Stopped. The guards in startDecode,
        // startARAsync and stopPreviewAsync rely on this.
        if (this.cameraController != null) {
            cameraStatus = this.cameraController.getCameraStatus();
        }

        // Whether decoding runs together with the preview
        boolean decodeWithPreview =
                DecodeType.FrameID.equals(decodeType) ? true :
                        calibrationStore.isDecodeWithPreviewEnabled(
                                android.os.Build.VERSION.RELEASE);

        // decodeWithPreview is always true for FrameID. For other types it comes from the
        // calibration store, keyed by the OS release string.
        return new SDKInfo(
                supportStatus, decodeType, authenticator.getStartupSequence(), decodeWithPreview, cameraStatus,
                serviceTable.getMinCreateDate(), linkSettingTable.getMinCreateDate());
    }

    /**
     * decode processing
     * @param errorInfo object to error
     * @param scanMode Instruction camera
     * @param decodeEventListener Callback for event notification
     * @param previewTarget object passed on to the data flow
     * @param decodeArea area on the preview where decoding is performed
     * @param decodeConfiguration setting
     */
    synchronized void startDecode(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener,
                                 Object previewTarget, RectF decodeArea, DecodeConfiguration decodeConfiguration) {

        // Rejects null arguments, an inactive SDK, a stopped preview or a decode already running.
        // Otherwise it starts the scan flow and copies the controller's immediate result into
        // errorInfo; later outcomes arrive through the listeners below.
        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call startDecodeAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        if (scanMode == null) {
            throw new NullPointerException("scanMode is null");
        }

        if (decodeEventListener == null) {
            throw new NullPointerException("eventListener is null");
        }

        if (decodeConfiguration == null) {
            throw new NullPointerException("decodeConfiguration is null");
        }

        // SDK status check
        if (!isActive()) {
            // An inactive SDK is reported through errorInfo rather than thrown, unlike the null
            // arguments above.
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Obtain camera status
        final SDKInfo sdkInfo = buildSdkInfo();
        // Decoding needs a running preview. A Stopped status here also covers the case where no
        // controller exists yet, so cameraController is non-null past these checks.
        if (CameraStatus.Stopped.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.previewAlreadyStopped);
            return;
        }

        if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.decodingAlreadyStarted);
            return;
        }

        // The callbacks capture sdkInfo as it was at this call, while the view updates rebuild
        // SDKInfo fresh each time.
        ErrorInfo dataFlowStartError = ErrorInfos.fromCameraResult(
                cameraController.startScanDataFlow(scanMode, decodeArea, decodeConfiguration,
                    new DataFlowController.ResultListener() {
                        @Override
                        public void onStartFinished(ErrorCode errorCode) {

                            Bitmap overlayImage = null;
                            // Views are only set up when the start succeeded, but the decode
                            // listener is told the outcome either way, at the end of this method.
                            if (ErrorCode.OK.equals(errorCode)) {
                                // Default view
                                SDKInfo updatedSDKInfo = buildSdkInfo();
                                // The configuration map is looked up by the decode type current at
                                // start time. A null map means no overlay image and no decode
                                // sequence.
                                DecodeType decodeType = updatedSDKInfo.getDecodeType();
                                Map<String, Object> configurationParams =
                                        decodeConfiguration.getConfigurations(decodeType);
                                if (configurationParams != null) {
                                    overlayImage = (Bitmap)configurationParams.get(
                                            DecodeConfiguration.Key.OVERLAY_IMAGE.toString());
                                }

                                if (targetView != null) {
                                    if (configurationParams != null) {
                                        DecodeSequence decodeSequence =
                                                (DecodeSequence) configurationParams.get(
                                                        DecodeConfiguration.Key.DECODE_SEQUENCE.toString());
                                        // When the configuration asks to decode after
                                        // authentication, the target view first shows the
                                        // AuthenticationImageRequired phase; the setState call
                                        // below then puts it into the decoding state with progress
                                        // 0.
                                        if (decodeSequence != null &&
                                                decodeSequence.equals(DecodeSequence.DecodeAfterAuthentication)) {
                                            if (targetView != null) {
                                                targetView.updateStatus(
                                                        new DecodeStatus(
                                                                DecodePhase.AuthenticationImageRequired));
                                            }
                                        }
                                    }

                                    targetView.setState(decodeArea, updatedSDKInfo, 0, true);
                                }

                                if (overlayView != null) {
                                    // Without a target view, the overlay sits at the preview's
                                    // center point, set in startPreviewAsync. With one, it sits at
                                    // the decode area's center, converted from dp to pixels.
                                    if (targetView == null) {
                                        PointF overlayPosition = new PointF();
                                        float x = SdkCore.this.centerPoint.x;
                                        float y = SdkCore.this.centerPoint.y;
                                        overlayPosition.set(x, y);
                                        overlayView.setImage(overlayPosition, overlayImage);
                                    } else {
                                        PointF overlayPosition = new PointF();
                                        float x = DensityUtils.dpToPx(
                                                SdkCore.this.context, decodeArea.centerX());
                                        float y = DensityUtils.dpToPx(
                                                SdkCore.this.context, decodeArea.centerY());
                                        overlayPosition.set(x, y);
                                        overlayView.setImage(overlayPosition, overlayImage);
                                    }

                                    // The overlay starts hidden; onChangePacketDetected shows and
                                    // hides it once decoding runs.
                                    overlayView.setOverlayVisible(false);
                                }
                            }

                            decodeEventListener.onStartDecodeFinished(ErrorInfos.fromCameraResult(errorCode));
                        }

                        @Override
                        public void onStopFinished(ErrorCode errorCode, boolean decodeAchieved) {
                            // A successful stop hides the target view and overlay first.
                            if (ErrorCode.OK.equals(errorCode)) {
                                if (targetView != null) {
                                    SDKInfo updatedSDKInfo = buildSdkInfo();
                                    targetView.setState(null, updatedSDKInfo, -1, false);
                                }

                                if (overlayView != null) {
                                    overlayView.setOverlayVisible(false);
                                }
                            }

                            // When the preview did not decode together with the preview, the
                            // target view is shown again in its idle state, no matter what the
                            // stop returned. Because this runs after the block above, it overrides
                            // the hidden state.
                            if (!sdkInfo.isDecodeWithPreview()) {
                                if (targetView != null) {
                                    SDKInfo updatedSDKInfo = buildSdkInfo();
                                    targetView.setState(null, updatedSDKInfo, -1, true);
                                }

                                if (overlayView != null) {
                                    overlayView.setOverlayVisible(false);
                                }
                            }

                            // The Stopped phase is always pushed to the target view before the
                            // listener is told, including when the stop failed.
                            if (targetView != null) {
                                targetView.updateStatus(new DecodeStatus(DecodePhase.Stopped));
                            }
                            decodeEventListener.onStopDecodeFinished(ErrorInfos.fromCameraResult(errorCode), decodeAchieved);
                        }
                    }, new DataFlowController.DecodeListener() {
                        @Override
                        public void onUpdateDecodeProgress(int progress) {
                            decodeEventListener.onUpdateDecodeProgress(progress);

                            if (targetView != null) {
                                SDKInfo updatedSDKInfo = buildSdkInfo();
                                targetView.setState(decodeArea, updatedSDKInfo, progress, true);
                            }

                            // Only a value of exactly 100 counts as completion. It plays the alert
                            // sound and reports success once, after the progress value has been
                            // forwarded.
                            if (progress == 100) {
                                soundPlayer.play();
                                decodeEventListener.onDecodeFinished(ErrorInfos.noError);
                            }
                        }

                        @Override
                        public void onChangePacketDetected(boolean enabled) {
                            // Follows packet detection: the overlay is visible only while a packet
                            // is detected, and nothing happens without an overlay view.
                            if (enabled) {
                                if (overlayView == null) return;
                                overlayView.setOverlayVisible(true);
                            } else {
                                if (overlayView == null) return;
                                overlayView.setOverlayVisible(false);
                            }
                        }

                        @Override
                        public void onDecodeStatusChanged(DecodeStatus status) {
                            ErrorInfo error = ErrorInfos.noError;
                            // AuthenticationFailed is the only phase that carries an error; every
                            // other phase is reported with noError.
                            if (status.getDecodePhase() == DecodePhase.AuthenticationFailed) {
                                error = ErrorInfos.internalAuthError;
                            }

                            if (targetView != null) {
                                targetView.updateStatus(status);
                            }
                            decodeEventListener.onDecodeStatusChanged(error, status);

                        }
                    }, previewTarget, responseHandler));

        // The start result is copied out after the call returns, so errorInfo reflects the
        // immediate outcome, not the asynchronous onStartFinished.
        errorInfo.copyFrom(dataFlowStartError);
    }

    /**
     * Destroys the SDK; only reports success.
     * @param errorInfo buffer for storing error codes
     */
    synchronized void destroySDK(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call destroySDK");

        // Releases nothing; it only writes noError. Teardown happens in pauseSDK.
        errorInfo.copyFrom(ErrorInfos.noError);
    }

    /**
     * Get convert information from database.
     * @param errorInfo buffer for storing error codes
     * @return Conversion information stored in the database (null on error)
     */
    String getConvertAttribute(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call getConvertAttribute");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        String attribute;
        // The database is opened before the try, so a failure to open it is thrown to the caller
        // instead of being turned into unknownError.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            AttributeReader reader = new AttributeReader(db);
            // noError is written before the read, and the catch overwrites it if the read throws;
            // on failure the method returns null.
            errorInfo.copyFrom(ErrorInfos.noError);
            attribute = reader.getConvertAttribute();
        } catch (Exception e) {
            Logger.logException(logTag, e);
            attribute = null;
            errorInfo.copyFrom(ErrorInfos.unknownError);
        }
        return attribute;
    }

    /**
     * Get language information from database.
     *
     * @param errorInfo buffer for storing error codes
     * @return language information stored in the database (null on error)
     */
    String getLanguageAttribute(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call getLanguageAttribute");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        String result;
        // Here the database is opened inside the try, so an open failure also becomes unknownError
        // with a null result.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            AttributeReader helper = new AttributeReader(db);
            errorInfo.copyFrom(ErrorInfos.noError);
            result = helper.getLanguageAttribute();
        } catch (Exception e) {
            Logger.logException(logTag, e);
            result = null;
            errorInfo.copyFrom(ErrorInfos.unknownError);
        }
        return result;
    }

    /**
     * Get SDK information.
     * @param errorInfo object to error
     * @return SDK status information
     */
    SDKInfo getSDKInfo(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call getSDKInfo");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        // SDK status check
        if (!isActive()) {
            // Returns null both when the SDK is inactive and when building the info throws;
            // errorInfo tells the two apart.
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return null;
        }

        SDKInfo sdkInfo = null;
        try {
            sdkInfo = buildSdkInfo();
            errorInfo.copyFrom(ErrorInfos.noError);
        } catch (Exception e) {
            Logger.logException(logTag, e);
            errorInfo.copyFrom(ErrorInfos.unknownError);
        }

        return sdkInfo;
    }

    /**
     * End the SDK process.
     * @param errorInfo buffer for storing error codes
     * @param context Context used to release the web service
     */
    synchronized void pauseSDK(ErrorInfo errorInfo, Context context) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call pauseSDK");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        // When already inactive, this returns without writing errorInfo, so the caller's buffer
        // keeps whatever it held.
        if (!isActive()) {
            return;
        }

        // LightID Decoding Lib
        if (calibrator != null) {
            // The calibrator and controller get a start() call and are then dropped, so the next
            // setARView or preview call creates a new controller.
            calibrator.start();
            calibrator = null;
        }

        // Camera
        if (cameraController != null) {
            cameraController.start();
            cameraController = null;
        }

        // Sound player
        if (soundPlayer != null) {
            // Releases the sound player created at resume; the next successful resume makes a new
            // one.
            soundPlayer.release();
            soundPlayer = null;
        }

        // Web service
        WebServiceBase.create(context, authenticator, dbHelper).release();

        // The web service is released above, while authenticator is still set. Only then are the
        // authenticator and the mode, support and decode state reset, leaving isActive false. The
        // listener and the views are not cleared.
        authenticator = null;
        sdkMode = SDKMode.Online;
        supportStatus = SupportStatus.Unsupported;
        decodeType = DecodeType.None;

        errorInfo.copyFrom(ErrorInfos.noError);
    }

    /**
     * Start SDK processing.
     * @param errorInfo buffer for storing error codes
     * @param activity Activity of the application
     * @param intent Intent that started the Activity
     * @param eventListener Callback for SDK events
     */
    synchronized void resumeSDKAsync(ErrorInfo errorInfo, final Activity activity, Intent intent,
                                            final SDKEventListener eventListener) {

        // Returns at once after starting initialization on a new thread. noError here only means
        // it started; the real outcome reaches onResumeSDKFinished.
        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call resumeSDKAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        if (intent == null) {
            throw new NullPointerException("intent is null");
        }

        if (eventListener == null) {
            throw new NullPointerException("eventListener is null");
        }

        // Already initialized
        if (isActive()) {
            // Resuming an active SDK is refused; pauseSDK must run first.
            errorInfo.copyFrom(ErrorInfos.sdkAlreadyInitialized);
            return;
        }

        // Another resume is still running
        if (resumeTask != null) {
            // Only one initializer runs at a time; resumeTask is cleared inside the callback.
            errorInfo.copyFrom(ErrorInfos.operatingOtherRequest);
            return;
        }

        SdkInitializer.InitCallback callback =
                new SdkInitializer.InitCallback() {
                    @Override
                    public void onResult(ErrorInfo errorInfo,Authenticator authenticator,
                                         SupportStatus state,DecodeType decodeType) {
                        SDKInfo sdkInfo = null;

                        // Only on success are the sound player, listener, authenticator, support
                        // status and decode type installed, so isActive becomes true. On failure
                        // the previous inactive state stays.
                        if (errorInfo.isSucceeded()) {

                            // Sound player
                            SdkCore.this.soundPlayer = new AlertPlayer();
                            soundPlayer.initialize(
                                    activity,
                                    R.raw.finish,
                                    AlertPlayer.AlertMode.MANNER_MODE_ONLY,
                                    1000L);

                            // sdkListener must be set before any notification is handled below,
                            // because responseHandler and handleNotification report through it.
                            SdkCore.this.sdkListener = eventListener;
                            SdkCore.this.authenticator = authenticator;

                            SdkCore.this.supportStatus = state;
                            SdkCore.this.decodeType = decodeType;

                            // buildSdkInfo needs the authenticator assigned just above.
                            sdkInfo = buildSdkInfo();
                        }

                        // The listener is notified before resumeTask is cleared. A resume retried
                        // from inside onResumeSDKFinished after a failure is therefore still
                        // refused as another operation in progress.
                        eventListener.onResumeSDKFinished(errorInfo, sdkInfo);

                        resumeTask = null;

                        // Handle a notification passed in the Intent
                        if (errorInfo.isSucceeded() && intent != null) {

                            // A notification bundle carried by the launching Intent is processed
                            // only after a successful resume, because decrypting it needs the
                            // authenticator's IV.
                            Bundle bundle = intent.getBundleExtra("lightidResponse");
                            if (bundle != null) {
                                SdkCore.this.handleNotification(activity, bundle);
                            }
                        }
                    }
                };

        // The task is stored before the thread starts, so a second call arriving meanwhile already
        // sees it and is refused.
        resumeTask = new SdkInitializer(
                activity, intent, dbHelper, authToken, sdkMode, callback);

        new Thread(resumeTask).start();

        errorInfo.copyFrom(ErrorInfos.noError);
    }

    /**
     * Save convert information to database.
     * @param errorInfo buffer for storing error codes
     * @param attribute Information to save
     */
    void saveConvertAttribute(ErrorInfo errorInfo, String attribute) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call saveConvertAttribute");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        SQLiteDatabase db = null;
        try {
            // The write is committed before success is recorded. The finally block ends the
            // transaction whether or not the commit ran, including when opening the database
            // failed and db is still null.
            db = dbHelper.getWritableDatabase();
            AttributeReader reader = new AttributeReader(db);
            reader.setConvertAttribute(attribute);
            dbHelper.commitTransaction(db);
            errorInfo.copyFrom(ErrorInfos.noError);
        } catch (Exception e) {
            Logger.logException(logTag, e);
            errorInfo.copyFrom(ErrorInfos.unknownError);
        } finally {
            dbHelper.endTransactionQuietly(db);
        }
    }

    /**
     * Save language information to database.
     *
     * @param errorInfo buffer for storing error codes
     * @param language Information to save
     */
    void saveLanguageAttribute(ErrorInfo errorInfo, String language) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call saveLanguageAttribute");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        SQLiteDatabase db = null;
        try {
            // Same pattern as saveConvertAttribute: commit, then noError, with the transaction
            // always ended in finally.
            db = dbHelper.getWritableDatabase();
            AttributeReader helper = new AttributeReader(db);
            helper.setLanguageAttribute(language);
            dbHelper.commitTransaction(db);
            errorInfo.copyFrom(ErrorInfos.noError);
        } catch (Exception e) {
            Logger.logException(logTag, e);
            errorInfo.copyFrom(ErrorInfos.unknownError);
        } finally {
            dbHelper.endTransactionQuietly(db);
        }
    }

    /**
     * Set the AR view.
     *
     * @param errorInfo buffer for storing error codes
     * @param glSurfaceView view used for AR
     */
    synchronized void setARView(ErrorInfo errorInfo, GLSurfaceView glSurfaceView) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call setARView");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        if (glSurfaceView == null) {
            throw new NullPointerException("glSurfaceView is null");
        }

        // Unlike the other camera calls, this does not check isActive. It creates the shared
        // controller on demand with the current authenticator and mode, so later preview, decode
        // and AR calls reuse it.
        if (cameraController == null) {
            cameraController = DataFlowController.create(authenticator, dbHelper, sdkMode);
        }
        // The camera view starts with the context stored at construction; the controller's result
        // code is mapped into errorInfo.
        ErrorCode result = this.cameraController.startCameraView(glSurfaceView, context);

        errorInfo.copyFrom(ErrorInfos.fromCameraResult(result));
    }

       /**
        * Start AR.
        * @param errorInfo buffer for storing error codes
        * @param redirectUri Redirect URI at the end of conversion
        * @param arEventListener Callback for AR Preview event
        */
    synchronized void startARAsync(
            ErrorInfo errorInfo, String redirectUri, final AREventListener arEventListener) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call startARAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        if (redirectUri == null) {
            throw new NullPointerException("redirectUri is null");
        }

        if (arEventListener == null) {
            throw new NullPointerException("eventListener is null");
        }

        // SDK status check
        if (!isActive()) {
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Obtain camera status
        final SDKInfo sdkInfo = buildSdkInfo();

        // AR needs a running preview; no controller also reads as Stopped, so cameraController is
        // non-null afterwards. Only Stopped and ARProcessing are rejected here; any other status
        // goes on to startDataFlow.
        if (CameraStatus.Stopped.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.previewStopError);
            return;
        }

        if (CameraStatus.ARProcessing.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.arProcessAlreadyStarted);
            return;
        }

        // The AR flow gets the current authenticator and redirect URI; its marker events are
        // passed straight through to the AR listener.
        ErrorInfo dataFlowStartError = ErrorInfos.fromCameraResult(
                cameraController.startDataFlow(context, authenticator, redirectUri,
                        new DataFlowController.ResultListener() {
                            @Override
                            public void onStartFinished(ErrorCode errorCode) {
                                // The listener hears the start result first. The target view and
                                // overlay are then hidden whatever the error code was.
                                arEventListener.onStartARFinished(ErrorInfos.fromCameraResult(errorCode));

                                if(targetView != null){
                                    SDKInfo updatedSDKInfo = buildSdkInfo();
                                    targetView.setState(null, updatedSDKInfo, -1, false);
                                }

                                if (overlayView != null) {
                                    overlayView.setOverlayVisible(false);
                                }
                            }

                            @Override
                            public void onStopFinished(ErrorCode errorCode, boolean isDecoded) {
                                arEventListener.onStopARFinished(ErrorInfos.fromCameraResult(errorCode), isDecoded);

                                // After AR stops, the target view reappears in its idle state only
                                // when decoding does not run together with the preview, using the
                                // status captured when AR was started.
                                if (!sdkInfo.isDecodeWithPreview()) {
                                    if(targetView != null){
                                        SDKInfo updatedSDKInfo = buildSdkInfo();
                                        targetView.setState(null, updatedSDKInfo, -1, true);
                                    }

                                    if (overlayView != null) {
                                        overlayView.setOverlayVisible(false);
                                    }
                                }
                            }
                        }, new DataFlowController.ARMarkerListener() {
                            @Override
                            public void noticeARMarkerDetected() {
                                arEventListener.noticeARMarkerDetected();
                            }

                            @Override
                            public void noticeARMarkerLost() {
                                arEventListener.noticeARMarkerLost();
                            }
                        }));

        errorInfo.copyFrom(dataFlowStartError);
    }

    /**
     * decode processing
     * @param errorInfo buffer for storing error codes
     * @param scanMode Instruction camera
     * @param decodeEventListener Callback for event notification
     * @param decodeArea area on the preview where decoding is performed
     */
    synchronized void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode,
                                       DecodeEventListener decodeEventListener,RectF decodeArea) {
        // Decodes with no preview target and the decode-only configuration.
        this.startDecode(errorInfo, scanMode, decodeEventListener, null,
                decodeArea, DecodeConfiguration.DECODE_ONLY_CONFIGURATION);
    }

    /**
     * decode processing
     * @param errorInfo buffer for storing error codes
     * @param scanMode Instruction camera
     * @param decodeEventListener Callback for event notification
     * @param decodeArea area on the preview where decoding is performed
     * @param decodeConfiguration setting
     */
    synchronized void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode,
                                       DecodeEventListener decodeEventListener, RectF decodeArea,
                                       DecodeConfiguration decodeConfiguration) {
        // Same as the overload above, but with the caller's configuration, which supplies the
        // overlay image and decode sequence read in startDecode.
        this.startDecode(errorInfo, scanMode, decodeEventListener, null,
                decodeArea, decodeConfiguration);
    }

    /**
     * Camera preview processing
     * @param errorInfo buffer for storing error codes
     * @param previewView object to be used for preview
     * @param previewEventListener Callback for preview event notification
     */
    synchronized void startPreviewAsync(ErrorInfo errorInfo, TextureView previewView,
            PreviewEventListener previewEventListener) {
        // An empty list leaves targetView and overlayView as they were from any earlier preview
        // call.
        this.startPreviewAsync(errorInfo, previewView, previewEventListener, Collections.<View>emptyList());
    }

    /**
     * Camera preview processing
     * @param errorInfo buffer for storing error codes
     * @param previewView object to be used for preview
     * @param previewEventListener Callback for preview event notification
     * @param defaultTargetView View object displayed during reading
     */
    synchronized void startPreviewAsync(ErrorInfo errorInfo, TextureView previewView,
            PreviewEventListener previewEventListener, DefaultTargetView defaultTargetView) {
        // A null view becomes a one-element list whose entry fails both instanceof checks, so the
        // existing views are kept.
        this.startPreviewAsync(errorInfo, previewView, previewEventListener,
                Collections.<View>singletonList(defaultTargetView));
    }

    /**
     * Camera preview processing
     * @param errorInfo buffer for storing error codes
     * @param previewView object to be used for preview
     * @param previewEventListener Callback for preview event notification
     * @param defaultViews List of View objects to be displayed at the time of scanning
     */
    synchronized void startPreviewAsync(ErrorInfo errorInfo, final TextureView previewView,
                                               final PreviewEventListener previewEventListener, List<View> defaultViews) {
        // Views from the list replace the stored ones by type before the texture flow starts. The
        // start result goes to errorInfo, and completion goes to the preview listener.
        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call startPreviewAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        if (previewView == null) {
            throw new NullPointerException("previewView is null");
        }

        if (previewEventListener == null) {
            throw new NullPointerException("eventListener is null");
        }

        // SDK status check
        if (!isActive()) {
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Obtain camera status
        final SDKInfo sdkInfo = buildSdkInfo();

        // Checked only for LightID decoding
        if (DecodeType.LightID.equals(decodeType)) {
            // LightID Decoding Lib Initialize
            if (calibrator != null) {
                // Only a LightID decode type requires that no calibrator exists and that the
                // device is marked Supported; other decode types skip both checks.
                errorInfo.copyFrom(ErrorInfos.nowCalibrating);
                return;
            }

            if (!SupportStatus.Supported.equals(sdkInfo.getSupportStatus())) {
                errorInfo.copyFrom(ErrorInfos.noCameraParameter);
                return;
            }
        }

        // Camera initialize
        if (this.cameraController != null && !CameraStatus.Stopped.equals(sdkInfo.getCameraStatus())) {
            // The camera is already running
            errorInfo.copyFrom(ErrorInfos.previewAlreadyStarted);
            // A controller with any status other than Stopped means a preview, decode or AR flow
            // is already running.
            return;
        }

        // A new controller is created, or an existing one (for example one made by setARView) is
        // given the authenticator installed by the latest resume.
        if (this.cameraController == null) {
            this.cameraController = DataFlowController.create(authenticator, dbHelper, sdkMode);

        } else {
            this.cameraController.setAuthenticator(authenticator);
        }

        // Overwrite View object
        for (View defaultView : defaultViews) {
            // Each view is matched by type, and a later entry of the same type replaces an earlier
            // one. Views of other types are ignored.
            if (defaultView instanceof DefaultTargetView) {
                targetView = (DefaultTargetView) defaultView;
            } else if (defaultView instanceof OverlayImageView) {
                overlayView = (OverlayImageView)defaultView;
            }
        }

        // Coordinates of the center point of the preview image
        centerPoint.set(
                previewView.getX() + previewView.getWidth() / 2,
                previewView.getY() + previewView.getHeight() / 2);

        // The center point above uses integer halves of the view size: a view at x 0 with width
        // 1081 gives 1081 / 2 = 540, so the center x is 540. This point places the overlay when no
        // target view is set.
        ErrorInfo dataFlowStartError = ErrorInfos.fromCameraResult(cameraController.startTextureDataFlow(
                previewView, decodeType, new DataFlowController.ResultListener() {
                    @Override
                    public void onStartFinished(ErrorCode errorCode) {

                        if (ErrorCode.OK.equals(errorCode)) {
                            // After a successful start, the target view is shown in its idle state
                            // and the overlay hidden, but only when decoding does not run together
                            // with the preview.
                            if (!sdkInfo.isDecodeWithPreview()) {
                                if(targetView != null){
                                    SDKInfo updatedSDKInfo = buildSdkInfo();
                                    targetView.setState(null, updatedSDKInfo, -1, true);
                                }

                                if (overlayView != null) {
                                    overlayView.setOverlayVisible(false);
                                }
                            }
                        }

                        previewEventListener.onStartPreviewFinished(ErrorInfos.fromCameraResult(errorCode));
                    }

                    @Override
                    public void onStopFinished(ErrorCode errorCode, boolean decodeAchieved) {


                        // A successful stop hides both views; the listener is told the result in
                        // every case.
                        if (ErrorCode.OK.equals(errorCode)) {
                            if(targetView != null){
                                SDKInfo updatedSDKInfo = buildSdkInfo();
                                targetView.setState(null, updatedSDKInfo, -1, false);
                            }

                            if (overlayView != null) {
                                overlayView.setOverlayVisible(false);
                            }
                        }

                        previewEventListener.onStopPreviewFinished(ErrorInfos.fromCameraResult(errorCode));
                    }
                }));

        errorInfo.copyFrom(dataFlowStartError);
    }

    /**
     * Stop AR
     * @param errorInfo buffer for storing error codes
     */
    synchronized void stopARAsync(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call stopARAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        // SDK status check
        if (!isActive()) {
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Camera status check
        if (this.cameraController == null) {
            // A missing controller is treated as AR already stopped. Otherwise stopARFlow is
            // called whatever the current camera status is.
            errorInfo.copyFrom(ErrorInfos.arProcessAlreadyStopped);
            return;
        }

        ErrorInfo dataFlowStopError = ErrorInfos.fromCameraResult(this.cameraController.stopARFlow());

        errorInfo.copyFrom(dataFlowStopError);
    }

    /**
     * Stop Decode
     * @param errorInfo buffer for storing error codes
     */
    synchronized void stopDecodeAsync(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call stopDecodeAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        // SDK status check
        if (!isActive()) {
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Camera status check
        if (this.cameraController == null) {
            // A missing controller and a status other than Decoding both report the decode as
            // already stopped.
            errorInfo.copyFrom(ErrorInfos.decodingAlreadyStopped);
            return;
        }

        // Camera status check
        if (!CameraStatus.Decoding.equals(cameraController.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.decodingAlreadyStopped);
            return;
        }

        ErrorInfo dataFlowStopError = ErrorInfos.fromCameraResult(
                cameraController.stopDecodeFlow());

        errorInfo.copyFrom(dataFlowStopError);
    }

    /**
     * Stop Preview
     * @param errorInfo buffer for storing error codes
     */
    synchronized void stopPreviewAsync(ErrorInfo errorInfo) {

        Logger.log(Logger.LogLevel.INFO, logTag, "[API Call]Call stopPreviewAsync");

        // Argument null check
        if (errorInfo == null) {
            throw new NullPointerException("errorInfo is null");
        }

        // SDK status check
        if (!isActive()) {
            errorInfo.copyFrom(ErrorInfos.sdkUnavailable);
            return;
        }

        // Obtain camera status
        final SDKInfo sdkInfo = buildSdkInfo();
        // No controller reads as Stopped, so a stop without a running preview is reported as a
        // duplicate rather than reaching a null controller.
        if (CameraStatus.Stopped.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.previewStopDuplicate);
            return;
        }

        // The preview cannot be stopped while a decode or AR flow is running; those must be
        // stopped first with stopDecodeAsync or stopARAsync.
        if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())
                || CameraStatus.ARProcessing.equals(sdkInfo.getCameraStatus())) {
            errorInfo.copyFrom(ErrorInfos.nowDecoding);
            return;
        }

        // Only the controller's immediate result is copied here; completion comes through
        // onStopPreviewFinished registered in startPreviewAsync.
        ErrorInfo dataFlowStopError = ErrorInfos.fromCameraResult(cameraController.stopPreviewFlow());

        errorInfo.copyFrom(dataFlowStopError);
    }
}
