/*
 * Decides whether the device's camera parameters need calibrating and, when they do, stores a new
 * set after one camera run. calibrate reuses stored parameters for the current OS version while
 * they are recent, or else gets parameters from a web request or CameraParamsLoader and starts the
 * camera with this object as both listener. onFrameTimestamp then stops the camera, waits for
 * onStopDecode to signal, saves the parameters with the frame timestamp and reports OK. The
 * callback, calibrationData and decoder fields are set by calibrate and read by the listener
 * methods, so calibrate has to run first.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.Calibrator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.cameraparams.CameraParamsLoader;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FixedCalibrator extends Calibrator implements CameraControllerBase.DecodeStateListener, CameraControllerBase.FrameTimestampListener {
    private static final String logTag = FixedCalibrator.class.getSimpleName();

    /**
     * Set at the start of calibrate and used for every later result report, including those made
     * from camera callbacks.
     */
    private CalibrationCallback       callback        = null;
    /**
     * Parameters chosen by loadCalibration; onFrameTimestamp reads their BACK entry and writes
     * them to storage.
     */
    private JSONObject                calibrationData = null;

    /**
     * Camera driver created in calibrate; it is also the monitor that carries the stop signal from
     * onStopDecode to onFrameTimestamp.
     */
    private CameraControllerBase decoder = null;

    protected FixedCalibrator(final Authenticator authenticator, final SdkDatabaseHelper databaseHelper, final SDKMode sdkMode) {
        super(authenticator, databaseHelper, sdkMode);
    }
    @Override
    public void start() {
    }
    private CalibrationResult loadCalibration(Context context, final String deviceModel, final String osVersion, final boolean hasStoredParameter) {
        JSONObject parameter = null;
        // A ServiceException is only logged and leaves parameter null, so the fallback below can
        // still run; any other exception ends with UnknownError.
        try {
            parameter = WebServiceBase.create(context, authenticator, sessionState).requestJsonWithOption(deviceModel, osVersion);
        } catch (WebServiceBase.ServiceException e) {
            Logger.logException(logTag, e);
        } catch (final Exception e) {
            Logger.logException(logTag, e);
            return CalibrationResult.UnknownError;
        }

        // The bundled loader is tried only when nothing is stored and the web request gave
        // nothing; with stored data a null result becomes RequiredCalibration, which calibrate
        // turns into OK.
        if (!hasStoredParameter && parameter == null) {
            CameraParamsLoader loader = new CameraParamsLoader(context);
            parameter = loader.loadCameraParams(deviceModel, osVersion);
        }

        // Parameters without a BACK entry count as none, because onFrameTimestamp reads that
        // entry.
        if (parameter == null || !parameter.has("BACK"))
            return CalibrationResult.RequiredCalibration;

        this.calibrationData = parameter;
        return CalibrationResult.OK;
    }

    @Override
    public void onFrameTimestamp(long timestamp) {
        this.decoder.stopCamera();

        // Waits at most 1000 ms for onStopDecode to notify on the same monitor; if the notify came
        // before the wait began, the timeout still lets saving go ahead.
        synchronized (this.decoder) {
            try {
                this.decoder.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final JSONObject backParams = calibrationData.optJSONObject("BACK");
        // Preview decoding is recorded as enabled only when CAPTURE_METHOD is exactly
        // REPEATING_BURST; a missing value gives an empty string and therefore false.
        final boolean isDecodeWithPreviewEnabled = "REPEATING_BURST".equals(backParams.optString("CAPTURE_METHOD"));

        SQLiteDatabase db = this.sessionState.getWritableDatabase();
        try {
            final CalibrationStore store = new CalibrationStore(db);
            store.saveCameraParameter(Build.VERSION.RELEASE, this.calibrationData, isDecodeWithPreviewEnabled, timestamp);
            // The commit is reached only if saving succeeds; endTransactionQuietly in finally ends
            // the transaction in both cases.
            this.sessionState.commitTransaction(db);
        } finally {
            this.sessionState.endTransactionQuietly(db);
        }
        this.callback.onCalibrationResult(CalibrationResult.OK);
    }

    @Override
    public void calibrate(Context context, CalibrationCallback callback) {
        this.callback = callback;

        final Date now = DateHelper.now();
        final String deviceModel = Build.MODEL;
        final String osVersion = Build.VERSION.RELEASE;

        SQLiteDatabase db = this.sessionState.getReadableDatabase();
        CalibrationStore store = new CalibrationStore(db);
        final JSONObject storedParameter = store.loadCameraParameter(osVersion);
        final boolean hasStoredParameter = (storedParameter != null);
        if (hasStoredParameter) {
            final String createTime = storedParameter.optString("createDate");
            final Date baseTimestamp = DateHelper.parseIso8601(createTime);
            // Stored parameters count as fresh for 86400 seconds (one day) from createDate: if
            // they were stored at 10:00, a call at 09:59 the next day reports OK without network
            // or camera use, and a call at 10:01 calibrates again.
            final Date calibrationLimit = DateUtils.addSeconds(baseTimestamp, 86400);
            if (now.getTime() < calibrationLimit.getTime()) {
                callback.onCalibrationResult(CalibrationResult.OK);
                return;
            }
        }

        final CalibrationResult calibrationInquiryResult = this.loadCalibration(context, deviceModel, osVersion, hasStoredParameter);
        // A failed lookup is reported as OK when older stored parameters exist, so they keep being
        // used; otherwise the failure itself is reported.
        if (!CalibrationResult.OK.equals(calibrationInquiryResult)) {
            if (hasStoredParameter)
                this.callback.onCalibrationResult(CalibrationResult.OK);
            else
                this.callback.onCalibrationResult(calibrationInquiryResult);
            return;
        }

        this.decoder = CameraControllerBase.createDriver(context, DecodeType.LightID);
        try {
            // This object is passed as both the decode-state listener and the frame-timestamp
            // listener, so the run continues in onStartDecode, onFrameTimestamp and onStopDecode.
            this.decoder.startCamera(
                    1,
                    CameraSettings.create(this.calibrationData, 1),
                    this,
                    this);
        } catch (JSONException e) {
            Logger.logException(logTag, e);
            this.callback.onCalibrationResult(CalibrationResult.UnknownError);
        }
    }

    @Override
    public void onStartDecode(CameraControllerBase.ErrorCode errorCode) {
        // Only a failed start reports to the callback, as FailToGetSkew; a successful start just
        // logs and waits for a frame timestamp.
        if (CameraControllerBase.ErrorCode.OK.equals(errorCode)) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "startDecodeForInitialization");
        } else {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Fail to startDecodeForInitialization [errorCode=%s]", errorCode);
            this.callback.onCalibrationResult(CalibrationResult.FailToGetSkew);
        }
    }

    @Override
    public void onStopDecode(CameraControllerBase.ErrorCode errorCode) {
        // Notifies before checking the error code, so a waiting onFrameTimestamp is released
        // whether or not stopping succeeded.
        synchronized (this.decoder) {
            this.decoder.notify();
        }
        if (CameraControllerBase.ErrorCode.OK.equals(errorCode)) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "stopDecodeForInitialization");
        } else {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Fail to stopDecodeForInitialization [ErrorCode=%s]", errorCode);
        }
    }
}
