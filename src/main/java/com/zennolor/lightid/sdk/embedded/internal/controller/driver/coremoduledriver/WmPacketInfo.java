package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/**
 * A class that holds information of decoded WM data.
 */
public final class WmPacketInfo extends PacketInfo {

    private String secondId;

    /**
     * Progress is scaled from a fraction to a truncated percent; for example, 0.456 gives 45.
     */
    protected WmPacketInfo(WMResult wmResult) {
        super(
                wmResult.id,
                wmResult.packet_length,
                wmResult.division_size,
                (int) (wmResult.progress * 100.0f),
                wmResult.status);

        secondId = wmResult.id2;
    }

    /**
     * Gets the secondly decoded WM id.
     * @return   Decoded WM secondId
     */
    public String getSecondId() {
        return secondId;
    }
}
