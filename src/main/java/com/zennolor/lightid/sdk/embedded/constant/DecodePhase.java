package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Enum that represents a decode phase.
 */
public enum DecodePhase {

    /**
     * Decodeing stopped.
     */
    Stopped,

    /**
     * Authentication image is required.
     */
    AuthenticationImageRequired,

    /**
     * Authentication is processing.
     */
    ExecutingAuthentication,

    /**
     * Authentication failure.
     */
    AuthenticationFailed,

    /**
     * Decodeing is running.
     */
    Decoding,
}
