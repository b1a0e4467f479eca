/*
 * Stand-in for the native library LightIDSDKResource, which cannot be had. It is not the maker's
 * library and holds none of its values.
 *
 * Authenticator loads it and calls getEncryptIVA / getEncryptIVF for the hex IVs of the licence
 * ciphers. The real IVs stay hidden: both natives return the stand-in IV below (16 zero bytes),
 * which is not the real one. A licence encrypted with the real IV therefore does not decrypt, and
 * authentication fails as it must.
 */
#include <jni.h>

/* Stand-in IV (hex, 16 bytes); not the real value. */
#define STAND_IN_IV "00000000000000000000000000000000"

JNIEXPORT jstring JNICALL
Java_com_zennolor_lightid_sdk_embedded_Authenticator_getEncryptIVA(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, STAND_IN_IV);
}

JNIEXPORT jstring JNICALL
Java_com_zennolor_lightid_sdk_embedded_Authenticator_getEncryptIVF(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, STAND_IN_IV);
}
