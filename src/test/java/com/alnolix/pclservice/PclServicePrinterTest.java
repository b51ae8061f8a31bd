/*
 * Drives PclService's printer calls against a terminal whose printed bytes the tests read back
 * through paper(). Each test binds with a Bluetooth companion already activated and opens the
 * printer where it needs one. It then uses printed() to cut out only the bytes its own call
 * produced, so earlier output on the same paper does not count. The printer is closed after every
 * test, so each one starts from a closed printer.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PclServicePrinterTest extends PclTestSupport {

    private PclService service;
    /**
     * One-byte status array handed to every printer call; the tests only check the boolean
     * results, not what the call writes here.
     */
    private final byte[] status = new byte[1];

    @Before
    public void bindWithCompanion() {
        activateBluetoothCompanion();
        service = bind();
    }

    @After
    public void closePrinter() {
        service.closePrinter(status);
    }

    /** What reached the paper while the action ran. */
    private static byte[] printed(Runnable action) throws Exception {
        // The paper keeps growing across calls and tests, so its length before the action marks
        // where this action's output starts.
        int before = paper().length;
        action.run();
        byte[] paper = paper();
        return Arrays.copyOfRange(paper, before, paper.length);
    }

    @Test
    public void greekTextReachesThePaperInIso8859_7() throws Exception {
        // Appending nanoTime makes the line differ from anything printed before, so a match cannot
        // come from earlier output.
        String text = "Καλημέρα " + System.nanoTime();
        assertTrue(service.closePrinter(status));
        // With the printer closed, printing is refused.
        assertFalse(service.printText(text, status));

        assertTrue(service.openPrinter(status));
        assertTrue(service.setPrinterFont(Fonts.ISO8859_7.ordinal(), status));
        // Font indices run from 0 to Fonts.values().length - 1, so the first index past the end is
        // refused.
        assertFalse(service.setPrinterFont(Fonts.values().length, status));
        byte[] paper = printed(() -> assertTrue(service.printText(text, status)));

        assertEquals(text + "\n", new String(paper, "ISO-8859-7"));
        // ISO-8859-7 takes one byte per character, Greek letters included, so the text plus the
        // newline gives exactly text.length() + 1 bytes.
        assertEquals(text.length() + 1, paper.length);
    }

    @Test
    public void isPrinterConnectedFollowsOpenAndClose() {
        // Starts at 9, a value the call is not expected to report, so the later checks prove it
        // was overwritten with 1 and then 0.
        byte[] connected = {9};
        assertTrue(service.openPrinter(status));
        assertTrue(service.isPrinterConnected(connected));
        assertEquals(1, connected[0]);

        assertTrue(service.closePrinter(status));
        assertTrue(service.isPrinterConnected(connected));
        assertEquals(0, connected[0]);
    }

    @Test
    public void logosOfEightCharactersAtMostArePrinted() throws Exception {
        byte[] logo = ("logo" + System.nanoTime()).getBytes();
        assertTrue(service.openPrinter(status));
        assertTrue(service.storeLogo("LOGO1234", 1, logo, logo.length, status));
        assertArrayEquals(logo, printed(() -> assertTrue(service.printLogo("LOGO1234", status))));

        long mark = journalSize();
        assertFalse(service.storeLogo("LOGO12345", 1, logo, logo.length, status));
        assertFalse(service.printLogo("LOGO12345", status));
        // An empty journal slice shows that the nine-character name was turned down before
        // anything reached the terminal.
        assertEquals("", journalAfter(mark));
    }

    @Test
    public void printBitmapObjectSendsAMonochromeBmp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            // Row 0 is white in columns 0 to 11 and black in 12 to 15; row 1 is black in 0 to 7
            // and white in 8 to 15.
            bitmap.setPixel(x, 0, x < 12 ? 0xFFFFFFFF : 0xFF000000);
            bitmap.setPixel(x, 1, x >= 8 ? 0xFFFFFFFF : 0xFF000000);
        }
        assertTrue(service.openPrinter(status));
        byte[] bmp = printed(() -> assertTrue(service.printBitmapObject(bitmap, status)));

        // The 62 header bytes are the 14-byte BMP file header, the 40-byte info header and a
        // two-entry palette; each 16-pixel row takes 2 bytes at one bit per pixel, padded to 4, so
        // 2 rows add 8.
        assertEquals(62 + 8, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2));
        assertEquals(70, bmp[2]);
        assertEquals(16, bmp[18]);
        assertEquals(2, bmp[22]);
        // BMP rows run bottom-up and here white is bit 1: row 1 gives 0x00 0xFF and row 0 gives
        // 0xFF 0xF0, each followed by two padding bytes.
        assertArrayEquals(new byte[] {0, -1, 0, 0, -1, -16, 0, 0}, Arrays.copyOfRange(bmp, 62, 70));
    }

    @Test
    public void bmpPastSixtyFourKibibytesHasExactSizeFields() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(384, 1400, Bitmap.Config.ARGB_8888);
        assertTrue(service.openPrinter(status));
        byte[] bmp = printed(() -> assertTrue(service.printBitmapObject(bitmap, status)));

        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // 384 pixels at one bit each is 48 bytes per row, already a multiple of 4, so 1400 rows
        // take 67200 bytes, more than 65535, and the little-endian size fields must carry all four
        // bytes.
        assertEquals(62 + 48 * 1400, bmp.length);
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(384, header.getInt(18));
        assertEquals(1400, header.getInt(22));
        assertEquals(48 * 1400, header.getInt(34));
    }

    @Test
    public void openCashDrawerPrintsEscP() throws Exception {
        assertTrue(service.openPrinter(status));
        // The drawer command goes out as ESC, 'p' and a newline on the printer stream.
        assertArrayEquals("\u001bp\n".getBytes(), printed(() -> assertTrue(service.openCashDrawer(status))));
    }
}
