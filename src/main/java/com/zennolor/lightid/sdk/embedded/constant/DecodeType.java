package com.zennolor.lightid.sdk.embedded.constant;

/**
 * The enum {@code DecodeType} class represents the type of decode.
 */
public enum DecodeType {
    /**
     * The stored number is independent of declaration order. For example, None has value 0 but
     * ordinal 2, so use getValue(), not ordinal().
     */
    LightID(1),
    FrameID(2),
    None(0);

    private final int mValue;
    DecodeType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
