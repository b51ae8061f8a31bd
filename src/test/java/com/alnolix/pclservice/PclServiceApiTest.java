/*
 * These Robolectric tests bind a PclService with the Bluetooth companion active and check its
 * terminal-facing calls. They cover transactions that echo the amount and currency they were
 * given, TMS parameters that are written and then read back, identity and version queries, a
 * stopped PCL that zeroes its outputs, and a message queue drained in order. Every result comes
 * back through out-parameters: one-element arrays and caller-sized byte buffers. Many of these are
 * prefilled with marker values, so that a changed value proves the service wrote it.
 */
package com.alnolix.pclservice;

import static com.alnolix.pclservice.PclServiceStartTest.linkUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PclServiceApiTest extends PclTestSupport {

    /**
     * A fresh binding is made before each test, so no state carries over between tests.
     */
    private PclService service;

    @Before
    public void bindWithCompanion() {
        // The companion is activated before bind, so it is already in place when the service is
        // bound.
        activateBluetoothCompanion();
        service = bind();
    }

    /**
     * Only amount and currency are set; getBytes uses the default charset, which for these ASCII
     * digits gives one byte per character, so "00001250" becomes 8 bytes.
     */
    private static TransactionIn transactionIn(String amount, String currency) {
        TransactionIn in = new TransactionIn();
        in.cAmount = amount.getBytes();
        in.cCurrencyCode = currency.getBytes();
        return in;
    }

    @Test
    public void doTransactionReturnsTheAmountAndCurrencyGiven() {
        TransactionOut out = new TransactionOut();
        assertTrue(service.doTransaction(transactionIn("00001250", "978"), out));

        assertEquals("00001250", new String(out.cAmount));
        assertEquals("978", new String(out.cCurrencyCode));
        // The transaction number must equal the authorisation number from index 5 on; for example,
        // substring(5) of "ABCDE12345" is "12345".
        String numAuto = new String(out.cNumAuto);
        assertEquals(numAuto.substring(5), new String(out.cTrnsNum));
    }

    @Test
    public void doTransactionExFillsItsExtraOutputAndNeedsItsBuffers() {
        TransactionOut out = new TransactionOut();
        byte[] extra = new byte[64];
        long[] extraLen = new long[1];
        // The null buffer goes with its zero length; extraLen[0] receives how many bytes were
        // written into the 64-byte extra buffer.
        assertTrue(service.doTransactionEx(transactionIn("00000075", "840"), out, 0, null, 0, extra, extraLen));

        // Only the first extraLen[0] bytes count, here 28: 7 for "AMOUNT=", 8 digits, 1 for ";", 9
        // for "CURRENCY=" and 3 digits.
        assertEquals("AMOUNT=00000075;CURRENCY=840", new String(extra, 0, (int) extraLen[0]));
        assertEquals("840", new String(out.cCurrencyCode));
        // A missing extra buffer or a missing length array is rejected with
        // IllegalArgumentException, whatever the input holds.
        assertThrows(IllegalArgumentException.class,
                () -> service.doTransactionEx(new TransactionIn(), out, 0, null, 0, null, extraLen));
        assertThrows(IllegalArgumentException.class,
                () -> service.doTransactionEx(new TransactionIn(), out, 0, null, 0, extra, null));
    }

    @Test
    public void tmsParamsWrittenAreReadBack() {
        // The nanoTime suffix makes the name unique, so the contains check below can pass only
        // because of this write.
        String ssl = "SSL" + System.nanoTime();
        // Status starts at 9 so that a later 0 shows the service wrote it.
        byte[] status = {9};
        assertTrue(service.tmsWriteParam("PROF7", "2", "115200", ssl, status));

        String[] profile = new String[1], sam = new String[1], bps = new String[1], current = new String[1];
        // All 64 slots are prefilled; after the read, slot 63 must still hold "kept", so the
        // service fills fewer slots than the array has.
        String[] sslProfiles = new String[64];
        Arrays.fill(sslProfiles, "kept");
        assertTrue(service.tmsReadParam(profile, sam, bps, sslProfiles, current, status));
        assertEquals("PROF7", profile[0]);
        assertEquals("2", sam[0]);
        assertEquals("115200", bps[0]);
        assertEquals(ssl, current[0]);
        assertTrue(Arrays.asList(sslProfiles).contains(ssl));
        assertEquals("kept", sslProfiles[63]);
        // Status is reset to 9 so that the 0 checked next comes from getLastInfo itself.
        status[0] = 9;
        assertTrue(service.getLastInfo(API_ID.TMS_READ_PARAM, status));
        assertEquals(0, status[0]);
        assertFalse(service.getLastInfo(API_ID.TMS_READ_PARAM, null));

        // With a null profile array the read fails before any output is written, so untouched[0]
        // stays null.
        String[] untouched = new String[1];
        assertFalse(service.tmsReadParam(untouched, sam, bps, null, current, status));
        assertNull(untouched[0]);
    }

    @Test
    public void terminalClockSerialComponentsAndInfo() throws Exception {
        assertTrue(linkUp(service));

        // The serial must be letters and digits, then a 0 terminator, then a space; for "AB12\0 "
        // the loop stops with end 4.
        byte[] serial = new byte[24];
        assertTrue(service.getFullSerialNumber(serial));
        int end = 0;
        while (Character.isLetterOrDigit(serial[end]))
            end++;
        assertTrue(end > 0);
        assertEquals(0, serial[end]);
        assertEquals(' ', serial[end + 1]);

        byte[] spmci = new byte[4];
        assertTrue(service.getSPMCIVersion(spmci));
        // The expected SPMCI version is the four characters that follow the first "813700" in
        // Running.lst in the app's files dir.
        String components = new String(Files.readAllBytes(app().getFileStreamPath("Running.lst").toPath()));
        int at = components.indexOf("813700");
        assertEquals(components.substring(at + 6, at + 10), new String(spmci));

        // The marker fills must both be replaced, and the two results must also differ from each
        // other.
        byte[] version = {5, 5, 5, 5}, registration = {6, 6, 6, 6};
        assertTrue(service.getTerminalInfo(version, registration));
        assertFalse(Arrays.equals(new byte[] {5, 5, 5, 5}, version));
        assertFalse(Arrays.equals(new byte[] {6, 6, 6, 6}, registration));
        assertNotEquals(Arrays.toString(version), Arrays.toString(registration));
    }

    @Test
    public void stopPclStopsTheTerminalAndFailedInfoIsZeroed() {
        assertEquals(0, service.stopPcl());

        // Once the PCL is stopped the query fails, and it zeroes both buffers instead of leaving
        // the markers.
        byte[] version = {5, 5, 5, 5}, registration = {6, 6, 6, 6};
        assertFalse(service.getTerminalInfo(version, registration));
        assertArrayEquals(new byte[4], version);
        assertArrayEquals(new byte[4], registration);
    }

    @Test
    public void messagesSentAreReceivedInOrderUntilFlushed() {
        // The queue is flushed first, so only the messages sent below can be received.
        assertTrue(service.flushMessages());
        byte[] first = ("first " + System.nanoTime()).getBytes();
        int[] len = new int[1];
        assertTrue(service.sendMessage(first, len));
        assertEquals(first.length, len[0]);
        assertTrue(service.sendMessage("second".getBytes(), len));

        byte[] received = new byte[64];
        // The first message sent comes out first, with len[0] set to its length.
        assertTrue(service.receiveMessage(received, len));
        assertArrayEquals(first, Arrays.copyOf(received, len[0]));

        // The flush drops "second", so the receive then fails and reports a length of 0.
        assertTrue(service.flushMessages());
        assertFalse(service.receiveMessage(received, len));
        assertEquals(0, len[0]);
    }
}
