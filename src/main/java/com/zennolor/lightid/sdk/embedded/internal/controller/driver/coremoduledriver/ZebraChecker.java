/*
 * Runs a native stripe ("Zebra") check over camera frames on a single background thread and
 * reports a status after each frame. init fills a 27-value parameter array, starts the native
 * checker and creates the executor. checkFrame queues up to four frames and submits one task per
 * call. Each task takes the oldest frame and calls checkFrameAsync, which restarts the native side
 * once more than 10 seconds have passed since its last init, runs ncheckZebra and maps the
 * returned bit flags onto DecodeStatus2 for the listener. destruct stops the executor and then
 * frees the native side.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ImageFrame;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ZebraChecker {

    private final String TAG = ZebraChecker.class.getSimpleName();

    /* コンストラクタ
    ================================================*/
    public ZebraChecker(){
        mIsInitialized = false;
        // checkFrameAsync ignores frames in Inactive, so nothing is checked until init succeeds
        // and sets Checking.
        mProcessStatus = DecodeStatus2.Inactive;
        // Filled by init in the same order as the checkParams array in checkFrameAsync; the
        // refresh path in checkFrameAsync passes it to the native init again.
        mInitParamArray = new float[ZEBRA_CHECKER_PARAM_NUM];
        mImageInfoQueue = new ArrayList<>();
        // Only read by checkFrameAsync, which cannot run the check before a successful init or
        // refresh has overwritten it.
        mNativeInitTimeMillis = System.currentTimeMillis();
    }

    // コアモジュールNativeに対するZebraChecker処理用入力データ
    class ZebraImageInfo {
        /**
         * Refers to the same array the frame holds; no copy is made.
         */
        public byte[] image;
        public int width;
        public int height;
        public int yPlaneSize;
        public int yRowStride;
        public int uPlaneSize;
        public int uRowStride;
        public int uPixelStride;

        /**
         * The width and height come from the values stored by init, not from the frame.
         */
        ZebraImageInfo(ImageFrame imageFrame, int width, int height) {
            this.image = imageFrame.data;
            this.width = width;
            this.height = height;
            this.yPlaneSize = imageFrame.yPlaneSize;
            this.yRowStride = imageFrame.yRowStride;
            this.uPlaneSize = imageFrame.uPlaneSize;
            // The frame's shared uv stride values fill the U-plane fields.
            this.uRowStride = imageFrame.uvRowStride;
            this.uPixelStride = imageFrame.uvPixelStride;
        }
    }

    // コアモジュールNativeからのZebraChecker実行結果
    class ZebraCheckResult {
        // プロセスステータス
        //
        //  0[b]: ステージ判定処理結果（最新フレームに対するZebra判定でZebraが存在しない状態。“0”は無し、“1”は有り）
        //  6[b]: 画像取得指示（判定に必要なデータが足りていない時は画像を要求する。“0”は不要、“1”は必要）
        //
        public byte processStatus;
        /**
         * ACTIVE is bit 7 (0x80), the sign bit of the byte processStatus. The & promotes the byte
         * with sign extension, so the test still works: 0xA1 is stored as -95, becomes 0xFFFFFFA1,
         * and 0xFFFFFFA1 & 0x80 is 0x80.
         */
        public static final int PROCESS_STATUS_LATEST_Z_ZERO    = 1 << 0;
        public static final int PROCESS_STATUS_IMAGE_REQUIRED   = 1 << 6;
        /**
         * Bits 5 and 7 are not described in the comment above. checkFrameAsync tests ACTIVE first,
         * then COMPLETED, then LATEST_Z_ZERO.
         */
        public static final int PROCESS_STATUS_COMPLETED        = 1 << 5;
        public static final int PROCESS_STATUS_ACTIVE           = 1 << 7;

        // チェック済みフレーム数
        public int checkedFrameCount;

        // Zebra存在比率（0-100）
        // Zebraの総フレーム長に対する比率を百分率で表現している
        public int zLenPctL;
        public int zLenPctM;
        public int zLenPctH;

        // 進捗率（0-100）
        public int progress;
    }

    /**
     * Called from the executor thread after each checked frame, not from the thread that called
     * checkFrame.
     */
    public interface AuthenticationListener{
        /**
         * ZebraCheckerからの結果を通知
         * @param DecodeStatus 現在のデコードステータス
         */
        void onDecodeAuthenticationFrame(DecodeStatus2 DecodeStatus);
    }
    /**
     * Assigned only when init succeeds, so it stays null until then.
     */
    private AuthenticationListener mEventListener;

    /**
     * ZebraCheckerの進捗ステータス
     */
    public enum DecodeStatus2{
        /**
         * checkFrameAsync processes frames only in Checking or ImageRequired, so after Completed
         * no frame is checked until init runs again.
         */
        Inactive,           // 停止中
        ImageRequired,      // 画像要求時
        Checking,           // チェック中
        Completed,          // チェック完了

        Failed              // デコード失敗
    }

    // ステータス
    private DecodeStatus2 mProcessStatus;
    /**
     * Set true only after the native init returns OK. destruct, a repeat init and a failed refresh
     * set it false, and every entry point returns early while it is false.
     */
    private boolean mIsInitialized;

    /**
     * ZebraChecker初期化の判定に用いる定数群
    ================================================*/
    private final int ZEBRA_CHECKER_PARAM_NUM = 27;
    private final int ZEBRA_CHECKER_INIT_RESULT_OK = 0;
    private final int ZEBRA_CHECKER_INIT_RESULT_NG = -1;
    private float[] mInitParamArray;
    /**
     * Frame dimensions saved on a successful init. They are reused for every ZebraImageInfo and
     * for the periodic native re-init.
     */
    private int mSrcWidth;
    private int mSrcHeight;

    /**
     * ZebraChecker初期化のパラメータ定数群
     */
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO         = 0.30f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO         = 0.20f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO      = 0.35f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO       = 0.40f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_STEPW                 = 4.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_STEPH                 = 4.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO       = 0.30f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO      = 0.06f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF        = 0.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_UV_THRE               = 12.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO    = 0.20f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_Y_THRE                = 64.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO     = 0.25f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX            = 150.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT      = 225.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT       = 144.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE           = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE           = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO   = 0.30f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L           = 64.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M           = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H           = 160.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO            = 0.50f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS     = 300.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS    = 15.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS    = 35.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS    = 50.0f;

    /* ZebraChecker 実装-個別局面のEXECUTOR
     ==================================================*/
    private final Object EXECUTOR_LOCK_OBJECT = new Object();
    private ExecutorService mZebraCheckExecutor;

    /* ZebraChecker 実装-Frame Check
     ==================================================*/
    private final int ZEBRA_CHECK_IMAGE_INFO_MAX = 4;
    private List<ImageFrame> mImageInfoQueue;
    /**
     * Compared with a strict >, so the native reset happens only after more than 10,000 ms.
     */
    private final long REFRESH_PERIOD_MILLIS = 10 * 1000; // 10sec

    /**
     * 供給された画像をZEBRAチェック
     */
    private void checkFrameAsync(ImageFrame info) {

        // Runs on the executor thread, one frame at a time. A destruct or re-init that happens
        // while the task waits makes it return here.
        if(!mIsInitialized){
            return;
        }
        // Completed, Inactive and any other state end the task without a native call or a listener
        // notification.
        boolean startCheckFrame = false;
        switch(mProcessStatus){
            case Checking:
                startCheckFrame = true;
                break;
            case ImageRequired:
                startCheckFrame = true;
                break;
            default:
                startCheckFrame = false;
                break;
        }
        if(!startCheckFrame){
            return;
        }

        /**
         * 画像をZEBRAチェック
         */
        float[] checkParams = {
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_STEPW,
                ZEBRA_CHECKER_PARAM_INDEX_STEPH,
                ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF,
                ZEBRA_CHECKER_PARAM_INDEX_UV_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_Y_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX,
                ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT,
                ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H,
                ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS
        };

        // Uses the dimensions stored by init, so frames must match the size given to init.
        ZebraImageInfo zebraInfo = new ZebraImageInfo(info, mSrcWidth, mSrcHeight);
        ZebraCheckResult result = new ZebraCheckResult();

        /**
         * 一定時間で常駐データをリセットする
         */
        long currTimeMillis = System.currentTimeMillis();
        // Example: init succeeds at t=0. A frame checked at 10,001 ms gives diff 10,001 > 10,000
        // and resets the native side. A frame at exactly 10,000 ms does not.
        long diffTimeMillis = currTimeMillis-mNativeInitTimeMillis;
        Logger.writeLog(Logger.LogLevel.DEBUG, TAG, "LastInit:"+mNativeInitTimeMillis+", Current:"+currTimeMillis+", TimeDiff:"+diffTimeMillis);
        if(diffTimeMillis>REFRESH_PERIOD_MILLIS){
            // The native side is destroyed and re-created with the stored parameters and
            // dimensions. If that fails, the task returns with mIsInitialized false and the
            // listener is not told. Every later frame is then ignored until init is called again.
            synchronized (NATIVE_LOCK_OBJECT){
                ndestructZebraChecker();
                mIsInitialized = false;
                int resultCode = ninitZebraChecker(mSrcWidth, mSrcHeight, mInitParamArray, ZEBRA_CHECKER_PARAM_NUM);
                if(resultCode!=ZEBRA_CHECKER_INIT_RESULT_OK){
                    // 初期化失敗
                    return;
                }
                // 初期化成功
                mIsInitialized = true;
                // 時刻の記録
                mNativeInitTimeMillis = currTimeMillis;
            }
        }

        // Holding the same lock as init and destruct keeps the native side from being torn down
        // during the check. ncheckZebra reports through the fields of result.
        synchronized (NATIVE_LOCK_OBJECT){
            ncheckZebra(zebraInfo, checkParams, checkParams.length, result);
        }

        Logger.writeLog(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...ProcessStatus="+result.processStatus);

        // Example: flags 0xA1 (bits 7, 5 and 0) give Completed, because COMPLETED is tested before
        // LATEST_Z_ZERO. Flags 0x81 give ImageRequired, and 0x80 gives Checking.
        if((result.processStatus & ZebraCheckResult.PROCESS_STATUS_ACTIVE)!=0){
            if((result.processStatus & ZebraCheckResult.PROCESS_STATUS_COMPLETED)!=0){
                Logger.writeLog(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...Completed!!.");
                mProcessStatus = DecodeStatus2.Completed;
            }else if((result.processStatus & ZebraCheckResult.PROCESS_STATUS_LATEST_Z_ZERO)!=0){
                Logger.writeLog(Logger.LogLevel.WARN, TAG, "ZebraCheckResult...ImageRequired.");
                mProcessStatus = DecodeStatus2.ImageRequired;
            }else{
                Logger.writeLog(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...Checking.");
                mProcessStatus = DecodeStatus2.Checking;
            }

        }else{
            // Without the ACTIVE bit the status is left as it was, and the listener below still
            // receives that earlier status.
            Logger.writeLog(Logger.LogLevel.WARN, TAG, "ZebraCheckResult...NotActive.");
        }

        /**
         * ステータスの通知
         */
        if(mEventListener!=null){
            // Notified once per checked frame, after the status has been updated.
            mEventListener.onDecodeAuthenticationFrame(mProcessStatus);
        }
    }


    /**
     * 画像のZEBRAチェックをトリガーする。
     * @param frame フレーム
     */
    public void checkFrame(ImageFrame frame){
        // Frames passed before a successful init, or after destruct, are discarded without
        // queueing.
        if(!mIsInitialized){
            return;
        }

        /**
         * 画像チェックキューに登録
         * （一定枚数を超えたら登録しない）
         */
        synchronized (mImageInfoQueue){
            // A frame rejected because the queue is full is not kept, but a task is still
            // submitted below. The surplus tasks find the queue empty and only log.
            if(mImageInfoQueue.size()<ZEBRA_CHECK_IMAGE_INFO_MAX){
                mImageInfoQueue.add(frame);
                Logger.writeLog(Logger.LogLevel.DEBUG, TAG, "Add Image to mImageInfoQueue. Current Size:"+mImageInfoQueue.size());
            }
        }

        // Each call submits one task. Since the executor has a single thread, tasks run strictly
        // one after another.
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                // The queue lock is held only to take the frame, so the camera thread can queue
                // frames during the check.
                ImageFrame info = null;
                synchronized (mImageInfoQueue){
                    // キューから落とし込んで、Zebraの有無チェックを行う。
                    if(mImageInfoQueue.size()>0){
                        // Taking from index 0 makes the queue first-in, first-out.
                        info = mImageInfoQueue.remove(0);
                    }else{
                        Logger.writeLog(Logger.LogLevel.WARN, TAG + "<DecodeDebug>- ZebraChecker#checkFrame(HandlerThread)", "mImageInfoQueue is empty. ");
                    }
                }
                if(info != null){
                    checkFrameAsync(info);
                }
            }
        };

        // If the executor is null or shut down, no task is submitted and the queued frame waits
        // until a later task or an init that clears the queue.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            if (mZebraCheckExecutor != null) {
                if (!mZebraCheckExecutor.isShutdown()) {
                    mZebraCheckExecutor.submit(checkTask);
                }
            }
        }

    }

    /**
     * ZebraCheckerを破棄する
     */
    public void destruct(){

        // The executor is stopped before the native side is destroyed, so no new task can start a
        // check after the native memory is freed.
        synchronized (EXECUTOR_LOCK_OBJECT){
            if (null != mZebraCheckExecutor) {
                // shutdownNow interrupts a running task, but a check already inside ncheckZebra
                // holds NATIVE_LOCK_OBJECT, so ndestructZebraChecker below waits for it to finish.
                mZebraCheckExecutor.shutdownNow();
                mZebraCheckExecutor = null;
            }

            /**
             * Native側の破棄
             */
            synchronized (NATIVE_LOCK_OBJECT){
                // The queue and mProcessStatus are not reset here. init clears them only when
                // called while still initialized.
                ndestructZebraChecker();
                mIsInitialized = false;
            }
        }

    }

    /**
     * ZebraChecker初期化処理
     * @param srcWidth 画像幅（Y成分）
     * @param srcHeight 画像高さ（Y成分）
     */
    public int init(int srcWidth, int srcHeight, AuthenticationListener eventListener){

        /**
         * パラメータを設定
         */
        int index = 0;
        // Each line writes one slot and advances index. After the last line index is 27, so adding
        // a value without raising ZEBRA_CHECKER_PARAM_NUM throws ArrayIndexOutOfBoundsException.
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO;           ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO;           ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO;        ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO;         ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_STEPW;                   ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_STEPH;                   ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO;         ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO;        ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF;          ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_UV_THRE;                 ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO;       ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_Y_THRE;                  ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO;        ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX;              ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT;        ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT;         ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE;             ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE;             ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO;     ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L;             ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M;             ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H;             ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO;              ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS;       ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS;      ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS;      ++index;
        mInitParamArray[index] = ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS;      ++index;

        /**
         * 初期化処理
         */
        if(mIsInitialized){
            // A repeat init first frees the native side, sets Inactive and drops queued frames, so
            // stale frames are not checked with the new dimensions.
            synchronized (NATIVE_LOCK_OBJECT){
                ndestructZebraChecker();
                mIsInitialized = false;
            }

            mProcessStatus = DecodeStatus2.Inactive;
            synchronized (mImageInfoQueue){
                mImageInfoQueue.clear();
            }
        }

        synchronized (EXECUTOR_LOCK_OBJECT){
            // A new single-thread executor is created on every init call, before the native init
            // result is known. The one of an earlier init is shut down first.
            if (mZebraCheckExecutor != null) {
                mZebraCheckExecutor.shutdownNow();
            }
            mZebraCheckExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    // Each executor thread runs at the highest Java thread priority.
                    thread.setPriority(Thread.MAX_PRIORITY);
                    return thread;
                }
            });
        }

        synchronized (NATIVE_LOCK_OBJECT){

            // The native side is built from the caller's dimensions. They are stored below only if
            // the call succeeds.
            int resultCode = ninitZebraChecker(srcWidth, srcHeight, mInitParamArray, ZEBRA_CHECKER_PARAM_NUM);

            // On any code other than 0, the dimensions, timestamp and listener are left unchanged
            // and mIsInitialized stays false. The newly created executor then receives no tasks,
            // because checkFrame returns early.
            if(resultCode==ZEBRA_CHECKER_INIT_RESULT_OK){
                mNativeInitTimeMillis = System.currentTimeMillis();
                mSrcWidth = srcWidth;
                mSrcHeight = srcHeight;
                mIsInitialized = true;
                mProcessStatus = DecodeStatus2.Checking;

                mEventListener = eventListener;
            }

            // The native code is returned unchanged, and only 0 counts as success.
            return resultCode;
        }
    }

    /* ZebraChecker 実装-Native連携用
     ==================================================*/
    private long mNativeInitTimeMillis;

    static {
        // Loaded once when the class is initialized. If the library cannot be found, an
        // UnsatisfiedLinkError is thrown before any instance can be created.
        System.loadLibrary("ZebraChecker");
    }
    /**
     * These entry points are static and take no instance handle. Calls from this instance are
     * serialized only by NATIVE_LOCK_OBJECT.
     */
    private native static  int ninitZebraChecker(int width, int height, float originalParams[], int length );
    private native static void ndestructZebraChecker();
    private native static void ncheckZebra(ZebraImageInfo info, float originalParams[], int length, ZebraCheckResult result);
    /**
     * Taken around every native call in this class: init, refresh, check and destruct.
     */
    private final Object NATIVE_LOCK_OBJECT = new Object();



}
