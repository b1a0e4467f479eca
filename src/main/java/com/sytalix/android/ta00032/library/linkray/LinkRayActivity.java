/*
 * Runs a full-screen camera screen that drives an embedded SDK to preview, decode and return a
 * resolved link to the caller. onCreate builds the SDKManager and tries a preview. onResume
 * resumes the SDK asynchronously; on success it saves the convert and language attributes and
 * starts the preview, which then either starts decoding itself or waits for taps to toggle it. The
 * four camera operations share a one-permit semaphore, held from each async call until its
 * completion callback, so only one camera transition runs at a time. A successful ID response
 * returns the first entry's location, redirectURI and uriAttribute as the activity result and
 * finishes; failures go through a shared error dialog whose button finishes the activity.
 */
package com.sytalix.android.ta00032.library.linkray;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.sytalix.android.ta00032.R;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.DefaultTargetView;
import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;
import com.zennolor.lightid.sdk.embedded.SDKManager;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.LanguageAttribute;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the layout activity_linkray to hold a TextureView with id texture and a
 * DefaultTargetView with id targetView; the caller reads the outcome through the activity result.
 */
public class LinkRayActivity extends Activity {

    // <editor-fold defaultstate="collapsed" desc="Members">

    // <editor-fold defaultstate="collapsed" desc="Consts">
    private static final String TAG = "LinkRayActivity";
    /**
     * Fractions of the preview's width and height that the decode rectangle covers; getDecodeRect
     * centres a box of this size in the preview.
     */
    private static final float DECODE_FRAME_RATE_WIDTH  = 0.65f;
    private static final float DECODE_FRAME_RATE_HEIGHT = 0.25f;
    /**
     * Language and convert attributes saved into the SDK after each successful resume, before the
     * preview is started.
     */
    private static final String DEFAULT_LANG_ATTR = LanguageAttribute.EN;
    private static final String DEFAULT_REQ_ATTR  = "";
    /**
     * Request code matched in onRequestPermissionsResult; results with other request codes are
     * ignored there.
     */
    private final int CAMERA_PERMISSION_REQUEST_CODE = 0;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private">
    private TextureView mPreviewView;
    private DefaultTargetView mTargetView;
    /**
     * Single permit guarding camera transitions. Each of startPreview, stopPreview, startDecode
     * and stopDecode takes it, and it is handed back either at once when nothing is started, or by
     * the matching SDK callback.
     */
    private Semaphore mCameraControlSemaphore;
    private SDKManager mSDKManager;
    private AlertDialog.Builder mAlertBuilder;
    protected AlertDialog.Builder mConfirmBuilder;
    /**
     * Most recent dialog; both showErrorDialog overloads return early while it is showing, so only
     * one error popup is visible at a time.
     */
    private AlertDialog mDialog;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it, such as dialog creation,
     * run on that thread whichever thread posts them.
     */
    private Handler mGuiThreadHandler;
    /**
     * Set in onPause and cleared in resumeSDK; while true, onStopPreviewFinished keeps the permit
     * instead of releasing it.
     */
    private boolean isActivityPaused;
    /**
     * Stays BEFORE_CHECK until a camera permission result arrives; resumeSDK requests the
     * permission only in that state and otherwise shows the error dialog.
     */
    private PermissionStatus mIsCameraPermissionStatus = PermissionStatus.BEFORE_CHECK;
    enum PermissionStatus {
        BEFORE_CHECK,
        GRANTED,
        DENIED
    }
    /**
     * Action tag passed with every error dialog call.
     */
    enum ErrorDialogAction{
        NONE,
        START_PREVIEW,
        STOP_PREVIEW,
        START_DECODE,
        STOP_DECODE,
        FINISH
    }
    // </editor-fold>

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Activity Overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before startPreview below, which acquires it.
        mCameraControlSemaphore = new Semaphore(1);

