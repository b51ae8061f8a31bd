/*
 * Declares the operations a PCL service offers its clients. These cover connecting to and
 * disconnecting from a terminal, registering callbacks, payment and TMS transactions, the barcode
 * reader, the printer, remote messages, terminal time and TMS parameters. Most methods return a
 * boolean and take a caller-allocated byte array such as outbuff or inbuff. What those arrays hold
 * is left to the implementations.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

public interface IPclService {

    // @formatter:off

    /*
     * connection methods
     */
    boolean connectPcl();
    boolean disconnectPcl();
    int stopPcl();
    /**
     * unregisterCallback takes the same IPclServiceCallback type that registerCallback accepts.
     */
    void registerCallback(IPclServiceCallback _callback);
    void unregisterCallback(IPclServiceCallback _callback);
    boolean flushMessages();
    boolean inputSimul(byte[] outbuff);

    /*
     * transaction methods
     */
    boolean doTransaction(TransactionIn paymIn, TransactionOut paymOut);
    boolean doTmsInstall(byte[] outbuff);
    boolean doUpdate(byte[] outbuff);
    boolean powerOffTerminal(final int reason);
    boolean resetTerminal(final int reset);
    boolean doTmsCancel(byte[] outbuff);

    /**
     * Extended form of doTransaction. Besides the same TransactionIn and TransactionOut pair, it
     * takes tmsevent, dateUpdated, pAddFields, outbuff and timer. The array parameters let an
     * implementation write values back to the caller.
     */
    boolean doTransactionEx	(	TransactionIn 	pTransIn, TransactionOut 	pTransOut, int 	tmsevent, byte[] 	dateUpdated, long 	pAddFields, byte[] 	outbuff, long[] 	timer);

    /*
     * status methods
     */
    void setSignatureCaptureResult(int value);
    void enableDebugLog(final boolean value);
    boolean isDebugLogEnabled();
    boolean bcrEnableSymbologies(int[] pSymbologies, int length, byte[] outbuff);
    boolean getTerminalInfo(byte[] inbuff, byte[] outbuff);
    boolean getFullSerialNumber(byte[] inbuff);
    boolean getSPMCIVersion(byte[] inbuff);
    boolean getBatteryLevel(int[] pBatterylevel);
    boolean isSslCertificateKo();
    /**
     * Both bridge methods take a port and an address and return an int rather than a boolean.
     */
    int addDynamicBridgeLocal(final int port, final int address);
    int addDynamicBridge(final int port, final int address);

    /*
     * common peripherals methods
     */
    boolean bcrDisableSymbologies(int[] pSymbologies, int length, byte[] outbuff);
    boolean bcrEnableTrigger(int timeout, byte[] outbuff);
    boolean bcrStartScan(byte[] outbuff);
    boolean bcrStopScan(byte[] outbuff);
    /**
     * Returns a String for a symbology code instead of filling a buffer.
     */
    String bcrSymbologyToText(int symbology);
    boolean openBarcode(byte[] outbuff);
    boolean closeBarcode(byte[] outbuff);


    // Versions methods
    void submitSignatureWithImage(Bitmap pImage);
    boolean getTerminalComponents(String tmsVar);
    String getAddonVersion();


   // New Api to specify inactivity of scan to perform

    boolean openBarcodeWithInactivityTo(int timeoutMs, byte[] outbuff);

    boolean setBacklightLock(final int timeout, byte[] outbuff);

    // Barcode reader settings
    boolean bcrSetNonVolatileMode(int mode, byte[] outbuff);
    boolean bcrSetReaderMode(int mode, byte[] outbuff);
    boolean bcrSetImagerMode(int mode, byte[] outbuff);
    boolean bcrSetLightingMode(int mode, byte[] outbuff);
    boolean bcrSetBeep(int mode, int duration, byte[] outbuff);
    boolean bcrSetGoodScanBeep(int mode, byte[] outbuff);
    boolean bcrSetSettingsVersion(byte[] versionStr, byte[] outbuff);
    boolean bcrSoftReset(byte[] outbuff);
    boolean bcrGetSettingsVersion(byte[] outbuff);
    boolean bcrGetFirmwareVersion(byte[] outbuff);

    // Printer
    boolean openPrinter(byte[] outbuff);
    boolean closePrinter(byte[] outbuff);
    boolean printText(String text, byte[] outbuff);
    boolean printBitmap(byte[] bitmapBuff, int mode, byte[] outbuff);
    boolean printBitmapObject(Bitmap bm, byte[] outbuff);
    boolean printLogo(String logoName, byte[] outbuff);
    boolean storeLogo(String fileName, int desiredHeight, byte[] inputLogo, int inputLength, byte[] outbuff);
    boolean getPrinterStatus(byte[] outbuff);
    boolean isPrinterBatteryLow(byte[] outbuff);
    boolean isPrinterConnected(byte[] outbuff);
    boolean openCashDrawer(byte[] outbuff);
    boolean setPrinterFont(int fontSelection, byte[] outbuff);

    // Remote messages
    boolean sendMessage(byte[] outBuff, int[] outBuffSize);
    boolean receiveMessage(byte[] inBuff, int[] inBuffSize);

    // Terminal information, time and TMS parameters
    boolean getLastInfo(final API_ID pApi_Id, byte[] outbuff);
    boolean getTerminalTime(byte[] outbuff);
    boolean setTerminalTime(byte[] inDateTime);
    boolean serverStatus(byte[] outbuff);
    boolean launchM2OSShortcut(byte[] outbuff);

    /**
     * tmsReadParam takes String arrays, which let an implementation return values through them.
     * tmsWriteParam takes plain Strings.
     */
    boolean tmsReadParam(String[] paramName, String[] date, String[] cmpkgname, String[] component, String[] version, byte[] outbuff);
    boolean tmsWriteParam(String paramName, String date, String stage, String backup, byte[] outbuff);
}
