/*
 * Pairs each symbology with a fixed code that toInt returns. The codes have gaps and do not follow
 * declaration order, so ordinal() cannot stand in for toInt().
 */
package com.alnolix.pclservice;

/**
 * Barcode symbologies with the codes that barcode events carry and bcrSymbologyToText maps. The
 * supported ones are declared between ICBarCode_Unknown and ICBarCode_MaxIndex.
 */
public enum Symbologies {
    /**
     * Ordinal 0: the lower bound that supportedSymbologiesCount counts from, itself not counted.
     */
    ICBarCode_Unknown(-1),
    ICBarCode_EAN13(1),
    ICBarCode_EAN8(2),
    ICBarCode_UPCA(3),
    ICBarCode_UPCE(4),
    ICBarCode_EAN13_2(5),
    ICBarCode_EAN8_2(6),
    ICBarCode_UPCA_2(7),
    ICBarCode_UPCE_2(8),
    ICBarCode_EAN13_5(9),
    ICBarCode_EAN8_5(10),
    ICBarCode_UPCA_5(11),
    ICBarCode_UPCE_5(12),
    ICBarCode_Code39(13),
    ICBarCode_Interleaved2of5(15),
    ICBarCode_Standard2of5(16),
    ICBarCode_Matrix2of5(17),
    ICBarCode_CodaBar(19),
    ICBarCode_MSI(21),
    ICBarCode_Plessey(22),
    ICBarCode_Code128(23),
    ICBarCode_93(25),
    ICBarCode_11(26),
    ICBarCode_Telepen(27),
    ICBarCode_Code39_ItalianCPI(29),
    ICBarCode_CodaBlockA(30),
    ICBarCode_CodaBlockF(31),
    ICBarCode_PDF417(33),
    ICBarCode_GS1_128(34),
    ICBarCode_ISBT128(35),
    ICBarCode_MicroPDF(36),
    ICBarCode_GS1_DataBarOmni(37),
    ICBarCode_GS1_DataBarLimited(38),
    ICBarCode_GS1_DataBarExpanded(39),
    ICBarCode_DataMatrix(40),
    ICBarCode_QRCode(41),
    ICBarCode_Maxicode(42),
    ICBarCode_UPCE1(43),
    ICBarCode_Aztec(74),
    /**
     * Ordinal 39, the upper bound of the count; a constant that should be counted must be declared
     * before it.
     */
    ICBarCode_MaxIndex(75),
    /**
     * Declared after MaxIndex, so the count leaves it out even though its code is 0.
     */
    ICBarCode_AllSymbologies(0);

    private final int mCode;

    Symbologies(int code) {
        mCode = code;
    }

    public int toInt() {
        return mCode;
    }

    /**
     * Number of supported symbologies: those declared between ICBarCode_Unknown and
     * ICBarCode_MaxIndex.
     */
    public static int supportedSymbologiesCount() {
        // With the current order this is 39 - 1 = 38, the constants from ICBarCode_EAN13 through
        // ICBarCode_Aztec.
        return ICBarCode_MaxIndex.ordinal() - ICBarCode_EAN13.ordinal();
    }
}
