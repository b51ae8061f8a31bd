/*
 * Runs a single-client relay between a local server socket and the Bluetooth service: run() binds
 * the server socket, releases the service's latch, then loops accepting one client at a time and
 * copying each chunk it reads into BluetoothService.IpRxQueue. write() sends bytes the other way
 * on that client's output stream. When the client ends, a read fails or a queue put is
 * interrupted, the streams and client socket are closed and MSG_PCL_DISCONNECTED is dispatched,
 * and the loop then accepts the next client. cancel(), called from another thread, clears the
 * running flag and closes the sockets so a blocked accept() or read() returns and run() exits
 * through clean().
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;

/**
 * This thread listens on a local socket for incoming connections
 * and puts the received data into {@link BluetoothService#IpRxQueue}.
 */
class IpThread extends Thread {

    // port used in the name of the local server socket
    private static final int RCVPORT = 5184;

    /**
     * The four locks are static, so they are shared by every IpThread instance; each guards one
     * socket or stream field, and closing and writing take the matching lock so they do not act on
     * the same field at once.
     */
    private final static Object mIpOutStreamLock = new Object();
    private final static Object mIpInStreamLock = new Object();
    private final static Object mIpSocketLock = new Object();
    private final static Object mIpServerSocketLock = new Object();

    /**
     * Set true by run() once the server socket exists and cleared by cancel() on another thread;
     * volatile so the loop sees the change on its next pass.
     */
    private volatile boolean mmIpRunning;
    /**
     * Only one client socket and its pair of streams exist at a time, and mmIpSocket being null is
     * what makes the loop call accept() again.
     */
    private LocalServerSocket mmIpServerSocket;
    private LocalSocket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;

    /**
     * Supplies the receive queue, the startup latch and the handler that is told about
     * disconnects.
     */
    private final BluetoothService bluetoothService;

