/*
 * Abstract authenticator that passes its database helper and SDK mode to Authenticator and answers
 * both authentication and result requests with null unless a subclass overrides them.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.content.Intent;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.model.ServiceSettingsBase;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

public abstract class DevelopAuthenticator extends Authenticator {
    protected DevelopAuthenticator(final SdkDatabaseHelper databaseHelper, final SDKMode sdkMode) {
        super(databaseHelper, sdkMode);
    }

    @Override
    public AuthResult authenticate(final Context context, final String license, final Intent intent) {
        // Callers get null here instead of an AuthResult, so this class never reports a success or
        // an error code.
        return null;
    }

    @Override
    public ServiceSettingsBase getResult() {
        return null;
    }
}
