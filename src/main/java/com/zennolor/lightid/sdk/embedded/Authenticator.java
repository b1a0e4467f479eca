/*
 * Base class for authentication controllers. The static factory picks an implementation class name
 * from one of two registries, depending on whether the SDK mode is Develop, and builds that class
 * by reflection. Subclasses implement authenticate and getResult, and record their progress in the
 * protected state, token, startupSequence and frameIds fields that the public getters expose. A
 * session built by createSession from the license key and a native-supplied value backs the
 * session, cipher, secret and device-key getters, which return null until createSession has run.
 * AuthResult lists the outcomes and converts service exceptions into them.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.content.Intent;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.model.EncryptedServiceSettings;
import com.zennolor.lightid.sdk.embedded.model.ServiceSettingsBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public abstract class Authenticator extends BaseController {

    private static final String TAG = Authenticator.class.getSimpleName();

    // Implementation class names keyed by authentication type, for product and develop mode
    private static final Map<String, String> productClassNames = new HashMap<>();
    private static final Map<String, String> developClassNames = new HashMap<>();

    /**
     * In this class only deactivate (Inactive) and start (None) change this; any move to Active is
     * left to subclasses.
     */
    protected State state = State.None;
    /**
     * Starts as an empty string, but start sets it to null, so callers of getToken must handle
     * both values.
     */
    protected String token = "";
    protected StartupSequence startupSequence = StartupSequence.Standalone;
    /**
     * Subclasses fill this set; getFrameIds hands out a read-only view of it, so later additions
     * still show through a view taken earlier.
     */
    protected Set<Integer> frameIds = new HashSet<>();
    /**
     * Null until createSession runs, and every session-derived getter returns null before then.
     */
    private EncryptedServiceSettings session;

    protected Authenticator(SdkDatabaseHelper databaseHelper, SDKMode embeddedMode) {
        super(null, databaseHelper, embeddedMode);
    }

    static {
        // Loads the native library behind getEncryptIVA and getEncryptIVF; class initialization
        // runs this before any of those native calls can happen.
        System.loadLibrary("LightIDSDKResource");
        // Each authentication type maps to a product class and a develop class; in develop mode
        // all three types name the same DevelopAuthenticator.
        productClassNames.put(
                "normal",
                "com.zennolor.lightid.sdk.embedded.internal.controller.ProductLIDPFAuthenticator"
        );
        developClassNames.put(
                "normal",
                "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator"
        );
        productClassNames.put(
                "linkray",
                "com.zennolor.lightid.sdk.embedded.internal.controller.ProductLIDPFAuthenticator"
        );
        developClassNames.put(
                "linkray",
                "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator"
        );
        productClassNames.put(
                "rawIDScan",
                "com.zennolor.lightid.sdk.embedded.internal.controller.NoCheckAuthenticator"
        );
        developClassNames.put(
                "rawIDScan",
                "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator"
        );
    }

    // Instantiates the implementation class for the given mode by reflection
    static Authenticator create(SdkDatabaseHelper databaseHelper, SDKMode Mode) throws RuntimeException {
        Map<String, String> classNameMap;
        String ifid;

        // Any mode other than Develop, including a null Mode, uses the product registry. The
        // lookup key is always "normal", so a non-Develop mode yields ProductLIDPFAuthenticator
        // and Develop yields DevelopAuthenticator.
        if (!SDKMode.Develop.equals(Mode)) {
            if (productClassNames.containsKey("normal"))
                classNameMap = productClassNames;
            else
                throw new UnsupportedOperationException();
        } else {
            if (developClassNames.containsKey("normal"))
                classNameMap = developClassNames;
            else
                throw new UnsupportedOperationException();
        }
        ifid = classNameMap.get("normal");
        try {
            // The named class must subclass Authenticator and declare a (SdkDatabaseHelper,
            // SDKMode) constructor; setAccessible lets that constructor be non-public. A missing
            // class, a wrong type or a failing constructor is logged and then surfaces as the
            // RuntimeException below.
            Class<? extends Authenticator> class_ = Class.forName(ifid).asSubclass(Authenticator.class);
            Constructor<? extends Authenticator> c =
                    class_.getDeclaredConstructor(SdkDatabaseHelper.class, SDKMode.class);
            c.setAccessible(true);
            return c.newInstance(databaseHelper, Mode);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        throw new RuntimeException("Unsupported!!");
    }

    /**
     * Builds CipherKeys from the native IVF value and licenseKey, then returns what
     * CryptoUtils.decryptToString yields for text with those keys.
     */
    static String encrypt(String licenseKey, String text) {
        String ivf = getEncryptIVF();
        return CryptoUtils.decryptToString(new CryptoUtils.CipherKeys(ivf, licenseKey), text);
    }

    public abstract AuthResult authenticate(Context context, String licenseKey, Intent intent)
            throws JSONException;

    /**
     * Replaces any earlier session; the license key plus the native IVA value seed the settings
     * that the getters below read.
     */
    protected EncryptedServiceSettings createSession(String licenseKey) throws JSONException {
        session = new EncryptedServiceSettings(licenseKey, getEncryptIVA());
        return session;
    }

    protected String getDeviceKey() {
        return session != null ? session.getLicenseKey() : null;
    }

    /**
     * Resolved from the native library loaded in the static initializer.
     */
    private static native String getEncryptIVA();

    private static native String getEncryptIVF();

    public void deactivate() {
        this.state = State.Inactive;
    }

    @Override
    public void start() {
        // Resets the state to None even after deactivate, and clears the token to null rather than
        // to the initial empty string.
        this.state = State.None;
        this.token = null;
    }

    public String getToken() {
        return this.token;
    }

    public State getState() {
        return this.state;
    }

    public Set<Integer> getFrameIds() {
        return Collections.unmodifiableSet(this.frameIds);
    }

    public StartupSequence getStartupSequence() {
        return this.startupSequence;
    }

    public abstract ServiceSettingsBase getResult();

    public String getSessionId() {
        return this.session != null ? this.session.getServiceId() : null;
    }

    public CryptoUtils.CipherKeys getCipherKey() {
        return this.session != null ? this.session.getEncryptionKeyA() : null;
    }

    public CryptoUtils.CipherKeys getCipherIv() {
        return this.session != null ? this.session.getEncryptionKeyB() : null;
    }

    public String getSecret() {
        return this.session != null ? this.session.getLidpfUrl() : null;
    }

    public enum State {None, Active, Inactive}

    public enum AuthResult {
        /**
         * 認証完了
         */
        OK,
        /**
         * 認証失敗ライセンスキーの記述不備
         */
        InvalidSDKLicense,
        /**
         * ユーザー許諾未完了
         */
        NoAgreement,
        ActivateError,
        UnsupportedDeviceError,
        /**
         * 協力サービスID未登録
         */
        InvalidCooperationServiceID,
        /**
         * ライセンスキー未登録
         */
        InvalidCooperationSDKLicense,
        /**
         * 利用停止中
         */
        ExpiredCooperationService,
        /**
         * アプリケーション種別不適合
         */
        InvalidApplicationType,
        /**
         * インターネット未接続確認中
         */
        ConnectionError,
        /**
         * インターネット未接続
         */
        NetworkError,
        /**
         * インターネット接続を確認できません
         */
        ServerUnavailable,
        /**
         * ライセンスキー有効期限外
         */
        ExpiredError,
        /**
         * サーバエラー
         */
        ServerError,
        /**
         * インターネット未接続確認中(SDKアップデート情報)
         */
        ConnectionErrorSdkUpdateInfo,
        /**
         * インターネット未接続(SDKアップデート情報)
         */
        NetworkErrorSdkUpdateInfo,
        /**
         * インターネット接続を確認できません(SDKアップデート情報)
         */
        ServerUnavailableSdkUpdateInfo,
        /**
         * サーバエラー(SDKアップデート情報)
         */
        ServerErrorSdkUpdateInfo,
        /**
         * 原因不明な認証エラー
         */
        UnknownError;

        /**
         * The checks run in order and the first true one wins, so isOk maps to ConnectionError
         * before any other test; an exception for which no predicate holds becomes UnknownError.
         */
        public static AuthResult fromError(WebServiceBase.ServiceException e) {
            if (e.isOk()) {
                return ConnectionError;
            } else if (e.isGatewayError()) {
                return NetworkError;
            } else if (e.isServiceUnavailable()) {
                return ServerUnavailable;
            } else if (e.isUnauthorized()) {
                return ExpiredError;
            } else if (e.isOtherError()) {
                return ServerError;
            }

            return UnknownError;
        }

        /**
         * Same order as fromError, but using the SdkUpdateInfo variants; isUnauthorized and
         * isOtherError both give ServerErrorSdkUpdateInfo, and the fallback is the shared
         * UnknownError.
         */
        public static AuthResult fromSdkUpdateError(WebServiceBase.ServiceException e) {
            if (e.isOk()) {
                return ConnectionErrorSdkUpdateInfo;
            } else if (e.isGatewayError()) {
                return NetworkErrorSdkUpdateInfo;
            } else if (e.isServiceUnavailable()) {
                return ServerUnavailableSdkUpdateInfo;
            } else if (e.isUnauthorized()) {
                return ServerErrorSdkUpdateInfo;
            } else if (e.isOtherError()) {
                return ServerErrorSdkUpdateInfo;
            }

            return UnknownError;
        }
    }

}
