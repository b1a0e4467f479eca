/*
 * Public entry point of the SDK: each override here passes its arguments unchanged to the same
 * method in SdkCore and returns its result where there is one, so all lifecycle, preview, decode,
 * AR and attribute behaviour lives in that superclass. Every overridden method takes an ErrorInfo
 * as its first argument, and that object is passed through as is.
 */
package com.zennolor.lightid.sdk.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import android.view.View;

import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.AREventListener;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.List;

public class SDKManager extends SdkCore {
    /**
     * A compile-time constant, so code that reads it gets the value inlined at compile time and
     * must be rebuilt to see a change.
     */
    public static final String SDK_VERSION = "1.0.1";

    /**
     * The application context and client credentials go straight to SdkCore; this class keeps no
     * fields of its own.
     */
    public SDKManager(Context appContext, String clientId, String clientSecret){
        super(appContext, clientId, clientSecret);
    }

    /**
     * The rules on the order of resume, pause and destroy, if any, are enforced in SdkCore, not
     * here; this class only forwards the calls.
     */
    @Override
    public void resumeSDKAsync(ErrorInfo errorInfo, Activity activity, Intent intent, SDKEventListener sdkEventListener){
        super.resumeSDKAsync(errorInfo, activity,intent, sdkEventListener);
    }

    @Override
    public void pauseSDK(ErrorInfo errorInfo, Context context){
        super.pauseSDK(errorInfo, context);
    }

    @Override
    public void destroySDK(ErrorInfo errorInfo){
        super.destroySDK(errorInfo);
    }

    /**
     * Attribute and language values travel as plain strings, and any parsing or validation of them
     * is left to the superclass.
     */
    @Override
    public void saveConvertAttribute(ErrorInfo errorInfo, String attributeJsonString){
        super.saveConvertAttribute(errorInfo, attributeJsonString);
    }

    @Override
    public String getConvertAttribute(ErrorInfo errorInfo){
        return super.getConvertAttribute(errorInfo);
    }

    @Override
    public void saveLanguageAttribute(ErrorInfo errorInfo, String languageCode){
        super.saveLanguageAttribute(errorInfo, languageCode);
    }

    @Override
    public String getLanguageAttribute(ErrorInfo errorInfo){
        return super.getLanguageAttribute(errorInfo);
    }

    /**
     * The three overloads differ only in their last argument: nothing, a list of Views, or a
     * DefaultTargetView. Each one reaches the SdkCore overload with the same arguments.
     */
    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener) {
        super.startPreviewAsync(errorInfo, textureView, previewEventListener);
    }

    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener, List<View> views) {
        super.startPreviewAsync(errorInfo, textureView, previewEventListener, views);
    }

    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener, DefaultTargetView defaultTargetView) {
        super.startPreviewAsync(errorInfo, textureView, previewEventListener, defaultTargetView);
    }

    @Override
    public void stopPreviewAsync(ErrorInfo errorInfo) {
        super.stopPreviewAsync(errorInfo);
    }

    /**
     * The overload without a DecodeConfiguration calls the four-argument SdkCore version directly
     * rather than the five-argument one, so any default configuration comes from SdkCore.
     */
    @Override
    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener, RectF decodeArea){
        super.startDecodeAsync(errorInfo, scanMode, decodeEventListener, decodeArea);
    }

    @Override
    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener, RectF decodeArea, DecodeConfiguration configuration){
        super.startDecodeAsync(errorInfo, scanMode, decodeEventListener, decodeArea, configuration);
    }

    @Override
    public void stopDecodeAsync(ErrorInfo errorInfo) {
        super.stopDecodeAsync(errorInfo);
    }

    /**
     * The GLSurfaceView is supplied here, apart from startARAsync, which takes only an id and a
     * listener.
     */
    @Override
    public void setARView(ErrorInfo errorInfo, GLSurfaceView glSurfaceView){
        super.setARView(errorInfo, glSurfaceView);
    }

    @Override
    public void startARAsync(ErrorInfo errorInfo, String id, AREventListener arEventListener){
        super.startARAsync(errorInfo, id, arEventListener);
    }

    @Override
    public void stopARAsync(ErrorInfo errorInfo){
        super.stopARAsync(errorInfo);
    }

    /**
     * Returns the SDKInfo built by SdkCore without changing it.
     */
    @Override
    public SDKInfo getSDKInfo(ErrorInfo errorInfo){
        return super.getSDKInfo(errorInfo);
    }
}
