/*
 * Feeds FrameID camera frames into a WM core module driver that is created by reflection. When the
 * DecodeAfterAuthentication sequence is configured, frames are first routed to a ZebraChecker. The
 * authenticated flag, which setupDecode and the checker's callback write and onImageAvailable
 * reads, decides where each frame goes. setupDecode must run before any frame arrives, because it
 * sets the listener and creates the checker. tearDownDecode destroys both modules.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.scanner;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.ZebraChecker;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.Map;

/**
 * Scanner for FrameID: each camera frame goes to the WM core module driver. With the
 * DecodeAfterAuthentication sequence the frames first go to the ZebraChecker, and decoding starts
 * once it has found the screen's stripes; its states are reported as decode phases.
 */
class FrameIDScanner extends DecodeScanner implements ZebraChecker.AuthenticationListener {
    private static final String TAG = FrameIDScanner.class.getSimpleName();

    private CoreModuleDriver coreModuleDriver;
    private ZebraChecker zebraChecker;
    /**
     * volatile, so a change made on one thread is seen by whichever thread delivers the next
     * frame.
     */
    private volatile boolean authenticated;

    FrameIDScanner() {
    }

    @Override
    public String getCoreModuleDriverClassName() {
        // LightIDScanner.createCoreModuleDriver resolves this name. An unknown class makes it
        // throw a RuntimeException.
        return "com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.WMIDCoreModuleDriver";
    }

    @Override
    public void setCoreModuleDriver(DecodeType type) {
        // The type argument is ignored, and the driver is always the WM one.
        coreModuleDriver = LightIDScanner.createCoreModuleDriver(getCoreModuleDriverClassName());
    }

    private boolean isDecodeAfterAuthentication() {
        // A missing configuration, or one without a FrameID entry, means decoding starts without
        // authentication.
        Map<String, Object> config = (mDecodeConfiguration != null)
                ? mDecodeConfiguration.getConfigurations(DecodeType.FrameID) : null;
        return config != null && DecodeSequence.DecodeAfterAuthentication.equals(
                config.get(DecodeConfiguration.Key.DECODE_SEQUENCE.toString()));
    }

    /**
     * @param cameraFacing      facing of the camera
     * @param cameraOrientation orientation of the camera sensor
     * @param frameWidth        width of the preview frames
     * @param frameHeight       height of the preview frames
     */
    @Override
    public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
                            int frameWidth, int frameHeight,
                            CoreModuleDriver.DecodeProgressListener listener) {
        this.listener = listener;
        // Starting as true sends frames straight to the decoder unless authentication is
        // configured.
        authenticated = true;
        if (isDecodeAfterAuthentication()) {
            zebraChecker = new ZebraChecker();
            // The scanner registers itself for the checker's status callbacks.
            int result = zebraChecker.init(frameWidth, frameHeight, this);
            Logger.log(Logger.LogLevel.DEBUG, TAG, "ZebraChecker init [result=%d]", result);
            // Frames are held back from the decoder whatever init returned. The result is only
            // logged.
            authenticated = false;
        }
        // Unlike LightID, FrameID passes no camera model, no encryption parameters and a skew of
        // 0. The scanner itself receives the decode progress.
        coreModuleDriver.init(decodeArea.width, decodeArea.height, decodeArea.bounds, decodeArea.scale,
                false, cameraFacing, cameraOrientation, null, frameWidth, frameHeight, null, 0f, this);
    }

    @Override
    public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
                            CameraSettings cameraSettings, float skew,
                            CoreModuleDriver.DecodeProgressListener listener) {
        // The skew and all other settings except the frame size are ignored here.
        setupDecode(decodeArea, cameraFacing, cameraOrientation,
                cameraSettings.getFrameWidth(), cameraSettings.getFrameHeight(), listener);
    }

    @Override
    public void tearDownDecode() {
        coreModuleDriver.destruct();
        // The checker exists only in the authentication sequence, so it may be null.
        if (zebraChecker != null) {
            zebraChecker.destruct();
        }
    }

    @Override
    public void onImageAvailable(CameraControllerBase.ImageFrame frame) {
        if (authenticated) {
            // Frames go to exactly one module. Once authentication has completed, the checker gets
            // no more frames.
            coreModuleDriver.decodeFrame(frame);
        } else {
            zebraChecker.checkFrame(frame);
        }
    }

    @Override
    public void onDecodeAuthenticationFrame(ZebraChecker.DecodeStatus2 status) {
        DecodePhase phase;
        switch (status) {
            case ImageRequired:
                phase = DecodePhase.AuthenticationImageRequired;
                break;
            case Checking:
                phase = DecodePhase.ExecutingAuthentication;
                break;
            case Completed:
                // The flag is set before the phase is reported, so the next frame already goes to
                // the decoder.
                authenticated = true;
                phase = DecodePhase.Decoding;
                break;
            case Failed:
                phase = DecodePhase.AuthenticationFailed;
                break;
            // Any other checker status ends the method without reporting a phase.
            default:
                return;
        }
        // listener is the one from setupDecode, which therefore has to run first.
        listener.onDecodeStatusChanged(new DecodeStatus(phase));
    }
}
