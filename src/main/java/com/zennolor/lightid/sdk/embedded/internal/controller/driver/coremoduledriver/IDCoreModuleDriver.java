/*
 * Wraps the native LightID core decoder for one camera session. init decrypts encryptParams with
 * the two key strings returned by ngetHKI and rebuilds the native decoder, limited to a pixel
 * region when a view frame is given, then maps the native status to a SetupResult.
 * decodeFrameAsync decodes each frame and reports a recommended ISO, changes in packet detection
 * and decode progress to the DecodeProgressListener. destruct stops the executor, clears queued
 * frames and releases the native decoder. The native init, destroy and decode calls all run under
 * decoderLock, so a frame is never decoded while the decoder is being rebuilt or torn down.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.RectF;
import android.os.Build;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

public class IDCoreModuleDriver extends CoreModuleDriver {
    private static final String logTag = IDCoreModuleDriver.class.getSimpleName();
    /**
     * Guards ninit, ninitWithSetRegion, ndestruct and ndecodeFrame together with
     * mIsDecoderInitialized; ncalcRecommendedISO, nsetDECtime and the logging calls run outside
     * it.
     */
    protected final Object decoderLock = new Object();

    static {
        // Below LOLLIPOP the libraries are not loaded, so calling any native method there fails
        // with UnsatisfiedLinkError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            System.loadLibrary("L13TvNCore");
            System.loadLibrary("LightIDCoreModuleInterface");
        }
    }

    protected IDCoreModuleDriver(){}

    /**
     * Same as ninit but also passes a rectangle in frame pixels that limits the decode area; both
     * return the status code that init maps to a SetupResult.
     */
    private native static int ninitWithSetRegion(int responseType, int cameraID, int wdrMode,
                                                 String model, byte[] tvnDrive, int tvnLength, float baibohThreshold, int width, int height,
                                                 int rect_x, int rect_y, int rect_w, int rect_h);
    private native static int ninit(int responseType, int cameraID, int wdrMode,
                                    String model, byte[] tvnDrive, int tvnLength, float baibohThreshold, int width, int height);
    private native static void ndestruct();
    private native void ndecodeFrame(byte[] frameData, float decodeIso, IDCoreModuleDecodeResultInfo resultInfo,
                                     int ySize, int yRowStride, int uSize, int uvRowStride, int uvPixelStride);
    private native static float ncalcRecommendedISO(byte[] frameData, int frameWidth, int frameHeight, float decodeIso);

    private native static void nsetDECtime(long decodeStartTime, long decodeEndTime, int frameCount);
    private static native void nstartLogging(String path);
    private static native void nstopLogging();
    private native static void ngetHKI(String[] values);

    @Override
    protected void commonInitialization(int cameraFacing, int frameWidth, int frameHeight,
                                        DecodeProgressListener listener) {
        super.commonInitialization(cameraFacing, frameWidth, frameHeight, listener);
    }

    @Override
    public void destruct() {
        // The executor is shut down first so no new decode task starts, and the queue is cleared
        // next. A task already inside ndecodeFrame holds decoderLock, so ndestruct waits for it,
        // and a later task sees mIsDecoderInitialized false and returns.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            if (mDecodeExecutor != null) {
                Logger.log(Logger.LogLevel.DEBUG, logTag + "<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Shutdown DecodeExecutor");
                mDecodeExecutor.shutdownNow();
                mDecodeExecutor = null;
            }
        }
        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            mDecodeImageInfoQueue.clear();
        }

        synchronized (decoderLock) {
            ndestruct();
            mDecodeProgressListener = null;
            mIsDecoderInitialized = false;
        }
        // Reset so a progress value left from this session cannot suppress the first progress
        // report of the next one.
        mLastProgress = 0;
    }

	@Override
	public CoreModuleDriver.SetupResult init(int displayWidth, int displayHeight, RectF viewFrame, float displayScale, boolean isHorizontallyFlipped,
											 int cameraFacing, int displayRotation, String modelName, int frameWidth, int frameHeight, String encryptParams,
											 float baibohThreshold, DecodeProgressListener listener) {
		super.commonInitialization(cameraFacing, frameWidth, frameHeight, listener);

		// With no viewFrame the scope stays null and ninit decodes the whole frame; otherwise the
		// view rectangle is mapped into frame pixels for ninitWithSetRegion.
		mPixelDecodeScope = (viewFrame != null) ? getPixelDecodeScope(displayWidth, displayHeight, viewFrame, displayScale, mFrameWidth, mFrameHeight, displayRotation, isHorizontallyFlipped) : null;

		String[] values = new String[2];
		ngetHKI(values);
		// The two strings come back from native code and go to CipherKeys in reverse array order;
		// the decrypted bytes and their length are passed to the native init.
		CryptoUtils.CipherKeys cipherKeys = new CryptoUtils.CipherKeys(values[1], values[0]);
		byte[] decrypt = CryptoUtils.decrypt(cipherKeys, encryptParams);
		synchronized (decoderLock) {
			// Destroying first lets a repeated init replace the earlier native decoder, and
			// holding the lock keeps decode tasks out during the swap.
			ndestruct();
			int initializestatus;
			if(mPixelDecodeScope == null) {
				initializestatus = ninit(0, mCameraFacing, 0, modelName, decrypt, decrypt.length, baibohThreshold, mFrameWidth, mFrameHeight);
			} else {
				initializestatus = ninitWithSetRegion(0, mCameraFacing, 0, modelName, decrypt, decrypt.length, baibohThreshold, mFrameWidth, mFrameHeight,
						mPixelDecodeScope.left, mPixelDecodeScope.top, mPixelDecodeScope.width(), mPixelDecodeScope.height());
			}
			SetupResult result = SetupResult.BeforeSetup;
			// Only status 0 sets mIsDecoderInitialized, which decodeFrameAsync checks. 1 maps to
			// JNIError, -128 to DetectInvalidDevice, and 3 or any other value to WrongParameter.
			switch (initializestatus) {
				case 0:
					mIsDecoderInitialized = true;
					result = SetupResult.SucceedToSetup;
					break;
				case 1:
					result = SetupResult.JNIError;
					break;
				case -128:
					result = SetupResult.DetectInvalidDevice;
					break;
				case 3:
				default:
					result = SetupResult.WrongParameter;
					break;
			}
			return result;
		}
	}

    @Override
    public boolean isInvalidDevice()  {
        // Probes the device by initializing with a fixed encrypted parameter, a dummy model and a
        // 1280x720 frame, and reports true only for status -128. This destroys any decoder that
        // init set up earlier, so init has to be called again afterwards.
        String[] values = new String[2];
        ngetHKI(values);
        CryptoUtils.CipherKeys cipherKeys = new CryptoUtils.CipherKeys(values[1], values[0]);
        byte[] decrypt = CryptoUtils.decrypt(cipherKeys, "tu3VscysKhQpCGNnP+MiewRd0DHxNvojQwcXiTT+R7w=");
        byte[] dummyModelCode = decrypt;
        boolean isInvalidDevice = false;
        synchronized (decoderLock) {
            ndestruct();
            int status = ninit(0, 1, 0, "DummyModel", dummyModelCode, dummyModelCode.length, 0, 1280, 720);
            if(status == -128) {
                isInvalidDevice = true;
            }
        }
        return isInvalidDevice;
    }

    /**
     * Written by ndecodeFrame; decodeStatus is a bit set whose bits are tested in
     * decodeFrameAsync.
     */
    protected class IDCoreModuleDecodeResultInfo {
        String id;
        int progress;
        long decodeStatus;
        int packetDivisionSize;
        int packetDatapartLength;
    }

    @Override
	protected void decodeFrameAsync(CameraControllerBase.ImageFrame imageFrame) {
		IDCoreModuleDecodeResultInfo resultInfo = new IDCoreModuleDecodeResultInfo();
        byte[] frameData = imageFrame.data;
        int decodeIso = imageFrame.decodeIso;
        int ySize = imageFrame.yPlaneSize;
        int yRowStride = imageFrame.yRowStride;
        int uSize = imageFrame.uPlaneSize;
        int uvRowStride = imageFrame.uvRowStride;
        int uvPixelStride = imageFrame.uvPixelStride;

        logData = new float[30];
        // destruct may clear the field on another thread, so this task keeps its own reference.
        final DecodeProgressListener listener = mDecodeProgressListener;

		// If destruct has already run or init failed, the frame is dropped without any listener
		// call.
		synchronized (decoderLock) {
			if (!mIsDecoderInitialized) {
				return;
			}
			ndecodeFrame(frameData, decodeIso, resultInfo, ySize, yRowStride, uSize, uvRowStride, uvPixelStride);
		}
        // Get Recommended ISO
		float calculatedISO = ncalcRecommendedISO(frameData, mFrameWidth, mFrameHeight, decodeIso);
		// The ISO is computed outside the lock from the same frame and cut to an int, so 812.7
		// becomes 812. The listener receives it on every decoded frame, whatever the decode
		// status.
		DecodeResult decodeResult = new DecodeResult();
		decodeResult.value = (int) calculatedISO;

		Logger.log(Logger.LogLevel.DEBUG, logTag, "ID:%s, Progress:%d, Status:%x", resultInfo.id, resultInfo.progress, resultInfo.decodeStatus);
		if (listener != null) {
			listener.onDecodeFrame(decodeResult);
		}

		// パケットを感知した/していないの通知
		boolean isPacketDetected = (resultInfo.decodeStatus & 0x01L) != 0;
		// Detection turns on at once but turns off only after no packet has been seen for longer
		// than PACKET_DETECTED_KEEP_TIME_MILLIS, because each detecting frame refreshes
		// mLastTimeMillis. mLastPacketDetected changes only when a listener is present.
		if (isPacketDetected) {
			if (!mLastPacketDetected) {
				if (listener != null) {
					listener.onChangePacketDetected(true);
					mLastPacketDetected = true;
				}
			}
			mLastTimeMillis = System.currentTimeMillis();
		} else {
			if (mLastPacketDetected) {
				long duration = System.currentTimeMillis() - mLastTimeMillis;
				if (duration > PACKET_DETECTED_KEEP_TIME_MILLIS) {
					if (listener != null) {
						listener.onChangePacketDetected(false);
						mLastPacketDetected = false;
					}
				}
			}
		}

		// Status bits: 0x01 packet detected, 0x04 ID received, 0x100 error
		boolean isIdReceived = (resultInfo.decodeStatus & 0x04L) != 0;
		boolean isDecodeError = (resultInfo.decodeStatus & 0x100L) != 0;
		// Progress is reported only if it is at least 10 and either 100 or different from the last
		// value, so 100 is sent again on every frame. For example, the values 5, 20, 20, 40, 100,
		// 100 produce reports of 20, 40, 100 and 100. mLastProgress is updated even when there is
		// no listener.
		if ((isPacketDetected || isIdReceived) && !isDecodeError) {
			// 進捗に変化があった場合に通知。
			if ((resultInfo.progress >= 10) && (resultInfo.progress == 100 || mLastProgress != resultInfo.progress)) {
				PacketInfo packetInfo = new PacketInfo(resultInfo);
				if (listener != null) {
					listener.onUpdateDecodeProgress(packetInfo);
				}
				mLastProgress = resultInfo.progress;
			}
		}
	}

	/**
	 * Passes the timing to native code directly, without taking decoderLock.
	 */
	public void setDecodeTime(long start, long end, int frameCount) {
        nsetDECtime(start, end, frameCount);
    }

    /**
     * startLogging and stopLogging only forward to native code; the directory string is passed as
     * given.
     */
    protected void startLogging(String directory) {
        nstartLogging(directory);
    }

    protected void stopLogging() {
        nstopLogging();
    }
}