    /**
     * Constructor. Prepares a new IpThread
     */
    public IpThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        this.mmIpServerSocket = null;
        this.mmIpSocket = null;
        this.mmIpInStream = null;
        this.mmIpOutStream = null;
    }


    /**
     * close all sockets
     */
    private void clean() {
        // Called once at the end of run(), after the loop has stopped; the client socket is closed
        // before the listening socket.
        PclService.PclLog.d(PclService.TAG, "IpThread: clean");
        // close all sockets
        closeLocalSocket();
        closeServerSocket();
    }

    /**
     * close Ip Streams and socket
     */
    private void closeIpStreams() {
        // Used after a disconnect while the server keeps running: each stream is closed and nulled
        // under its own lock, so a concurrent write() sees null and does nothing, then the client
        // socket is closed and nulled so the next pass accepts a new client.
        PclService.PclLog.d(PclService.TAG, "IpThread: closeIpStreams");
        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {
                try {
                    mmIpInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpInStream = null;
            }
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        closeLocalSocket();
    }

    /**
     * close local socket
     */
    private void closeLocalSocket() {
        synchronized (mIpSocketLock) {
            if (mmIpSocket != null) {
                try {
                    PclService.PclLog.d(PclService.TAG, "IpThread: shutdownOutput");
                    // Output is shut down before input and close() follows both; once the field is
                    // null, later calls from cancel() or clean() skip the block and do nothing.
                    mmIpSocket.shutdownOutput();
                    PclService.PclLog.d(PclService.TAG, "IpThread: shutdownInput");
                    mmIpSocket.shutdownInput();
                    PclService.PclLog.d(PclService.TAG, "IpThread: close socket");
                    mmIpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A shutdown that failed skipped close(): the socket is closed here.
                    try {
                        mmIpSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                mmIpSocket = null;
            }
        }
    }

    /**
     * close local server socket
     */
    private void closeServerSocket() {
        synchronized (mIpServerSocketLock) {
            if (mmIpServerSocket != null) {
                try {
                    PclService.PclLog.d(PclService.TAG, "IpThread: close server socket");
                    // Os.shutdown needs API 21; on older versions only close() is called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        shutdownServerSocket();
                    }
                    mmIpServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void shutdownServerSocket() {
        try {
            PclService.PclLog.d(PclService.TAG, "IpThread: shutdownServerSocket");
            // Shuts down both directions of the listening descriptor so a thread blocked in
            // accept() on it gets an error; any exception is only logged so that close() still
            // runs afterwards.
            Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close all streams and sockets
     */
    public void cancel() {
        PclService.PclLog.d(PclService.TAG, "IpThread: cancel");
        // The flag is cleared before the sockets are closed, so when accept() or read() then
        // fails, run() sees it is stopping instead of retrying.
        mmIpRunning = false;
        // close all streams and sockets
        closeLocalSocket();
        closeServerSocket();
        // close stream that might be waiting for read()
        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {
                try {
                    PclService.PclLog.d(PclService.TAG, "IpThread: close instream");
                    mmIpInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        PclService.PclLog.d(PclService.TAG, "IpThread: interrupt");
        // The interrupt wakes run() if it is in the one-second retry sleep after a failed
        // accept(), and that path ends the loop.
        this.interrupt();
    }

    @Override
    public void run() {
        PclService.PclLog.d(PclService.TAG, "IpThread: Started");

        try {
            // LocalServerSocket takes a name in the local socket namespace, not a TCP address;
            // with RCVPORT this gives the name "127.0.0.1.5184".
            mmIpServerSocket = new LocalServerSocket("127.0.0.1." + RCVPORT);
        } catch (IOException e) {
            PclService.PclLog.w(PclService.TAG, "IpThread: new ServerSocket failed");
            // The latch is counted down on failure too, so whoever waits on it is released either
            // way; the thread then ends without ever setting mmIpRunning.
            bluetoothService.mLatch.countDown();
            return;
        }
        bluetoothService.mLatch.countDown();

        mmIpRunning = true;
        byte[] buffer;
        int bytes;

        while (mmIpRunning) {
            // A fresh buffer is allocated each pass, and each read is copied to its exact length
            // before queueing, so queued arrays never share storage with a later read.
            buffer = new byte[8192];
            // Accepts only when no client is connected; while one is connected the pass goes
            // straight to read().
            if (mmIpSocket == null && mmIpServerSocket != null) {
                try {
                    PclService.PclLog.d(PclService.TAG, "IpThread: Calling accept...");
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A SocketException ends the loop; other I/O errors are retried after one
                    // second while the thread is running, and end the loop once cancel() has
                    // cleared the flag.
                    if (e instanceof SocketException) {
                        break; // stop loop on SocketException
                    } else if (mmIpRunning) {
                        // retry to accept
                        try {
                            sleep(1000);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            PclService.PclLog.d(PclService.TAG, "IpThread: Interrupted");
                            break;
                        }
                    } else {
                        break; // stop loop when closing
                    }
                }
                // Obtaining the streams under the socket lock makes cancel() wait before closing
                // the socket; if getting a stream fails the error is only logged and mmIpInStream
                // can stay null, so no read happens on that pass.
                synchronized (mIpSocketLock) {
                    if (mmIpSocket != null) {
                        PclService.PclLog.d(PclService.TAG, "IpThread: Connection accepted");

                        try {
                            mmIpInStream = mmIpSocket.getInputStream();
                            mmIpOutStream = mmIpSocket.getOutputStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        PclService.PclLog.d(PclService.TAG, "IpThread: accept failed");
                    }
                }
            }
            if (mmIpInStream != null) {
                try {
                    // Read from the InputStream
                    bytes = mmIpInStream.read(buffer);
                    // A read of -1 means the peer closed the connection. MSG_PCL_DISCONNECTED is
                    // handled synchronously on this thread by dispatchMessage(), not posted.
                    if (bytes == -1) {
                        PclService.PclLog.d(PclService.TAG, "IpThread: End of stream");
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_PCL_DISCONNECTED);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    } else {
                        try {
                            // Example: a read of 300 bytes queues a 300-byte array, not the whole
                            // buffer.
                            byte[] ret = Arrays.copyOf(buffer, bytes);
                            // queue the received data
                            bluetoothService.IpRxQueue.put(ret);
                        } catch (InterruptedException e) {
                            PclService.PclLog.d(PclService.TAG, "IpThread: InterruptedException(put)");
                            // An interrupted put() is handled like a lost connection: the streams
                            // are dropped and MSG_PCL_DISCONNECTED is dispatched.
                            closeIpStreams();
                            Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_PCL_DISCONNECTED);
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    // A read error, including one caused by cancel() closing the stream, is
                    // handled like end of stream; the loop then exits only if mmIpRunning was
                    // cleared.
                    PclService.PclLog.d(PclService.TAG, "IpThread: IOException(read) " + e.getMessage());
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_PCL_DISCONNECTED);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        // cleanup
        clean();
        PclService.PclLog.d(PclService.TAG, "IpThread: Ended");
    }


    /**
     * Write raw Ip packet to the connected OutStream
     *
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer) {
        // Runs on the caller's thread; holding the output lock means closeIpStreams() cannot close
        // the stream mid-write. With no client connected the bytes are dropped, and a write error
        // is only logged, so callers get no failure signal.
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(buffer);
                    mmIpOutStream.flush();
                } catch (IOException e) {
                    PclService.PclLog.d(PclService.TAG, "IpThread: write IOException");
                }
            }
        }
    }
}
