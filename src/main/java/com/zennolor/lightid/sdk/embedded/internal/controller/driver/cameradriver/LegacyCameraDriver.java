/*
 * Drives a single Camera1 device for FrameID decoding. Every public operation is queued on one
 * executor thread and answers through the notify callbacks of CameraControllerBase instead of
 * returning a result. A guard semaphore makes an operation that finds no permit fail at once with
 * OperatingOtherRequest. The camera moves through NotInitialized, Previewing and
 * PreviewingAndDecoding: startPreview opens it, startDecode attaches the frame callback,
 * stopDecode removes it, and release closes the camera only from Previewing. Calibration, AR and
 * ISO calls are accepted only to report their fixed results.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import android.content.Context;
import android.hardware.Camera;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Camera driver on the Camera1 API, used for FrameID: a preview on the TextureView and, while
 * decoding, each NV21 preview frame handed to the image listener. Camera1 has neither the
 * calibration decode nor AR, nor manual ISO.
 */
class LegacyCameraDriver extends CameraControllerBase {
    private static final String TAG = "LegacyCameraDriver";
    /** Preview size asked for; the nearest size the camera offers is taken. */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /**
     * Because there is only one thread, a call's task never overlaps another's, even when calls
     * come from several threads.
     */
    private final ExecutorService executor2;
    /**
     * Set by openCamera and reset to null by releaseCamera. Null means no camera is open.
     */
    private Camera camera;
    /**
     * frameWidth and frameHeight hold the preview size actually chosen. The frame callback uses
     * them to compute plane sizes.
     */
    private int frameWidth;
    private int frameHeight;

    protected LegacyCameraDriver(Context context) {
        super(context);
        cameraStatus = CameraStatus2.NotInitialized;
        semaphore = new Semaphore(1);
        // A single thread runs all public operations in submission order.
        executor2 = Executors.newSingleThreadExecutor();
    }

    @Override
    public CameraStatus2 getCameraStatus() {
        return cameraStatus;
    }

    @Override
    public void setCameraStatus(CameraStatus2 status) {
        cameraStatus = status;
    }

