package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/**
 * Marker detected and lost are state notices, separate from the completion callbacks of the start
 * and stop calls.
 */
public interface AREventListener {

    /**
     * 拡張現実API実行完了時に呼び出されるメソッド
     * @param error エラー情報
     */
    void onStartARFinished(ErrorInfo error);

    /**
     * 拡張現実API実行完了時に呼び出されるメソッド
     *
     * @param error エラー情報
     * @param wasActiveBeforeCallApi スレッド停止メソッド呼び出し前にアクティブだったか否か。 アクティブな状態から正しく動作した場合のみ true となる。
     */
    void onStopARFinished(ErrorInfo error, boolean wasActiveBeforeCallApi);

    /**
     * マーカーデコード成功・AR位置合わせが開始準備状態になったことを通知するためのメソッド
     */
    void noticeARMarkerDetected();

    /**
     * マーカーデコード失敗・AR位置合わせも停止中状態になったことを通知するためのメソッド
     */
    void noticeARMarkerLost();
}
