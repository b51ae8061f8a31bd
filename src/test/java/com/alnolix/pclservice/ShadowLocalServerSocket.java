/*
 * Replaces android.net.LocalServerSocket with a loopback TCP server. It records its port in PORTS
 * under the socket name, so ShadowLocalSocket.connect can find it. Each accepted TCP socket is
 * wrapped in a new LocalSocket.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's missing part: Robolectric has no LocalServerSocket. This one listens on a loopback
 * TCP port, registered under the socket's name for ShadowLocalSocket.connect.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    /**
     * Name-to-port table, concurrent because the server and the connecting side run on different
     * threads.
     */
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private ServerSocket server;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Port 0 lets the system choose a free port; the socket is bound to loopback only, with a
        // backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        PORTS.put(name, server.getLocalPort());
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).socket = server.accept();
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
