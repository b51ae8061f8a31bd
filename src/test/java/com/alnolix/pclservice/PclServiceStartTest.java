/*
 * Checks how binding PclService starts the link to the activated companion, and how the link is
 * stopped and restarted. linkUp writes a fresh clock value to the terminal and reads it back,
 * which only succeeds while calls reach the terminal. The tests pair that with the service intents
 * Robolectric recorded and with the part of the terminal journal written since a mark. Bluetooth
 * and IP companions start BluetoothService, while a serial companion leaves it alone.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnolix.pclutilities.SslObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PclServiceStartTest extends PclTestSupport {

    /** Sets the terminal clock to a fresh value and reads it back: true when calls reach the terminal. */
    static boolean linkUp(PclService service) {
        // nanoTime modulo 10^12 fits the 12-digit zero-padded format, so the value is always 12
        // ASCII digits and changes from call to call; for example 1234567890123456 becomes
        // "567890123456".
        byte[] time = String.format("%012d", System.nanoTime() % 1_000_000_000_000L).getBytes();
        byte[] read = new byte[time.length];
        // Both calls must succeed and the value read must equal the one written, so a clock left
        // by an earlier test does not count.
        return service.setTerminalTime(time) && service.getTerminalTime(read) && new String(read).equals(new String(time));
    }

    @Test
    public void bindWithBluetoothCompanionStartsTheLinkInForeground() {
        activateBluetoothCompanion();
        SslObject key = new SslObject("/keys/client.p12", "secret");
        SslObject trust = new SslObject(packageName(), "trust.p12", null);
        // The key store is given by path and the trust store by package and name; both must arrive
        // unchanged on the BluetoothService intent.
        PclService service = bind(startIntent().putExtra("SSL_KEYSTORE", key).putExtra("SSL_TRUSTSTORE", trust));

        assertTrue(linkUp(service));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        assertEquals(packageName(), started.getStringExtra("PACKAGE_NAME"));
        assertEquals(FILE_NAME, started.getStringExtra("FILE_NAME"));
        // The default of true means the false here must come from an extra PclService set.
        assertFalse(started.getBooleanExtra("IS_SSL", true));
        assertEquals(key.getPath(), ((SslObject) started.getSerializableExtra("SSL_KEYSTORE")).getPath());
        assertEquals(trust.getName(), ((SslObject) started.getSerializableExtra("SSL_TRUSTSTORE")).getName());
    }

    @Test
    public void withoutCompanionCallsWaitUntilOneIsActivated() throws Exception {
        PclService service = bind();
        // With no companion activated, the terminal calls fail rather than block.
        assertFalse(linkUp(service));

        activateBluetoothCompanion();
        // The link comes up asynchronously after activation, so linkUp is polled every 50 ms for
        // up to 5 seconds before the final check.
        long deadline = System.currentTimeMillis() + 5000;
        while (!linkUp(service) && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertTrue(linkUp(service));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(FILE_NAME, started.getStringExtra("FILE_NAME"));
    }

    @Test
    public void serialCompanionStartsTheNativeLinkWithoutBluetoothService() throws Exception {
        // The temporary file serves as the serial device; it is created under /dev/shm, so the
        // test needs a host with that directory, and it is deleted in finally.
        File device = File.createTempFile("pcl", ".tty", new File("/dev/shm"));
        try {
            assertEquals(0, pclUtilities().activateSerialPortCompanion(device.getPath(), "Serial"));
            long mark = journalSize();
            PclService service = bind();

            assertTrue(linkUp(service));
            // The journal written since the mark must name the device path in quotes after " 2 ".
            assertTrue(journalAfter(mark).contains(" 2 \"" + device.getPath() + "\"\n"));
            assertNull(shadowOf(app()).getNextStartedService());
        } finally {
            device.delete();
        }
    }

    @Test
    public void ipCompanionWithSslStartsBluetoothServiceForTls() {
        assertEquals(0, pclUtilities().activateIpTerminal(pclUtilities().new IpTerminal("Term", "00:11:22:33:44:55", "127.0.0.1", 1)));
        long mark = journalSize();
        PclService service = bind();

        assertTrue(linkUp(service));
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("IS_SSL", false));
        String journal = journalAfter(mark);
        // The IP link goes through BluetoothService, so the journal shows the startServiceC line
        // and no StartPCLFromJNI.
        assertFalse(journal.contains("StartPCLFromJNI"));
        assertTrue(journal.contains("startServiceC true true true"));
    }

    @Test
    public void onDestroyStopsTheLinkAndRefusesCalls() {
        activateBluetoothCompanion();
        Intent intent = startIntent();
        ServiceController<PclService> controller = Robolectric.buildService(PclService.class, intent).create();
        // Built by hand instead of through bind(), so that this test holds the controller and can
        // destroy it.
        PclService service = ((PclBinder) controller.get().onBind(intent)).getService();
        long mark = journalSize();
        controller.destroy();

        assertFalse(linkUp(service));
        // The journal must show stopServiceC and then StopPCLFromJNI, in that order and before
        // anything else.
        assertTrue(journalAfter(mark).startsWith("stopServiceC\nStopPCLFromJNI\n"));
        assertEquals(BluetoothService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void disconnectRefusesCallsAndConnectBringsThemBack() {
        activateBluetoothCompanion();
        PclService service = bind();
        // Drains the intent recorded by bind, so the check at the end sees the one that connectPcl
        // starts.
        shadowOf(app()).getNextStartedService();

        assertTrue(service.disconnectPcl());
        assertFalse(linkUp(service));
        // A second disconnect while already disconnected returns false, as a second connect does
        // below.
        assertFalse(service.disconnectPcl());
        // stopPcl on a link that is already down returns 2.
        assertEquals(2, service.stopPcl());

        assertTrue(service.connectPcl());
        assertFalse(service.connectPcl());
        assertTrue(linkUp(service));
        assertEquals(FILE_NAME, shadowOf(app()).getNextStartedService().getStringExtra("FILE_NAME"));
    }
}
