/*
 * Base for decode drivers: each camera frame goes into a FIFO queue capped at four entries. Each
 * decodeFrame call also submits one task to a single-thread executor, and that task takes the
 * oldest queued frame and hands it to the subclass decodeFrameAsync. Subclasses set up through
 * commonInitialization and must set mIsDecoderInitialized before frames are accepted. Separate
 * locks guard the executor reference and the queue, so the camera thread can keep queuing while a
 * frame is being decoded. getPixelDecodeScope maps a decode rectangle from image coordinates to
 * preview pixels for the four sensor rotations.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Core module driver base class
 */
public abstract class CoreModuleDriver {

    private static final String TAG = CoreModuleDriver.class.getSimpleName();

    // Constants
    protected static final int DECODE_IMAGE_INFO_QUEUE_MAX = 4;

    protected static final long PACKET_DETECTED_KEEP_TIME_MILLIS = 300L;

    protected static final String DUMMY_PARENT_MODEL_NAME = "DummyModel";
    protected static final int DUMMY_DEVICE_ID = 0;
    protected static final int DUMMY_ID_TYPE = 0;
    protected static final float DUMMY_SKEW = 0.0f;
    protected static final String DUMMY_ENCRYPT_PARAM = "tu3VscysKhQpCGNnP+MiewRd0DHxNvojQwcXiTT+R7w=";

    protected static final int DUMMY_IMAGE_WIDTH = 1280;
    protected static final int DUMMY_IMAGE_HEIGHT = 720;
    protected static final int DUMMY_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;

    protected DecodeProgressListener mDecodeProgressListener;

    // Variables
    protected boolean mIsDecoderInitialized = false;
    protected int mFrameWidth;
    protected int mFrameHeight;

    protected int mCameraFacing;

    /**
     * Cleared by commonInitialization. Frames are appended at the end and taken from index 0, so
     * the oldest is decoded first.
     */
    protected List<CameraControllerBase.ImageFrame> mDecodeImageInfoQueue = new ArrayList<>();

    /**
     * Reset to 0 by commonInitialization.
     */
    protected int mLastProgress;
    protected long mLastTimeMillis;
    protected boolean mLastPacketDetected;

    protected float[] logData;
    protected Rect mPixelDecodeScope;

    protected ExecutorService mDecodeExecutor;

    /**
     * Held both while the executor is replaced and while tasks are submitted, so a frame cannot be
     * submitted to an executor that is being swapped out.
     */
    protected final Object EXECUTOR_LOCK_OBJECT = new Object();
    protected final Object CORE_MODULE_LOCK_OBJECT = new Object();
    /**
     * Guards mDecodeImageInfoQueue: held while decodeFrame adds a frame, while the decode task
     * takes one, and while the queue is cleared.
     */
    protected final Object IMAGE_QUEUE_LOCK_OBJECT = new Object();

    protected ScanMode scanMode = null;

    protected CoreModuleDriver() {
    }

