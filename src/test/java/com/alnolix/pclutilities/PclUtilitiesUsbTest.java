/*
 * Exercises how PclUtilities finds, names, activates and reports errors for terminals on USB,
 * using fake devices attached to the shadowed UsbManager. Calls that talk to a terminal run on a
 * thread of their own through inBackground, because they block until a reply comes. Meanwhile the
 * test thread plays the terminal in answer(): it takes each connection the code opens from the
 * OPENED queue of ShadowRecordingUsbManager, checks the command and feeds back a reply. So each
 * test starts the call, answers once per probe in the order connections are opened, and only then
 * waits on the result.
 */
package com.alnolix.pclutilities;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import com.alnolix.pclservice.PclTestSupport;
import com.alnolix.pclservice.ShadowRecordingUsbManager;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesUsbTest extends PclTestSupport {

    /**
     * The reply every answering terminal sends to ATI\r, from which the tests expect the code to
     * name the companion Desk 5000. It is 19 bytes long, so with an IN packet size of 1 it reaches
     * the code one byte per request.
     */
    private static final String REPLY = "\r\nDesk 5000\r\n\r\nOK\r\n";

    /** Each connection the code opens, for the test to play the terminal on. */
    private final BlockingQueue<UsbDeviceConnection> opened =
            ReflectionHelpers.getStaticField(ShadowRecordingUsbManager.class, "OPENED");
    /**
     * The listener may run on the threads that inBackground starts while the test thread reads the
     * list, hence a copy-on-write list.
     */
    private final List<UsbError.Type> errors = new CopyOnWriteArrayList<>();
    private final UsbError.EventListener listener = event -> errors.add(event.getType());
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);
    private PclUtilities utilities;

    @Before
    public void setUp() {
        // OPENED is a static field, so without this clear the next answer() call could take a
        // connection left by an earlier test or by an unanswered probe.
        opened.clear();
        utilities = new PclUtilities(app, app.getPackageName(), "companion.txt", true, false, null);
        utilities.addUsbErrorEventListener(listener);
    }

    @After
    public void tearDown() {
        utilities.removeUsbErrorEventListener(listener);
    }

    /** Attaches a device with one bulk IN endpoint of that packet size and one bulk OUT endpoint. */
    private UsbDevice attach(int number, int vendorId, int productId, int inPacketSize, boolean permission) {
        // IN address 0x81 has the direction bit set and OUT 0x02 does not; the stub driver picks
        // its read and write endpoints by that direction among bulk endpoints, and reads in
        // requests of inPacketSize bytes.
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, inPacketSize, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {intf});
        // number must be a single digit to keep the /dev/bus/usb/001/00N form (number 1 gives
        // /dev/bus/usb/001/001); the log check in usbErrorsReachTheListenersAndTheLog matches this
        // name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, productId, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, "SN" + number, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + number;
                    }
                });
        // With permission false the app holds no permission for the device, which the code reports
        // as USB_HAS_NOT_PERMISSION.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * get with a timeout on the returned task fails the test after 10 s instead of hanging, and it
     * rethrows what the call threw, wrapped in an ExecutionException.
     */
    private static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    /** Plays the terminal on the next connection the code opens: takes what it writes, answers reply. */
    private String answer(String reply) throws Exception {
        UsbDeviceConnection connection = opened.poll(10, SECONDS);
        assertNotNull("no connection opened", connection);
        ShadowUsbDeviceConnection terminal = shadowOf(connection);
        // A piped stream wakes its waiting reader only on flush, which the shadows never do:
        // poll what the code wrote, and flush the reply.
        long deadline = System.currentTimeMillis() + 10_000;
        PipedInputStream written;
        // The pipe field stays null until the shadow sets it up, and 4 bytes is the length of
        // ATI\r; the loop fails the test after 10 s.
        while ((written = ReflectionHelpers.getField(terminal, "outgoingDataPipedInputStream")) == null
                || written.available() < 4) {
            assertTrue("nothing written", System.currentTimeMillis() < deadline);
            Thread.sleep(1);
        }
        byte[] command = new byte[4];
        written.read(command);
        // Queues the reply on the shadow, but the code's reader, waiting on its queued UsbRequest,
        // only wakes on the flush of that request's pipe below.
        terminal.writeIncomingData(reply.getBytes());
        UsbRequest request = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(terminal, "dataListener"), "getUsbRequest");
        ReflectionHelpers.<PipedOutputStream>getField(Shadow.extract(request), "incomingDataPipedOutputStream").flush();
        return new String(command);
    }

    @Test
    public void usbTerminalAnsweringAtiIsListedAndActivated() throws Exception {
        UsbDevice device = attach(1, 0x0B00, 0x0054, 1, true);

        FutureTask<Set<UsbCompanion>> listing = inBackground(utilities::getUsbCompanions);
        // Listing probes the one attached device with ATI\r and names it from the reply.
        assertEquals("ATI\r", answer(REPLY));
        UsbCompanion companion = listing.get(10, SECONDS).iterator().next();
        assertEquals("Desk 5000", companion.getName());
        assertSame(device, companion.getUsbDevice());
        // Listing alone leaves the companion unactivated.
        assertFalse(companion.isActivated());

        // Activating by name probes again, so it needs its own answer; the test expects 0 from a
        // successful activation.
        FutureTask<Integer> activation = inBackground(() -> utilities.activateUsbCompanion("Desk 5000"));
        answer(REPLY);
        assertEquals(0, (int) activation.get(10, SECONDS));
        assertEquals("Desk 5000", utilities.getActivatedCompanion());

        // A second terminal has the same ids and gives the same reply. Listing now opens two
        // connections, needs one answer each, and keeps two companions even though both are named
        // Desk 5000.
        attach(2, 0x0B00, 0x0054, 1, true);
        listing = inBackground(utilities::getUsbCompanions);
        answer(REPLY);
        answer(REPLY);
        assertEquals(2, listing.get(10, SECONDS).size());
    }

    @Test
    public void openedCompanionIsHandedBackWithoutProbing() throws Exception {
        UsbDevice device = attach(1, 0x0B00, 0x0054, 1, true);
        FutureTask<UsbCompanion> lookup = inBackground(() -> utilities.getUsbCompanion(device));
        answer(REPLY);
        UsbCompanion companion = lookup.get(10, SECONDS);

        UsbDeviceConnection connection = companion.openDevice();
        // Drops the connection that openDevice recorded, so an empty queue afterwards proves that
        // the two lookups below opened nothing.
        opened.clear();
        try {
            assertSame(companion, utilities.getConnectedUsbCompanion(device));
            assertEquals(Set.of(companion), utilities.getUsbCompanions());
            assertTrue(opened.isEmpty());
        } finally {
            // Closing in finally keeps the device from staying open when an assertion fails.
            companion.closeDevice();
            connection.close();
        }
    }

    @Test
    public void silentTerminalComesBackUnderTheStoredName() throws Exception {
        UsbDevice device = attach(1, 0x0B00, 0x0054, 1, true);
        // Nobody answers, so this call, which runs on the test thread, returns null only once the
        // code stops waiting.
        assertNull(utilities.getUsbCompanion(device));
        // Drops the unanswered probe's connection, so answer() takes the one that activation
        // opens.
        opened.clear();
        FutureTask<Integer> activation = inBackground(() -> utilities.activateUsbCompanion("Desk 5000"));
        answer(REPLY);
        assertEquals(0, (int) activation.get(10, SECONDS));

        // This lookup is not answered either. Even so, the companion comes back under the
        // activated name, with no serial port and not counted as connected.
        UsbCompanion companion = utilities.getUsbCompanion(device);
        assertEquals("Desk 5000", companion.getName());
        assertTrue(companion.isActivated());
        assertNull(companion.getUsbSerialPort());
        assertNull(utilities.getConnectedUsbCompanion(device));
    }

    @Test
    public void usbErrorsReachTheListenersAndTheLog() throws Exception {
        UsbDevice locked = attach(1, 0x0B00, 0x0054, 1, false);
        assertTrue(utilities.getUsbCompanions().isEmpty());
        assertEquals(List.of(UsbError.Type.USB_HAS_NOT_PERMISSION), errors);
        // The same error also ends PclUtilitiesLog.txt in the external files folder, as a WRN line
        // carrying PclUtilities.TAG and the device name.
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "PclUtilitiesLog.txt").toPath()));
        assertTrue(log, log.endsWith(" WRN " + PclUtilities.TAG + " UsbError USB_HAS_NOT_PERMISSION on " + locked.getDeviceName() + "\r\n"));
        // Removed so that the next listing sees only the next device.
        shadowOf(usbManager).removeUsbDevice(locked);

        UsbDevice silent = attach(2, 0x0B00, 0x0054, 1, true);
        // Cleared just before each listing, so each list holds only the errors of that listing.
        errors.clear();
        // The terminal stays silent, so this listing, on the test thread, waits out the code's
        // timeout and reports USB_NO_RESPONSE.
        assertTrue(utilities.getUsbCompanions().isEmpty());
        assertEquals(List.of(UsbError.Type.USB_NO_RESPONSE), errors);
        shadowOf(usbManager).removeUsbDevice(silent);

        // With 60-byte IN packets, the 300-byte reply below reaches the code as 5 requests of 60
        // bytes with no line end in it, and the code reports USB_RESPONSE_TOO_LONG.
        attach(3, 0x0B00, 0x0054, 60, true);
        errors.clear();
        // Drops the silent probe's connection, which is still in the queue.
        opened.clear();
        FutureTask<Set<UsbCompanion>> listing = inBackground(utilities::getUsbCompanions);
        answer("x".repeat(300));
        assertTrue(listing.get(10, SECONDS).isEmpty());
        assertEquals(List.of(UsbError.Type.USB_RESPONSE_TOO_LONG), errors);
    }

    @Test
    public void onlyListedProductsOfKnownVendorsAreUsbDevices() {
        // At first only 0x0B00/0x0054 counts as a USB device; product 0x0F01 of the same vendor
        // gets no serial ports and no companion.
        UsbDevice listed = attach(1, 0x0B00, 0x0054, 64, true);
        UsbDevice newProduct = attach(2, 0x0B00, 0x0F01, 64, true);
        UsbDevice otherVendor = attach(3, 0x1234, 0x0001, 64, true);
        assertEquals(Set.of(listed), utilities.getUsbDevices());
        assertNull(utilities.getUsbSerialPorts(newProduct));
        assertNull(utilities.getUsbCompanion(newProduct));
        assertNull(utilities.getConnectedUsbCompanion(newProduct));

        // Once both are authorized, the new product joins getUsbDevices but the other vendor does
        // not. The other vendor does get a serial port driven for its device, but still no
        // companion, and none of these calls opened a connection.
        assertTrue(utilities.AddAuthorizedVidPid(0x0B00, 0x0F01));
        assertTrue(utilities.AddAuthorizedVidPid(0x1234, 0x0001));
        assertEquals(Set.of(listed, newProduct), utilities.getUsbDevices());
        assertSame(otherVendor, utilities.getUsbSerialPort(otherVendor).getDriver().getDevice());
        assertNull(utilities.getUsbCompanion(otherVendor));
        assertTrue(opened.isEmpty());
    }
}
