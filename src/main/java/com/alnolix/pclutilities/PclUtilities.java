/*
 * Finds payment-terminal "companions" over four transports: bonded Bluetooth devices filtered by
 * address prefix, USB serial ports filtered by vendor and product ID, serial device paths, and UDP
 * broadcast replies decoded by a native library. USB and serial candidates are identified by
 * writing "ATI\r" and taking the device name out of the reply. The companion the user picks is
 * "activated" by writing a string form of it to a private file of the given package. Each later
 * discovery reads that file back and marks the companion that matches it. Most state is static and
 * shared by every instance: the probe table, the Bluetooth prefix list, the app context, the
 * logging flags and the currently opened USB companion. So a constructor must run before discovery
 * or file logging can work.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.lib.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import unnamed.ProbeTable;
import unnamed.SerialPortFinder;
import unnamed.UsbSerialDriver;
import unnamed.UsbSerialDriverType;
import unnamed.UsbSerialPort;
import unnamed.UsbSerialProber;
import unnamed.NativeLibraryLoader;

public class PclUtilities
{
    // Folder of the log file
	private static String mLogPathFolder   = null;

    /**
     * Used as the tag of every log line this class writes.
     */
    public static final String TAG                = "PCLUTIL_2.14.00";
    /**
     * Written to each USB and serial candidate; a terminal answers with its name framed as "\r\n"
     * + name + "\r\n\r\nOK\r\n", and both detection methods parse that frame.
     */
    private static final String ATI               = "ATI\r";

    /**
     * Bundle key under which retrieveIpTerminals puts each newly found IpTerminal before sending
     * it to the caller's Handler.
     */
    public static final String IPTERMINAL_MSG_KEY = "IPTERMINAL";

    // UDP
    private static final int DISCOVER_RCV_PORT                  = 65003;
    /**
     * Socket timeout for each receive; every timeout counts toward MAX_RCV_UDP_PACKET, so a silent
     * network ends discovery after five timeouts, about 2.5 seconds.
     */
    private static final int DISCOVER_RCV_TIMEOUT               = 500;      // 500 ms

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes; once the log file is larger than this after a write,
     * changeLogFile rotates it.
     */
    private static final long MAX_FILE_LENGTH = 1 * 1024 * 1024;
    /**
     * Current log file, placed in mLogPathFolder or, when that is null, in the app's external
     * files directory.
     */
    private static final String FILE_NAME    = "PclUtilitiesLog.txt";
    /**
     * Holds the previous log after rotation; it is deleted before each rotation, so only one older
     * generation is kept.
     */
    private static final String FILE_NAME_0  = "PclUtilitiesLog0.txt";

    /**
     * Number of counted receive events (decoded packets or timeouts) after which UDP discovery
     * stops; packets that fail to decode are not counted.
     */
    private static final int  MAX_RCV_UDP_PACKET                = 5;

    /**
     * Transport kinds that detectTypeCompanion derives from the stored companion string.
     */
    public enum CompanionType { COMP_BT, COMP_USB, COMP_IP, COMP_RS232 };

    /**
     * Shared by all instances and filled by initVidPid and AddAuthorizedVidPid; every
     * UsbSerialProber here is built on it, so a device whose vendor/product pair is not registered
     * gets no driver and is never probed.
     */
    private static ProbeTable mProbeTable  = new ProbeTable();

    /**
     * Name of the file, inside mPackageName's private storage, that holds the activated companion
     * string.
     */
    private String mFileName = null;
    /**
     * Package whose context opens the companion file, so several apps can share one activation
     * when they pass the same package and file name.
     */
    private String mPackageName = null;

    // BT Telium's devices addresses list
    private static List<String> btIdsTelium = new ArrayList<String>();

    /**
     * Static, so the value given by the last constructor applies to every PclLog call; when false,
     * PclLog drops all messages.
     */
    private static boolean mLogEnabled = true;
    /**
     * When true, warnings and errors are no longer appended to the log file.
     */
    private static boolean mSetLogCat = false;

    /**
     * Fetched again on each GetPairedCompanions call; null there means the device has no Bluetooth
     * adapter.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Last value read from the companion file by GetPairedCompanions or getIPTerminals;
     * getStoredCompanion returns "" rather than null.
     */
    private String      mStoredCompanion;

    /**
     * Used for enumeration, permission checks and opening USB connections; obtained once in the
     * constructor.
     */
    private UsbManager                        mUsbManager     = null;
    /**
     * Supplies the device paths returned by getSerialPortDevices.
     */
    private SerialPortFinder                  mSerialPortFinder = null;

    private static final int DISCOVER_SEND_PORT = 65004;

    /**
     * Charset used to turn the native-decoded terminal name bytes into a String.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * Static because the static PclLog writer needs it; until a constructor has run it is null and
     * logToFile returns without writing.
     */
    private static Context      mAppContext     = null;

    /**
     * Serializes log appends and rotation across threads, so no line is appended while the file is
     * being renamed.
     */
    private static Object mFileLock = new Object();

    /**
     * Serializes reads and writes of the companion file between getStoredCompanion and
     * storeCompanion.
     */
    private static Object mActivateFileLock = new Object();
    /**
     * Shared sink for USB probing errors; listeners are attached through addUsbErrorEventListener.
     */
    private static UsbError mUsbError      = new UsbError();
    /**
     * Guards mUsbCompanionOpenned for openDevice, closeDevice and the discovery methods that
     * consult it.
     */
    private static Object mUsbDeviceLock   = new Object();
    /**
     * Set by UsbCompanion.openDevice and cleared by closeDevice; discovery hands back this object
     * for its device instead of sending ATI to a port that is already in use.
     */
    private static UsbCompanion mUsbCompanionOpenned = null;

    /**
     * Loads the native library before any UDP decoding can be attempted, then fills the Bluetooth
     * prefix list and the USB probe table; the logging flags keep their current static values.
     */
    public PclUtilities(Context appContext, String pckName, String storeFileName)
    {
        mSerialPortFinder = new SerialPortFinder();
        mAppContext = appContext;
        NativeLibraryLoader.getInstance().load(mAppContext, "pclutilapi");
        mPackageName = pckName;
        mFileName = storeFileName;
        mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        initBtAddress();
        initVidPid();
    }

    /**
     * Same setup as the shorter constructor, but also overwrites the static logging flags and the
     * log folder, which changes logging for every instance.
     */
    public PclUtilities(Context appContext, String pckName, String storeFileName, boolean enableLog,
                        boolean setLogCat, String logFileFolderPath)
    {
        mSerialPortFinder = new SerialPortFinder();
        mAppContext = appContext;
        NativeLibraryLoader.getInstance().load(mAppContext, "pclutilapi");
        mPackageName = pckName;
        mFileName = storeFileName;
        mLogEnabled = enableLog;
        mSetLogCat = setLogCat;
        mLogPathFolder = logFileFolderPath;

        mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        initBtAddress();
        initVidPid();
    }

    private native boolean encodeBroadcastNetworkRequestC(byte[] frame, byte[] name, int[] length);
    private boolean encodeBroadcastNetworkRequest(byte[] frame, byte[] name, int[] length)
    {
        return encodeBroadcastNetworkRequestC(frame, name, length);
    }

    /**
     * Native decoder for one UDP reply; it fills name (up to nameLength bytes) and mac (macLength
     * bytes) and returns false when the packet cannot be decoded, which retrieveIpTerminals then
     * skips without counting.
     */
    private native boolean decodeBroadcastNetworkResponseC(byte[] frame, int length, byte[] name, int nameLength, byte[] mac, int macLength);
    private boolean decodeBroadcastNetworkResponse(byte[] frame, int length, byte[] name, int nameLength, byte[] mac, int macLength)
    {
        return decodeBroadcastNetworkResponseC(frame, length, name, nameLength, mac, macLength);
    }

    /**
     * Renders each byte as two upper-case hex digits joined by colons, using the Formatter rule
     * that a negative byte prints as its unsigned value; for example {0x00, 0x1A, (byte) 0xFF}
     * gives "00:1A:FF". Its caller passes six bytes.
     */
    private String byteArrayToStringMacAddress(byte[] b)
    {
        StringBuilder   macAddress = new StringBuilder();

        for (byte element : b)
              macAddress.append(String.format("%02X:", element));
        // Removes the colon left after the last byte.
        macAddress.deleteCharAt(macAddress.length() - 1);

        return macAddress.toString();
    }

    /**
     * Formats the current time as month-day hour:minute:second.millis in the default time zone,
     * used as the first field of each log line.
     */
    private static String getDateTimeStamp() {
        final Date dateNow = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MM-dd HH:mm:ss.SSS");
        return (dateFormat.format(dateNow));
    }

    /**
     * Maps Android Log priorities to the three-letter tags written in the log file; any other
     * value, including VERBOSE and ASSERT, becomes "VRB".
     */
    private static String getLevel(int level) {
        switch (level) {
            case Log.DEBUG:
                return ("DBG");
            case Log.ERROR:
                return ("ERR");
            case Log.INFO:
                return ("INF");
            case Log.WARN:
                return ("WRN");
            default:
                return ("VRB");
        }
    }

    private String getStoredCompanion()
    {
        // The result stays "" when the file is missing, empty or unreadable, so callers receive ""
        // rather than null.
        String  storedCompanion = "";

        PclLog.d(TAG, "getStoreCompanion: " + mPackageName + " " + mFileName);
        synchronized (mActivateFileLock)
        {
            try
            {
                // Opening through createPackageContext reads the file from mPackageName's storage;
                // an unknown package throws, and the catch below turns that into "".
                FileInputStream fis = mAppContext.createPackageContext(mPackageName, 0).openFileInput(mFileName);
                InputStreamReader sr = new InputStreamReader(fis);

                // A single read of at most 128 chars; a longer stored value comes back truncated,
                // and the loop-free read relies on the whole string arriving in one call.
                char[] input = new char[128];
                int read = sr.read(input);
                String readString = new String(input);

                // read is -1 for an empty file, so only a positive count replaces the default "".
                if (read > 0)
                    storedCompanion = readString.substring(0, read);

                fis.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                storedCompanion = "";
            }
        }
        PclLog.d(TAG, "getStoreCompanion: " + storedCompanion);
        return (storedCompanion);
    }

    private boolean storeCompanion(String bleAddress)
    {
        // Returns false on any exception, for example an unknown package or a write failure, and
        // the callers then leave mActivated unchanged.
        boolean result = false;

        synchronized (mActivateFileLock)
        {
            try
            {
                PclLog.d(TAG, "storeCompanion: " + mPackageName + " " + mFileName);
                // MODE_PRIVATE replaces the file contents, so only one companion is activated at a
                // time. Each companion type writes its own form: a Bluetooth address, a USB name,
                // "name_ip_mac_ssl" for IP, or "path name" for serial.
                FileOutputStream fos = mAppContext.createPackageContext(mPackageName, 0).openFileOutput(mFileName, Context.MODE_PRIVATE);
                OutputStreamWriter sw = new OutputStreamWriter(fos);
                sw.write(bleAddress);
                sw.flush();
                sw.close();
                fos.close();

                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                PclLog.w(TAG, "IOException : " + e);
            }
        }   // _mActivateFileLock
        return (result);
    }


    private void notifyUsbErrorEvent(UsbError.Type type, UsbDevice device, String msg)
    {
        // Builds an event only to log its text; the type, device and message are then passed to
        // mUsbError.setInfo.
        UsbError.Event event = new UsbError.Event(type, device, msg);
        PclLog.w(TAG, event.toString());
        mUsbError.setInfo(type, device, msg);
    }

    private  SerialPortCompanion detectIngenicoDevice(SerialPort device, String devicePath)
    {
        // Sends ATI on an open serial port and reads the reply in up to 64-byte chunks, each
        // bounded to 1 second by running the blocking read on a one-thread executor. A result is
        // returned only if more than 10 bytes arrived and the reply contains the OK frame.
        SerialPortCompanion uc = null;
        int totalRead = 0;

        PclLog.d(TAG, "detectIngenicoDevice "+ devicePath);
        InputStream inputStream;
        OutputStream outPutStream;

        String response = "";
        // The executor exists because InputStream.read on a serial port has no timeout of its own;
        // Future.get supplies one.
        ExecutorService taskExecutor = Executors.newFixedThreadPool(1);
        inputStream = device.getInputStream();
        outPutStream = device.getOutputStream();

        // Buffer shared by the read task and this loop; the loop copies it into response before it
        // submits the next read.
        final byte[] tmpByte = new byte[64];
        final InputStream input = inputStream;
        Callable<Integer> readTask = new Callable<Integer>()
        {
            @Override
            public Integer call() throws IOException
            {
                return input.read(tmpByte);
            }
        };

        try
        {
            PclLog.d(TAG, "Write... ");
            outPutStream.write(ATI.getBytes());
            outPutStream.flush();

            PclLog.d(TAG, "Read... ");
            int read = 0;

            // First we read name with this command ATI from the connected device
            // Read name of the device, each read waiting at most 1 second
            do
            {
                // When the device goes quiet, get throws a TimeoutException after 1000 ms, and
                // that exception is the usual way out of this loop; the text read so far is kept
                // in response.
                read = taskExecutor.submit(readTask).get(1000, TimeUnit.MILLISECONDS);
                if (read > 0)
                {
                    response = response.concat(new String(tmpByte, 0, read));
                    totalRead += read;
                    PclLog.d(TAG, "Receive "+response.length()+" bytes : "+response);
                }
            }
            while (read > 0);   //On continue while We received something
        }
        catch (Exception e)
        {
            PclLog.d(TAG, "Read name error : "+e.getMessage());
        }
        finally
        {
            // The pool thread ends once its last read has returned.
            taskExecutor.shutdownNow();
        }

        // On ne peux pas avoir moins de 8 char de plus que le nom (et encore...)
        //example of response -> \r\nTelium Valstore 4\r\n\r\nOK\r\n
        if ((totalRead > 10) && (response.contains("\r\n\r\nOK\r\n")))
        {
            // Extract just the name into the response
            PclLog.d(TAG, "extract name in " + response);
            // The name starts at the first letter or digit. With the reply "\r\nABC
            // 12\r\n\r\nOK\r\n" (16 chars), nameStartPos becomes 2 and nameEndPos 8.
            int nameStartPos = 0;
            int nameEndPos = 0;

            for (nameStartPos = 0; nameStartPos < totalRead; nameStartPos++)
                if (Character.isLetterOrDigit(response.charAt(nameStartPos)))
                break;
            // The name ends at the first CR or LF after its start, so only the first line of the
            // reply is used.
            for (nameEndPos = nameStartPos; nameEndPos < totalRead; nameEndPos++)
                if ((response.charAt(nameEndPos) == '\r') || (response.charAt(nameEndPos) == '\n'))
                    break;

            // For the example above this is "ABC 12".
            String name = response.substring(nameStartPos,nameEndPos);
            // The companion keeps the still-open SerialPort; whoever receives it owns the port and
            // must close it.
            uc = new SerialPortCompanion(device, devicePath, name);
            PclLog.d(TAG, "Serial Name = [" + name + "]");
        }
        return (uc);
    }

    private UsbCompanion detectIngenicoDevice(UsbDevice device, UsbSerialPort usbSerialPort)
    {
        // Probes one USB serial port: it checks permission, opens the device and port, drains
        // stale bytes, purges, sends ATI and collects the reply until the OK frame or 256 bytes.
        // The port and connection are closed before returning, so a returned companion carries a
        // closed port that a later user must reopen.
        UsbCompanion uc = null;

        PclLog.d(TAG, "detectIngenicoDevice");

        if (device != null)
        {
            //Both following lines will call system external and can be denied
            // and device can be busy because another application takes connexion
            if (!mUsbManager.hasPermission(device))
            {
                // No connection is attempted without permission; the event lets the app request it
                // and retry.
                notifyUsbErrorEvent(UsbError.Type.USB_HAS_NOT_PERMISSION, device, null);
            }
            else
            {
                // May return null when another application holds the device; then nothing is read
                // and null is returned.
                UsbDeviceConnection  connection = mUsbManager.openDevice(device);
                int totalRead = 0;
                byte[] receiveTmp = new byte[64];

                // Check if device is available
                String response = "";

                if (connection != null)
                {
                    // Try to open it
                    if (usbSerialPort != null)
                    {
                        try
                        {
                            usbSerialPort.open(connection);
                            PclLog.i(TAG, "detectIngenicoDevice: Purge buffers");

                            // A 10 ms read tests whether the terminal is already sending; only
                            // then is more drained, so an idle port costs just 10 ms here.
                            int read = usbSerialPort.read(receiveTmp, 10);//Drop only if is not connected
                            totalRead += read;
                            if (read > 0)
                            {
                                do
                                {
                                    // Each drain read waits up to 1100 ms, and draining stops on a
                                    // quiet read or once 256 bytes have been discarded.
                                    read = usbSerialPort.read(receiveTmp, 1100);
                                    totalRead += read;
                                }
                                while ((read > 0) && (totalRead < 256));
                            }
                            // Clears both directions so old output cannot be mixed into the ATI
                            // reply.
                            usbSerialPort.purgeBuffers(true, true);

                            usbSerialPort.write(ATI.getBytes(), 1000);
                            // Restarts the count so the size checks below measure only the ATI
                            // reply.
                            totalRead = 0;
                            do
                            {
                                long startReadMs = System.currentTimeMillis();
                                read = usbSerialPort.read(receiveTmp, 1000);

                                // A zero-byte read ends the probe and reports why, using the time
                                // the read took.
                                if (read == 0)
                                {
                                    // time passed to wait the response
                                    long waitTime = (System.currentTimeMillis()-startReadMs);
                                    UsbError.Type t;
                                    // A read that returns 0 in under 10 ms (for example 3 ms)
                                    // means the port could not be read and gives USB_CAN_NOT_READ;
                                    // one that used its full 1000 ms gives USB_NO_RESPONSE.
                                    if(waitTime < 10)/*mS*/
                                    {
                                        t = UsbError.Type.USB_CAN_NOT_READ;
                                    }
                                    else
                                    {
                                        t = UsbError.Type.USB_NO_RESPONSE;
                                    }
                                    notifyUsbErrorEvent(t, device, null);
                                    break;
                                }
                                response = response.concat(new String(receiveTmp, 0, read));
                                totalRead += read;
                            }
                            while (!response.endsWith("\r\n\r\nOK\r\n") && (totalRead < 256));
                            if (totalRead > 256)
                            {
                                notifyUsbErrorEvent(UsbError.Type.USB_RESPONSE_TOO_LONG, device, "total read: " + totalRead);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        catch (StringIndexOutOfBoundsException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                // Closes the port whatever the outcome, so another user can open
                                // it.
                                usbSerialPort.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs even when usbSerialPort was null, so the connection from openDevice is
                    // always released.
                    connection.close();
                }

                // On ne peux pas avoir moins de 8 char de plus que le nom (et encore...)
                //example of response -> \r\nTelium Valstore 4\r\n\r\nOK\r\n
                if ((totalRead > 10) && (response.startsWith("\r\n")) && (response.endsWith("\r\n\r\nOK\r\n")))
                {
                    // Cuts off the leading 2 and trailing 8 chars; for a 16-byte reply "\r\nABC
                    // 12\r\n\r\nOK\r\n" this gives substring(2, 8) = "ABC 12".
                    final String name = response.substring(2, totalRead-8);
                    uc = new UsbCompanion(device, name, usbSerialPort);
                }
            }
        }
        return(uc);
    }

    private CompanionType detectTypeCompanion(final String companion)
    {
        // Classifies a stored companion string, checking in order: six colon-separated hex pairs
        // means Bluetooth, at least three underscores means IP, a "/dev/" prefix means serial, and
        // anything else (including "") counts as USB.
        CompanionType ct = CompanionType.COMP_USB;

        PclLog.d(TAG, "detectTypeCompanion");
        // For example "00:11:22:33:44:55" matches here; "ABC_ip_mac_0" falls to the IP test;
        // "/dev/ttyS3 ABC 12" reaches the serial test; "ABC 12" is left as USB.
        if (companion.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$"))
        {
            //companion is Bluetooth address
            ct = CompanionType.COMP_BT;
        }
        else if (companion.matches("(.*)_(.*)_(.*)_(.*)"))
        {
            //companion is an IP terminal
            ct = CompanionType.COMP_IP;
        }
        else if (companion.startsWith("/dev/"))
        {
            ct = CompanionType.COMP_RS232;
        }
        return(ct);

    }

    /**
     * Fills the shared prefix list that Bluetooth devices are matched against with startsWith;
     * each entry is the first three octets in the upper-case form returned by
     * BluetoothDevice.getAddress.
     */
    private void initBtAddress()
    {
       // add other addresses if needed
        btIdsTelium.add("00:03:81");
        btIdsTelium.add("54:7F:54");
        btIdsTelium.add("00:7F:54");
        btIdsTelium.add("54:E1:40");
        btIdsTelium.add("00:1D:FA");
        btIdsTelium.add("B4:00:16");

        btIdsTelium.add("38:EF:E3");
        btIdsTelium.add("E8:9A:FF");
        btIdsTelium.add("22:22:8F");

        btIdsTelium.add("10:1E:DA");

        btIdsTelium.add("F4:01:18");
    }

    /**
     * Registers every vendor/product pair with the shared probe table so UsbSerialProber yields a
     * driver for it; the three vendor IDs used here are the same three that the USB vendor check
     * accepts.
     */
    private void initVidPid()
    {
        AddAuthorizedVidPid(0x079B,0x28);   // 079B/0028
        AddAuthorizedVidPid(0x079B,0x8C);   // 079B/008C
        AddAuthorizedVidPid(0x079B,0x9C);   // 079B/009C
        AddAuthorizedVidPid(0x079B,0x81);   // 079B/0081
        AddAuthorizedVidPid(0x079B,0x90);   // 079B/0090
        AddAuthorizedVidPid(0x079B,0x88);   // 079B/0088
        AddAuthorizedVidPid(0x079B,0x6D);   // 079B/006D
        AddAuthorizedVidPid(0x079B,0x8D);   // 079B/008D
        AddAuthorizedVidPid(0x079B,0x29);   // 079B/0029
        AddAuthorizedVidPid(0x079B,0x6E);   // 079B/006E

        AddAuthorizedVidPid(0x0B00,0x54);   // 0B00/0054
        AddAuthorizedVidPid(0x0B00,0x95);   // 0B00/0095
        AddAuthorizedVidPid(0x0B00,0x87);   // 0B00/0087
        AddAuthorizedVidPid(0x0B00,0x63);   // 0B00/0063
        AddAuthorizedVidPid(0x0B00,0x80);   // 0B00/0080
        AddAuthorizedVidPid(0x0B00,0x50);   // 0B00/0050
        AddAuthorizedVidPid(0x0B00,0x66);   // 0B00/0066
        AddAuthorizedVidPid(0x0B00,0x51);   // 0B00/0051
        AddAuthorizedVidPid(0x0B00,0x58);   // 0B00/0058
        AddAuthorizedVidPid(0x0B00,0x60);   // 0B00/0060
        AddAuthorizedVidPid(0x0B00,0x61);   // 0B00/0061
        AddAuthorizedVidPid(0x0B00,0x62);   // 0B00/0062
        AddAuthorizedVidPid(0x0B00,0x63);   // 0B00/0063
        AddAuthorizedVidPid(0x0B00,0x57);   // 0B00/0057
        AddAuthorizedVidPid(0x0B00,0x64);   // 0B00/0064
        AddAuthorizedVidPid(0x0B00,0x69);   // 0B00/0069
        AddAuthorizedVidPid(0x0B00,0x6A);   // 0B00/006A
        AddAuthorizedVidPid(0x0B00,0x6B);   // 0B00/006B
        AddAuthorizedVidPid(0x0B00,0x6C);   // 0B00/006C
        AddAuthorizedVidPid(0x0B00,0x6F);   // 0B00/006F
        AddAuthorizedVidPid(0x0B00,0x7C);   // 0B00/007C
        AddAuthorizedVidPid(0x0B00,0x7D);   // 0B00/007D
        AddAuthorizedVidPid(0x0B00,0x67);   // 0B00/0067
        AddAuthorizedVidPid(0x0B00,0x55);   // 0B00/0055
        AddAuthorizedVidPid(0x0B00,0x53);   // 0B00/0053
        AddAuthorizedVidPid(0x0B00,0x52);   // 0B00/0052
        AddAuthorizedVidPid(0x0B00,0x85);   // 0B00/0085
        AddAuthorizedVidPid(0x0B00,0x84);   // 0B00/0084
        AddAuthorizedVidPid(0x0B00,0x81);   // 0B00/0081
        AddAuthorizedVidPid(0x0B00,0x56);   // 0B00/0056
        AddAuthorizedVidPid(0x0B00,0x82);   // 0B00/0082
        AddAuthorizedVidPid(0x0B00,0x83);   // 0B00/0083
        AddAuthorizedVidPid(0x0B00,0x86);   // 0B00/0086
        AddAuthorizedVidPid(0x0B00,0x89);   // 0B00/0089
        AddAuthorizedVidPid(0x0B00,0x88);   // 0B00/0088
        AddAuthorizedVidPid(0x0B00,0x96);   // 0B00/0096
        AddAuthorizedVidPid(0x0B00,0xA2);   // 0B00/00A2
        AddAuthorizedVidPid(0x0B00,0xA3);   // 0B00/00A3
        AddAuthorizedVidPid(0x0B00,0xA4);   // 0B00/00A4

        AddAuthorizedVidPid(0x26F1,0x56E2); // 26F1/56E2
        AddAuthorizedVidPid(0x26F1,0x56ED); // 26F1/56ED
        AddAuthorizedVidPid(0x26F1,0x56E4); // 26F1/56E4
        AddAuthorizedVidPid(0x26F1,0x56EE); // 26F1/56EE
        AddAuthorizedVidPid(0x26F1,0x56E6); // 26F1/56E6
        AddAuthorizedVidPid(0x26F1,0x56EF); // 26F1/56EF
        AddAuthorizedVidPid(0x26F1,0x57C3); // 26F1/57C3
        AddAuthorizedVidPid(0x26F1,0x57D3); // 26F1/57D3
        AddAuthorizedVidPid(0x26F1,0x57CD); // 26F1/57CD
        AddAuthorizedVidPid(0x26F1,0x57DD); // 26F1/57DD
        AddAuthorizedVidPid(0x26F1,0x57C4); // 26F1/57C4
        AddAuthorizedVidPid(0x26F1,0x57D4); // 26F1/57D4
        AddAuthorizedVidPid(0x26F1,0x57C5); // 26F1/57C5
        AddAuthorizedVidPid(0x26F1,0x57D5); // 26F1/57D5
        AddAuthorizedVidPid(0x26F1,0x57C1); // 26F1/57C1
        AddAuthorizedVidPid(0x26F1,0x57D1); // 26F1/57D1
        AddAuthorizedVidPid(0x26F1,0x57CC); // 26F1/57CC
        AddAuthorizedVidPid(0x26F1,0x57DC); // 26F1/57DC
    }

    public boolean AddAuthorizedBTAddr(String addr)
    {
        // Accepts only exactly three colon-separated hex pairs, such as "0A:1B:2C"; "0A:1B" or a
        // full six-octet address returns false and adds nothing.
        if (Pattern.matches("[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}", addr))
        {
            btIdsTelium.add(addr);
            return true;
        }
        else
            return false;
    }

    public boolean AddAuthorizedVidPid(int vid, int pid)
    {
        // Always returns true; the pair is mapped to the UsbSerialDriverType driver class in the
        // shared table, which affects later probes from every instance.
        mProbeTable.addProduct(vid, pid, UsbSerialDriverType.class);
        return true;
    }

    /*
     * To get bonded companions
     */
    public Set<BluetoothCompanion> GetPairedCompanions()
    {
        // Returns null when there is no adapter or Bluetooth is off; otherwise it returns each
        // bonded device whose address starts with a known prefix, with the one equal to the stored
        // companion marked activated.
        Set<BluetoothCompanion> btCompanions = new HashSet<BluetoothCompanion>();
        Set<BluetoothDevice>  pairedDevices;

        PclLog.d(TAG, "GetPairedCompanions");

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null)
            //error
            return null;

        if (!mBtAdapter.isEnabled())
            return null;

        // Refreshes the stored value so the activated flag reflects the file as it is now.
        mStoredCompanion = getStoredCompanion();

        //query paired device
        pairedDevices = mBtAdapter.getBondedDevices();

        //list paired devices
        if (pairedDevices.size() > 0)
        {
            // For each paired device
            for (BluetoothDevice device : pairedDevices)
            {
                for (String btAddr : btIdsTelium)
                {
                    // Prefix match against the full address, for example "00:7F:54:12:34:56"
                    // against the entry "00:7F:54".
                    if (device.getAddress().startsWith(btAddr))
                    {
                        final BluetoothCompanion  bc = new BluetoothCompanion(device);

                        // The stored string is compared with the whole address, which is the form
                        // BluetoothCompanion.activate writes.
                        if ((mStoredCompanion != null) && device.getAddress().equals(mStoredCompanion))
                            bc.setActivated(true);
                        btCompanions.add(bc);
                    }
                }
            }
        }

        return btCompanions;
    }

    /*
     * Store a IP terminal name, address & port into file
     */
    public class IpTerminal extends Companion
    {
        /**
         * Host address without the leading slash, as built in retrieveIpTerminals.
         */
        private String ip;
        /**
         * Colon-separated hex MAC address.
         */
        private String mac;
        /**
         * Either 0 or 1 as used here; discovery always creates terminals with 0, and
         * getIPTerminals accepts either value when matching the stored string.
         */
        private int ssl;

        public IpTerminal(String name, String mac, String ip, int ssl)
        {
            super(name);
            // The MAC is lower-cased here, so the activation string and equality checks use the
            // lower-case form.
            this.mac = mac.toLowerCase();
            this.ip = ip;
            this.ssl = ssl;
        }

        /**
         * Stores "name_ip_mac_ssl", which detectTypeCompanion classifies as IP and getIPTerminals
         * rebuilds when matching; on a failed write the flag keeps its previous value.
         */
        public boolean activate()
        {
            if (storeCompanion(mName+"_"+ip+"_"+mac+"_"+ssl))
                mActivated = true;
            return (mActivated);
        }

        /*
         * Getters and setters
         */
        public String getIp()
        {
            return (ip);
        }
        public String getMac()
        {
            return (mac);
        }
        public int getSsl()
        {
            return (ssl);
        }
        public void setIp(String ip)
        {
            this.ip = ip;
        }
        public void setMac(String mac)
        {
            this.mac = mac;
        }
        public void setSsl(int ssl)
        {
            this.ssl = ssl;
        }

        @Override
        public String toString()
        {
            return "IpTerminal [name=" + mName +
                    ", mac=" + mac +
                    ", ip=" + ip +
                    ", ssl=" + ssl +
                    ", mActivated=" + mActivated + "]";
        }

        /**
         * Extends Companion.hashCode (outer instance, activation, name) with ip, mac and ssl.
         * Because activation is part of the hash, setActivated changes the hash of a terminal
         * already stored in a HashSet.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + getOuterType().hashCode();

            result = prime * result + ((ip == null) ? 0 : ip.hashCode());
            result = prime * result + ((mac == null) ? 0 : mac.hashCode());
            result = prime * result + ssl;
            return result;
        }

        /**
         * Equal only if every Companion field (same outer instance, activation, name) plus ip, mac
         * and ssl match; the same terminal found through two PclUtilities instances is therefore
         * unequal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            if (!(obj instanceof IpTerminal))
                return false;
            IpTerminal other = (IpTerminal) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (ip == null)
            {
                if (other.ip != null)
                    return false;
            }
            else if (!ip.equals(other.ip))
                return false;
            if (mac == null)
            {
                if (other.mac != null)
                    return false;
            }
            else if (!mac.equals(other.mac))
                return false;
            if (ssl != other.ssl)
                return false;
            return true;
        }

        private PclUtilities getOuterType()
        {
            return PclUtilities.this;
        }
    }

    /*
     * Activate a selected bluetooth companion
     */
    public int ActivateCompanion(String compId)
    {
        // Returns 0 when a paired, prefix-matching device with exactly this address was activated,
        // and 1 in every other case: no adapter, Bluetooth off, address not found, or a failed
        // write.
        int result = 1;

        PclLog.d(TAG, "ActivateCompanion: "+compId);

        Set<BluetoothCompanion> pairedCompanions = GetPairedCompanions();
        if (pairedCompanions == null)
            return result;

        for (BluetoothCompanion bc : pairedCompanions)
        {
            if (bc.mBtDevice.getAddress().equals(compId))
            {
                // Writes the device address to the companion file; a failed write falls through to
                // 1.
                if (bc.activate())
                    return (0);
                break;

            }
        }
        return result;
    }

    /*
     * Activate a selected companion already found.
     * It's useful after having retrieved some IP terminals performing getIPterminal: the app displays
     * the set of found terminals so that the user can select and activate one
     */
    public int activateIpTerminal(IpTerminal ipTerminal)
    {
        // Returns 0 if the terminal's activation string was written and 1 otherwise; the terminal
        // object is marked activated only on success.
        int result = 1;

        PclLog.d(TAG, "activateIpTerminal");
        if (ipTerminal.activate())
            result = 0;

        return (result);
    }

    /*
     * Activate the usb companion with the given name
     */
    public int activateUsbCompanion(String name)
    {
        // Runs the full USB discovery, which sends ATI to every port, then activates the first
        // companion whose reported name equals the argument; 1 means none matched or the write
        // failed.
        PclLog.d(TAG, "activateUsbCompanion name");

        for (UsbCompanion uc : getUsbCompanions())
        {
            if (uc.getName().equals(name))
            {
                if (uc.activate())
                    return (0);
                break;
            }
        }
        return 1;
    }

    /*
         * Return the activated device
         */
    public String getActivatedCompanion()
    {
        // Returns the raw stored string, "" when nothing is activated; detectTypeCompanion tells
        // its kind.
        return (getStoredCompanion());
    }

    public UsbCompanion getUsbCompanion(UsbDevice usbDevice)
    {
        // For a device with an accepted vendor ID: first returns the opened companion if this is
        // its device; otherwise it probes each port. The first companion whose name matches the
        // stored string comes back activated. If a port gives no answer and the stored string is
        // non-empty and classified as USB, an activated companion with that name and no serial
        // port is returned. Otherwise the last port's probe result is returned.
        PclLog.d(TAG, "getUsbCompanion");
        UsbCompanion usbCompanion = null;

        if (isIngenicoUsbDevice(usbDevice))
        {
            // The stored name is read before the lock is taken, so the file read does not hold
            // mUsbDeviceLock.
            String name = getStoredCompanion();

            List<UsbSerialPort> ports = getUsbSerialPorts(usbDevice);

            synchronized (mUsbDeviceLock)
            {
                // An opened device is returned as it is, without sending ATI on a port that is in
                // use.
                if (mUsbCompanionOpenned != null)
                {
                    if (usbDevice.equals(mUsbCompanionOpenned.getUsbDevice()))
                    {
                        return (mUsbCompanionOpenned);
                    }
                }
            }
            // No driver in the probe table: no port to probe.
            if (ports == null)
                return null;
            for (UsbSerialPort p : ports)
            {
                usbCompanion = detectIngenicoDevice(usbDevice, p);
                if (usbCompanion != null)
                {
                    if ((name != null) && usbCompanion.getName().equals(name))
                    {
                        usbCompanion.setActivated(true);
                        return usbCompanion;
                    }
                    else if (name == null)
                        return usbCompanion;
                }
                else{
                    CompanionType ct;
                    if(name != null && !name.isEmpty())
                    {
                        ct = detectTypeCompanion(name);
                        switch (ct){
                            case COMP_USB:
                                // Fallback when the terminal does not answer: it trusts the stored
                                // USB name and builds a companion without a serial port.
                                usbCompanion = new UsbCompanion(usbDevice, name);
                                usbCompanion.setActivated(true);
                                return usbCompanion;
                        }
                    }
                }
            }

        }
        return usbCompanion;
    }
    /**
     * A USB terminal identified by its device and reported name; the serial port is set only when
     * the companion came from an ATI probe or through setUsbSerialPort.
     */
    public class UsbCompanion extends Companion
    {
        private UsbDevice mUsbDevice = null;
        private UsbSerialPort mUsbSerialPort = null;

        public UsbCompanion(UsbDevice usbDevice, String name)
        {
            super(name);
            mUsbDevice = usbDevice;
        }

        public UsbCompanion(UsbDevice usbDevice, String name, UsbSerialPort serialPort)
        {
            super(name);
            mUsbDevice = usbDevice;
            mUsbSerialPort = serialPort;
        }

        /**
         * Stores only the name, so a later discovery recognises the terminal by the name it
         * reports to ATI, not by the physical device.
         */
        public boolean activate()
        {
            if (storeCompanion(mName))
                mActivated = true;
            return (mActivated);
        }

        public UsbDevice getUsbDevice()
        {
            return (mUsbDevice);
        }

        /**
         * Adds the device to Companion's test; hashCode is inherited, so two companions with equal
         * name and activation on different devices share a hash but stay distinct in a set.
         */
        @Override
        public boolean equals(Object obj)
        {
            // Two terminals may report the same name: their devices tell them apart.
            return super.equals(obj) && (obj instanceof UsbCompanion) && mUsbDevice.equals(((UsbCompanion) obj).mUsbDevice);
        }

        /**
         * Return usb serial port if the usb companion is from enumeration
         */
        public UsbSerialPort getUsbSerialPort()
        {
            return (mUsbSerialPort);
        }

        /**
         * Open a connection for the current usb companion and remember it as the opened one
         *
         * @return Connection in case of success or null in case of error
         */
        public UsbDeviceConnection openDevice()
        {
            // Opens the device through UsbManager under the shared lock and registers this
            // companion as the opened one only if a connection came back, replacing any earlier
            // registration. The caller owns the returned connection.
            synchronized (mUsbDeviceLock)
            {
                UsbDeviceConnection udc = mUsbManager.openDevice(mUsbDevice);
                if (udc != null)
                    mUsbCompanionOpenned = this;
                return udc;
            }
        }

        /**
         * Forget the opened usb companion
         */
        public void closeDevice()
        {
            // Only drops the registration; the UsbDeviceConnection returned by openDevice stays
            // open until its owner closes it.
            synchronized (mUsbDeviceLock)
            {
                mUsbCompanionOpenned = null;
            }
        }

        /**
         * Setter for serial port
         */
        public void setUsbSerialPort(UsbSerialPort serialPort)
        {
            mUsbSerialPort = serialPort;
        }
    }

    static public boolean isIngenicoUsbDevice(UsbDevice device)
    {
        // Checks only the vendor ID against three values, the same ones registered in initVidPid;
        // the product ID is not considered here.
        PclLog.d(TAG, "isIngenicoUsbDevice");
        if(     device.getVendorId() == 0x079B ||
                device.getVendorId() == 0x0B00 ||
                device.getVendorId() == 0x26F1        )
            return true;
        else
            return false;
    }

    /*
    * Return a set of USB companion compatible with tables android
    */
    public Set<UsbCompanion> getUsbCompanions()
    {
        // Returns null below API level HONEYCOMB_MR1, where the USB host API is missing, or
        // without a UsbManager. Otherwise every port of every accepted device is probed with ATI,
        // except on a device already registered as opened, which is reported as that companion.
        PclLog.d(TAG, "getUsbCompanions");
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) && (mUsbManager != null))
        {
            Set<UsbCompanion> usbCompanions = new HashSet<UsbCompanion>();
            UsbCompanion usbCompanion = null;
            // Read once for the whole scan so every probed companion is compared against the same
            // stored value.
            String name = getStoredCompanion();

            // Get device prober (abstraction class on top of enumerated usb CDC devices)
            final UsbSerialProber usbDefaultProber = new UsbSerialProber(mProbeTable);
            // Only devices whose vendor/product pair is in the shared probe table get a driver
            // here.
            List<UsbSerialDriver> usbDrivers = usbDefaultProber.findAllDrivers(mUsbManager);

            for (UsbSerialDriver d: usbDrivers)
            {
                UsbDevice device = d.getDevice();

                // Ingenico usb device
                if (isIngenicoUsbDevice(device))
                {
                    List<UsbSerialPort> serialPorts = d.getPorts();
                    for (UsbSerialPort serialPort: serialPorts)
                    {
                        if(name!=null) {
                            // The "LLT" stored name adds one activated companion built on the
                            // first port seen across all devices, without probing; usbCompanion
                            // being non-null prevents a second one.
                            if (name.equals("LLT")) {
                                if(usbCompanion == null) {
                                    usbCompanion = new UsbCompanion(device, name, serialPort);
                                    usbCompanion.setActivated(true);
                                    usbCompanions.add(usbCompanion);
                                }
                            }
                        }
                        synchronized (mUsbDeviceLock)
                        {
                            if (mUsbCompanionOpenned != null)
                            {
                                if (device.equals(mUsbCompanionOpenned.getUsbDevice()))
                                {
                                    usbCompanions.add(mUsbCompanionOpenned);
                                    // Leaves the port loop for this device only, so an opened
                                    // device is neither probed nor added twice; the other devices
                                    // are still scanned.
                                    break;
                                }
                            }
                        }
                        UsbCompanion detectedCompanion = detectIngenicoDevice(device, serialPort);
                        if (detectedCompanion != null)
                        {
                            // The activation flag depends only on the reported name equalling the
                            // stored string.
                            if ((name != null) && detectedCompanion.getName().equals(name))
                                detectedCompanion.setActivated(true);
                            usbCompanions.add(detectedCompanion);
                        }
                    }
                }
            }
            // The set removes duplicates through equals and hashCode, so identical name,
            // activation and device on two ports give one entry.
            return (usbCompanions);
        }
        else
            return (null);
    }

    /*
    * Return the set of Ingenico usb devices found
    */
    public Set<UsbDevice> getUsbDevices()
    {
        // Lists the accepted devices without opening or probing them; returns null when there is
        // no UsbManager, and a device with several ports appears once because the set removes
        // duplicates.
        PclLog.d(TAG, "getUsbDevices");
        final UsbSerialProber usbDefaultProber;

        if (mUsbManager != null)
        {
            Set<UsbDevice> usbDevices = new HashSet<UsbDevice>();
            usbDefaultProber = new UsbSerialProber(mProbeTable);

            // Get device prober (abstraction class on top of enumerated usb CDC devices)
            List<UsbSerialDriver> drivers = usbDefaultProber.findAllDrivers(mUsbManager);
            for (UsbSerialDriver d: drivers)
            {
                List<UsbSerialPort> ports = d.getPorts();
                for (UsbSerialPort p: ports)
                {
                    UsbDevice device = p.getDriver().getDevice();
                    if (isIngenicoUsbDevice(device))
                        usbDevices.add(device);
                }
            }
            return (usbDevices);
        }
        else
            return (null);
    }

    /*
     * Return the first usb serial port of the given device
     */
    public UsbSerialPort getUsbSerialPort(UsbDevice usbDevice)
    {
        // Returns the first non-null port of the driver the probe table gives for this device, or
        // null when the device has no registered vendor/product pair.
        PclLog.d(TAG, "getUsbSerialPort");
        UsbSerialDriver driver = new UsbSerialProber(mProbeTable).probeDevice(usbDevice);

        if (driver != null)
        {
            for (UsbSerialPort p : driver.getPorts())
            {
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    /*
     * Return the usb serial ports of the given device
     */
    public List<UsbSerialPort> getUsbSerialPorts(UsbDevice usbDevice)
    {
        // Returns the driver's port list, or null when the probe table does not match the device,
        // which callers treat as nothing to probe.
        PclLog.d(TAG, "getUsbSerialPort");
        UsbSerialDriver driver = new UsbSerialProber(mProbeTable).probeDevice(usbDevice);

        if (driver != null)
            return driver.getPorts();
        return null;
    }

    public UsbCompanion getConnectedUsbCompanion(UsbDevice usbDevice)
    {
        // Like getUsbCompanion, but it checks the opened companion before touching the file and
        // has no fallback: when no port answers ATI the result is null, or the last unmatched
        // probe result.
        PclLog.d(TAG, "getConnectedUsbCompanion");
        UsbCompanion usbCompanion = null;

        if (isIngenicoUsbDevice(usbDevice))
        {
            synchronized (mUsbDeviceLock)
            {
                if (mUsbCompanionOpenned != null)
                {
                    if (usbDevice.equals(mUsbCompanionOpenned.getUsbDevice()))
                    {
                        return (mUsbCompanionOpenned);
                    }
                }
            }
            String name = getStoredCompanion();

            List<UsbSerialPort> ports = getUsbSerialPorts(usbDevice);
            // No driver in the probe table: no port to probe.
            if (ports == null)
                return null;
            for (UsbSerialPort p : ports)
            {
                usbCompanion = detectIngenicoDevice(usbDevice, p);
                if (usbCompanion != null)
                {
                    if ((name != null) && usbCompanion.getName().equals(name))
                    {
                        usbCompanion.setActivated(true);
                        return usbCompanion;
                    }
                    else if (name == null)
                        return usbCompanion;
                }
            }

        }
        return usbCompanion;
    }
    /**
     * A bonded Bluetooth device; its name comes from BluetoothDevice.getName, which can be null, a
     * case Companion.equals and hashCode handle.
     */
    public class BluetoothCompanion extends Companion
    {
        private BluetoothDevice mBtDevice = null;

        public BluetoothCompanion(final BluetoothDevice btDevice)
        {
            super(btDevice.getName());
            mBtDevice = btDevice;
        }

        public boolean activate()
        {
            // Stores the full address, which detectTypeCompanion recognises as Bluetooth and
            // GetPairedCompanions compares against.
            if (storeCompanion(mBtDevice.getAddress()))
                mActivated = true;
            return (mActivated);
        }

        public BluetoothDevice getBluetoothDevice()
        {
            return (mBtDevice);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two terminals may have the same name, or none: their devices tell them apart.
            return super.equals(obj) && (obj instanceof BluetoothCompanion) && mBtDevice.equals(((BluetoothCompanion) obj).mBtDevice);
        }

    }

    static public boolean isIngenicoBtDevice(String bluetoothAddress)
    {
        // True when the address starts with any entry of the shared prefix list; the comparison is
        // case-sensitive.
        PclLog.d(TAG, "isIngenicoBtDevice: "+bluetoothAddress);
        for (String btAddr : btIdsTelium)
        {
            if (bluetoothAddress.startsWith(btAddr))
                return (true);
        }
        return false;
    }

    /**
     * Common base for all companion kinds. As an inner class, each instance is tied to the
     * PclUtilities that made it, and that link is part of equals and hashCode. It is Serializable
     * so an IpTerminal can be put in a Bundle.
     */
    public class Companion implements Serializable
    {
        /**
         * Name reported by the device or passed in; public, and read directly by subclasses when
         * building activation strings.
         */
        public String mName;
        /**
         * Set by activate after a successful write or by discovery when the companion matches the
         * stored string; it also takes part in equality.
         */
        public boolean mActivated = false;

        public Companion()
        {
        }

        public Companion(String name)
        {
            mName = name;
            mActivated = false;
        }

        public boolean isActivated()
        {
            return (mActivated);
        }

        public String getName()
        {
            return (mName);
        }

        public void setActivated(boolean activated)
        {
            mActivated = activated;
        }

        /**
         * Combines the outer instance, the activation flag (1231 or 1237, as Boolean.hashCode
         * uses) and the name, so flipping activation changes the hash.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();

            result = prime * result + (mActivated ? 1231 : 1237);
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            return result;
        }

        /**
         * Equal only when both belong to the same outer instance (PclUtilities does not override
         * equals, so this is identity), share the activation flag and have equal or both-null
         * names.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Companion))
                return false;
            Companion other = (Companion) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;

            if (mActivated != other.mActivated)
                return false;
            if (mName == null)
            {
                if (other.mName != null)
                    return false;
            }
            else if (!mName.equals(other.mName))
                return false;
            return true;
        }

        private PclUtilities getOuterType()
        {
            return PclUtilities.this;
        }
    }

    /**
     * A terminal on a serial device path; it holds the SerialPort opened during detection, the
     * path, and the name from the ATI reply.
     */
    public class SerialPortCompanion extends Companion
    {
        private SerialPort mSpDevice = null;
        private String mDeviceName;

        public SerialPortCompanion(final SerialPort spDevice, final String deviceName, String commercialName)
        {
            super(commercialName);
            mSpDevice = spDevice;
            mDeviceName = deviceName;
        }

        public boolean activate()
        {
            // Stores "path name", for example "/dev/ttyS3 ABC 12"; the "/dev/" prefix makes
            // detectTypeCompanion classify it as serial, and getSerialPortCompanion compares its
            // toString with the same form.
            if (storeCompanion(this.toString()))
                mActivated = true;
            return (mActivated);
        }
        public SerialPort getSerialPortDevice()
        {
            return (mSpDevice);
        }

        public String getDeviceName()
        {
            return (mDeviceName);
        }

        @Override
        public String toString()
        {
            // The stored activation form: device path, one space, then the name.
            return (mDeviceName + " " + mName);
        }
    }
    /**
     * Retrieve a serial port companion from his pathname and activate it if is this one stored in file
     *
     * @param devicePath for example ("/dev/ttyS3")
     * @return a serial port companion
     */

    public SerialPortCompanion getSerialPortCompanion(String devicePath)
    {
        // Opens the path, sends ATI and returns a companion only if a terminal answers. The
        // returned companion keeps the port open, and the caller must close it through
        // getSerialPortDevice. On any open error null is returned after logging.
        PclLog.d(TAG, "getSerialPortCompanion from "+devicePath);

        SerialPortCompanion spc = null;
        String name = getStoredCompanion();
        try
        {
            final File device = new File(devicePath);
            // Opening can throw SecurityException, IOException or InvalidParameterException, all
            // caught below.
            SerialPort sp = new SerialPort(device, 115200, 0);
            spc = detectIngenicoDevice(sp, devicePath);
            // No terminal answered: no companion holds the port, so it is closed here.
            if (spc == null)
                sp.close();
            // Activated only when "path name" equals the stored string exactly.
            if (spc != null && name != null)
            {
                String aComp = spc.toString();
                if ( aComp.equals(name))
                {
                    PclLog.d(TAG, name+" is Activate");
                    spc.setActivated(true);
                }
            }
        }
        catch (SecurityException e)
        {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        }
        catch (IOException e)
        {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        }
        catch (InvalidParameterException e)
        {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }
        return spc;
    }

    /**
     * Activate a serial port companion according to the Serial Port path
     *
     * @param devicePath the device path of the serial port
     * @param name       the name (in the commercial scope) of the serial port
     * @return The activation result (0 on success, 1 on failure)
     */
    public int activateSerialPortCompanion(String devicePath, String name)
    {
        // Does not send ATI; it only checks that the path can be opened, stores "path name" and
        // closes the port again. Returns 0 when the string was written and 1 otherwise.
        int result = 1;
        PclLog.d(TAG, "activateSerialPortCompanion " + devicePath + ", " + name);
        SerialPortCompanion serialPortCompanion = null;
        try
        {
            File device = new File(devicePath);
            SerialPort sp = new SerialPort(device, 115200, 0);
            serialPortCompanion = new SerialPortCompanion(sp, devicePath, name);
            serialPortCompanion.setActivated(true);

        }
        catch (SecurityException e)
        {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        }
        catch (IOException e)
        {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        }
        catch (InvalidParameterException e)
        {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }

        // Null here means opening the port threw, so nothing is stored.
        if (serialPortCompanion != null)
        {
            if (serialPortCompanion.getName().equals(name))
            {
                if (serialPortCompanion.activate())
                {
                    result = 0;
                    PclLog.d(TAG, "activateSerialPortCompanion " + name + " SUCCESS");
                    // The port is closed after storing; activation persists only in the file.
                    serialPortCompanion.getSerialPortDevice().close();
                }
                else
                {
                    PclLog.e(TAG, "activateSerialPortCompanion device " + name + " activate error ");
                    serialPortCompanion.getSerialPortDevice().close();
                }
            }
            else
            {
                serialPortCompanion.getSerialPortDevice().close();
            }
        }
        else
        {
            PclLog.e(TAG, "activateSerialPortCompanion device " + name + " error ");
        }
        return result;
    }

    /**
     * Retrieve the list of available serial port with the android Serial Port Device API file.
     *
     * @return A set of strings which is a list of Serial Port Device path for example ("/dev/ttyS3")
     */
    public Set<String> getSerialPortDevices()
    {
        // Returns the paths reported by SerialPortFinder; an empty set, not null, when none are
        // found.
        PclLog.d(TAG, "getSerialPortDevices: start search");

        Set<String> devicesFound = new HashSet<String>();

        String[] allDevicesPath = mSerialPortFinder.getAllDevicesPath();
        if (allDevicesPath != null && allDevicesPath.length > 0)
        {
            PclLog.d(TAG, "getAllDevicesPath " + allDevicesPath.length + " devices found");
            for (String devicePath : allDevicesPath)
            {
                devicesFound.add(devicePath);
            }
        }
        else
        {
            PclLog.e(TAG, "No SerialDevice found : ");
        }
        return devicesFound;
    }

    /**
     * Retrieve the list of available Ippersonal Terminal
     *
     * @param handler an handler enabling to be notified of each new IP terminal found. Pass null if it is not asked
     * @return A list containing the Ip Terminals found
     */
    public Set<IpTerminal> getIPTerminals(Handler handler)
    {
        // Blocks while UDP discovery runs, at least 2.5 seconds when nothing answers. Each new
        // terminal also reaches the handler as it is found. The returned terminals are marked
        // activated when they match the stored string.
        PclLog.d(TAG, "getIPTerminals");
        Set<IpTerminal> ipTerminals = retrieveIpTerminals(handler);

        if (ipTerminals.size() > 0) // terminals have been found
        {
            // Actives
            mStoredCompanion = getStoredCompanion();

            if (!mStoredCompanion.isEmpty() && mStoredCompanion != null)
            {
                for (IpTerminal ipt : ipTerminals)
                {
                    // Both ssl values are tried because discovered terminals always carry 0, while
                    // a terminal activated after setSsl(1) was stored with "_1".
                    String s0 = ipt.getName() + "_" + ipt.getIp() + "_" + ipt.getMac() + "_" + 0;
                    String s1 = ipt.getName() + "_" + ipt.getIp() + "_" + ipt.getMac() + "_" + 1;

                    // The active companion is an IP terminal. Does it correspond to the one found
                    // among the terminals currently connected to the network ?
                    if (mStoredCompanion.equals(s0) || mStoredCompanion.equals(s1))
                    {
                        ipt.setActivated(true);
                    }

                }
            }
            // Activation changes a terminal's hash: a new set files each one under its own.
            return (new HashSet<IpTerminal>(ipTerminals));
        }
        else
            return (new HashSet<IpTerminal>());
    }

    /**
     * Same discovery without progress messages.
     */
    public Set<IpTerminal> getIPTerminals()
    {
        return(getIPTerminals(null));
    }

    private Set<IpTerminal> retrieveIpTerminals(Handler handler)
    {
        // Only listens on the receive port for terminal replies; nothing is sent from here.
        DatagramSocket socket   = null;
        Set<IpTerminal> ipTerminals = new HashSet<IpTerminal>();

        // 512 bytes per datagram; a longer datagram is cut to this size by DatagramSocket.receive.
        byte[] receiveBuffer    = new byte[512];

        DatagramPacket receivingPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

        try
        {
            // Created unbound so address reuse can be enabled before bind, letting another socket
            // share port 65003.
            socket = new DatagramSocket(null);

            socket.setReuseAddress(true);
            socket.setSoTimeout(DISCOVER_RCV_TIMEOUT);
            socket.bind(new InetSocketAddress(DISCOVER_RCV_PORT));

            int i = 0;
            // Ends after five counted events. For example, two terminals answering once each and
            // then silence give 2 packets plus 3 timeouts of 500 ms, so the loop stops about 1.5
            // seconds after the last reply.
            while (i < MAX_RCV_UDP_PACKET)
            {
                try
                {
                    socket.receive(receivingPacket);
                }
                catch(IOException e)
                {
                    PclLog.d(TAG, "Socket receive timeout: no udp packet received");
                    // A timeout counts toward the limit, so a quiet network still ends the loop.
                    i++;
                    continue;
                }

                // Sized to match the lengths passed to the native decoder: a name of up to 128
                // bytes and a 6-byte MAC.
                byte[]  name = new byte[128];
                byte[]  mac  = new byte[6];

                if (decodeBroadcastNetworkResponse(receivingPacket.getData(), receivingPacket.getLength(), name, name.length, mac, mac.length))
                {
                    // trim also strips trailing NUL padding left in the fixed 128-byte buffer,
                    // since those chars are at or below space.
                    String nameString = new String(name, UTF_8).trim();
                    // InetAddress.toString yields "/" followed by the literal when no host name is
                    // set, so substring(1) keeps only the address; ssl starts at 0.
                    IpTerminal ipTerminal = new IpTerminal(nameString, byteArrayToStringMacAddress(mac), receivingPacket.getAddress().toString().substring(1), 0);

                    // A repeat reply from the same terminal is equal (same name, mac, ip, ssl, not
                    // yet activated), so it is neither added nor sent to the handler again, though
                    // it still counts toward the limit.
                    if (!ipTerminals.contains(ipTerminal))
                    {
                        ipTerminals.add(ipTerminal);
                        PclLog.d(TAG, "Terminal="+ipTerminal.toString());

                        if (handler != null)
                        {
                            // One message per newly found terminal, delivered on the Handler's
                            // thread while discovery continues.
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(IPTERMINAL_MSG_KEY, ipTerminal);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }
                else
                {
                    PclLog.e(TAG, "Unable to decode TLV_Tree in udp packet received");
                    // An undecodable packet is not counted
                    continue;
                }
                i++;
            }
            socket.close();
        }
        catch (Exception e)
        {
            // Only socket creation errors are logged; any other exception ends discovery silently
            // and returns the terminals found so far.
            if (e instanceof SocketException)
                PclLog.e(TAG, "Unable to create the socket to receive udp packet from telium terminals" + e.getMessage());
        }
        finally
        {
            // Runs even after the close above; closing an already closed DatagramSocket has no
            // effect.
            if (socket != null)
                socket.close();
        }
        return (ipTerminals);
    }

    /**
     * When set, warnings and errors are no longer written to the log file
     * default disable
     * @param setLogCat : true to stop writing the log file
     */
    public void setLogCat(boolean setLogCat)
    {
        // Static flag, so the change applies to every instance and to all PclLog calls from then
        // on.
        mSetLogCat = setLogCat;
    }


    /**
     * To get getLogCatSet log state
     *
     * @return : log state
     */
    public boolean getLogCatSet()
    {
        // Reports the shared flag set by setLogCat or the longer constructor.
        return mSetLogCat;
    }
    /**
     * To add a Usb error event listener
     *
     * @param eventListener
     *            : event listener
     */
    public void addUsbErrorEventListener(UsbError.EventListener eventListener)
    {
        // Registers with the shared mUsbError, which receives the events raised by
        // notifyUsbErrorEvent during USB probing.
        mUsbError.addEventListener(eventListener);
    }

    /**
     * To remove a Usb error event listener
     *
     * @param eventListener
     *            : event listener
     */
    public void removeUsbErrorEventListener(UsbError.EventListener eventListener)
    {
        // Unregisters from the same shared mUsbError.
        mUsbError.removeEventListener(eventListener);
    }

    /*
     * Logging class writing warnings and errors to a file if enabled
     */
    public static class PclLog
    {
        /**
         * All members are static; the logger is used only through class calls.
         */
        private PclLog()
        {
            // private to prevent instantiation
        }

        /**
         * Turns raw bytes into text with the platform default charset and routes them by Android
         * Log priority; any priority other than DEBUG, ERROR, INFO and WARN goes to v.
         */
        public static void logMessage(int level, String tag, byte[] message)
        {
            switch (level)
            {
                case Log.DEBUG:
                    d(tag, new String(message));
                    break;
                case Log.ERROR:
                    e(tag, new String(message));
                    break;
                case Log.INFO:
                    i(tag, new String(message));
                    break;
                case Log.WARN:
                    w(tag, new String(message));
                    break;
                default:
                    v(tag, new String(message));
                    break;
            }
        }

        /**
         * Debug, info and verbose messages are discarded. A message is formatted only with the
         * arguments it is given; text given without arguments is taken as it is.
         */
        public static void d(String tag, String message, Object... args)
        {
            if (!mLogEnabled)
                return;
            // Debug messages are only formatted, not written anywhere
            if (args.length > 0)
                String.format(message, args);
        }

        /**
         * Appends to the log file at ERROR level unless mSetLogCat is set; nothing is sent to
         * logcat.
         */
        public static void e(String tag, String message, Object... args)
        {
            String  msg;

            if (!mLogEnabled)
                return;

            msg = args.length == 0 ? message : String.format(message, args);
            if (!mSetLogCat)
                logToFile(Log.ERROR, tag, msg);
        }

        public static void i(String tag, String message, Object... args)
        {
            if (!mLogEnabled)
                return;

            // Info messages are only formatted, not written anywhere
            if (args.length > 0)
                String.format(message, args);
        }

        public static void v(String tag, String message, Object... args)
        {
            if (!mLogEnabled)
                return;

            // Verbose messages are only formatted, not written anywhere
            if (args.length > 0)
                String.format(message, args);
        }

        /**
         * Same path as e, written at WARN level.
         */
        public static void w(String tag, String message, Object... args)
        {
            String  msg;

            if (!mLogEnabled)
                return;

            msg = args.length == 0 ? message : String.format(message, args);
            if (!mSetLogCat)
                logToFile(Log.WARN, tag, msg);
        }
    }

    /**
     * Rotates when the file is larger than 1 MiB, for example at 1,048,700 bytes: the old
     * FILE_NAME_0 is deleted, the current file is renamed to it and an empty FILE_NAME is created
     * in the same folder. If the rename fails, the file keeps growing and rotation is retried
     * after the next write.
     */
    private static void changeLogFile(File file)
    {
        File file0;

        if (file != null && file.length() > MAX_FILE_LENGTH)
        {
            try
            {
                file0 = new File(file.getParent(), FILE_NAME_0);
                file0.delete();

                if (file.renameTo(file0))
                {
                    file = new File(file.getParent(), FILE_NAME);
                    file.createNewFile();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one line of the form "time LEVEL tag message" and then checks the size, both under
     * mFileLock. It returns silently before any constructor has set mAppContext.
     */
    private static void logToFile(int level, String tag, String message)
    {
        FileWriter      writer = null;
        File fileLog = null;
        if(mAppContext == null)
            return;

        synchronized (mFileLock)
        {
            try
            {
                String  filePath;
                String  defaultFilePath = mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME;
                // A folder given to the constructor replaces the default external files directory;
                // rotation follows it because changeLogFile uses the file's parent.
                if(mLogPathFolder != null)
                {
                    filePath = mLogPathFolder + "/" + FILE_NAME;
                }
                else
                {
                    filePath = defaultFilePath;
                }
                fileLog = new File (filePath);
                if (!fileLog.exists())
                {
                    fileLog.createNewFile();
                }
                writer = new FileWriter(fileLog, true);
                // The digits in "%1s %2s %3s %4s" are minimum field widths, not argument indexes,
                // so fields stay in order and only a shorter value is padded, such as a one-char
                // tag widened to three.
                writer.write(String.format("%1s %2s %3s %4s\r\n", getDateTimeStamp(), getLevel(level), tag, message));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                        writer = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after the writer is closed so the length checked includes the line just
            // written; an exception above leaves fileLog null, or an unwritten file that is not
            // larger than the limit.
            changeLogFile(fileLog);
        }
    }


}
