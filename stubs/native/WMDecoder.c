/*
 * Stand-in for the native library WMDecoder (the frame-ID decoder), which cannot be had. It is not
 * the maker's decoder; it holds the natives of WMNativeCore.
 *
 * Frame encoding read by setImage (a stand-in of its own, not the real frame ID):
 *   - imageData starts with the Y plane: height rows of width bytes (the width and height passed
 *     in), as in an NV21 preview frame; the rest is not read.
 *   - Each Y row carries one bit: 1 when the mean of its pixels is 128 or more, else 0.
 *   - The bits, top row first, MSB first in each byte, hold a packet anywhere in the rows:
 *       0xA5 (sync), L (ID length in bytes, 1..255), L2 (sub-ID length in bytes, 0..255), OFF,
 *       N (1..), N bytes from offset OFF of the ID bytes followed by the sub-ID bytes,
 *       SUM = (L + L2 + OFF + N + the N bytes) & 0xFF.
 *     A test paints it by filling row (first + i) with 255 for bit i set, 0 for bit i clear.
 *     A frame may carry all L + L2 bytes or a part; the parts seen since init add up.
 *   - Result: null when the frame carries no sync; a sync with no valid packet after it gives
 *     status DS_ERR_CRC_CHECK_ERR alone (not detected). A valid packet gives protocol IEC,
 *     status DS_PACKET_DETECTED, detected, progress = bytes seen / (L + L2); once all are seen,
 *     status also DS_PACKET_COMPLETED | DS_ID_RECEIVED, id = the ID bytes and id2 = the sub-ID
 *     bytes as upper-case hex (id2 "" when L2 is 0), id_size L, id2_size L2. A packet whose
 *     lengths or bytes differ from those seen so far starts a new ID. division_size is 2 and
 *     packet_length is set so that PacketInfo's body bit count is 8 * L.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include "frame_bits.h"

#define FN(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_WMNativeCore_##name
#define RESULT_CLASS "com/zennolor/lightid/sdk/embedded/internal/controller/driver/coremoduledriver/WMResult"

static int idLength, subIdLength, seenCount;
static unsigned char idBytes[512], seen[512];

static void reset_id(int length, int subLength)
{
    idLength = length;
    subIdLength = subLength;
    seenCount = 0;
    memset(seen, 0, sizeof seen);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass cls)
{
    reset_id(0, 0);
}

JNIEXPORT void JNICALL FN(uninit)(JNIEnv *env, jclass cls)
{
    reset_id(0, 0);
}

/* Reads the packet starting at bit pos; 1 and the fields when it is whole and its sum matches. */
static int read_packet(const unsigned char *bits, int count, int pos, int *field,
                       unsigned char *data)
{
    if (pos + 40 > count) {
        return 0;
    }
    int sum = 0;
    for (int i = 0; i < 4; i++) {
        field[i] = byte_at(bits, pos + 8 + 8 * i);
        sum += field[i];
    }
    int total = field[0] + field[1], offset = field[2], n = field[3];
    if (field[0] < 1 || n < 1 || offset + n > total || pos + 40 + 8 * (n + 1) > count) {
        return 0;
    }
    for (int i = 0; i < n; i++) {
        data[i] = (unsigned char) byte_at(bits, pos + 40 + 8 * i);
        sum += data[i];
    }
    return (sum & 0xFF) == byte_at(bits, pos + 40 + 8 * n);
}

static jstring hex(JNIEnv *env, const unsigned char *bytes, int length)
{
    char text[2 * 256 + 1] = "";
    for (int i = 0; i < length; i++) {
        sprintf(text + 2 * i, "%02X", bytes[i]);
    }
    return (*env)->NewStringUTF(env, text);
}

static void set_int(JNIEnv *env, jobject result, jclass cls, const char *name, jint value)
{
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, name, "I"), value);
}

JNIEXPORT jobject JNICALL FN(setImage)(JNIEnv *env, jclass cls, jbyteArray imageData,
        jint width, jint height, jlong timeInMillis)
{
    if (imageData == NULL || width <= 0 || height <= 0) {
        return NULL;
    }
    jint available = (*env)->GetArrayLength(env, imageData);
    unsigned char bits[4096];
    int count = 0;
    jbyte *y = (*env)->GetByteArrayElements(env, imageData, NULL);
    for (int row = 0; row < height && count < (int) sizeof bits; row++) {
        long start = (long) row * width;
        if (start + width > available) {
            break;
        }
        long total = 0;
        for (int col = 0; col < width; col++) {
            total += (unsigned char) y[start + col];
        }
        bits[count++] = total >= 128L * width;
    }
    (*env)->ReleaseByteArrayElements(env, imageData, y, JNI_ABORT);

    int status = 0, field[4];
    unsigned char data[256];
    for (int pos = 0; pos + 8 <= count; pos++) {
        if (byte_at(bits, pos) != 0xA5) {
            continue;
        }
        status = 0x100;
        if (read_packet(bits, count, pos, field, data)) {
            status = 0x01;
            break;
        }
    }
    if (status == 0) {
        return NULL;
    }

    jclass resultClass = (*env)->FindClass(env, RESULT_CLASS);
    jobject result = (*env)->NewObject(env, resultClass,
            (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    jfieldID progress = (*env)->GetFieldID(env, resultClass, "progress", "F");
    jfieldID detected = (*env)->GetFieldID(env, resultClass, "detected", "Z");
    set_int(env, result, resultClass, "protocol", 0);
    if (status == 0x01) {
        int offset = field[2], n = field[3];
        int changed = field[0] != idLength || field[1] != subIdLength;
        for (int i = 0; i < n && !changed; i++) {
            changed = seen[offset + i] && idBytes[offset + i] != data[i];
        }
        if (changed) {
            reset_id(field[0], field[1]);
        }
        for (int i = 0; i < n; i++) {
            seenCount += !seen[offset + i];
            seen[offset + i] = 1;
            idBytes[offset + i] = data[i];
        }
        if (seenCount == idLength + subIdLength) {
            status |= 0x02 | 0x04;
            jfieldID id = (*env)->GetFieldID(env, resultClass, "id", "Ljava/lang/String;");
            jfieldID id2 = (*env)->GetFieldID(env, resultClass, "id2", "Ljava/lang/String;");
            (*env)->SetObjectField(env, result, id, hex(env, idBytes, idLength));
            (*env)->SetObjectField(env, result, id2, hex(env, idBytes + idLength, subIdLength));
            set_int(env, result, resultClass, "id_size", idLength);
            set_int(env, result, resultClass, "id2_size", subIdLength);
        }
        (*env)->SetFloatField(env, result, progress,
                (float) seenCount / (float) (idLength + subIdLength));
        (*env)->SetBooleanField(env, result, detected, JNI_TRUE);
        set_int(env, result, resultClass, "division_size", 2);
        set_int(env, result, resultClass, "packet_length", datapart_bits(idLength) / 2);
    }
    set_int(env, result, resultClass, "status", status);
    return result;
}
