/*
 * Runs an Android service that connects an app to a terminal reached over Bluetooth, a serial port
 * or IP through a native library, then forwards the public API calls to native methods; most of
 * these return false or an error code unless mServiceRunning is 3. start, connectPcl and
 * WaitThread read the activated companion string, start BluetoothService when the companion is not
 * a serial port, start the native side and set state 3. The should* methods post a message to the
 * static mHandler and block on mHandlerSync until the handler has called the registered
 * IPclServiceCallback and stored mHandlerResult. Signature capture links getSignatureCapture, a
 * Timer running checkSignatureTimeout, and submitSignatureWithImage or setSignatureCaptureResult,
 * which share state under mWaitingForSignatureLock. Logging goes through PclLog to a LogManager
 * that runs all file and logcat work on one executor thread.
 */
package com.alnolix.pclservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.NativeLibraryLoader;

/**
 * Most state is static, so every instance, the static handler and the static helpers share one
 * connection state, one callback and one log manager. onCreate fills the static system-service
 * references and mContext, and later calls such as getConnectionStatus, getSignatureCapture and
 * the broadcasts depend on that having run.
 */
public class PclService extends Service implements IPclService {

    public static final byte EMPTY_CHARACTER_CODE = 0x20;
    public final static String ADDON_VERSION = BuildConfig.VersionAddon;
    /**
     * Action of the broadcasts sent by barcodeEvent and barcodeEventExt; receivers read the bytes
     * under EXTRA_BARCODE and, only from barcodeEventExt, an int under EXTRA_BARCODE_SYMBOLOGY.
     */
    public static final String ACTION_BARCODE_EVENT = "com.alnolix.pclservice.action.BARCODE_EVENT";
    /**
     * Action broadcast by barcodeEventClose; that intent carries no extras.
     */
    public static final String ACTION_BARCODE_CLOSED ="com.alnolix.pclservice.action.BARCODE_CLOSED";
    public static final String EXTRA_BARCODE_SYMBOLOGY = "barcode_symbology";
    public static final String EXTRA_BARCODE = "barcode";
    /**
     * Log tag for every entry of this class; startLogcat also adds it as a logcat filter at
     * verbose level, so these entries pass when logcat writes the file.
     */
    public final static String TAG = BuildConfig.LibraryTag + "_" + BuildConfig.VERSION_NAME;

    /**
     * Service status :
     *      - 0 = Service is not connected
     *      - 1 = Service is stopping
     *      - 2 = Service is starting
     *      - 3 = Connection is started with the target
     */
    private static volatile byte mServiceRunning;

    /**
     * System services and the context cached by onCreate; methods that read them, such as
     * getSimCardNumber, getConnectionStatus and getSignatureCapture, assume onCreate has already
     * run in this process.
     */
    private static TelephonyManager mTelMgr;
    private static WifiManager mWifiMgr;
    private static BluetoothAdapter mBtAdapter;
    private static WindowManager mWindowMgr;
    private static Context mContext;

    /**
     * The single app callback, set by registerCallback and cleared by unregisterCallback. The
     * handler checks it for null on each message, so with no callback registered every should*
     * request ends with result 1.
     */
    public static IPclServiceCallback mCallbacks;
    //Used to create a Global Lock
    public static Object mLock = new Object();
    /**
     * Guards mWaitingForSignature together with the signature result and bitmap, so the timeout
     * check on the Timer thread and a late answer from the app cannot both write them; the first
     * to take the lock wins.
     */
    public static final Object mWaitingForSignatureLock =  new Object();
    /**
     * Created in start, shut down and set to null in onDestroy; it is always read and replaced
     * under mLock because PclLog may log from any thread.
     */
    private static LogManager mLogManager;
    //Used to synchronize the handler and the JNI thread
    private static final Object mHandlerSync = new Object();
    /**
     * Read by every PclLog method before any formatting. It is set from the ENABLE_LOG extra in
     * start and by enableDebugLog, and it is passed to the native start calls as their log flag.
     */
    public static boolean mLogEnabled = true;

    /**
     * Returned by every onBind; LocalBinder hands this service instance to PclBinder.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by the first start that has a non-null intent and cleared in onDestroy. Being static, it
     * keeps later start calls in the same process from repeating the setup, and connectPcl and
     * disconnectPcl refuse to act while it is false.
     */
    private static boolean mServiceStarted;
    /**
     * Set while parsing the companion string, true when it splits into more than two parts on '_'.
     * It decides whether StartPCLFromJNI and StopPCLFromJNI are called.
     */
    private boolean mIsIpTerminal = false;
    private String mPackageName = null;
    private String mFileName = null;
    private SslObject sslKey = null;
    /**
     * Written by sslInfoReceiver from the latest SSL_NOTIFY broadcast and returned by
     * isSslCertificateKo.
     */
    private boolean mSslIssueHappened = false;
    private SslObject sslTrust = null;
    /**
     * Background poller started when no companion is active yet. mWaitThreadStop is its stop flag,
     * cleared by each new WaitThread and set by onDestroy and disconnectPcl.
     */
    private WaitThread mWaitThread = null;
    private boolean mWaitThreadStop = false;

    // String print constants
    public static final int MODE_UNDERLINED =      0x0080;
    /**
     * Bit flags in the char mode given to shouldPrintText; the MSG_PRINT_TEXT handler turns them
     * into width and height factors and an underline flag.
     */
    public static final int MODE_DOUBLE_HEIGHT =   0x0010;
    public static final int MODE_DOUBLE_WIDTH =    0x0020;
    public static final int MODE_QUAD_WIDTH =      0x0004;
    public static final int MODE_QUAD_HEIGHT =     0x0002;

    /**
     * Charset codes carried by TextObject; the MSG_PRINT_TEXT handler maps each one to the Java
     * charset name used to decode the text.
     */
    public static final int ISMP_CHARSET_USA = 0;
    public static final int ISMP_CHARSET_FRANCE = 1;
    public static final int ISMP_CHARSET_GERMANY = 2;
    public static final int ISMP_CHARSET_UK = 3;
    public static final int ISMP_CHARSET_DENMARK1 = 4;
    public static final int ISMP_CHARSET_SWEDEN = 5;
    public static final int ISMP_CHARSET_ITALY = 6;
    public static final int ISMP_CHARSET_SPAIN1 = 7;
    public static final int ISMP_CHARSET_JAPAN = 8;
    public static final int ISMP_CHARSET_NORMWAY = 9;
    public static final int ISMP_CHARSET_DENMARK2 = 10;
    public static final int ISMP_CHARSET_SPAIN2 = 11;
    public static final int ISMP_CHARSET_LATIN_AMERICA = 12;
    public static final int ISMP_CHARSET_UTF8 = 13;

    /**
     * Message codes for mHandler. Each is posted by one should* method or by getSignatureCapture,
     * which then waits on mHandlerSync for the handler to store a result.
     */
    public static final int MSG_FEED_PAPER = 1;
    public static final int MSG_CUT_PAPER = 2;
    public static final int MSG_PRINT_TEXT = 3;
    public static final int MSG_PRINT_IMAGE = 4;
    public static final int MSG_SIGN = 5;
    public static final int MSG_ADD_SIGNATURE = 6;
    public static final int MSG_START_RECEIPT = 7;
    public static final int MSG_END_RECEIPT = 8;
    public static final int MSG_SIGNATURE_RESULT = 1;

    /**
     * Result slot shared by mHandler and the waiting caller under mHandlerSync. Callers preset it
     * (1, or -1 for a signature request) and the handler overwrites it with 0, 1 or the callback's
     * own return value.
     */
    private static int mHandlerResult;

    // Signature capture result
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * The value 255 means pending. getSignatureCaptureResult polls until submitSignatureWithImage,
     * setSignatureCaptureResult or checkSignatureTimeout replaces it; the bitmap is set only by
     * submitSignatureWithImage with a non-null image.
     */
    private static int mSignatureCaptureResult;
    private static Bitmap mSignatureCaptureBitmap;

    /**
     * Timer of the running signature capture. getSignatureCapture replaces it for each capture,
     * and it is cancelled when a result or the timeout arrives.
     */
    private static Timer timeoutCheck;
    /**
     * Uptime at which the capture began and its allowed length in milliseconds;
     * checkSignatureTimeout compares the time elapsed since mStartTime with mTimeout.
     */
    private long mStartTime;
    private long mTimeout;
    private static boolean mWaitingForSignature;
    /**
     * Ordinal of a Fonts value. setPrinterFont changes it and printText reads it to choose the
     * byte encoding of the text; it starts as ISO8859_15.
     */
    private static int mPrinterFont = Fonts.ISO8859_15.ordinal();
    /**
     * Upper bound in milliseconds on each wait for the handler in the should* methods; if the
     * handler has not answered by then, the caller goes on with the preset result 1.
     */
    public static final int CALLBACK_DEFAULT_TIMEOUT_MS = 5000;

    // status flags
    public static final int PRINTER_BAT_LOW = 0x80;
    /**
     * Bits of the first printer status byte: isPrinterBatteryLow tests 0x80, and
     * isPrinterConnected treats a set 0x40 bit as not connected.
     */
    public static final int CONNECT_KO = 0x40;

    // Monochrome BMP header used for the signature image (little-endian)
    public static byte[] headbmp = {
            0x42, 0x4D, 0x66, 0x24, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x3E, 0x00, 0x00, 0x00, 0x28, 0x00,
            0x00, 0x00, (byte) 0x90, 0x01, 0x00, 0x00, (byte) 0xB2, 0x00,
            0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x28, 0x24, 0x00, 0x00, (byte) 0xC4, 0x0E,
            0x00, 0x00, (byte) 0xC4, 0x0E, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00
    };

    // Default inactivity timeout
    public static final int DEFAULT_BARCODE_INACTIVITY_TO = 60000;

    /**
     * Last values from the ACTION_BATTERY_CHANGED broadcast, 0 until it first arrives;
     * getBatteryInfo returns them in the order declared here.
     */
    private static int mBatteryHealth = 0;
    private static int mBatteryLevel = 0;
    private static int mBatteryPlugged = 0;
    private static int mBatteryScale = 0;
    private static int mBatteryStatus = 0;
    private static int mBatteryTemperature = 0;
    private static int mBatteryVoltage = 0;
    /**
     * Settings.Secure.ANDROID_ID read once in onCreate and returned unchanged by getSerialNumber.
     */
    private static String mstrAndroidId;
    /**
     * Size of the buffer getSimCardNumber returns; a longer SIM serial is cut to this many bytes
     * and a shorter one is padded with zeros.
     */
    public static final int MAX_SIMCARDNUMBER_SIZE = 20;

    /**
     * Carries the arguments of shouldPrintText to the handler thread inside a Message. The text
     * array is kept by reference, so the caller must not change it until the handler has run.
     */
    public class TextObject {

        private byte[] text;
        private byte font;
        private byte justification;
        private char mode;
        private byte bold;
        private byte charset;

        public TextObject(byte[] text, byte font, byte justification, char mode, byte bold, byte charset) {

            setText(text);
            setFont(font);
            setJustification(justification);
            setMode(mode);
            setBold(bold);
            setCharset(charset);
        }

        public byte getBold() {
            return bold;
        }

        public byte getCharset() {
            return charset;
        }

        public byte getFont() {
            return font;
        }

        public byte getJustification() {
            return justification;
        }

        public char getMode() {
            return mode;
        }

        public byte[] getText() {
            return text;
        }

        public void setBold(byte bold) {
            this.bold = bold;
        }

        public void setCharset(byte charset) {
            this.charset = charset;
        }

        public void setFont(byte font) {
            this.font = font;
        }

        public void setJustification(byte justification) {
            this.justification = justification;
        }

        public void setMode(char mode) {
            this.mode = mode;
        }

        public void setText(byte[] text) {
            this.text = text;
        }
    }

    /**
     * Carries the capture rectangle, already clamped to the screen by getSignatureCapture, and the
     * timeout in milliseconds to the MSG_SIGN handler.
     */
    public class SignObject {

        private int x_pos;
        private int y_pos;
        private int width;
        private int height;
        private int timeout;

        public SignObject(int x, int y, int w, int h, int t) {

            setXpos(x);
            setYpos(y);
            setWidth(w);
            setHeight(h);
            setTimeout(t);
        }

        public int getHeight() {
            return height;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getWidth() {
            return width;
        }

        public int getXpos() {
            return x_pos;
        }

        public int getYpos() {
            return y_pos;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setXpos(int x_pos) {
            this.x_pos = x_pos;
        }

        public void setYpos(int y_pos) {
            this.y_pos = y_pos;
        }
    }

    /**
     * Copies each battery extra, with 0 when an extra is absent. ACTION_BATTERY_CHANGED is a
     * sticky broadcast, so registering in onCreate delivers the current values straight away
     * instead of at the next change.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            mBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }
    };

    private BroadcastReceiver sslInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.alnolix.pclservice.intent.action.SSL_NOTIFY".equals(intent.getAction())) {

                // A missing SSL_STATE extra reads as false, so such a broadcast counts as an SSL
                // issue; a later broadcast with SSL_STATE true clears the flag.
                boolean isSslStateOK = intent.getBooleanExtra("SSL_STATE", false);

                mSslIssueHappened = !isSslStateOK;
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * initializes this class. The should* callers must run on another thread: they hold their wait
     * on mHandlerSync while the message sits in this queue, and on the handler's own thread the
     * message would only run after the wait had timed out.
     */
    private static final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_FEED_PAPER: {
                    PclLog.d(TAG, String.format("MSG_FEED_PAPER %d", msg.arg1));
                    // 1 stands for no callback. When a callback exists it is called and 0 is
                    // reported whatever it did, because shouldFeedPaper on the callback returns
                    // nothing here.
                    int res = 1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldFeedPaper(msg.arg1);
                        res = 0;
                    }

                    // notify under the lock wakes the caller blocked in mHandlerSync.wait. The
                    // caller held this lock while posting, so it is already waiting by the time
                    // this block can take the lock, and the wakeup is not lost.
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }

