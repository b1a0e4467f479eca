package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Enum represents camera scan mode.
 */
public enum ScanMode {
    /**
     * Link convert constant.
     */
    LinkConvert(1);

    /**
     * Numeric code for the mode: LinkConvert is 1 while its ordinal is 0.
     */
    private final int mValue;

    /**
     * Constructor.
     * @param value Input value.
     */
    ScanMode(int value) {
        mValue = value;
    }

    /**
     * Get value.
     * @return Value.
     */
    public int getValue() {
        return mValue;
    }
}
