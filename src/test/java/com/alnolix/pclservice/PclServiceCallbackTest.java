/*
 * The service's native-facing entry points are driven from a worker thread while the main looper
 * runs. The tests then check what reaches a Recorder callback, what is broadcast and what is
 * returned. They cover barcode broadcasts, text decoding with mode flags and charsets, 1-bit image
 * unpacking, receipt answers, and signature capture with its BMP output and timeout. They also
 * cover connection-state broadcasts, connection status bytes, the SIM number and battery info. The
 * Recorder is registered before each test and unregistered after it; some tests unregister it
 * partway to see how the service behaves with no callback.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

/** The test plays the native PCL layer calling into a bound service. */
@RunWith(RobolectricTestRunner.class)
public class PclServiceCallbackTest extends PclTestSupport {

    /** The app's callback: records each call, answers receipts with {@code answer}. */
    static class Recorder implements IPclServiceCallback {
        /**
         * The list is synchronized because calls may arrive on the worker thread while the test
         * thread reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * The start call returns answer and the end call returns answer + 1, so an answer of 7
         * makes them return 7 and 8.
         */
        int answer;
        /**
         * These keep the last raw text bytes and the last image passed, for byte and pixel checks.
         */
        byte[] raw;
        Bitmap image;

        public void shouldFeedPaper(int lines) { calls.add("feed " + lines); }
        public void shouldCutPaper() { calls.add("cut"); }
        public int shouldStartReceipt(byte type) { calls.add("start " + type); return answer; }
        public int shouldEndReceipt() { calls.add("end"); return answer + 1; }
        public void shouldPrintImage(Bitmap image, byte justification) { this.image = image; calls.add("image " + justification); }
        public void shouldDoSignatureCapture(int x, int y, int w, int h, int t) { calls.add("sign " + x + " " + y + " " + w + " " + h + " " + t); }
        public void shouldAddSignature() { calls.add("add signature"); }
        /**
         * Only the charset is recorded in calls; the bytes themselves are kept in raw.
         */
        public void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte wf, byte hf, byte ul, byte bold) {
            raw = text;
            calls.add("raw " + charset);
        }
        public void shouldPrintText(String text, byte font, byte justification, byte wf, byte hf, byte ul, byte bold) {
            // Each field is written with a letter prefix, so the tests can compare one string per
            // call.
            calls.add(text + " " + font + " " + justification + " w" + wf + " h" + hf + " u" + ul + " b" + bold);
        }
        public void signatureTimeoutExceeded() { calls.add("timeout"); }
    }

    private final Recorder app = new Recorder();
    private PclService service;

    @Before
    public void bindService() {
        service = bind();
        // Registration comes after bind, so every test starts with the Recorder as the app's
        // callback.
        service.registerCallback(app);
    }

    @After
    public void unregister() {
        // Tests that already unregistered call this a second time.
        service.unregisterCallback(app);
    }

    /** Calls as the native layer does: from its own thread, the main looper pumped meanwhile. */
    static int fromNative(IntSupplier call) throws Exception {
        // One-element arrays let the lambda hand back both its result and any runtime exception.
        int[] result = new int[1];
        RuntimeException[] error = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.getAsInt();
            } catch (RuntimeException e) {
                error[0] = e;
            }
        });
        thread.start();
        // The result and error are read only after this returns.
        pumpUntilDone(thread);
        // The worker's exception is rethrown here, so it fails the test on the test thread.
        if (error[0] != null)
            throw error[0];
        return result[0];
    }

    static void runFromNative(Runnable call) throws Exception {
        // The Runnable is wrapped to return 0, and that value is ignored.
        fromNative(() -> { call.run(); return 0; });
    }

    /**
     * Robolectric's record of the app's broadcasts is filtered to one action, keeping the order
     * they were sent in.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    @Test
    public void barcodeEventsAreBroadcast() throws Exception {
        byte[] code = "4006381333931".getBytes();
        runFromNative(() -> service.barcodeEventExt(code, "FF".getBytes()));
        // "FF" maps to ICBarCode_EAN8 but "ff" maps to Unknown, so the symbology bytes are matched
        // case-sensitively.
        runFromNative(() -> service.barcodeEventExt(code, "ff".getBytes()));
        runFromNative(() -> service.barcodeEventClose());

        List<Intent> events = broadcasts(PclService.ACTION_BARCODE_EVENT);
        assertEquals(2, events.size());
        assertArrayEquals(code, events.get(0).getByteArrayExtra(PclService.EXTRA_BARCODE));
        assertEquals("ICBarCode_EAN8", service.bcrSymbologyToText(events.get(0).getIntExtra(PclService.EXTRA_BARCODE_SYMBOLOGY, 0)));
        assertEquals(Symbologies.ICBarCode_Unknown.toInt(), events.get(1).getIntExtra(PclService.EXTRA_BARCODE_SYMBOLOGY, 0));
        // The close event uses its own action and is not counted among the barcode events.
        assertEquals(1, broadcasts(PclService.ACTION_BARCODE_CLOSED).size());
    }

    @Test
    public void barcodeWithPercentInItsDataIsBroadcast() throws Exception {
        byte[] url = "https://pay.example/t?amt=12%2C50".getBytes();
        // A percent sign in the data must reach the broadcast unchanged.
        runFromNative(() -> service.barcodeEvent(url));

        assertArrayEquals(url, broadcasts(PclService.ACTION_BARCODE_EVENT).get(0).getByteArrayExtra(PclService.EXTRA_BARCODE));
    }

    @Test
    public void printTextReachesCallbackDecodedOnlyWhenRegistered() throws Exception {
        // In ISO-8859-15 the € is a single byte, so the raw bytes and the decoded text can both be
        // checked.
        byte[] text = "Total 12€".getBytes("ISO-8859-15");
        // The expected calls show mode 0x0090 yielding width 1, height 2, underline 1 and bold 1,
        // with the charset shown as 1 in the raw call.
        int result = fromNative(() -> service.shouldPrintText(text, (byte) 1, (byte) 2, (char) 0x0090, (byte) 1, (byte) PclService.ISMP_CHARSET_FRANCE));

        assertEquals(0, result);
        // The raw call comes first, then the decoded call.
        assertEquals(Arrays.asList("raw 1", "Total 12€ 1 2 w1 h2 u1 b1"), app.calls);
        assertArrayEquals(text, app.raw);

        service.unregisterCallback(app);
        // With no callback registered the call returns 1 and nothing new is recorded.
        assertEquals(1, fromNative(() -> service.shouldPrintText(text, (byte) 1, (byte) 2, (char) 0, (byte) 0, (byte) 1)));
        assertEquals(2, app.calls.size());
    }

    @Test
    public void printTextCharsetAndModeRules() throws Exception {
        // Under USA, byte 0xA4 decodes to ¤, its ISO-8859-1 character, not the € it would be under
        // ISO-8859-15.
        byte[] latin = {'A', (byte) 0xA4};
        byte[] utf8 = "é€".getBytes(StandardCharsets.UTF_8);
        fromNative(() -> service.shouldPrintText(latin, (byte) 0, (byte) 0, (char) 0x0006, (byte) 0, (byte) PclService.ISMP_CHARSET_USA));
        fromNative(() -> service.shouldPrintText(utf8, (byte) 0, (byte) 0, (char) 0x0036, (byte) 0, (byte) PclService.ISMP_CHARSET_UTF8));
        // An unlisted charset, 99, still decodes these UTF-8 bytes to "é€".
        fromNative(() -> service.shouldPrintText(utf8, (byte) 0, (byte) 0, (char) 0x00A0, (byte) 0, (byte) 99));

        assertEquals(Arrays.asList("raw 0", "A¤ 0 0 w4 h4 u0 b0", "raw 13", "é€ 0 0 w2 h2 u0 b0", "raw 99", "é€ 0 0 w2 h1 u1 b0"), app.calls);
    }

    /**
     * Pixel (x, y) is bit y * bitsPerRow + x of rows, most significant bit first, and bits past
     * the input count as 0; for 0xA0, pixel 0 is 255 and pixel 1 is 0.
     */
    private static void assertPixels(Bitmap image, int width, int height, byte[] rows, int bitsPerRow) {
        assertEquals(Bitmap.Config.ALPHA_8, image.getConfig());
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int bit = y * bitsPerRow + x;
                int set = bit / 8 < rows.length ? (rows[bit / 8] >> (7 - bit % 8)) & 1 : 0;
                assertEquals("pixel " + x + "," + y, set * 255, Color.alpha(image.getPixel(x, y)));
            }
    }

    @Test
    public void printImageUnpacksPaddedRows() throws Exception {
        // 10 pixels a row, padded to 16 bits; the padding bits are set and must be skipped.
        byte[] rows = {(byte) 0xA0, (byte) 0x7F, 0x01, (byte) 0xBF};
        assertEquals(0, fromNative(() -> service.shouldPrintImage(10, 2, rows, (byte) 1)));
        assertEquals(Arrays.asList("image 1"), app.calls);
        // With 16 bits per row, row 1 starts at byte 2 (0x01), so its first pixel is blank.
        assertPixels(app.image, 10, 2, rows, 16);

        // Whole-byte rows, and input shorter than the image: the missing row is blank.
        byte[] shortRows = {(byte) 0x81};
        // Byte 0x81 sets pixels 0 and 7 of row 0, and row 1, which has no input, is all zero.
        assertEquals(0, fromNative(() -> service.shouldPrintImage(8, 2, shortRows, (byte) 0)));
        assertPixels(app.image, 8, 2, shortRows, 8);
    }

    @Test
    public void receiptCallsReturnTheCallbacksAnswers() throws Exception {
        app.answer = 7;
        // Start and end pass the callback's answer back to the native side, while feed, cut and
        // add signature return 0.
        assertEquals(7, fromNative(() -> service.shouldStartReceipt((byte) 2)));
        assertEquals(0, fromNative(() -> service.shouldFeedPaper(3)));
        assertEquals(0, fromNative(() -> service.shouldCutPaper()));
        assertEquals(0, fromNative(() -> service.shouldAddSignature()));
        assertEquals(8, fromNative(() -> service.shouldEndReceipt()));
        assertEquals(Arrays.asList("start 2", "feed 3", "cut", "add signature", "end"), app.calls);
    }

    @Test
    public void signatureCapturedWithImageGivesBmp() throws Exception {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The display is set to 300 by 400 so that the capture area can be clipped against it.
        shadowOf(wm.getDefaultDisplay()).setWidth(300);
        shadowOf(wm.getDefaultDisplay()).setHeight(400);

        // A height of 900 reaches the callback as 400, the display height; the width of 250 fits
        // within 300 and is kept.
        assertEquals(0, fromNative(() -> service.getSignatureCapture(10, 20, 250, 900, 30000)));
        assertEquals(Arrays.asList("sign 10 20 250 400 30000"), app.calls);

        Bitmap signature = Bitmap.createBitmap(12, 3, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLACK);
        signature.setPixel(0, 0, Color.WHITE);
        // In the signature image only the top-left pixel is white; every other pixel is black.
        service.submitSignatureWithImage(signature);

        assertEquals(0, fromNative(() -> service.getSignatureCaptureResult()));
        byte[] bmp = service.getSignatureCaptureBitmap();
        int rowBytes = 4; // 12 bits in 2 bytes, padded to 4
        // 12 one-bit pixels fill 2 bytes, padded to 4 per row, so the total is 62 header bytes
        // plus 3 × 4 = 74.
        assertEquals(62 + 3 * rowBytes, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2, StandardCharsets.US_ASCII));
        // Width and height are read as little-endian 16-bit values at offsets 18 and 22 of the BMP
        // header.
        assertEquals(12, bmp[18] & 0xFF | (bmp[19] & 0xFF) << 8);
        assertEquals(3, bmp[22] & 0xFF | (bmp[23] & 0xFF) << 8);
        // Bottom row first: the white top-left pixel is the first bit of the last row.
        assertEquals((byte) 0x80, bmp[62 + 2 * rowBytes]);
        // The first stored row is the bottom row, all black, so its first byte is 0 and black is
        // written as 0 bits.
        assertEquals(0, bmp[62]);
    }

    @Test
    public void signatureTimeoutTellsTheAppAndGivesOne() throws Exception {
        assertEquals(0, fromNative(() -> service.getSignatureCapture(0, 0, 100, 50, 100)));
        // The timeout is measured on uptime, which stands still under Robolectric until advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        assertEquals(1, fromNative(() -> service.getSignatureCaptureResult()));
        assertEquals(Arrays.asList("sign 0 0 100 50 100", "timeout"), app.calls);
        // A timed-out capture leaves no bitmap.
        assertNull(service.getSignatureCaptureBitmap());
    }

    @Test
    public void signatureEndsOnceAndOnlyWithAnImage() throws Exception {
        fromNative(() -> service.getSignatureCapture(0, 0, 100, 50, 30000));
        // The first result set wins: the image submitted afterwards neither changes the 4 nor
        // produces a bitmap.
        service.setSignatureCaptureResult(4);
        service.submitSignatureWithImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(4, fromNative(() -> service.getSignatureCaptureResult()));
        assertNull(service.getSignatureCaptureBitmap());

        fromNative(() -> service.getSignatureCapture(0, 0, 100, 50, 30000));
        // Submitting a null image ends the capture with result 1.
        service.submitSignatureWithImage(null);
        assertEquals(1, fromNative(() -> service.getSignatureCaptureResult()));

        service.unregisterCallback(app);
        // With no callback the capture returns 1 at once, yet a result set afterwards is still
        // reported.
        assertEquals(1, fromNative(() -> service.getSignatureCapture(0, 0, 100, 50, 30000)));
        service.setSignatureCaptureResult(2);
        assertEquals(2, fromNative(() -> service.getSignatureCaptureResult()));
    }

    @Test
    public void notifyConnectionBroadcastsTheState() throws Exception {
        runFromNative(() -> service.notifyConnection(true));
        runFromNative(() -> service.notifyConnection(false));

        // Each notify produces its own broadcast, in order, with the state given as text.
        List<Intent> sent = broadcasts("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        assertEquals(2, sent.size());
        assertEquals("CONNECTED", sent.get(0).getStringExtra("state"));
        assertEquals("DISCONNECTED", sent.get(1).getStringExtra("state"));
    }

    /**
     * Byte 0 is the flag and bytes 1 to 6 are the hex pairs; "0a:1B:2c:3D:4e:5F" gives 10, 27, 44,
     * 61, 78, 95.
     */
    private static byte[] statusBytes(int flag, String mac) {
        byte[] status = new byte[7];
        status[0] = (byte) flag;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++)
            status[i + 1] = (byte) Integer.parseInt(parts[i], 16);
        return status;
    }

    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectionStatusGivesWifiMacAsBytes() throws Exception {
        // The mixed case checks that the MAC is parsed regardless of case.
        String mac = "0a:1B:2c:3D:4e:5F";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);

        // With Wi-Fi active, link type 0 reports flag 1 followed by the Wi-Fi MAC.
        assertArrayEquals(statusBytes(1, mac), service.getConnectionStatus(0));
    }

    @Test
    public void connectionStatusByLinkType() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        String btAddress = "00:11:22:AA:bb:CC";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(btAddress);

        // With mobile active, type 0 reports flag 0, type 1 reports flag 1 with no address, type 3
        // reports the Bluetooth address and type 2 reports all zeros.
        assertEquals(0, service.getConnectionStatus(0)[0]);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, service.getConnectionStatus(1));
        assertArrayEquals(statusBytes(1, btAddress), service.getConnectionStatus(3));
        assertArrayEquals(new byte[7], service.getConnectionStatus(2));
    }

    @Test
    public void simCardNumberIsPaddedOrCutToTwentyBytes() {
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM serial the result is 20 zero bytes; a 10-character serial is padded with
        // zeros and a 22-character one is cut to 20.
        assertArrayEquals(new byte[20], service.getSimCardNumber());
        for (String serial : new String[] {"8933012345", "8933012345678901234567"}) {
            shadowOf(tm).setSimSerialNumber(serial);
            assertArrayEquals(Arrays.copyOf(serial.getBytes(), 20), service.getSimCardNumber());
        }
    }

    @Test
    public void batteryInfoFollowsTheBatteryBroadcast() {
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, 2).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 1).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, 3).putExtra(BatteryManager.EXTRA_TEMPERATURE, 251)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4120));
        // The looper is idled so the service's receiver handles the broadcast before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The values come back as health, level, plugged, scale, status, temperature and voltage.
        assertArrayEquals(new int[] {2, 45, 1, 100, 3, 251, 4120}, service.getBatteryInfo());
    }
}
