/*
 * Keeps a Bluetooth RFCOMM link to the configured remote device open on a background thread and
 * moves its incoming bytes into the service's IpTxQueue. run() loops: it fetches the remote
 * address and calls connect(), which chooses an insecure or secure socket from a connect mode
 * stored in SharedPreferences. It then starts the three IP worker threads and blocks in
 * forwardData() until the link drops. Failed attempts are retried with a growing delay. Other
 * threads send bytes through write() and stop the thread with cancel(); the socket, its streams
 * and BluetoothService.mBtConnected are shared between them.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {


    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    /**
     * True whenever no open socket needs closing. It is set to false as soon as a socket is
     * created and back to true by closeBtSocket, so each socket passes through cleanClose at most
     * once.
     */
    private boolean mmBtSocketClosed = true;
    /**
     * Volatile because cancel() clears it from another thread while run() and forwardData() poll
     * it.
     */
    private volatile boolean mmBtRunning;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;
    /**
     * Remembered connect strategy: 0 means not yet known, 1 means the insecure socket last worked,
     * 2 means the secure socket last worked. run() loads it and connect() saves it.
     */
    private int mmConnectMode = 0;

    private final BluetoothService bluetoothService;

    /**
     * Static, so every BluetoothThread instance shares this one lock. It serialises write()
     * against the closing of the streams and the socket.
     */
    private static final Object mBtSocketLock = new Object();

    public BluetoothThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    // Closes the underlying socket and file descriptor before closing the BluetoothSocket itself
    private static void cleanClose(BluetoothSocket socket) {
        if (socket == null)
            return;

        // The reflective pre-close runs only on API level 17 (JELLY_BEAN_MR1) and newer. Any
        // exception it throws is logged, and socket.close() still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                cleanCloseFix(socket);
            } catch (Exception e) {
                PclService.PclLog.e(PclService.TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
            }
        }
        try {
            socket.close();
        } catch (Exception e) {
            PclService.PclLog.e(PclService.TAG, "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    /**
     * Uses reflection to reach the socket's private mSocket (a LocalSocket) and mPfd (a
     * ParcelFileDescriptor) fields, closes each one and sets the field to null. Holding the
     * socket's own monitor stops this from interleaving with other code that synchronises on the
     * same socket. If a field lookup fails, that part is logged and skipped. IOExceptions from
     * shutdown or close propagate to cleanClose, which logs them.
     */
    private static void cleanCloseFix(BluetoothSocket socket) throws IOException {
        synchronized (socket) {
            Field mSocketField = null;
            LocalSocket tempMSocket = null;
            try {
                mSocketField = socket.getClass().getDeclaredField("mSocket");
                mSocketField.setAccessible(true);
                tempMSocket = (LocalSocket) mSocketField.get(socket);
            } catch (Exception e) {
                PclService.PclLog.e(PclService.TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            final LocalSocket mSocket = tempMSocket;

            if (mSocket != null) {
                mSocket.shutdownInput();    //interrupt input stream
                mSocket.shutdownOutput();   //unblock from writing to output stream
                mSocket.close();            //free the FD
                try {
                    mSocketField.set(socket, null);    //prevent calls to mSocket after it is closed
                } catch (Exception e) {
                    PclService.PclLog.e(PclService.TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            // Also close the ParcelFileDescriptor held by the BluetoothSocket
            Field mPfdField = null;
            ParcelFileDescriptor tempmPfd = null;
            try {
                mPfdField = socket.getClass().getDeclaredField("mPfd");
                mPfdField.setAccessible(true);
                tempmPfd = (ParcelFileDescriptor) mPfdField.get(socket);
            } catch (Exception e) {
                PclService.PclLog.e(PclService.TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            final ParcelFileDescriptor mPfd = tempmPfd;

            if (mPfd != null) {
                mPfd.close();        //should also free the FD
                try {
                    mPfdField.set(socket, null);    //prevent any further calls to mPfd
                } catch (Exception e) {
                    PclService.PclLog.e(PclService.TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }


    /**
     * Closes the current socket only if one exists and is not already marked closed. The shared
     * lock keeps the close from overlapping a write().
     */
    private void closeBtSocket(){
        synchronized (mBtSocketLock) {
            if (mmBtSocket != null) {
                if (!mmBtSocketClosed) {
                    cleanClose(mmBtSocket);
                    mmBtSocketClosed = true;
                }
            }
        }
    }

    /**
     * Tears down in this order: input stream, then output stream (nulled, so write() does nothing
     * afterwards), then the socket. Last it clears mBtConnected, which ends the loop in
     * forwardData().
     */
    private void closeBtStreams() {
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * Returns 0 (strategy unknown) when the preference has never been written.
     */
    private int readConnectMode() {
        SharedPreferences sharedPreferencesSrc = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        return sharedPreferencesSrc.getInt("ConnectMode", 0);
    }

    private void writeConnectMode(int connectMode) {
        final SharedPreferences preferences = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ConnectMode", connectMode);
        // commit() writes synchronously on this thread, so the new mode is stored before the
        // connection attempt continues.
        editor.commit();
    }

    /** Tries an insecure RFCOMM socket first (mode 1), then a secure one (mode 2).
     *  The mode that succeeds is remembered for future connections.
     */
    private boolean connect() {
        // Reset first so the return value reflects only this attempt.
        bluetoothService.mBtConnected = false;

//         Trying insecure method if not already set
        if (mmConnectMode != 2)
        {
                try {
                    // The insecure socket is created by reflection through
                    // createInsecureRfcommSocket on the fixed RFCOMM channel 7. The secure path
                    // below uses the SPP UUID instead.
                    Method getDeclaredMethod = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    try {
                        mmBtSocket = (BluetoothSocket) getDeclaredMethod.invoke(mmBtDevice, 7);
                        mmBtSocketClosed = false;
                    } catch (Exception e) {
                        PclService.PclLog.d(PclService.TAG, "BtThread: Failed to create socket(1)");
                        e.printStackTrace();
                        // If the insecure socket cannot be built, a remembered mode falls back to
                        // 0, which lets the secure path below run. Example: mode 1 plus a missing
                        // method becomes 0; the secure attempt is made, and on success mode 2 is
                        // saved.
                        if (mmConnectMode != 0) {
                            mmConnectMode = 0;
                            writeConnectMode(mmConnectMode);
                        }
                    }
                } catch (Exception e) {
                    PclService.PclLog.d(PclService.TAG, "BtThread: Failed to get method(1)");
                    e.printStackTrace();
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }

            if (mmBtSocket != null) {
                PclService.PclLog.d(PclService.TAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclService.PclLog.d(PclService.TAG, "BtThread: Connection failed(1)");
                    // With mode 1, a failed connect here ends the attempt, because the secure
                    // block is skipped while the mode is 1.
                    closeBtSocket();
                }
            }
        }

        // Trying secure only if connection has failed and insecure mode is not the remembered one
        if (mmConnectMode != 1 && !bluetoothService.mBtConnected) {
            try {
                // Waits one second before the secure attempt. An interrupt restores the interrupt
                // flag and makes connect() return false at once.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                PclService.PclLog.d(PclService.TAG, "BtThread: Interrupted");
                return false;
            }

            try {
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d(PclService.TAG, "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d(PclService.TAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Only an unknown mode is upgraded. Mode 0 becomes 2 after a secure success,
                    // so later attempts skip the insecure path entirely.
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclService.PclLog.d(PclService.TAG, "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }
        if (bluetoothService.mBtConnected) {
            PclService.PclLog.d(PclService.TAG, "BtThread: Connection succeeded");
        }
        return bluetoothService.mBtConnected;
    }


    private void manageConnectedSocket(){

        // Created before the workers start, so any countDown they make lands on this latch.
        // await() below returns only after three countDown calls.
        bluetoothService.mLatch = new CountDownLatch (3);

        PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageConnectedSocket start threads");
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();

        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();

        try {
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only printed; the method then returns as
            // though the workers were running.
            e.printStackTrace();
        }


        PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageConnectedSocket Threads running");
    }

    /**
     * Stops the transmit, receive and IP threads in that order. For each live thread it calls
     * cancel() and then polls every 10 ms until the thread is no longer alive. An interrupt ends
     * that wait and moves on to the next thread. Null or finished threads are skipped.
     */
    private void manageDisconnectedSocket(){

        PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageDisconnectedSocket stop threads");
        if (bluetoothService.mIpTxThread != null) {
            if (bluetoothService.mIpTxThread.isAlive()) {
                PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageDisconnectedSocket stop IpTxThread");
                bluetoothService.mIpTxThread.cancel();
                while (bluetoothService.mIpTxThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        if (bluetoothService.mIpRxThread != null) {
            if (bluetoothService.mIpRxThread.isAlive()) {
                bluetoothService.mIpRxThread.cancel();
                PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageDisconnectedSocket stop IpRxThread");
                bluetoothService.mIpRxThread.cancel();
                while (bluetoothService.mIpRxThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        if (bluetoothService.mIpThread != null) {
            if (bluetoothService.mIpThread.isAlive()) {
                PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageDisconnectedSocket stop IpThread");
                bluetoothService.mIpThread.cancel();
                while (bluetoothService.mIpThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        PclService.PclLog.d(PclService.TAG, "BluetoothThread: manageDisconnectedSocket threads stopped");
    }

    public void run() {
        PclService.PclLog.d(PclService.TAG, "BtThread: Started");

        // Cancel any ongoing discovery before connecting
        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;

        // Read connect mode
        mmConnectMode = readConnectMode();

        // Exponent of the retry delay, which is 2^wait seconds. Successive failed attempts wait 1,
        // 2, 4 and then 8 seconds, and stay at 8 because wait stops growing at 3.
        int wait = 0;
        while (mmBtRunning) {
            // A disabled adapter ends the thread instead of retrying.
            if (!bluetoothService.mBtAdapter.isEnabled()) {
                break;
            }
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if (bluetoothService.mBtRemoteAddress == null) {
                // With no terminal configured, polls getBluetoothAddress() once a second until an
                // address appears or cancel() clears mmBtRunning.
                do {
                    PclService.PclLog.d(PclService.TAG, "BtThread: No terminal configured!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!mmBtRunning) {
                        break;
                    }
                    bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
                } while (bluetoothService.mBtRemoteAddress == null);
            }
            if (mmBtRunning) {
                mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);
                if (connect()) {
                    // cancel() may have run during connect(). Checking the flag again avoids
                    // starting workers for a cancelled thread.
                    if (mmBtRunning) {
	                   try {
	                       mmBtInStream = mmBtSocket.getInputStream();
	                       mmBtOutStream = mmBtSocket.getOutputStream();
	                   } catch (IOException e) {
	                       e.printStackTrace();
	                   }

                       manageConnectedSocket();

                       // Blocks here for the life of the connection. forwardData() returns once
                       // mBtConnected or mmBtRunning becomes false.
                       forwardData();

                       // Connection lost: start over with a fresh retry delay
                       wait = 0;
                       continue;
                    }
                    else {
                        PclService.PclLog.d(PclService.TAG, "BtThread: Cancelled");
                        break;
                    }
                }

                try {
                    // Reached only after connect() fails. A finished connection skips this delay
                    // through the continue above.
                    Thread.sleep((long) Math.pow(2, wait) * 1000);
                    if (wait < 3) {
                        wait++;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(PclService.TAG, "BtThread: Interrupted");
                    break;
                }
            }
        }
        // Runs after every exit from the loop, including one caused by cancel(). The closed flag
        // keeps the socket from being closed a second time.
        closeBtStreams();
        manageDisconnectedSocket();
        PclService.PclLog.d(PclService.TAG, "BtThread: Ended");
    }

    /**
     * Clears the running flag, closes the streams and socket so a read blocked in forwardData()
     * fails, and interrupts the thread to cut short any sleep in run() or connect().
     */
    public void cancel() {
        PclService.PclLog.d(PclService.TAG, "BtThread: Cancelling...");
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }

    /**
     * Reads up to 8192 bytes at a time and copies each chunk, cut to the count actually read, into
     * IpTxQueue. For example, a 20-byte read becomes a new 20-byte array.
     */
    public void forwardData() {
        byte[] buffer = new byte[8192];
        int bytes = -1;

        while (mmBtRunning && bluetoothService.mBtConnected) {
            Arrays.fill(buffer, (byte)0);
            try {
                if (mmBtInStream != null)
                    bytes = mmBtInStream.read(buffer);
                else
                    bytes = -1;
            } catch (IOException e) {
                PclService.PclLog.d(PclService.TAG, "BtThread: read IOException (stream closed)");
                bytes = -1;

            }
            // A null stream, end of stream or read error tears the link down. Because
            // closeBtStreams clears mBtConnected, the loop ends after the 4-second pause and
            // control returns to run().
            if (bytes == -1) {
                PclService.PclLog.d(PclService.TAG, "BtThread: read returns -1 (end stream)");
                closeBtStreams();
                manageDisconnectedSocket();
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    PclService.PclLog.d(PclService.TAG, "BtThread: interrupted");
                }
                continue;
            }
            try {
                byte[] forward = Arrays.copyOf(buffer, bytes);
                // put() can block. If it is interrupted, the chunk is dropped and the link is torn
                // down, as at end of stream.
                bluetoothService.IpTxQueue.put(forward);

            } catch (InterruptedException e) {
                e.printStackTrace();
                closeBtStreams();
                manageDisconnectedSocket();
            }

        }
    }


    /**
     * Called from other threads to send bytes. Holding the shared lock stops the stream from being
     * closed mid-write. Nothing is sent once the output stream is nulled or this BluetoothThread
     * (not the calling thread) is interrupted. An IOException is only logged, so the caller gets
     * no signal that the write failed.
     */
    public void write(byte[] buffer) {
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {

                if (!isInterrupted()) {
                    try {
                        mmBtOutStream.write(buffer);

                    } catch (IOException e) {
                        PclService.PclLog.d(PclService.TAG, "BtThread: write IOException (stream closed)");

                    }
                }
            }
        }
    }

    public void closeInStream(){
        synchronized (mBtSocketLock) {
            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
