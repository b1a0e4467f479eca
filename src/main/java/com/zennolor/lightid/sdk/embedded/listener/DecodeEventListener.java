package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/**
 * Start and stop callbacks report that the API call completed. onDecodeFinished reports the decode
 * itself, with progress from 0 to 100 and status changes in between.
 */
public interface DecodeEventListener {

    /**
     * 受光デコードAPI実行完了時に呼び出されるメソッド
     * @param error エラー情報
     */
    void onStartDecodeFinished(ErrorInfo error);

    /**
     * 受光デコードAPI実行完了時に呼び出されるメソッド
     *
     * @param error エラー情報
     * @param wasActiveBeforeCallApi スレッド停止メソッド呼び出し前にアクティブだったか否か。 アクティブな状態から正しく動作した場合のみ true となる。
     */
    void onStopDecodeFinished(ErrorInfo error, boolean wasActiveBeforeCallApi);

    /**
     * デコード完了時に呼び出されるメソッド
     *
     * @param error エラー情報
     */
    void onDecodeFinished(ErrorInfo error);

    /**
     * デコード進捗状況更新時に呼び出されるメソッド
     *
     * @param progressValue 進捗値(0 ~ 100：処理開始時の進捗値は 0 から始まり、処理完了時には最終100が報告される)
     */
    void onUpdateDecodeProgress(int progressValue);

    /**
     * デコードステータス変更時に呼び出されるメソッド
     *
     * @param error エラー情報
     * @param status デコードステータスを表す
     */
    void onDecodeStatusChanged(ErrorInfo error, DecodeStatus status);
}
