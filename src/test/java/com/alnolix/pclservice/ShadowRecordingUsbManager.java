/*
 * Extends Robolectric's UsbManager shadow: openDevice behaves as before and also queues each
 * connection in OPENED. A test can wait there for the connection the code under test opened, then
 * act as the USB terminal on it.
 */
package com.alnolix.pclservice;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Robolectric's UsbManager, which also hands each connection it opens to the test, so that the
 * test can play the USB terminal on it.
 */
@Implements(UsbManager.class)
public class ShadowRecordingUsbManager extends ShadowUsbManager {

    /**
     * Static and unbounded, so it is shared by every instance and test in the JVM; connections
     * stay queued until taken.
     */
    static final BlockingQueue<UsbDeviceConnection> OPENED = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        OPENED.add(connection);
        return connection;
    }
}
