/*
 * Reordering or inserting a constant shifts every later id; ISO8859_5, for example, is 3.
 */
package com.alnolix.pclservice;

/**
 * Printer fonts; the ordinal is the font id that setPrinterFont takes.
 */
public enum Fonts {
    ISO8859_1,
    ISO8859_2,
    ISO8859_3,
    ISO8859_5,
    ISO8859_6,
    ISO8859_7,
    ISO8859_15
}
