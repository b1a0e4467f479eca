/*
 * Stand-in for the native library LightIDCoreModuleInterface (the light-ID core module), which
 * cannot be had. It is not the maker's decoder and holds none of its values; it holds the natives
 * of IDCoreModuleDriver.
 *
 * ngetHKI gives a stand-in key and IV (all zero bytes), not the real ones: camera parameters
 * encrypted with the real key do not decrypt with them and stay unopened.
 *
 * Frame encoding read by ndecodeFrame (a stand-in of its own, not the real light ID):
 *   - The frame is the Y, U and V planes one after the other; only the Y plane is read: ySize
 *     bytes, one row every yRowStride bytes, rows of the frame width given to ninit.
 *   - Each Y row carries one bit: 1 when the mean of its pixels is 128 or more, else 0. Only the
 *     rows and columns of the decode region are read (ninitWithSetRegion: x, y, w, h in frame
 *     pixels; ninit: the whole frame).
 *   - The bits, top row first, MSB first in each byte, hold a packet anywhere in the rows:
 *       0xA5 (sync), L (ID length in bytes, 1..255), OFF, N (1..), N ID bytes from offset OFF,
 *       SUM = (L + OFF + N + the N bytes) & 0xFF.
 *     A test paints it by filling row (first + i) with 255 for bit i set, 0 for bit i clear.
 *     A frame may carry the whole ID (OFF 0, N = L) or a part; the parts seen since ninit add up.
 *   - Result: a valid packet sets status 0x01 (packet detected) and progress = ID bytes seen * 100
 *     / L; once every byte is seen, status 0x05 and id = the ID bytes as upper-case hex. A sync
 *     without a valid packet gives 0x101 (error); no sync gives status 0 and no ID. A packet whose
 *     L or bytes differ from those seen so far starts a new ID. packetDivisionSize is 2 and
 *     packetDatapartLength is set so that PacketInfo's body bit count is 8 * L.
 *
 * ncalcRecommendedISO: the mean of the frame's first width * height Y bytes; below 32 it doubles
 * the current ISO, above 224 it halves it, otherwise (or with no ISO above 0) it keeps it.
 * ninit / ninitWithSetRegion: 0 for a usable frame size, region and parameter array, else 3. The
 * stand-in sees no rooted device, so it never returns -128.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include "frame_bits.h"

#define FN(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_IDCoreModuleDriver_##name

/* Stand-in key and IV (hex); not the real values. */
#define STAND_IN_KEY "0000000000000000000000000000000000000000000000000000000000000000"
#define STAND_IN_IV "00000000000000000000000000000000"

static int initialized;
static int frameWidth, frameHeight, regionX, regionY, regionW, regionH;
static int idLength, seenCount;
static unsigned char idBytes[256], seen[256];

static void reset_id(int length)
{
    idLength = length;
    seenCount = 0;
    memset(seen, 0, sizeof seen);
}

static int setup(JNIEnv *env, jstring model, jbyteArray params, jint paramsLength,
                 jint width, jint height, jint x, jint y, jint w, jint h)
{
    initialized = 0;
    if (model == NULL || params == NULL || paramsLength <= 0
            || paramsLength > (*env)->GetArrayLength(env, params)
            || width <= 0 || height <= 0 || x < 0 || y < 0 || w <= 0 || h <= 0
            || x + w > width || y + h > height) {
        return 3;
    }
    frameWidth = width;
    frameHeight = height;
    regionX = x;
    regionY = y;
    regionW = w;
    regionH = h;
    reset_id(0);
    initialized = 1;
    return 0;
}

JNIEXPORT void JNICALL FN(ngetHKI)(JNIEnv *env, jclass cls, jobjectArray values)
{
    (*env)->SetObjectArrayElement(env, values, 0, (*env)->NewStringUTF(env, STAND_IN_KEY));
    (*env)->SetObjectArrayElement(env, values, 1, (*env)->NewStringUTF(env, STAND_IN_IV));
}

JNIEXPORT jint JNICALL FN(ninit)(JNIEnv *env, jclass cls, jint responseType, jint cameraFacing,
        jint wdrMode, jstring model, jbyteArray params, jint paramsLength, jfloat skew,
        jint width, jint height)
{
    return setup(env, model, params, paramsLength, width, height, 0, 0, width, height);
}

JNIEXPORT jint JNICALL FN(ninitWithSetRegion)(JNIEnv *env, jclass cls, jint responseType,
        jint cameraFacing, jint wdrMode, jstring model, jbyteArray params, jint paramsLength,
        jfloat skew, jint width, jint height, jint x, jint y, jint w, jint h)
{
    return setup(env, model, params, paramsLength, width, height, x, y, w, h);
}

JNIEXPORT void JNICALL FN(ndestruct)(JNIEnv *env, jclass cls)
{
    initialized = 0;
    reset_id(0);
}

