/*
 * Stand-in for the driver interface of an outside USB serial library that no registry here serves.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();
    List<UsbSerialPort> getPorts();
}
