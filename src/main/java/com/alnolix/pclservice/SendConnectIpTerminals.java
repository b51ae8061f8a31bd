/*
 * Background task that sends an encoded connect request over UDP to a terminal every half second
 * until quit() is called. Each pass checks network state and the connected flag set through
 * setPclIsConnected(); when a request should go out, it picks the target (the given address, a
 * known terminal with the same MAC if that address is unreachable, or the Wi-Fi broadcast address
 * after repeated reachable passes), encodes the request in native code with this device's IPv4
 * address, the name, the MAC and the SSL flag, and sends it.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = PclService.TAG;
    public Context context;
    public InetAddress connectRequestAdress;
    public String name;
    public String macAddress;
    public boolean isSSL = false;
    /**
     * Both flags are volatile because quit() and setPclIsConnected() can be called from other
     * threads while doInBackground() loops.
     */
    private volatile boolean exitTask = false;
    private volatile boolean pclIsConnected = false;
    private PclUtilities pclUtilities;
    /**
     * After a number of tries on a reachable IP address, no confirmation is received.
     * The connect packet can be send with broadcast address as well.
     */
    public static final int TRIES_ON_REACHABLE_BEFORE_BROADCAST = 5;
    /**
     * UDP port the connect request is sent to.
     */
    private static final int DISCOVER_SEND_PORT = 65004;

    public SendConnectIpTerminals(Context context, PclUtilities pclUtilities, String name, String address, String macAddress, boolean isSSL) {
        this.context = context;
        this.pclUtilities = pclUtilities;
        this.name = name;
        // A null or unresolvable address falls back to the Wi-Fi broadcast address.
        this.connectRequestAdress = getInetAddress(context, address);
        this.macAddress = macAddress;
        this.isSSL = isSSL;
    }

    /**
     * doInBackground sends the first encodedResultLen[0] bytes of encodedResult only when this
     * returns true.
     */
    private native boolean encodeConnectRequestC(final int connectIpAddress, final byte[] p_label, final int labelLength, final byte[] p_macAddress, final int macAddrLength, final int isSSL, final byte[] encodedResult, final int[] encodedResultLen);

    private InetAddress getInetAddress(Context context, String address) {
        if (address != null) {
            try {
                return InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                PclService.PclLog.w(TAG, Log.getStackTraceString(e));
            }
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        // broadcast address of the wifi network
        int mask = dhcp.ipAddress & dhcp.netmask;
        mask = mask | ~dhcp.netmask;

        // The low byte goes into quads[0], matching DhcpInfo's layout with the first octet in the
        // low byte, so the address comes out in dotted order.
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((mask >> k * 8) & 0xFF);
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static byte[] macStringToByteArray(String macString) {
        // Expects colon-separated hex pairs such as 00:1a:2b:3c:4d:5e, giving six bytes; fewer
        // parts leave trailing zero bytes and more than six throw ArrayIndexOutOfBoundsException.
        String[] macByteStrArray = macString.toLowerCase().split(":");
        byte[] macByteArray = new byte[6];

        for (int i = 0; i < macByteStrArray.length; i++) {
            macByteArray[i] = (byte) Integer.parseInt(macByteStrArray[i], 16);
        }

        return macByteArray;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // The socket is recreated and closed on each pass; result keeps the last encode outcome
        // and is what the task returns after quit().
        DatagramSocket clientSocket = null;
        DatagramPacket sendPacket = null;
        int tries = 0;
        boolean result = false;
        while (!exitTask) {
            try {
                // Nothing is sent while already connected or without a network; such a pass only
                // resets the try counter.
                if (!pclIsConnected && NetworkUtils.isConnected(context)) {
                    clientSocket = new DatagramSocket();
                    // isReachable waits up to 500 ms. When the address does not answer, known
                    // terminals are searched for the same MAC, and the first whose IP resolves
                    // becomes the new target and is activated; the request still goes out this
                    // pass.
                    if (!connectRequestAdress.isReachable(500)) {
                        PclService.PclLog.i(TAG, connectRequestAdress.getHostAddress() + " unreachable");

                        retry_wifi:
                        for (PclUtilities.IpTerminal ipTerminal : pclUtilities.getIPTerminals()) {
                            // look for a known terminal with the same MAC address
                            if (this.macAddress.equals(ipTerminal.getMac())) {
                                PclService.PclLog.d(TAG, "same mac address found: " + ipTerminal);
                                try {
                                    this.connectRequestAdress = InetAddress.getByName(ipTerminal.getIp());
                                    ipTerminal.activate();
                                    break retry_wifi;
                                } catch (UnknownHostException e) {
                                    PclService.PclLog.w(TAG, Log.getStackTraceString(e));
                                }
                            }
                        }
                        tries = 0;
                    } else {
                        // tries counts consecutive reachable passes; the test uses the old value,
                        // so with the limit 5 the seventh such pass (tries 6) switches to
                        // broadcast, and the target stays the broadcast address unless a later
                        // unreachable pass replaces it.
                        if (tries++ > TRIES_ON_REACHABLE_BEFORE_BROADCAST) {
                            PclService.PclLog.i(TAG, "reachable address does not connect. Trying broadcast");
                            connectRequestAdress = getInetAddress(context, null);
                            clientSocket.setBroadcast(true);
                            tries = 0;
                        }
                    }
                    int[] encodedTlvLength = new int[1];
                    // 200 bytes is the room given to the native encoder for the request.
                    byte[] encodedTlv = new byte[200];
                    long ipAddress = getIPAddress();
                    byte[] macBytes = macStringToByteArray(this.macAddress);
                    // The address from getIPAddress() is cast to int, keeping its low 32 bits.
                    result = encodeConnectRequestC((int) ipAddress, name.getBytes(), name.getBytes().length, macBytes, macBytes.length, ((isSSL) ? 1 : 0), encodedTlv, encodedTlvLength);
                    PclService.PclLog.d(TAG, "encodeConnectRequest:" + "name=" + name + " mac=" + this.macAddress + " to " + connectRequestAdress.getHostAddress());

                    if (result) {
                        sendPacket = new DatagramPacket(encodedTlv, encodedTlvLength[0], connectRequestAdress, DISCOVER_SEND_PORT);
                        clientSocket.send(sendPacket);
                    } else {
                        // The catch below swallows this, so a failed encode just waits for the
                        // next pass.
                        throw new Exception("Unable to encode TLV_Tree");
                    }
                } else {
                    tries = 0;
                }
            } catch (Exception ignore) {
            } finally {
                // Runs on every pass, failures included: the socket is closed and the loop waits
                // 500 ms, which sets the send rate; an interrupt during the sleep is ignored, so
                // only quit() ends the task.
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in ipToLong form, or 0 if
     * there is none or enumeration fails; an address with no ':' counts as IPv4.
     */
    public long getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddr = inetAddress.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIPv4) {
                            return ipToLong(sAddr);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    public long ipToLong(String ipAddress) {

        String[] ipAddressInArray = ipAddress.split("\\.");

        long result = 0;
        for (int i = 0; i < ipAddressInArray.length; i++) {
            // the first part becomes the least significant byte
            int ip = Integer.parseInt(ipAddressInArray[i]);
            result += ip * Math.pow(256, i);
        }
        return result;
    }

    public void quit() {
        // Seen by the loop at its next check, so the task ends after the current pass, including
        // its 500 ms sleep.
        exitTask = true;
    }

    public void setPclIsConnected(boolean pclIsConnected) {
        // While true, passes send nothing; clearing it resumes sending on the next pass.
        this.pclIsConnected = pclIsConnected;
    }

}
