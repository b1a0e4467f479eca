/*
 * Runs camera frames through the WMDecoder native library. init starts the native core under
 * CORE_MODULE_LOCK_OBJECT and always reports success. decodeFrameAsync hands each frame with the
 * current time to WMNativeCore.setImage, drops null results and results whose protocol is not IEC,
 * turns the fractional progress into a percentage and sends packet or ID updates to the listener
 * as WmPacketInfo. destruct stops the executor, clears queued frames and calls uninit.
 * isInvalidDevice always returns false.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.RectF;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WMIDCoreModuleDriver extends CoreModuleDriver {
    private static final String TAG = WMIDCoreModuleDriver.class.getSimpleName();

    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("WMDecoder");
    }

    @Override
    protected void decodeFrameAsync(CameraControllerBase.ImageFrame imageFrame) {
        Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Enter.");
        // Only the raw bytes and frame size are passed; the plane sizes and strides in ImageFrame
        // are not used here.
        WMResult result = WMNativeCore.setImage(imageFrame.data, mFrameWidth, mFrameHeight,
                System.currentTimeMillis());
        if (result == null) {
            Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "result = null.");
            return;
        }

        if (result.protocol != WMResult.PROTOCOL_IEC) {
            Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Invalid Protocol. ");
            return;
        }
        // The fraction is scaled and truncated, so 0.456 becomes 45 and 1.0 becomes 100.
        int progress = (int)(result.progress * 100);
        boolean packetDetected = (result.status & WMResult.DS_PACKET_DETECTED) != 0;
        // An unchanged progress below 100 is not reported again
        if (progress != 100 && mLastProgress == progress) {
            packetDetected = false;
        }
        boolean isIdReceived = (result.status & WMResult.DS_ID_RECEIVED) != 0;
        // With no listener nothing is reported and mLastProgress is not updated.
        // destruct may clear the field on another thread, so this task keeps its own reference.
        final DecodeProgressListener listener = mDecodeProgressListener;
        if (listener != null) {
            // mLastProgress takes the reported percentage and is forced to 100 once the ID
            // arrives.
            if (packetDetected || isIdReceived) {
                Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Packet Detected. Progress:" + progress);
                mLastProgress = progress;
                if (isIdReceived) {
                    Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "ID Received. ID:" + result.id);
                    // Strips leading zeros from the ID, so "000123" becomes "123" and an all-zero
                    // ID becomes an empty string.
                    Pattern pattern = Pattern.compile("^0+");
                    Matcher m = pattern.matcher(result.id);
                    result.id = m.replaceFirst("");
                    mLastProgress = 100;
                }
                Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Notify onUpdateDecodeProgress. ");
                // Built after trimming, so the listener sees the ID without leading zeros.
                WmPacketInfo packetInfo = new WmPacketInfo(result);
                listener.onUpdateDecodeProgress(packetInfo);
            }
        }
    }

    @Override
    public boolean isInvalidDevice()  {
        return false;
    }

    @Override
    public void destruct() {
        // Same order as in IDCoreModuleDriver: the executor is stopped, the queue is cleared, then
        // native teardown runs under CORE_MODULE_LOCK_OBJECT.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            if (mDecodeExecutor != null) {
                Logger.log(Logger.LogLevel.DEBUG, TAG + "<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Shutdown DecodeExecutor");
                mDecodeExecutor.shutdownNow();
                mDecodeExecutor = null;
            }
        }
        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            mDecodeImageInfoQueue.clear();
        }

        synchronized (CORE_MODULE_LOCK_OBJECT) {
            WMNativeCore.uninit();
            mDecodeProgressListener = null;
            mIsDecoderInitialized = false;
        }
        mLastProgress = 0;
    }

	@Override
	public CoreModuleDriver.SetupResult init(int displayWidth, int displayHeight, RectF viewFrame, float displayScale, boolean isHorizontallyFlipped,
											 int cameraFacing, int displayRotation, String modelName, int frameWidth, int frameHeight, String encryptParams,
											 float baibohThreshold, DecodeProgressListener listener) {
		// The display, region, model, encryption and threshold arguments are not used. Native init
		// returns no status, so success is always reported.
		super.commonInitialization(cameraFacing, frameWidth, frameHeight, listener);

		synchronized (CORE_MODULE_LOCK_OBJECT) {
			WMNativeCore.init();
		}
		mIsDecoderInitialized = true;
		mLastProgress = 0;
		return SetupResult.SucceedToSetup;
	}
}
