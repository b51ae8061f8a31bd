/*
 * Stand-in for the port interface of an outside USB serial library that no registry here serves.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    UsbSerialDriver getDriver();
    void open(UsbDeviceConnection connection) throws IOException;
    void close() throws IOException;
    /**
     * Returns the count of bytes read, 0 when nothing came within timeoutMs.
     */
    int read(byte[] dest, int timeoutMs) throws IOException;
    /**
     * Returns the count of bytes written.
     */
    int write(byte[] src, int timeoutMs) throws IOException;
    boolean purgeBuffers(boolean read, boolean write) throws IOException;
}
