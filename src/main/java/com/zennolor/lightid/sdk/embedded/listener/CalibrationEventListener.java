package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/**
 * Reports calibration completion and decode progress from 0 up to a final 100.
 */
public interface CalibrationEventListener {

    /**
     * キャリブレーションAPI実行完了時に呼び出されるメソッド
     * @param error エラー情報
     */
    void onCalibrationFinished(ErrorInfo error);

    /**
     * デコード進捗状況更新時に呼び出されるメソッド
     *
     * @param progressValue 進捗値(0 ~ 100：処理開始時の進捗値は 0 から始まり、処理完了時には最終100が報告される)
     */
    void onUpdateDecodeProgress(int progressValue);
}
