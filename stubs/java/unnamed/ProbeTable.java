/*
 * Stand-in for the probe table of an outside USB serial library that no registry here serves:
 * maps a vendor and product id to the driver class that serves the device.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Integer, Class<? extends UsbSerialDriver>> mProducts = new HashMap<Integer, Class<? extends UsbSerialDriver>>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        synchronized (mProducts) {
            mProducts.put((vendorId << 16) | (productId & 0xFFFF), driverClass);
        }
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        synchronized (mProducts) {
            return mProducts.get((vendorId << 16) | (productId & 0xFFFF));
        }
    }
}
