/*
 * Sleeps the current thread for time milliseconds; an interrupt or a negative time is caught and
 * sent to the logger at DEBUG level instead of being thrown.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

/**
 ［概　要］
 実行中スレッドの中断(スリープ)を処理する。
 */
public class ThreadUtil {

    private static final String TAG = ThreadUtil.class.getSimpleName();

    // Threadの実行を中断する
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.DEBUG, TAG, e.getMessage());
        }
    }
}
