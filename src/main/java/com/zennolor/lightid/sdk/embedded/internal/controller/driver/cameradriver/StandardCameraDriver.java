/*
 * Runs one Camera2 camera for light-ID decoding, preview and AR frame processing. Public calls
 * store their arguments and queue work on a single-thread executor, and most of that work first
 * takes a one-permit semaphore. openCamera opens the device; its onOpened callback builds two
 * image readers (a fixed 640x480 preview reader and a decode reader sized by the settings), loads
 * the sensor's ISO steps, builds manual-exposure preview and decode requests and creates one
 * capture session over all outputs. When the session is configured, a repeating request or burst
 * is chosen from sessionMode, the capture method and the current CameraStatus2, and the returned
 * status is stored. Capture results feed ISO bookkeeping and a failure counter that can queue a
 * camera release; preview frames drive ISO stepping and AR, and decode frames are copied into
 * rotating buffers for imageListener.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ArEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The state fields below are read and written from several threads: the executor, the camera,
 * session and image-reader handler threads, and callers of the public methods. closeLock,
 * sessionLock, captureFailLock, cameraStateLock and the inherited lock each guard only the
 * specific steps that use them.
 */
class StandardCameraDriver extends CameraControllerBase {
    /**
     * Monitor that releaseCamera waits on until the device's onClosed callback sets deviceClosed
     * and notifies it.
     */
    private final Object closeLock;
    /** デバイスの onClosed が届いたかどうか（closeLock で保護） */
    private boolean deviceClosed = false;
    /**
     * The session's onReady notifies this monitor. Each stop path waits on it for up to 300 ms
     * after stopRepeating, so in-flight captures can drain before the next request is set.
     */
    private final Object sessionLock;
    /**
     * One worker thread, so queued start, stop, ISO-update and recovery tasks run one after
     * another in the order they were submitted.
     */
    private ExecutorService executor2;
    /**
     * Key into the map returned by listAvailableCameras in openCamera. The constructor sets 1, and
     * startPreview and startCamera overwrite it.
     */
    private int listIndex;
    /** カメラマネージャ */
    private CameraManager cameraManager;
    /** StartSessionMode として用いる列挙型 */
    enum SessionMode {Preview, Decode};
    /** セッション開始時の動作モード */
    private SessionMode sessionMode;
    /** カメラの性能設定を表すオブジェクト */
    CameraSettings cameraParameter;
    /** プレビューの幅 */
    private static int previewWidth =640;
    /** プレビューの高さ */
    private static int previewHeight =480;
    /** スレッド */
    private HandlerThread cameraThread;
    /** ハンドラ */
    private Handler cameraHandler;
    /** スレッド */
    private HandlerThread imageReaderThread;
    /** ハンドラ */
    private Handler imageReaderHandler;
    /** スレッド */
    private HandlerThread captureSessionThread;
    /** ハンドラ */
    private Handler captureSessionHandler;
    /** カメラデバイスの状態コールバック */
    private CameraDevice.StateCallback cameraStateCallback;
    /** キャプチャセッション実行時のコールバック */
    private CameraCaptureSession.StateCallback sessionStateCallback;
    /** キャプチャ結果のコールバック */
    private CameraCaptureSession.CaptureCallback captureCallback;
    /** カメラオブジェクト */
    private CameraDevice cameraDevice;
    /** キャプチャセッション */
    private CameraCaptureSession captureSession;
    /** プレビュー画像リーダオブジェクト */
    private ImageReader previewImageReader;
    /** プレビュー画像リスナ */
    private ImageReader.OnImageAvailableListener previewImageListener;
    /** デコード画像リーダオブジェクト */
    private ImageReader decodeImageReader;
    /** デコード画像リスナ */
    private ImageReader.OnImageAvailableListener decodeImageListener;
    /** プレビュー用キャプチャリクエスト */
    private CaptureRequest previewRequest;
    /** プレビュー用キャプチャリクエストビルダ */
    private CaptureRequest.Builder previewRequestBuilder;
    /** デコード用キャプチャリクエスト */
    private CaptureRequest decodeRequest;
    /** デコード用キャプチャリクエストビルダ */
    private CaptureRequest.Builder decodeRequestBuilder;
    /**
     * Receives the rolling-shutter skew from the first completed capture after startCamera only.
     * startCamera sets it and stopCamera clears it.
     */
    private CameraControllerBase.FrameTimestampListener skewListener;
    /**
     * Reset by startCamera and set by the first completed capture, so the skew is reported at most
     * once per start.
     */
    private boolean skewReported = false;
    /**
     * Four byte arrays that decode frames are copied into in turn. A consumer that keeps
     * frame.data sees that array refilled four frames later.
     */
    private List<byte[]> decodeBuffers = null;
    /**
     * Next decodeBuffers slot to fill, cycling 0, 1, 2, 3, 0.
     */
    private int decodeBufferIndex = 0;

    /** カメラキャプチャ失敗回数 */
    private int captureFailCount = 0;
    /** 一定の失敗時間もカウントする */
    private Date firstCaptureFailTime = null;
    /** カウントの複数同時更新を防止する */
    private Object captureFailLock = new Object();
    /** カメラ復旧中を示す */
    private boolean hangRecovering = false;
    /** 初期化用のデコード中かどうか */
    private boolean initializingDecode = false;

    /** AR の対象名 */
    private String targetName;

    /** このクラスが保持するTextureViewのSurface */
    private Surface previewSurface = null;

    /** デコード画像をプレビューとして表示するかどうか */
    private boolean showDecodeAsPreview = false;

    /** カメラの状態 */
    private CameraControllerBase.CameraState cameraState = CameraControllerBase.CameraState.Closed;
    /** cameraState の更新を排他する */
    private final Object cameraStateLock = new Object();

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    protected StandardCameraDriver(Context context) {
        super(context);
        // The driver starts with no capture running; every state-dependent branch below reads this
        // field.
        cameraStatus = CameraControllerBase.CameraStatus2.NotInitialized;
        // A single permit. Operations use tryAcquire, so a request that arrives while the permit
        // is held fails at once (mostly with OperatingOtherRequest) instead of waiting.
        semaphore = new Semaphore(1);
        listIndex = 1;

        // Used by openCamera, loadIsoRanges and isDecodeSupported to look up characteristics and
        // open devices.
        cameraManager = (android.hardware.camera2.CameraManager)appContext.getSystemService(Context.CAMERA_SERVICE);

        closeLock = new Object();
        sessionLock = new Object();

        // Created once here; no shown method shuts this executor down.
        executor2 = Executors.newSingleThreadExecutor();
    }

    /**
     * プレビューとデコードのリクエストを生成する。
     *
     * @param preview 通常プレビュー対象 Surface
     * @param previewReaderSurface プレビューリーダーのSurface
     * @param decodeReaderSurface デコードリーダーのSurface
     */
    private void createRequests(Surface preview, Surface previewReaderSurface, Surface decodeReaderSurface) {

        // Without settings nothing is built, and previewRequest and decodeRequest keep whatever
        // values they had.
        if(cameraParameter == null) {
            return;
        }

        try {
            // Converts frames per second to a frame duration in nanoseconds. For example, 30 fps
            // gives 1000000000 / 30 = 33333333 ns.
            frameDuration = 1000000000L / cameraParameter.getFrameRate();

            // For Preview request builder
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // previewSurface is null when no TextureView was given, so the preview request may
            // target only the preview reader.
            if (preview != null) {
                previewRequestBuilder.addTarget(preview);
            }
            if (previewReaderSurface != null) {
                previewRequestBuilder.addTarget(previewReaderSurface);
            }
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // With auto-exposure off, the camera uses the sensitivity, exposure time and frame
            // duration set below. Auto focus and auto white balance stay on.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            previewIso = cameraParameter.getPreviewIso();
            previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, previewIso);
            // The shutter speed setting is a denominator of a second. For example, 1000 gives
            // 1000000000 / 1000 = 1000000 ns, which is 1 ms.
            exposureTime = 1000000000L / cameraParameter.getPreviewShutterSpeed();
            previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            previewRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration);
            // A built request is a snapshot. Later ISO changes rebuild it, and the capture
            // callback tells requests apart by comparing references with previewRequest and
            // decodeRequest.
            previewRequest = previewRequestBuilder.build();

