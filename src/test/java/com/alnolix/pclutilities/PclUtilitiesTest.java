package com.alnolix.pclutilities;

import static java.util.stream.Collectors.toMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.pclservice.PclTestSupport;
import com.alnolix.pclutilities.PclUtilities.IpTerminal;
import com.alnolix.pclutilities.PclUtilities.SerialPortCompanion;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesTest extends PclTestSupport {

    /**
     * Equal to PclTestSupport.FILE_NAME, so these instances use the same name as the service
     * tests.
     */
    private static final String STORE = "companion.txt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PclUtilities utilities() {
        return new PclUtilities(app(), app().getPackageName(), STORE);
    }

    @After
    public void restoreLogDefaults() {
        new PclUtilities(app(), app().getPackageName(), STORE, true, false, null);
    }

    @Test
    public void pairedTerminalsAreListedByAddressPrefixAndActivated() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice known = adapter.getRemoteDevice("54:7F:54:12:34:56");
        BluetoothDevice other = adapter.getRemoteDevice("12:AB:34:00:00:01");
        shadowOf(known).setName("Known");
        shadowOf(other).setName("Other");
        shadowOf(adapter).setBondedDevices(Set.of(known, other));
        PclUtilities utilities = utilities();

        // At first only the device with the 54:7F:54 prefix is listed; the other is bonded but its
        // prefix is not authorized.
        assertEquals(Map.of("Known", false), activation(utilities));
        // ActivateCompanion returns 1 for an address whose prefix is not authorized.
        assertEquals(1, utilities.ActivateCompanion("12:AB:34:00:00:01"));
        // A four-group prefix is refused and a three-group one accepted, after which the address
        // can be activated.
        assertFalse(utilities.AddAuthorizedBTAddr("12:AB:34:00"));
        assertTrue(utilities.AddAuthorizedBTAddr("12:AB:34"));
        assertEquals(0, utilities.ActivateCompanion("12:AB:34:00:00:01"));
        assertEquals("12:AB:34:00:00:01", utilities.getActivatedCompanion());
        assertEquals(Map.of("Known", false, "Other", true), activation(utilities));

        BluetoothDevice twin = adapter.getRemoteDevice("54:7F:54:65:43:21");
        shadowOf(twin).setName("Known");
        shadowOf(adapter).setBondedDevices(Set.of(known, twin));
        // Two paired devices share the name "Known", so the list size is checked instead of using
        // activation(), whose toMap would throw on the duplicate key.
        assertEquals(2, utilities.GetPairedCompanions().size());

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, GetPairedCompanions returns null rather than an empty list.
        assertNull(utilities.GetPairedCompanions());
    }

    private static Map<String, Boolean> activation(PclUtilities utilities) {
        // Builds a name-to-activated map; the names must be distinct, since toMap throws on a
        // duplicate key.
        return utilities.GetPairedCompanions().stream()
                .collect(toMap(PclUtilities.Companion::getName, PclUtilities.Companion::isActivated));
    }

    @Test
    public void serialPortDevicesAreTheFilesOfTheSerialDrivers() throws Exception {
        Set<String> expected = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            // Each /proc/tty/drivers line is split on runs of spaces; the last field gives the
            // driver type and the second the device path prefix.
            String[] fields = line.trim().split(" +");
            if (!fields[fields.length - 1].equals("serial"))
                continue;
            // Every file in the prefix's directory whose path starts with the prefix counts; a
            // directory that cannot be listed adds nothing.
            File[] files = new File(fields[1]).getParentFile().listFiles();
            for (File file : files != null ? files : new File[0])
                if (file.getPath().startsWith(fields[1]))
                    expected.add(file.getPath());
        }
        assertEquals(expected, utilities().getSerialPortDevices());
    }

    @Test
    public void serialTerminalAnsweringAtiIsFoundAndActivated() throws Exception {
        File port = tmp.newFile("ttyTEST0");
        // The file holds the reply the probe reads: a blank line, the name line, a blank line and
        // OK.
        Files.write(port.toPath(), "\r\nSerial 7\r\n\r\nOK\r\n".getBytes());
        PclUtilities utilities = utilities();

        SerialPortCompanion found = utilities.getSerialPortCompanion(port.getPath());
        found.getSerialPortDevice().close();
        // The name is taken from the reply without the surrounding line breaks.
        assertEquals("Serial 7", found.getName());
        assertFalse(found.isActivated());
        // The probe's ATI command and a carriage return end up written after the canned reply.
        assertTrue(new String(Files.readAllBytes(port.toPath())).endsWith("\r\nOK\r\nATI\r"));

        assertEquals(0, utilities.activateSerialPortCompanion(port.getPath(), "Serial 7"));
        // A serial companion is stored as its path and name separated by one space.
        assertEquals(port.getPath() + " Serial 7", utilities.getActivatedCompanion());
        SerialPortCompanion again = utilities.getSerialPortCompanion(port.getPath());
        again.getSerialPortDevice().close();
        assertTrue(again.isActivated());
    }

    @Test
    public void serialProbeWithoutReplyOrPortFindsNothing() throws Exception {
        File noOk = tmp.newFile("ttyTEST1");
        Files.write(noOk.toPath(), "\r\nSerial 7\r\n".getBytes());
        String missing = new File(tmp.getRoot(), "ttyTEST2").getPath();
        PclUtilities utilities = utilities();

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A reply without OK finds nothing.
        assertNull(utilities.getSerialPortCompanion(noOk.getPath()));
        // No open descriptor of this process may still point at the port file once the probe has
        // given up.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse("port left open", noOk.getCanonicalPath().equals(fd.getCanonicalPath()));
        // Any pool thread started during the probe must end within 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse("probe thread left running", thread.isAlive());
            }
        assertNull(utilities.getSerialPortCompanion(missing));
        assertEquals(1, utilities.activateSerialPortCompanion(missing, "Serial 7"));
        // A failed activation leaves the activated companion empty.
        assertEquals("", utilities.getActivatedCompanion());
    }

    @Test
    public void announcedIpTerminalIsFoundNotifiedOnceAndActivated() throws Exception {
        // The announcement is read as tagged fields: tag 1 with length 9 holds the name "Desk
        // 5000", and tag 2 with length 6 holds the six MAC bytes, which come back as lowercase
        // colon-separated hex.
        byte[] announcement = {1, 9, 'D', 'e', 's', 'k', ' ', '5', '0', '0', '0',
                2, 6, 0x00, 0x1A, 0x2B, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        // Declares a 9-byte name but holds only one byte, so it cannot be decoded and must be
        // ignored.
        byte[] undecodable = {1, 9, 'D', 2, 6};
        List<Object> notified = new ArrayList<>();
        // Collects the IpTerminal carried in each message under IPTERMINAL_MSG_KEY.
        Handler handler = new Handler(Looper.getMainLooper(),
                m -> notified.add(m.getData().getSerializable(PclUtilities.IPTERMINAL_MSG_KEY)));
        PclUtilities utilities = utilities();

        Set<IpTerminal> found = whileAnnouncing(() -> utilities.getIPTerminals(handler), undecodable, announcement);
        // Handler messages are queued on the main looper, so it is idled before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        IpTerminal terminal = found.iterator().next();
        assertEquals("Desk 5000", terminal.getName());
        assertEquals("127.0.0.1", terminal.getIp());
        assertEquals("00:1a:2b:ab:cd:ef", terminal.getMac());
        assertFalse(terminal.isActivated());
        // The terminal is announced every 50 ms yet notified only once, and the notified object
        // equals the returned one.
        assertEquals(List.of(terminal), notified);

        terminal.setSsl(1);
        assertEquals(0, utilities.activateIpTerminal(terminal));
        // An IP companion is stored as name, IP, MAC and the SSL value joined with underscores.
        assertEquals("Desk 5000_127.0.0.1_00:1a:2b:ab:cd:ef_1", utilities.getActivatedCompanion());
        // The overload without a handler also finds the terminal, now marked activated.
        Set<IpTerminal> next = whileAnnouncing(utilities::getIPTerminals, announcement);
        assertTrue(next.iterator().next().isActivated());
    }

    @Test
    public void ipTerminalNamedWithPercentReachesTheHandler() throws Exception {
        byte[] announcement = {1, 9, 'T', 'i', 'l', 'l', ' ', '1', '0', '0', '%',
                2, 6, 0x00, 0x1A, 0x2B, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        List<Object> notified = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(),
                m -> notified.add(m.getData().getSerializable(PclUtilities.IPTERMINAL_MSG_KEY)));

        whileAnnouncing(() -> utilities().getIPTerminals(handler), announcement);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notified.size());
        // The '%' in the name arrives unchanged in the handler message.
        assertEquals("Till 100%", ((IpTerminal) notified.get(0)).getName());
    }

    /** Runs the discovery while a terminal keeps announcing itself on 127.0.0.1:65003. */
    private static <T> T whileAnnouncing(Callable<T> discovery, byte[]... datagrams) throws Exception {
        // Set in finally once discovery returns, which ends the sending loop.
        AtomicBoolean done = new AtomicBoolean();
        DatagramSocket socket = new DatagramSocket();
        Thread terminal = new Thread(() -> {
            try {
                while (!done.get()) {
                    for (byte[] d : datagrams)
                        socket.send(new DatagramPacket(d, d.length, InetAddress.getByName("127.0.0.1"), 65003));
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        terminal.start();
        try {
            return discovery.call();
        } finally {
            done.set(true);
            terminal.join();
            socket.close();
        }
    }

    @Test
    public void warningsAndErrorsReachTheLogFileUntilSetLogCat() throws Exception {
        File folder = tmp.newFolder();
        File log = new File(folder, "PclUtilitiesLog.txt");
        // Given folder.getPath(), the instance writes its log to PclUtilitiesLog.txt in that
        // folder.
        PclUtilities utilities = new PclUtilities(app(), app().getPackageName(), STORE, true, false, folder.getPath());

        // A serial path that does not exist produces an error entry.
        utilities.getSerialPortCompanion(folder + "/ttyGONE1");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The file must end with an ERR entry carrying PclUtilities.TAG and ending in the port
        // path and CRLF.
        assertTrue(text, Pattern.compile(" ERR " + Pattern.quote(PclUtilities.TAG) + " .*/ttyGONE1\r\n$").matcher(text).find());

        utilities.setLogCat(true);
        utilities.getSerialPortCompanion(folder + "/ttyGONE2");
        // After setLogCat(true), the same failure adds nothing to the file.
        assertEquals(text, new String(Files.readAllBytes(log.toPath())));
    }
}