    @Override
    public void startPreview(final int listIndex, CameraSettings settings, TextureView textureView,
                             PreviewStateListener listener, DriverHandle handle) {
        // The view and listener are stored on the caller's thread before the task runs, so a
        // second call made before the queued task runs replaces them.
        previewView = textureView;
        previewListener = listener;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                // tryAcquire does not block. A busy driver answers OperatingOtherRequest at once
                // instead of waiting.
                if (!semaphore.tryAcquire()) {
                    notifyStartPreviewFinished(ErrorCode.OperatingOtherRequest, previewInfo);
                    return;
                }
                ErrorCode result;
                // The checks run in order: state, then permission, then view. A second
                // startPreview therefore reports PreviewAlreadyStarted even when the permission
                // has since been revoked.
                if (cameraStatus != CameraStatus2.NotInitialized) {
                    result = ErrorCode.PreviewAlreadyStarted;
                } else if (!hasCameraPermission()) {
                    result = ErrorCode.CameraAccessNotPermitted;
                } else if (previewView == null || !previewView.isAvailable()) {
                    result = ErrorCode.PreviewViewIsNotAvailable;
                } else {
                    result = openCamera(listIndex);
                }
                // previewInfo is passed on every outcome, but it gains the frame size only after a
                // successful open.
                notifyStartPreviewFinished(result, previewInfo);
            }
        });
    }

    /**
     * Opens the camera listed under the lens-facing key listIndex and starts its preview.
     */
    private ErrorCode openCamera(int listIndex) {
        // Only the first id listed under this key is used. Camera1 ids are numeric strings, which
        // is why it is parsed with parseInt below.
        List<String> ids = listAvailableCameras(appContext, DecodeType.FrameID).get(listIndex);
        if (ids == null || ids.isEmpty()) {
            return ErrorCode.InvalidCameraSpecified;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is missing or held by another
            // process.
            camera = Camera.open(Integer.parseInt(ids.get(0)));
        } catch (RuntimeException e) {
            Logger.logException(TAG, e);
            // Clearing the field keeps the state consistent: no camera and NotInitialized.
            camera = null;
            return ErrorCode.FailToGetCameraDeviceResource;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // Picks the supported size closest to 640x480 by the sum of width and height
            // differences, starting from the current size. For example, 720x480 scores 80 and
            // 1280x720 scores 880, so 720x480 wins unless 640x480 (score 0) is offered. On a tie
            // the earlier size is kept.
            for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
                if (Math.abs(s.width - PREVIEW_WIDTH) + Math.abs(s.height - PREVIEW_HEIGHT)
                        < Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT)) {
                    size = s;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            frameWidth = size.width;
            frameHeight = size.height;
            // The preview is drawn on the TextureView's SurfaceTexture. startPreview checked
            // earlier that the view was available.
            camera.setPreviewTexture(previewView.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e) {
            Logger.logException(TAG, e);
            // Any setup failure closes the camera and returns the state to NotInitialized, so
            // startPreview can be tried again.
            releaseCamera();
            return ErrorCode.FailToSetupCaptureSession;
        }
        // The chosen size is published as strings so the listener learns the real frame size.
        previewInfo.put("FRAME_WIDTH", String.valueOf(frameWidth));
        previewInfo.put("FRAME_HEIGHT", String.valueOf(frameHeight));
        // The state changes only after everything succeeded, so a failed open never leaves the
        // driver in Previewing.
        cameraStatus = CameraStatus2.Previewing;
        return ErrorCode.OK;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no further frame reaches the listener
            // while the camera closes.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // This reset also runs when no camera was open.
        cameraStatus = CameraStatus2.NotInitialized;
    }

    /**
     * Starts handing preview frames on. A frame holds the NV21 bytes: the Y plane, then the V and U
     * bytes interleaved (a chroma pixel stride of 2).
     */
    @Override
    public void startDecode(DecodeStateListener listener, ImageListener imageListener,
                             DecodeConfiguration configuration) {
        // Both listeners are stored at once, outside the queue, just as startPreview does.
        this.decodeListener = listener;
        this.imageListener = imageListener;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                if (!semaphore.tryAcquire()) {
                    notifyStartDecodeFinished(ErrorCode.OperatingOtherRequest);
                    return;
                }
                ErrorCode result = ErrorCode.OK;
                if (camera == null) {
                    result = ErrorCode.NoCameraResource;
                } else if (cameraStatus == CameraStatus2.Previewing) {
                    // Frames arrive on the camera's callback thread, not on executor2.
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera cam) {
                            // The listener is read again for every frame, so once stopDecode
                            // clears it, later frames are dropped even if they were already on
                            // their way.
                            ImageListener listener = LegacyCameraDriver.this.imageListener;
                            if (data == null || listener == null) {
                                return;
                            }
                            ImageFrame frame = new ImageFrame();
                            frame.data = data;
                            // At 640x480 this gives a 307200-byte Y plane followed by 153600 bytes
                            // of interleaved V and U.
                            frame.yPlaneSize = frameWidth * frameHeight;
                            frame.yRowStride = frameWidth;
                            frame.uPlaneSize = frameWidth * frameHeight / 2;
                            frame.uvRowStride = frameWidth;
                            frame.uvPixelStride = 2;
                            listener.onImageAvailable(frame);
                        }
                    });
                    cameraStatus = CameraStatus2.PreviewingAndDecoding;
                } else if (cameraStatus == CameraStatus2.NotInitialized) {
                    // With no preview the answer is PreviewAlreadyStopped. From
                    // PreviewingAndDecoding it is DecodeAlreadyStarted.
                    result = ErrorCode.PreviewAlreadyStopped;
                } else {
                    result = ErrorCode.DecodeAlreadyStarted;
                }
                notifyStartDecodeFinished(result);
            }
        });
    }

    /**
     * Stops the decode; the preview goes on.
     */
    @Override
    public void stopDecode() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                if (!semaphore.tryAcquire()) {
                    notifyStopDecodeFinished(ErrorCode.OperatingOtherRequest);
                    return;
                }
                ErrorCode result = ErrorCode.OK;
                if (cameraStatus == CameraStatus2.PreviewingAndDecoding) {
                    // Removing the callback ends frame delivery, but the preview keeps running on
                    // the TextureView.
                    camera.setPreviewCallback(null);
                    imageListener = null;
                    cameraStatus = CameraStatus2.Previewing;
                } else if (cameraStatus == CameraStatus2.NotInitialized) {
                    result = ErrorCode.PreviewAlreadyStopped;
                } else {
                    result = ErrorCode.DecodeAlreadyStopped;
                }
                notifyStopDecodeFinished(result);
            }
        });
    }

    /**
     * Stops the preview and releases the camera.
     */
    @Override
    public void release() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                if (!semaphore.tryAcquire()) {
                    notifyStopPreviewFinished(ErrorCode.OperatingOtherRequest);
                    return;
                }
                ErrorCode result = ErrorCode.OK;
                // Only Previewing leads to a release. While decoding, the answer is
                // DecodeAlreadyStarted, so stopDecode has to run first.
                if (cameraStatus == CameraStatus2.Previewing) {
                    releaseCamera();
                } else if (cameraStatus == CameraStatus2.NotInitialized) {
                    result = ErrorCode.PreviewAlreadyStopped;
                } else {
                    result = ErrorCode.DecodeAlreadyStarted;
                }
                notifyStopPreviewFinished(result);
            }
        });
    }

    /**
     * The calibration decode needs Camera2's capture results.
     */
    @Override
    public void startCamera(int listIndex, CameraSettings settings, DecodeStateListener listener,
                            FrameTimestampListener frameTimestampListener) {
        this.decodeListener = listener;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                // The result goes through the decode listener stored above. It is always
                // InvalidCameraSpecified, with no check of state or semaphore.
                notifyStartDecodeFinished(ErrorCode.InvalidCameraSpecified);
            }
        });
    }

    @Override
    public void stopCamera() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                // Always answers DecodeAlreadyStopped, because startCamera never starts anything.
                notifyStopDecodeFinished(ErrorCode.DecodeAlreadyStopped);
            }
        });
    }

    @Override
    public void startAr(String target, ArStateListener listener) {
        this.arListener = listener;
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                // AR is always refused, whatever the camera state.
                notifyStartARFinished(ErrorCode.UnsupportedARProcessAPI);
            }
        });
    }

    @Override
    public void stopAr() {
        executor2.submit(new Runnable() {
            @Override
            public void run() {
                // The only state check is whether a preview exists, since AR can never have been
                // started.
                notifyStopARFinished(cameraStatus == CameraStatus2.NotInitialized
                        ? ErrorCode.PreviewAlreadyStopped : ErrorCode.ARAlreadyStopped);
            }
        });
    }

    /**
     * Camera1 sets no ISO.
     */
    @Override
    public void setDecodeIso(int iso) {
    }

    /**
     * True when there is a back camera.
     */
    @Override
    public boolean isDecodeSupported() {
        // This runs on the caller's thread, not through the executor. One CameraInfo is reused for
        // each camera index, and the loop stops at the first back-facing camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }
}
