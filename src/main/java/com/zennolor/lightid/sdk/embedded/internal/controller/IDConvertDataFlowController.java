/*
 * Coordinates camera preview, code decoding, conversion of decoded packets into service results,
 * and AR playback, using busy flags that callbacks clear from other threads. A caller starts a
 * preview with startTextureDataFlow; its callback stores the camera controller and, for LightID,
 * the stored calibration settings and skew. startScanDataFlow then builds a scanner from that
 * state and asks the controller to decode. Progress arrives through onUpdateDecodeProgress, and
 * the first complete packet goes to a single-thread executor, where the converter turns it into
 * services and links, possibly through selection dialogs, before notifyResult reports it and stops
 * the decode. AR runs through startCameraView's event listener and the arListener, and start()
 * polls the flags to stop AR, decode and preview in that order.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.DataFlowController;
import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.database.tables.AttributeReader;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.model.ServiceSettingsBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.ThreadUtil;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ArSupport;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.BaseDecodeResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.IDCoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.PacketInfo;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.WmPacketInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.artoolkit.ar.base.AREventListenerInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger.LogLevel.DEBUG;
import static com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger.LogLevel.ERROR;

public class IDConvertDataFlowController extends DataFlowController implements CoreModuleDriver.DecodeProgressListener {

    private static final String TAG = "IDConvertDataFlowController";
    private TextureView textureView;
    private DecodeType decodeType;
    /**
     * Assigned only when onStartDecode reports OK and cleared by tearDownScanner, so a non-null
     * value means a decode is running; getCameraStatus and start() rely on this.
     */
    private DecodeScanner scanner;
    private CameraSettings cameraSettings;
    /**
     * Calibration skew read from CalibrationStore in startTextureDataFlow, committed only when a
     * LightID preview starts successfully, and passed to the scanner's setupDecode.
     */
    private long skew;
    /**
     * Set while a preview start or stop, decode start or decode stop is pending, and cleared by
     * the matching controller callback. It is volatile because start() polls it while callbacks on
     * other threads clear it.
     */
    private volatile boolean previewBusy = false;
    /**
     * Set from startDataFlow, stopARFlow and stopPreviewFlow, and cleared by onStartAr, onStopAr
     * or onStopPreview. start() polls it the same way as previewBusy.
     */
    private volatile boolean arBusy = false;
    /**
     * Set together with previewBusy while a decode start is pending. startDataFlow checks it to
     * refuse AR during that window.
     */
    private boolean decodeBusy = false;
    /**
     * True from an AR start request until onStartAr or onStopAr runs; startScanDataFlow refuses to
     * decode while it is set.
     */
    private boolean arOperating = false;
    /**
     * Becomes true only after ArSupport.setupArView returns without error in startCameraView;
     * startDataFlow answers ARViewIsNotAvailable until then.
     */
    private boolean arViewReady = false;
    private DecodeListener decodeListener;
    private ConvertResultCallback convertListener;
    /**
     * Filled from the preview result for decode types other than LightID; createScanner parses
     * FRAME_WIDTH and FRAME_HEIGHT from it. putAll adds to entries from earlier previews rather
     * than replacing the map.
     */
    private Map<String, String> previewParams = new HashMap<>();
    /**
     * Passed to onStopFinished from onStopPreview, so the listener can tell that start() caused
     * the stop.
     */
    private boolean stopRequested = false;
    /**
     * Stored only when a preview starts with OK and set to null when it stops with OK; most
     * methods check it for null before use.
     */
    private CameraControllerBase cameraController;
    /**
     * Created by each startDataFlow call and kept afterwards; stopARFlow treats null as AR never
     * having been started.
     */
    private CameraControllerBase.ArStateListener arListener = null;
    private ARMarkerListener arMarkerListener = null;
    /**
     * Single-thread executor that runs DecodeResultTask. onUpdateDecodeProgress shuts it down
     * after the first complete packet, so later packets are ignored until a cancelled dialog or a
     * new decode start replaces it.
     */
    private ExecutorService executor;
    private ConverterController converter;
    private WebServiceBase resultSender;
    /**
     * Marks a decode stop that this class asked for, so onStopDecode can skip reporting
     * DecodeAlreadyStopped; onStopDecode resets it after each stop.
     */
    private boolean stopDecodeRequested = false;
    /**
     * Same role as stopDecodeRequested for AR; set by start() and reset in onStopAr.
     */
    private boolean stopARRequested = false;
    /**
     * Holds the dialog returned by the latest showDialog call; dismissDialog closes only this one.
     */
    private Dialog selectDialog = null;

    protected IDConvertDataFlowController(Authenticator authenticator, SdkDatabaseHelper sessionState, SDKMode sdkMode) {
        super(authenticator, sessionState, sdkMode);
    }

    /**
     * Runs on the executor for one complete packet. It asks the converter for matching services
     * and routes the outcome: no result reports NoConvertResult, one result goes straight to
     * resultHandler, several open a ServiceSelectDialog on the UI thread.
     */
    private class DecodeResultTask implements Runnable {

        private final PacketInfo decodeResult;
        private final Map<String, Object> additionalParams = new HashMap<>();

        public DecodeResultTask(PacketInfo decodeResult, Map<String, Object> additionalParams) {
            this.decodeResult = decodeResult;
            // putAll copies the entries, so the "ID" key added later is added to this task's own
            // map only.
            this.additionalParams.putAll(additionalParams);
        }

        @Override
        public void run() {
            int packetSize = decodeResult.getBodyBitLength();
            int packetDataSize = decodeResult.getPacketDataBitLength();
            int packetDivisionSize = decodeResult.getPacketDivisionSize();
            String packetId = decodeResult.getPacketId();
            Logger.log(DEBUG, TAG, "onUpdateDecodeProgress Decode Complete! [BodyBitLength=%d, ID=%s]",
                    packetSize, packetId);
            if (additionalParams != null) {
                // The packet ID travels to the converter and to the selection listeners under the
                // key "ID", next to "decodeType" and, for FrameID, "SUB_ID".
                additionalParams.put("ID", packetId);
                Logger.log(DEBUG, TAG, "onUpdateDecodeProgress [Additional Params=%s]", additionalParams.toString());
            }

            List<ConvertResult> result;
            try {
                // Conversion runs here, on the executor thread and off the UI thread. A
                // ServiceException is mapped to its ConvertStatus, and any other exception becomes
                // UnknownError; both paths end in notifyResult, which also stops the decode.
                result = converter.decodeBatch(packetSize, packetDataSize, packetDivisionSize, additionalParams);
            } catch (WebServiceBase.ServiceException se) {
                ConvertStatus status = ConvertStatus.fromErrorStatus(se);
                notifyResult(status, null, null);
                return;
            } catch (Exception e) {
                Logger.logException(TAG, e);
                notifyResult(ConvertStatus.UnknownError, null, null);
                return;
            }

            // isEmpty is true for both a null list and an empty list, so either case reports
            // NoConvertResult.
            if (CollectionUtils.isEmpty(result)) {
                notifyResult(ConvertStatus.NoConvertResult, null, null);
            } else if (result.size() == 1) {
                resultHandler.onServiceSelected(result.get(0), additionalParams);
            } else {
                // The texture view's context must be an Activity; the dialog is built here and
                // shown through runOnUiThread.
                Activity activity = (Activity) textureView.getContext();
                showDialog(activity, new ServiceSelectDialog(activity, result, additionalParams, resultHandler));
            }
        }
    }

    /**
     * Receives the service picked from the list. A null result means the dialog closed without a
     * choice: the executor shut down after the packet is replaced so that onUpdateDecodeProgress
     * accepts the next complete packet, and the decode keeps running.
     */
    private ServiceSelectDialog.OnServiceSelectedListener resultHandler = new ServiceSelectDialog.OnServiceSelectedListener() {
        @Override
        public void onServiceSelected(ConvertResult result, Map<String, Object> additionalParams) {
            if (result == null) {
                executor = Executors.newSingleThreadExecutor();
                return;
            }

            ServiceInfo service = result.getInfo();

            // Services of application type 3 skip link selection: the whole result array is sent
            // and reported as it is.
            if (service.getApplicationType() == 3) {
                sendConvertResult(service, additionalParams, result.getArray());
                notifyResult(ConvertStatus.OK, service, result.getArray());
                return;
            }

            // let the user pick a link when there are several
            if (result.getArray().length() == 1) {
                // With exactly one link no dialog is shown; its first object is passed on
                // directly.
                linkSelector.onContentSelected(result.getInfo(), additionalParams, result.getArray().optJSONObject(0));
            } else {
                Activity activity = (Activity) textureView.getContext();
                showDialog(activity, new ContentSelectDialog(activity, result, additionalParams, linkSelector));
            }
        }
    };

    /**
     * Receives the link picked for a service. A null service or link counts as a cancel and, as in
     * resultHandler, installs a new executor so decoding can produce another result. Otherwise the
     * chosen link is wrapped in a one-element array, sent and reported as OK.
     */
    private ContentSelectDialog.OnContentSelectedListener linkSelector =
            new ContentSelectDialog.OnContentSelectedListener() {
                @Override
                public void onContentSelected(ServiceInfo serviceInfo, Map<String, Object> additionalParams, JSONObject content) {
                    if (serviceInfo == null || content == null) {
                        executor = Executors.newSingleThreadExecutor();
                        return;
                    }

                    Logger.log(DEBUG, TAG, "Select link! [ServiceData=%s, LinkSetting=%s", serviceInfo, content);
                    JSONArray results = new JSONArray().put(content);

                    sendConvertResult(serviceInfo, additionalParams, results);
                    notifyResult(ConvertStatus.OK, serviceInfo, results);
                }
            };

    /**
     * Builds the scanner and its decode area from the texture view's current size, the given
     * bounds and the screen density, then calls setupDecode with a camera orientation. LightID
     * uses the calibration settings and skew from the preview start; other types use the frame
     * size from previewParams.
     */
    private DecodeScanner createScanner(
            final ScanMode scanMode,
            Context activityContext,
            RectF rectF,
            DecodeType decodeType,
            DecodeConfiguration configuration) {
        final DecodeScanner scanner = DecodeScanner.getScanner(scanMode, decodeType, configuration);
        scanner.setCoreModuleDriver(this.decodeType);
        // DecodeArea is an inner class of DecodeScanner, so it is created through this scanner
        // instance.
        DecodeScanner.DecodeArea area = scanner.new DecodeArea();
        DisplayMetrics metrics = activityContext.getResources().getDisplayMetrics();

        area.height = textureView.getHeight();
        area.width = textureView.getWidth();
        area.bounds = rectF;
        area.scale = metrics.density;
        // Takes the first back-facing camera ID; that list must not be empty.
        String cameraId = CameraControllerBase.listAvailableCameras(activityContext, this.decodeType).get(CameraCharacteristics.LENS_FACING_BACK).get(0);
        // The first back-facing camera sets the default orientation; for LightID a primary camera
        // ID in the calibration settings replaces it.
        int cameraOrientation = CameraControllerBase.getCameraOrientation(textureView.getContext(), cameraId);

        if (this.decodeType.equals(DecodeType.LightID)) {
            if (cameraSettings.getPrimaryCameraId() != null) {
                cameraOrientation = CameraControllerBase.getCameraOrientation(textureView.getContext(), cameraSettings.getPrimaryCameraId());
            }

            scanner.setupDecode(area, 1, cameraOrientation, cameraSettings, skew, this);
        } else {
            // Both keys must be present and numeric: Integer.parseInt throws NumberFormatException
            // on null or text such as "abc", so "1920" and "1080" give 1920 by 1080.
            int width = Integer.parseInt(previewParams.get("FRAME_WIDTH"));
            int height = Integer.parseInt(previewParams.get("FRAME_HEIGHT"));
            scanner.setupDecode(area, 1, cameraOrientation, width, height, this);
        }
        return scanner;
    }

    /**
     * Has no effect when no dialog has been shown. The dismiss runs on the UI thread, and
     * selectDialog keeps pointing at the dismissed dialog.
     */
    private void dismissDialog(Activity activity) {

        if (selectDialog == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectDialog.dismiss();
            }
        });
    }

    /**
     * Callers include the executor thread, so the builder is shown through runOnUiThread and
     * selectDialog is written there.
     */
    private void showDialog(Activity activity, final AlertDialog.Builder builder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // selectDialog refers only to the most recently shown dialog. Earlier dialogs
                // are no longer tracked.
                selectDialog = builder.show();
            }
        });
    }

    /**
     * Runs after a decode starts with OK. It creates the result sender, the converter for this
     * scan mode and a fresh executor, and stores the listeners that releaseDecodeResources later
     * clears.
     */
    private void initDecodeResources(ScanMode scanMode, DecodeListener decodeListener, ConvertResultCallback convertListener) {
        this.decodeListener = decodeListener;
        this.convertListener = convertListener;
        this.resultSender = WebServiceBase.create(textureView.getContext(), authenticator, sessionState);
        converter = ConverterController.create(authenticator, sessionState, resultSender, scanMode);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The listener is called before the stop because releaseDecodeResources, reached through
     * stopDecodeFlow, sets convertListener to null.
     */
    private void notifyResult(ConvertStatus result, ServiceInfo info, JSONArray array) {
        convertListener.onResult(result, info, array);
        // Marks the coming stop as requested so onStopDecode applies its suppression rule.
        // stopDecodeFlow then releases the decode resources and stops the decode.
        stopDecodeRequested = true;
        stopDecodeFlow();
    }

    /**
     * Sends the chosen result through the result sender. The key and account ID come from the
     * authenticator result when the startup sequence value is 11, and otherwise from attributes
     * stored in the session database.
     */
    private void sendConvertResult(final ServiceInfo service,
                                   Map<String, Object> additionalParams, JSONArray convertResult) {
        String encryptKeyA;
        String accountId;
        String contractId = service.getServiceId();
        StartupSequence startSequence = authenticator.getStartupSequence();
        // SUB_ID exists only for FrameID packets, added in onUpdateDecodeProgress, so LightID
        // sends a null sub ID.
        String subId =
                additionalParams.containsKey("SUB_ID")
                        ? (String) additionalParams.get("SUB_ID")
                        : null;

        // Get encryptKeyA, accountId
        if (startSequence.getValue() == 11) {
            ServiceSettingsBase authResult = authenticator.getResult();
            encryptKeyA = authResult.getEncryptKeyA();
            accountId = authResult.getServiceId();
        } else {
            SQLiteDatabase db = sessionState.getReadableDatabase();
            AttributeReader settings = new AttributeReader(db);
            encryptKeyA = settings.getLanguageAttribute();
            accountId = settings.getConvertAttribute();
        }

        resultSender.sendDecodeResult(contractId, encryptKeyA, accountId, decodeType, subId, convertResult);
    }

    /**
     * shutdownNow stops the executor and interrupts a running conversion task. The references are
     * cleared, so later callbacks see null listeners and onUpdateDecodeProgress sees a shut-down
     * executor. The executor itself stays assigned, so a second call only clears fields that are
     * already null.
     */
    private void releaseDecodeResources() {
        if (!executor.isShutdown())
            executor.shutdownNow();
        converter = null;
        resultSender = null;
        convertListener = null;
        decodeListener = null;
    }

    /**
     * Tears down the decode setup of the current scanner if there is one, then clears the field so
     * getCameraStatus falls back to Previewing.
     */
    private void tearDownScanner() {
        if (scanner != null)
            scanner.tearDownDecode();
        scanner = null;
    }

    /**
     * Starts AR for a contract. It returns OK as soon as the request is made, and the real outcome
     * reaches resultListener through arListener. Contents that are not yet downloaded are fetched
     * first, and onFinishARContentsDL starts AR with the downloaded path; otherwise startAr runs
     * directly. arBusy and arOperating stay set until onStartAr or onStopAr clears them.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode startDataFlow(
            Context activityContext,
            Authenticator authenticator,
            String contractId,
            ResultListener resultListener,
            ARMarkerListener markerListener
    ) {
        try {
            // Touching the AR listener interface loads it; if the AR library is absent,
            // NoClassDefFoundError is thrown here and AR is reported as unsupported.
            AREventListenerInterface.class.getClasses();
        } catch (NoClassDefFoundError e) {
            Logger.logException(TAG, e);
            return CameraControllerBase.ErrorCode.UnsupportedARProcessAPI;
        }

        if (!arViewReady) {
            return CameraControllerBase.ErrorCode.ARViewIsNotAvailable;
        }
        if (arBusy) {
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        } else if (decodeBusy) {
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        }

        arBusy = true;
        arOperating = true;
        arMarkerListener = markerListener;


        arListener = new CameraControllerBase.ArStateListener() {
            @Override
            public void onStartAr(CameraControllerBase.ErrorCode result) {

                // The controller status becomes ARProcessing, which getCameraStatus reports and
                // which start() checks before it stops AR.
                if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                    Logger.log(DEBUG, TAG, "Start AR");
                    if(cameraController != null)
                        cameraController.setCameraStatus(CameraControllerBase.CameraStatus2.ARProcessing);
                } else {
                    Logger.log(ERROR, TAG, "Fail to start AR [ErrorCode=%s]", result);
                }

                arBusy = false;
                arOperating = false;
                resultListener.onStartFinished(result);
            }

            @Override
            public void onStopAr(CameraControllerBase.ErrorCode result) {

                if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                    Logger.log(DEBUG, TAG, "Stop AR");

                } else {
                    Logger.log(ERROR, TAG, "Fail to stop ar [ErrorCode=%s]", result);
                }

                arBusy = false;
                arOperating = false;
                // A stop that start() requested and that finds AR already stopped is not reported.
                // For example, stopARRequested true with ARAlreadyStopped is silent, while the
                // same code without the flag reaches onStopFinished. The flag is then reset either
                // way.
                if (!(stopARRequested &&
                        CameraControllerBase.ErrorCode.ARAlreadyStopped.equals(result))) {
                    resultListener.onStopFinished(result, stopARRequested);
                }
                stopARRequested = false;
            }
        };

        if (!ArSupport.isArDownloaded(contractId)) {
            if (arListener != null) {
                // A new web service instance is created for each download request.
                WebServiceBase sender = WebServiceBase.create(textureView.getContext(), authenticator, sessionState);
                sender.downloadArContents(contractId, arListener);
            }
        } else {
            if (cameraController != null && arListener != null) {
                cameraController.startAr(contractId, arListener);
            }
        }

        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Sets up the AR view with an event listener that turns library events into arListener and
     * marker-listener calls. On success it marks the view ready for startDataFlow. If the AR
     * library is missing, it makes the surface transparent with a renderer that does nothing and
     * returns UnsupportedARProcessAPI.
     */
    @Override
    public CameraControllerBase.ErrorCode startCameraView(GLSurfaceView surface, Context context) {
        try {

            ArSupport.setupArView(context, surface, new AREventListenerInterface() {

                @Override
                public void onSetupARSucceeded() {
                    Logger.log(DEBUG, TAG, "onSetupARSucceeded called");
                    // arListener is null until startDataFlow runs, so setup events before that are
                    // only logged.
                    if (arListener != null) {
                        arListener.onStartAr(CameraControllerBase.ErrorCode.OK);
                    }

                }

                /**
                 * Extracts the AR contents archive into the given directory.
                 * Returns 1 on success and -1 on failure.
                 */
                @Override
                public int onARUnzipNeeded(String zipPath, String dstDirPath) {
                    Logger.log(DEBUG, TAG, "onARUnzipNeeded called");
                    FileInputStream fInputStream = null;
                    ZipInputStream zipInputStream = null;

                    try {
                        File zipFile = new File(zipPath);
                        fInputStream = FileUtils.openInputStream(zipFile);
                        zipInputStream = new ZipInputStream(fInputStream);
                        // The canonical target directory is the reference for the containment
                        // check on every entry.
                        String basePath = new File(dstDirPath).getCanonicalPath();

                        ZipEntry zipEntry = null;

                        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                            String name = zipEntry.getName();
                            // Drop the top-level directory from the entry name
                            int firstIndex = name.indexOf("/");
                            // The slash is kept. For example, "pack/model/a.dat" becomes
                            // "/model/a.dat", and "pack/" becomes "/", which is skipped. An entry
                            // with no slash makes indexOf return -1, so substring throws, and the
                            // unzip ends with -1.
                            name = name.substring(firstIndex, name.length());
                            // Skip the top-level directory entry itself
                            if (name.equals("/")) {
                                continue;
                            }

                            // File joins the leading-slash child under dstDirPath, so
                            // "/model/a.dat" resolves inside the target directory.
                            File dest = new File(dstDirPath, name);
                            String destPath = dest.getCanonicalPath();
                            // The canonical destination must equal the base or start with the base
                            // plus a separator. Appending the separator stops a base of "/data/ar"
                            // from accepting "/data/ar2/x". A refused entry throws, and the whole
                            // unzip returns -1.
                            if (!destPath.equals(basePath)
                                    && !destPath.startsWith(basePath.endsWith(File.separator)
                                            ? basePath : basePath + File.separator)) {
                                throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
                            }

                            if (zipEntry.isDirectory()) {
                                // forceMkdir also creates missing parent directories.
                                FileUtils.forceMkdir(dest);
                            } else {
                                FileOutputStream outputStream = null;

                                try {
                                    // openOutputStream creates missing parent directories.
                                    // IOUtils.copy reads only up to the end of the current entry,
                                    // and only the output stream is closed, so the zip stream
                                    // stays open for getNextEntry.
                                    outputStream = FileUtils.openOutputStream(dest);
                                    IOUtils.copy(zipInputStream, outputStream);
                                } finally {
                                    IOUtils.closeQuietly(outputStream);
                                }
                            }
                        }
                        // The finally block still closes both streams before 1 is returned.
                        return 1;
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    } finally {
                        if (fInputStream != null) {
                            IOUtils.closeQuietly(fInputStream);
                        }
                        if (zipInputStream != null) {
                            IOUtils.closeQuietly(zipInputStream);
                        }
                    }

                    // Reached only after an exception. The caller reports the failure (-11006) to
                    // the AR start listener through onARFailed.
                    return -1;
                }

                @Override
                public void onARFailed(int iArStatus) {
                    Logger.log(DEBUG, TAG, "onARFailed called");
                    if (arListener != null && cameraController != null)
                        arListener.onStartAr(cameraController.toErrorCode(iArStatus));
                }

                @Override
                public void onARFinish() {
                    Logger.log(DEBUG, TAG, "onARFinish called");
                    if (cameraController != null)
                        cameraController.stopAr();
                }

                @Override
                public void onUpdateMarkerStatus(int ar_marker_status) {
                    Logger.log(DEBUG, TAG, "onUpdateMarkerStatus called");
                }

                @Override
                public void onDetectedMarkerFirstTime() {
                    Logger.log(DEBUG, TAG, "onDetectedMarkerFirstTime called");
                    if (arMarkerListener != null) {
                        arMarkerListener.noticeARMarkerDetected();
                    }
                }

                @Override
                public void onLostMarker() {
                    Logger.log(DEBUG, TAG, "onLostMarker called");
                    if (arMarkerListener != null) {
                        arMarkerListener.noticeARMarkerLost();
                    }
                }

                @Override
                public void onFinishMarkerDetection() {
                    Logger.log(DEBUG, TAG, "onFinishMarkerDetection called");
                }

                @Override
                public void onFinishMarkerDataLoading() {
                    Logger.log(DEBUG, TAG, "onFinishMarkerDataLoading called");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        Logger.logException(TAG, e);
                    }
                }

                @Override
                public void onBeginARContentsDL() {
                    Logger.log(DEBUG, TAG, "onBeginARContentsDL called");
                }

                @Override
                public void onFinishARContentsDL(String url_or_path) {
                    Logger.log(DEBUG, TAG, "onFinishARContentsDL called");
                    if (cameraController != null && arListener != null) {
                        cameraController.startAr(url_or_path, arListener);
                    }
                }

                @Override
                public void onBeginARConfDL() {
                    Logger.log(DEBUG, TAG, "onBeginARConfDL called");
                }

                @Override
                public void onFinishARConfDL() {
                    Logger.log(DEBUG, TAG, "onFinishARConfDL called");
                }

                @Override
                public void onStartMarkerDetection() {
                    Logger.log(DEBUG, TAG, "onStartMarkerDetection called");
                }

                @Override
                public void onStopARSucceeded() {
                    Logger.log(DEBUG, TAG, "onstopARSucceeded called");
                    if (arListener != null) {
                        arListener.onStopAr(CameraControllerBase.ErrorCode.OK);
                    }
                }

                @Override
                public void onLoadARCameraParamSucceeded() {
                    Logger.log(DEBUG, TAG, "onLoadARCameraParamSucceeded called");
                }

                @Override
                public void onLoadARConfSucceeded() {
                    Logger.log(DEBUG, TAG, "onLoadARConfSucceeded called");
                }

                @Override
                public void onLoadMarkerConfSucceeded() {
                    Logger.log(DEBUG, TAG, "onLoadMarkerConfSucceeded called");
                }

                @Override
                public void onLoadModelConfSucceeded() {
                    Logger.log(DEBUG, TAG, "onLoadModelConfSucceeded called");
                }

                @Override
                public void onStartModelDataLoading() {
                    Logger.log(DEBUG, TAG, "onStartModelDataLoading called");
                }

                @Override
                public void onFinishModelDataLoading() {
                    Logger.log(DEBUG, TAG, "onFinishModelDataLoading called");
                }

            });

            // Reached only if setupArView returned without throwing.
            arViewReady = true;

            return CameraControllerBase.ErrorCode.OK;
        } catch (NoClassDefFoundError e) {
            // The AR library is not available.
            Logger.logException(TAG, e);

            try {
                // Configures an RGBA 8-8-8-8 surface with a 16-bit depth buffer, a transparent
                // format and a renderer that draws nothing. GLSurfaceView throws
                // IllegalStateException when a renderer is already set; that is logged, and the
                // unsupported code is still returned.
                surface.setZOrderOnTop(true);
                surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
                surface.setRenderer(new GLSurfaceView.Renderer() {
                    @Override
                    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                        // do nothing
                    }

                    @Override
                    public void onSurfaceChanged(GL10 gl, int width, int height) {
                        // do nothing
                    }

                    @Override
                    public void onDrawFrame(GL10 gl) {
                        // do nothing
                    }
                });
            } catch (IllegalStateException e2) {
                Logger.logException(TAG, e2);
            }
            return CameraControllerBase.ErrorCode.UnsupportedARProcessAPI;
        }
    }

    /**
     * Starts the camera preview. For LightID it first loads the calibration for the current
     * Android release; nothing is stored in fields until onStartPreview reports OK. A malformed or
     * missing calibration entry throws JSONException, which is rethrown unchecked.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode startTextureDataFlow(
            TextureView view,
            DecodeType decodeType,
            final ResultListener resultListener) {
        if (previewBusy) {
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        }

        textureView = view;
        this.decodeType = decodeType;
        SQLiteDatabase db = sessionState.getReadableDatabase();
        final CalibrationStore store = new CalibrationStore(db);
        long gotSkew = 0;
        CameraSettings gotCameraSettings = null;
        CameraControllerBase gotCameraController;

        try {
            if (this.decodeType.equals(DecodeType.LightID)) {
                // Calibration is keyed by the OS release string. The record holds
                // "cameraParameter" as a JSON string that is parsed again, and "skew" as a long.
                JSONObject json = store.loadCameraParameter(Build.VERSION.RELEASE);
                JSONObject jsonCameraSettings = new JSONObject(json.getString("cameraParameter"));
                gotCameraSettings = CameraSettings.create(jsonCameraSettings, 1);
                gotSkew = json.getLong("skew");
            }

            gotCameraController = CameraControllerBase.createDriver(textureView.getContext(), this.decodeType);
        } catch (JSONException e) {
            Logger.logException(TAG, e);
            throw new RuntimeException(e);
        }
        // Set once the stored calibration has been read, so a start that throws above leaves no
        // flag behind.
        previewBusy = true;

        // for closured references
        final CameraSettings capturedCameraSettings = gotCameraSettings;
        final long capturedSkew = gotSkew;
        final CameraControllerBase controller = gotCameraController;

        controller.startPreview(
                1,
                gotCameraSettings,
                textureView,
                new CameraControllerBase.PreviewStateListener() {
                    @Override
                    public void onStartPreview(CameraControllerBase.ErrorCode result, Map<String, String> previewResult) {
                        if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                            Logger.log(DEBUG, TAG, "Start preview");
                            // The decode type is read from the field when the callback runs, so a
                            // later startTextureDataFlow call may already have changed it.
                            if (IDConvertDataFlowController.this.decodeType.equals(DecodeType.LightID)) {
                                cameraSettings = capturedCameraSettings;
                                skew = capturedSkew;
                            } else {
                                previewParams.putAll(previewResult);
                            }
                            // Storing the controller only on success is what lets
                            // startScanDataFlow answer PreviewAlreadyStopped after a failed
                            // preview start.
                            cameraController = controller;
                        } else {
                            Logger.log(ERROR, TAG, "Fail to start preview [ErrorCode=%s]", result);
                        }

                        // Cleared on both success and failure, so a failed start does not block
                        // later requests or start()'s polling.
                        previewBusy = false;
                        resultListener.onStartFinished(result);
                    }

                    @Override
                    public void onStopPreview(CameraControllerBase.ErrorCode result) {
                        if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                            Logger.log(DEBUG, TAG, "Stop preview");
                            // getCameraStatus reports Stopped once this is null.
                            cameraController = null;
                        } else {
                            Logger.log(ERROR, TAG, "Fail to stop preview [ErrorCode=%s]", result);
                        }

                        // Clears the flags that stopPreviewFlow sets, letting start() finish
                        // waiting.
                        arBusy = false;
                        previewBusy = false;
                        // stopRequested is true only when start() caused the stop.
                        resultListener.onStopFinished(result, stopRequested);
                    }
                },
                null
        );

        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Starts decoding on the running preview. It refuses while a preview operation or an AR start
     * is pending, or when no controller is stored. The scanner is built at once; it becomes the
     * active scanner, and the decode resources are created, only when onStartDecode reports OK.
     * The busy flags stay set until that callback runs.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode startScanDataFlow(
            final ScanMode scanMode,
            RectF rectF,
            DecodeConfiguration configuration,
            ResultListener resultListener,
            final DecodeListener decodeListener,
            Object clientData,
            ConvertResultCallback callback

    ) {
        Logger.log(DEBUG, TAG, "startDecode() called");

        if (previewBusy) {
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        }

        if (arOperating) {
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        }

        // Without a started preview no controller is stored, and nothing would call back.
        if (cameraController == null) {
            return CameraControllerBase.ErrorCode.PreviewAlreadyStopped;
        }

        // Requires a prior successful startTextureDataFlow. textureView, decodeType and, for
        // LightID, cameraSettings and skew come from it.
        final DecodeScanner scanner = createScanner(scanMode, textureView.getContext(), rectF, decodeType, configuration);

        // Set once the scanner exists, so a creation that throws leaves no flag behind.
        previewBusy = true;
        decodeBusy = true;

        CameraControllerBase.DecodeStateListener decodeStateListener = new CameraControllerBase.DecodeStateListener() {
            @Override
            public void onStartDecode(CameraControllerBase.ErrorCode result) {
                if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                    Logger.log(DEBUG, TAG, "Start decode");
                    // Storing the scanner here switches getCameraStatus from Previewing to
                    // Decoding.
                    IDConvertDataFlowController.this.scanner = scanner;
                    // The executor that onUpdateDecodeProgress needs is created only at this
                    // point, after a successful start.
                    initDecodeResources(scanMode, decodeListener, callback);
                } else {
                    Logger.log(ERROR, TAG, "Fail to start decode [ErrorCode=%s]", result);
                }

                previewBusy = false;
                decodeBusy = false;
                resultListener.onStartFinished(result);

                // Only LightID announces the Decoding phase, and only after onStartFinished has
                // been called.
                if (decodeType.equals(DecodeType.LightID)) {
                    decodeListener.onDecodeStatusChanged(new DecodeStatus(DecodePhase.Decoding));
                }

            }

            @Override
            public void onStopDecode(CameraControllerBase.ErrorCode result) {
                if (CameraControllerBase.ErrorCode.OK.equals(result)) {
                    Logger.log(DEBUG, TAG, "Stop decode");
                    // Release runs here again after stopDecodeFlow has already called it. The
                    // second call only clears fields that are already null, and the scanner is
                    // torn down only on a successful stop.
                    releaseDecodeResources();
                    tearDownScanner();
                } else {
                    Logger.log(ERROR, TAG, "Fail to stop decode [ErrorCode=%s]", result);
                }

                previewBusy = false;
                decodeBusy = false;
                // Same rule as for AR: a stop this class requested that finds the decode already
                // stopped is not reported. For example, notifyResult followed by
                // DecodeAlreadyStopped stays silent.
                if (!(stopDecodeRequested &&
                        CameraControllerBase.ErrorCode.DecodeAlreadyStopped.equals(result))) {
                    resultListener.onStopFinished(result, stopDecodeRequested);
                }
                stopDecodeRequested = false;
            }
        };
        if (cameraController != null)
            cameraController.startDecode(
                    decodeStateListener,
                    scanner,
                    configuration
            );
        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Stops AR, decoding and preview in sequence, waiting for pending operations.
     */
    @Override
    public synchronized void start() {

        // A selection dialog left open would otherwise outlive the stopped session.
        if (textureView != null) {
            dismissDialog((Activity) textureView.getContext());
        }

        // Wait for preview operations (start or stop).
        while (previewBusy) {
            // The method holds this object's lock while polling, so the other synchronized start
            // and stop methods wait. Only callbacks that write the volatile flags without the lock
            // can end these loops, apart from the stop calls made inside this method.
            ThreadUtil.sleep(100);
        }

        // Wait for AR operations (start or stop).
        while (arBusy) {
            ThreadUtil.sleep(100);
        }

        // AR is stopped only if it was started at least once and the controller still reports
        // ARProcessing.
        if (arListener != null) {
            if (CameraStatus.ARProcessing.equals(getCameraStatus())) {

                // Stop AR
                stopARRequested = true;
                // stopARFlow is the step that stops AR here. It calls stopAr and holds
                // arBusy until a callback clears it, which the next loop waits for.
                stopARFlow();
            }
        }

        // Wait for AR operation to stop.
        while (arBusy) {
            ThreadUtil.sleep(100);
        }

        // Wait for preview operations.
        while (previewBusy) {
            ThreadUtil.sleep(100);
        }

        // A non-null scanner means a decode started successfully and has not yet been torn down.
        if (scanner != null) {
            // Stop decode
            stopDecodeRequested = true;
            // stopDecodeFlow releases the decode resources and stops the decode. The flag marks the
            // resulting onStopDecode as a requested stop.
            stopDecodeFlow();
        }

        // Wait for preview operations (start or stop).
        while (previewBusy) {
            ThreadUtil.sleep(100);
        }

        // Set before the stop so that onStopPreview reports the stop as requested.
        stopRequested = true;
        if (cameraController != null) {
            // stopPreviewFlow releases the controller and sets both busy flags. The final loop
            // waits on previewBusy.
            stopPreviewFlow();
        }


        // Wait for preview operation to stop.
        while (previewBusy) {
            ThreadUtil.sleep(100);
        }
    }

    /**
     * Converts attribute results given by the caller without a decode session. It builds a service
     * from the session ID with application type 1 and parses the results with a new LinkConvert
     * converter. No links reports NoConvertResult, one link is reported directly, and several open
     * a ContentSelectDialog on the given activity.
     */
    @Override
    public void convertAttributes(Activity activity, JSONArray results, final ConvertResultCallback callback) {
        final ServiceInfo service = new ServiceInfo();
        service.setServiceId(authenticator.getSessionId());
        service.setApplicationType(1);

        ConvertResult result = ConverterController
                .create(authenticator, sessionState, resultSender, ScanMode.LinkConvert)
                .parseResponse(service, results);

        ContentSelectDialog.OnContentSelectedListener contentSelector = new ContentSelectDialog.OnContentSelectedListener() {
            @Override
            public void onContentSelected(ServiceInfo serviceInfo, Map<String, Object> additionalParams, JSONObject content) {
                // A cancelled choice reports nothing, and unlike linkSelector no executor is
                // replaced, because this path does not use it.
                if (serviceInfo == null || content == null) {
                    return;
                }

                Logger.log(DEBUG, TAG, "Select link! [ServiceData=%s, LinkSetting=%s", serviceInfo, content);
                JSONArray results = new JSONArray().put(content);

                // Send result
                callback.onResult(ConvertStatus.OK, serviceInfo, results);
            }
        };

        if (result.getArray().length() == 0) {
            callback.onResult(ConvertStatus.NoConvertResult, service, null);
        } else if (result.getArray().length() == 1) {
            contentSelector.onContentSelected(result.getInfo(), null, result.getArray().optJSONObject(0));
        } else {
            showDialog(activity, new ContentSelectDialog(activity, result, null, contentSelector));
        }
    }

    @Override
    public boolean isDecodeSupported(Context activityContext, DecodeType decodeType) {
        CameraControllerBase driver = CameraControllerBase.createDriver(
                activityContext,
                decodeType
        );

        // A new driver is created on every call, and its isDecodeSupported value is returned.
        return driver.isDecodeSupported();
    }

    /**
     * The checks run in order: no controller or an uninitialized controller means Stopped, and AR
     * is checked before the scanner, so ARProcessing wins even if a scanner is set. Otherwise the
     * scanner's presence separates Decoding from Previewing.
     */
    @Override
    public CameraStatus getCameraStatus() {
        if (cameraController == null) {
            return CameraStatus.Stopped;

        } else if (CameraControllerBase.CameraStatus2.NotInitialized.equals(cameraController.getCameraStatus())) {
            return CameraStatus.Stopped;

        } else if (CameraControllerBase.CameraStatus2.ARProcessing.equals(cameraController.getCameraStatus())) {
            return CameraStatus.ARProcessing;

        } else if (scanner == null) {
            return CameraStatus.Previewing;

        } else {
            return CameraStatus.Decoding;

        }
    }

    /**
     * Builds an IDCoreModuleDriver through its declared no-argument constructor with access checks
     * turned off. Any reflection failure is logged and reported as false, meaning the device is
     * not marked invalid.
     */
    @Override
    public boolean isInvalidDevice() {
        IDCoreModuleDriver idCoreModuleDriver;
        try {
            Constructor<IDCoreModuleDriver> constructor = IDCoreModuleDriver.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            idCoreModuleDriver = constructor.newInstance();
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return false;
        }
        return idCoreModuleDriver.isInvalidDevice();
    }

    /**
     * Refuses while any preview or AR operation is pending. Otherwise it sets both flags, which
     * onStopPreview clears after the controller is released.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode stopPreviewFlow() {
        if (previewBusy || arBusy)
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        previewBusy = true;
        arBusy = true;

        if (cameraController != null) cameraController.release();
        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Returns ARAlreadyStopped when startDataFlow never created an arListener. Otherwise arBusy
     * stays set until onStopAr runs, normally reached through onStopARSucceeded.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode stopARFlow() {
        try {
            AREventListenerInterface.class.getClasses();
        } catch (NoClassDefFoundError e) {
            Logger.logException(TAG, e);
            return CameraControllerBase.ErrorCode.UnsupportedARProcessAPI;
        }
        if (arListener == null)
            return CameraControllerBase.ErrorCode.ARAlreadyStopped;
        if (arBusy)
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;

        arBusy = true;

        if (cameraController != null) {
            cameraController.stopAr();
        }
        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Decode resources are released before stopDecode, so the executor is already shut down and
     * the listeners cleared when late frame callbacks arrive. previewBusy stays set until
     * onStopDecode clears it.
     */
    @Override
    public synchronized CameraControllerBase.ErrorCode stopDecodeFlow() {
        if (previewBusy)
            return CameraControllerBase.ErrorCode.OperatingOtherRequest;
        previewBusy = true;

        releaseDecodeResources();

        if (cameraController != null) {
            cameraController.stopDecode();
        }
        return CameraControllerBase.ErrorCode.OK;
    }

    /**
     * Notifies that the LightID packet change is detected.
     */
    @Override
    public void onChangePacketDetected(boolean changePacketDetected) {
        // decodeListener is null before a decode starts with OK and after release, so these events
        // are dropped then.
        if (decodeListener != null)
            decodeListener.onChangePacketDetected(changePacketDetected);
    }

    @Override
    public void onDecodeFrame(CoreModuleDriver.DecodeResult decodeResult) {
        // The frame result's value is passed to the controller's setDecodeIso.
        if (cameraController != null)
            cameraController.setDecodeIso(decodeResult.value);
    }

    @Override
    public void onDecodeStatusChanged(DecodeStatus decodeStatus) {
        // Status changes are dropped while no decode listener is stored, and they are logged only
        // when delivered.
        if (decodeListener != null) {
            Logger.log(DEBUG, TAG, "onDecodeStatusChanged() : " + decodeStatus);
            decodeListener.onDecodeStatusChanged(decodeStatus);
        }
    }

    /**
     * Called for each progress update from the core module. Progress always reaches the decode
     * listener if one is stored, while only a complete result is converted. The first complete
     * packet is submitted and the executor is then shut down.
     */
    @Override
    public void onUpdateDecodeProgress(BaseDecodeResult decodeResult) {

        // A shut-down executor means a packet is already being converted, or the decode resources
        // were released, so the update is ignored.
        if (executor.isShutdown()) {
            return;
        }

        int progress = decodeResult.getProgress();
        int packetSize = decodeResult.getBodyBitLength();
        int packetDataSize = decodeResult.getPacketDataBitLength();
        int packetDivisionSize = decodeResult.getPacketDivisionSize();

        if (decodeListener != null) {
            // Notifies that the decode progress changes.
            decodeListener.onUpdateDecodeProgress(progress);
        }

        if (!decodeResult.isComplete()) {
            Logger.log(DEBUG, TAG, "onUpdateDecodeProgress [Progress=%d, BodyBitLength=%d, PacketDataBitLength=%d, PacketDivisionSize=%d]",
                    progress, packetSize, packetDataSize, packetDivisionSize);
            return;
        }

        // Only complete results reach this point, and they must be PacketInfo instances for the
        // cast to succeed.
        PacketInfo packetInfo = (PacketInfo) decodeResult;
        String packetId = packetInfo.getPacketId();

        Logger.log(DEBUG, TAG, "onUpdateDecodeProgress Decode Complete! [BodyBitLength=%d, ID=%s]", packetSize, packetId);

        DecodeType type;
        Map<String, Object> additionalParams = new HashMap<>();

        // WmPacketInfo marks a FrameID packet and carries a second ID, sent later as the sub ID;
        // any other packet is treated as LightID.
        if (decodeResult instanceof WmPacketInfo) {
            additionalParams.put("SUB_ID", ((WmPacketInfo) decodeResult).getSecondId());
            type = DecodeType.FrameID;
        } else {
            type = DecodeType.LightID;
        }

        additionalParams.put("decodeType", type);

        // The task gets its own copy of the map.
        executor.submit(new DecodeResultTask(packetInfo, additionalParams));

        // shutdown lets the submitted task finish but turns away later packets. For example, if
        // packets A and B both complete, only A is converted, and B returns at the isShutdown
        // check until a cancelled dialog installs a new executor.
        executor.shutdown();
    }
}