/* Reads the packet starting at bit pos; 1 and the fields when it is whole and its sum matches. */
static int read_packet(const unsigned char *bits, int count, int pos, int *length, int *offset,
                       int *n, unsigned char *data)
{
    if (pos + 32 > count) {
        return 0;
    }
    *length = byte_at(bits, pos + 8);
    *offset = byte_at(bits, pos + 16);
    *n = byte_at(bits, pos + 24);
    if (*length < 1 || *n < 1 || *offset + *n > *length || pos + 32 + 8 * (*n + 1) > count) {
        return 0;
    }
    int sum = *length + *offset + *n;
    for (int i = 0; i < *n; i++) {
        data[i] = (unsigned char) byte_at(bits, pos + 32 + 8 * i);
        sum += data[i];
    }
    return (sum & 0xFF) == byte_at(bits, pos + 32 + 8 * *n);
}

static void set_field(JNIEnv *env, jobject out, jclass cls, const char *name, const char *sig,
                      jlong value)
{
    jfieldID field = (*env)->GetFieldID(env, cls, name, sig);
    if (sig[0] == 'J') {
        (*env)->SetLongField(env, out, field, value);
    } else {
        (*env)->SetIntField(env, out, field, (jint) value);
    }
}

JNIEXPORT void JNICALL FN(ndecodeFrame)(JNIEnv *env, jobject thiz, jbyteArray frame, jfloat iso,
        jobject out, jint ySize, jint yRowStride, jint uSize, jint uvRowStride, jint uvPixelStride)
{
    jclass outClass = (*env)->GetObjectClass(env, out);
    jint available = frame != NULL ? (*env)->GetArrayLength(env, frame) : 0;
    int size = ySize < available ? ySize : available;
    if (!initialized || yRowStride <= 0 || size <= 0) {
        set_field(env, out, outClass, "decodeStatus", "J", 0);
        return;
    }

    unsigned char bits[4096];
    int count = 0;
    jbyte *y = (*env)->GetByteArrayElements(env, frame, NULL);
    int right = regionX + regionW < yRowStride ? regionX + regionW : yRowStride;
    for (int row = regionY; row < regionY + regionH && count < (int) sizeof bits; row++) {
        long start = (long) row * yRowStride;
        if (right <= regionX || start + right > size) {
            break;
        }
        long total = 0;
        for (int col = regionX; col < right; col++) {
            total += (unsigned char) y[start + col];
        }
        bits[count++] = total >= 128L * (right - regionX);
    }
    (*env)->ReleaseByteArrayElements(env, frame, y, JNI_ABORT);

    long status = 0;
    int length = 0, offset = 0, n = 0;
    unsigned char data[256];
    for (int pos = 0; pos + 8 <= count; pos++) {
        if (byte_at(bits, pos) != 0xA5) {
            continue;
        }
        status = 0x101;
        if (read_packet(bits, count, pos, &length, &offset, &n, data)) {
            status = 0x01;
            break;
        }
    }

    if (status == 0x01) {
        int changed = length != idLength;
        for (int i = 0; i < n && !changed; i++) {
            changed = seen[offset + i] && idBytes[offset + i] != data[i];
        }
        if (changed) {
            reset_id(length);
        }
        for (int i = 0; i < n; i++) {
            seenCount += !seen[offset + i];
            seen[offset + i] = 1;
            idBytes[offset + i] = data[i];
        }
        if (seenCount == idLength) {
            char hex[2 * 256 + 1];
            for (int i = 0; i < idLength; i++) {
                sprintf(hex + 2 * i, "%02X", idBytes[i]);
            }
            status |= 0x04;
            jfieldID idField = (*env)->GetFieldID(env, outClass, "id", "Ljava/lang/String;");
            (*env)->SetObjectField(env, out, idField, (*env)->NewStringUTF(env, hex));
        }
        set_field(env, out, outClass, "progress", "I", seenCount * 100 / idLength);
        set_field(env, out, outClass, "packetDivisionSize", "I", 2);
        set_field(env, out, outClass, "packetDatapartLength", "I", datapart_bits(idLength) / 2);
    }
    set_field(env, out, outClass, "decodeStatus", "J", status);
}

JNIEXPORT jfloat JNICALL FN(ncalcRecommendedISO)(JNIEnv *env, jclass cls, jbyteArray frame,
        jint width, jint height, jfloat iso)
{
    long size = (long) width * height;
    long available = frame != NULL ? (*env)->GetArrayLength(env, frame) : 0;
    if (size > available) {
        size = available;
    }
    if (size <= 0 || iso <= 0) {
        return iso;
    }
    jbyte *y = (*env)->GetByteArrayElements(env, frame, NULL);
    long total = 0;
    for (long i = 0; i < size; i++) {
        total += (unsigned char) y[i];
    }
    (*env)->ReleaseByteArrayElements(env, frame, y, JNI_ABORT);
    long mean = total / size;
    return mean < 32 ? iso * 2 : mean > 224 ? iso / 2 : iso;
}

/* Timing and logging hooks of the real module; the stand-in keeps no timing or log. */
JNIEXPORT void JNICALL FN(nsetDECtime)(JNIEnv *env, jclass cls, jlong start, jlong end,
        jint frameCount)
{
}

JNIEXPORT void JNICALL FN(nstartLogging)(JNIEnv *env, jclass cls, jstring path)
{
}

JNIEXPORT void JNICALL FN(nstopLogging)(JNIEnv *env, jclass cls)
{
}
