/*
 * Mirrors TransactionIn for the reply: fixed-size byte arrays laid end to end, so a field's offset
 * is the sum of the sizes declared before it. Fields that share a name with TransactionIn, such as
 * cPan or cIso2, sit at other offsets and cannot be copied across by position. Replacing an array
 * with one of another size changes getLength and shifts every later field.
 */
package com.alnolix.pclservice;

/**
 * Output of doTransaction and doTransactionEx. PclService splits the native reply into the fields
 * in the order they are declared here, each of the size it is created with.
 */
public class TransactionOut {
    public byte[] cAmount = new byte[8];
    public byte[] cCurrencyCode = new byte[3];
    public byte[] cAmount2 = new byte[8];
    public byte[] cCurrencyCode2 = new byte[3];
    public byte[] cReponseCode = new byte[3];
    public byte[] cC3Error = new byte[4];
    public byte[] cTicketAvailable = new byte[1];
    /**
     * Starts at offset 30 (8+3+8+3+3+4+1), not at 40 as in TransactionIn.
     */
    public byte[] cPan = new byte[19];
    public byte[] cNumAuto = new byte[9];
    public byte[] cSignatureDemande = new byte[1];
    public byte[] cNumTerm = new byte[8];
    public byte[] cTypeMedia = new byte[1];
    /**
     * Starts at offset 68 and runs to 107.
     */
    public byte[] cIso2 = new byte[40];
    public byte[] cCmc7 = new byte[35];
    public byte[] cCardType = new byte[1];
    public byte[] cSSCarte = new byte[1];
    public byte[] cTimeLoc = new byte[6];
    public byte[] cCardEndValidityDate = new byte[4];
    public byte[] cCodeService = new byte[3];
    public byte[] cTypeForcage = new byte[1];
    public byte[] cTenderIdent = new byte[2];
    /**
     * Starts at offset 161.
     */
    public byte[] cCertificateVA = new byte[16];
    public byte[] cDateTrns = new byte[6];
    public byte[] cHeureTrns = new byte[6];
    public byte[] cPisteK = new byte[1];
    public byte[] cDepassPuce = new byte[1];
    public byte[] cIncidentCam = new byte[3];
    public byte[] cCondSaisie = new byte[3];
    public byte[] cOptionChoisie = new byte[8];
    public byte[] cOptionLibelle = new byte[20];
    public byte[] cNumContexte = new byte[8];
    public byte[] cCodeRejet = new byte[2];
    public byte[] cCAI_Emetteur = new byte[8];
    public byte[] cCAI_Auto = new byte[6];
    public byte[] cTrnsNum = new byte[4];
    public byte[] cNumFile = new byte[2];
    /**
     * cUserData1 starts at offset 255 and cUserData2 at 287.
     */
    public byte[] cUserData1 = new byte[32];
    public byte[] cUserData2 = new byte[32];
    public byte[] cNumDossier = new byte[12];
    public byte[] cTypeFacture = new byte[1];
    public byte[] cAxis = new byte[1];
    public byte[] cNumFileV5 = new byte[4];
    /**
     * Last field, at offsets 337 to 356.
     */
    public byte[] FFU = new byte[20];

    /**
     * Size of the packed form: the sum of the field sizes.
     */
    public int getLength() {
        // With the declared sizes this is 357, larger than TransactionIn's 288; a new field must
        // be added here as well.
        return cAmount.length + cCurrencyCode.length + cAmount2.length + cCurrencyCode2.length
                + cReponseCode.length + cC3Error.length + cTicketAvailable.length + cPan.length
                + cNumAuto.length + cSignatureDemande.length + cNumTerm.length + cTypeMedia.length
                + cIso2.length + cCmc7.length + cCardType.length + cSSCarte.length + cTimeLoc.length
                + cCardEndValidityDate.length + cCodeService.length + cTypeForcage.length
                + cTenderIdent.length + cCertificateVA.length + cDateTrns.length + cHeureTrns.length
                + cPisteK.length + cDepassPuce.length + cIncidentCam.length + cCondSaisie.length
                + cOptionChoisie.length + cOptionLibelle.length + cNumContexte.length
                + cCodeRejet.length + cCAI_Emetteur.length + cCAI_Auto.length + cTrnsNum.length
                + cNumFile.length + cUserData1.length + cUserData2.length + cNumDossier.length
                + cTypeFacture.length + cAxis.length + cNumFileV5.length + FFU.length;
    }
}
