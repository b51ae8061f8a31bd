/*
 * Stand-in for a driver of an outside USB serial library that no registry here serves: one port
 * on the device's bulk endpoints. Reads go through UsbRequest, one request of the IN endpoint's
 * packet size at a time, on a reader thread; writes are bulk transfers. No line settings.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serves one port over the first interface that has both a bulk IN and a bulk OUT endpoint: open
 * claims that interface and starts a reader thread that queues one UsbRequest of the IN endpoint's
 * packet size at a time and puts each nonempty result on a queue, which read drains with a
 * timeout, keeping bytes that did not fit for the next call, while write is a single bulk
 * transfer. The reader stops once close clears the connection or a request fails, and no baud rate
 * or other line settings are applied.
 */
public class UsbSerialDriverType implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new BulkPort();

    public UsbSerialDriverType(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class BulkPort implements UsbSerialPort {

        private volatile UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mRequest;
        private final LinkedBlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<byte[]>();
        private byte[] mPending;

        @Override
        public UsbSerialDriver getDriver() {
            return UsbSerialDriverType.this;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null)
                throw new IOException("Already open");
            for (int i = 0; i < mDevice.getInterfaceCount() && mInterface == null; i++) {
                UsbInterface intf = mDevice.getInterface(i);
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                        continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                        in = ep;
                    else
                        out = ep;
                }
                if (in != null && out != null) {
                    mInterface = intf;
                    mReadEndpoint = in;
                    mWriteEndpoint = out;
                }
            }
            if (mInterface == null)
                throw new IOException("No bulk endpoints");
            if (!connection.claimInterface(mInterface, true)) {
                mInterface = null;
                throw new IOException("Cannot claim interface");
            }
            mRequest = new UsbRequest();
            mRequest.initialize(connection, mReadEndpoint);
            mReceived.clear();
            mPending = null;
            mConnection = connection;
            final UsbRequest request = mRequest;
            final int packetSize = mReadEndpoint.getMaxPacketSize();
            new Thread("UsbSerialReader") {
                @Override
                public void run() {
                    try {
                        while (mConnection == connection) {
                            ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                            if (!request.queue(buffer) || connection.requestWait() != request)
                                break;
                            if (buffer.position() > 0)
                                mReceived.add(Arrays.copyOf(buffer.array(), buffer.position()));
                        }
                    } catch (RuntimeException e) {
                        // the request was closed while waiting
                    }
                }
            }.start();
        }

        @Override
        public synchronized void close() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Already closed");
            mConnection = null;
            mRequest.cancel();
            mRequest.close();
            connection.releaseInterface(mInterface);
            mInterface = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            if (mConnection == null)
                throw new IOException("Port not open");
            byte[] chunk = mPending;
            mPending = null;
            try {
                if (chunk == null)
                    chunk = mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (chunk == null)
                return 0;
            int count = Math.min(dest.length, chunk.length);
            System.arraycopy(chunk, 0, dest, 0, count);
            if (count < chunk.length)
                mPending = Arrays.copyOfRange(chunk, count, chunk.length);
            return count;
        }

        @Override
        public int write(byte[] src, int timeoutMs) throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Port not open");
            int count = connection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMs);
            if (count < 0)
                throw new IOException("Write failed");
            return count;
        }

        @Override
        public boolean purgeBuffers(boolean read, boolean write) {
            if (read) {
                mReceived.clear();
                mPending = null;
            }
            return true;
        }
    }
}
