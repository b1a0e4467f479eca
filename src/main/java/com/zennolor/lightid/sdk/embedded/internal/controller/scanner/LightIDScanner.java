package com.zennolor.lightid.sdk.embedded.internal.controller.scanner;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.lang.reflect.Constructor;

/**
 * Scanner for LightID: each camera frame goes to the core module driver, which decodes it with the
 * calibrated camera settings; its progress goes on to the data flow's listener.
 */
class LightIDScanner extends DecodeScanner {
    private static final String TAG = LightIDScanner.class.getSimpleName();

    private CoreModuleDriver coreModuleDriver;

    LightIDScanner() {
    }

    @Override
    public String getCoreModuleDriverClassName() {
        return "com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.IDCoreModuleDriver";
    }

    @Override
    public void setCoreModuleDriver(DecodeType type) {
        coreModuleDriver = createCoreModuleDriver(getCoreModuleDriverClassName());
    }

    /**
     * Builds the driver by reflection, as its constructor need not be public.
     */
    static CoreModuleDriver createCoreModuleDriver(String className) {
        try {
            Constructor<? extends CoreModuleDriver> constructor =
                    Class.forName(className).asSubclass(CoreModuleDriver.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    /**
     * LightID decodes only with calibrated camera settings.
     */
    @Override
    public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
                            int frameWidth, int frameHeight,
                            CoreModuleDriver.DecodeProgressListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param cameraFacing      facing of the camera
     * @param cameraOrientation orientation of the camera sensor
     * @param cameraSettings    calibrated camera settings
     * @param skew              rolling-shutter skew found by the calibration
     */
    @Override
    public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
                            CameraSettings cameraSettings, float skew,
                            CoreModuleDriver.DecodeProgressListener listener) {
        this.listener = listener;
        CoreModuleDriver.SetupResult result = coreModuleDriver.init(decodeArea.width, decodeArea.height,
                decodeArea.bounds, decodeArea.scale, false, cameraFacing, cameraOrientation,
                cameraSettings.getModel(), cameraSettings.getFrameWidth(), cameraSettings.getFrameHeight(),
                cameraSettings.getEncryptParams(), skew, this);
        Logger.log(Logger.LogLevel.DEBUG, TAG, "setupDecode [result=%s]", result);
    }

    @Override
    public void tearDownDecode() {
        coreModuleDriver.destruct();
    }

    @Override
    public void onImageAvailable(CameraControllerBase.ImageFrame frame) {
        coreModuleDriver.decodeFrame(frame);
    }
}
