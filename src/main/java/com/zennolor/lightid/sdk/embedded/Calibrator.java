/*
 * Builds a calibrator for an SDK mode by reflection: create looks the mode up in a table of class
 * names, then instantiate loads that class and calls its (Authenticator, SdkDatabaseHelper,
 * SDKMode) constructor. The outcome of calibrate is handed to a CalibrationCallback as one
 * CalibrationResult value.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class Calibrator extends BaseController {

    private static final String TAG = Calibrator.class.getSimpleName();
    /**
     * Online and Offline both map to the same class name here; create rejects any mode that has no
     * entry.
     */
    private static final Map<SDKMode, String> CALIBRATOR_BY_MODE;
    private static final Map<SDKMode, String> VARIABLE_CALIBRATOR_BY_MODE;

    public enum CalibrationResult {
        OK,
        RequiredCalibration,
        FailToGetSkew,
        ConnectionError,
        NetworkError,
        ServerUnavailable,
        ExpiredError,
        ServerError,
        UnknownError;
    }

    public abstract void calibrate(Context context, CalibrationCallback callback);

    public interface CalibrationCallback {
        void onCalibrationResult(CalibrationResult result);
    }

    static {
        CALIBRATOR_BY_MODE = new HashMap<>();
        VARIABLE_CALIBRATOR_BY_MODE = new HashMap<>();

        CALIBRATOR_BY_MODE.put(SDKMode.Online,
                "com.zennolor.lightid.sdk.embedded.internal.controller.FixedCalibrator");
        CALIBRATOR_BY_MODE.put(SDKMode.Offline,
                "com.zennolor.lightid.sdk.embedded.internal.controller.FixedCalibrator");

        VARIABLE_CALIBRATOR_BY_MODE.put(SDKMode.Online,
                "com.zennolor.lightid.sdk.embedded.internal.controller.VariableCalibrator");
        VARIABLE_CALIBRATOR_BY_MODE.put(SDKMode.Offline,
                "com.zennolor.lightid.sdk.embedded.internal.controller.VariableCalibrator");
    }

    static Calibrator create(Authenticator authenticator, SdkDatabaseHelper sessionState,
                             SDKMode mode) {
        // For example a mode with no entry, such as Develop, ends here with
        // UnsupportedOperationException before any class is loaded.
        if (!CALIBRATOR_BY_MODE.containsKey(mode)) {
            throw new UnsupportedOperationException();
        }
        return instantiate(authenticator, sessionState, mode, CALIBRATOR_BY_MODE.get(mode));
    }

    private static Calibrator instantiate(Authenticator authenticator,
                                          SdkDatabaseHelper sessionState,
                                          SDKMode mode,
                                          String className) {
        Calibrator calibrator;
        try {
            Class<? extends Calibrator> clazz = Class.forName(className)
                    .asSubclass(Calibrator.class);
            // The subclass must declare a constructor with exactly these three parameter types;
            // setAccessible below lets that constructor be non-public.
            Constructor<? extends Calibrator> ctor = clazz.getDeclaredConstructor(
                    new Class[] { Authenticator.class, SdkDatabaseHelper.class, SDKMode.class });
            ctor.setAccessible(true);
            calibrator = ctor.newInstance(authenticator, sessionState, mode);

        } catch (Exception e) {
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
        return calibrator;
    }

    /**
     * Protected, so instances come from create or from subclasses; it only forwards the three
     * values to BaseController.
     */
    protected Calibrator(Authenticator authenticator, SdkDatabaseHelper sessionState,
                     SDKMode mode) {
        super(authenticator, sessionState, mode);
    }


}
