/*
 * Holds the result that the native setImage builds for one frame. status is an OR of DS_ bits, and
 * protocol holds one of the PROTOCOL_ values.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

class WMResult {
    public int division_size;
    public String id;
    public int id_size;
    public String id2;
    public int id2_size;
    public int packet_length;
    public float progress;
    public int status;
    public int protocol;
    public boolean detected;

    /**
     * The bits combine, so 0x05 means a packet was detected and an ID was received. Bits from
     * 0x100 upwards mark errors.
     */
    public static final int DS_PACKET_DETECTED  = 0x01;
    public static final int DS_PACKET_COMPLETED = 0x02;
    public static final int DS_ID_RECEIVED      = 0x04;
    public static final int DS_ID_ESTIMATED     = 0x08;
    public static final int DS_ERR_CRC_CHECK_ERR = 0x100;
    public static final int DS_ERR_INVALID_ID_LENGTH = 0x200;

    public static final int PROTOCOL_IEC = 0;
    public static final int PROTOCOL_LINKRAYDATA = 1;
    public static final int PROTOCOL_IEEE = 2;
}