        // requestFeature has to come before setContentView, otherwise the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_linkray);
        mGuiThreadHandler = new Handler();
        mPreviewView = findViewById(R.id.texture);
        mTargetView = findViewById(R.id.targetView);

        mSDKManager = new SDKManager(this, "YOUR_APP_KEY", "YOUR_APP_SECRET"); // 固有AppKey, 固有AppSecret
        // Tried once here; onResumeSDKFinished tries again if the surface is ready. startPreview
        // acts only when getSDKInfo is non-null and the camera is Stopped, and releases the permit
        // otherwise.
        startPreview();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground; the preview is restarted from the resume
        // callback, not here.
        resumeSDK();
    }

    @Override
    public void onPause() {
        // The pause steps run only when getSDKInfo returns non-null; otherwise only the superclass
        // pause happens.
        ErrorInfo errorInfo = new ErrorInfo();
        SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
        if (sdkInfo != null) {
            // Set before pauseSDK, so that an onStopPreviewFinished arriving while paused keeps
            // the permit held.
            isActivityPaused = true;

            errorInfo = new ErrorInfo();
            mSDKManager.pauseSDK(errorInfo, LinkRayActivity.this);

            // Drops any open error dialog so it does not outlive the paused window; mDialog keeps
            // its reference, but isShowing becomes false.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        ErrorInfo errorInfo = new ErrorInfo();
        // The ErrorInfo filled by destroySDK is not inspected.
        mSDKManager.destroySDK(errorInfo);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // No setResult is called, so the caller receives RESULT_CANCELED with no data.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-down of a touch counts, so each tap toggles decoding once.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
            // Taps act only when decoding is not tied to the preview; when it is tied,
            // onStartPreviewFinished starts decoding itself.
            if ((sdkInfo != null) && (!sdkInfo.isDecodeWithPreview())) {
                // A zero permit count means a camera transition still awaits its callback, so the
                // tap is dropped rather than waiting up to 5 seconds in tryAcquire.
                if (mCameraControlSemaphore.availablePermits() > 0) {
                    CameraStatus cameraStatus = sdkInfo.getCameraStatus();
                    if (cameraStatus == CameraStatus.Previewing) {
                        startDecode();
                    } else if (cameraStatus == CameraStatus.Decoding) {
                        stopDecode();
                    }
                }
            }
        }
        // Returning false reports the event as unhandled.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks only the first requested permission; results for other request codes or
        // permissions leave the status unchanged.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissions.length >0 && permissions[0].equals(Manifest.permission.CAMERA)) {
            // Only the status is recorded here; the SDK is not resumed from this method.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mIsCameraPermissionStatus = PermissionStatus.GRANTED;
            
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                mIsCameraPermissionStatus = PermissionStatus.DENIED;
            
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Confirtmation methods">
    private void resumeSDK() {
        isActivityPaused = false;  // When rebooted this SDK, reset this flag.

        ErrorInfo errorInfo = new ErrorInfo();

        // Passes the launching Intent to the SDK; the listener below receives the resume outcome
        // and, separately, each ID response.
        mSDKManager.resumeSDKAsync(errorInfo, this, this.getIntent(), new SDKEventListener() {
            @Override
            public void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo) {
                Log.d(TAG, "[onResumeSDKFinished] ErrorInfo...ErrorCode : " + errorInfo.getErrorCode() + ", ErrorMessage : " + errorInfo.getErrorMessage());
                Log.d(TAG, "[onResumeSDKFinished] " + getSDKInfoString(sdkInfo));

                // On success the attributes are stored first, so they are in place before preview
                // and decoding begin.
                if(errorInfo.isSucceeded()) {
                    ErrorInfo errInfo;
                    errInfo = new ErrorInfo();
                    mSDKManager.saveConvertAttribute(errInfo, DEFAULT_REQ_ATTR);
                    errInfo = new ErrorInfo();
                    mSDKManager.saveLanguageAttribute(errInfo, DEFAULT_LANG_ATTR);

                    // If the TextureView surface is not ready yet, no preview is started from
                    // here.
                    if (mPreviewView.isAvailable()) {
                        startPreview();
                    }
                } else {
                    // For error code LID-30067005, the camera permission is requested the first
                    // time; once a result has been recorded, the same code leads to the settings
                    // dialog built in showErrorDialog.
                    if(errorInfo.getErrorCode().equals("LID-30067005")){
                        if (mIsCameraPermissionStatus == PermissionStatus.BEFORE_CHECK) {
                            ActivityCompat.requestPermissions(LinkRayActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                        } else {
                            showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                        }
                    } else {
                        showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                    }
                }
            }

            @Override
            public void onResponseFromID(ErrorInfo errorInfo, JSONArray uriData) {
                Log.d(TAG, "onResponseFromID called");

                // Only the first element of uriData is read, and its location, redirectURI and
                // uriAttribute must all be present as strings.
                if(errorInfo.isSucceeded()){
                    Log.d(TAG, "[URI-ID]uriData=" + uriData.toString());

                    try {
                        JSONObject firstEntry = uriData.getJSONObject(0);
                        String location = firstEntry.getString("location");
                        String redirectURI = firstEntry.getString("redirectURI");
                        String uriAttribute = firstEntry.getString("uriAttribute");

                        // Extra keys match the JSON keys, so the caller reads, for example,
                        // getStringExtra("location").
                        Intent data = new Intent();
                        data.putExtra("location", location);
                        data.putExtra("redirectURI", redirectURI);
                        data.putExtra("uriAttribute", uriAttribute);

                        // setResult comes before finish so the caller receives RESULT_OK with
                        // these extras.
                        setResult(RESULT_OK, data);

                        finish();
                    } catch(JSONException e) {
                        // On a JSON error the activity stays open with no result set.
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    ErrorInfo errInfo = new ErrorInfo();
                    SDKInfo sdkInfo = mSDKManager.getSDKInfo(errInfo);
                    // When SDKInfo is null, no dialog is shown for a failed ID response.
                    if(sdkInfo != null) {
                        if (sdkInfo.isDecodeWithPreview()) {
                            showErrorDialog(errorInfo, ErrorDialogAction.START_DECODE);
                        } else {
                            showErrorDialog(errorInfo, ErrorDialogAction.NONE);
                        }
                    }
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Operation Methods">
    private void startPreview() {
        // All four camera operations follow one pattern: wait up to 5 seconds for the single
        // permit, check the camera state, then either hand the permit to an async call or release
        // it at once.
        Log.d(TAG, "startPreview is called. ");

        boolean isGetSemaphore = false;
        try {
            isGetSemaphore = mCameraControlSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            isGetSemaphore = false;
        }

        if (isGetSemaphore) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                // Preview starts only from Stopped; any other state releases the permit and
                // returns.
                if (sdkInfo.getCameraStatus() == CameraStatus.Stopped) {

                    int retryCount = 0;

                    // Polls the TextureView. Each round sleeps 500 ms and counts, and the loop
                    // breaks once the count passes 10, so it waits at most 11 rounds (5.5
                    // seconds). startPreviewAsync is then called whether or not the surface became
                    // available.
                    while (!mPreviewView.isAvailable()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        retryCount++;

                        if(retryCount > 10){
                            break;
                        }
                    }

                    errorInfo = new ErrorInfo();
                    Log.d(TAG, "Call startPreviewAsync. ");
                    // The permit stays held across this call; it is released in
                    // onStartPreviewFinished or onStopPreviewFinished below.
                    mSDKManager.startPreviewAsync(errorInfo, mPreviewView, new PreviewEventListener() {
                        @Override
                        public void onStartPreviewFinished(ErrorInfo errorInfo) {
                            Log.d(TAG, "onStartPreviewFinished is called. ");

                            // Releasing only at a count of zero keeps this release from pushing
                            // the count above one.
                            if (mCameraControlSemaphore.availablePermits() == 0) {
                                mCameraControlSemaphore.release();
                            }

                            if (!errorInfo.isSucceeded()) {
                                showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                            } else {
                                ErrorInfo errInfo = new ErrorInfo();
                                SDKInfo sdkInfo = mSDKManager.getSDKInfo(errInfo);
                                // When decoding is tied to the preview, it starts right after the
                                // preview; otherwise a tap in onTouchEvent starts it.
                                if ((sdkInfo != null) && sdkInfo.isDecodeWithPreview()) {
                                    startDecode();
                                }
                            }
                        }

                        @Override
                        public void onStopPreviewFinished(ErrorInfo errorInfo) {
                            Log.d(TAG, "onStopPreviewFinished is called. ");

                            if(!isActivityPaused) {
                                if (mCameraControlSemaphore.availablePermits() == 0) {
                                    mCameraControlSemaphore.release();
                                }
                            }

                            if (!errorInfo.isSucceeded()) {
                                showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                            }
                        }
                    }, mTargetView);
                    // On a synchronous failure, the permit is released here before the dialog is
                    // shown.
                    if (!errorInfo.isSucceeded()) {
                        mCameraControlSemaphore.release();
                        showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                    }
                } else {
                    mCameraControlSemaphore.release();
                }
            } else {
                mCameraControlSemaphore.release();
            }
        } else {
            // Timed out or interrupted while waiting: shows a dialog with an empty title and the
            // fixed message.
            showErrorDialog("", "Fail to get camera control. ", ErrorDialogAction.START_PREVIEW);
        }
    }
    
    private void stopPreview() {
        Log.d(TAG, "stopPreview is called. ");
        boolean isGetSemaphore = false;
        try {
            isGetSemaphore = mCameraControlSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            isGetSemaphore = false;
        }

        if (isGetSemaphore) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                // Stopping applies only while Previewing; any other state, including Decoding,
                // just releases the permit.
                if (sdkInfo.getCameraStatus() == CameraStatus.Previewing) {
                    errorInfo = new ErrorInfo();
                    Log.d(TAG, "Call stopPreviewAsync. ");
                    // No listener is given here; the release for this call lives in
                    // onStopPreviewFinished of the listener registered by startPreviewAsync.
                    mSDKManager.stopPreviewAsync(errorInfo);
                    if (!errorInfo.isSucceeded()) {
                        mCameraControlSemaphore.release();
                        showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                    }
                } else {
                    mCameraControlSemaphore.release();
                }
            } else {
                mCameraControlSemaphore.release();
            }
        } else {
            showErrorDialog("", "Fail to get camera control. ", ErrorDialogAction.STOP_PREVIEW);
        }
    }
    
    /**
     * Starts decoding only from Previewing, in LinkConvert scan mode over the centred rectangle
     * from getDecodeRect.
     */
    private void startDecode() {
        Log.d(TAG, "startDecode is called. ");
        boolean isGetSemaphore = false;
        try {
            isGetSemaphore = mCameraControlSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            isGetSemaphore = false;
        }

        if (isGetSemaphore) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                if (sdkInfo.getCameraStatus() == CameraStatus.Previewing) {
                    errorInfo = new ErrorInfo();
                    Log.d(TAG, "Call startDecodeAsync. ");
                    mSDKManager.startDecodeAsync(errorInfo, ScanMode.LinkConvert, new DecodeEventListener() {
                        @Override
                        public void onUpdateDecodeProgress(int progress) {
                            Log.d(TAG, "onUpdateProgress called Progress=" + progress + "%");
                        }

                        @Override
                        public void onStartDecodeFinished(ErrorInfo errorInfo) {
                            Log.d(TAG, "onStartDecodeFinished is called. ");

                            // Hands back the permit taken in startDecode.
                            if (mCameraControlSemaphore.availablePermits() == 0) {
                                mCameraControlSemaphore.release();
                            }

                            if (!errorInfo.isSucceeded()) {
                                showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                            }
                        }

                        @Override
                        public void onStopDecodeFinished(ErrorInfo errorInfo, boolean isAutoStop) {
                            Log.d(TAG, "onStopDecodeFinished is called. isAutoStop:" + isAutoStop);

                            // An automatic stop was not started by stopDecode, so it has no permit
                            // of its own to hand back.
                            if (!isAutoStop) {
                                if (mCameraControlSemaphore.availablePermits() == 0) {
                                    mCameraControlSemaphore.release();
                                }
                            }

                            if (!errorInfo.isSucceeded()) {
                                showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                            }
                        }

                        @Override
                        public void onDecodeFinished(ErrorInfo errorInfo) {
                            // Only failures are acted on here.
                            if (!errorInfo.isSucceeded()) {
                                showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                            }
                        }

                        @Override
                        public void onDecodeStatusChanged(ErrorInfo errorInfo, DecodeStatus decodeStatus) {
                        }
                    }, getDecodeRect());
                    if (!errorInfo.isSucceeded()) {
                        mCameraControlSemaphore.release();
                        showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                    }
                } else {
                    mCameraControlSemaphore.release();
                }
            } else {
                mCameraControlSemaphore.release();
            }
        } else {
            showErrorDialog("", "Fail to get camera control. ", ErrorDialogAction.START_DECODE);
        }
    }

    /**
     * Converts the preview size from pixels to dp by dividing by density, takes 65% of the width
     * and 25% of the height, and centres that box. For a 1080x1920 px preview at density 3 this
     * gives 360x640 dp and a 234x160 box, with left (360-234)/2 = 63 and top (640-160)/2 = 240, so
     * RectF(63, 240, 297, 400). A view not yet laid out gives RectF(0, 0, 0, 0).
     */
    private RectF getDecodeRect() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float width  = ((float) mPreviewView.getWidth() ) / metrics.density;
        float height = ((float) mPreviewView.getHeight()) / metrics.density;

        width  *= DECODE_FRAME_RATE_WIDTH;
        height *= DECODE_FRAME_RATE_HEIGHT;

        float left = (((float) mPreviewView.getWidth() ) / metrics.density - width ) / 2;
        float top  = (((float) mPreviewView.getHeight()) / metrics.density - height) / 2;

        float right  = left + width;
        float bottom = top + height;

        return new RectF(left, top, right, bottom);
    }

    /**
     * Mirrors stopPreview for decoding: it acts only when the camera is Decoding, and on success
     * leaves the release to onStopDecodeFinished of the listener passed in startDecode.
     */
    private void stopDecode() {
        Log.d(TAG, "stopDecode is called. ");
        boolean isGetSemaphore = false;
        try {
            isGetSemaphore = mCameraControlSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            isGetSemaphore = false;
        }

        if (isGetSemaphore) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = mSDKManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                if (sdkInfo.getCameraStatus() == CameraStatus.Decoding) {
                    Log.d(TAG, "Call stopDecodeAsync. ");
                    errorInfo = new ErrorInfo();
                    mSDKManager.stopDecodeAsync(errorInfo);
                    if (!errorInfo.isSucceeded()) {
                        mCameraControlSemaphore.release();
                        showErrorDialog(errorInfo, ErrorDialogAction.FINISH);
                    }
                } else {
                    mCameraControlSemaphore.release();
                }
            } else {
                mCameraControlSemaphore.release();
            }
        } else {
            showErrorDialog("", "Fail to get camera control. ", ErrorDialogAction.STOP_DECODE);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helper methods">
    private void showErrorDialog(ErrorInfo errorInfo, ErrorDialogAction action) {
        // Error code LID-30067005 gets its own dialog, whose button opens this app's system
        // settings page and finishes; every other code goes to the generic overload.
        if(errorInfo.getErrorCode().equals("LID-30067005")){
            if((mDialog != null) && (mDialog.isShowing())){
                Log.d(TAG, "Popup is already appeared. ");
                return;
            }

            // The builder is created once and reused. setCancelable(false) stops back presses and
            // outside taps from dismissing it, so only the button closes it.
            if (mAlertBuilder == null) {
                mAlertBuilder = new AlertDialog.Builder(LinkRayActivity.this);
                mAlertBuilder.setCancelable(false);
            }

            // Configuring the shared builder under its lock keeps two callers from mixing message
            // and button. The dialog is created later on the handler thread from whatever the
            // builder then holds.
            synchronized (mAlertBuilder) {
                mAlertBuilder.setMessage(R.string.message_error_camera);
                mAlertBuilder.setPositiveButton(R.string.message_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // NEW_TASK opens the settings screen in its own task, and finish()
                                // right after closes this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The package: URI selects this app's details page.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                finish();
                            }
                        });
                mGuiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog = mAlertBuilder.create();
                        mDialog.show();
                    }
                });
            }
        }else {
            showErrorDialog(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), action);
        }
    }
    
    /**
     * Generic error dialog: it shows the code as the title and the message as the body, with an OK
     * button that dismisses the dialog and finishes the activity.
     */
    private void showErrorDialog(String errorCode, String errorMessage, ErrorDialogAction action) {
        if((mDialog != null) && (mDialog.isShowing())){
            Log.d(TAG, "Popup is already appeared. ");
            return;
        }

        if (mAlertBuilder == null) {
            mAlertBuilder = new AlertDialog.Builder(LinkRayActivity.this);
            mAlertBuilder.setCancelable(false);
        }

        synchronized (mAlertBuilder) {
            String message = errorMessage;

            // For LID-30017308, the SDK message is replaced with the app's message_error_linkray
            // string.
            if(errorCode.equals("LID-30017308")){
                message = getString(R.string.message_error_linkray);
            }

            // The error code becomes the title; for the semaphore timeout it is the empty string.
            mAlertBuilder.setTitle(errorCode);
            mAlertBuilder.setMessage(message);
            mAlertBuilder.setPositiveButton(R.string.dialog_confirm_button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            // Posted rather than shown directly, so creation and show run on the thread of
            // mGuiThreadHandler even when called from another thread.
            mGuiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog = mAlertBuilder.create();
                    mDialog.show();
                }
            });
        }
    }

    /**
     * Builds a one-line log summary. A null SDKInfo gives "(null)", and each prefetch timestamp
     * prints "(null)" when missing.
     */
    private String getSDKInfoString(SDKInfo sdkInfo) {
        String sdkInfoString = "(null)";
        if (sdkInfo != null) {
            sdkInfoString = "SDKInfo...SupportStatus : " + sdkInfo.getSupportStatus().toString() + ", DecodeType : " + sdkInfo.getDecodeType().toString() + ", SetupStatus : " + sdkInfo.getStartupSequence().toString() + ", DecodeWithPreview : " + sdkInfo.isDecodeWithPreview() + ", CameraStatus : " + sdkInfo.getCameraStatus().toString() + ", ";

            Date prefetchServiceListDate = sdkInfo.getPrefetchServiceListTimestamp();
            sdkInfoString += "PrefetchDate(ServiceList) : " + ((prefetchServiceListDate != null) ? prefetchServiceListDate.toString() : "(null)") + ", ";

            Date prefetchConvertListDate = sdkInfo.getPrefetchConvertListTimestamp();
            sdkInfoString += "PrefetchDate(ConvertList) : " + ((prefetchConvertListDate != null) ? prefetchConvertListDate.toString() : "(null)");
        }

        return sdkInfoString;
    }
    // </editor-fold>

}
