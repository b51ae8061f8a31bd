/*
 * pclapi.c - stand-in for the native PCL libraries and the payment terminal behind them
 * (device stand-in for tests under Robolectric). Built as libpclapi.so; implements the native
 * methods of com.alnolix.pclservice.PclService that the Java code calls.
 *
 * It simulates one terminal kept in memory. All state sits in one struct guarded by one
 * pthread mutex, since calls come from several threads. What it simulates:
 *   - the PCL link: StartPCLFromJNI records the transport, startServiceC starts the link,
 *     stopServiceC, StopPCLFromJNI and stopPclC stop it. Terminal calls succeed only while
 *     the link is started; otherwise they return false and leave their outputs untouched.
 *     AddDynamicBridge(Local), SetExchangeWaitTime1us, enableLogC and the local TLV encoder
 *     encodeConnectRequestC do not depend on the link.
 *   - the terminal clock (host local time YYMMDDhhmmss until set), the TMS parameters and the
 *     list of known SSL profiles;
 *   - a message loopback: sent messages are queued and received back oldest first;
 *   - the printer: open/close state, font, stored logos, and the paper: what is printed is
 *     appended to the file named by the environment variable PCL_PAPER (nothing when unset);
 *   - the barcode reader: open/close state, settings version, enabled symbologies and modes;
 *   - payment transactions, always approved, numbered by a counter of approved transactions;
 *   - component list, serial number, terminal info and battery level (constants below);
 *   - the outcome of the last call of each API_ID, dynamic bridges, exchange wait time;
 *   - a journal: when the environment variable PCL_TERMINAL_LOG names a file, every call is
 *     appended to it as one line: the native's name, then its arguments in Java order,
 *     separated by single spaces. ints and longs in decimal, booleans as true/false, Strings
 *     in double quotes, byte[] long[] and StringBuffer[] as type[length], int[] as its values
 *     in brackets ("[1 2 13]"; for a list with a count argument, the first count values),
 *     ByteBuffer as ByteBuffer[capacity], StringBuffer as StringBuffer, null as null.
 *     Example: bcrEnableSymbologiesC [1 2 13] 3 byte[1]
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "tlv.h"

/* Identity and state of the simulated terminal. */
#define TERMINAL_SERIAL          "ST10042817"
static const unsigned char TERMINAL_VERSION_NUMBER[4] = { 0x02, 0x14, 0x00, 0x01 };
static const unsigned char TERMINAL_REGISTRATION_ID[4] = { 0x00, 0x4a, 0x7b, 0x11 };
#define SPMCI_COMPONENT          "813700"
#define SPMCI_VERSION            "0402"
#define SYSTEM_COMPONENT         "820104"
#define SYSTEM_VERSION           "0311"
#define PAYMENT_COMPONENT        "845210"
#define PAYMENT_VERSION          "0127"
#define BCR_FIRMWARE_VERSION     "BCR 4.21.07"
#define BATTERY_LEVEL            75

/* Printer status bits, as PclService tests them. */
#define PRINTER_CONNECT_KO       0x40
#define PRINTER_BAT_LOW          0x80

/* API_ID numbers (API_ID.java). */
#define API_DO_TRANSACTION       1
#define API_DO_TRANSACTION_EX    2
#define API_DO_UPDATE            3
#define API_DO_TMS_INSTALL       4
#define API_DO_TMS_CANCEL        5
#define API_TMS_READ_PARAM       6
#define API_TMS_WRITE_PARAM      7
#define API_COUNT                8

/*
 * Transaction layouts. These offsets follow the Java classes TransactionIn and TransactionOut:
 * fields packed in declaration order, each the size its array is created with.
 */
#define TIN_SIZE                 288
#define TIN_AMOUNT               0
#define TIN_CURRENCY             8
#define TOUT_SIZE                357
#define TOUT_AMOUNT              0
#define TOUT_CURRENCY            8
#define TOUT_RESPONSE_CODE       22
#define TOUT_NUM_AUTO            49
#define TOUT_TRNS_NUM            249
#define AMOUNT_LEN               8
#define CURRENCY_LEN             3
#define RESPONSE_CODE_LEN        3
#define NUM_AUTO_LEN             9
#define TRNS_NUM_LEN             4

/* Limits of the simulated terminal's own buffers. */
#define TIME_MAX                 32
#define FONT_MAX                 64
#define SETTINGS_VERSION_MAX     64
#define SYMBOLOGY_MAX            256
#define BRIDGE_MAX               64

struct message {
    struct message *next;
    size_t len;
    unsigned char data[];
};

struct logo {
    struct logo *next;
    char *name;
    size_t len;
    unsigned char *data;
};

struct bridge {
    jint port;
    jint address;
    int local;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    /* link */
    int started;
    int has_log;
    int is_simu;
    int transport;
    char *port;
    int log_enabled;
    int exchange_wait;
    struct bridge bridges[BRIDGE_MAX];
    int bridge_count;

    /* terminal */
    int time_set;
    unsigned char time[TIME_MAX];
    size_t time_len;
    int backlight_lock;
    int reset_type;
    int power_off_cui;
    unsigned long approved;
    int last_made[API_COUNT];
    int last_failed[API_COUNT];

    /* TMS */
    char *tms_profile;
    char *tms_sam_slot;
    char *tms_bps;
    char *tms_current_ssl;
    char **ssl_profiles;
    int ssl_count;

    /* messages */
    struct message *msg_head;
    struct message *msg_tail;

    /* printer */
    int printer_open;
    char font[FONT_MAX];
    struct logo *logos;