            // For Decode request builder
            decodeRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (decodeReaderSurface != null) {
                decodeRequestBuilder.addTarget(decodeReaderSurface);
            }
            decodeRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            // This value goes only into the request. requestedDecodeIso is managed separately by
            // startDecode and setDecodeIso.
            int decodeIso = cameraParameter.getDecodeIso();
            decodeRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, decodeIso);
            decodeExposureTime = 1000000000L / cameraParameter.getDecodeShutterSpeed();
            decodeRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, decodeExposureTime);
            // The frame duration equals the exposure time. For example, a shutter speed of 8000
            // gives 125000 ns for both.
            decodeRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, 1000000000L / cameraParameter.getDecodeShutterSpeed());

            decodeRequest = decodeRequestBuilder.build();
        } catch (CameraAccessException e) {
            // If creating a request fails, the fields assigned before the failure keep their new
            // values and the rest keep their old ones.
            Logger.logException("StandardCameraDriver", e);
        }
    }

    /**
     * キャプチャセッションを開始する。
     *
     * @param mode 動作モード
     */
     private void openCaptureSession(SessionMode mode) {
        // Validation runs before anything is created. On failure the result goes to the notify
        // method that matches the mode, and the method returns.
        CameraControllerBase.ErrorCode result = CameraControllerBase.ErrorCode.OK;

        if (cameraParameter == null) {
            result = CameraControllerBase.ErrorCode.WrongParameter;
        } else if (cameraDevice == null) {
            result = CameraControllerBase.ErrorCode.NoCameraResource;
        } else if (mode == SessionMode.Preview && previewView == null) {
            result = CameraControllerBase.ErrorCode.FailToSetupCaptureSession;
        }

        if (result != CameraControllerBase.ErrorCode.OK) {
            if (mode == SessionMode.Preview) {
                notifyStartPreviewFinished(result, previewInfo);
            } else {
                notifyStartDecodeFinished(result);
            }
            return;
        }

        // The readers must exist before their surfaces are put into the session list and the
        // requests.
        createImageReaders();

        // Needs cameraDevice for its ID; the checks above guarantee it is non-null.
        loadIsoRanges();


        List<Surface> surfaceList = new ArrayList<>();
        if (previewView != null) {
            // サーフェステクスチャを定義し、サイズを設定する。
            SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
            // The TextureView's buffer is sized to the decode frame size from the settings, not to
            // the 640x480 preview reader size.
            surfaceTexture.setDefaultBufferSize(cameraParameter.getFrameWidth(), cameraParameter.getFrameHeight());

            // プレビュー表示用のサーフェスを定義する。
            previewSurface  = new Surface(surfaceTexture);
        }

        // サーフェスリストを定義し、これを使用して、キャプチャセッションを生成する。
        // リストにはプレビューの他に、リーダのサーフェスも含まれる。

        if(previewSurface != null) {
            surfaceList.add(previewSurface);
        }
        // All outputs are configured in one session. Switching between the preview, decode and
        // burst requests then needs no new session.
        surfaceList.add(previewImageReader.getSurface());
        surfaceList.add(decodeImageReader.getSurface());

        // プレビューとデコードのリクエストを生成する
        createRequests(previewSurface, previewImageReader.getSurface(), decodeImageReader.getSurface());

        // スレッド生成
        captureSessionThread = new HandlerThread("CaptureSessionThread");
        // Session state and capture callbacks arrive on this thread.
        captureSessionThread.start();
        captureSessionHandler = new Handler(captureSessionThread.getLooper());

        captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Any completed capture ends a failure streak, so the thresholds in
                // onCaptureFailed count only consecutive failures.
                synchronized (captureFailLock) {
                    firstCaptureFailTime = null;
                    captureFailCount = 0;
                }

                String reqType = "CaptureRequest...Unknown";
                // Unless the request matches previewRequest, the log reports the last ISO passed
                // to setDecodeIso.
                int iso = requestedDecodeIso;

                // Requests are matched by reference. A result for a request that has since been
                // rebuilt counts as Unknown and falls into the decode branch below.
                if (request == previewRequest) {
                    reqType = "CaptureRequest...Preview";
                    iso = previewIso;
                    // Tells the preview reader listener that the next preview image may be checked
                    // for brightness.
                    previewCaptured = true;
                } else if (request == decodeRequest) {
                    reqType = "CaptureRequest...Decode";
                }

                try {
                    // If a result lacks this key, unboxing null throws NullPointerException. The
                    // catch below then skips logging and ISO bookkeeping for that frame.
                    long skew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);

                    if (skewListener != null && !skewReported) {
                        skewReported = true;
                        skewListener.onFrameTimestamp(skew);
                    }

                    // A zero reading becomes -1 so the division does not divide by zero. A reading
                    // of 10000000 ns logs as 100, meaning 1/100 s.
                    long et = (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) == 0) ? -1 : result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    et = 1000000000L / et;

                    // Frame duration becomes frames per second. For example, 33333333 ns gives 30.
                    long fd = (result.get(CaptureResult.SENSOR_FRAME_DURATION) == 0) ? -1 : result.get(CaptureResult.SENSOR_FRAME_DURATION);
                    fd = 1000000000L / fd;

                    int isoVal = result.get(CaptureResult.SENSOR_SENSITIVITY);

                    String logStr = reqType
                            + ", CaptureResult...ExposureDuration:" + et
                            + ", FPS:" + fd
                            + ", ISO:" + isoVal + "(Requested:" + iso +")"
                            + ", Skew:" + skew;

                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", logStr);

                    if (request == previewRequest) {
                        // adjustPreviewIso compares this sensor-reported value with previewIso to
                        // tell whether the last preview ISO change has taken effect.
                        capturedPreviewIso = isoVal;
                        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "<ISODebug> CapturedPreviewISO:" + capturedPreviewIso);
                    } else {
                        // Rounded to the nearest 100: 749 gives 700 and 750 gives 800.
                        // setDecodeIso compares this rounded value with the requested ISO.
                        capturedDecodeIso = Math.round((float)isoVal / 100) * 100;
                        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "<ISODebug> CapturedDecodeISO:" + capturedDecodeIso);
                    }
                } catch (NullPointerException e) {
                    Logger.logException("StandardCameraDriver", e);
                }

            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "Enter CaptureCallback#onCaptureFailed. ");

                String reqType = "CaptureRequest...Unknown";
                if (request == previewRequest) {
                    reqType = "CaptureRequest...Preview";
                    // A failed preview capture also sets the flag, so the next preview image is
                    // still checked for brightness.
                    previewCaptured = true;
                } else if (request == decodeRequest) {
                    reqType = "CaptureRequest...Decode";
                }

                String logStr = "<OnCaptureFailed>"
                        + reqType
                        + "...FrameNumber:" + failure.getFrameNumber()
                        + ", Reason:" + failure.getReason()
                        + ", ImageCaptured:" + failure.wasImageCaptured();
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", logStr);

                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "Enter CaptureCallback#onCaptureFailed. ");

                synchronized (captureFailLock) {
                    // The first failure of a streak starts the time window.
                    if (captureFailCount == 0) {
                        firstCaptureFailTime = new Date();
                    }
                    captureFailCount++;
                    Date now = new Date();
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "CaptureCallback#onCaptureFailed. mCaptureFailCount:" + captureFailCount);

                    // Recovery triggers after more than 90 consecutive failures, or once 3000 ms
                    // have passed since the streak began. The time check runs only when a failure
                    // arrives.
                    if (captureFailCount > 90 || (firstCaptureFailTime != null && now.getTime() - firstCaptureFailTime.getTime() >= 3000)) {
                        // Only one recovery task is queued at a time. The flag is cleared again
                        // when that task cannot get the semaphore or has released the camera, so a
                        // later failure can try again.
                        if (hangRecovering) {
                            return;
                        }

                        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "Capture fail count or fail time is over than threshold. Close camera. ");

                        hangRecovering = true;
                        // Recovery runs on the executor, behind any queued requests. The session
                        // thread stays free to deliver the onReady that the wait below relies on.
                        executor2.submit(new Runnable() {
                            @Override
                            public void run() {
                                // If another operation holds the permit, this recovery attempt is
                                // dropped; a later failure can queue another one.
                                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                                if (isSemaphoreAcquired) {
                                    running = true;
                                } else {
                                    hangRecovering = false;
                                    return;
                                }

                                // AR傍受中の場合
                                if (cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing) {
                                    ArEngine.stopProcessing();
                                }

                                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "[Camera Hang] Step.1 - Stop repeating. ");
                                try {
                                    if (captureSession != null) {
                                        captureSession.stopRepeating();
                                    }
                                    synchronized (sessionLock) {
                                        // Waits up to 300 ms for onReady after the repeating
                                        // request is stopped.
                                        sessionLock.wait(300);
                                    }
                                    // Waits at least 500 ms, or longer if the settings ask for
                                    // more.
                                    Thread.sleep(Math.max(cameraParameter.getWaitTimeMsAfterCameraStop(), 500));
                                } catch (CameraAccessException | InterruptedException e) {
                                    Logger.logException("StandardCameraDriver", e);
                                }

                                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "[Camera Hang] Step.2 - Release camera. ");
                                releaseCamera();
                                hangRecovering = false;

                                // Sends a stop notification for each operation that was active.
                                // For any other status, such as NotInitialized, nothing is
                                // notified, the permit is released and the status is left as it
                                // is.
                                switch(cameraStatus) {
                                    case Previewing:
                                        notifyStopPreviewFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred); break;
                                    case ARProcessing:
                                        notifyStopARFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred);
                                        notifyStopPreviewFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred); break;
                                    case PreviewingAndDecoding:
                                    case Decoding:
                                        notifyStopDecodeFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred);
                                        notifyStopPreviewFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred); break;
                                    case DecodingForInitialization:
                                        notifyStopDecodeFinished(CameraControllerBase.ErrorCode.RuntimeErrorIsOccurred); break;
                                    default: semaphore.release(); return;
                                }
                                // After a reported hang, the driver is back in its initial status.
                                cameraStatus = CameraControllerBase.CameraStatus2.NotInitialized;
                            }
                        });
                    }
                }


            }
        };

        // Its methods run on captureSessionThread and finish what openCaptureSession started.
        sessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "CameraCaptureSession.StateCallback#onConfigured() <");
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "CameraCaptureSession.StateCallback#onConfigure is called. ");

                // The session and cameraState change together under cameraStateLock.
                synchronized (cameraStateLock) {
                    captureSession = session;
                    cameraState = CameraControllerBase.CameraState.Configured;
                }

                // StartSessionMode に応じたカメラ制御を呼び出す。
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "CameraCaptureSession.StateCallback#onConfigured() StartSessionMode : " + String.valueOf(sessionMode));
                // In decode mode after startCamera, the status moves from NotInitialized to
                // DecodingForInitialization, except when showDecodeAsPreview is set, where nothing
                // matches. OK is notified in every case.
                if (sessionMode == SessionMode.Preview) {
                    cameraStatus = startPreviewCapture();
                    notifyStartPreviewFinished(CameraControllerBase.ErrorCode.OK, previewInfo);
                } else {
                    cameraStatus = startDecodeCapture();
                    notifyStartDecodeFinished(CameraControllerBase.ErrorCode.OK);
                }
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "CameraCaptureSession.StateCallback#onConfigured() >");
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "CameraCaptureSession.StateCallback#onConfigureFailed is called. ");

                // Unwinds whatever capture is running. From DecodingForInitialization with
                // initializingDecode set, stopDecodeCapture returns NotInitialized.
                if (cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding || cameraStatus == CameraControllerBase.CameraStatus2.Decoding) {
                    cameraStatus = stopDecodeCapture();
                    cameraStatus = stopPreviewCapture();
                } else if (cameraStatus == CameraControllerBase.CameraStatus2.DecodingForInitialization) {
                    cameraStatus = stopDecodeCapture();
                } else if(cameraStatus == CameraControllerBase.CameraStatus2.Previewing) {
                    cameraStatus = stopPreviewCapture();
                }

                // The camera is released only when unwinding ended at NotInitialized. That
                // includes a status that was already NotInitialized.
                if (cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized) {
                    synchronized (cameraStateLock) {
                        cameraState = CameraState.ConfigureFailed;
                        releaseCamera();
                    }

                }

                // The failure is reported in every case, to the listener that matches the start
                // mode.
                if (sessionMode == SessionMode.Preview) {
                    notifyStartPreviewFinished(CameraControllerBase.ErrorCode.FailToConfigureCaptureSession, previewInfo);
                } else {
                    notifyStartDecodeFinished(CameraControllerBase.ErrorCode.FailToConfigureCaptureSession);
                }
            }

            @Override
            public void onReady(CameraCaptureSession session) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "CameraCaptureSession.StateCallback#onReady is called. ");

                synchronized (sessionLock) {
                    sessionLock.notify();
                }
            }

            @Override
            public void onClosed(CameraCaptureSession session) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "CameraCaptureSession.StateCallback#onClosed is called. ");
                synchronized (cameraStateLock) {
                    cameraState = CameraState.Closed;
                }
            }
        };

        try {
            // Creating the session is asynchronous; the outcome arrives in onConfigured or
            // onConfigureFailed.
            cameraDevice.createCaptureSession(surfaceList, sessionStateCallback, captureSessionHandler);
        } catch (CameraAccessException e) {
            Logger.logException("StandardCameraDriver", e);
            if (mode == SessionMode.Preview) {
                notifyStartPreviewFinished(CameraControllerBase.ErrorCode.FailToConfigureCaptureSession, previewInfo);
            } else {
                notifyStartDecodeFinished(CameraControllerBase.ErrorCode.FailToConfigureCaptureSession);
            }
        }

    }

    /**
     * Ascending, distinct ISO steps built by loadIsoRanges. Null turns off automatic preview ISO
     * stepping.
     */
    private int[] isoValues;
    /**
     * The preview ISO last requested. adjustPreviewIso updates it as soon as it asks for a change.
     */
    private int previewIso;
    /**
     * The ISO last passed to setDecodeIso. -1 means no request is pending.
     */
    private int requestedDecodeIso;
    private int capturedPreviewIso;
    /**
     * The latest decode-side sensor ISO, rounded to the nearest 100. It is also stamped into each
     * ImageFrame.
     */
    private int capturedDecodeIso;
    private long exposureTime;
    private long decodeExposureTime;
    private long frameDuration;
    /**
     * Handshake between the capture-callback thread, which sets it, and the preview image thread,
     * which clears it.
     */
    private boolean previewCaptured = false;

    /**
     * Steps the preview ISO one notch along isoValues when a preview image is too bright or too
     * dark. Returns true only if a new ISO was requested.
     */
    private boolean adjustPreviewIso(Image image) {
        if (isoValues == null) {
            return false;
        }
        // The tolerance is 30 below ISO 100 and 100 otherwise. For example, with 400 requested, a
        // reported 300 to 500 counts as applied.
        int allowance = (previewIso < 100) ? 30 : 100;

        // The sensor has not yet reached the requested ISO, so no further change is made until it
        // does.
        if (capturedPreviewIso < (previewIso - allowance) || capturedPreviewIso > (previewIso + allowance)) {
            return false;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();

        // Images under 16 pixels in either dimension are not measured.
        if (width < 16 || height < 16) {
            return false;
        }

        int sum = 0;
        int interval = 16;
        int count = 0;

        // Samples the Y plane every 16 pixels on both axes. A 640x480 image gives 40 x 30 = 1200
        // samples, read with absolute get at y * rowStride + x.
        for (int y = 0; y < height; y += interval) {
            for (int x = 0; x < width; x += interval) {
                int val = buffer.get(y * rowStride + x) & 0xFF;
                sum += val;
                ++count;
            }
        }

        // Mean luma from 0 to 255; count is at least 1 because both dimensions are at least 16.
        int brightness = sum / count;
        int newIso = previewIso;

        // Moves to the next lower step. With steps {50, 100, 200, 400, 800} and 400 current, 200
        // is chosen; at the lowest step nothing changes.
        if (brightness > 200) {
            for (int i = isoValues.length - 1; i >= 0; --i) {
                if (previewIso > isoValues[i]) {
                    newIso = isoValues[i];
                    break;
                }
            }
        }

        // Moves to the next higher step. With 400 current, 800 is chosen; brightness from 60 to
        // 200 keeps the ISO.
        if (brightness < 60) {
            for (int i = 0; i < isoValues.length; ++i) {
                if (previewIso < isoValues[i]) {
                    newIso = isoValues[i];
                    break;
                }
            }
        }

        if (newIso != previewIso) {
            // The request is rebuilt later on the executor, but previewIso changes now. The
            // tolerance check then holds further steps until the sensor reports the new value.
            updatePreviewIso(newIso);
            previewIso = newIso;
            return true;
        }

        return false;

    }

    /**
     * Rebuilds the decode request with the new ISO and re-issues decode capture on the executor.
     * This is skipped without notice if the permit is busy or no decode status is active.
     */
    private void updateDecodeIso(final int iso) {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if (isSemaphoreAcquired) {
                    if(cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding ||
                            cameraStatus == CameraControllerBase.CameraStatus2.Decoding ||
                            cameraStatus == CameraControllerBase.CameraStatus2.DecodingForInitialization) {
                        decodeRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                        decodeRequest = decodeRequestBuilder.build();

                        cameraStatus = startDecodeCapture();
                    }

                    semaphore.release();
                }
            }
        });
    }

    /**
     * Rebuilds the preview request and calls startPreviewCapture. In Previewing this re-sets the
     * repeating preview; in PreviewingAndDecoding it re-sets the burst, or only the decode request
     * when decode frames are shown as preview.
     */
    private void updatePreviewIso(final int iso) {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if (isSemaphoreAcquired) {
                    if(cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding ||
                       cameraStatus == CameraControllerBase.CameraStatus2.Previewing) {
                        previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                        previewRequest = previewRequestBuilder.build();

                        cameraStatus = startPreviewCapture();
                    }

                    semaphore.release();
                }
            }
        });
    }

    /**
     * Builds the ISO step table from the sensor's sensitivity range. For example, a range of 64 to
     * 2400 gives 64, 100, 200, 400, 800, 1600, 2400.
     */
    private void loadIsoRanges() {
        if (cameraManager != null) {
            try {
                // Get the characteristics for the selected camera
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());

                // Get the ISO range for the selected camera
                Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                // The TreeSet drops duplicates, such as a range end that equals a standard value,
                // and keeps the values sorted.
                TreeSet<Integer> isoSet = new TreeSet<>();
                isoSet.add(isoRange.getLower());
                isoSet.add(isoRange.getUpper());

                int[] constantIsoValues = new int[] { 50, 100, 200, 400, 800, 1600, 3200 };
                for (int isoVal : constantIsoValues) {
                    if (isoRange.contains(isoVal)) {
                        isoSet.add(isoVal);
                    }
                }
                isoValues = new int[isoSet.size()];
                for (int i = 0; i < isoValues.length; ++i) {
                    // pollFirst takes the smallest value left, so the array comes out ascending.
                    isoValues[i] = isoSet.pollFirst();
                }
            } catch (Exception e) {
                Logger.logException("StandardCameraDriver", e);
                // Any failure, such as a missing range, turns off automatic preview ISO stepping
                // for this session.
                isoValues = null;
            }
        }
    }

    /**
     * Builds one burst period: the decode request repeated getDecodeFrameRate times, then the
     * preview request repeated getPreviewFrameRate times. For example, 3 and 1 give [decode,
     * decode, decode, preview].
     */
    private List<CaptureRequest> buildBurstRequests() {
        List<CaptureRequest> requestList = new ArrayList<>();
        for (int i=0; i < cameraParameter.getDecodeFrameRate(); i++) {
            requestList.add(decodeRequest);
        }
        for (int i=0; i < cameraParameter.getPreviewFrameRate(); i++) {
            requestList.add(previewRequest);
        }
        return requestList;
    }

    /**
     * カメラ使用を開始する。
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera() throws CameraDriverException {
        // The permission check comes before the permit is taken; every later check throws after
        // the permit has been acquired.
        if (!hasCameraPermission()) {
            CameraDriverException ae = new CameraDriverException();
            ae.result = CameraControllerBase.ErrorCode.CameraAccessNotPermitted;
            throw ae;
        }

        if(!semaphore.tryAcquire()){
            CameraDriverException ae = new CameraDriverException();
            ae.result = CameraControllerBase.ErrorCode.OperatingOtherRequest;
            throw ae;
        }

        if(cameraParameter == null){
            CameraDriverException ae = new CameraDriverException();
            ae.result = CameraControllerBase.ErrorCode.WrongParameter;
            throw ae;
        }

        // A given TextureView must already have its SurfaceTexture, which openCaptureSession
        // reads.
        if(previewView != null){
            if(!previewView.isAvailable()){
                CameraDriverException ae = new CameraDriverException();
                ae.result = CameraControllerBase.ErrorCode.PreviewViewIsNotAvailable;
                throw ae;
            }
        }

        //カメラの確認
        Map<Integer, List<String>> cameraLists = CameraControllerBase.listAvailableCameras(appContext, DecodeType.LightID);
        // The first camera in the selected list is used unless the settings name a primary camera
        // ID.
        List<String> cameraIDs = cameraLists.get(listIndex);
        if(cameraIDs.size() == 0){
            CameraDriverException ae = new CameraDriverException();
            ae.result = CameraControllerBase.ErrorCode.FailToSetupCaptureSession;
            throw ae;
        }
        String cameraId = cameraIDs.get(0);
        if (cameraParameter.getPrimaryCameraId() != null) {
            cameraId = cameraParameter.getPrimaryCameraId();
        }

        //スレッド生成
        cameraThread = new HandlerThread("CameraThread");
        // Device state callbacks, and with them openCaptureSession through onOpened, run on this
        // thread.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        //カメラオブジェクトを取得
        try {
            cameraStateCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>",  "CameraDevice.StateCallback#onOpened is called. ");

                    // The session is built right here on the camera thread, in the mode that the
                    // start call chose.
                    cameraDevice = camera;
                    openCaptureSession(sessionMode);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>",  "CameraDevice.StateCallback#onDisconnected is called. ");

                    // 内部のAPIの制御とは無関係に、カメラのデバイスリソースの開放が必要となった場合に呼び出される。
                    // リソースを開放する。
                    cameraDevice = camera;
                    releaseCamera();
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>",  "CameraDevice.StateCallback#onClosed is called. ");
                    synchronized (closeLock) {
                        // Recorded so that a releaseCamera that starts after this callback does
                        // not wait.
                        deviceClosed = true;
                        closeLock.notify();
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>",  "CameraDevice.StateCallback#onError is called. ");

                    // リソースを開放する。ここでは OpenCamera時のエラー扱いとする。
                    camera.close();
                    if (sessionMode == SessionMode.Preview) {
                        notifyStartPreviewFinished(CameraControllerBase.ErrorCode.FailToGetCameraDeviceResource, previewInfo);
                    } else {
                        notifyStartDecodeFinished(CameraControllerBase.ErrorCode.FailToGetCameraDeviceResource);
                    }
                }
            };

            int w = cameraParameter.getFrameWidth();
            int h = cameraParameter.getFrameHeight();
            int orientation = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The AR engine gets the preview reader size, the decode frame size and the sensor
            // orientation before the device opens.
            ArEngine.initialize(previewWidth, previewHeight, w, h, orientation);

            // Returns before the device is open; the result arrives in cameraStateCallback.
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            Logger.logException("StandardCameraDriver", e);
            CameraDriverException ae = new CameraDriverException();
            // An access error while opening is reported as CameraAccessNotPermitted.
            ae.result = CameraControllerBase.ErrorCode.CameraAccessNotPermitted;
            throw ae;
        }
    }

    /**
     * カメラの使用を終了し、関連するリソースを開放する。
     */
    private void releaseCamera() {
        // Teardown order: AR engine, session, device, readers, preview surface, requests, handler
        // threads, then the wait for the device's onClosed.
        ArEngine.release();

        if(captureSession != null){
            captureSession.close();
            captureSession = null;
        }
        if(cameraDevice != null){
            cameraDevice.close();
            cameraDevice = null;
        }
        if(previewImageReader != null){
            previewImageReader.close();
            previewImageReader = null;
        }
        if(decodeImageReader != null){
            decodeImageReader.close();
            decodeImageReader = null;
        }
        if(previewSurface != null){
            previewSurface.release();
            previewSurface = null;
        }
        previewRequestBuilder = null;
        previewRequest = null;
        decodeRequestBuilder = null;
        // With the requests nulled, a queued ISO update or capture start cannot reuse requests
        // from the closed session.
        decodeRequest = null;
        // quitSafely still delivers the callbacks already posted, such as the device's onClosed.
        if(cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
        }
        if(imageReaderThread != null) {
            imageReaderThread.quitSafely();
            imageReaderThread = null;
        }
        if(captureSessionThread != null) {
            captureSessionThread.quitSafely();
            captureSessionThread = null;
        }

        synchronized (closeLock) {
            try {
                // Blocks for up to 3000 ms for the device onClosed callback, unless it has already
                // come, then continues either way.
                if (!deviceClosed) {
                    closeLock.wait(3000);
                }
            } catch (InterruptedException e) {
                Logger.logException("StandardCameraDriver", e);
            }
            // Reset for the next open, whether the callback arrived or the wait timed out.
            deviceClosed = false;
        }
    }

    /**
     * イメージリーダを生成する。
     */
    private void createImageReaders() {
        //スレッド生成
        imageReaderThread = new HandlerThread("ImageReaderThread");
        // Each call starts a new ImageReaderThread. Both listeners run on it, so preview and
        // decode frames are handled one at a time.
        imageReaderThread.start();
        imageReaderHandler = new Handler(imageReaderThread.getLooper());

        // The preview reader is always 640x480 and holds at most two images at once.
        previewImageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
        previewImageListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "PreviewImageReaderListener.onImageAvailable() <");

                Image image = reader.acquireNextImage();
                // Only an image that follows a completed or failed preview capture is measured.
                // Images are not matched to results by frame number.
                if (previewCaptured) {
                    previewCaptured = false;

                    adjustPreviewIso(image);
                }

                // AR
		if (ArEngine.isEnabled()) {
			Image.Plane[] planes = image.getPlanes();
			ByteBuffer yBuffer = planes[0].getBuffer();
			ByteBuffer uBuffer = planes[1].getBuffer();
			ByteBuffer vBuffer = planes[2].getBuffer();

			int width = image.getWidth();
			int height = image.getHeight();
			int ySize = yBuffer.remaining();
			int uSize = uBuffer.remaining();
			int vSize = vBuffer.remaining();
			int yRowStride = image.getPlanes()[0].getRowStride();
			int uvRowStride = image.getPlanes()[1].getRowStride();
			int uvPixelStride = image.getPlanes()[1].getPixelStride();

			int requiredSize = ySize + uSize + vSize;

			// Each frame gets a buffer of its own, as the worker may still be reading the previous
			// one. Layout: Y bytes, then U bytes, then V bytes. Plane sizes and strides are passed
			// along so the engine can find the samples.
			final byte[] previewBuffer = new byte[requiredSize];

			yBuffer.get(previewBuffer, 0, ySize);
			uBuffer.get(previewBuffer, ySize, uSize);
			vBuffer.get(previewBuffer, ySize + uSize, vSize);

			// lock protects workerExecutor, which stopAr shuts down and sets to null.
			synchronized (lock) {
				// After stopAr shuts down and clears the executor, frames are not sent for AR
				// processing.
				if (workerExecutor != null && !workerExecutor.isShutdown()) {
					workerExecutor.submit(new Runnable() {
						@Override
						public void run() {
							try {
								// The sizes and strides are captured locals, so each task uses its
								// own frame's layout.
								ArEngine.processFrame(previewBuffer, width, height,
									ySize, uSize, vSize, yRowStride, uvRowStride, uvPixelStride);
							} catch (Exception e) {
								Logger.logException("StandardCameraDriver", e);
							}
						}
					});
				}
			}
		}

		// Closing returns the image slot to the two-image reader.
		image.close();

                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "PreviewImageReaderListener.onImageAvailable() >");
            }
        };
        previewImageReader.setOnImageAvailableListener(previewImageListener, imageReaderHandler);


        // The decode reader uses the frame size from the settings and also holds two images.
        decodeImageReader = ImageReader.newInstance(cameraParameter.getFrameWidth(), cameraParameter.getFrameHeight(), ImageFormat.YUV_420_888, 2);
        decodeImageListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "DecodeImageReaderListener.onImageAvailable() <");
                if (imageListener == null) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "DecodeImageReaderListener.onImageAvailable() > listener is null");
                    // The image still goes back, or the two-image reader fills and capture stalls.
                    imageReader.acquireNextImage().close();
                    return;
                }

                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "DecodeImageReaderListener.onImageAvailable() mCameraStatus : " + String.valueOf(cameraStatus));
                // Decode frames are dropped while no decode status is active. ARProcessing still
                // lets frames through.
                if(cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized ||
                        cameraStatus == CameraControllerBase.CameraStatus2.Previewing){
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "DecodeImageReaderListener.onImageAvailable() >");
                    imageReader.acquireNextImage().close();
                    return;
                }
                Image image = imageReader.acquireNextImage();
                Image.Plane [] planes = image.getPlanes();
                ByteBuffer y = planes[0].getBuffer();
                ByteBuffer u = planes[1].getBuffer();
                ByteBuffer v = planes[2].getBuffer();

                // 4 個のバッファをローテーションして再利用する

                ImageFrame frame = new ImageFrame();
                // Plane sizes and strides travel with the frame so the consumer can split the
                // packed Y, U, V bytes.
                frame.yPlaneSize = y.remaining();
                frame.uPlaneSize = u.remaining();
                frame.vPlaneSize = v.remaining();
                frame.yRowStride = image.getPlanes()[0].getRowStride();
                frame.uvRowStride = image.getPlanes()[1].getRowStride();
                frame.uvPixelStride = image.getPlanes()[1].getPixelStride();

                int length = frame.yPlaneSize + frame.uPlaneSize + frame.vPlaneSize;

                // Four buffers are sized to the first frame. They are all replaced when the next
                // slot is too small; larger buffers are kept, so data can be longer than the three
                // planes together.
                if (decodeBuffers == null) {
                    decodeBuffers = new ArrayList<byte[]>();
                    for (int i = 0; i < 4; i++) {
                        decodeBuffers.add(new byte[length]);
                        decodeBufferIndex = 0;
                    }
                } else if(decodeBuffers.get(decodeBufferIndex).length < length) {
                    decodeBuffers.clear();
                    for (int i = 0; i < 4; i++) {
                        decodeBuffers.add(new byte[length]);
                        decodeBufferIndex = 0;
                    }
                }

                byte[] frameData = decodeBuffers.get(decodeBufferIndex);
                // Advances cyclically. After slot 3 comes slot 0.
                decodeBufferIndex = (decodeBufferIndex + 1) % 4;
                y.get(frameData, 0, frame.yPlaneSize);
                u.get(frameData, frame.yPlaneSize, frame.uPlaneSize);
                v.get(frameData, frame.yPlaneSize + frame.uPlaneSize, frame.vPlaneSize);

                // The image is released right after the copy, before the listener runs, so the
                // reader is not held by a slow consumer.
                image.close();

                frame.data = frameData;
                // This is the latest rounded decode ISO from the capture callback, not necessarily
                // the ISO of this exact frame.
                frame.decodeIso = capturedDecodeIso;

                if (imageListener != null) {
                    imageListener.onImageAvailable(frame);
                }
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "DecodeImageReaderListener.onImageAvailable() >");
            }
        };
        decodeImageReader.setOnImageAvailableListener(decodeImageListener, imageReaderHandler);
    }

    /**
     * デコード用のキャプチャを開始する。
     * @return 処理完了後のUseCase
     */
    private CameraControllerBase.CameraStatus2 startDecodeCapture() {
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() <");

        CameraControllerBase.CameraStatus2 nextStatus = cameraStatus;

        if(captureSession == null){
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        // Builders keep their targets, so once the preview surface is added it stays on
        // decodeRequest for later rebuilds.
        if (showDecodeAsPreview && previewSurface != null) {
            decodeRequestBuilder.addTarget(previewSurface);
            decodeRequest = decodeRequestBuilder.build();
        }

        try {
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() CameraParameter.CaptureMethod = " + cameraParameter.getCaptureMethod());

            if (showDecodeAsPreview) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_REQUEST] CameraStatus = " + cameraStatus);

                // When decode frames are also the preview, only the decode request repeats, so the
                // preview request is stopped first.
                captureSession.stopRepeating();
                synchronized (sessionLock) {
                    sessionLock.wait(300);
                }

                if ((cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding)
                        || (cameraStatus == CameraControllerBase.CameraStatus2.Previewing)) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_REQUEST] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.PreviewingAndDecoding;
                } else if (cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing) {
                    // AR傍受中の場合
                    ArEngine.stopProcessing();
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_BURST] call setRepeatingRequest(decode) !!Changed!!");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.PreviewingAndDecoding;
                }

            } else if ("REPEATING_BURST".equals(cameraParameter.getCaptureMethod())) {

                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_BURST] CameraStatus = " + cameraStatus);

                if ((cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding)
                        || (cameraStatus == CameraControllerBase.CameraStatus2.Previewing)) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_BURST] call setRepeatingBurst");
                    captureSession.setRepeatingBurst(buildBurstRequests(), captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.PreviewingAndDecoding;
                } else if ((cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized && initializingDecode) || (cameraStatus == CameraControllerBase.CameraStatus2.Decoding)) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_BURST] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.DecodingForInitialization;
                } else if (cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing) {
                    // AR傍受中の場合
                    ArEngine.stopProcessing();
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [REPEATING_BURST] call setRepeatingBurst");
                    captureSession.setRepeatingBurst(buildBurstRequests(), captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.PreviewingAndDecoding;
                }

            } else { // decode only

                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [DECODE ONLY] CameraStatus = " + cameraStatus);

                // Decode-only mode stops preview frames entirely, then waits for the session to
                // settle before setting the decode request.
                captureSession.stopRepeating();
                synchronized (sessionLock) {
                    sessionLock.wait(300);
                }

                if(cameraParameter.getWaitTimeMsAfterCameraStop() > 0){
                    Thread.sleep(cameraParameter.getWaitTimeMsAfterCameraStop());
                }

                if (cameraStatus == CameraControllerBase.CameraStatus2.Previewing) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.Decoding;
                } else if ((cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized && initializingDecode) || (cameraStatus == CameraControllerBase.CameraStatus2.Decoding)
                        || (cameraStatus == CameraControllerBase.CameraStatus2.DecodingForInitialization)) {
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.Decoding;

                    // In an initialization decode the status is DecodingForInitialization, so
                    // stopCamera and stopDecode will release the camera.
                    if (initializingDecode) {
                        nextStatus = CameraControllerBase.CameraStatus2.DecodingForInitialization;
                    }
                } else if(cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing) {
                    // AR傍受中の場合
                    ArEngine.stopProcessing();
                    Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraControllerBase.CameraStatus2.Decoding;

                }

            }
        } catch (CameraAccessException | IllegalStateException | InterruptedException e) {
            // When a call throws, nextStatus keeps its earlier value, because it is assigned only
            // after each call succeeds.
            Logger.logException("StandardCameraDriver", e);
        }

        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startDecodeCapture() > nextStatus : " + nextStatus);
        return nextStatus;

    }

    /**
     * プレビュー用のキャプチャを開始する。
     * @return 処理完了後のUseCase
     */
    private CameraControllerBase.CameraStatus2 startPreviewCapture() {
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() <");

        CameraControllerBase.CameraStatus2 nextStatus = cameraStatus;

        if(captureSession == null){
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        try {
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() CameraStatus = " + cameraStatus);

            if (cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized
                    || cameraStatus == CameraControllerBase.CameraStatus2.Previewing) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() call setRepeatingRequest(preview)");
                captureSession.setRepeatingRequest(previewRequest, captureCallback, captureSessionHandler);
                nextStatus = CameraControllerBase.CameraStatus2.Previewing;

            } else if (showDecodeAsPreview && cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() call setRepeatingRequest(decode)");
                captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);

            } else if ("REPEATING_BURST".equals(cameraParameter.getCaptureMethod()) && cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding) {
                Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() call setRepeatingBurst");
                captureSession.setRepeatingBurst(buildBurstRequests(), captureCallback, captureSessionHandler);
                nextStatus = CameraControllerBase.CameraStatus2.PreviewingAndDecoding;
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Logger.logException("StandardCameraDriver", e);
        }
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "startPreviewCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }

    /**
     * デコード用のキャプチャを停止する。
     * @return 処理完了後のUseCase
     */
    private CameraControllerBase.CameraStatus2 stopDecodeCapture() {
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopDecodeCapture() <");

        CameraControllerBase.CameraStatus2 nextStatus = cameraStatus;

        if(captureSession == null){
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopDecodeCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        try {
            captureSession.stopRepeating();
            synchronized (sessionLock) {
                sessionLock.wait(300);
            }

            if(cameraParameter.getWaitTimeMsAfterCameraStop() > 0){
                Thread.sleep(cameraParameter.getWaitTimeMsAfterCameraStop());
            }

            // Burst or decode-as-preview sessions that were showing preview go back to the preview
            // request alone.
            if (("REPEATING_BURST".equals(cameraParameter.getCaptureMethod()) || showDecodeAsPreview)
                    && cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding) {
                captureSession.setRepeatingRequest(previewRequest, captureCallback, captureSessionHandler);
                nextStatus = CameraControllerBase.CameraStatus2.Previewing;
            } else if ("REPEATING_REQUEST".equals(cameraParameter.getCaptureMethod())
                    && cameraStatus == CameraControllerBase.CameraStatus2.Decoding) {
                captureSession.setRepeatingRequest(previewRequest, captureCallback, captureSessionHandler);
                nextStatus = CameraControllerBase.CameraStatus2.Previewing;
            } else if (initializingDecode) {
                nextStatus = CameraControllerBase.CameraStatus2.NotInitialized;
            }
        } catch (CameraAccessException | InterruptedException | IllegalStateException e) {
            Logger.logException("StandardCameraDriver", e);
        }
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopDecodeCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }

    /**
     * プレビュー用のキャプチャを停止する。
     * @return 停止後のUseCase
     */
    private CameraControllerBase.CameraStatus2 stopPreviewCapture() {
        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopPreviewCapture() <");

        CameraControllerBase.CameraStatus2 nextStatus = cameraStatus;

        if(captureSession == null){
            Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopPreviewCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        if(cameraStatus == CameraControllerBase.CameraStatus2.Previewing) {
            try {
                captureSession.stopRepeating();
                synchronized (sessionLock) {
                    sessionLock.wait(300);
                }

                if(cameraParameter.getWaitTimeMsAfterCameraStop() > 0){
                    Thread.sleep(cameraParameter.getWaitTimeMsAfterCameraStop());
                }
                nextStatus = CameraControllerBase.CameraStatus2.NotInitialized;

            } catch (CameraAccessException | InterruptedException | IllegalStateException e ) {
                Logger.logException("StandardCameraDriver", e);
            }
        }

        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver", "stopPreviewCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }


    @Override
    public CameraStatus2 getCameraStatus() {
        return cameraStatus;
    }


    /**
     * The arguments are stored on the caller's thread; opening the camera is queued on the
     * executor, and its outcome comes through notifyStartPreviewFinished.
     */
    @Override
    public void startPreview(int listIndex,
                             final CameraSettings cameraParameter,
                             TextureView cameraPreview,
                             CameraControllerBase.PreviewStateListener listener,
                             CameraControllerBase.DriverHandle handle) {

        this.listIndex = listIndex;
        this.cameraParameter = cameraParameter;
        this.previewView = cameraPreview;
        this.previewListener = listener;
        this.sessionMode = SessionMode.Preview;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openCamera();
                } catch (CameraDriverException cde) {
                    Logger.logException("StandardCameraDriver", cde);
                    notifyStartPreviewFinished(cde.result, previewInfo);
                }
            }
        });

    }

    @Override
    public void startCamera(int listIndex,
                            final CameraSettings cameraParameter,
                            DecodeStateListener decodeStateListener,
                            FrameTimestampListener skewListener) {

        // Marks this start as an initialization decode, which startDecodeCapture and
        // stopDecodeCapture check.
        this.initializingDecode = true;
        // The skew listener and its one-shot flag are reset for each start.
        this.skewListener = skewListener;
        this.skewReported = false;

        this.listIndex = listIndex;
        this.cameraParameter = cameraParameter;
        this.decodeListener = decodeStateListener;
        // Decode mode makes onConfigured call startDecodeCapture instead of startPreviewCapture.
        this.sessionMode = SessionMode.Decode;

        executor2.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openCamera();
                } catch (CameraDriverException cde) {

                    Logger.logException("StandardCameraDriver", cde);
                    notifyStartDecodeFinished(cde.result);
                }
            }
        });

    }

    @Override
    public void setCameraStatus(CameraControllerBase.CameraStatus2 cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    @Override
    public void startDecode(CameraControllerBase.DecodeStateListener decodeListener, CameraControllerBase.ImageListener imageListener, DecodeConfiguration decodeConfiguration) {

        Logger.writeLog(Logger.LogLevel.DEBUG, "StandardCameraDriver<CameraDebug>", "startDecode() called" );

        // Listeners are stored before the queued task runs, so decode frames may reach
        // imageListener as soon as capture switches.
        this.decodeListener = decodeListener;

        this.imageListener = imageListener;

        // -1 means no ISO request is pending, so the first setDecodeIso always applies.
        requestedDecodeIso = -1;

        if (decodeConfiguration.getConfigurations(DecodeType.LightID) != null) {
            // Reads the SHOW_DECODE_IMAGE_AS_PREVIEW entry from the LightID configuration.
            // startDecodeCapture, startPreviewCapture and stopDecodeCapture all read this flag.
            showDecodeAsPreview = (Boolean)decodeConfiguration.getConfigurations(DecodeType.LightID).get(DecodeConfiguration.Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString());
        } else {
            showDecodeAsPreview = false;
        }

        executor2.submit(new Runnable() {
            @Override
            public void run() {
                CameraControllerBase.ErrorCode result = CameraControllerBase.ErrorCode.OK;
                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if (isSemaphoreAcquired) {
                    running = true;
                } else {
                    result = CameraControllerBase.ErrorCode.OperatingOtherRequest;
                    notifyStartDecodeFinished(result);
                    return;
                }

                if (cameraDevice != null) {
                    // Decode can start only from Previewing or ARProcessing. NotInitialized and
                    // the decode statuses are answered with error codes.
                    if ((cameraStatus == CameraControllerBase.CameraStatus2.Previewing)
                            || (cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing)) {
                        // 動作条件を満たすときのみ startDecodeCapture() を実行する。
                        cameraStatus = startDecodeCapture();
                    } else if (cameraStatus == CameraStatus2.NotInitialized) {
                        result = CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
                    } else {
                        result = CameraControllerBase.ErrorCode.DecodeAlreadyStarted;
                    }
                } else {
                    result = CameraControllerBase.ErrorCode.NoCameraResource;
                }
                // OK is notified for the accepted statuses even if startDecodeCapture left the
                // status unchanged.
                notifyStartDecodeFinished(result);
            }
        });
    }

    /**
     * ARを開始する。
     */
    @Override
    public void startAr(String targetName, ArStateListener listener) {
        this.targetName = targetName;
        this.arListener = listener;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = CameraControllerBase.ErrorCode.OK;
                if (cameraDevice != null) {
                    // 動作条件を満たすときのみ startAr() を実行する。
                    if ((cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding)
                            || (cameraStatus == CameraControllerBase.CameraStatus2.Previewing)
                            || (cameraStatus == CameraControllerBase.CameraStatus2.DecodingForInitialization)
                            || (cameraStatus == CameraControllerBase.CameraStatus2.Decoding)
                    ) {
                        synchronized (lock) {
                            // The AR worker executor is created once and reused until stopAr
                            // clears it.
                            if (workerExecutor == null) {
                                workerExecutor = Executors.newSingleThreadExecutor();
                            }
                        }

                        int mode = ArEngine.resolveMode(StandardCameraDriver.this.targetName);

                        // 1 が返された場合は既定のモードを用いる
                        if (1 == mode) {
                            mode = ArEngine.getDefaultMode();
                        }

                        // The mode from the AR engine is turned into the reported error code, with
                        // OK meaning nothing is sent.
                        errorCode = toErrorCode(mode);
                    } else if (cameraStatus == CameraStatus2.NotInitialized) {
                        errorCode = CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
                    } else {
                        errorCode = CameraControllerBase.ErrorCode.ARAlreadyStarted;
                    }
                } else {
                    errorCode = CameraControllerBase.ErrorCode.NoCameraResource;
                }
                if (!errorCode.equals(CameraControllerBase.ErrorCode.OK)) {
                    notifyStartARFinished(errorCode);
                }
            }
        });

    }

    @Override
    public void setDecodeIso(int iso) {
        // 前回要求した ISO がまだ反映されていない場合、または同じ ISO の場合は何もしない
        if (requestedDecodeIso >= 0) {
            // For example, with 800 requested and 700 captured, the call is ignored; with 800
            // requested and 800 captured, a call for 400 is applied, and a call for 800 is
            // ignored.
            if (requestedDecodeIso != capturedDecodeIso || capturedDecodeIso == iso) {
                return;
            }
        }
        requestedDecodeIso = iso;
        // The new ISO is recorded before the queued update runs, so repeated calls are ignored
        // until a decode capture reports it.
        updateDecodeIso(iso);
    }

    /**
     * カメラが正しく取得できるか確認を行う
     */
    @Override
    public boolean isDecodeSupported(){
        boolean startDecode = false;
        try {
            String[] ids = cameraManager.getCameraIdList();
            if (ArrayUtils.isEmpty(ids)) {
                return false;
            }

            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // マニュアルセンサー制御に対応したカメラのみを対象にする
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (ArrayUtils.isEmpty(capabilities)) {
                    continue;
                }
                boolean hasManualSensor = false;
                for (int capability : capabilities) {
                    if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                        hasManualSensor = true;
                        break;
                    }
                }
                if (!hasManualSensor) {
                    continue;
                }
                // 縦1000ピクセル以上を確認
                StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera without a stream map throws here, which the catch below turns into
                // false.
                Size[] sizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
                if (ArrayUtils.isEmpty(sizes)) {
                    continue;
                }
                boolean valid = false;
                for (Size size : sizes) {
                    if (size.getHeight() >= 1000) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    startDecode = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logException("StandardCameraDriver", e);
            startDecode = false;
        }

        return startDecode;
    }

    /**
     * ARを終了する。
     */
    @Override
    public void stopAr() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = CameraControllerBase.ErrorCode.OK;
                // 動作条件を満たすときのみ AR を停止する。
                if(cameraStatus == CameraControllerBase.CameraStatus2.ARProcessing){
                    // AR動作中の場合
                    synchronized (lock) {
                        if (workerExecutor != null) {
                            workerExecutor.shutdownNow();
                            workerExecutor = null;
                        }
                    }
                    ArEngine.stopProcessing();
                    cameraStatus = CameraStatus2.Previewing;
                } else if(cameraStatus == CameraStatus2.NotInitialized) {
                    errorCode = CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
                } else {
                    errorCode = CameraControllerBase.ErrorCode.ARAlreadyStopped;
                }
                if (!errorCode.equals(CameraControllerBase.ErrorCode.OK)) {
                    notifyStopARFinished(errorCode);
                }
            }
        });
    }


    /**
     * デコードを終了する。
     */
    @Override
    public void stopDecode() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                CameraControllerBase.ErrorCode result = CameraControllerBase.ErrorCode.OK;

                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if(isSemaphoreAcquired) {
                    running = true;
                } else {
                    // 停止に失敗した場合は動作を継続する。
                    result = CameraControllerBase.ErrorCode.OperatingOtherRequest;
                    notifyStopDecodeFinished(result);
                    return;
                }

                if ((cameraStatus == CameraControllerBase.CameraStatus2.PreviewingAndDecoding) || (cameraStatus == CameraControllerBase.CameraStatus2.Decoding)) {
                    // 動作条件を満たすときのみ stopDecodeCapture() を実行する。
                    cameraStatus = stopDecodeCapture();
                } else if (cameraStatus == CameraStatus2.DecodingForInitialization) {
                    // An initialization decode also releases the camera after stopping capture.
                    cameraStatus = stopDecodeCapture();
                    releaseCamera();
                } else if (cameraStatus == CameraStatus2.NotInitialized) {
                    result = CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
                } else {
                    result = CameraControllerBase.ErrorCode.DecodeAlreadyStopped;
                }
                // The result is notified for every status once the permit was taken.
                notifyStopDecodeFinished(result);
            }
        });
    }


    @Override
    public void stopCamera() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                CameraControllerBase.ErrorCode result = CameraControllerBase.ErrorCode.OK;

                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if(isSemaphoreAcquired) {
                    running = true;
                } else {
                    // 停止に失敗した場合は動作を継続する。
                    result = CameraControllerBase.ErrorCode.OperatingOtherRequest;
                    initializingDecode = false;
                    skewListener = null;
                    notifyStopDecodeFinished(result);
                    return;
                }

                if (cameraStatus == CameraControllerBase.CameraStatus2.DecodingForInitialization) {
                    // 動作条件を満たすときのみ stopDecodeCapture() を実行する。
                    cameraStatus = stopDecodeCapture();
                    // The camera is released only if stopping returned NotInitialized, as it does
                    // while initializingDecode is set.
                    if (cameraStatus == CameraStatus2.NotInitialized) {
                        releaseCamera();
                    }
                } else {
                    result = CameraControllerBase.ErrorCode.DecodeAlreadyStopped;
                }

                initializingDecode = false;
                skewListener = null;

                notifyStopDecodeFinished(result);
            }
        });
    }

    /**
     * カメラの使用を終了する。
     */
    @Override
    public void release() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                CameraControllerBase.ErrorCode result = CameraControllerBase.ErrorCode.OK;

                boolean isSemaphoreAcquired = semaphore.tryAcquire();
                if(isSemaphoreAcquired) {
                    running = true;
                } else {
                    // 停止に失敗した場合は動作を継続する。
                    result = CameraControllerBase.ErrorCode.OperatingOtherRequest;
                    notifyStopPreviewFinished(result);
                    return;
                }

                if ((cameraStatus == CameraControllerBase.CameraStatus2.Previewing)) {
                    // 動作条件を満たすときのみ stopPreviewCapture() を実行する。
                    cameraStatus = stopPreviewCapture();
                    // A failed stop leaves the status at Previewing, and then the camera is not
                    // released.
                    if (cameraStatus == CameraStatus2.NotInitialized) {
                        releaseCamera();
                    }
                } else if (cameraStatus == CameraControllerBase.CameraStatus2.NotInitialized) {
                    result = CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
                } else {
                    result = CameraControllerBase.ErrorCode.DecodeAlreadyStarted;
                }
                notifyStopPreviewFinished(result);
            }
        });
    }

}