    /**
     * Creates a new single-thread executor, so queued frames are decoded one at a time in
     * submission order; the one of an earlier call is shut down first. It also stores the
     * listener, camera facing and frame size, and drops frames left from an earlier session. It
     * does not set mIsDecoderInitialized, so decodeFrame keeps ignoring frames until a subclass
     * sets it.
     */
    protected void commonInitialization(final int cameraFacing, final int width, final int height, final DecodeProgressListener decodeProgressListener) {
        // shutdownNow on the earlier executor interrupts the decode running on it and discards its
        // pending tasks, so old-session frames stop being processed.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            Logger.log(Logger.LogLevel.DEBUG, "CoreModuleDriver<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Create DecodeExecutor. ");
            if (mDecodeExecutor != null) {
                mDecodeExecutor.shutdownNow();
            }
            mDecodeExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    return thread;
                }
            });
        }

        mDecodeProgressListener = decodeProgressListener;

        mCameraFacing = cameraFacing;

        mFrameWidth = width;
        mFrameHeight = height;

        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            mDecodeImageInfoQueue.clear();
        }
        mLastProgress = 0;
    }

    public void decodeFrame(final CameraControllerBase.ImageFrame imageFrame) {

        // Frames are ignored until a subclass sets the flag. commonInitialization leaves it
        // untouched.
        if (!mIsDecoderInitialized) {
            return;
        }

        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            // When four frames are already queued, the new frame is dropped but a task is still
            // submitted, and that task decodes the oldest frame. Tasks can therefore outnumber
            // frames; the extra tasks find the queue empty and only log a warning.
            if (mDecodeImageInfoQueue.size() < CoreModuleDriver.DECODE_IMAGE_INFO_QUEUE_MAX) {
                mDecodeImageInfoQueue.add(imageFrame);
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                CameraControllerBase.ImageFrame poll = null;
                synchronized (IMAGE_QUEUE_LOCK_OBJECT) {

                    if (mDecodeImageInfoQueue.size() > 0) {

                        Logger.log(Logger.LogLevel.DEBUG, "CoreModuleDriver<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "mDecodeInfoQueue.size(Before remove):" + mDecodeImageInfoQueue.size());

                        poll = mDecodeImageInfoQueue.remove(0);
                        Logger.log(Logger.LogLevel.DEBUG, "CoreModuleDriver<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "mDecodeInfoQueue.size(After remove):" + mDecodeImageInfoQueue.size());

                    } else {

                        Logger.log(Logger.LogLevel.WARN, "CoreModuleDriver<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "mDecodeInfoQueue is empty. ");
                    }
                }
                // Runs on the decode thread once the queue lock is let go, so the camera thread
                // can queue frames meanwhile.
                if (poll != null) {
                    decodeFrameAsync(poll);
                }
            }
        };

        synchronized (EXECUTOR_LOCK_OBJECT) {
            // With no live executor, the task is discarded. Any frame it would have taken stays
            // queued for a later task or until the next clear.
            if ((mDecodeExecutor == null) || mDecodeExecutor.isShutdown()) {
                return;
            }

            Logger.log(Logger.LogLevel.DEBUG, "CoreModuleDriver<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Submit to DecodeExecutor. ");
            mDecodeExecutor.submit(runnable);
        }
    }

    public enum SetupResult {
        SucceedToSetup,
        BeforeSetup,
        WrongParameter,
        DetectInvalidDevice,
        WrongSensorOrientation,
        JNIError,
    }

    /**
     * An inner (non-static) class, so each instance needs an enclosing driver instance.
     */
    public class DecodeResult {
        public int value;
    }

    public interface DecodeProgressListener {
        void onDecodeStatusChanged(DecodeStatus decodeStatus);

        void onUpdateDecodeProgress(BaseDecodeResult packetInfo);

        void onDecodeFrame(DecodeResult decodeResult);

        void onChangePacketDetected(boolean packetDetected);
    }

    public abstract boolean isInvalidDevice();

    public abstract void destruct();

    public abstract CoreModuleDriver.SetupResult init(
            int displayWidth,
            int displayHeight,
            RectF decodeRect,
            float displayScale,
            boolean isHorizontallyFlipped,
            int cameraFacing,
            int displayRotation,
            String modelName,
            int frameWidth,
            int frameHeight,
            String encryptParams,
            float baibohThreshold,
            DecodeProgressListener decodeProgressListener);

    protected abstract void decodeFrameAsync(CameraControllerBase.ImageFrame imageData);

    /**
     * Returns null when the image size, preview size or ratio is zero, when effectiveRect is null,
     * or when the rotation is not 0, 90, 180 or 270. It also returns null when the clamped result
     * has zero width or height.
     */
    protected Rect getPixelDecodeScope(int imageWidth, int imageHeight, RectF effectiveRect, float decodeRawFrameRatioAR, int previewWidth, int previewHeight, int previewSensorRotation, boolean isMirror) {

        if ((imageWidth == 0) || (imageHeight == 0)) {
            return null;
        }

        if ((effectiveRect == null) || (decodeRawFrameRatioAR == 0)) {
            return null;
        }

        if ((previewWidth == 0) || (previewHeight == 0)) {
            return null;
        }

        boolean postError =
                (previewSensorRotation != 0) &&
                        (previewSensorRotation != 90) &&
                        (previewSensorRotation != 180) &&
                        (previewSensorRotation != 270);
        if (postError) {
            return null;
        }

        // calc pixel (RawFrameRatioAR)
        RectF imageCoordinateScope = new RectF();
        // Scales effectiveRect into image coordinates. For example, with a ratio of 2, a left edge
        // of 100 becomes 200.
        imageCoordinateScope.top = effectiveRect.top * decodeRawFrameRatioAR;
        imageCoordinateScope.bottom = effectiveRect.bottom * decodeRawFrameRatioAR;
        imageCoordinateScope.right = effectiveRect.right * decodeRawFrameRatioAR;
        imageCoordinateScope.left = effectiveRect.left * decodeRawFrameRatioAR;

        //mirror setting
        if (isMirror) {
            // Mirroring widens the horizontal bounds to the full image width; the vertical bounds
            // are kept.
            imageCoordinateScope.left = 0;
            imageCoordinateScope.right = imageWidth;
        }

        // Maps the image coordinates to the preview by the rotation of the image (0/90/180/270)

        int left;
        int right;
        int top;
        int bottom;

        float imageWidthF = (float) imageWidth;
        float imageHeightF = (float) imageHeight;

        float rotationPreviewWidthF = (float) previewWidth;
        float rotationPreviewHeightF = (float) previewHeight;

        switch (previewSensorRotation) {
            // With no rotation, each edge is scaled on its own axis. For example, with a 1280x720
            // image, a 640x360 preview and a scope top of 72, top becomes 72/720*360 = 36.
            case 0: //0

                // PreviewImage -> preview rotation 0 (0 degree rotate device)
                // Height                  Height  top -> top                               *1  / Height
                // Width             ->    Width   Left -> left                              *1  / Width
                // Height                  Height  bottom -> bottom                          *1  / Height
                // Width             ->    Width   Right -> Right                            *1  / Width

                top = (int) (imageCoordinateScope.top / imageHeightF * rotationPreviewHeightF);
                bottom = (int) (imageCoordinateScope.bottom / imageHeightF * rotationPreviewHeightF);
                left = (int) (imageCoordinateScope.left / imageWidthF * rotationPreviewWidthF);
                right = (int) (imageCoordinateScope.right / imageWidthF * rotationPreviewWidthF);
                break;

            // Each edge comes from the opposite edge, measured from the far side. Example: image
            // height 720, scope bottom 600 and preview height 360 give top (720-600)/720*360 = 60.
            case 180: // 180

                // PreviewImage -> preview rotation 180 (180 degree rotate device)
                // Height                  Height   top -> bottom                        *1 / Height  => Height - top
                // Width             ->    Width    left -> right                         *1 / Width   => Width - left
                // Height                  Height   bottom -> top                        *1 / Height  => Height - bottom
                // Width             ->    Width    Right -> left                         *1 / Width   => Width - right

                top = (int) (((imageHeightF - imageCoordinateScope.bottom) / imageHeightF) * rotationPreviewHeightF);
                bottom = (int) (((imageHeightF - imageCoordinateScope.top) / imageHeightF) * rotationPreviewHeightF);
                left = (int) (((imageWidthF - imageCoordinateScope.right) / imageWidthF) * rotationPreviewWidthF);
                right = (int) (((imageWidthF - imageCoordinateScope.left) / imageWidthF) * rotationPreviewWidthF);

                break;

            // The image's vertical axis becomes the preview's horizontal axis. Example: a 1280x720
            // image, a 720x1280 preview and scope top/bottom of 72/648 give left/right of 72/648.
            // Scope left/right of 128/1152 give top (1280-1152)/1280*1280 = 128 and bottom 1152.
            case 90: // 90

                // PreviewImage -> preview rotation 90 (90 degree rotate device)
                // Height                  Width    top -> left                            *1 / Height
                // Width             ->    Height   right -> top                           *1 / Width    => Width - right
                // Height                  Width    bottom -> right                        *1 / Height
                // Width             ->    Height   left -> bottom                         *1 / Width    => Width - left

                right = (int) ((imageCoordinateScope.bottom / imageHeightF) * rotationPreviewWidthF);
                left = (int) (imageCoordinateScope.top / imageHeightF * rotationPreviewWidthF);
                top = (int) (((imageWidthF - imageCoordinateScope.right) / imageWidthF) * rotationPreviewHeightF);
                bottom = (int) (((imageWidthF - imageCoordinateScope.left) / imageWidthF) * rotationPreviewHeightF);
                break;

            // The image's horizontal axis becomes the preview's vertical axis unchanged, while the
            // vertical axis is flipped into the preview's horizontal axis. The scope bottom sets
            // left and the scope top sets right.
            case 270:

                // PreviewImage -> preview rotation 270 (270 degree rotate device)
                // Width                   Height   left -> top                            *1 / Width
                // Width             ->    Height   right -> bottom                        *1 / Width
                // Height                  Width    bottom -> left                         *1 / Height   => Height - bottom
                // Height            ->    Width    top -> right                           *1 / Height   => Height - top

                top = (int) (imageCoordinateScope.left / imageWidthF * rotationPreviewHeightF);
                bottom = (int) (rotationPreviewHeightF * (imageCoordinateScope.right / imageWidthF));
                left = (int) ((imageHeightF - imageCoordinateScope.bottom) * rotationPreviewWidthF / imageHeightF);
                right = (int) (rotationPreviewWidthF * (imageHeightF - imageCoordinateScope.top) / imageHeightF);
                break;

            default:
                return null;
        }

        // limit inside preview size
        if (left < 0) {
            left = 0;
        } else if (previewWidth < left) {
            left = previewWidth;
        }
        if (right < 0) {
            right = 0;
        } else if (previewWidth < right) {
            right = previewWidth;
        }
        if (top < 0) {
            top = 0;
        } else if (previewHeight < top) {
            top = previewHeight;
        }
        if (bottom < 0) {
            bottom = 0;
        } else if (previewHeight < bottom) {
            bottom = previewHeight;
        }

        // Each int cast truncates toward zero, and every edge has been clamped to the range 0 to
        // the preview size. A rectangle that collapses on either axis returns null instead of an
        // empty Rect.
        if ((left == right) || (top == bottom)) {
            return null;
        }

        return new Rect(left, top, right, bottom);
    }
}
