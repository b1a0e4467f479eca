/*
 * Stand-in for the native library ZebraChecker, which cannot be had. It is not the maker's checker:
 * it looks for zebra stripes (bright and dark horizontal bands) in the Y plane of each frame, with
 * the parameters the Java passes, in this plain way:
 *   - window: params[2] * width from the left, params[3] * height from the top, params[0] * width
 *     wide, params[1] * height high; every params[4]-th column of every params[5]-th row is read
 *     (rows yRowStride bytes apart, within yPlaneSize);
 *   - the frame has zebra when, between two sampled rows next to each other, the mean rises by
 *     params[16] or more somewhere and falls by params[17] or more somewhere;
 *   - zLenPctL/M/H: percent of sampled rows whose mean reaches params[19] / [20] / [21];
 *   - a frame with zebra adds params[26], [25] or [24] points as its brightest sampled row reaches
 *     params[21], [20] or only [19]; progress = points * 100 / params[23], at most 100;
 *   - processStatus: ACTIVE (0x80) after a successful init, plus COMPLETED (0x20) once the points
 *     reach params[23], else IMAGE_REQUIRED (0x40); LATEST_Z_ZERO (0x01) when this frame had no
 *     zebra. Before init, or with fewer than 27 parameters, it is 0.
 * ninitZebraChecker: 0 for a frame size above 0 and 27 parameters, else -1. It does not look at
 * the device: a device that is not rooted passes, as every device does here.
 */
#include <jni.h>

#define FN(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_ZebraChecker_##name
#define PARAM_COUNT 27

static int initialized, checkedFrames;
static float points;

JNIEXPORT jint JNICALL FN(ninitZebraChecker)(JNIEnv *env, jclass cls, jint width, jint height,
        jfloatArray params, jint length)
{
    initialized = width > 0 && height > 0 && params != NULL && length == PARAM_COUNT
            && (*env)->GetArrayLength(env, params) >= PARAM_COUNT;
    checkedFrames = 0;
    points = 0;
    return initialized ? 0 : -1;
}

JNIEXPORT void JNICALL FN(ndestructZebraChecker)(JNIEnv *env, jclass cls)
{
    initialized = 0;
}

static int int_field(JNIEnv *env, jobject object, jclass cls, const char *name)
{
    return (*env)->GetIntField(env, object, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_int(JNIEnv *env, jobject object, jclass cls, const char *name, jint value)
{
    (*env)->SetIntField(env, object, (*env)->GetFieldID(env, cls, name, "I"), value);
}

JNIEXPORT void JNICALL FN(ncheckZebra)(JNIEnv *env, jclass cls, jobject info,
        jfloatArray params, jint length, jobject result)
{
    jclass resultClass = (*env)->GetObjectClass(env, result);
    jfieldID statusField = (*env)->GetFieldID(env, resultClass, "processStatus", "B");
    if (!initialized || params == NULL || length < PARAM_COUNT
            || (*env)->GetArrayLength(env, params) < PARAM_COUNT) {
        (*env)->SetByteField(env, result, statusField, 0);
        return;
    }
    float p[PARAM_COUNT];
    (*env)->GetFloatArrayRegion(env, params, 0, PARAM_COUNT, p);

    jclass infoClass = (*env)->GetObjectClass(env, info);
    jbyteArray image = (*env)->GetObjectField(env, info,
            (*env)->GetFieldID(env, infoClass, "image", "[B"));
    int width = int_field(env, info, infoClass, "width");
    int height = int_field(env, info, infoClass, "height");
    int ySize = int_field(env, info, infoClass, "yPlaneSize");
    int stride = int_field(env, info, infoClass, "yRowStride");
    if (image != NULL && (*env)->GetArrayLength(env, image) < ySize) {
        ySize = (*env)->GetArrayLength(env, image);
    }
    int left = (int) (p[2] * width), top = (int) (p[3] * height);
    int right = left + (int) (p[0] * width), bottom = top + (int) (p[1] * height);
    int stepX = p[4] >= 1 ? (int) p[4] : 1, stepY = p[5] >= 1 ? (int) p[5] : 1;
    if (right > stride) {
        right = stride;
    }

    int rows = 0, rising = 0, falling = 0, brightest = -1, levels[3] = {0, 0, 0};
    float previous = 0;
    jbyte *y = image != NULL ? (*env)->GetByteArrayElements(env, image, NULL) : NULL;
    for (int row = top; y != NULL && left < right && row < bottom; row += stepY) {
        long start = (long) row * stride;
        if (start + right > ySize) {
            break;
        }
        long total = 0, samples = 0;
        for (int col = left; col < right; col += stepX, samples++) {
            total += (unsigned char) y[start + col];
        }
        float mean = (float) total / samples;
        if (rows > 0) {
            rising |= mean - previous >= p[16];
            falling |= previous - mean >= p[17];
        }
        for (int i = 0; i < 3; i++) {
            levels[i] += mean >= p[19 + i];
        }
        if (mean > brightest) {
            brightest = (int) mean;
        }
        previous = mean;
        rows++;
    }
    if (y != NULL) {
        (*env)->ReleaseByteArrayElements(env, image, y, JNI_ABORT);
    }

    int zebra = rising && falling;
    if (zebra) {
        points += brightest >= p[21] ? p[26] : brightest >= p[20] ? p[25] : brightest >= p[19] ? p[24] : 0;
    }
    int progress = p[23] > 0 ? (int) (points * 100 / p[23]) : 100;
    int completed = progress >= 100;
    checkedFrames++;

    set_int(env, result, resultClass, "checkedFrameCount", checkedFrames);
    set_int(env, result, resultClass, "zLenPctL", rows > 0 ? levels[0] * 100 / rows : 0);
    set_int(env, result, resultClass, "zLenPctM", rows > 0 ? levels[1] * 100 / rows : 0);
    set_int(env, result, resultClass, "zLenPctH", rows > 0 ? levels[2] * 100 / rows : 0);
    set_int(env, result, resultClass, "progress", completed ? 100 : progress);
    (*env)->SetByteField(env, result, statusField,
            (jbyte) (0x80 | (completed ? 0x20 : 0x40) | (zebra ? 0 : 0x01)));
}
