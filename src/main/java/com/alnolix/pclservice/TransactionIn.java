/*
 * Holds the request as fixed-size byte arrays packed with no separators or length prefixes, so a
 * field's offset is the sum of the sizes declared before it. The fields are public and not final:
 * an app that assigns an array of another size changes getLength and moves every later field.
 */
package com.alnolix.pclservice;

/**
 * Input of doTransaction and doTransactionEx. PclService packs the fields back to back, in the
 * order they are declared here; each keeps the size it is created with, and an app fills the
 * arrays in place.
 */
public class TransactionIn {
    public byte[] cAmount = new byte[8];
    public byte[] cCurrencyCode = new byte[3];
    public byte[] cAmount2 = new byte[8];
    public byte[] cCurrencyCode2 = new byte[3];
    public byte[] cOperation = new byte[1];
    public byte[] cTenderType = new byte[1];
    public byte[] cReaderType = new byte[1];
    public byte[] cCustomerPresent = new byte[1];
    public byte[] cTermNum = new byte[2];
    public byte[] cCashNum = new byte[8];
    public byte[] cTrnsNum = new byte[4];
    /**
     * Starts at offset 40, after 8+3+8+3+1+1+1+1+2+8+4 bytes.
     */
    public byte[] cPan = new byte[19];
    public byte[] cCryptoVAD = new byte[3];
    public byte[] cDateInitValidite = new byte[4];
    public byte[] cDateFinValidite = new byte[4];
    public byte[] cIso2 = new byte[40];
    public byte[] cAutoType = new byte[1];
    public byte[] cNumContexte = new byte[8];
    public byte[] cNumAuto = new byte[9];
    public byte[] cCtrlCheque = new byte[1];
    public byte[] cIdentCheque = new byte[10];
    public byte[] cCmc7 = new byte[35];
    public byte[] cUserData1 = new byte[32];
    public byte[] cUserData2 = new byte[32];
    public byte[] cOption = new byte[8];
    public byte[] cTutorialMode = new byte[1];
    public byte[] cNumTicket = new byte[8];
    public byte[] cNumDossier = new byte[12];
    public byte[] cTypeFacture = new byte[1];
    /**
     * Last field, at offsets 268 to 287.
     */
    public byte[] FFU = new byte[20];

    /**
     * Size of the packed form: the sum of the field sizes.
     */
    public int getLength() {
        // With the declared sizes this is 288; a new field must be added here too, because the sum
        // names every field.
        return cAmount.length + cCurrencyCode.length + cAmount2.length + cCurrencyCode2.length
                + cOperation.length + cTenderType.length + cReaderType.length + cCustomerPresent.length
                + cTermNum.length + cCashNum.length + cTrnsNum.length + cPan.length + cCryptoVAD.length
                + cDateInitValidite.length + cDateFinValidite.length + cIso2.length + cAutoType.length
                + cNumContexte.length + cNumAuto.length + cCtrlCheque.length + cIdentCheque.length
                + cCmc7.length + cUserData1.length + cUserData2.length + cOption.length
                + cTutorialMode.length + cNumTicket.length + cNumDossier.length + cTypeFacture.length
                + FFU.length;
    }
}
