package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Constants resprsent camera status.
 */
public enum CameraStatus {
    /**
     * Camera is stopped.
     */
    Stopped,

    /**
     * Camera is previewing.
     */
    Previewing,

    /**
     * Camera is decoding.
     */
    Decoding,

    /**
     * Camera is on AR processing.
     */
    ARProcessing,
}
