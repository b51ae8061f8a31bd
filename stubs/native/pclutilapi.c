/*
 * pclutilapi.c - stand-in for the native PCL libraries and the payment terminal behind them
 * (device stand-in for tests under Robolectric). Built as libpclutilapi.so.
 *
 * Simulates the network discovery helpers of the utility library, using the TLV form of
 * tlv.h instead of the real wire format:
 *   - SendConnectIpTerminals.encodeConnectRequestC encodes a connect request: a name item,
 *     a 6-byte MAC item, an IPv4 item (first octet first) and an SSL flag item.
 *   - PclUtilities.decodeBroadcastNetworkResponseC decodes a terminal announcement that holds
 *     a name item and a 6-byte MAC item, and copies both out.
 * Both are pure functions of their input: no terminal state is kept here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "tlv.h"

/* Length of a Java array, 0 for null. */
static jsize alen(JNIEnv *env, jarray a)
{
    return a == NULL ? 0 : (*env)->GetArrayLength(env, a);
}

/*
 * encodeConnectRequestC(int ip, byte[] label, int labelLen, byte[] mac, int macLen, int isSSL,
 *                       byte[] out, int[] outLen)
 * The int ip holds the first octet in its least significant byte. Fails when the label is
 * longer than 255 bytes, the MAC is not 6 bytes, or out is too small.
 */
JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(
    JNIEnv *env, jobject self, jint ip, jbyteArray label, jint labelLen, jbyteArray mac,
    jint macLen, jint isSSL, jbyteArray out, jintArray outLen)
{
    unsigned char frame[TLV_FRAME_MAX];
    unsigned char name[TLV_MAX_VALUE];
    unsigned char addr[TLV_MAC_LEN];
    unsigned char ipv4[TLV_IPV4_LEN];
    unsigned char ssl;
    struct tlv_writer w;
    jsize cap;
    jint len;

    if (labelLen < 0 || labelLen > alen(env, label) || labelLen > TLV_MAX_VALUE)
        return JNI_FALSE;
    if (macLen != TLV_MAC_LEN || alen(env, mac) < TLV_MAC_LEN)
        return JNI_FALSE;
    if (out == NULL || alen(env, outLen) < 1)
        return JNI_FALSE;

    if (labelLen > 0)
        (*env)->GetByteArrayRegion(env, label, 0, labelLen, (jbyte *)name);
    (*env)->GetByteArrayRegion(env, mac, 0, TLV_MAC_LEN, (jbyte *)addr);
    ipv4[0] = (unsigned char)(ip & 0xff);
    ipv4[1] = (unsigned char)((ip >> 8) & 0xff);
    ipv4[2] = (unsigned char)((ip >> 16) & 0xff);
    ipv4[3] = (unsigned char)((ip >> 24) & 0xff);
    ssl = isSSL ? 1 : 0;

    cap = alen(env, out);
    if (cap > TLV_FRAME_MAX)
        cap = TLV_FRAME_MAX;
    tlv_init(&w, frame, (size_t)cap);
    tlv_put(&w, TLV_TAG_NAME, name, (size_t)labelLen);
    tlv_put(&w, TLV_TAG_MAC, addr, TLV_MAC_LEN);
    tlv_put(&w, TLV_TAG_IPV4, ipv4, TLV_IPV4_LEN);
    tlv_put(&w, TLV_TAG_SSL, &ssl, 1);
    if (w.failed)
        return JNI_FALSE;

    len = (jint)w.len;
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)frame);
    (*env)->SetIntArrayRegion(env, outLen, 0, 1, &len);
    return JNI_TRUE;
}

/*
 * decodeBroadcastNetworkResponseC(byte[] frame, int length, byte[] name, int nameLength,
 *                                 byte[] mac, int macLength)
 * Copies the name item (cut to nameLength, zero-filled up to nameLength) and the MAC item
 * (cut to macLength). Fails, writing nothing, on a malformed frame: an item running past
 * length, no name item, no MAC item, or a MAC item that is not 6 bytes.
 */
JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclutilities_PclUtilities_decodeBroadcastNetworkResponseC(
    JNIEnv *env, jobject self, jbyteArray frame, jint length, jbyteArray name, jint nameLength,
    jbyteArray mac, jint macLength)
{
    jbyte *data;
    const unsigned char *nameValue;
    const unsigned char *macValue;
    unsigned char *nameOut;
    size_t nameSize;
    size_t macSize;
    jsize ncopy;
    jsize mcopy;
    int ok;

    if (length < 0 || length > alen(env, frame))
        return JNI_FALSE;
    if (nameLength < 0 || nameLength > alen(env, name))
        return JNI_FALSE;
    if (macLength < 0 || macLength > alen(env, mac))
        return JNI_FALSE;

    data = (*env)->GetByteArrayElements(env, frame, NULL);
    if (data == NULL)
        return JNI_FALSE;

    ok = tlv_check((const unsigned char *)data, (size_t)length)
        && tlv_find((const unsigned char *)data, (size_t)length, TLV_TAG_NAME,
                    &nameValue, &nameSize)
        && tlv_find((const unsigned char *)data, (size_t)length, TLV_TAG_MAC,
                    &macValue, &macSize)
        && macSize == TLV_MAC_LEN;

    nameOut = NULL;
    if (ok && nameLength > 0) {
        nameOut = calloc((size_t)nameLength, 1);
        if (nameOut == NULL)
            ok = 0;
    }

    if (ok) {
        ncopy = (jsize)nameSize < nameLength ? (jsize)nameSize : nameLength;
        mcopy = TLV_MAC_LEN < macLength ? TLV_MAC_LEN : macLength;
        if (nameLength > 0) {
            memcpy(nameOut, nameValue, (size_t)ncopy);
            (*env)->SetByteArrayRegion(env, name, 0, nameLength, (jbyte *)nameOut);
        }
        if (mcopy > 0)
            (*env)->SetByteArrayRegion(env, mac, 0, mcopy, (const jbyte *)macValue);
    }

    free(nameOut);
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}
