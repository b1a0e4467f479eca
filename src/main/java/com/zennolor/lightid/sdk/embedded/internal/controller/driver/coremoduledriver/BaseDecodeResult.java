package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/**
 * The progress and packet sizes of one decode update, filled by its subclasses.
 */
public class BaseDecodeResult {
    protected int dataLength;
    protected int divisionSize;
    /**
     * Bits of the packet body, the packet's bits less its CRC.
     */
    protected int decodeCapacity;
    protected boolean completed;
    protected int decodeProgress;

    public BaseDecodeResult() {
    }

    public int getProgress() {
        return decodeProgress;
    }

    public boolean isComplete() {
        return completed;
    }

    public int getBodyBitLength() {
        return decodeCapacity;
    }

    public int getPacketDataBitLength() {
        return dataLength;
    }

    public int getPacketDivisionSize() {
        return divisionSize;
    }
}
