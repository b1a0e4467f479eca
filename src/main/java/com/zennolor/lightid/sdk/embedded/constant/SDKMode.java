package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Enum represents the mode the SDK runs in. Its value is stored as the sdk_mode of activate_status.
 */
public enum SDKMode {
    Online(1),
    Offline(2),
    Develop(3);

    private final int mValue;

    SDKMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
