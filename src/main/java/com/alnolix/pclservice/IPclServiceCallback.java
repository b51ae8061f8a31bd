/*
 * Declares the print and signature hooks that the app implements, with every formatting choice
 * passed as a byte value that the service supplies.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * Implemented by the app and handed in with registerCallback. PclService calls it on its handler
 * thread when the terminal asks the app to print a receipt or capture a signature;
 * signatureTimeoutExceeded comes from the signature timer's thread.
 */
public interface IPclServiceCallback {
    void shouldFeedPaper(int lines);
    void shouldCutPaper();
    int shouldStartReceipt(byte type);
    int shouldEndReceipt();
    void shouldPrintImage(Bitmap image, byte justification);
    void shouldDoSignatureCapture(int x, int y, int width, int height, int timeoutMs);
    void shouldAddSignature();
    /**
     * Gets raw bytes plus a charset byte, where shouldPrintText gets a decoded String and no
     * charset.
     */
    void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte widthFactor, byte heightFactor, byte underline, byte bold);
    void shouldPrintText(String text, byte font, byte justification, byte widthFactor, byte heightFactor, byte underline, byte bold);
    /**
     * Runs on a different thread from the other methods, so any state it shares with them needs
     * synchronisation.
     */
    void signatureTimeoutExceeded();
}