                case MSG_CUT_PAPER: {
                    PclLog.d(TAG, "MSG_CUT_PAPER");
                    int res = 1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldCutPaper();
                        res = 0;
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_START_RECEIPT: {
                    PclLog.d(TAG, String.format("MSG_START_RECEIPT %d", msg.arg1));
                    int res = 1;
                    if (mCallbacks != null) {
                        // Unlike feed and cut, receipt start and end pass the callback's own
                        // return value back to the native caller; the receipt type travels in arg1
                        // and is narrowed back to a byte here.
                        res = mCallbacks.shouldStartReceipt((byte) msg.arg1);
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_END_RECEIPT: {
                    PclLog.d(TAG, "MSG_END_RECEIPT");
                    int res = 1;
                    if (mCallbacks != null) {
                        res = mCallbacks.shouldEndReceipt();
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_PRINT_IMAGE: {
                    PclLog.d(TAG, "MSG_PRINT_IMAGE");
                    // obj holds the ALPHA_8 bitmap built by shouldPrintImage and arg1 holds the
                    // justification byte.
                    Bitmap bm = (Bitmap) msg.obj;
                    byte justif = (byte) msg.arg1;
                    int res = 1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldPrintImage(bm, justif);
                        res = 0;
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_SIGN: {
                    PclLog.d(TAG, "MSG_SIGN");
                    // The rectangle and timeout go to the app, which later answers through
                    // submitSignatureWithImage or setSignatureCaptureResult; res 0 here only says
                    // the request reached a callback, not that a signature was taken.
                    SignObject so = (SignObject) msg.obj;
                    int x = so.getXpos();
                    int y = so.getYpos();
                    int w = so.getWidth();
                    int h = so.getHeight();
                    int tmo = so.getTimeout();

                    int res = 1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldDoSignatureCapture(x, y, w, h, tmo);
                        res = 0;
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_ADD_SIGNATURE: {
                    PclLog.d(TAG, "MSG_ADD_SIGNATURE");
                    int res = 1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldAddSignature();
                        res = 0;
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_PRINT_TEXT: {
                    PclLog.d(TAG, "MSG_PRINT_TEXT");
                    int res = 1;
                    TextObject to = (TextObject) msg.obj;
                    byte font = to.getFont();
                    byte justif = to.getJustification();
                    char mode = to.getMode();
                    byte bold = to.getBold();
                    // Double height wins over quad height, and double width over quad width.
                    // Example: mode 0x0012 sets both height bits and gives hf 2; mode 0x00A4 gives
                    // wf 2, hf 1 and ul 1.
                    int hf = ((mode & MODE_DOUBLE_HEIGHT) == MODE_DOUBLE_HEIGHT) ? 2 : ((mode & MODE_QUAD_HEIGHT) == MODE_QUAD_HEIGHT) ? 4 : 1;
                    int wf = ((mode & MODE_DOUBLE_WIDTH) == MODE_DOUBLE_WIDTH) ? 2 : ((mode & MODE_QUAD_WIDTH) == MODE_QUAD_WIDTH) ? 4 : 1;
                    int ul = ((mode & MODE_UNDERLINED) == MODE_UNDERLINED) ? 1 : 0;

                    String strCharsetForPrint;
                    // Codes 0 and 3 decode as ISO-8859-1, 8 and 13 as UTF-8, and the other listed
                    // codes as ISO-8859-15; any other code, for example 14, leaves the name empty.
                    switch (to.getCharset())
                    {
                        case ISMP_CHARSET_USA:
                        case ISMP_CHARSET_UK:
                            strCharsetForPrint = "iso-8859-1";
                            break;
                        case ISMP_CHARSET_JAPAN:
                        case ISMP_CHARSET_UTF8:
                            strCharsetForPrint = "utf-8";
                            break;
                        case ISMP_CHARSET_FRANCE:
                        case ISMP_CHARSET_GERMANY:
                        case ISMP_CHARSET_DENMARK1:
                        case ISMP_CHARSET_SWEDEN:
                        case ISMP_CHARSET_ITALY:
                        case ISMP_CHARSET_SPAIN1:
                        case ISMP_CHARSET_NORMWAY:
                        case ISMP_CHARSET_DENMARK2:
                        case ISMP_CHARSET_SPAIN2:
                        case ISMP_CHARSET_LATIN_AMERICA:
                            strCharsetForPrint = "iso-8859-15";
                            break;
                        default:
                            strCharsetForPrint = "";
                    }

                    if (mCallbacks != null) {
                        // An empty charset name falls back to UTF-8 for the decoded string. In
                        // both branches the raw bytes and the charset code go to
                        // shouldPrintRawText first and the decoded String to shouldPrintText
                        // second; an UnsupportedEncodingException leaves res at 1.
                        if (strCharsetForPrint.isEmpty()) {
                            try {
                                mCallbacks.shouldPrintRawText(to.getText(), to.getCharset(), font, justif, (byte) wf, (byte) hf, (byte) ul, bold);
                                mCallbacks.shouldPrintText(new String(to.getText(), "utf-8"), font, justif, (byte) wf, (byte) hf, (byte) ul, bold);
                                res = 0;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                mCallbacks.shouldPrintRawText(to.getText(), to.getCharset(), font, justif, (byte) wf, (byte) hf, (byte) ul, bold);
                                mCallbacks.shouldPrintText(new String(to.getText(), strCharsetForPrint), font, justif, (byte) wf, (byte) hf, (byte) ul, bold);
                                res = 0;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    };

      /*
     ***************************************************************************************************
     *****************************************   JAVA TO C   *******************************************
     ***************************************************************************************************
     */

    public native void StartPCLFromJNI (boolean hasLog,boolean isSimu, int BlocL2Win, String RS232Port);

    public native void StopPCLFromJNI();

    /**
     * The native methods below run in the library loaded by onCreate. Many take byte arrays that
     * the Java callers read back after the call, such as the response in getTerminalInfo and the
     * buffer in getFullSerialNumber.
     */
    private native String startServiceC(boolean hasLog, boolean isIp, boolean isSSL);

    private native String stopServiceC();

    private native int stopPclC();

    private native boolean serverStatusC(byte[] status);

    private native boolean openPrinterC(byte[] status);

    private native boolean getBatteryLevelC(int[] levels);

    private native boolean getPrinterStatusC(byte[] status);

    private native boolean closePrinterC(byte[] status);

    private native boolean printTextC(byte[] m_text, byte[] status);

    private native boolean printBitmapC(ByteBuffer bb, int nLen, byte[] status);

    private native boolean printLogoC(String m_strNomLogo, byte[] status);

    private native boolean storeLogoC(String strNomLogo, int nBlockCount, ByteBuffer bb, int nLen, byte[] status);

    private native boolean setPrinterFontC(byte[] fontName, byte[] status);

    private native boolean flushMessagesC();

    private native boolean receiveMessageC(byte[] m_msg, int nLen, int[] nLenOut);

    private native boolean sendMessageC(byte[] m_msg, int nLen, int[] nLenOut);

    private native boolean openBarcodeC(int start_timer, byte[] status);

    private native boolean closeBarcodeC(byte[] status);

    private native boolean inputSimulC(byte[] m_msg);

    private native boolean resetTerminalC(int nType);

    private native boolean getTerminalInfoC(byte[] szTermInfo);

    private native boolean getTerminalComponentsC(String strFilePath);

    private native boolean powerOffTerminalC(int NumCui);

    private native boolean getTerminalTimeC(byte[] szDate);

    private native boolean setTerminalTimeC(byte[] m_szDate);

    private native void enableLogC(boolean isLogEnabled);

    private native boolean setBacklightLockC(int BacklightLock, byte[] status);

    private native boolean getFullSerialNumberC(byte[] fullSerialNumber);

    private native boolean doTransactionC(byte[] m_szTransactionIn, byte[] m_szTransactionOut);

    private native boolean doTransactionExC(byte[] m_szTransactionIn, byte[] m_szTransactionOut, int bRXTNotUsed, byte[] m_szReserved, long nReservedLen, byte[] m_szSubTransArea, long[] nCopiedSubTransAreaLen);

    private native boolean doUpdateC(byte[] status);

    private native boolean doTmsInstallC(byte[] status);

    private native boolean doTmsCancelC(byte[] status);

    private native boolean getLastInfoC(long nApiNumber, byte[] status);

    private native boolean readTmsParamC(StringBuffer profile, StringBuffer sam_slot, StringBuffer bps, StringBuffer[] ssl_profile, StringBuffer current_ssl_profile, byte[] status);

    private native boolean writeTmsParamC(String Profile, String SamSlot, String Bps, String currentSslProfile, byte[] status);

    private native boolean getFirmwareVersionC(byte[] sFirmwareVersion, int nLen);

    private native boolean launchM2OSShortcutC(byte[] status);

    //BCR
    private native boolean bcrGetSettingsVersionC(byte[] version, int versionLen);
    private native boolean bcrSetSettingsVersionC(byte[] version, byte[] status);
    private native boolean bcrSoftResetC(byte[] status);
    private native boolean bcrSetBeepC(int beep_tone, int volume, byte[] status);
    private native boolean bcrSetGoodScanBeepC(int beep_type, byte[] status);
    private native boolean bcrSetReaderModeC(int mode, byte[] status);
    private native boolean bcrSetLightingModeC(int mode, byte[] status);
    private native boolean bcrSetLightingGoalC(int goal, byte[] status);
    private native boolean bcrSetImagerModeC(int mode, byte[] status);
    private native boolean bcrSetNonVolatileModeC(int mode, byte[] status);
    private native boolean bcrStartScanC(byte[] status);
    private native boolean bcrStopScanC(byte[] status);
    private native boolean bcrEnableSymbologiesC(final int[] symbologies, int symbologiesLen, byte[] status);
    private native boolean bcrDisableSymbologiesC(final int[] symbologies, int symbologiesLen, byte[] status);

    private native boolean bcrEnableTriggerC(int trigger, byte[] status);
    private native boolean bcrSetIlluminationModeC(int mode, byte[] status);
    private native boolean bcrSetIlluminationLevelC(int level, byte[] status);

    // Public C functions
    public native int AddDynamicBridge(int DeviceID, int BlocMethod);
    /**
     * Public, so it can be called directly without the state-3 check that addDynamicBridgeLocal
     * performs first.
     */
    public native int AddDynamicBridgeLocal(int DeviceID, int BlocMethod);
    public native int SetExchangeWaitTime1us(int nNewVal);


    /*
    ###################################################################################################
    ###################################################################################################
    ###################################################################################################
    */

     /*
     ***************************************************************************************************
     *****************************************   BINDER   **********************************************
     ***************************************************************************************************
     */

    public class LocalBinder extends PclBinder {

        /**
         * Passes the enclosing service to PclBinder, so a bound client reaches this instance and
         * its IPclService methods.
         */
        public LocalBinder() {
            super(PclService.this);
        }
    }

    /**
     * Static logging front end usable from any thread. Each level method checks mLogEnabled and
     * forwards to logToFile, which hands a ready-made entry to the LogManager.
     */
    public static class PclLog {

        public static void d(String tag, String str, Object... args) {
            if (mLogEnabled == true) {
                logToFile(Log.DEBUG, tag, str, args);
            }
        }

        public static void w(String tag, String str, Object... args) {
            if (mLogEnabled == true) {
                logToFile(Log.WARN, tag, str, args);
            }
        }

        public static void v(String tag, String str, Object... args) {
            if (mLogEnabled == true) {
                logToFile(Log.VERBOSE, tag, str, args);
            }
        }

        public static void e(String tag, String str, Object... args) {
            if (mLogEnabled == true) {
                logToFile(Log.ERROR, tag, str, args);
            }

        }

        public static void i(String tag, String str, Object... args) {

            if (mLogEnabled == true) {
                logToFile(Log.INFO, tag, str, args);
            }
        }

        /**
         * Turns a byte message, decoded with the platform default charset, into a call at the
         * matching level; a level not listed, such as Log.ASSERT, is logged as verbose.
         */
        public static void logMessage(int logLevel, String tag, byte[] logMessage)
        {
            switch (logLevel)
            {
                case Log.DEBUG:
                    d(tag, new String(logMessage));
                    break;
                case Log.INFO:
                    i(tag, new String(logMessage));
                    break;
                case Log.ERROR:
                    e(tag, new String(logMessage));
                    break;
                case Log.WARN:
                    w(tag, new String(logMessage));
                    break;
                case Log.VERBOSE:
                    v(tag, new String(logMessage));
                    break;
                default:
                    v(tag, new String(logMessage));
            }
        }

        /**
         * The text is formatted here, once, and only with the arguments it is given; text given
         * without arguments is logged as it is, so a literal % in it stays.
         */
        private static void logToFile(int lvl, String tag, String str, Object... args) {

            String strTmp = args.length == 0 ? str : String.format(str,args);
            // Each entry must stay on one line of the file, whose lines end in \r\n, so every CRLF
            // pair becomes "&|"; a lone \n is left as it is.
            strTmp = strTmp.replace("\r\n", "&|");
            // The time stamp is taken here on the calling thread, so an entry carries the time of
            // the call, not the later time at which the log thread writes it.
            String strDate = getDateTimeStamp();

            // Write to the log
            synchronized (mLock) {
                // A null manager, before start or after onDestroy, drops the entry silently.
                if (mLogManager != null)
                    mLogManager.log(lvl, tag, strTmp, strDate);
            }
        }
    }

    /*
     ***************************************************************************************************
     *****************************************   INFO LOG   ********************************************
     ***************************************************************************************************
     */
      private static String getLevel(int iLevel) {
          // Three-letter level column for writeLogFile; Log.ASSERT and any unknown level fall into
          // VRB.
          switch (iLevel) {
              case Log.DEBUG:
                  return "DBG";
              case Log.INFO:
                  return "INF";
              case Log.WARN:
                  return "WRN";
              case Log.ERROR:
                  return "ERR";
              case Log.VERBOSE:
              default:
                  return "VRB";
          }
      }

    /*
     ***************************************************************************************************
     *****************************************   INTERNAL API   ****************************************
     ***************************************************************************************************
     */

    /**
     * Get a String with signed date and time to logging
     *
     * @return String with signed date and time
     */
    private static String getDateTimeStamp() {

        // A new SimpleDateFormat on each call, since that class is not thread-safe and callers
        // come from many threads. The pattern gives month-day, then hours, minutes, seconds and
        // milliseconds, with no year.
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

        return format.format(date);
    }


    /**
     * Get the name and the address of the paired Bluetooth companion
     *
     */
    private String getBluetoothInfo() {

        // Reads an address stored in a file of another package and returns the name and address of
        // the bonded device with that address. It returns null when that package or file is
        // missing, the read is short, Bluetooth is off or no bonded device matches.
        FileInputStream fis;

        try {

            fis = mContext.createPackageContext("com.alnolix.btpairing", 0).openFileInput("pairing_addr.txt");

            if (fis == null)
                return null;

        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // 17 characters is the length of an address in the colon-separated form getAddress
        // returns: six two-digit hex pairs and five colons. A read of any other length gives null.
        int nLen = 17;
        char[] input = new char[nLen];

        InputStreamReader isr = new InputStreamReader(fis);
        try {
            int nRes = isr.read(input);
            isr.close();
            if (nRes != nLen)
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String strBtAddress = new String(input);
        PclLog.d(TAG, String.format("strBtAddress=%s", strBtAddress));
        // With Bluetooth off the result is null even when the file holds an address. Matching is
        // exact string equality, so letter case must agree with what getAddress returns.
        if (mBtAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    PclLog.d(TAG, String.format("device=%s", device.getAddress()));
                    if (device.getAddress().equals(strBtAddress)) {
                        // The result is the device name, one space, then the address.
                        return String.format("%s %s", device.getName(), strBtAddress);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Convert a bitmap into a monochrome BMP file (white pixels set to 1, rows stored bottom-up)
     */
    static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        // getPixel is called once per pixel and the result buffer is sized from the header fields
        // computed below, so this runs in time proportional to width times height.
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // fullBytesPerRow is width / 8 rounded down (width * 4 / 32), and leftover pixels take one
        // more byte. Example: width 100 gives 12 full bytes and 4 leftover bits, so 13 bytes,
        // padded up to 16, so padding is 3.
        int fullBytesPerRow = width * 4 / 32;
        int remainingBits = width % 8;
        int bytesPerRow = (remainingBits != 0) ? fullBytesPerRow + 1 : fullBytesPerRow;
        int paddedBytesPerRow = bytesPerRow;

        // BMP rows are aligned on 4 bytes
        if (paddedBytesPerRow % 4 != 0)
            paddedBytesPerRow = (paddedBytesPerRow / 4 + 1) * 4;

        // For width 100 and height 50, imageSize is 16 * 50 = 800 bytes and fileSize adds the 62
        // header bytes, giving 862.
        int padding = paddedBytesPerRow - bytesPerRow;
        int imageSize = paddedBytesPerRow * height;
        int fileSize = imageSize + 62;

        // File size, width, height and image size are written, all four bytes little-endian,
        // into the shared static header.
        headbmp[2] = (byte) fileSize;
        headbmp[3] = (byte) (fileSize >> 8);
        headbmp[4] = (byte) (fileSize >> 16);
        headbmp[5] = (byte) (fileSize >> 24);
        headbmp[18] = (byte) width;
        headbmp[19] = (byte) (width >> 8);
        headbmp[20] = (byte) (width >> 16);
        headbmp[21] = (byte) (width >> 24);
        headbmp[22] = (byte) height;
        headbmp[23] = (byte) (height >> 8);
        headbmp[24] = (byte) (height >> 16);
        headbmp[25] = (byte) (height >> 24);
        headbmp[34] = (byte) imageSize;
        headbmp[35] = (byte) (imageSize >> 8);
        headbmp[36] = (byte) (imageSize >> 16);
        headbmp[37] = (byte) (imageSize >> 24);

        // One byte per pixel, 1 only for exactly opaque white (getPixel returns -1, that is ARGB
        // 0xFFFFFFFF); any other colour or a translucent white gives 0. Rows are taken from the
        // bottom up, the order in which the BMP data stores them.
        byte[] pixels = new byte[height * width];
        int pixelIndex = 0;
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                if (bitmap.getPixel(x, y) == -1)
                    pixels[pixelIndex] = 1;
                else
                    pixels[pixelIndex] = 0;
                pixelIndex++;
            }
        }

        // Copies the 62 header bytes after the size fields above have been written into headbmp.
        byte[] bmp = new byte[fileSize];
        for (int i = 0; i < 62; i++)
            bmp[i] = headbmp[i];

        // Each pass packs the next 8 pixels into one byte, first pixel in bit 7. After
        // fullBytesPerRow bytes, the leftover pixels of the row go into one more byte from bit 7
        // down, zero bytes then bring the row to its padded length, and the count restarts for the
        // next row.
        int outIndex = 0;
        int bytesInRow = 0;
        pixelIndex = 0;
        while (outIndex < imageSize) {
            int pos = outIndex + 62;
            bmp[pos] = (byte) (pixels[pixelIndex] << 7);
            bmp[pos] |= (byte) (pixels[pixelIndex + 1] << 6);
            bmp[pos] |= (byte) (pixels[pixelIndex + 2] << 5);
            bmp[pos] |= (byte) (pixels[pixelIndex + 3] << 4);
            bmp[pos] |= (byte) (pixels[pixelIndex + 4] << 3);
            bmp[pos] |= (byte) (pixels[pixelIndex + 5] << 2);
            bmp[pos] |= (byte) (pixels[pixelIndex + 6] << 1);
            bmp[pos] |= pixels[pixelIndex + 7];
            pixelIndex += 8;
            outIndex++;

            if (++bytesInRow == fullBytesPerRow) {
                if (remainingBits != 0) {
                    // For width 100, the 4 leftover pixels fill bits 7 to 4 of the 13th byte of
                    // the row, and bytes 14 to 16 are zero padding.
                    bmp[outIndex + 62] = 0;
                    for (int bit = 0; bit < remainingBits; bit++, pixelIndex++)
                        bmp[outIndex + 62] |= (byte) (pixels[pixelIndex] << 7 - bit);
                    outIndex++;
                }
                for (int p = 0; p < padding; p++) {
                    bmp[outIndex + 62] = 0;
                    outIndex++;
                }
                bytesInRow = 0;
            }
        }

        return bmp;
    }

    /**
     * Polls for an activated companion once a second until one appears or mWaitThreadStop is set,
     * then runs the same start sequence as start and sets state 3. It writes mIsIpTerminal of the
     * service, while its SSL flag is its own field.
     */
    public class WaitThread extends Thread {
        public boolean mIsSSL = false;
        public PclUtilities mPclUtil;
        public PclService mService;

        public WaitThread(PclService cxt, PclUtilities pclUtil) {
            mPclUtil = pclUtil;
            mService = cxt;
            // Clears the shared stop flag, so a thread created after an earlier stop can run.
            mWaitThreadStop = false;
        }

        public void run() {

            int type = 2;
            String rs232Portname = null;
            String activatedCompagnion;
            boolean isLLT = false;

            // An interrupt only cuts the sleep short; the loop ends when mWaitThreadStop is true
            // or a companion has been found.
            while (mWaitThreadStop == false) {
                PclLog.d(TAG, "Waiting for companion activation...");

                activatedCompagnion = mPclUtil.getActivatedCompanion();
                isLLT = ((activatedCompagnion != null) && (activatedCompagnion.equals("LLT")));

                // 3. Start BluetoothService with param
                if ((activatedCompagnion != null) && (!activatedCompagnion.isEmpty())) {

                    // 3.1 Get specific parameters for IP mode
                    String[] tab = activatedCompagnion.split("_");
                    // More than two '_'-separated parts marks an IP terminal, and a final '1' then
                    // selects SSL. Example: "A_B_1" splits into three parts, so IP with SSL, while
                    // "A_B" has two parts and is not IP.
                    if (tab.length > 2) {
                        mIsIpTerminal = true;
                        if (activatedCompagnion.endsWith("1")) {
                            mIsSSL = true;
                        }
                    } else
                        mIsIpTerminal = false;

                    // 3.2 Get specific parameters for RS232 mode
                    if (activatedCompagnion.startsWith("/dev/")) {
                        // With RS232 the format is /dev/ttyS0 57600 / N E
                        String sub = activatedCompagnion.split(" ")[0];
                        // Only the text before the first space is the port, for example
                        // "/dev/ttyS0 57600" gives "/dev/ttyS0"; in this serial case type stays 2.
                        rs232Portname = sub;
                        PclLog.d(TAG, "RS232 on " + rs232Portname);
                    } else {
                        PclLog.d(TAG, "Start BluetoothService with " + mPackageName + " " + mFileName);
                        // Every companion that does not start with /dev/, IP ones included, starts
                        // BluetoothService with the package name, file name and SSL settings taken
                        // in start.
                        Intent intStartService = new Intent(mService, BluetoothService.class);
                        if (mPackageName != null)
                            intStartService.putExtra("PACKAGE_NAME", mPackageName);
                        if (mFileName != null)
                            intStartService.putExtra("FILE_NAME", mFileName);

                        //Put the prefs related to the SSL and keystore
                        intStartService.putExtra("IS_SSL", mIsSSL);
                        intStartService.putExtra("SSL_KEYSTORE", sslKey);
                        intStartService.putExtra("SSL_TRUSTSTORE", sslTrust);

                        // Afterwards type becomes 0 when the third character is ':' (as in an
                        // address like 00:11:...) and 1 otherwise, for example 1 for "LLT"; a
                        // companion shorter than three characters makes charAt(2) throw.
                        startService(intStartService);

                        // 3.2 Get specific parameters for Bluetooth mode
                        type = (activatedCompagnion.charAt(2) == ':') ? 0 : 1;
                    }

                    // 3.3 Start PCL in C
                    if (!mIsIpTerminal) {
                        // Only non-IP links start the native link layer, with the log flag, the
                        // LLT flag, the type (0, 1 or 2) and the serial port or null.
                        PclLog.d(TAG, "Start StartPCLFromJNI");
                        StartPCLFromJNI(mLogEnabled, isLLT, type, rs232Portname);
                    }

                    PclLog.d(TAG, "Calling startServiceC IP:" + (mIsIpTerminal == true ? "YES" : "NO") + " SSL:" + (mIsSSL == false ? "NO" : "YES"));
                    // startServiceC runs for every link type, after StartPCLFromJNI where that
                    // applies; only then is the state set to 3, which opens the API methods.
                    startServiceC(mLogEnabled, mIsIpTerminal, mIsSSL);
                    mServiceRunning = 3; //Connection started

                    return;
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Android ID and the system services are read here once and kept in static fields for
        // the life of the process.
        mstrAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mContext = this;

        // The library must be loaded before any native method of this class is called; every later
        // native call depends on this step.
        NativeLibraryLoader.getInstance().loadLibrary(mContext, "pclapi");

        // Both receivers are unregistered in onDestroy; the battery receiver fills the cache read
        // by getBatteryInfo and the SSL receiver sets mSslIssueHappened.
        registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(sslInfoReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.SSL_NOTIFY"));
    }

    @Override
    public void onDestroy() {
        PclLog.d(TAG, "onDestroy(PclService)");

        // Stops the poller by setting its flag and interrupting it, which cuts its current
        // one-second sleep short.
        if (mWaitThread != null) {
            mWaitThreadStop = true;
            mWaitThread.interrupt();
        }

        if (mServiceStarted) {
            mServiceStarted = false;
            // True for states 2 and 3, whose bit 1 is set, so a connection that is starting or
            // started is torn down; states 1 and 0 skip it. State 1 during the teardown makes the
            // API methods refuse calls.
            if ((mServiceRunning & 2) != 0) {
                mServiceRunning = 1;
                stopServiceC();

                if (stopService(new Intent(this, BluetoothService.class))) {
                    PclLog.d(TAG, "Stop BluetoothService SUCCESS");
                } else {
                    PclLog.w(TAG, "Stop BluetoothService FAILURE");
                }

                if (!mIsIpTerminal) {
                    StopPCLFromJNI();
                }
                mServiceRunning = 0;
            }
        }

        unregisterReceiver(batteryInfoReceiver);
        unregisterReceiver(sslInfoReceiver);

        // The log manager is shut down last, so the teardown steps above can still log.
        synchronized (mLock) {
            if (mLogManager != null) {
                mLogManager.shutdown();
                mLogManager = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every bind also runs start, which acts only the first time, so binding alone can start
        // the connection.
        start(intent);

        return mBinder;
    }

    /**
     * Start the PCL
     *
     * When the option FOREGROUND is used a notification is displayed on the Android upper bar
     * (NB : Notification is a Android feature)
     */
    private void start(Intent intent) {

        // A test build refuses to start once the current time in milliseconds is past
        // BuildConfig.LimitTimeUsed; connectPcl makes the same check.
        if (BuildConfig.isTestVersion && BuildConfig.LimitTimeUsed < System.currentTimeMillis()) {
            PclLog.e(TAG, "PCL in Test Version: try to use after the deadline");
            return;
        }

        // Runs only while mServiceStarted is false. A null intent, as Android passes when it
        // restarts a sticky service, is ignored and leaves the service unstarted.
        if ((!mServiceStarted) && (intent != null)) {

            mServiceStarted = true;
            mServiceRunning = 2; //Service started

            //Added to enable the service running on foreground
            if (intent.getBooleanExtra("FOREGROUND", true)) {
                // Only above API level 26 (Build.VERSION_CODES.O), that is from 27 on, does the
                // FOREGROUND extra (default true) create a minimum-importance channel and go
                // foreground; on older versions the service stays in the background.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "PCL";
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "PCL",
                            NotificationManager.IMPORTANCE_MIN);
                    channel.setDescription("service running");

                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);

                    Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
                    notificationBuilder.setOngoing(true)
                            .setContentTitle("PCL")
                            .setContentText("service running")
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setTicker("PCL");

                    // The process id serves as the notification id; startForeground needs a
                    // non-zero id, and a process id is positive.
                    startForeground(android.os.Process.myPid(), notificationBuilder.build());
                }
            }

            // 1. Get Package and File name
            mPackageName = intent.getStringExtra("PACKAGE_NAME");
            mFileName = intent.getStringExtra("FILE_NAME");
            //Get the prefs related to the log activity
            mLogEnabled = intent.getBooleanExtra("ENABLE_LOG", true);
            sslKey = (SslObject) intent.getSerializableExtra("SSL_KEYSTORE");
            sslTrust = (SslObject) intent.getSerializableExtra("SSL_TRUSTSTORE");
            // Get the "LOGGER_*" extras
            String logPath = intent.getStringExtra("LOGGER_HOME_DIR");
            boolean logCat = intent.getBooleanExtra("LOGGER_LOGCAT", false);

            // The log manager is created before the companion lookup so the steps below can log; a
            // null LOGGER_HOME_DIR makes it use the app's external files directory.
            synchronized (mLock) {
               mLogManager = new LogManager(mLogEnabled, logPath, logCat);
            }

            // 2. Get an activated compagnion (if it exists)
            PclUtilities pclUtil = new PclUtilities(this, mPackageName, mFileName, mLogEnabled, logCat, logPath);
            String activatedCompagnion = pclUtil.getActivatedCompanion();
            // isLLT is true only for the exact companion string "LLT", and it reaches the native
            // side as the second StartPCLFromJNI argument.
            boolean isLLT = ((activatedCompagnion != null) && (activatedCompagnion.equals("LLT")));

            // 3. Start BluetoothService with param
            if ((activatedCompagnion != null) && (! activatedCompagnion.isEmpty())) {

                // A null or empty companion skips this branch and starts WaitThread instead; the
                // parsing here matches WaitThread.run, but the SSL flag is a local variable.
                String rs232Portname = null;
                boolean isSSL = false;
                int type = 2;

                // 3.1 Get specific parameters for IP mode
                String[] tab = activatedCompagnion.split("_");
                // Same rule as in WaitThread: more than two '_'-separated parts means IP, and a
                // trailing '1' means SSL.
                if (tab.length > 2) {
                    mIsIpTerminal = true;
                    if (activatedCompagnion.endsWith("1")) {
                        isSSL = true;
                    }
                } else
                    mIsIpTerminal = false;

                // 3.2 Get specific parameters for RS232 mode
                if (activatedCompagnion.startsWith("/dev/")) {
                    // With RS232 the format is /dev/ttyS0 57600 / N E
                    rs232Portname = (activatedCompagnion.split(" "))[0];
                    PclLog.d(TAG, "RS232 on " + rs232Portname);
                } else {
                    PclLog.d(TAG, "Start BluetoothService with " + mPackageName + " " + mFileName);
                    Intent intStartService = new Intent(this, BluetoothService.class);
                    if (mPackageName != null)
                        intStartService.putExtra("PACKAGE_NAME", mPackageName);
                    if (mFileName != null)
                        intStartService.putExtra("FILE_NAME", mFileName);

                    //Put the prefs related to the SSL and keystore
                    intStartService.putExtra("IS_SSL", isSSL);
                    intStartService.putExtra("SSL_KEYSTORE", sslKey);
                    intStartService.putExtra("SSL_TRUSTSTORE", sslTrust);

                    startService(intStartService);

                    // 3.2 Get specific parameters for Bluetooth mode
                    type = (activatedCompagnion.charAt(2) == ':') ? 0 : 1;
                }

                // 3.3 Start PCL in C
                if (!mIsIpTerminal) {
                    StartPCLFromJNI(mLogEnabled, isLLT, type, rs232Portname);
                }

                PclLog.d(TAG, "Calling startServiceC IP:" + (mIsIpTerminal == true ? "YES" : "NO") + " SSL:" + (isSSL == false ? "NO" : "YES"));
                startServiceC(mLogEnabled, mIsIpTerminal, isSSL);
                mServiceRunning = 3; //Connection started
            }
            else
            {
                // 3.3 Pre-conditions to start PCL in C are not ok. Start a thread to wait it is ok.
                mWaitThread = new WaitThread(this, pclUtil);
                // State stays 2 until the thread finds a companion and sets 3, so API methods
                // return false in the meantime.
                mWaitThread.start();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // super.onStartCommand keeps the platform's default restart behaviour for this service.
        start(intent);
        return super.onStartCommand(intent, flags, startId);
    }


    // ************************************************************************************************
    // ******************************************   CALLBACK   ****************************************
    // ************************************************************************************************

    public void notifyConnection(boolean isConnected) {

        // Broadcasts STATE_CHANGED with state CONNECTED or DISCONNECTED; it does not change
        // mServiceRunning.
        Intent intent = new Intent();
        intent.setAction("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        String str = isConnected ? "CONNECTED" : "DISCONNECTED";
        intent.putExtra("state", str);
        mContext.sendBroadcast(intent);

    }

    public int shouldFeedPaper(int lines) {
        PclLog.d(TAG, String.format("shouldFeedPaper %d", lines));

        int result = 1;
        // The lock is taken before posting, so the handler, which needs the same lock to store its
        // answer, cannot notify before wait has released it. The wait ends on notify or after 5000
        // ms, and mHandlerResult keeps the preset 1 if nothing answered.
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FEED_PAPER, lines, 0));

            PclLog.d(TAG, "shouldFeedPaper Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                // An interrupt leaves result at its starting value 1.
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldFeedPaper returned %d", result));
        return result;
    }

    public int shouldStartReceipt(byte rcpt_type) {
        PclLog.d(TAG, String.format("shouldStartReceipt %d", rcpt_type));

        int result = 1;
        // Same handshake as shouldFeedPaper; rcpt_type travels in arg1, and the answer is the
        // callback's own return value, or 1 on timeout or with no callback.
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECEIPT, rcpt_type, 0));

            PclLog.d(TAG, "shouldStartReceipt Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldStartReceipt returned %d", result));
        return result;
    }

    public int shouldEndReceipt() {
        PclLog.d(TAG, "shouldEndReceipt");

        int result = 1;
        // Same handshake as shouldFeedPaper; the answer is the callback's return value, or 1 on
        // timeout or with no callback.
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_END_RECEIPT));

            PclLog.d(TAG, "shouldEndReceipt Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldEndReceipt returned %d", result));
        return result;
    }

    public int shouldCutPaper() {
        PclLog.d(TAG, "shouldCutPaper");
        int result = 1;
        // Same handshake as shouldFeedPaper; 0 means a callback was called, 1 means none was
        // registered or the handler did not answer within 5000 ms.
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CUT_PAPER));

            PclLog.d(TAG, "shouldCutPaper Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldCutPaper returned %d", result));
        return result;
    }

    public void barcodeEvent(byte[] b) {
        // Broadcasts the raw barcode bytes with no symbology extra; only the log line decodes
        // them, with the default charset.
        PclLog.d(TAG, String.format("barcodeEvent %s", new String(b)));
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BARCODE, b);
        intent.setAction(ACTION_BARCODE_EVENT);
        // Broadcast the BARCODE EVENT INTENT
        mContext.sendBroadcast(intent);
    }

    public void barcodeEventExt(byte[] b, byte[] s) {
        // The symbology code bytes become a Symbologies int through UDSIToSymbology, for example
        // "D1" gives the QR code value and an unknown code the Unknown value.
        int symbology = UDSIToSymbology(new String(s));
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BARCODE, b);
        intent.putExtra(EXTRA_BARCODE_SYMBOLOGY, symbology);
        intent.setAction(ACTION_BARCODE_EVENT);
        // Broadcast the BARCODE EVENT INTENT
        mContext.sendBroadcast(intent);
    }

    public void barcodeEventClose() {
        PclLog.d(TAG, "barcodeEventClose");
        Intent intent = new Intent();
        intent.setAction(ACTION_BARCODE_CLOSED);
        // Broadcast the BARCODE CLOSED INTENT
        mContext.sendBroadcast(intent);
    }

    public int shouldPrintImage(int width, int height, byte[] bitmap, byte justification) {
        PclLog.d(TAG, String.format("shouldPrintImage width=%d height=%d image.length=%d", width, height, bitmap.length));
        int result = 1;
        // The input holds one bit per pixel, most significant bit first, with each row padded to a
        // whole byte; the output holds one ALPHA_8 byte per pixel, 255 for a set bit and 0
        // otherwise.
        int size = width * height;
        int padding = 0;
        byte[] argb = new byte[width * height];
        int j = 0;

        // Example: width 10 leaves 6 pad bits per row, so each source row is 16 bits long.
        if ((width % 8) != 0)
            padding = 8 - (width % 8);

        PclLog.d(TAG, String.format("shouldPrintImage size=%d padding=%d", size, padding));
        for (int i = 0, index = 0; i < size; ++i, ++index) {

            // j counts the position in the padded source row. Positions past width are skipped by
            // undoing the ++i while index still advances, and at width + padding j restarts at 0.
            // For width 10, bits 11 to 16 of each row are skipped.
            if (padding != 0) {
                j++;

                if (j > width) {
                    if (j == width + padding)
                        j = 0;
                    i -= 1;
                    continue;
                }
            }

            int indexInByteArray = index / 8;
            int bitIndexInByte = index % 8;
            // Bits beyond the supplied array read as 0, so a short array leaves the lower part of
            // the image empty.
            if (indexInByteArray < bitmap.length)
                argb[i] = (byte) ((bitmap[indexInByteArray] & (128 >> bitIndexInByte)) == 0 ? 0 : 255);
            else
                argb[i] = 0;
        }

        // ALPHA_8 stores one byte per pixel, so argb, width * height bytes long, fills the bitmap
        // exactly.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(argb));

        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            // The justification goes in arg1 and the bitmap in obj; the wait is the same as in
            // shouldFeedPaper.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_IMAGE, justification, 0, bmp));
            PclLog.d(TAG, "shouldPrintImage Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldPrintImage returned %d", result));
        return result;
    }

    public int shouldPrintText(byte[] text, byte font, byte justification, char mode, byte bold, byte charset) {
        PclLog.d(TAG, String.format("shouldPrintText charset=%d", charset));
        int result = 1;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            // The text bytes are not decoded here; the handler chooses the charset from the
            // charset code.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_TEXT, new TextObject(text, font, justification, mode, bold, charset)));

            PclLog.d(TAG, "shouldPrintText Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        PclLog.d(TAG, String.format("shouldPrintText returned %d", result));
        return result;
    }

    // ************************************************************************************************
    // ***************************************   IPCLSERVICE   ****************************************
    // ************************************************************************************************

    public int addDynamicBridge(int BridgeId, int exchangeTimeout) {

        // -101 reports that the connection is not in state 3; any other result comes from the
        // native call.
        if (mServiceRunning != 3) {
            return -101;
        }
        PclLog.d(TAG, "Java:addDynamicBridge");
        return AddDynamicBridge(BridgeId, exchangeTimeout);
    }

    public int addDynamicBridgeLocal(int BridgeId, int exchangeTimeout) {

        if (mServiceRunning != 3) {
            return -101;
        }
        PclLog.d(TAG, "Java:addDynamicBridgeLocal");
        return AddDynamicBridgeLocal(BridgeId, exchangeTimeout);
    }

    public boolean bcrDisableSymbologies(int[] symbologies, int symbologiesLen, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        // Unlike bcrEnableSymbologies, no length check or all-symbologies expansion is done before
        // the native call.
        return bcrDisableSymbologiesC(symbologies, symbologiesLen, status);
    }

    public boolean bcrEnableSymbologies(int[] symbologies, int symbologiesLen, byte[] status) {

        if (mServiceRunning != 3) {
            return false;
        }

        // A zero or negative length is refused before native code is reached.
        if (symbologiesLen <= 0)
        {
            return false;
        }

        for (int i = 0; i < symbologiesLen; i++)
        {
            // One AllSymbologies entry anywhere replaces the whole list by every value with
            // toInt() above 0 declared before ICBarCode_MaxIndex. The new array is sized by
            // supportedSymbologiesCount(), which must cover that many values.
            if (symbologies[i] == Symbologies.ICBarCode_AllSymbologies.toInt())
            {
                int count = Symbologies.supportedSymbologiesCount();
                int newLen = 0;
                int[] newSymbologies = new int[count];
                for (Symbologies symb : Symbologies.values())
                {
                    if (symb.toInt() > 0 && symb.compareTo(Symbologies.ICBarCode_MaxIndex) < 0)
                    {
                        newSymbologies[newLen] = symb.toInt();
                        newLen++;
                    }
                }

                return bcrEnableSymbologiesC(newSymbologies, newLen, status);
            }
        }

        return bcrEnableSymbologiesC(symbologies, symbologiesLen, status);
    }

    public boolean bcrEnableTrigger(int enable, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrEnableTriggerC(enable, status);
    }

    public boolean bcrGetFirmwareVersion(byte[] version) {
        if (mServiceRunning != 3) {
            return false;
        }
        // The whole array length is passed to the native call as the limit for the version text.
        return getFirmwareVersionC(version, version.length);
    }

    public boolean bcrGetSettingsVersion(byte[] version) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrGetSettingsVersionC(version, version.length);
    }

    public boolean bcrSetBeep(int loopCount, int beepTone, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetBeepC(loopCount, beepTone, status);
    }

    public boolean bcrSetGoodScanBeep(int beepTone, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetGoodScanBeepC(beepTone, status);
    }

    public boolean bcrSetImagerMode(int mode, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetImagerModeC(mode, status);
    }

    public boolean bcrSetLightingMode(int mode, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetLightingModeC(mode, status);
    }

    public boolean bcrSetNonVolatileMode(int mode, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetNonVolatileModeC(mode, status);
    }

    public boolean bcrSetReaderMode(int mode, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetReaderModeC(mode, status);
    }

    public boolean bcrSetSettingsVersion(byte[] version, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSetSettingsVersionC(version, status);
    }

    public boolean bcrSoftReset(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrSoftResetC(status);
    }

    public boolean bcrStartScan(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrStartScanC(status);
    }

    public boolean bcrStopScan(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return bcrStopScanC(status);
    }

    public String bcrSymbologyToText(int symbologyValue) {
        Symbologies symbology;
        // Maps a numeric symbology value to the name of its Symbologies constant; values with no
        // case, such as 14 or 18, give the name of ICBarCode_Unknown.
        switch(symbologyValue){
            case 1 : symbology = Symbologies.ICBarCode_EAN13; break;
            case 2 : symbology = Symbologies.ICBarCode_EAN8; break;
            case 3 : symbology = Symbologies.ICBarCode_UPCA; break;
            case 4 : symbology = Symbologies.ICBarCode_UPCE; break;
            case 5 : symbology = Symbologies.ICBarCode_EAN13_2; break;
            case 6 : symbology = Symbologies.ICBarCode_EAN8_2; break;
            case 7 : symbology = Symbologies.ICBarCode_UPCA_2; break;
            case 8 : symbology = Symbologies.ICBarCode_UPCE_2; break;
            case 9 : symbology = Symbologies.ICBarCode_EAN13_5; break;
            case 10 : symbology = Symbologies.ICBarCode_EAN8_5; break;
            case 11 : symbology = Symbologies.ICBarCode_UPCA_5; break;
            case 12 : symbology = Symbologies.ICBarCode_UPCE_5; break;
            case 13 : symbology = Symbologies.ICBarCode_Code39; break;
            case 15 : symbology = Symbologies.ICBarCode_Interleaved2of5; break;
            case 16 : symbology = Symbologies.ICBarCode_Standard2of5; break;
            case 17 : symbology = Symbologies.ICBarCode_Matrix2of5; break;
            case 19 : symbology = Symbologies.ICBarCode_CodaBar; break;
            case 21 : symbology = Symbologies.ICBarCode_MSI; break;
            case 22 : symbology = Symbologies.ICBarCode_Plessey; break;
            case 23 : symbology = Symbologies.ICBarCode_Code128; break;
            case 25 : symbology = Symbologies.ICBarCode_93; break;
            case 26 : symbology = Symbologies.ICBarCode_11; break;
            case 27 : symbology = Symbologies.ICBarCode_Telepen; break;
            case 29 : symbology = Symbologies.ICBarCode_Code39_ItalianCPI; break;
            case 30 : symbology = Symbologies.ICBarCode_CodaBlockA; break;
            case 31 : symbology = Symbologies.ICBarCode_CodaBlockF; break;
            case 33 : symbology = Symbologies.ICBarCode_PDF417; break;
            case 34 : symbology = Symbologies.ICBarCode_GS1_128; break;
            case 35 : symbology = Symbologies.ICBarCode_ISBT128; break;
            case 36 : symbology = Symbologies.ICBarCode_MicroPDF; break;
            case 37 : symbology = Symbologies.ICBarCode_GS1_DataBarOmni; break;
            case 38 : symbology = Symbologies.ICBarCode_GS1_DataBarLimited; break;
            case 39 : symbology = Symbologies.ICBarCode_GS1_DataBarExpanded; break;
            case 40 : symbology = Symbologies.ICBarCode_DataMatrix; break;
            case 41 : symbology = Symbologies.ICBarCode_QRCode; break;
            case 42 : symbology = Symbologies.ICBarCode_Maxicode; break;
            case 43 : symbology = Symbologies.ICBarCode_UPCE1; break;
            case 74 : symbology = Symbologies.ICBarCode_Aztec; break;
            default : symbology = Symbologies.ICBarCode_Unknown; break;
        }
        return symbology.toString();
    }

    private int UDSIToSymbology(String udsiSymbology)
    {
        Symbologies symbology;
        // A null or unlisted code gives ICBarCode_Unknown. Matching is exact and case-sensitive,
        // so "d0" is unknown while "D0" gives DataMatrix.
        if(udsiSymbology != null) {
            if (udsiSymbology.equals("F")) {
                symbology = Symbologies.ICBarCode_EAN13;
            } else if (udsiSymbology.equals("FF")) {
                symbology = Symbologies.ICBarCode_EAN8;
            } else if (udsiSymbology.equals("A0")) {
                symbology = Symbologies.ICBarCode_UPCA;
            } else if (udsiSymbology.equals("E0")) {
                symbology = Symbologies.ICBarCode_UPCE;
            } else if (udsiSymbology.equals("B1")) {
                symbology = Symbologies.ICBarCode_Code39;
            } else if (udsiSymbology.equals("B2")) {
                symbology = Symbologies.ICBarCode_Interleaved2of5;
            } else if (udsiSymbology.equals("B5")) {
                symbology = Symbologies.ICBarCode_Standard2of5;
            } else if (udsiSymbology.equals("B4")) {
                symbology = Symbologies.ICBarCode_Matrix2of5;
            } else if (udsiSymbology.equals("B7")) {
                symbology = Symbologies.ICBarCode_CodaBar;
            } else if (udsiSymbology.equals("B8")) {
                symbology = Symbologies.ICBarCode_MSI;
            } else if (udsiSymbology.equals("C2")) {
                symbology = Symbologies.ICBarCode_Plessey;
            } else if (udsiSymbology.equals("B3")) {
                symbology = Symbologies.ICBarCode_Code128;
            } else if (udsiSymbology.equals("B6")) {
                symbology = Symbologies.ICBarCode_93;
            } else if (udsiSymbology.equals("C1")) {
                symbology = Symbologies.ICBarCode_11;
            } else if (udsiSymbology.equals("C6")) {
                symbology = Symbologies.ICBarCode_Telepen;
            } else if (udsiSymbology.equals("K0")) {
                symbology = Symbologies.ICBarCode_CodaBlockA;
            } else if (udsiSymbology.equals("K1")) {
                symbology = Symbologies.ICBarCode_CodaBlockF;
            } else if (udsiSymbology.equals("C7")) {
                symbology = Symbologies.ICBarCode_PDF417;
            } else if (udsiSymbology.equals("C8")) {
                symbology = Symbologies.ICBarCode_MicroPDF;
            } else if (udsiSymbology.equals("D3")) {
                symbology = Symbologies.ICBarCode_Aztec;
            } else if (udsiSymbology.equals("C9")) {
                symbology = Symbologies.ICBarCode_GS1_128;
            } else if (udsiSymbology.equals("C5")) {
                symbology = Symbologies.ICBarCode_GS1_DataBarExpanded;
            } else if (udsiSymbology.equals("C4")) {
                symbology = Symbologies.ICBarCode_GS1_DataBarLimited;
            } else if (udsiSymbology.equals("C3")) {
                symbology = Symbologies.ICBarCode_GS1_DataBarOmni;
            } else if (udsiSymbology.equals("D0")) {
                symbology = Symbologies.ICBarCode_DataMatrix;
            } else if (udsiSymbology.equals("D1")) {
                symbology = Symbologies.ICBarCode_QRCode;
            } else if (udsiSymbology.equals("D2")) {
                symbology = Symbologies.ICBarCode_Maxicode;
            } else {
                symbology = Symbologies.ICBarCode_Unknown;
            }
        } else {
            symbology = Symbologies.ICBarCode_Unknown;
        }

        return symbology.toInt();
    }

    public boolean closeBarcode(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:closeBarcode");
        return closeBarcodeC(status);
    }
    public boolean closePrinter(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:closePrinter");
        return closePrinterC(status);
    }

    public boolean connectPcl() {
        PclLog.d(TAG, "connectPcl: state " + mServiceRunning);

        if (BuildConfig.isTestVersion && BuildConfig.LimitTimeUsed < System.currentTimeMillis()) {
            PclLog.e(TAG, "PCL in Test Version: try to use after the deadline");
            return false;
        }

        // Only a started service in state 0 can connect; while starting (2), stopping (1) or
        // connected (3) the call returns false.
        if ((!mServiceStarted) || (mServiceRunning != 0)) {
            return false;
        }

        mServiceRunning = 2;

        boolean isLLT = false;
        String strPclUtilTmpLogDirectory = null, activatedCompagnion;
        boolean isLogcat = false;

        // Reuses the log path and logcat setting of the current manager, read under mLock; with no
        // manager they stay null and false.
        synchronized (mLock) {
            if (mLogManager != null) {
                isLogcat = mLogManager.getLogcat();
                strPclUtilTmpLogDirectory = mLogManager.getPath();
            }
        }

        // 2. Get an activated compagnion (if it exists)
        PclUtilities pclUtil = new PclUtilities(this, mPackageName, mFileName, mLogEnabled, isLogcat, strPclUtilTmpLogDirectory);
        activatedCompagnion = pclUtil.getActivatedCompanion();
        isLLT = ((activatedCompagnion != null) && (activatedCompagnion.equals("LLT")));

        // 3. Start BluetoothService with param
        if ((activatedCompagnion != null) && (! activatedCompagnion.isEmpty())) {

            // Same parsing and start sequence as start. With no companion, WaitThread takes over
            // and the method still returns true while the state stays 2.
            String rs232Portname = null;
            boolean isSSL = false;
            int type = 2;

            // 3.1 Get specific parameters for IP mode
            String[] tab = activatedCompagnion.split("_");
            if (tab.length > 2) {
                mIsIpTerminal = true;
                if (activatedCompagnion.endsWith("1")) {
                    isSSL = true;
                }
            } else
                mIsIpTerminal = false;

            // 3.2 Get specific parameters for RS232 mode
            if (activatedCompagnion.startsWith("/dev/")) {
                // With RS232 the format is /dev/ttyS0 57600 / N E
                rs232Portname = (activatedCompagnion.split(" "))[0];
                PclLog.d(TAG, "RS232 on " + rs232Portname);
            } else {
                PclLog.d(TAG, "Start BluetoothService with " + mPackageName + " " + mFileName);
                Intent intStartService = new Intent(this, BluetoothService.class);
                if (mPackageName != null)
                    intStartService.putExtra("PACKAGE_NAME", mPackageName);
                if (mFileName != null)
                    intStartService.putExtra("FILE_NAME", mFileName);

                //Put the prefs related to the SSL and keystore
                intStartService.putExtra("IS_SSL", isSSL);
                intStartService.putExtra("SSL_KEYSTORE", sslKey);
                intStartService.putExtra("SSL_TRUSTSTORE", sslTrust);

                startService(intStartService);

                // 3.2 Get specific parameters for Bluetooth mode
                type = (activatedCompagnion.charAt(2) == ':') ? 0 : 1;
            }

            // 3.3 Start PCL in C
            if (!mIsIpTerminal) {
                StartPCLFromJNI(mLogEnabled, isLLT, type, rs232Portname);
            }

            PclLog.d(TAG, "Calling startServiceC IP:" + (mIsIpTerminal == true ? "YES" : "NO") + " SSL:" + (isSSL == false ? "NO" : "YES"));
            startServiceC(mLogEnabled, mIsIpTerminal, isSSL);
            mServiceRunning = 3; //Connection started
        }
        else
        {
            // 3.3 Pre-conditions to start PCL in C are not ok. Start a thread to wait it is ok.
            mWaitThread = new WaitThread(this, pclUtil);
            mWaitThread.start();
        }

        return true;
    }

    public boolean disconnectPcl() {
        PclLog.d(TAG, "disconnectPcl: state " + mServiceRunning);
        // Only state 3 can disconnect; while WaitThread is still polling in state 2 this returns
        // false and the thread keeps running.
        if ((!mServiceStarted) || (mServiceRunning != 3)) {
            return false;
        }

        // State 1 first, so API methods fail while the parts stop; stopServiceC runs before the
        // native link layer and BluetoothService are stopped.
        mServiceRunning = 1;
        stopServiceC();

        if (!mIsIpTerminal) {
           StopPCLFromJNI();
        }

        if (stopService(new Intent(this, BluetoothService.class))) {
            PclLog.d(TAG, "Stop BluetoothService SUCCESS");
        } else {
            PclLog.w(TAG, "Stop BluetoothService FAILURE");
        }

        if (mWaitThread != null) {
            mWaitThreadStop = true;
            mWaitThread.interrupt();
        }

        mServiceRunning = 0;
        return true;
    }

    public boolean doTmsCancel(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:doTmsCancel");
        return doTmsCancelC(status);
    }

    public boolean doTmsInstall(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:doTmsInstall");
        return doTmsInstallC(status);
    }

    public boolean doTransaction(TransactionIn pTIn, TransactionOut pTOut) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:doTransaction");

        ByteBuffer bbIn;
        // The fields are written back to back in this exact order into an array of
        // pTIn.getLength() bytes, the layout the native call receives. If their sizes add up to
        // more, put throws BufferOverflowException; if fewer, the tail stays zero.
        byte[] pTIn_byteA = new byte[pTIn.getLength()];
        bbIn = ByteBuffer.wrap(pTIn_byteA);
        bbIn.put(pTIn.cAmount);
        bbIn.put(pTIn.cCurrencyCode);
        bbIn.put(pTIn.cAmount2);
        bbIn.put(pTIn.cCurrencyCode2);
        bbIn.put(pTIn.cOperation);
        bbIn.put(pTIn.cTenderType);
        bbIn.put(pTIn.cReaderType);
        bbIn.put(pTIn.cCustomerPresent);
        bbIn.put(pTIn.cTermNum);
        bbIn.put(pTIn.cCashNum);
        bbIn.put(pTIn.cTrnsNum);
        bbIn.put(pTIn.cPan);
        bbIn.put(pTIn.cCryptoVAD);
        bbIn.put(pTIn.cDateInitValidite);
        bbIn.put(pTIn.cDateFinValidite);
        bbIn.put(pTIn.cIso2);
        bbIn.put(pTIn.cAutoType);
        bbIn.put(pTIn.cNumContexte);
        bbIn.put(pTIn.cNumAuto);
        bbIn.put(pTIn.cCtrlCheque);
        bbIn.put(pTIn.cIdentCheque);
        bbIn.put(pTIn.cCmc7);
        bbIn.put(pTIn.cUserData1);
        bbIn.put(pTIn.cUserData2);
        bbIn.put(pTIn.cOption);
        bbIn.put(pTIn.cTutorialMode);
        bbIn.put(pTIn.cNumTicket);
        bbIn.put(pTIn.cNumDossier);
        bbIn.put(pTIn.cTypeFacture);
        bbIn.put(pTIn.FFU);
        ((Buffer) bbIn).rewind();

        ByteBuffer bbOut;
        byte[] pTOut_byteA = new byte[pTOut.getLength()];
        // After the native call fills pTOut_byteA, reading bbOut from position 0 in field order
        // copies each slice into the matching TransactionOut array; their lengths must add up to
        // at most getLength().
        bbOut = ByteBuffer.wrap(pTOut_byteA);

        // The output fields are copied back even when the native call returns false.
        boolean bRet = doTransactionC(pTIn_byteA, pTOut_byteA);

        bbOut.get(pTOut.cAmount);
        bbOut.get(pTOut.cCurrencyCode);
        bbOut.get(pTOut.cAmount2);
        bbOut.get(pTOut.cCurrencyCode2);
        bbOut.get(pTOut.cReponseCode);
        bbOut.get(pTOut.cC3Error);
        bbOut.get(pTOut.cTicketAvailable);
        bbOut.get(pTOut.cPan);
        bbOut.get(pTOut.cNumAuto);
        bbOut.get(pTOut.cSignatureDemande);
        bbOut.get(pTOut.cNumTerm);
        bbOut.get(pTOut.cTypeMedia);
        bbOut.get(pTOut.cIso2);
        bbOut.get(pTOut.cCmc7);
        bbOut.get(pTOut.cCardType);
        bbOut.get(pTOut.cSSCarte);
        bbOut.get(pTOut.cTimeLoc);
        bbOut.get(pTOut.cCardEndValidityDate);
        bbOut.get(pTOut.cCodeService);
        bbOut.get(pTOut.cTypeForcage);
        bbOut.get(pTOut.cTenderIdent);
        bbOut.get(pTOut.cCertificateVA);
        bbOut.get(pTOut.cDateTrns);
        bbOut.get(pTOut.cHeureTrns);
        bbOut.get(pTOut.cPisteK);
        bbOut.get(pTOut.cDepassPuce);
        bbOut.get(pTOut.cIncidentCam);
        bbOut.get(pTOut.cCondSaisie);
        bbOut.get(pTOut.cOptionChoisie);
        bbOut.get(pTOut.cOptionLibelle);
        bbOut.get(pTOut.cNumContexte);
        bbOut.get(pTOut.cCodeRejet);
        bbOut.get(pTOut.cCAI_Emetteur);
        bbOut.get(pTOut.cCAI_Auto);
        bbOut.get(pTOut.cTrnsNum);
        bbOut.get(pTOut.cNumFile);
        bbOut.get(pTOut.cUserData1);
        bbOut.get(pTOut.cUserData2);
        bbOut.get(pTOut.cNumDossier);
        bbOut.get(pTOut.cTypeFacture);
        bbOut.get(pTOut.cAxis);
        bbOut.get(pTOut.cNumFileV5);
        bbOut.get(pTOut.FFU);

        return bRet;
    }

    public boolean doTransactionEx(TransactionIn pTIn, TransactionOut pTOut,
                                   int nDeferred, byte[] pDeferredData, long nDeferredDataLen,
                                   byte[] pDeferredData2, long[] nDeferredData2Len) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:doTransactionEx");

        // These checks come after the state check, so when not connected the method returns false
        // even with null buffers.
        if(pDeferredData2 == null) {
            throw new IllegalArgumentException("outBuffer is null");
        }

        if(nDeferredData2Len == null) {
            throw new IllegalArgumentException("outBufferSize is null");
        }

        ByteBuffer bbIn;
        byte[] pTIn_byteA = new byte[pTIn.getLength()];
        bbIn = ByteBuffer.wrap(pTIn_byteA);
        bbIn.put(pTIn.cAmount);
        bbIn.put(pTIn.cCurrencyCode);
        bbIn.put(pTIn.cAmount2);
        bbIn.put(pTIn.cCurrencyCode2);
        bbIn.put(pTIn.cOperation);
        bbIn.put(pTIn.cTenderType);
        bbIn.put(pTIn.cReaderType);
        bbIn.put(pTIn.cCustomerPresent);
        bbIn.put(pTIn.cTermNum);
        bbIn.put(pTIn.cCashNum);
        bbIn.put(pTIn.cTrnsNum);
        bbIn.put(pTIn.cPan);
        bbIn.put(pTIn.cCryptoVAD);
        bbIn.put(pTIn.cDateInitValidite);
        bbIn.put(pTIn.cDateFinValidite);
        bbIn.put(pTIn.cIso2);
        bbIn.put(pTIn.cAutoType);
        bbIn.put(pTIn.cNumContexte);
        bbIn.put(pTIn.cNumAuto);
        bbIn.put(pTIn.cCtrlCheque);
        bbIn.put(pTIn.cIdentCheque);
        bbIn.put(pTIn.cCmc7);
        bbIn.put(pTIn.cUserData1);
        bbIn.put(pTIn.cUserData2);
        bbIn.put(pTIn.cOption);
        bbIn.put(pTIn.cTutorialMode);
        bbIn.put(pTIn.cNumTicket);
        bbIn.put(pTIn.cNumDossier);
        bbIn.put(pTIn.cTypeFacture);
        bbIn.put(pTIn.FFU);
        ((Buffer) bbIn).rewind();

        ByteBuffer bbOut;
        byte[] pTOut_byteA = new byte[pTOut.getLength()];
        bbOut = ByteBuffer.wrap(pTOut_byteA);

        // The in and out layouts are the same as in doTransaction; the deferred buffers and
        // lengths go to the native call as given.
        boolean bRet = doTransactionExC(pTIn_byteA, pTOut_byteA, nDeferred, pDeferredData, nDeferredDataLen, pDeferredData2, nDeferredData2Len);

        bbOut.get(pTOut.cAmount);
        bbOut.get(pTOut.cCurrencyCode);
        bbOut.get(pTOut.cAmount2);
        bbOut.get(pTOut.cCurrencyCode2);
        bbOut.get(pTOut.cReponseCode);
        bbOut.get(pTOut.cC3Error);
        bbOut.get(pTOut.cTicketAvailable);
        bbOut.get(pTOut.cPan);
        bbOut.get(pTOut.cNumAuto);
        bbOut.get(pTOut.cSignatureDemande);
        bbOut.get(pTOut.cNumTerm);
        bbOut.get(pTOut.cTypeMedia);
        bbOut.get(pTOut.cIso2);
        bbOut.get(pTOut.cCmc7);
        bbOut.get(pTOut.cCardType);
        bbOut.get(pTOut.cSSCarte);
        bbOut.get(pTOut.cTimeLoc);
        bbOut.get(pTOut.cCardEndValidityDate);
        bbOut.get(pTOut.cCodeService);
        bbOut.get(pTOut.cTypeForcage);
        bbOut.get(pTOut.cTenderIdent);
        bbOut.get(pTOut.cCertificateVA);
        bbOut.get(pTOut.cDateTrns);
        bbOut.get(pTOut.cHeureTrns);
        bbOut.get(pTOut.cPisteK);
        bbOut.get(pTOut.cDepassPuce);
        bbOut.get(pTOut.cIncidentCam);
        bbOut.get(pTOut.cCondSaisie);
        bbOut.get(pTOut.cOptionChoisie);
        bbOut.get(pTOut.cOptionLibelle);
        bbOut.get(pTOut.cNumContexte);
        bbOut.get(pTOut.cCodeRejet);
        bbOut.get(pTOut.cCAI_Emetteur);
        bbOut.get(pTOut.cCAI_Auto);
        bbOut.get(pTOut.cTrnsNum);
        bbOut.get(pTOut.cNumFile);
        bbOut.get(pTOut.cUserData1);
        bbOut.get(pTOut.cUserData2);
        bbOut.get(pTOut.cNumDossier);
        bbOut.get(pTOut.cTypeFacture);
        bbOut.get(pTOut.cAxis);
        bbOut.get(pTOut.cNumFileV5);
        bbOut.get(pTOut.FFU);

        return bRet;
    }

    public boolean doUpdate(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:doUpdate");
        return doUpdateC(status);
    }

    public void enableDebugLog(boolean enable) {

        //If the logging has been enabled or disabled
        if (mLogEnabled != enable) {

            // Manager first, then native, then mLogEnabled. When logging is turned on, PclLog
            // still drops entries until the flag is set; when it is turned off, entries reach a
            // manager that no longer queues them.
            synchronized (mLock) {
                if (mLogManager != null)
                    mLogManager.setLog(enable);
            }

            // Set the log flag
            enableLogC(enable);

            mLogEnabled = enable;
        }
    }

    public boolean encodeConnectRequest(int requestType, byte[] data, byte[] extraData, int value, int extraValue, byte[] request, int[] requestLength) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:encodeConnectRequest");
        return encodeConnectRequestC(requestType, data, extraData, value, extraValue, request, requestLength);
    }

    public native boolean encodeConnectRequestC(int requestType, byte[] data, byte[] extraData, int value, int extraValue, byte[] request, int[] requestLength);

    public boolean flushMessages() {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:flushMessages");
        return flushMessagesC();
    }

    public String getAddonVersion() {
        return ADDON_VERSION;
    }


    public int[] getBatteryInfo() {
        // Order: health, level, plugged, scale, status, temperature, voltage. Level over scale
        // gives the charge, for example 45 of 100; all are 0 before the first broadcast.
        return new int[]
                {mBatteryHealth,
                        mBatteryLevel,
                        mBatteryPlugged,
                        mBatteryScale,
                        mBatteryStatus,
                        mBatteryTemperature,
                        mBatteryVoltage};
    }

    public boolean getBatteryLevel(int[] level) {
        if (mServiceRunning != 3) {
            return false;
        }

        return getBatteryLevelC(level);
    }

    public byte[] getConnectionStatus(int type) {
        int j, k;
        // Byte 0 is 1 when the link is up and bytes 1 to 6 hold the MAC address; types other than
        // 0, 1 and 3 return seven zeros.
        byte connectionStatus[] = new byte[7];

        for (k = 0; k < 7; k++)
            connectionStatus[k] = 0;

        PclLog.d(TAG, String.format("getConnectionStatus type=%d", type));
        switch (type) {
            case 0: //WIFI
                if (NetworkUtils.isWifiConnected(mContext)) {
                    PclLog.d(TAG, "getConnectionStatus WIFI CONNECTED");
                    connectionStatus[0] = 1;
                } else {
                    PclLog.d(TAG, "getConnectionStatus WIFI NOT CONNECTED");
                    connectionStatus[0] = 0;
                }
                if (mWifiMgr != null) {
                    WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        String attribute = wifiInfo.getMacAddress();

                        if (attribute != null) {
                            PclLog.d(TAG, String.format("getConnectionStatus MAC=%s", attribute));
                            byte[] byteMac = attribute.getBytes();
                            // Each hex letter or digit becomes its value (a-f and A-F to 10-15,
                            // 0-9 to 0-9); the colons keep their value and are skipped by the loop
                            // below.
                            for (j = 0; j < byteMac.length; j++) {
                                if ((byteMac[j] >= 97) && (byteMac[j] <= 102)) {
                                    byteMac[j] = (byte) (byteMac[j] - 97 + 10);
                                }
                                if ((byteMac[j] >= 65) && (byteMac[j] <= 70)) {
                                    byteMac[j] = (byte) (byteMac[j] - 65 + 10);
                                }
                                if ((byteMac[j] >= 48) && (byteMac[j] <= 57)) {
                                    byteMac[j] = (byte) (byteMac[j] - 48);
                                }
                            }

                            // Takes the digit pairs at offsets 0-1, 3-4, and so on up to 15-16; j
                            // starts at 3 and indexes j - 3, so these are the same offsets.
                            // Example: "0A:1B:..." gives 0 * 16 + 10 = 0x0A, then 0x1B.
                            for (j = 3, k = 1; k < 7; k++) {
                                connectionStatus[k] = (byte) ((byteMac[j - 3] * 16) + byteMac[j - 3 + 1]);
                                j += 3;
                            }
                        }
                    }
                }
                break;
            case 1: //GPRS
                if (NetworkUtils.isMobileConnected(mContext)) {
                    PclLog.d(TAG, "getConnectionStatus GPRS CONNECTED");
                    connectionStatus[0] = 1;
                } else {
                    PclLog.d(TAG, "getConnectionStatus GPRS NOT CONNECTED");
                    connectionStatus[0] = 0;
                }
                break;
            case 3: //Bluetooth
                // Byte 0 is set to 1 here without checking whether the adapter is on.
                connectionStatus[0] = 1; //Device available
                //Address MAC
                String attribute = mBtAdapter.getAddress();
                PclLog.d(TAG, String.format("getConnectionStatus BT=%s", attribute));
                if (attribute != null) {
                    byte[] byteBtAddr = attribute.getBytes();

                    for (j = 0; j < byteBtAddr.length; j++) {
                        if ((byteBtAddr[j] >= 97) && (byteBtAddr[j] <= 102)) {
                            byteBtAddr[j] = (byte) (byteBtAddr[j] - 97 + 10);
                        }
                        if ((byteBtAddr[j] >= 65) && (byteBtAddr[j] <= 70)) {
                            byteBtAddr[j] = (byte) (byteBtAddr[j] - 65 + 10);
                        }
                        if ((byteBtAddr[j] >= 48) && (byteBtAddr[j] <= 57)) {
                            byteBtAddr[j] = (byte) (byteBtAddr[j] - 48);
                        }
                    }

                    // Same packing as the Wi-Fi case, starting at j = 0; an address shorter than
                    // 17 characters makes this loop throw ArrayIndexOutOfBoundsException.
                    for (j = 0, k = 1; k < 7; k++) {
                        connectionStatus[k] = (byte) ((byteBtAddr[j] * 16) + byteBtAddr[j + 1]);
                        j += 3;
                    }
                }
                break;
        }

        return connectionStatus;
    }

    public boolean getFullSerialNumber(byte[] serialNumber) {

        if (mServiceRunning != 3) {
            return false;
        }
        int length;
        PclLog.d(TAG, "Java:getFullSerialNumber");
        // The buffer is zeroed first, so bytes after what the native call writes stay 0.
        Arrays.fill(serialNumber, (byte)0);
        boolean bRet = getFullSerialNumberC(serialNumber);

        // Cuts at the first byte that is not a letter or digit and writes 0 there; bytes are
        // widened to ints, so negative bytes count as non-letters. Example: "AB12" followed by 0
        // gives length 4 and logs AB12.
        for(length = 0; length < serialNumber.length; length++)
        {
            if (!Character.isLetterOrDigit(serialNumber[length]))
            {
                serialNumber[length] = 0;
                break;
            }
        }
        // No terminator found: nothing is logged
        if (length == serialNumber.length)
            length = 0;
        PclLog.d(TAG, String.format("getFullSerialNumber returns %s. fullSerialNumber=%s", (bRet?"true":"false"), new String(serialNumber, 0, length)));
        return bRet;
    }

    public boolean getLastInfo(API_ID apiID, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        // A null status returns false without calling the native side.
        if (status != null) {
            return getLastInfoC(apiID.getID(), status);
        }
        return false;
    }


    public boolean getPrinterStatus(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }

        PclLog.d(TAG, "Java:getPrinterStatus");
        return getPrinterStatusC(status);
    }

    public boolean getSPMCIVersion(byte[] serial) {

        String SPMCI = null;
        String lineBuffer;
        int indexPos;

        if (mServiceRunning != 3) {
            return false;
        }
        // getTerminalComponents has the native side write the component list into the app's
        // private file Running.lst, which is then read whole as characters.
        if(getTerminalComponents("Running.lst")){
            String filename = "Running.lst";
            String path = getFileStreamPath(filename).getAbsolutePath();
            File file = new File(path);
            // input is sized by the file length in bytes; one read fills as many chars as it
            // returns and the rest stays '\0'.
            int length = (int)file.length();
            char[] input = new char[length];
            FileInputStream fin;
            try
            {
                fin = openFileInput(filename);

                if(fin == null)
                    return false;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            InputStreamReader isr = new InputStreamReader(fin);

            try {
                isr.read(input);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            lineBuffer = new String(input);

            // The four characters right after the six-character marker are copied as bytes into
            // serial[0..3]. Example: text containing 8137000412 gives "0412". No marker gives
            // false, and a marker fewer than four characters from the end makes substring throw.
            indexPos = lineBuffer.indexOf("813700");

            if (indexPos != -1) {
                PclLog.d(TAG, String.format("SPMCI pos=%d", indexPos));
                SPMCI = lineBuffer.substring(indexPos + 6, indexPos + 10);
                PclLog.d(TAG, SPMCI);
                System.arraycopy(SPMCI.getBytes(), 0, serial, 0, 4);
                return true;
            }
        }

        return false;
    }

    public String getSerialNumber() {
        // Returns the Android ID read in onCreate; it does not query the terminal and needs no
        // connection.
        PclLog.d(TAG, String.format("getSerialNumber: %s", mstrAndroidId));
        return mstrAndroidId;
    }

    public int getSignatureCapture(int x, int y, int w, int h, int t) {
        int result = 1;

        PclLog.d(TAG, "getSignatureCapture");
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowMgr.getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int rectangle_width = w;
        int rectangle_height = h;

        // The rectangle is clamped to the screen size in pixels, for example w 800 on a
        // 720-pixel-wide screen becomes 720; x and y are passed unchanged.
        if (screenWidth < rectangle_width)
            rectangle_width = screenWidth;

        if (screenHeight < rectangle_height)
            rectangle_height = screenHeight;

        // 255 marks the result as pending for getSignatureCaptureResult, and mWaitingForSignature
        // opens the window in which submitSignatureWithImage, setSignatureCaptureResult or the
        // timeout may set it.
        mSignatureCaptureResult = 255;
        mSignatureCaptureBitmap = null;
        mStartTime = SystemClock.uptimeMillis();
        mTimeout = t;
        mWaitingForSignature = true;
        // One timer per capture, so the previous one is cancelled. The first check runs after one
        // second, then every 100 ms, until a result or the timeout cancels it.
        if (timeoutCheck != null)
            timeoutCheck.cancel();
        timeoutCheck = new Timer();
        // Example: with t = 3000, checks run at 1000, 1100, 1200 ms and so on, and the first one
        // to see more than 3000 ms elapsed comes at about 3100 ms.
        timeoutCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                checkSignatureTimeout();
            }
        }, 1000, 100);

        synchronized (mHandlerSync) {
            // -1 means the handler has not yet delivered MSG_SIGN. Each wait lasts at most t +
            // 5000 ms, and the loop keeps waiting until the handler writes 0 or 1.
            mHandlerResult = -1;
            if (mHandler.sendMessage(mHandler.obtainMessage(MSG_SIGN, new SignObject(x, y, rectangle_width, rectangle_height, t)))) {
                PclLog.d(TAG, "getSignatureCapture Waiting result");
                // The returned 0 or 1 only tells whether a callback received the request; the
                // capture outcome comes later from getSignatureCaptureResult. If the message
                // cannot be queued, 1 is returned without waiting.
                result = 0;
                while (mHandlerResult == -1) {
                    try {
                        mHandlerSync.wait(t + CALLBACK_DEFAULT_TIMEOUT_MS);
                        result = mHandlerResult;
                    } catch (InterruptedException e) {
                        result = 1;
                        e.printStackTrace();
                    }
                }

                PclLog.d(TAG, String.format("getSignatureCapture result=%d", result));
            }
        }

        return result;
    }

