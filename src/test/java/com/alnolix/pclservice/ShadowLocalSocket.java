/*
 * Replaces android.net.LocalSocket with a loopback TCP socket. A client socket gets its connection
 * from connect, by looking up the name in ShadowLocalServerSocket.PORTS. A server-side socket has
 * it set by ShadowLocalServerSocket.accept. The stream, shutdown and close calls all go to that
 * TCP socket.
 */
package com.alnolix.pclservice;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The host's missing part: Robolectric has no LocalSocket. This one is a loopback TCP socket to
 * the port that ShadowLocalServerSocket registered under the name.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    /**
     * Package-private so that ShadowLocalServerSocket.accept can set it; null until connect or
     * accept.
     */
    Socket socket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        // With no server registered under that name yet, the connect fails with an IOException.
        if (port == null)
            throw new IOException("Connection refused");
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        // The socket is still null if close runs before connect or accept.
        if (socket != null)
            socket.close();
    }
}
