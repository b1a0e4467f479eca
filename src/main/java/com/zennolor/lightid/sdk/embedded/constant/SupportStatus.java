package com.zennolor.lightid.sdk.embedded.constant;

/**
 * An enum constant for camera support status.
 */
public enum SupportStatus {
    /**
     * Unsupported camera.
     */
    Unsupported,

    /**
     * Supported camera.
     */
    Supported,
}