    public byte[] getSignatureCaptureBitmap() {
        PclLog.d(TAG, "getSignatureCaptureBitmap");
        // Builds BMP bytes from the image given to submitSignatureWithImage; the result is null
        // after a timeout, a null image or setSignatureCaptureResult.
        if (mSignatureCaptureBitmap != null)
            return convertBitmapToByteArray(mSignatureCaptureBitmap);

        return null;
    }

    public int getSignatureCaptureResult() {
        int ret;

        PclLog.d(TAG, "getSignatureCaptureResult");
        ret = mSignatureCaptureResult;
        // Blocks, polling every 100 ms, while the result is 255. Before any capture the field is 0
        // and the call returns at once; with no answer the timeout sets 1 and ends the loop.
        while (ret == 255) {
            try {
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ret = mSignatureCaptureResult;
        }

        PclLog.d(TAG, String.format("getSignatureCaptureResult returns %d", ret));
        return mSignatureCaptureResult;
    }

    public byte[] getSimCardNumber() {
        int length = 0;
        String SIMCardNumber = null;
        byte[] SIM = new byte[MAX_SIMCARDNUMBER_SIZE]; //20 Bytes

        for (int i = 0; i < MAX_SIMCARDNUMBER_SIZE; i++)
            SIM[i] = 0;

        // Without the needed phone permission getSimSerialNumber throws SecurityException, which
        // is treated like no SIM, so the buffer stays all zeros.
        try {
            SIMCardNumber = mTelMgr.getSimSerialNumber();
        } catch (SecurityException e) {
            SIMCardNumber = null;
        }

        if (SIMCardNumber != null) {
            PclLog.d(TAG, String.format("getSimCardNumber SIM(%d)=%s", SIMCardNumber.length(), SIMCardNumber));
            // Copies at most 20 bytes of the serial's default-charset encoding; for example a
            // 22-digit serial keeps its first 20 digits, and a shorter one is followed by zeros.
            length = (SIMCardNumber.length() <= MAX_SIMCARDNUMBER_SIZE ? SIMCardNumber.length() : MAX_SIMCARDNUMBER_SIZE); //20 Bytes
            System.arraycopy(SIMCardNumber.getBytes(), 0, SIM, 0, length);
        } else {
            PclLog.d(TAG, "No SIM card");
        }

        return SIM;
    }

    public boolean getTerminalComponents(String filename) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalComponents");

        FileOutputStream fos;
        // Creates or truncates the file in the app's private storage first, so the native side
        // writes into an empty file at that absolute path; an error here is only printed and the
        // native call still runs.
        try {
            fos = openFileOutput(filename, Context.MODE_PRIVATE);
            fos.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        String path = getFileStreamPath(filename).getAbsolutePath();
        return getTerminalComponentsC(path);
    }

    public boolean getTerminalInfo(byte[] szVersionNumber, byte[] szRegistrationID) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalInfo");
        byte response[] = new byte[8];
        boolean bRet = getTerminalInfoC(response);
        PclLog.d(TAG, String.format("bRet=%s response=%02x%02x%02x%02x%02x%02x%02x%02x",
                (bRet == true ? "true" : "false"),
                response[0], response[1], response[2],response[3],
                response[4], response[5], response[6], response[7]));

        // Bytes 0-3 of the 8-byte response go to szVersionNumber and bytes 4-7 to
        // szRegistrationID; on failure both get four zeros. Both arrays need at least 4 bytes.
        if (bRet) {
            for (int i = 0, j = 0; i < 4; i++, j++) {
                szVersionNumber[i] = response[j];
                szRegistrationID[i] = response[j + 4];
            }
        } else {
            for (int i = 0; i < 4; i++) {
                szVersionNumber[i] = 0;
                szRegistrationID[i] = 0;
            }
        }

        return bRet;
    }

