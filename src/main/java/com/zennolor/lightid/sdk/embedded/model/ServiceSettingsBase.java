/*
 * Declares three String getters whose bodies each throw NullPointerException when called.
 */
package com.zennolor.lightid.sdk.embedded.model;

public class ServiceSettingsBase {
    public String getEncryptKeyA() {
        throw null;
    }

    public String getEncryptIVA() {
        throw null;
    }

    public String getServiceId() {
        throw null;
    }
}