    /* barcode reader */
    int bcr_open;
    int bcr_timeout;
    char bcr_settings[SETTINGS_VERSION_MAX];
    jint symbologies[SYMBOLOGY_MAX];
    int symbology_count;
    int bcr_beep_tone;
    int bcr_beep_volume;
    int bcr_good_scan_beep;
    int bcr_reader_mode;
    int bcr_lighting_mode;
    int bcr_imager_mode;
    int bcr_non_volatile_mode;
    int bcr_trigger;
    int bcr_scanning;
} st;

/* ---------------------------------------------------------------- helpers */

/* Length of a Java array, 0 for null. */
static jsize alen(JNIEnv *env, jarray a)
{
    return a == NULL ? 0 : (*env)->GetArrayLength(env, a);
}

/* Sets status[0] when the array has room for it. */
static void set_status(JNIEnv *env, jbyteArray status, int value)
{
    jbyte b = (jbyte)value;

    if (alen(env, status) >= 1)
        (*env)->SetByteArrayRegion(env, status, 0, 1, &b);
}

/* Success with status 0 while the link is started, failure otherwise. */
static jboolean ack(JNIEnv *env, jbyteArray status)
{
    if (!st.started)
        return JNI_FALSE;
    set_status(env, status, 0);
    return JNI_TRUE;
}

/* As ack, and the barcode reader must be open too. */
static jboolean bcr_ack(JNIEnv *env, jbyteArray status)
{
    if (!st.bcr_open)
        return JNI_FALSE;
    return ack(env, status);
}

static void record(int api, int ok)
{
    st.last_made[api] = 1;
    st.last_failed[api] = !ok;
}

/*
 * Copies a byte array up to its first 0 byte or its end, cut to cap - 1 bytes, into buf and
 * zero-terminates it.
 */
static void copy_until_zero(JNIEnv *env, jbyteArray a, char *buf, size_t cap)
{
    jsize n = alen(env, a);
    jbyte *data;
    size_t i = 0;

    if (n > 0) {
        data = (*env)->GetByteArrayElements(env, a, NULL);
        if (data != NULL) {
            while (i < (size_t)n && i < cap - 1 && data[i] != 0) {
                buf[i] = (char)data[i];
                i++;
            }
            (*env)->ReleaseByteArrayElements(env, a, data, JNI_ABORT);
        }
    }
    buf[i] = '\0';
}

/* Writes text zero-terminated into out, cut to min(len, out length) bytes in all. */
static jboolean put_zstring(JNIEnv *env, jbyteArray out, jint len, const char *text)
{
    jsize n;
    jbyte zero = 0;

    if (len > alen(env, out))
        len = alen(env, out);
    if (len < 1)
        return JNI_FALSE;
    n = (jsize)strlen(text);
    if (n > len - 1)
        n = len - 1;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)text);
    (*env)->SetByteArrayRegion(env, out, n, 1, &zero);
    return JNI_TRUE;
}