    public boolean getTerminalTime(byte[] szDate) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalTime");
        return getTerminalTimeC(szDate);
    }

    public boolean inputSimul(byte[] simulAction) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:inputSimul");
        return inputSimulC(simulAction);
    }

    public boolean isDebugLogEnabled() {
        return mLogEnabled;
    }

    public boolean isLogCatSet() {

        synchronized (mLock) {
            // Returns false when no manager exists, for example after onDestroy.
            return (mLogManager != null ? mLogManager.getLogcat() : false);
        }
    }

    public boolean isPrinterBatteryLow(byte[] bIsLow) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:isPrinterBatteryLow");
        byte[] status = new byte[1];
        if (getPrinterStatus(status)) {
            // 0xFF as the status byte is treated as no valid status and gives false; otherwise bit
            // 0x80 decides, so status 0x80 gives bIsLow[0] = 1 and 0x40 gives 0.
            if (status[0] == (byte) 0xFF) {
                return false;
            }

            if ((status[0] & PRINTER_BAT_LOW) == PRINTER_BAT_LOW)
                bIsLow[0] = (byte) 1;
            else
                bIsLow[0] = (byte) 0;

            return true;
        }

        return false;
    }

    public boolean isPrinterConnected(byte[] bIsConnected) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:isPrinterConnected");
        byte[] status = new byte[1];
        if (getPrinterStatus(status)) {
            if (status[0] == (byte) 0xFF) {
                return false;
            }

            // A set 0x40 bit means not connected, so status 0x40 gives bIsConnected[0] = 0 and
            // status 0x00 gives 1.
            if ((status[0] & CONNECT_KO) == CONNECT_KO)
                bIsConnected[0] = (byte) 0;
            else
                bIsConnected[0] = (byte) 1;

            return true;
        }

        return false;
    }

    public void checkSignatureTimeout() {

        // Runs on the Timer thread. The elapsed time is checked outside the lock and
        // mWaitingForSignature again inside it, so an answer already submitted wins and the
        // timeout then does nothing.
        if ((SystemClock.uptimeMillis() - mStartTime) > mTimeout) {
            PclLog.d(TAG, "Timeout expired!");
            synchronized (mWaitingForSignatureLock) {
                if (mWaitingForSignature) {
                    mWaitingForSignature = false;
                    if (mCallbacks != null)
                        mCallbacks.signatureTimeoutExceeded();
                    // On timeout the result becomes SIGNATURE_ACTIVITY (1), which ends the polling
                    // in getSignatureCaptureResult, and the bitmap is dropped.
                    mSignatureCaptureResult = SIGNATURE_ACTIVITY;
                    mSignatureCaptureBitmap = null;
                    timeoutCheck.cancel();
                }
            }
        }
    }

    public boolean isSslCertificateKo()
    {
       // True once an SSL_NOTIFY broadcast reported SSL_STATE false or left it out, until a later
       // one reports true.
       return mSslIssueHappened;
    }

    public boolean launchM2OSShortcut(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "launchM2OSShortcut");
        return launchM2OSShortcutC(status);
    }

    public boolean openBarcode(byte[] status) {

        // Uses the default inactivity time of 60000 ms.
        return openBarcodeWithInactivityTo(DEFAULT_BARCODE_INACTIVITY_TO, status);
    }

    public boolean openBarcodeWithInactivityTo(int start_timer, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }

        PclLog.d(TAG, "Java:openBarcode");
        return openBarcodeC(start_timer, status);
    }

    public boolean openCashDrawer(byte[] status) {
        String to_send = "";
        // Sends the ESC character (27) followed by 'p' through printText, so it needs state 3 and
        // is encoded with the charset of the current printer font.
        char a = 27;
        to_send += a;
        to_send += 'p';
        return printText(to_send, status);
    }

    public boolean openPrinter(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:openPrinter");
        return openPrinterC(status);
    }

    public boolean powerOffTerminal(int Cui) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:powerOffTerminal");
        return powerOffTerminalC(Cui);
    }

    public boolean printBitmap(byte[] bitmap, int size, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:printBitmap");
        // Copies the first size bytes into a direct buffer, which native code can address; a size
        // larger than bitmap.length throws IndexOutOfBoundsException. The rewind moves the
        // position back to 0 after put.
        ByteBuffer bb = ByteBuffer.allocateDirect(size);
        bb.put(bitmap, 0, size);
        ((Buffer) bb).rewind();

        return printBitmapC(bb, size, status);
    }

    public boolean printBitmapObject(Bitmap bmp, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:printBitmapObject");

        // BitmapConvertor turns the Bitmap into a buffer whose whole capacity is sent as the
        // length.
        BitmapConvertor convertor = new BitmapConvertor();
        ByteBuffer bb = convertor.convertBitmap(bmp);
        return printBitmapC(bb, bb.capacity(), status);
    }

    public boolean printLogo(String strLogoName, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        // Names longer than 8 characters are refused before the native call; exactly 8 is
        // accepted.
        if (strLogoName.length() > 8) {
            PclLog.d(TAG, "Java:printLogo name too long");
            return false;
        }
        PclLog.d(TAG, "Java:printLogo");
        return printLogoC(strLogoName, status);
    }

    public boolean printText(String text, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:printText");
        String strCharset;

        // The charset follows the font chosen by setPrinterFont; ISO8859_15 and any other value
        // use ISO-8859-15. getBytes replaces characters the charset lacks with '?'.
        if (mPrinterFont == Fonts.ISO8859_1.ordinal())
            strCharset = "ISO-8859-1";
        else if (mPrinterFont == Fonts.ISO8859_2.ordinal())
            strCharset = "ISO-8859-2";
        else if (mPrinterFont == Fonts.ISO8859_3.ordinal())
            strCharset = "ISO-8859-3";
        else if (mPrinterFont == Fonts.ISO8859_5.ordinal())
            strCharset = "ISO-8859-5";
        else if (mPrinterFont == Fonts.ISO8859_6.ordinal())
            strCharset = "ISO-8859-6";
        else if (mPrinterFont == Fonts.ISO8859_7.ordinal())
            strCharset = "ISO-8859-7";
        else if (mPrinterFont == Fonts.ISO8859_15.ordinal())
            strCharset = "ISO-8859-15";
        else
            strCharset = "ISO-8859-15";

        try {
            byte[] charset_array = text.getBytes(strCharset);
            // One extra zero byte ends the text for the native side; for example "AB" becomes 0x41
            // 0x42 0x00.
            byte text_array[] = new byte[charset_array.length + 1];
            System.arraycopy(charset_array, 0, text_array, 0, charset_array.length);
            text_array[charset_array.length] = 0;

            return printTextC(text_array, status);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        return false;
    }

    public boolean receiveMessage(byte[] msg, int[] nLenOut) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:receiveMessage");
        // The whole array length is the limit. The log line then reads msg[0..2] and nLenOut[0],
        // so msg needs at least 3 bytes and nLenOut at least 1.
        boolean bRes = receiveMessageC(msg, msg.length, nLenOut);
        PclLog.d(TAG, String.format("Java:receiveMessage Len=%d Msg=%02x%02x%02x", nLenOut[0], msg[0], msg[1], msg[2]));

        return bRes;
    }

    public void registerCallback(IPclServiceCallback cb) {
        // Replaces any earlier callback; a null argument is ignored and leaves the current one in
        // place.
        if (cb != null) {
            PclLog.d(TAG, "Java:registerCallback");
            mCallbacks = cb;
        }
    }

    public void unregisterCallback(IPclServiceCallback cb) {
        // Any non-null argument clears the stored callback, whichever callback it is; afterwards
        // the handler answers 1 to every request.
        if (cb != null) {
            PclLog.d(TAG, "Java:unregisterCallback");
            mCallbacks = null;
        }
    }

    public boolean resetTerminal(int NumCui) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:resetTerminal");
        return resetTerminalC(NumCui);
    }

    public boolean sendMessage(byte[] msg, int[] nLenOut) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:sendMessage");
        return sendMessageC(msg, msg.length, nLenOut);
    }

    public boolean serverStatus(byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return serverStatusC(status);
    }

    // Set backlight lock
    public boolean setBacklightLock(int BacklightLock, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return setBacklightLockC(BacklightLock, status);
    }

    public void setLogCat(boolean enabled) {

        // Switching logcat restarts logging in the new mode through LogManager.setLogcat; with no
        // manager nothing happens.
        synchronized (mLock) {
            if (mLogManager != null)
                mLogManager.setLogcat(enabled);
        }
    }

    public boolean setPrinterFont(int font, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }

        PclLog.d(TAG, "Java:setPrinterFont");
        String tmp;
        // Only the seven listed fonts are accepted, each mapped to a font file path; any other
        // value returns false and keeps the current font.
        if (font == Fonts.ISO8859_1.ordinal())
            tmp = "/SYSTEM/ISO1.SGN";
        else if (font == Fonts.ISO8859_2.ordinal())
            tmp = "/SYSTEM/ISO2.SGN";
        else if (font == Fonts.ISO8859_3.ordinal())
            tmp = "/SYSTEM/ISO3.SGN";
        else if (font == Fonts.ISO8859_5.ordinal())
            tmp = "/SYSTEM/ISO5.SGN";
        else if (font == Fonts.ISO8859_6.ordinal())
            tmp = "/SYSTEM/ISO6.SGN";
        else if (font == Fonts.ISO8859_7.ordinal())
            tmp = "/SYSTEM/ISO7.SGN";
        else if (font == Fonts.ISO8859_15.ordinal())
            tmp = "/SYSTEM/ISO15.SGN";
        else
            return false;

        // The font is recorded before the native call, so printText uses its charset even if
        // setPrinterFontC then fails.
        mPrinterFont = font;

        byte[] font_name_array = tmp.getBytes();
        // The path goes to the native side as bytes plus a trailing 0, for example the 16 bytes of
        // /SYSTEM/ISO1.SGN then 0, 17 in all.
        byte font_name[] = new byte[font_name_array.length + 1];

        for (int i = 0; i < font_name_array.length; i++)
            font_name[i] = font_name_array[i];

        font_name[font_name_array.length] = 0;

        return setPrinterFontC(font_name, status);
    }

    public void setSignatureCaptureResult(int result) {
        PclLog.d(TAG, String.format("setSignatureCaptureResult %d", result));
        synchronized (mWaitingForSignatureLock) {
            // Takes effect only while a capture is pending; the bitmap is cleared, so
            // getSignatureCaptureBitmap then returns null.
            if (mWaitingForSignature) {
                timeoutCheck.cancel();
                mWaitingForSignature = false;

                mSignatureCaptureResult = result;
                mSignatureCaptureBitmap = null;
            }
        }
    }

    public boolean setTerminalTime(byte[] time) {
        if (mServiceRunning != 3) {
            return false;
        }
        PclLog.d(TAG, "Java:setTerminalTime");
        return setTerminalTimeC(time);
    }

    public boolean setexchangeWaitTime1us(int newTime) {
        PclLog.d(TAG, "Java:setexchangeWaitTime1us");
        // Calls the native side without a state check; any nonzero native result counts as
        // success.
        return SetExchangeWaitTime1us(newTime) != 0;
    }

    public int shouldAddSignature() {
        PclLog.d(TAG, "shouldAddSignature");
        // Same handshake as shouldFeedPaper; 0 means a callback was called, 1 means none or no
        // answer within 5000 ms.
        int result = 1;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_SIGNATURE));

            PclLog.d(TAG, "shouldAddSignature Waiting result");
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                result = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PclLog.d(TAG, String.format("shouldAddSignature returned %d", result));
        return result;
    }

    public boolean storeLogo(String strLogoName, int nBlockCount, byte[] byLogo, int nLengthLogo, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        if (strLogoName.length() > 8) {
            PclLog.d(TAG, "Java:storeLogo name too long");
            return false;
        }
        PclLog.d(TAG, "Java:storeLogo");
        // Copies nLengthLogo bytes into a direct buffer as printBitmap does; nBlockCount goes to
        // the native call unchanged.
        ByteBuffer bb = ByteBuffer.allocateDirect(nLengthLogo);
        bb.put(byLogo, 0, nLengthLogo);
        ((Buffer) bb).rewind();

        return storeLogoC(strLogoName, nBlockCount, bb, nLengthLogo, status);
    }

    public void submitSignatureWithImage(Bitmap bmp) {
        PclLog.d(TAG, "submitSignatureWithImage");
        synchronized (mWaitingForSignatureLock) {
            // Ignored once the capture has ended, for example after the timeout. A non-null image
            // gives result 0 and is kept for getSignatureCaptureBitmap; null gives result 1.
            if (mWaitingForSignature) {
                timeoutCheck.cancel();
                mWaitingForSignature = false;
                if(bmp != null) {
                    PclLog.d(TAG, "submitSignatureWithImage bmp!=null");
                    mSignatureCaptureResult = 0;
                    mSignatureCaptureBitmap = bmp;
                } else {
                    PclLog.d(TAG, "submitSignatureWithImage bmp==null");
                    mSignatureCaptureResult = 1;
                    mSignatureCaptureBitmap = null;
                }
            }
        }
    }

    public boolean tmsReadParam(String[] profile, String[] samSlot, String[] bps, String[] sslProfiles, String[] currentSslProfile, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }

        // Every array must be non-null, or false is returned without a native call; one
        // StringBuffer per sslProfiles slot lets the native side fill up to that many profiles.
        if (profile != null && samSlot != null && bps != null && sslProfiles != null && currentSslProfile != null && status != null) {
            StringBuffer sbProfile = new StringBuffer("");
            StringBuffer sbSamSlot = new StringBuffer("");
            StringBuffer sbBps = new StringBuffer("");
            StringBuffer[] sbSslProfiles = new StringBuffer[sslProfiles.length];
            StringBuffer sbCurrentSslProfile = new StringBuffer("");

            for (int i = 0; i < sslProfiles.length; i++)
                sbSslProfiles[i] = new StringBuffer("");

            boolean bRet = readTmsParamC(sbProfile, sbSamSlot, sbBps, sbSslProfiles, sbCurrentSslProfile, status);
            // On success the first slot of each single-value array gets its text; empty profile
            // buffers leave the matching sslProfiles entries unchanged.
            if (bRet) {
                profile[0] = sbProfile.toString();
                samSlot[0] = sbSamSlot.toString();
                bps[0] = sbBps.toString();
                for (int i = 0; i < sslProfiles.length; i++) {
                    if (sbSslProfiles[i].length() != 0) {
                        PclLog.d(TAG, String.format("ssl_profiles %s", sbSslProfiles[i].toString()));
                        sslProfiles[i] = sbSslProfiles[i].toString();
                    }
                }
                PclLog.d(TAG, String.format("current_ssl_profiles %s", sbCurrentSslProfile.toString()));
                currentSslProfile[0] = sbCurrentSslProfile.toString();
            }
            return bRet;
        }

        return false;
    }

    public boolean tmsWriteParam(String profile, String samSlot, String bps, String currentSslProfile, byte[] status) {
        if (mServiceRunning != 3) {
            return false;
        }
        return writeTmsParamC(profile, samSlot, bps, currentSslProfile, status);
    }


    public int stopPcl() {
        if (mServiceRunning != 3) {
            // 2 is returned when not in state 3; otherwise the native result is returned.
            return 2; //Service not running
        }

        PclLog.d(TAG, "Stop PCL on the reader");
        return stopPclC();
    }

    /**
     * Internal class used to write log into a file
     *      - File name : "PclServiceLog.txt"
     *      - Storage type : Circular (the previous file is kept as "PclServiceLog0.txt")
     *      - Size max is about twice a constant
     *      - It use only one thread
     */
    public class LogManager {

        /**
         * The file in use and the one kept after rotation; changeLogFile switches between them at
         * MAX_FILE_LENGTH, 1048576 bytes.
         */
        public final String FILE_NAME = "PclServiceLog.txt";
        public final String FILE_NAME_0 = "PclServiceLog0.txt";
        public final long MAX_FILE_LENGTH = 1024*1024;
        /**
         * Cap on tasks counted by mTaskCounter: log, open, set-path and start-logcat tasks are not
         * queued while 50 are pending, while close and stop-logcat tasks are always queued.
         */
        public final int THREAD_MAX = 50;

        private File mLogFile = null;
        /**
         * Read by log() on caller threads and changed by setLog and setLogcat, hence volatile.
         */
        private volatile boolean mLogActivated = false;
        private volatile boolean mLogcatRunning = false;
        /**
         * Number of submitted tasks not yet finished; each task lowers it at its end, never below
         * 0.
         */
        private volatile AtomicInteger mTaskCounter = null;
        private Process mLogcatProcess = null;
        /**
         * One thread runs all file and logcat tasks in submission order, so setting the path,
         * writing, rotating and starting logcat never overlap.
         */
        private ExecutorService mLogExecutor = null;

        // Constructor
        public LogManager(boolean withLog, String strLogPath, boolean withLogcat){

            mTaskCounter = new AtomicInteger();
            mLogcatRunning = withLogcat;
            mLogExecutor = Executors.newSingleThreadExecutor();

            // The path task is queued before setLog, so on the single executor thread mLogFile is
            // set before the first write or logcat start reads it. mLogActivated starts false, so
            // setLog(true) queues the STARTING_TRACES line or starts logcat.
            runSetPathTask(strLogPath);
            setLog(withLog);
        }

        private void changeLogFile(){

            // Checked after every write. Above 1 MiB the old backup is deleted, the current file
            // renamed to PclServiceLog0.txt and a new empty file made, so the two files together
            // stay near 2 MiB; if the rename fails, writing continues in the large file.
            if (mLogFile != null && mLogFile.length() > MAX_FILE_LENGTH) {
                try {
                    File log0 = new File(mLogFile.getParent(), FILE_NAME_0);
                    log0.delete();
                    if (mLogFile.renameTo(log0)) {
                        mLogFile = new File(mLogFile.getParent(), FILE_NAME);
                        mLogFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void closeLogFile(){

            // Nothing to close: writeLogFile opens and closes the file for each entry, and log()
            // queues nothing while logging is off. The reference is kept, so that logging started
            // again (file or logcat) finds its file.
        }

        /**
         * Create a new runnable in charge to close log file
         *      - Method : run()
         * @return true if the creation is done, false otherwise
         */
        private boolean runCloseLogTask(){

            boolean isDone = false;

            // Counted but not capped; its task only calls closeLogFile and lowers the counter.
            if (mLogExecutor != null && mTaskCounter != null){
                mTaskCounter.incrementAndGet();
                Runnable task = new Runnable(){
                    @Override
                    public void run() {
                        closeLogFile();
                        if (mTaskCounter.get() > 0)
                            mTaskCounter.decrementAndGet();
                    }
                };
                mLogExecutor.submit(task);
                isDone = true;
            }

            return isDone;
        }

        /**
         * Create a new runnable in charge to open log file
         *      - Class : WriteLogTask
         * @return true if the creation is done, false otherwise
         */
        private boolean runOpenLogTask(){

            boolean isDone = false;

            // Queues a WriteLogTask with the line STARTING_TRACES, time-stamped when queued; it is
            // refused while 50 tasks are pending.
            if (mLogExecutor != null && mTaskCounter != null){
                if (mTaskCounter.get() < THREAD_MAX){
                    mTaskCounter.incrementAndGet();
                    String strDate = getDateTimeStamp();
                    WriteLogTask task = new WriteLogTask(Log.DEBUG, TAG, "STARTING_TRACES", strDate);
                    mLogExecutor.submit(task);
                    isDone = true;
                }
            }

            return isDone;
        }

        private boolean runSetPathTask(String strLogPath){

            boolean isDone = false;

            // Returns false when the executor is gone or 50 tasks wait; the path is applied later
            // by SetFileTask on the log thread.
            if (mLogExecutor != null && mTaskCounter != null) {
                if (mTaskCounter.get() < THREAD_MAX) {
                    mTaskCounter.incrementAndGet();
                    SetFileTask task = new SetFileTask(strLogPath);
                    mLogExecutor.submit(task);
                    isDone = true;
                }
            }

            return isDone;
        }

        /**
         * Create a new runnable in charge to start logcat
         *      - Method : run()
         * @return true if the creation is done, false otherwise
         */
        private boolean runStartLogcatTask(){

            boolean isDone = false;

            // Capped like log writes; startLogcat then runs on the log thread after any earlier
            // path task.
            if (mLogExecutor != null && mTaskCounter != null){
                if (mTaskCounter.get() < THREAD_MAX){

                    mTaskCounter.incrementAndGet();
                    Runnable task = new Runnable(){
                        @Override
                        public void run() { startLogcat();
                            if (mTaskCounter.get() > 0)
                                mTaskCounter.decrementAndGet();
                        }
                    };
                    mLogExecutor.submit(task);
                    isDone = true;
                }
            }

            return isDone;
        }

        /**
         * Create a new runnable in charge to stop logcat
         *      - Method : run()
         * @return true if the creation is done, false otherwise
         */
        private boolean runStopLogcatTask(){

            boolean isDone = false;

            // Not capped, so stopping logcat is queued even when the queue is full.
            if (mLogExecutor != null && mTaskCounter != null){
                mTaskCounter.incrementAndGet();
                Runnable task = new Runnable(){
                    @Override
                    public void run() {
                       stopLogcat();
                       if (mTaskCounter.get() > 0)
                           mTaskCounter.decrementAndGet();
                    }
                };
                mLogExecutor.submit(task);
                isDone = true;
            }

            return isDone;
        }

        /**
         * Set log file inside the file system with a certain path
         * @param strLogPath Absolute path on file system
         */
        private void setFile(String strLogPath){

            // A null path selects the app's external files directory; the file is created if
            // missing, and a failed creation is only printed.
            if (strLogPath == null){
                mLogFile = new File (mContext.getExternalFilesDir(null).getAbsolutePath(), FILE_NAME);
            } else {
                mLogFile = new File (strLogPath, FILE_NAME);
            }

            if (!mLogFile.exists()){
                try{
                    mLogFile.createNewFile();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Method use to create a new process in order to logcat into the log file
         */
        private void startLogcat() {

            // Started only once; a process already running is kept.
            if(mLogcatProcess == null) {
                try {
                    // Filters
                    String filters = "";
                    filters += " " + TAG + ":V";
                    filters += " " + PclUtilities.TAG + ":V";
                    filters += " " + "PCLNET_2.14.00:V";
                    filters += " " + "PCLSERVICE-C_2.14.00:V";
                    filters += " " + "PCLUTIL_Cp21xxSerialDriver" + ":V";
                    filters += " " + "PCLUTIL_FtdiSerialDriver" + ":V";
                    filters += " " + "PCLUTIL_ProlificSerialDriver" + ":V";
                    filters += " " + "PCLUTIL_SerialInputOutputManager" + ":V";
                    filters += " " + "PCLUTIL_SerialPort" + ":V";
                    filters += " " + "PCLUTIL_CdcAcmSerialDriver" + ":V";
                    filters += " " + "PCL_FILE_SHARING" + ":V";
                    filters += " " + "PCLSERVICELIB_BitmapConvertor" + ":V";
                    filters += " " + "PCLTESTAPP" + ":V";
                    filters += " " + "PCL_FILE_SHARING_SAMPLE" + ":V";
                    filters += " " + "PCL_AUTO_TEST_APP" + ":V";
                    filters += " " + "SPICE" + ":V";

                    // Tags not listed pass only at error level.
                    filters += " " + "*:E";

                    // logcat writes straight into the log file and rotates it itself (-n backups,
                    // -r size in kilobytes). This is why log() queues nothing while logcat runs.
                    List<String> command = new ArrayList<String>(Arrays.asList("logcat", "-f", mLogFile.getAbsolutePath(), "-n", "2", "-r", "1024"));
                    command.addAll(Arrays.asList(filters.trim().split(" ")));
                    // The arguments go as an array, so no shell is involved and the file path is
                    // not split on spaces.
                    mLogcatProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));

                } catch (Exception e) {
                    // Any failure becomes a SecurityException; since the task was given to submit,
                    // it is held in the returned Future, which is not read, and does not reach
                    // setLog.
                    e.printStackTrace();
                    throw new SecurityException();
                }
            }
        }

        /**
         * Method use to stop the logcat process
         */
        private void stopLogcat(){

            // destroy ends the logcat process, and clearing the field lets startLogcat start a new
            // one later.
            if (mLogcatProcess != null) {
                mLogcatProcess.destroy();
                mLogcatProcess = null;
            }
        }

        /**
         * Method use to write to log file
         * @param when time stamp of the log
         * @param level level of the log (cf. Log class)
         * @param tag the "type" of the log
         * @param message contains the log data
         */
        private void writeLogFile(String when, int level, String tag, String message){

            // null before SetFileTask has run; entries are then skipped.
            if (mLogFile != null) {

                FileWriter fw = null;
                try {
                    // The file is opened in append mode and closed for each entry. Fields are
                    // separated by spaces; the widths in %1s to %4s are minimums, so nothing is
                    // cut, and a DBG entry gives the time, DBG, the tag and the message, then
                    // CRLF.
                    fw = new FileWriter(mLogFile, true);
                    fw.write(String.format("%1s %2s %3s %4s\r\n", when, PclService.getLevel(level), tag, message));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public boolean getLog(){
            return mLogActivated;
        }

        public boolean getLogcat(){
            return mLogcatRunning;
        }

        public String getPath(){
            // Parent directory of the current file, or null before SetFileTask has run; connectPcl
            // passes it on to PclUtilities.
            return ((mLogFile != null) ? mLogFile.getParent() : null);
        }

        /**
         * Class in charge to write log into a file
         */
        public class WriteLogTask implements Runnable {

            private String timeStamp;
            private int level;
            private String logMessageTag;
            private String logMessage;

            public WriteLogTask(int level, String logMessageTag, String logMessage, String timeStamp){
                this.timeStamp = timeStamp;
                this.level = level;
                this.logMessageTag = logMessageTag;
                this.logMessage = logMessage;
            }

            @Override
            public void run() {

                // Writes, then checks the size for rotation, then lowers the task counter, all on
                // the log thread.
                writeLogFile(timeStamp, level, logMessageTag, logMessage);
                changeLogFile();
                if (mTaskCounter.get() > 0)
                    mTaskCounter.decrementAndGet();
            }
        }

        public class SetFileTask implements Runnable {

            private String mPath;

            public SetFileTask(String mPath) {
                this.mPath = mPath;
            }

            @Override
            public void run() {
                // Sets mLogFile on the log thread, so the file field is only changed on the thread
                // that writes.
                setFile(mPath);
                if (mTaskCounter.get() > 0)
                    mTaskCounter.decrementAndGet();
            }
        }

        /**
         * Method use to write data into the log. During this call nothing is done with the logcat
         * @param lvl level of the log
         * @param tag type of the log
         * @param msg log content
         * @param when date of the log
         * @return true if the write is done, false otherwise
         */
        public boolean log(int lvl, String tag, String msg, String when){

            boolean isDone = false;

            // Entries are queued only while logging is on and logcat is off, since logcat then
            // writes the file itself; with 50 tasks pending the entry is dropped and false is
            // returned.
            if (mLogActivated){
                if (!mLogcatRunning) {
                    if (mLogExecutor != null && mTaskCounter != null) {
                        if (mTaskCounter.get() < THREAD_MAX) {
                            mTaskCounter.incrementAndGet();
                            WriteLogTask task = new WriteLogTask(lvl, tag, msg, when);
                            mLogExecutor.submit(task);
                            isDone = true;
                        }
                    }
                }
            }

            return isDone;
        }

        /**
         * Method used to enable or disable the logging
         * @param withLog true to enable the logging, false to disable it
         */
        public void setLog(boolean withLog){

            // Acts only on a change. Turning on queues a logcat start or the STARTING_TRACES line;
            // turning off stops logcat or queues the close task. The flag changes after the
            // matching task is queued.
            if (mLogActivated != withLog) {

                boolean withLogcat = mLogcatRunning;

                if (withLog) {
                    if (withLogcat)
                        runStartLogcatTask();
                    else
                        runOpenLogTask();
                } else {
                    if (withLogcat)
                        runStopLogcatTask();
                    else
                        runCloseLogTask();
                }

                mLogActivated = withLog;
            }
        }

        public void setLogPath(String strLogPath){
            // Does nothing while mLogFile is still null or the directory is unchanged; otherwise
            // logging is turned off, the new path task queued and logging turned on, so it ends
            // enabled.
            if (mLogFile != null && !mLogFile.getParent().equals(strLogPath)) {
                setLog(false);
                runSetPathTask(strLogPath);
                setLog(true);
            }
        }

        public void setLogcat(boolean withLogcat){

            // Restarts in the other mode: logging off in the old mode, the flag switched, logging
            // on in the new one, so logging is on afterwards whatever it was before.
            if (mLogcatRunning != withLogcat) {
                setLog(false);
                mLogcatRunning = withLogcat;
                setLog(true);
            }
        }

        public void shutdown(){

            // Queues the matching stop or close task, then shuts the executor down; shutdown lets
            // queued tasks finish but accepts no new ones, and the null executor makes later run*
            // calls return false.
            if (mLogExecutor != null){

                if (mLogcatRunning)
                    runStopLogcatTask();
                else
                    runCloseLogTask();

                mLogExecutor.shutdown();
                mLogExecutor = null;
            }
        }
    }

}
