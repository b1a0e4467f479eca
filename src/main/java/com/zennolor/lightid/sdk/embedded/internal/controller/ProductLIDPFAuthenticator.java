/*
 * Authenticates a license against the web service, caches the outcome in the encrypted settings
 * and date tables, and decides when to activate again. authenticate validates the license, opens
 * the session, loads stored settings and tries to fetch service settings. With no stored settings
 * it runs activateWithContext; otherwise it checks the stored service ID, restores the token and
 * frameIds, and calls activate only when needsRefresh says so or no decode types are known. Both
 * activation paths map errors the same way, replace frameIds from allowedDecodeType, and save
 * settings together with the activation date in one transaction.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.database.tables.DateRecordStore;
import com.zennolor.lightid.sdk.embedded.database.tables.SettingTable;
import com.zennolor.lightid.sdk.embedded.model.ServiceSettingsBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductLIDPFAuthenticator extends Authenticator {
    private static final String          logTag                                = ProductLIDPFAuthenticator.class.getSimpleName();

    private ServiceSettingsBase licenseInfo;

    protected ProductLIDPFAuthenticator(final SdkDatabaseHelper databaseHelper, final SDKMode sdkMode) {
        super(databaseHelper, sdkMode);
    }

    /**
     * First activation for a device without stored settings: a cached access key, if one exists,
     * becomes the token before the request, and the response has to contain a non-empty accessKey.
     */
    private AuthResult activateWithContext(final Context context, final WebServiceBase webService, final int hubId, final Date now) {
        final String encryptedAccessKey = this.loadStoredAccessKey(context);
        if (!StringUtils.isEmpty(encryptedAccessKey)) {
            this.token = encryptedAccessKey;
        }

        JSONObject result = null;
        try {
            result = webService.requestJson(getDeviceKey());
        } catch (final WebServiceBase.ServiceException e) {
            // Unauthorized responses become ActivateError; other service errors are mapped by
            // AuthResult.fromError, and any other exception is logged and becomes UnknownError.
            if (e.isUnauthorized()) {
                return AuthResult.ActivateError;
            }
            return AuthResult.fromError(e);
        } catch (final Exception e) {
            Logger.logException(logTag, e);
            return AuthResult.UnknownError;
        }
        final String accessKey = result.optString("accessKey");
        if (StringUtils.isEmpty(accessKey)) {
            return AuthResult.ActivateError;
        }

        // frameIds is replaced only when the response has an allowedDecodeType array; without one
        // the previous entries stay.
        final JSONArray allowedDecodeTypes = result.optJSONArray("allowedDecodeType");
        if (allowedDecodeTypes != null) {
            this.frameIds.clear();
            for (int index = 0; index < allowedDecodeTypes.length(); index++) {
                this.frameIds.add(allowedDecodeTypes.optInt(index));
            }
        }

        SQLiteDatabase db = null;
        try {
            db = this.sessionState.getWritableDatabase();
            final SettingTable table = new SettingTable(db, getCipherKey());
            final String agreementVersion = "";
            // Settings are saved with an empty agreement version and the caller's hubId (0 when
            // called from authenticate).
            table.saveSetting(getSessionId(), result, agreementVersion, hubId);
            final DateRecordStore dateStore = new DateRecordStore(db, getCipherKey());
            dateStore.saveLastActivateDate(getActivateDateKey(), now);
            // The commit is reached only if both saves succeed; endTransactionQuietly in finally
            // ends the transaction in every case.
            this.sessionState.commitTransaction(db);
        } finally {
            this.sessionState.endTransactionQuietly(db);
        }
        return AuthResult.OK;
    }

    /**
     * Refresh for existing settings: the same request and error mapping as activateWithContext,
     * but without the accessKey check, and the stored row is updated instead of created.
     */
    private AuthResult activate(final WebServiceBase webService, final Date now) {
        JSONObject result = null;
        try {
            result = webService.requestJson(getDeviceKey());
        } catch (final WebServiceBase.ServiceException e) {
            if (e.isUnauthorized()) {
                return AuthResult.ActivateError;
            }
            return AuthResult.fromError(e);
        } catch (final Exception e) {
            Logger.logException(logTag, e);
            return AuthResult.UnknownError;
        }

        final JSONArray allowedDecodeTypes = result.optJSONArray("allowedDecodeType");
        if (allowedDecodeTypes != null) {
            this.frameIds.clear();
            for (int index = 0; index < allowedDecodeTypes.length(); index++) {
                this.frameIds.add(allowedDecodeTypes.optInt(index));
            }
        }

        SQLiteDatabase db = null;
        try {
            db = this.sessionState.getWritableDatabase();
            final SettingTable table = new SettingTable(db, getCipherKey());
            // loadSetting is read before the update so that the existing coreServiceID is carried
            // over.
            table.updateActivateResult(result, table.loadSetting().optString("coreServiceID"));
            final DateRecordStore dateStore = new DateRecordStore(db, getCipherKey());
            dateStore.saveLastActivateDate(getActivateDateKey(), now);
            this.sessionState.commitTransaction(db);
        } finally {
            this.sessionState.endTransactionQuietly(db);
        }
        return AuthResult.OK;
    }

    private String loadStoredAccessKey(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("l13sdk", Context.MODE_PRIVATE);
        // The entry is looked up under the session ID encrypted with the cipher key, not under the
        // plain session ID.
        final String key = CryptoUtils.encrypt(getCipherKey(), getSessionId());
        final String encryptedData = sharedPreferences.getString(key, "");
        if (StringUtils.isEmpty(encryptedData)) {
            return null;
        }
        // The stored access key is encrypted twice.
        final String accessKeyForCache = CryptoUtils.decryptToString(getCipherKey(), encryptedData);
        // An empty result after either decryption step gives null, which activateWithContext
        // treats as no cached key.
        if (StringUtils.isEmpty(accessKeyForCache)) {
            return null;
        }
        final String accessKey = CryptoUtils.decryptToString(getCipherKey(), accessKeyForCache);
        return accessKey;
    }

    /**
     * True when no activation date is stored, when the date is more than 86400 seconds old, or
     * when it lies after now, as happens when the clock is set back. For an activation yesterday
     * at 08:00, a call today at 09:00 gives true and a call today at 07:00 gives false.
     */
    private boolean needsRefresh(final SQLiteDatabase db, final Date now) {
        final DateRecordStore dateStore = new DateRecordStore(db, getCipherKey());
        final Date baseTimestamp = dateStore.getLastActivateDate(getActivateDateKey());
        if (baseTimestamp == null) {
            return true;
        }
        final Date activateLimit = DateUtils.addSeconds(baseTimestamp, 86400);
        if (activateLimit.getTime() < now.getTime()) {
            return true;
        }
        if (now.getTime() < baseTimestamp.getTime()) {
            return true;
        }
        return false;
    }

    private boolean isLicenseValid(final String license) {
        if (StringUtils.isEmpty(license)) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "License is empty!");
            return false;
        }

        try {
            final JSONObject licenseInfo = new JSONObject(license);
            // getInt throws JSONException when osType is missing or not numeric, which lands in
            // the catch; any number other than 1 is rejected.
            if (licenseInfo.getInt("osType") != 1) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "OS Type of license is not Android");
                return false;
            }

            return true;
        } catch (final JSONException e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "License is illegal format!");
            Logger.logException(logTag, e);
            return false;
        }
    }

    @Override
    public AuthResult authenticate(final Context context, final String license, final Intent intent) throws JSONException {
        if (!this.isLicenseValid(license)) {
            return AuthResult.InvalidSDKLicense;
        }

        // createSession runs before any table access below, all of which uses getCipherKey and
        // getSessionId.
        this.createSession(license);

        AuthResult cause = AuthResult.OK;
        SQLiteDatabase db = null;
        WebServiceBase webService = null;

        db = this.sessionState.getReadableDatabase();
        final SettingTable settingTable = new SettingTable(db, getCipherKey());
        final JSONObject storedSettings = settingTable.loadSetting();

        webService = WebServiceBase.create(context, this, this.sessionState);
        final Date now = DateHelper.now();
        WebServiceBase.ServiceException webServiceError = null;

        try {
            // A fetch failure is kept in webServiceError instead of being returned, so activation
            // or stored settings still run; it only affects the result later.
            final JSONObject settings = webService.fetchSettings();
            final JSONObject sdkAgreement = settings.optJSONObject("sdkAgreement");
            final String sdkUpdateVersion = sdkAgreement.optString("version");
            final String sdkUpdateUrl = sdkAgreement.optString("url");
        } catch (final WebServiceBase.ServiceException e) {
            webServiceError = e;
            Logger.logException(logTag, e);
        }

        if (storedSettings == null) {
            cause = this.activateWithContext(context, webService, 0, now);
            // After first activation the token is read again from the setting table, replacing
            // whatever activateWithContext set.
            this.token = settingTable.getAccessKey();
            // With no stored settings, a fetch failure overrides even a successful activation.
            if (webServiceError != null) {
                return AuthResult.fromSdkUpdateError(webServiceError);
            }
        } else {
            final String coreServiceId = storedSettings.optString("coreServiceID");
            // Stored settings whose service ID differs from the current session's are rejected,
            // not reused.
            if (!this.getSessionId().equals(coreServiceId)) {
                return AuthResult.InvalidSDKLicense;
            }
            this.token = storedSettings.optString("accessKey");
            final String agreementVersion = storedSettings.optString("agreement_version");
            final int randomCode = storedSettings.optInt("agreement_random_code", 0);

            final JSONArray allowedDecodeTypes = storedSettings.optJSONArray("allowedDecodeType");
            if (allowedDecodeTypes != null) {
                this.frameIds.clear();
                for (int index = 0; index < allowedDecodeTypes.length(); index++) {
                    this.frameIds.add(allowedDecodeTypes.optInt(index));
                }
            }

            if (webServiceError != null) {
                // On a fetch failure the stored agreement version is compared with 1: a stored 0
                // returns the update error, while 1 or higher continues with the stored data.
                final int currentAgreementVersion = 1;
                final int sealedAgreementVersion = Integer.parseInt(agreementVersion);
                if (currentAgreementVersion > sealedAgreementVersion) {
                    return AuthResult.fromSdkUpdateError(webServiceError);
                }
            }
            // Stored data is reused only while needsRefresh is false and at least one decode type
            // is known; otherwise activate refreshes it.
            if (!this.needsRefresh(db, now) && !this.frameIds.isEmpty()) {
                cause = AuthResult.OK;
            } else {
                cause = this.activate(webService, now);
            }
        }

        if (!AuthResult.OK.equals(cause)) {
            this.state = State.Inactive;
            return cause;
        }

        this.state = State.Active;
        // The web service is closed only for a non-null intent that lacks the lightid extra; a
        // null intent, or one with the extra, leaves it open.
        if (intent != null && !intent.hasExtra("lightid")) {
            webService.close();
        }

        return AuthResult.OK;
    }

    /**
     * The activation date is stored once per SDK mode.
     */
    private SDKMode getActivateDateKey() {
        // Because the key is the mode, needsRefresh and both activation paths read and write the
        // same date record for a given mode.
        return getMode();
    }

    @Override
    public ServiceSettingsBase getResult() {
        return this.licenseInfo;
    }
}
