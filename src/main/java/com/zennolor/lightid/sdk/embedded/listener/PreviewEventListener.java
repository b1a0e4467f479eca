package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/**
 * Each callback reports completion of its start or stop preview call.
 */
public interface PreviewEventListener {

    /**
     * プレビュー開始APIの実行完了時に呼び出されるメソッド
     * @param error エラー情報
     */
    void onStartPreviewFinished(ErrorInfo error);

    /**
     * プレビュー停止APIの実行完了時に呼び出されるメソッド
     * @param error エラー情報
     */
    void onStopPreviewFinished(ErrorInfo error);
}
