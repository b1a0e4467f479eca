package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Enum that represents a decode sequence.
 */
public enum DecodeSequence {

    /**
     * Decode only.
     */
    DecodeOnly,

    /**
     * Decode after authentication.
     */
    DecodeAfterAuthentication,
}
