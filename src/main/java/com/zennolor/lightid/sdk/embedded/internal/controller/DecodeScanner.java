/*
 * Abstract base for scanners that take camera frames and pass decode work to a core module driver.
 * getScanner looks up a subclass name by the decode type's integer value and builds that subclass
 * by reflection, then gives it the decode configuration. Subclasses implement the two setupDecode
 * variants (one with frame width and height, one with camera settings and skew) and
 * tearDownDecode. The four driver callbacks pass each report unchanged to the protected listener
 * field, so that field must be set before the driver reports, or the calls throw
 * NullPointerException.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.graphics.RectF;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraSettings;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.BaseDecodeResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * @file
 * @brief   Modulation scan base class
 */
public abstract class DecodeScanner
        implements CameraControllerBase.ImageListener, CoreModuleDriver.DecodeProgressListener {
    /**
     * @fn      getScanner(ScanMode scanMode, DecodeType type, DecodeConfiguration configurations)
     * @brief   Constructs and returns Scanner for the specified decode type.
     * @param   scanMode Scan mode
     * @param   type    Decode type
     * @param   configurations  Decode configuration
     * @return  Scanner
     */
    static DecodeScanner getScanner(ScanMode /* @unused */ scanMode, DecodeType type,
            DecodeConfiguration configurations) {
        // scanMode is not read. Only the LightID and FrameID values and the plain key 4 are
        // registered, so any other type fails here before any reflection runs.
        if (!SCANNER_CLASS_NAME_MAP.containsKey(type.getValue())) {
            throw new UnsupportedOperationException();
        }
        String className = SCANNER_CLASS_NAME_MAP.get(type.getValue());
        try {
            // asSubclass throws ClassCastException if the named class is not a DecodeScanner.
            // getDeclaredConstructor finds the no-argument constructor even when it is not public,
            // and setAccessible lets newInstance call it.
            Constructor<? extends DecodeScanner> constructor =
                    Class.forName(className).asSubclass(DecodeScanner.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            DecodeScanner scanner = constructor.newInstance();
            // The configuration is set only after construction, so a subclass constructor still
            // sees mDecodeConfiguration as null.
            scanner.setDecodeConfiguration(configurations);
            return scanner;
        } catch (Exception e) {
            // Any lookup or construction failure is logged and rethrown as an unchecked
            // RuntimeException that does not carry the original exception, so the cause appears
            // only in the log.
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }
    abstract public String getCoreModuleDriverClassName();
    abstract public void setCoreModuleDriver(DecodeType type);

    /**
     * A non-static inner class, so each instance needs an enclosing DecodeScanner.
     */
    public class DecodeArea {
        public RectF bounds;
        public int width;
        public int height;
        public float scale;
    }

    protected DecodeConfiguration mDecodeConfiguration;
    public void setDecodeConfiguration(DecodeConfiguration decodeConfiguration) {
        mDecodeConfiguration = decodeConfiguration;
    }

    abstract public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
            int frameWidth, int frameHeight,
            CoreModuleDriver.DecodeProgressListener listener);

    abstract public void setupDecode(DecodeArea decodeArea, int cameraFacing, int cameraOrientation,
            CameraSettings cameraSettings, float skew,
            CoreModuleDriver.DecodeProgressListener listener);

    /** The listener given to setupDecode: the core module driver's reports are handed on to it. */
    protected CoreModuleDriver.DecodeProgressListener listener;

    @Override
    public void onDecodeStatusChanged(DecodeStatus decodeStatus) {
        listener.onDecodeStatusChanged(decodeStatus);
    }

    @Override
    public void onUpdateDecodeProgress(BaseDecodeResult result) {
        listener.onUpdateDecodeProgress(result);
    }

    @Override
    public void onDecodeFrame(CoreModuleDriver.DecodeResult decodeResult) {
        listener.onDecodeFrame(decodeResult);
    }

    @Override
    public void onChangePacketDetected(boolean packetDetected) {
        listener.onChangePacketDetected(packetDetected);
    }

    /**
     * @fn      tearDownDecode()
     * @brief   Clean up.
     */
    abstract public void tearDownDecode();

    /** Scanner package */
    private static final String SCANNER_PACKAGE = "com.zennolor.lightid.sdk.embedded.internal.controller.scanner";
    /** Map key of the ID logging scanner */
    private static final int ID_LOGGING_SCANNER_INDEX = 4;

    /** Scanner class map */
    private static final Map<Integer, String> SCANNER_CLASS_NAME_MAP;

    static {
        SCANNER_CLASS_NAME_MAP = new HashMap<>();
        SCANNER_CLASS_NAME_MAP.put(DecodeType.LightID.getValue(), SCANNER_PACKAGE + ".LightIDScanner");
        SCANNER_CLASS_NAME_MAP.put(DecodeType.FrameID.getValue(), SCANNER_PACKAGE + ".FrameIDScanner");
        // This entry uses a plain integer key rather than a DecodeType value, so IDLoggingScanner
        // is built only for a type whose getValue returns 4.
        SCANNER_CLASS_NAME_MAP.put(ID_LOGGING_SCANNER_INDEX,  SCANNER_PACKAGE + ".IDLoggingScanner");
    }

    /** TAG */
    private static final String TAG = DecodeScanner.class.getSimpleName();
}
