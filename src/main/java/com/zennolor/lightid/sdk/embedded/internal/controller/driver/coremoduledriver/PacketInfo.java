/*
 * Turns a native decode result into a packet record. It keeps the id, data length and division
 * size, derives the usable capacity in bits from their product, and maps the status flags and
 * progress onto the completed flag and a percentage. The other fields it sets are inherited from
 * BaseDecodeResult.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/**
 * A class that holds information of decoded data.
 */
public class PacketInfo extends BaseDecodeResult {
    private String packetId;

    public PacketInfo() {
    }

    protected PacketInfo(IDCoreModuleDriver.IDCoreModuleDecodeResultInfo idCoreModuleDecodeResultInfo) {
        this(
                idCoreModuleDecodeResultInfo.id,
                idCoreModuleDecodeResultInfo.packetDatapartLength,
                idCoreModuleDecodeResultInfo.packetDivisionSize,
                idCoreModuleDecodeResultInfo.progress,
                idCoreModuleDecodeResultInfo.decodeStatus);
    }

    protected PacketInfo(
            String packetID,
            int packetDatapartLength, int packetDatapartDivisionSize,
            int progress,
            long decodeStatus) {
        super();

        packetId = packetID;
        if (packetID != null) {
            // Parses the id as hex pairs. A non-hex character throws NumberFormatException out of
            // the constructor.
            hexToBytes(packetID);
        }
        dataLength = packetDatapartLength;
        divisionSize = packetDatapartDivisionSize;

        decodeCapacity = calculateCapacity(packetDatapartLength, packetDatapartDivisionSize);

        // Only status bit 0x0004 yields completed with 100. Without it, progress is capped at 99,
        // so a raw 100 becomes 99.
        if ((decodeStatus & 0x0004) != 0) { // PACKET_FULL
            completed = true;
            decodeProgress = 100;
        } else {
            completed = false;
            if (progress >= 100) {
                decodeProgress = 99;
            } else {
                decodeProgress = progress;
            }
        }
    }

    private int calculateCapacity(int packetDatapartLength, int packetDatapartDivisionSize) {
        int overheadBits;
        // Subtracts tiered overhead plus 2 from length times division size. For example, 10*8 = 80
        // falls in the 76 to 272 tier, which gives 16+2 = 18 and a capacity of 62.
        int capasity = packetDatapartLength * packetDatapartDivisionSize;
        if (capasity <= 24) {
            overheadBits = 8;
        } else if (24 < capasity && capasity <= 76) {
            overheadBits = 12;
        } else if (76 < capasity && capasity <= 272) {
            overheadBits = 16;
        } else { // 272 < capasity
            overheadBits = 24;
        }
        overheadBits += 2;
        return capasity - overheadBits;
    }

    private static byte[] hexToBytes(String hexString) {
        // Each pair of hex characters becomes one byte, so "ff" gives -1. With an odd length, the
        // last character is ignored.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    public String getPacketId() {
        return packetId;
    }
}
