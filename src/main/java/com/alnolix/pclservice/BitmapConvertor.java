/*
 * Copies PclService's byte form of a bitmap into a direct buffer of exactly that length.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Turns a bitmap into the monochrome BMP that printBitmap sends, in a direct buffer.
 */
class BitmapConvertor {

    public ByteBuffer convertBitmap(Bitmap bitmap) {
        byte[] bmp = PclService.convertBitmapToByteArray(bitmap);
        ByteBuffer bb = ByteBuffer.allocateDirect(bmp.length);
        // put leaves the position at the end; the rewind after it sets it back to 0, so a reader
        // of the buffer starts at the first byte.
        bb.put(bmp);
        ((Buffer) bb).rewind();
        return bb;
    }
}