/* Malloc'd copy of a Java String, "" for null; NULL when out of memory. */
static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;

    if (s == NULL)
        return strdup("");
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return NULL;
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Calls sb.append(text). Returns 1, or 0 when the call failed. A null sb is skipped. */
static int sb_append(JNIEnv *env, jobject sb, const char *text)
{
    jclass cls;
    jmethodID mid;
    jstring s;
    jobject r;

    if (sb == NULL)
        return 1;
    cls = (*env)->GetObjectClass(env, sb);
    mid = (*env)->GetMethodID(env, cls, "append",
                              "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL)
        return 0;
    s = (*env)->NewStringUTF(env, text != NULL ? text : "");
    if (s == NULL)
        return 0;
    r = (*env)->CallObjectMethod(env, sb, mid, s);
    (*env)->DeleteLocalRef(env, s);
    if (r != NULL)
        (*env)->DeleteLocalRef(env, r);
    return !(*env)->ExceptionCheck(env);
}

/* Appends to the paper file named by PCL_PAPER, if any. */
static void paper_write(const void *data, size_t len, int newline)
{
    const char *path = getenv("PCL_PAPER");
    FILE *f;

    if (path == NULL || path[0] == '\0')
        return;
    f = fopen(path, "ab");
    if (f == NULL)
        return;
    if (len > 0)
        fwrite(data, 1, len, f);
    if (newline)
        fputc('\n', f);
    fclose(f);
}

/* ---------------------------------------------------------------- journal */

/* Takes the terminal lock and starts the journal line of a call. */
static FILE *enter(const char *name)
{
    const char *path;
    FILE *j = NULL;

    pthread_mutex_lock(&lock);
    path = getenv("PCL_TERMINAL_LOG");
    if (path != NULL && path[0] != '\0') {
        j = fopen(path, "a");
        if (j != NULL)
            fputs(name, j);
    }
    return j;
}

static void leave(void)
{
    pthread_mutex_unlock(&lock);
}

static void jr_end(FILE *j)
{
    if (j != NULL) {
        fputc('\n', j);
        fclose(j);
    }
}

static void jr_int(FILE *j, long long v)
{
    if (j != NULL)
        fprintf(j, " %lld", v);
}

static void jr_bool(FILE *j, jboolean v)
{
    if (j != NULL)
        fputs(v ? " true" : " false", j);
}

static void jr_str(JNIEnv *env, FILE *j, jstring s)
{
    const char *chars;

    if (j == NULL)
        return;
    if (s == NULL) {
        fputs(" null", j);
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return;
    fprintf(j, " \"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* byte[], long[], StringBuffer[]: type[length]. */
static void jr_array(JNIEnv *env, FILE *j, const char *type, jarray a)
{
    if (j == NULL)
        return;
    if (a == NULL)
        fputs(" null", j);
    else
        fprintf(j, " %s[%ld]", type, (long)(*env)->GetArrayLength(env, a));
}

/* int[]: its first count values (all when count < 0), in brackets. */
static void jr_ints(JNIEnv *env, FILE *j, jintArray a, jint count)
{
    jsize n;
    jint *v;
    jsize i;

    if (j == NULL)
        return;
    if (a == NULL) {
        fputs(" null", j);
        return;
    }
    n = (*env)->GetArrayLength(env, a);
    if (count >= 0 && count < n)
        n = count;
    fputs(" [", j);
    v = (*env)->GetIntArrayElements(env, a, NULL);
    if (v != NULL) {
        for (i = 0; i < n; i++)
            fprintf(j, i == 0 ? "%ld" : " %ld", (long)v[i]);
        (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
    }
    fputc(']', j);
}

static void jr_buffer(JNIEnv *env, FILE *j, jobject bb)
{
    if (j == NULL)
        return;
    if (bb == NULL)
        fputs(" null", j);
    else
        fprintf(j, " ByteBuffer[%lld]", (long long)(*env)->GetDirectBufferCapacity(env, bb));
}

static void jr_object(FILE *j, const char *type, jobject o)
{
    if (j != NULL)
        fprintf(j, " %s", o == NULL ? "null" : type);
}

/* ---------------------------------------------------------------- link */

JNIEXPORT void JNICALL
Java_com_alnolix_pclservice_PclService_StartPCLFromJNI(JNIEnv *env, jobject self,
    jboolean hasLog, jboolean isSimu, jint type, jstring rs232Port)
{
    FILE *j = enter("StartPCLFromJNI");
    char *port;

    jr_bool(j, hasLog);
    jr_bool(j, isSimu);
    jr_int(j, type);
    jr_str(env, j, rs232Port);
    jr_end(j);

    st.has_log = hasLog ? 1 : 0;
    st.is_simu = isSimu ? 1 : 0;
    st.transport = type;
    port = rs232Port != NULL ? dup_jstring(env, rs232Port) : NULL;
    free(st.port);
    st.port = port;
    leave();
}

JNIEXPORT void JNICALL
Java_com_alnolix_pclservice_PclService_StopPCLFromJNI(JNIEnv *env, jobject self)
{
    FILE *j = enter("StopPCLFromJNI");

    jr_end(j);
    st.started = 0;
    leave();
}

JNIEXPORT jstring JNICALL
Java_com_alnolix_pclservice_PclService_startServiceC(JNIEnv *env, jobject self,
    jboolean hasLog, jboolean isIp, jboolean isSSL)
{
    FILE *j = enter("startServiceC");
    char text[128];

    jr_bool(j, hasLog);
    jr_bool(j, isIp);
    jr_bool(j, isSSL);
    jr_end(j);

    st.started = 1;
    st.log_enabled = hasLog ? 1 : 0;
    if (isIp)
        snprintf(text, sizeof(text), "started ip ssl=%s log=%s",
                 isSSL ? "yes" : "no", hasLog ? "yes" : "no");
    else
        snprintf(text, sizeof(text), "started transport=%d simu=%s log=%s",
                 st.transport, st.is_simu ? "yes" : "no", hasLog ? "yes" : "no");
    leave();
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL
Java_com_alnolix_pclservice_PclService_stopServiceC(JNIEnv *env, jobject self)
{
    FILE *j = enter("stopServiceC");
    const char *text;

    jr_end(j);
    text = st.started ? "stopped" : "not started";
    st.started = 0;
    leave();
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL
Java_com_alnolix_pclservice_PclService_stopPclC(JNIEnv *env, jobject self)
{
    FILE *j = enter("stopPclC");
    jint ret;

    jr_end(j);
    ret = st.started ? 0 : 1;
    st.started = 0;
    leave();
    return ret;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_serverStatusC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("serverStatusC");
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    leave();
    return ok;
}

JNIEXPORT void JNICALL
Java_com_alnolix_pclservice_PclService_enableLogC(JNIEnv *env, jobject self,
    jboolean isLogEnabled)
{
    FILE *j = enter("enableLogC");

    jr_bool(j, isLogEnabled);
    jr_end(j);
    st.log_enabled = isLogEnabled ? 1 : 0;
    leave();
}

static jint add_bridge(JNIEnv *env, const char *name, jint port, jint address, int local)
{
    FILE *j = enter(name);
    jint ret = 0;
    int i;

    jr_int(j, port);
    jr_int(j, address);
    jr_end(j);

    for (i = 0; i < st.bridge_count; i++)
        if (st.bridges[i].port == port)
            ret = -1;
    if (ret == 0 && st.bridge_count == BRIDGE_MAX)
        ret = -1;
    if (ret == 0) {
        st.bridges[st.bridge_count].port = port;
        st.bridges[st.bridge_count].address = address;
        st.bridges[st.bridge_count].local = local;
        st.bridge_count++;
    }
    leave();
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_alnolix_pclservice_PclService_AddDynamicBridge(JNIEnv *env, jobject self,
    jint port, jint address)
{
    return add_bridge(env, "AddDynamicBridge", port, address, 0);
}

JNIEXPORT jint JNICALL
Java_com_alnolix_pclservice_PclService_AddDynamicBridgeLocal(JNIEnv *env, jobject self,
    jint port, jint address)
{
    return add_bridge(env, "AddDynamicBridgeLocal", port, address, 1);
}

JNIEXPORT jint JNICALL
Java_com_alnolix_pclservice_PclService_SetExchangeWaitTime1us(JNIEnv *env, jobject self,
    jint n)
{
    FILE *j = enter("SetExchangeWaitTime1us");
    jint ret = 0;

    jr_int(j, n);
    jr_end(j);
    if (n > 0) {
        st.exchange_wait = n;
        ret = 1;
    }
    leave();
    return ret;
}

/* ---------------------------------------------------------------- terminal */

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getTerminalTimeC(JNIEnv *env, jobject self,
    jbyteArray date)
{
    FILE *j = enter("getTerminalTimeC");
    unsigned char now[TIME_MAX];
    const unsigned char *src = st.time;
    size_t len = st.time_len;
    time_t t;
    struct tm tm;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", date);
    jr_end(j);
    if (st.started) {
        if (!st.time_set) {
            t = time(NULL);
            localtime_r(&t, &tm);
            len = strftime((char *)now, sizeof(now), "%y%m%d%H%M%S", &tm);
            src = now;
        }
        if (len > (size_t)alen(env, date))
            len = (size_t)alen(env, date);
        if (len > 0)
            (*env)->SetByteArrayRegion(env, date, 0, (jsize)len, (const jbyte *)src);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_setTerminalTimeC(JNIEnv *env, jobject self,
    jbyteArray date)
{
    FILE *j = enter("setTerminalTimeC");
    jsize n = alen(env, date);
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", date);
    jr_end(j);
    if (st.started && date != NULL) {
        if (n > TIME_MAX)
            n = TIME_MAX;
        if (n > 0)
            (*env)->GetByteArrayRegion(env, date, 0, n, (jbyte *)st.time);
        st.time_len = (size_t)n;
        st.time_set = 1;
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_setBacklightLockC(JNIEnv *env, jobject self,
    jint backlightLock, jbyteArray status)
{
    FILE *j = enter("setBacklightLockC");
    jboolean ok;

    jr_int(j, backlightLock);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok)
        st.backlight_lock = backlightLock;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_inputSimulC(JNIEnv *env, jobject self, jbyteArray msg)
{
    FILE *j = enter("inputSimulC");
    jboolean ok;

    jr_array(env, j, "byte", msg);
    jr_end(j);
    ok = ack(env, NULL);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_resetTerminalC(JNIEnv *env, jobject self, jint type)
{
    FILE *j = enter("resetTerminalC");
    jboolean ok;

    jr_int(j, type);
    jr_end(j);
    ok = ack(env, NULL);
    if (ok)
        st.reset_type = type;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_powerOffTerminalC(JNIEnv *env, jobject self, jint cui)
{
    FILE *j = enter("powerOffTerminalC");
    jboolean ok;

    jr_int(j, cui);
    jr_end(j);
    ok = ack(env, NULL);
    if (ok)
        st.power_off_cui = cui;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_launchM2OSShortcutC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("launchM2OSShortcutC");
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getTerminalComponentsC(JNIEnv *env, jobject self,
    jstring path)
{
    static const char *const components[][2] = {
        { SPMCI_COMPONENT, SPMCI_VERSION },
        { SYSTEM_COMPONENT, SYSTEM_VERSION },
        { PAYMENT_COMPONENT, PAYMENT_VERSION }
    };
    FILE *j = enter("getTerminalComponentsC");
    const char *chars;
    FILE *f = NULL;
    size_t i;
    jboolean ok = JNI_FALSE;

    jr_str(env, j, path);
    jr_end(j);
    if (st.started && path != NULL) {
        chars = (*env)->GetStringUTFChars(env, path, NULL);
        if (chars != NULL) {
            f = fopen(chars, "w");
            (*env)->ReleaseStringUTFChars(env, path, chars);
        }
        if (f != NULL) {
            for (i = 0; i < sizeof(components) / sizeof(components[0]); i++)
                fprintf(f, "%s%s\n", components[i][0], components[i][1]);
            ok = fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
        }
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getFullSerialNumberC(JNIEnv *env, jobject self,
    jbyteArray serial)
{
    FILE *j = enter("getFullSerialNumberC");
    jsize n = alen(env, serial);
    size_t len = strlen(TERMINAL_SERIAL);
    jbyte *out;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", serial);
    jr_end(j);
    if (st.started && serial != NULL) {
        out = (*env)->GetByteArrayElements(env, serial, NULL);
        if (out != NULL) {
            memset(out, ' ', (size_t)n);
            memcpy(out, TERMINAL_SERIAL, len < (size_t)n ? len : (size_t)n);
            (*env)->ReleaseByteArrayElements(env, serial, out, 0);
            ok = JNI_TRUE;
        }
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getTerminalInfoC(JNIEnv *env, jobject self,
    jbyteArray info)
{
    FILE *j = enter("getTerminalInfoC");
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", info);
    jr_end(j);
    if (st.started && alen(env, info) >= 8) {
        (*env)->SetByteArrayRegion(env, info, 0, 4, (const jbyte *)TERMINAL_VERSION_NUMBER);
        (*env)->SetByteArrayRegion(env, info, 4, 4, (const jbyte *)TERMINAL_REGISTRATION_ID);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getBatteryLevelC(JNIEnv *env, jobject self,
    jintArray levels)
{
    FILE *j = enter("getBatteryLevelC");
    jint level = BATTERY_LEVEL;
    jboolean ok = JNI_FALSE;

    jr_ints(env, j, levels, -1);
    jr_end(j);
    if (st.started && alen(env, levels) >= 1) {
        (*env)->SetIntArrayRegion(env, levels, 0, 1, &level);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getLastInfoC(JNIEnv *env, jobject self,
    jlong apiNumber, jbyteArray status)
{
    FILE *j = enter("getLastInfoC");
    jboolean ok = JNI_FALSE;

    jr_int(j, apiNumber);
    jr_array(env, j, "byte", status);
    jr_end(j);
    if (st.started && apiNumber > 0 && apiNumber < API_COUNT && st.last_made[apiNumber]) {
        set_status(env, status, st.last_failed[apiNumber]);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

/* ---------------------------------------------------------------- transactions */

/*
 * Approves the transaction in `in` and writes the reply into `out`; keeps a copy of the
 * input in tin. Returns 0 when an array is too small for its layout.
 */
static int transact(JNIEnv *env, jbyteArray in, jbyteArray out, unsigned char *tin)
{
    unsigned char tout[TOUT_SIZE];
    char digits[16];

    if (alen(env, in) < TIN_SIZE || alen(env, out) < TOUT_SIZE)
        return 0;
    (*env)->GetByteArrayRegion(env, in, 0, TIN_SIZE, (jbyte *)tin);

    st.approved++;
    memset(tout, 0, sizeof(tout));
    memcpy(tout + TOUT_AMOUNT, tin + TIN_AMOUNT, AMOUNT_LEN);
    memcpy(tout + TOUT_CURRENCY, tin + TIN_CURRENCY, CURRENCY_LEN);
    memcpy(tout + TOUT_RESPONSE_CODE, "000", RESPONSE_CODE_LEN);
    snprintf(digits, sizeof(digits), "%09lu", st.approved % 1000000000UL);
    memcpy(tout + TOUT_NUM_AUTO, digits, NUM_AUTO_LEN);
    snprintf(digits, sizeof(digits), "%04lu", st.approved % 10000UL);
    memcpy(tout + TOUT_TRNS_NUM, digits, TRNS_NUM_LEN);
    (*env)->SetByteArrayRegion(env, out, 0, TOUT_SIZE, (const jbyte *)tout);
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_doTransactionC(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out)
{
    FILE *j = enter("doTransactionC");
    unsigned char tin[TIN_SIZE];
    int ok;

    jr_array(env, j, "byte", in);
    jr_array(env, j, "byte", out);
    jr_end(j);
    ok = st.started && transact(env, in, out, tin);
    record(API_DO_TRANSACTION, ok);
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_doTransactionExC(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out, jint tmsEvent, jbyteArray reserved, jlong reservedLen,
    jbyteArray extraOut, jlongArray extraOutLen)
{
    FILE *j = enter("doTransactionExC");
    unsigned char tin[TIN_SIZE];
    unsigned char text[32];
    size_t len = 0;
    jlong count;
    int ok;

    jr_array(env, j, "byte", in);
    jr_array(env, j, "byte", out);
    jr_int(j, tmsEvent);
    jr_array(env, j, "byte", reserved);
    jr_int(j, reservedLen);
    jr_array(env, j, "byte", extraOut);
    jr_array(env, j, "long", extraOutLen);
    jr_end(j);

    ok = st.started && extraOut != NULL && alen(env, extraOutLen) >= 1
        && transact(env, in, out, tin);
    if (ok) {
        memcpy(text + len, "AMOUNT=", 7);
        len += 7;
        memcpy(text + len, tin + TIN_AMOUNT, AMOUNT_LEN);
        len += AMOUNT_LEN;
        memcpy(text + len, ";CURRENCY=", 10);
        len += 10;
        memcpy(text + len, tin + TIN_CURRENCY, CURRENCY_LEN);
        len += CURRENCY_LEN;
        if (len > (size_t)alen(env, extraOut))
            len = (size_t)alen(env, extraOut);
        if (len > 0)
            (*env)->SetByteArrayRegion(env, extraOut, 0, (jsize)len, (const jbyte *)text);
        count = (jlong)len;
        (*env)->SetLongArrayRegion(env, extraOutLen, 0, 1, &count);
    }
    record(API_DO_TRANSACTION_EX, ok);
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* doUpdateC, doTmsInstallC and doTmsCancelC: acknowledge and record the outcome. */
static jboolean tms_action(JNIEnv *env, const char *name, int api, jbyteArray status)
{
    FILE *j = enter(name);
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    record(api, ok);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_doUpdateC(JNIEnv *env, jobject self, jbyteArray status)
{
    return tms_action(env, "doUpdateC", API_DO_UPDATE, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_doTmsInstallC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    return tms_action(env, "doTmsInstallC", API_DO_TMS_INSTALL, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_doTmsCancelC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    return tms_action(env, "doTmsCancelC", API_DO_TMS_CANCEL, status);
}

/* ---------------------------------------------------------------- TMS parameters */

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_writeTmsParamC(JNIEnv *env, jobject self,
    jstring profile, jstring samSlot, jstring bps, jstring currentSslProfile, jbyteArray status)
{
    FILE *j = enter("writeTmsParamC");
    char *p = NULL, *s = NULL, *b = NULL, *c = NULL;
    char **list;
    int known = 0;
    int ok = 0;
    int i;

    jr_str(env, j, profile);
    jr_str(env, j, samSlot);
    jr_str(env, j, bps);
    jr_str(env, j, currentSslProfile);
    jr_array(env, j, "byte", status);
    jr_end(j);

    if (st.started) {
        p = dup_jstring(env, profile);
        s = dup_jstring(env, samSlot);
        b = dup_jstring(env, bps);
        c = dup_jstring(env, currentSslProfile);
        ok = p != NULL && s != NULL && b != NULL && c != NULL;
    }
    if (ok) {
        for (i = 0; i < st.ssl_count; i++)
            if (strcmp(st.ssl_profiles[i], c) == 0)
                known = 1;
        if (!known && c[0] != '\0') {
            list = realloc(st.ssl_profiles, (size_t)(st.ssl_count + 1) * sizeof(*list));
            ok = list != NULL && (list[st.ssl_count] = strdup(c)) != NULL;
            if (list != NULL)
                st.ssl_profiles = list;
            if (ok)
                st.ssl_count++;
        }
    }
    if (ok) {
        free(st.tms_profile);
        free(st.tms_sam_slot);
        free(st.tms_bps);
        free(st.tms_current_ssl);
        st.tms_profile = p;
        st.tms_sam_slot = s;
        st.tms_bps = b;
        st.tms_current_ssl = c;
        set_status(env, status, 0);
    } else {
        free(p);
        free(s);
        free(b);
        free(c);
    }
    record(API_TMS_WRITE_PARAM, ok);
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_readTmsParamC(JNIEnv *env, jobject self,
    jobject profile, jobject samSlot, jobject bps, jobjectArray sslProfiles,
    jobject currentSslProfile, jbyteArray status)
{
    FILE *j = enter("readTmsParamC");
    jobject sb;
    jsize n = alen(env, sslProfiles);
    int ok = 0;
    int i;

    jr_object(j, "StringBuffer", profile);
    jr_object(j, "StringBuffer", samSlot);
    jr_object(j, "StringBuffer", bps);
    jr_array(env, j, "StringBuffer", sslProfiles);
    jr_object(j, "StringBuffer", currentSslProfile);
    jr_array(env, j, "byte", status);
    jr_end(j);

    if (st.started) {
        ok = sb_append(env, profile, st.tms_profile)
            && sb_append(env, samSlot, st.tms_sam_slot)
            && sb_append(env, bps, st.tms_bps)
            && sb_append(env, currentSslProfile, st.tms_current_ssl);
        for (i = 0; ok && i < n && i < st.ssl_count; i++) {
            sb = (*env)->GetObjectArrayElement(env, sslProfiles, i);
            ok = sb_append(env, sb, st.ssl_profiles[i]);
            if (sb != NULL)
                (*env)->DeleteLocalRef(env, sb);
        }
    }
    if (ok)
        set_status(env, status, 0);
    record(API_TMS_READ_PARAM, ok);
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- messages */

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_sendMessageC(JNIEnv *env, jobject self,
    jbyteArray msg, jint len, jintArray lenOut)
{
    FILE *j = enter("sendMessageC");
    struct message *m;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", msg);
    jr_int(j, len);
    jr_ints(env, j, lenOut, -1);
    jr_end(j);

    if (len > alen(env, msg))
        len = alen(env, msg);
    if (st.started && len >= 0) {
        m = malloc(sizeof(*m) + (size_t)len);
        if (m != NULL) {
            m->next = NULL;
            m->len = (size_t)len;
            if (len > 0)
                (*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *)m->data);
            if (st.msg_tail != NULL)
                st.msg_tail->next = m;
            else
                st.msg_head = m;
            st.msg_tail = m;
            if (alen(env, lenOut) >= 1)
                (*env)->SetIntArrayRegion(env, lenOut, 0, 1, &len);
            ok = JNI_TRUE;
        }
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_receiveMessageC(JNIEnv *env, jobject self,
    jbyteArray msg, jint len, jintArray lenOut)
{
    FILE *j = enter("receiveMessageC");
    struct message *m;
    jint count = 0;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", msg);
    jr_int(j, len);
    jr_ints(env, j, lenOut, -1);
    jr_end(j);

    if (len > alen(env, msg))
        len = alen(env, msg);
    if (st.started && len >= 0) {
        m = st.msg_head;
        if (m != NULL) {
            st.msg_head = m->next;
            if (st.msg_head == NULL)
                st.msg_tail = NULL;
            count = m->len < (size_t)len ? (jint)m->len : len;
            if (count > 0)
                (*env)->SetByteArrayRegion(env, msg, 0, count, (const jbyte *)m->data);
            free(m);
            ok = JNI_TRUE;
        }
        if (alen(env, lenOut) >= 1)
            (*env)->SetIntArrayRegion(env, lenOut, 0, 1, &count);
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_flushMessagesC(JNIEnv *env, jobject self)
{
    FILE *j = enter("flushMessagesC");
    struct message *m;
    jboolean ok = JNI_FALSE;

    jr_end(j);
    if (st.started) {
        while (st.msg_head != NULL) {
            m = st.msg_head;
            st.msg_head = m->next;
            free(m);
        }
        st.msg_tail = NULL;
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

/* ---------------------------------------------------------------- printer */

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_openPrinterC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("openPrinterC");
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok)
        st.printer_open = 1;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_closePrinterC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("closePrinterC");
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok)
        st.printer_open = 0;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getPrinterStatusC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("getPrinterStatusC");
    int value;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", status);
    jr_end(j);
    if (st.started) {
        value = st.printer_open ? 0 : PRINTER_CONNECT_KO;
        if (BATTERY_LEVEL < 10)
            value |= PRINTER_BAT_LOW;
        set_status(env, status, value);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_setPrinterFontC(JNIEnv *env, jobject self,
    jbyteArray fontName, jbyteArray status)
{
    FILE *j = enter("setPrinterFontC");
    jboolean ok;

    jr_array(env, j, "byte", fontName);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok)
        copy_until_zero(env, fontName, st.font, sizeof(st.font));
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_printTextC(JNIEnv *env, jobject self,
    jbyteArray text, jbyteArray status)
{
    FILE *j = enter("printTextC");
    jsize n = alen(env, text);
    jbyte *data;
    const void *end;
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", text);
    jr_array(env, j, "byte", status);
    jr_end(j);
    if (st.started && st.printer_open && text != NULL) {
        data = (*env)->GetByteArrayElements(env, text, NULL);
        if (data != NULL) {
            end = memchr(data, 0, (size_t)n);
            paper_write(data, end != NULL ? (size_t)((const jbyte *)end - data) : (size_t)n, 1);
            (*env)->ReleaseByteArrayElements(env, text, data, JNI_ABORT);
            ok = ack(env, status);
        }
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_printBitmapC(JNIEnv *env, jobject self,
    jobject bb, jint len, jbyteArray status)
{
    FILE *j = enter("printBitmapC");
    void *data;
    jboolean ok = JNI_FALSE;

    jr_buffer(env, j, bb);
    jr_int(j, len);
    jr_array(env, j, "byte", status);
    jr_end(j);
    if (st.started && st.printer_open && bb != NULL && len >= 0) {
        data = (*env)->GetDirectBufferAddress(env, bb);
        if (data != NULL && len <= (*env)->GetDirectBufferCapacity(env, bb)) {
            paper_write(data, (size_t)len, 0);
            ok = ack(env, status);
        }
    }
    leave();
    return ok;
}

static struct logo *find_logo(const char *name)
{
    struct logo *l;

    for (l = st.logos; l != NULL; l = l->next)
        if (strcmp(l->name, name) == 0)
            return l;
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_storeLogoC(JNIEnv *env, jobject self,
    jstring name, jint blockCount, jobject bb, jint len, jbyteArray status)
{
    FILE *j = enter("storeLogoC");
    char *key = NULL;
    void *src = NULL;
    unsigned char *data = NULL;
    struct logo *l;
    jboolean ok = JNI_FALSE;

    jr_str(env, j, name);
    jr_int(j, blockCount);
    jr_buffer(env, j, bb);
    jr_int(j, len);
    jr_array(env, j, "byte", status);
    jr_end(j);

    if (st.started && name != NULL && bb != NULL && len >= 0)
        src = (*env)->GetDirectBufferAddress(env, bb);
    if (src != NULL && len <= (*env)->GetDirectBufferCapacity(env, bb)) {
        key = dup_jstring(env, name);
        data = malloc(len > 0 ? (size_t)len : 1);
    }
    if (key != NULL && data != NULL) {
        memcpy(data, src, (size_t)len);
        l = find_logo(key);
        if (l == NULL) {
            l = calloc(1, sizeof(*l));
            if (l != NULL) {
                l->name = key;
                key = NULL;
                l->next = st.logos;
                st.logos = l;
            }
        }
        if (l != NULL) {
            free(l->data);
            l->data = data;
            l->len = (size_t)len;
            data = NULL;
            ok = ack(env, status);
        }
    }
    free(key);
    free(data);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_printLogoC(JNIEnv *env, jobject self,
    jstring name, jbyteArray status)
{
    FILE *j = enter("printLogoC");
    char *key = NULL;
    struct logo *l = NULL;
    jboolean ok = JNI_FALSE;

    jr_str(env, j, name);
    jr_array(env, j, "byte", status);
    jr_end(j);
    if (st.started && st.printer_open && name != NULL)
        key = dup_jstring(env, name);
    if (key != NULL)
        l = find_logo(key);
    if (l != NULL) {
        paper_write(l->data, l->len, 0);
        ok = ack(env, status);
    }
    free(key);
    leave();
    return ok;
}

/* ---------------------------------------------------------------- barcode reader */

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_openBarcodeC(JNIEnv *env, jobject self,
    jint inactivityTimeout, jbyteArray status)
{
    FILE *j = enter("openBarcodeC");
    jboolean ok;

    jr_int(j, inactivityTimeout);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok) {
        st.bcr_open = 1;
        st.bcr_timeout = inactivityTimeout;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_closeBarcodeC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    FILE *j = enter("closeBarcodeC");
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = ack(env, status);
    if (ok) {
        st.bcr_open = 0;
        st.bcr_scanning = 0;
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_getFirmwareVersionC(JNIEnv *env, jobject self,
    jbyteArray version, jint len)
{
    FILE *j = enter("getFirmwareVersionC");
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", version);
    jr_int(j, len);
    jr_end(j);
    if (st.started && st.bcr_open)
        ok = put_zstring(env, version, len, BCR_FIRMWARE_VERSION);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrGetSettingsVersionC(JNIEnv *env, jobject self,
    jbyteArray version, jint len)
{
    FILE *j = enter("bcrGetSettingsVersionC");
    jboolean ok = JNI_FALSE;

    jr_array(env, j, "byte", version);
    jr_int(j, len);
    jr_end(j);
    if (st.started && st.bcr_open)
        ok = put_zstring(env, version, len, st.bcr_settings);
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetSettingsVersionC(JNIEnv *env, jobject self,
    jbyteArray version, jbyteArray status)
{
    FILE *j = enter("bcrSetSettingsVersionC");
    jboolean ok;

    jr_array(env, j, "byte", version);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = bcr_ack(env, status);
    if (ok)
        copy_until_zero(env, version, st.bcr_settings, sizeof(st.bcr_settings));
    leave();
    return ok;
}

/* Enables (enable = 1) or disables the first len symbology codes of list. */
static jboolean set_symbologies(JNIEnv *env, const char *name, jintArray list, jint len,
                                jbyteArray status, int enable)
{
    FILE *j = enter(name);
    jint *codes = NULL;
    jboolean ok = JNI_FALSE;
    int i, k, found;

    jr_ints(env, j, list, len < 0 ? 0 : len);
    jr_int(j, len);
    jr_array(env, j, "byte", status);
    jr_end(j);

    if (len > alen(env, list))
        len = alen(env, list);
    if (st.started && st.bcr_open && len >= 0) {
        ok = JNI_TRUE;
        if (len > 0) {
            codes = (*env)->GetIntArrayElements(env, list, NULL);
            if (codes == NULL)
                ok = JNI_FALSE;
        }
        for (i = 0; ok && i < len; i++) {
            found = -1;
            for (k = 0; k < st.symbology_count; k++)
                if (st.symbologies[k] == codes[i])
                    found = k;
            if (enable && found < 0) {
                if (st.symbology_count == SYMBOLOGY_MAX)
                    ok = JNI_FALSE;
                else
                    st.symbologies[st.symbology_count++] = codes[i];
            } else if (!enable && found >= 0) {
                st.symbologies[found] = st.symbologies[--st.symbology_count];
            }
        }
        if (codes != NULL)
            (*env)->ReleaseIntArrayElements(env, list, codes, JNI_ABORT);
        if (ok)
            set_status(env, status, 0);
    }
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrEnableSymbologiesC(JNIEnv *env, jobject self,
    jintArray list, jint len, jbyteArray status)
{
    return set_symbologies(env, "bcrEnableSymbologiesC", list, len, status, 1);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrDisableSymbologiesC(JNIEnv *env, jobject self,
    jintArray list, jint len, jbyteArray status)
{
    return set_symbologies(env, "bcrDisableSymbologiesC", list, len, status, 0);
}

/* A barcode reader setting with one int value: record it and acknowledge. */
static jboolean bcr_setting(JNIEnv *env, const char *name, int *field, jint value,
                            jbyteArray status)
{
    FILE *j = enter(name);
    jboolean ok;

    jr_int(j, value);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = bcr_ack(env, status);
    if (ok)
        *field = value;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetGoodScanBeepC(JNIEnv *env, jobject self,
    jint beepType, jbyteArray status)
{
    return bcr_setting(env, "bcrSetGoodScanBeepC", &st.bcr_good_scan_beep, beepType, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetReaderModeC(JNIEnv *env, jobject self,
    jint mode, jbyteArray status)
{
    return bcr_setting(env, "bcrSetReaderModeC", &st.bcr_reader_mode, mode, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetLightingModeC(JNIEnv *env, jobject self,
    jint mode, jbyteArray status)
{
    return bcr_setting(env, "bcrSetLightingModeC", &st.bcr_lighting_mode, mode, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetImagerModeC(JNIEnv *env, jobject self,
    jint mode, jbyteArray status)
{
    return bcr_setting(env, "bcrSetImagerModeC", &st.bcr_imager_mode, mode, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetNonVolatileModeC(JNIEnv *env, jobject self,
    jint mode, jbyteArray status)
{
    return bcr_setting(env, "bcrSetNonVolatileModeC", &st.bcr_non_volatile_mode, mode,
                       status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrEnableTriggerC(JNIEnv *env, jobject self,
    jint trigger, jbyteArray status)
{
    return bcr_setting(env, "bcrEnableTriggerC", &st.bcr_trigger, trigger, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSetBeepC(JNIEnv *env, jobject self,
    jint beepTone, jint volume, jbyteArray status)
{
    FILE *j = enter("bcrSetBeepC");
    jboolean ok;

    jr_int(j, beepTone);
    jr_int(j, volume);
    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = bcr_ack(env, status);
    if (ok) {
        st.bcr_beep_tone = beepTone;
        st.bcr_beep_volume = volume;
    }
    leave();
    return ok;
}

/* A barcode reader command without argument; scanning is -1 to leave the scan state alone. */
static jboolean bcr_command(JNIEnv *env, const char *name, int scanning, jbyteArray status)
{
    FILE *j = enter(name);
    jboolean ok;

    jr_array(env, j, "byte", status);
    jr_end(j);
    ok = bcr_ack(env, status);
    if (ok && scanning >= 0)
        st.bcr_scanning = scanning;
    leave();
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrSoftResetC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    return bcr_command(env, "bcrSoftResetC", 0, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrStartScanC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    return bcr_command(env, "bcrStartScanC", 1, status);
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_bcrStopScanC(JNIEnv *env, jobject self,
    jbyteArray status)
{
    return bcr_command(env, "bcrStopScanC", 0, status);
}

/* ---------------------------------------------------------------- TLV */

/*
 * encodeConnectRequestC(int requestType, byte[] data, byte[] extraData, int value,
 *                       int extraValue, byte[] request, int[] requestLength)
 * Items: request type, data and extra data (each left out when null), value, extra value.
 * A local encoding: it does not need the link.
 */
JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_PclService_encodeConnectRequestC(JNIEnv *env, jobject self,
    jint requestType, jbyteArray data, jbyteArray extraData, jint value, jint extraValue,
    jbyteArray request, jintArray requestLength)
{
    FILE *j = enter("encodeConnectRequestC");
    unsigned char frame[TLV_FRAME_MAX];
    unsigned char item[TLV_MAX_VALUE];
    struct tlv_writer w;
    jsize cap = alen(env, request);
    jsize n;
    jint len;
    jboolean ok = JNI_FALSE;

    jr_int(j, requestType);
    jr_array(env, j, "byte", data);
    jr_array(env, j, "byte", extraData);
    jr_int(j, value);
    jr_int(j, extraValue);
    jr_array(env, j, "byte", request);
    jr_ints(env, j, requestLength, -1);
    jr_end(j);

    if (cap > TLV_FRAME_MAX)
        cap = TLV_FRAME_MAX;
    tlv_init(&w, frame, (size_t)cap);
    tlv_put_u32(&w, TLV_TAG_REQUEST_TYPE, (unsigned long)(unsigned int)requestType);
    if (data != NULL) {
        n = alen(env, data);
        if (n <= TLV_MAX_VALUE && n > 0)
            (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)item);
        tlv_put(&w, TLV_TAG_DATA, item, (size_t)n);
    }
    if (extraData != NULL) {
        n = alen(env, extraData);
        if (n <= TLV_MAX_VALUE && n > 0)
            (*env)->GetByteArrayRegion(env, extraData, 0, n, (jbyte *)item);
        tlv_put(&w, TLV_TAG_EXTRA_DATA, item, (size_t)n);
    }
    tlv_put_u32(&w, TLV_TAG_VALUE, (unsigned long)(unsigned int)value);
    tlv_put_u32(&w, TLV_TAG_EXTRA_VALUE, (unsigned long)(unsigned int)extraValue);

    if (!w.failed && alen(env, requestLength) >= 1) {
        len = (jint)w.len;
        (*env)->SetByteArrayRegion(env, request, 0, len, (const jbyte *)frame);
        (*env)->SetIntArrayRegion(env, requestLength, 0, 1, &len);
        ok = JNI_TRUE;
    }
    leave();
    return ok;
}
