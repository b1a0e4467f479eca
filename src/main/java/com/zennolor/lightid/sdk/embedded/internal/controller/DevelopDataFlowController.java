/*
 * Abstract data-flow controller that adds no behavior of its own: its protected constructor hands
 * the authenticator, database helper and SDK mode straight to DataFlowController, so only
 * subclasses can be instantiated.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.DataFlowController;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

public abstract class DevelopDataFlowController extends DataFlowController {
    protected DevelopDataFlowController(final Authenticator authenticator, final SdkDatabaseHelper databaseHelper, final SDKMode sdkMode) {
        super(authenticator, databaseHelper, sdkMode);
    }
}
