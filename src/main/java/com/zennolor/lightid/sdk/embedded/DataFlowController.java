/*
 * Declares the camera, AR, decode and attribute-conversion operations of a data-flow controller
 * and builds the concrete one by reflection. create picks one of two class-name tables depending
 * on whether the mode is Develop, reads its "normal" entry, and calls that class's (Authenticator,
 * SdkDatabaseHelper, SDKMode) constructor. The nested listener interfaces carry start and stop
 * outcomes, AR marker changes, decode progress and conversion results back to the caller, and
 * ConvertStatus turns a web-service exception into a status value.
 */
package com.zennolor.lightid.sdk.embedded;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ErrorCode;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class DataFlowController extends BaseController {
    private static final String TAG = DataFlowController.class.getSimpleName();

    /**
     * Both tables are keyed by mode string, and create reads only the "normal" key of each.
     */
    private static final Map<String, String> controllerByMode;
    private static final Map<String, String> authenticatorByMode;

    /**
     * fromErrorStatus never yields OK or NoConvertResult; it only produces the other six values.
     */
    public enum ConvertStatus {
        OK,
        NoConvertResult,
        ConnectionError,
        NetworkError,
        ServerUnavailable,
        ExpiredError,
        ServerError,
        UnknownError;

        /**
         * Checks run in this order and the first match wins, so an exception whose isOk() is true
         * yields ConnectionError before any status check, and one matching none of the five checks
         * yields UnknownError.
         */
        public static ConvertStatus fromErrorStatus(WebServiceBase.ServiceException e) {
            if (e.isOk()) {
                return ConnectionError;
            }
            if (e.isGatewayError()) {
                return NetworkError;
            } else if (e.isServiceUnavailable()) {
                return ServerUnavailable;
            } else if (e.isUnauthorized()) {
                return ExpiredError;
            } else if (e.isOtherError()) {
                return ServerError;
            } else {
                return UnknownError;
            }
        }
    }

    static {
        controllerByMode = new HashMap<>();
        authenticatorByMode = new HashMap<>();

        controllerByMode.put("normal", "com.zennolor.lightid.sdk.embedded.internal.controller.IDConvertDataFlowController");
        authenticatorByMode.put("normal", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");

        controllerByMode.put("linkray", "com.zennolor.lightid.sdk.embedded.internal.controller.IDConvertDataFlowController");
        authenticatorByMode.put("linkray", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");

        controllerByMode.put("rawIDScan", "com.zennolor.lightid.sdk.embedded.internal.controller.RawIDScanDataFlowController");
        authenticatorByMode.put("rawIDScan", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");

    }

    /**
     * onStartFinished reports how a start ended, onStopFinished how a stop ended; stopRequested
     * is true when the data flow itself asked for the stop.
     */
    public interface ResultListener {
        void onStartFinished(ErrorCode errorCode);
        void onStopFinished(ErrorCode errorCode, boolean stopRequested);
    }

    public interface ARMarkerListener {
        void noticeARMarkerDetected();
        void noticeARMarkerLost();
    }

    public interface DecodeListener {
        void onUpdateDecodeProgress(int progress);
        void onDecodeStatusChanged(DecodeStatus decodeStatus);
        void onChangePacketDetected(boolean detected);
    }

    public interface ConvertResultCallback {
        void onResult(ConvertStatus result, ServiceInfo serviceInfo, JSONArray output);
    }

    /**
     * Most start and stop operations return an ErrorCode directly, while startDataFlow,
     * startTextureDataFlow and startScanDataFlow also receive a ResultListener for onStartFinished
     * and onStopFinished.
     */
    public abstract ErrorCode startDataFlow(Context context, Authenticator authenticator, String id, ResultListener listener, ARMarkerListener arMarkerListener);
    public abstract ErrorCode startCameraView(GLSurfaceView glSurfaceView, Context context);
    public abstract ErrorCode startTextureDataFlow(TextureView textureView, DecodeType decodeType, final ResultListener listener);
    public abstract ErrorCode startScanDataFlow(ScanMode scanMode, RectF decodeArea, DecodeConfiguration decodeConfiguration, ResultListener listener, DecodeListener decodeListener, Object previewTarget, ConvertResultCallback callback);
    /**
     * Returns nothing, so its outcome can reach the caller only through the ConvertResultCallback.
     */
    public abstract void convertAttributes(final Activity activity, final JSONArray data, ConvertResultCallback callback);
    public abstract boolean isDecodeSupported(Context context, DecodeType decodeParam);
    public abstract CameraStatus getCameraStatus();
    public abstract boolean isInvalidDevice();
    public abstract ErrorCode stopPreviewFlow();
    public abstract ErrorCode stopARFlow();
    public abstract ErrorCode stopDecodeFlow();

    static DataFlowController create(Authenticator authenticator,
                                          SdkDatabaseHelper sessionState,
                                          SDKMode mode) {
        // Develop mode takes its implementation from the authenticator table
        Map<String, String> infoByMode = null;
        // Calling equals on SDKMode.Develop means a null mode does not throw here; it takes the
        // controller table like any mode other than Develop.
        if (!SDKMode.Develop.equals(mode)) {
            if (!controllerByMode.containsKey("normal")) {
                throw new UnsupportedOperationException();
            }
            infoByMode = controllerByMode;
        } else {
            if (!authenticatorByMode.containsKey("normal")) {
                throw new UnsupportedOperationException();
            }
            infoByMode = authenticatorByMode;
        }

        // Example: SDKMode.Online reads controllerByMode.get("normal"), the IDConvert class, while
        // Develop reads authenticatorByMode.get("normal"), the DevelopAuthenticator class, which
        // must itself extend DataFlowController or asSubclass throws.
        String className = infoByMode.get("normal");
        DataFlowController dataFlowController;
        try {
            Class<? extends DataFlowController> clazz = Class.forName(className).asSubclass(DataFlowController.class);
            // The chosen class must declare a constructor with exactly these parameter types; the
            // mode passed in is forwarded unchanged.
            Constructor<? extends DataFlowController> ctor =
                    clazz.getDeclaredConstructor(Authenticator.class, SdkDatabaseHelper.class, SDKMode.class);
            ctor.setAccessible(true);
            dataFlowController = ctor.newInstance(authenticator, sessionState, mode);
        } catch (Exception e) {
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }

        return dataFlowController;
    }

    /**
     * Protected, so instances come from create or from subclasses.
     */
    protected DataFlowController(Authenticator authenticator,
                        SdkDatabaseHelper sessionState,
                        SDKMode mode) {
        super(authenticator, sessionState, mode);
    }




}
