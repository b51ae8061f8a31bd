/*
 * These tests check the barcode reader calls with the reader opened before each test and closed
 * after it, all sharing one status byte. They check that the settings version survives only while
 * the reader is open, and that enabling all symbologies is sent on as the full supported list.
 * That check reads the journal lines written after a mark. They also check how symbology codes map
 * to enum names.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.StringJoiner;

@RunWith(RobolectricTestRunner.class)
public class PclServiceBarcodeTest extends PclTestSupport {

    private PclService service;
    private final byte[] status = new byte[1];

    @Before
    public void bindAndOpenReader() {
        activateBluetoothCompanion();
        service = bind();
        // If the reader does not open, every test fails here before its body runs.
        assertTrue(service.openBarcode(status));
    }

    @After
    public void closeReader() {
        // The result is not checked, because a test may already have closed the reader.
        service.closeBarcode(status);
    }

    @Test
    public void settingsVersionIsKeptWhileTheReaderIsOpen() {
        String version = "V" + System.nanoTime();
        // The version is sent NUL-terminated and read back as its characters followed by a 0 byte.
        assertTrue(service.bcrSetSettingsVersion((version + "\0").getBytes(), status));
        byte[] read = new byte[32];
        assertTrue(service.bcrGetSettingsVersion(read));
        assertEquals(version, new String(read, 0, version.length()));
        assertEquals(0, read[version.length()]);

        assertTrue(service.closeBarcode(status));
        // After the reader is closed the stored version can no longer be read.
        assertFalse(service.bcrGetSettingsVersion(read));
    }

    @Test
    public void allSymbologiesSendsTheSupportedList() {
        // The expected list holds every value strictly between Unknown and MaxIndex, in
        // declaration order, written as "[a b c]" with count set to how many there are.
        StringJoiner supported = new StringJoiner(" ", "[", "]");
        int count = 0;
        for (Symbologies s : Symbologies.values())
            if (s.compareTo(Symbologies.ICBarCode_Unknown) > 0 && s.compareTo(Symbologies.ICBarCode_MaxIndex) < 0) {
                supported.add(String.valueOf(s.toInt()));
                count++;
            }

        long mark = journalSize();
        assertTrue(service.bcrEnableSymbologies(new int[] {13, 23}, 2, status));
        // A list that contains AllSymbologies is replaced by the whole supported list and its
        // count, and the other entry, 13, is dropped.
        assertTrue(service.bcrEnableSymbologies(new int[] {13, Symbologies.ICBarCode_AllSymbologies.toInt()}, 2, status));
        // An empty list fails and adds no journal line, since only two lines are expected.
        assertFalse(service.bcrEnableSymbologies(new int[0], 0, status));
        assertEquals("bcrEnableSymbologiesC [13 23] 2 byte[1]\n"
                + "bcrEnableSymbologiesC " + supported + " " + count + " byte[1]\n", journalAfter(mark));
    }

    @Test
    public void symbologyCodesMapToNames() {
        assertEquals(Symbologies.ICBarCode_EAN13.toString(), service.bcrSymbologyToText(1));
        // Code 14 has no name of its own and maps to Unknown.
        assertEquals(Symbologies.ICBarCode_Unknown.toString(), service.bcrSymbologyToText(14));
    }
}
