/*
 * Extends ServiceInfo with encryption material from the same settings JSON. Key A pairs an IV
 * given by the caller with encryptKeyA, while key B takes both encryptIVB and encryptKeyB from the
 * JSON. Missing JSON keys come back as empty strings through optString.
 */
package com.zennolor.lightid.sdk.embedded.model;

import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils.CipherKeys;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedServiceSettings extends ServiceInfo {
    private final static String logTag = "b";
    private final JSONObject settingsJson;
    private final String encryptIVA;

    /**
     * The JSON text is parsed twice, once by ServiceInfo and once here; invalid JSON already fails
     * in the super call with JSONException.
     */
    public EncryptedServiceSettings(String settingsJsonString, String encryptIVA) throws JSONException {
        super(settingsJsonString);
        try {
            this.settingsJson = new JSONObject(settingsJsonString);
            this.encryptIVA = encryptIVA;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            throw new RuntimeException(e);
        }
    }

    public CipherKeys getEncryptionKeyA() {
        return new CipherKeys(
                encryptIVA,
                settingsJson.optString("encryptKeyA"));
    }

    public CipherKeys getEncryptionKeyB() {
        return new CipherKeys(
                settingsJson.optString("encryptIVB"),
                settingsJson.optString("encryptKeyB"));
    }

    public String getLidpfUrl() {
        return settingsJson.optString("lidpfUrl");
    }
}
