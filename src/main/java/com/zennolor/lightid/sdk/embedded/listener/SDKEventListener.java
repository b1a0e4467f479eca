package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;

import org.json.JSONArray;

/**
 * A response to an ID arrives as a JSON array. A resume reports the SDK info that applies after
 * resuming.
 */
public interface SDKEventListener {

    /**
     * IDに対する応答を受け取った時に呼び出されるメソッド
     * @param error エラー情報
     * @param jsonArray 応答データ
     */
    void onResponseFromID(ErrorInfo error, JSONArray jsonArray);

    /**
     * SDK再開API実行完了時に呼び出されるメソッド
     * @param error エラー情報
     * @param sdkInfo 再開後のSDK情報
     */
    void onResumeSDKFinished(ErrorInfo error, SDKInfo sdkInfo);

}
