package com.zennolor.lightid.sdk.embedded.constant;

/**
 * An enum to indicate the type of starting decode.
 */
public enum StartupSequence {
    /**
     * Do nothing.
     */
    Standalone(1);

    private final int mValue;

    StartupSequence(int value) {
        this.mValue = value;
    }

    /**
     * GetEnum.
     * @param intValue Integer value.
     * @return startup sequence.
     */
    public static StartupSequence getEnum(int intValue) {
        // Unknown values fall back to Standalone instead of null. For example, getEnum(7) returns
        // Standalone.
        StartupSequence result = Standalone;
        // Linear scan matching getValue(); the first match wins.
        for (StartupSequence sequence : values()) {
            if (sequence.getValue() == intValue) {
                result = sequence;
                break;
            }
        }
        return result;
    }

    /**
     * Get Value.
     * @return Int value.
     */
    public int getValue() {
        return mValue;
    }
}
