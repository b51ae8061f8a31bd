/*
 * Runs the whole flow once and prints what happened, asserting only that the payment and the print
 * both succeeded. The link is started first, then the callback is registered before doTransaction,
 * so print requests the terminal makes during the payment reach ReceiptPrinter. The receipt line
 * is printed on the terminal's printer and cut from the paper using the paper length taken before
 * the call.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The service run as an app runs it: the app activates a Bluetooth terminal, binds PclService,
 * registers its callback, pays an amount and prints a line; Android's part is to start the
 * BluetoothService that PclService asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends PclTestSupport {

    @Test
    public void run() throws Exception {
        activateBluetoothCompanion();
        PclService service = bind();
        BluetoothService link = startRequestedBluetoothService();
        service.registerCallback(new ReceiptPrinter());

        TransactionIn in = new TransactionIn();
        TransactionOut out = new TransactionOut();
        // The fields are fixed-size byte arrays, and put fills them from the start.
        put(in.cAmount, "00002450");
        put(in.cCurrencyCode, "978");
        boolean paid = service.doTransaction(in, out);

        int paperBefore = paper().length;
        byte[] status = new byte[1];
        // The && keeps printText from running if openPrinter fails.
        boolean printed = service.openPrinter(status) && service.printText("Paid 24.50 EUR, thank you", status);
        byte[] paper = paper();

        // getTerminalTime with a 12-byte buffer serves only to report whether terminal calls still
        // go through.
        System.out.println("Service state: link to " + link.mPclUtil.getActivatedCompanion() + " started, terminal calls "
                + (service.getTerminalTime(new byte[12]) ? "accepted" : "refused"));
        System.out.println("doTransaction: " + paid + ", amount=" + text(out.cAmount) + " currency=" + text(out.cCurrencyCode)
                + " response=" + text(out.cReponseCode) + " authorisation=" + text(out.cNumAuto) + " transaction=" + text(out.cTrnsNum));
        System.out.println("Printed: " + printed + ", on the paper: "
                + text(Arrays.copyOfRange(paper, paperBefore, paper.length)).trim());
        // Unregisters whatever callback the service holds in mCallbacks.
        service.unregisterCallback(service.mCallbacks);
        assertTrue(paid && printed);
    }

    private static void put(byte[] field, String value) {
        // Copies value.length() bytes, so the value must fit the field; the field's remaining
        // bytes keep what they had.
        System.arraycopy(value.getBytes(StandardCharsets.US_ASCII), 0, field, 0, value.length());
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps every byte to one character, so any field content prints without
        // decoding errors, unused bytes included.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The app's receipt printer: prints what the terminal asks for. */
    private static class ReceiptPrinter implements IPclServiceCallback {
        public void shouldFeedPaper(int lines) { System.out.println("[receipt] feed " + lines); }
        public void shouldCutPaper() { System.out.println("[receipt] cut"); }
        /**
         * The receipt start and end callbacks return 0; the other callbacks only log or do
         * nothing.
         */
        public int shouldStartReceipt(byte type) { System.out.println("[receipt] start " + type); return 0; }
        public int shouldEndReceipt() { System.out.println("[receipt] end"); return 0; }
        public void shouldPrintImage(Bitmap image, byte justification) { System.out.println("[receipt] image"); }
        public void shouldDoSignatureCapture(int x, int y, int width, int height, int timeoutMs) { }
        public void shouldAddSignature() { }
        public void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte widthFactor, byte heightFactor, byte underline, byte bold) { }
        public void shouldPrintText(String text, byte font, byte justification, byte widthFactor, byte heightFactor, byte underline, byte bold) { System.out.println("[receipt] " + text); }
        public void signatureTimeoutExceeded() { }
    }
}
