/*
 * Runs BluetoothService under Robolectric and checks each link end to end. Bytes fed into a shadow
 * Bluetooth socket or a simulated USB terminal must come out of the local socket the PCL side
 * connects to, and bytes must also flow the other way. For IP, the tests catch the UDP connect
 * requests and run the TLS bridge on real loopback sockets. The service works on its own threads,
 * so every wait goes through retry, read or sslStates, which poll until TIMEOUT_MS, and the main
 * looper is idled by hand so that broadcasts get delivered. Sockets are collected in opened and
 * closed after each test, which frees fixed ports for the next one.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.alnolix.pclutilities.SslObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest extends PclTestSupport {

    /**
     * Bounds every poll and socket read, so a broken link fails a test after 10 s instead of
     * hanging it.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String PASSWORD = "secret";
    private static final String SSL_NOTIFY = "com.alnolix.pclservice.intent.action.SSL_NOTIFY";

    /**
     * Every socket a test opens is added here, including those made inside retry attempts, so the
     * After method can close it.
     */
    private final List<Closeable> opened = new ArrayList<>();
    private UsbTerminal usbTerminal;

    @Before
    public void forgetEarlierLinks() {
        // Both are static, so without clearing them one test would see entries left by an earlier
        // one.
        ShadowLocalServerSocket.PORTS.clear();
        ShadowRecordingUsbManager.OPENED.clear();
    }

    @After
    public void closeTerminalAndSockets() throws IOException {
        // Interrupting ends UsbTerminal's loop; it runs until now because its pipe needs a live
        // writer while the test reads.
        if (usbTerminal != null)
            usbTerminal.interrupt();
        for (Closeable c : opened)
            c.close();
    }

    @Test
    public void bluetoothLinkBridgesTerminalAndPclAndStoresTheConnectMode() throws Exception {
        activateBluetoothCompanion();
        bind();
        BluetoothService service = startRequestedBluetoothService();
        // Connected after the start, because connectPcl can only succeed once IpThread's server is
        // up; it retries until then.
        LocalSocket pcl = connectPcl();
        // the socket Robolectric made for createInsecureRfcommSocket is held only there
        ShadowBluetoothSocket bt = shadowOf((BluetoothSocket) field(field(service, "mBluetoothThread"), "mmBtSocket"));

        bt.getInputStreamFeeder().write("from terminal".getBytes());
        assertEquals("from terminal", read(pcl.getInputStream(), 13));
        pcl.getOutputStream().write("to terminal".getBytes());
        // The sink is a pipe, so read polls until 11 bytes are there and returns fewer on timeout,
        // which makes the comparison fail.
        assertEquals("to terminal", read(bt.getOutputStreamSink(), 11));
        // the insecure socket (mode 1) connected first
        assertEquals(1, app().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).getInt("ConnectMode", 0));
    }

    @Test
    public void usbLinkBridgesTerminalAndPclUntilDetached() throws Exception {
        UsbDevice device = usbDevice();
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Started before activation, so any ATI probe sent while the device is opened is answered
        // with "Term 9".
        usbTerminal = new UsbTerminal("Term 9");
        assertEquals(0, pclUtilities().activateUsbCompanion("Term 9"));
        bind();
        startRequestedBluetoothService();
        LocalSocket pcl = connectPcl();

        // Writing toward the terminal first matters: link is set only when the terminal gets
        // non-probe data, and the next write goes through link.
        pcl.getOutputStream().write("to terminal".getBytes());
        assertEquals("to terminal", read(usbTerminal.received, 11));
        shadowOf(usbTerminal.link).writeIncomingData("from terminal".getBytes());
        assertEquals("from terminal", read(pcl.getInputStream(), 13));

        // Removing the device, broadcasting the detach and idling the main looper to deliver it
        // closes the bridge; -1 shows that the PCL socket reached end of stream.
        shadowOf(usb).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, pcl.getInputStream().read());
    }

    @Test
    public void ipLinkSendsConnectRequestsUntilThePclIsConnected() throws Exception {
        // Bound before the link starts so that the first connect request is caught; the assertions
        // below show the requests arrive on port 65004.
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 65004));
        opened.add(udp);
        udp.setSoTimeout(TIMEOUT_MS);
        PclService service = startTlsLink();

        DatagramPacket request = new DatagramPacket(new byte[200], 200);
        udp.receive(request);
        // Tag 0x01 carries the name, 0x02 the six bytes of the MAC string given to IpTerminal, and
        // 0x04 the flag 1 it was given.
        Map<Integer, byte[]> items = tlv(Arrays.copyOf(request.getData(), request.getLength()));
        assertEquals("Term_7", new String(items.get(0x01)));
        assertArrayEquals(new byte[] {0x54, 0x7F, 0x54, 0x0A, 0x0B, 0x0C}, items.get(0x02));
        assertArrayEquals(new byte[] {1}, items.get(0x04));

        service.notifyConnection(true);
        shadowOf(Looper.getMainLooper()).idle();
        udp.setSoTimeout(1000);
        // After notifyConnection(true), requests already sent may still arrive, so up to three are
        // drained with a 1 s wait each; then 1.5 s with none must pass.
        for (int i = 0; i < 3 && receives(udp); i++)
            ; // requests already on their way
        udp.setSoTimeout(1500);
        assertFalse(receives(udp));
    }

    @Test
    public void tlsLinkBridgesATrustedClientToThePclPortAndRefusesAnUntrustedOne() throws Exception {
        // Listens on PCL_TCP_PORT as the PCL side would; accept returns once SslServerThread
        // relays a TLS client here.
        ServerSocket pclPort = new ServerSocket(BluetoothService.PCL_TCP_PORT, 1, InetAddress.getLocalHost());
        opened.add(pclPort);
        pclPort.setSoTimeout(TIMEOUT_MS);
        startTlsLink();
        SSLSocket tls = tlsClient("client.p12");
        Socket pcl = pclPort.accept();
        opened.add(pcl);
        pcl.setSoTimeout(TIMEOUT_MS);

        tls.getOutputStream().write("from terminal".getBytes());
        assertEquals("from terminal", read(pcl.getInputStream(), 13));
        pcl.getOutputStream().write("to terminal".getBytes());
        assertEquals("to terminal", read(tls.getInputStream(), 11));
        // Closed before the untrusted attempt, which the test expects to fail its handshake with
        // SSLException.
        tls.close();
        assertThrows(SSLException.class, () -> tlsClient("untrusted.p12"));
    }

    @Test
    public void tlsStateReachesIsSslCertificateKo() throws Exception {
        PclService service = startTlsLink();
        // a refusal changes the state only after a connection: the first client is trusted
        tlsClient("client.p12").close();
        // sslStates returns every SSL_NOTIFY sent so far, so each list is the whole history: true
        // for the trusted client, then false for the refusal.
        assertEquals(Arrays.asList(true), sslStates(1));

        assertThrows(SSLException.class, () -> tlsClient("untrusted.p12"));
        assertEquals(Arrays.asList(true, false), sslStates(2));
        assertTrue(service.isSslCertificateKo());

        // the refusal restarts the TLS server, which resets a connection made to the old one
        retry(IOException.class, () -> tlsClient("client.p12")).close();
        // The third state, true, clears isSslCertificateKo again.
        assertEquals(Arrays.asList(true, false, true), sslStates(3));
        assertFalse(service.isSslCertificateKo());
    }

    /** An IP companion at 127.0.0.1 with TLS, started with the test key store and trust store. */
    private PclService startTlsLink() throws Exception {
        // an earlier test's TLS server frees its port within a second
        retry(BindException.class, () -> {
            // Binding and closing a throwaway server shows that SSL_PORT is free; BindException
            // means an earlier server still holds it.
            new ServerSocket(BluetoothService.SSL_PORT, 1, InetAddress.getLoopbackAddress()).close();
            return null;
        });
        DhcpInfo loopback = new DhcpInfo();
        loopback.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
        // An all-ones netmask makes the simulated Wi-Fi network the single loopback address.
        loopback.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);
        assertTrue(pclUtilities().new IpTerminal("Term_7", "54:7F:54:0A:0B:0C", "127.0.0.1", 1).activate());
        PclService service = bind(startIntent()
                .putExtra("SSL_KEYSTORE", new SslObject(resource("server.p12"), PASSWORD))
                .putExtra("SSL_TRUSTSTORE", new SslObject(resource("trust.pem"), null)));
        startRequestedBluetoothService();
        return service;
    }

    private SSLSocket tlsClient(String keyStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(keyStore), PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Using server.p12 as the trust store lets the client accept the server's own certificate.
        trust.init(keyStore("server.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Only ConnectException, meaning nothing listens yet, is retried; a handshake failure is
        // rethrown at once.
        return retry(ConnectException.class, () -> {
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), BluetoothService.SSL_PORT);
            opened.add(socket);
            socket.setSoTimeout(TIMEOUT_MS);
            // Forcing the handshake here makes a refused certificate throw from tlsClient rather
            // than at the first read or write.
            socket.startHandshake();
            return socket;
        });
    }

    /** SSL_STATE of the SSL_NOTIFY broadcasts, once there are n, delivered to the receivers. */
    private static List<Boolean> sslStates(int n) throws InterruptedException {
        List<Boolean> states = new ArrayList<>();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Rebuilt from all broadcasts on each pass, so the full history is returned; fewer than n
        // after the deadline lets the caller's assertEquals show what did arrive.
        while (states.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            states.clear();
            for (Intent intent : shadowOf(app()).getBroadcastIntents())
                if (SSL_NOTIFY.equals(intent.getAction()))
                    states.add(intent.getBooleanExtra("SSL_STATE", false));
        }
        return states;
    }

    private static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(resource(name))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static String resource(String name) throws Exception {
        return new File(BluetoothServiceTest.class.getResource("/tls/" + name).toURI()).getPath();
    }

    private static Map<Integer, byte[]> tlv(byte[] frame) {
        Map<Integer, byte[]> items = new HashMap<>();
        // Each item is a tag, a length and a value. For {1,2,'a','b',4,1,1}, i goes 0, 4, 7: tag 1
        // gets "ab", tag 4 gets {1}, and at 7 no length byte is left, so the loop ends. The mask
        // lets lengths reach 255, and a repeated tag keeps its last value.
        for (int i = 0; i + 1 < frame.length; i += 2 + (frame[i + 1] & 0xFF))
            items.put((int) frame[i], Arrays.copyOfRange(frame, i + 2, i + 2 + (frame[i + 1] & 0xFF)));
        return items;
    }

    /**
     * True if a datagram arrives before the socket's timeout, false on timeout; other IO errors
     * propagate.
     */
    private static boolean receives(DatagramSocket udp) throws IOException {
        try {
            udp.receive(new DatagramPacket(new byte[200], 200));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** A client of IpThread's local socket, as the PCL side connects, once the server exists. */
    private LocalSocket connectPcl() throws Exception {
        // IOException means IpThread's server is not up yet.
        return retry(IOException.class, () -> {
            LocalSocket socket = new LocalSocket();
            socket.connect(new LocalSocketAddress("127.0.0.1.5184"));
            opened.add(socket);
            ((ShadowLocalSocket) Shadow.extract(socket)).socket.setSoTimeout(TIMEOUT_MS);
            return socket;
        });
    }

    /** What the attempt returns once it stops failing with notYet, polled until the deadline. */
    private static <T> T retry(Class<? extends Exception> notYet, Callable<T> attempt) throws Exception {
        // Only notYet is retried, every 20 ms; any other exception, or notYet after the deadline,
        // reaches the test.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            try {
                return attempt.call();
            } catch (Exception e) {
                if (!notYet.isInstance(e) || System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(20);
            }
        }
    }

    /** n bytes; a socket's timeout bounds the wait, a pipe is polled until it holds them. */
    private static String read(InputStream in, int n) throws Exception {
        // A pipe read has no timeout and would block, so this waits on available and then trims n:
        // if 5 of 11 bytes came, those 5 are returned and the comparison fails.
        if (in instanceof PipedInputStream) {
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (in.available() < n && System.currentTimeMillis() < end)
                Thread.sleep(10);
            n = Math.min(n, in.available());
        }
        return new String(in.readNBytes(n));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** An allowed terminal (0B00/0054) with one bulk interface; the IN packet is one byte, as
     * Robolectric's UsbRequest.queue returns only a full buffer. */
    private static UsbDevice usbDevice() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 has the direction bit set, which makes it the IN endpoint; 0x01 is OUT, with
        // 64-byte packets.
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new Parcelable[] {serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0B00, 0x0054, 0, 0, 0, "maker", "terminal", "1.0",
                new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    /**
     * The USB terminal on every connection the code opens: answers each ATI probe with its name,
     * and passes what the link writes to received. It lives until the test ends, as the piped
     * streams need their writer alive.
     */
    private static class UsbTerminal extends Thread {
        final PipedInputStream received = new PipedInputStream();
        volatile UsbDeviceConnection link;
        private final PipedOutputStream sink;
        private final String name;

        UsbTerminal(String name) throws IOException {
            this.name = name;
            sink = new PipedOutputStream(received);
            start();
        }

        @Override
        public void run() {
            List<UsbDeviceConnection> connections = new ArrayList<>();
            try {
                while (true) {
                    // Connections opened since the last pass join the list; each pass reads what
                    // the service has written on all of them.
                    ShadowRecordingUsbManager.OPENED.drainTo(connections);
                    for (UsbDeviceConnection connection : connections) {
                        byte[] data;
                        try {
                            InputStream out = shadowOf(connection).getOutgoingDataStream();
                            data = out.readNBytes(out.available());
                        } catch (IOException | RuntimeException notClaimed) {
                            // A connection whose stream cannot be read yet is skipped and tried
                            // again on the next pass.
                            continue;
                        }
                        // The probe must arrive in a single pass as exactly "ATI" and a carriage
                        // return; anything else that is non-empty counts as link data.
                        if ("ATI\r".equals(new String(data))) {
                            shadowOf(connection).writeIncomingData(("\r\n" + name + "\r\n\r\nOK\r\n").getBytes());
                        } else if (data.length > 0) {
                            // Remembers the connection the link uses, so the test can write
                            // incoming data to it.
                            link = connection;
                            sink.write(data);
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException | IOException end) {
                // the test is over
            }
        }
    }
}
