/*
 * Runs SDK initialization as a Runnable and reports through InitCallback. It performs an OS and
 * device check, license authentication and a camera-permission check, then picks LightID or
 * FrameID decoding from what the device and the license allow. The chosen decode type and support
 * status live in fields that dispatchResult reads. When LightID survives the checks, the outcome
 * comes from the calibration callback rather than from run. Failure paths report a null
 * authenticator, Unsupported and None.
 */
package com.zennolor.lightid.sdk.embedded;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zennolor.lightid.sdk.embedded.Authenticator.AuthResult;
import com.zennolor.lightid.sdk.embedded.Calibrator.CalibrationCallback;
import com.zennolor.lightid.sdk.embedded.Calibrator.CalibrationResult;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

class SdkInitializer implements Runnable {
    private static final String TAG = SdkInitializer.class.getSimpleName();

    private final Activity activity;
    private final Intent intent;
    private final SdkDatabaseHelper sdkSettings;
    private final String licenseKey;
    private final SDKMode sdkMode;
    private final InitCallback callback;

    /**
     * These fields are filled in by run and the calibration callback and read by dispatchResult.
     * The defaults describe an unsupported device until a success path changes them.
     */
    private Authenticator authenticator = null;
    private SupportStatus supportStatus = SupportStatus.Unsupported;
    private DecodeType decodeType = DecodeType.None;

    public SdkInitializer(Activity activity, Intent intent, SdkDatabaseHelper sdkSettings,
                          String licenseKey, SDKMode sdkMode, InitCallback callback) {
        this.activity = activity;
        this.intent = intent;
        this.sdkSettings = sdkSettings;
        this.licenseKey = licenseKey;
        this.sdkMode = sdkMode;
        this.callback = callback;
    }

    /**
     * Checks if SDK can be executed on this device.
     *
     * @return ErrorInfo
     */
    private ErrorInfo checkDeviceSupport() {
        // API levels below JELLY_BEAN stop initialization here, before any controller is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return ErrorInfos.androidVersionTooOld;
        }

        DataFlowController dfc = DataFlowController.create(null, this.sdkSettings, this.sdkMode);

        // The rooted-device and USB-debugging check runs only on LOLLIPOP and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dfc.isInvalidDevice()) {
                return ErrorInfos.rootedDeviceOrUsbDebugging;
            }
        }

        // On API 23, LightID is tried first; if isDecodeSupported rejects it, decodeType becomes
        // FrameID and success is returned without checking FrameID support. On API 19, FrameID is
        // tried, and a rejection yields unsupportedCameraApi.
        this.decodeType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? DecodeType.LightID : DecodeType.FrameID;
        if (!dfc.isDecodeSupported(activity, this.decodeType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                decodeType = DecodeType.FrameID;
                return ErrorInfos.noError;
            }
            return ErrorInfos.unsupportedCameraApi;
        }
        return ErrorInfos.noError;
    }

    private void dispatchResult(ErrorInfo errorInfo) {
        if (errorInfo.isSucceeded()) {
            // Only successful results pass out the authenticator and the computed decode state.
            this.callback.onResult(errorInfo, authenticator, supportStatus, decodeType);
        } else {
            this.callback.onResult(errorInfo, null, SupportStatus.Unsupported, DecodeType.None);
        }
    }

    // Returns the required permissions that have not been granted.
    private String[] getMissingPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<String>();

        // Only the camera permission is checked, against this process's pid and uid.
        if (context.checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        return missingPermissions.toArray(new String[0]);
    }

    @Override
    public void run() {
        ErrorInfo errorInfo = checkDeviceSupport();
        if (!errorInfo.isSucceeded()) {
            dispatchResult(errorInfo);
            return;
        }

        // The authenticator is stored before authenticate runs. Failure paths still report null,
        // because dispatchResult drops it for unsuccessful results.
        this.authenticator = Authenticator.create(this.sdkSettings, this.sdkMode);
        AuthResult result = AuthResult.UnknownError;
        try {
            result = this.authenticator.authenticate(this.activity, this.licenseKey, this.intent);

            if(AuthResult.OK.equals(result)) {

            }
        } catch (Exception e) {
            // Any exception becomes UnknownError, which fromAuthResult maps to LID-30067199.
            Logger.logException(TAG, e);
            result = AuthResult.UnknownError;
        }

        if (!AuthResult.OK.equals(result)) {
            dispatchResult(ErrorInfos.fromAuthResult(result));
            return;
        }

        String[] missingPermissions = getMissingPermissions(this.activity);
        // A missing camera permission blocks initialization only on LOLLIPOP and later.
        // ArrayUtils.isEmpty also treats a null array as empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !ArrayUtils.isEmpty(missingPermissions)) {
            dispatchResult(ErrorInfos.noPermission);
            return;
        }

        // The license's frame IDs can narrow the choice. If LightID's value is absent but
        // FrameID's is present, decoding falls back to FrameID; if the chosen type's value is
        // absent with no fallback, the result is UnsupportedDeviceError.
        Set<Integer> frameIds = this.authenticator.getFrameIds();
        if (decodeType.equals(DecodeType.LightID) && !frameIds.contains(DecodeType.LightID.getValue())) {
            if (frameIds.contains(DecodeType.FrameID.getValue())) {
                this.decodeType = DecodeType.FrameID;
            } else {
                result = AuthResult.UnsupportedDeviceError;
                dispatchResult(ErrorInfos.fromAuthResult(result));
                return;
            }
        } else if (decodeType.equals(DecodeType.FrameID) && !frameIds.contains(DecodeType.FrameID.getValue())) {
            result = AuthResult.UnsupportedDeviceError;
            dispatchResult(ErrorInfos.fromAuthResult(result));
            return;
        }

        // FrameID needs no calibration and finishes here as Supported.
        if (decodeType.equals(DecodeType.FrameID)) {
            this.supportStatus = SupportStatus.Supported;
            dispatchResult(ErrorInfos.noError);
            return;
        }
        // LightID goes through calibration; run returns without reporting, and supportListener
        // delivers the result.
        Calibrator.create(this.authenticator, this.sdkSettings, this.sdkMode).calibrate(
                this.activity, this.supportListener);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener exists before
     * run can pass it. A failed calibration falls back to FrameID when the license allows it;
     * otherwise it reports an unsupported device.
     */
    private CalibrationCallback supportListener = new CalibrationCallback() {
        @Override
        public void onCalibrationResult(CalibrationResult result) {
            if (!CalibrationResult.OK.equals(result)) {
                Set<Integer> frameIds = authenticator.getFrameIds();
                if (frameIds.contains(DecodeType.FrameID.getValue())) {
                    supportStatus = SupportStatus.Supported;
                    decodeType = DecodeType.FrameID;
                    dispatchResult(ErrorInfos.noError);
                } else {
                    supportStatus = SupportStatus.Unsupported;
                    decodeType = DecodeType.None;
                    dispatchResult(ErrorInfos.fromAuthResult(AuthResult.UnsupportedDeviceError));
                }
            } else {
                // In this branch the result is OK, so supportStatus becomes Supported and
                // decodeType stays LightID.
                supportStatus = (result == CalibrationResult.OK) ? SupportStatus.Supported : SupportStatus.Unsupported;
                dispatchResult(ErrorInfos.noError);
            }
        }
    };

    /**
     * Receives the final outcome. On failure, authenticator is null, supportStatus is Unsupported
     * and decodeType is None.
     */
    interface InitCallback {
        void onResult(ErrorInfo errorInfo, Authenticator authenticator, SupportStatus supportStatus, DecodeType decodeType);
    }
}
