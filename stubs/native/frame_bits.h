/*
 * Stand-in code shared by the decoder stand-ins LightIDCoreModuleInterface.c and WMDecoder.c
 * (not the real libraries): reading the frame's bits and sizing the packet's data part.
 */
#ifndef STAND_IN_FRAME_BITS_H
#define STAND_IN_FRAME_BITS_H

/* The byte made of bits[pos..pos+7], MSB first. */
static int byte_at(const unsigned char *bits, int pos)
{
    int value = 0;
    for (int i = 0; i < 8; i++) {
        value = (value << 1) | bits[pos + i];
    }
    return value;
}

/* The smallest data part for which PacketInfo counts 8 * length body bits. */
static int datapart_bits(int length)
{
    static const int limits[] = {24, 76, 272, 0x7FFFFFFF}, overheads[] = {10, 14, 18, 26};
    int bits = 8 * length;
    for (int i = 0; i < 4; i++) {
        if (bits + overheads[i] <= limits[i]) {
            return bits + overheads[i];
        }
    }
    return bits + 26;
}

#endif
