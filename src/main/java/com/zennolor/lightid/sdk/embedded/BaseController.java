/*
 * Holds the state every controller shares: an authenticator that can be replaced after
 * construction, a session-state helper, and the mode chosen at creation; each subclass supplies
 * start().
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

public abstract class BaseController {
    protected Authenticator authenticator;
    /**
     * Final, unlike the authenticator and mode, so one helper stays tied to the controller for its
     * whole life.
     */
    protected final SdkDatabaseHelper sessionState;
    protected SDKMode mode;

    protected BaseController(Authenticator authenticator,
                             SdkDatabaseHelper sessionState,
                             SDKMode mode) {
        this.authenticator = authenticator;
        this.sessionState = sessionState;
        this.mode = mode;
    }

    public abstract void start();

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public SDKMode getMode() {
        return mode;
    }
}
