/*
 * Relays bytes one way: it reads from a TCP connection to the given port on the local host and
 * writes them into the output stream of the paired SslServerThread. The run loop connects only
 * while that SSL side reports its socket as running, and it retries a failed connect once a
 * second. It then copies chunks until the local peer ends the stream, the SSL output stream is
 * missing or the SSL side stops. Leaving the bridge closes the local socket and also the SSL
 * side's input stream and socket, so the two connections end together.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class SslToIpBridgeThread extends Thread
{
    /**
     * Local TCP port the bridge connects to on InetAddress.getLocalHost().
     */
    private int m_port;

    /**
     * Paired SSL side: its running flag gates both loops, its m_os receives the copied bytes, and
     * its m_is and m_sslSocket are closed here on teardown.
     */
    public SslServerThread m_sslServerThread;

    /**
     * Streams of the local socket, set only after a connect succeeds and closed in the finally
     * block.
     */
    public DataInputStream m_is;

    public DataOutputStream m_os;

    public SslToIpBridgeThread(int port, SslServerThread sslServerThread)
    {
        m_port = port;
        m_sslServerThread = sslServerThread;
    }

    /**
     * The outer loop repeats only after a failed connect; every other path, whether a normal stop
     * or an exception in the bridge, runs cleanup, sets run to false and ends the thread.
     */
    public void run()
    {
        Socket socket = null;

        PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) START THREAD", m_sslServerThread.m_sslPort, m_port));

        boolean run = true;
        while (run)
        {
            // A failed local connect is retried after a pause, without closing the SSL side
            boolean connectFailed = false;
            try
            {
                // When the SSL side is not running, no connection is made and socket stays null,
                // so the stream lookup below throws NullPointerException, which is caught and
                // leads to cleanup and thread exit.
                if (m_sslServerThread.getSocketRunning()) {
                    try {
                        socket = new Socket(InetAddress.getLocalHost(), m_port);
                        PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) CONNECTED", m_sslServerThread.m_sslPort, m_port));
                    }
                    catch (IOException e) {
                        PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                        connectFailed = true;
                    }
                }
                if (!connectFailed)
                {
                    m_is = new DataInputStream(socket.getInputStream());
                    m_os = new DataOutputStream(socket.getOutputStream());

                    PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) START BRIDGE", m_sslServerThread.m_sslPort, m_port));

                    // The running flag is checked again before each blocking read; once it turns
                    // false, the loop leaves normally and falls into the same cleanup.
                    while (m_sslServerThread.getSocketRunning())
                    {
                        byte[] buffer = new byte[1024];

                        // Blocks until the local peer sends up to 1024 bytes; with this nonempty
                        // buffer, read returns -1 only at end of stream and never 0.
                        int len = m_is.read(buffer);

                        // Fetched again on each pass because the field belongs to the SSL side and
                        // may be null at any time.
                        DataOutputStream os = m_sslServerThread.m_os;
                        if ((os != null) && (len > 0))
                        {
                            os.write(buffer, 0, len);
                        }
                        else
                        {
                            if (os == null) {
                                PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null", m_sslServerThread.m_sslPort, m_port));
                            }
                            else {
                                PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", m_sslServerThread.m_sslPort, m_port, len));
                            }

                            // Thrown to reuse the catch and finally path: for example, when the
                            // local peer closes, read returns -1, the len=-1 line is logged, and
                            // both sockets are closed.
                            throw new IOException();
                        }

                    }

                    PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) STOP BRIDGE", m_sslServerThread.m_sslPort, m_port));
                }
            }
            catch (IOException e)
            {
                PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
            catch (NullPointerException e)
            {
                PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
            finally
            {
                // Skipped after a failed connect so that the SSL connection stays open while the
                // connect is retried.
                if (!connectFailed)
                {
                    try
                    {
                        if (m_is != null)
                        {
                            m_is.close();
                        }
                    }
                    catch (IOException e)
                    {
                        PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                    }

                    try
                    {
                        if (m_os != null) {
                            m_os.close();
                        }
                    }
                    catch (IOException e)
                    {
                        PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                    }

                    // Closes the SSL side's stream and socket as well, so the SSL connection does
                    // not outlive this bridge.
                    try
                    {
                        if (m_sslServerThread.m_is != null) {
                            m_sslServerThread.m_is.close();
                        }
                        if (m_sslServerThread.m_sslSocket != null) {
                            m_sslServerThread.m_sslSocket.close();
                        }
                    }
                    catch (Exception e)
                    {
                        PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                    }

                    try
                    {
                        if (socket != null) {
                            socket.close();
                        }
                        PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) Socket closed", m_sslServerThread.m_sslPort, m_port));
                    }
                    catch (IOException e)
                    {
                        PclService.PclLog.e(PclService.TAG, getClass().getName() + String.format("(%d<->%d) Exception:", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                    }
                }
            }

            // Waits one second between connect attempts; an interrupt only cuts the pause short,
            // and the loop then tries again.
            if (connectFailed) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
            else {
                run = false;
            }
        }

        PclService.PclLog.d(PclService.TAG, getClass().getName() + String.format("(%d<->%d) STOP THREAD", m_sslServerThread.m_sslPort, m_port));
    }
}
