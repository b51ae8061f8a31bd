/*
 * Picks one link when first started: Bluetooth when the activated companion is a Bluetooth
 * address, IP when it splits into more than three '_' parts, and USB otherwise. Two unbounded
 * queues carry bytes between the link and the PCL side: IpTxThread drains IpTxQueue into
 * mIpThread, and IpRxThread drains IpRxQueue into the Bluetooth or USB thread. Both queue threads
 * count mLatch down as they start, so mLatch must be assigned before either runs. onDestroy stops
 * only what onStartCommand created, and the state receiver is registered only for the IP link.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the link to the activated companion for PclService: Bluetooth (BluetoothThread), USB
 * (UsbThread) or IP (SendConnectIpTerminals, with SslServerThread for TLS). The Bluetooth and USB
 * links are bridged to the local socket of IpThread, which the PCL side connects to.
 */
public class BluetoothService extends Service {

    private static final String TAG = PclService.TAG;
    // Serial port profile
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // TLS port the terminal connects to, and the PCL's TCP port that SslServerThread bridges to
    public static final int SSL_PORT = 9599;
    public static final int PCL_TCP_PORT = 9598;
    /**
     * The only Message.what that mUpdateHandler acts on; any other value is ignored.
     */
    public static final int MSG_PCL_DISCONNECTED = 4920;

    public BluetoothAdapter mBtAdapter;
    public String mBtRemoteAddress;
    public volatile boolean mBtConnected = false;
    /**
     * QueueThread.run counts this down once per thread, so it must be set before either queue
     * thread starts; with both running it has been counted down twice.
     */
    public CountDownLatch mLatch;
    public IpThread mIpThread;
    public IpTxThread mIpTxThread;
    public IpRxThread mIpRxThread;
    // Bytes from the terminal to the PCL side, and from the PCL side to the terminal
    public final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<byte[]>();
    public final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<byte[]>();
    public PclUtilities mPclUtil;

    private BluetoothThread mBluetoothThread;
    private UsbThread mUsbThread;
    private SendConnectIpTerminals mSendConnectIpTerminals;
    private SslServerThread mSslServerThread;

    // IpThread dispatches MSG_PCL_DISCONNECTED when the PCL side closes the local socket; IpThread
    // then waits for the next connection itself.
    public final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread because the Handler is tied to the main looper.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PCL_DISCONNECTED)
                PclService.PclLog.d(TAG, "BluetoothService: PCL side disconnected");
        }
    };

    // PclService broadcasts the PCL state; connect requests stop while it is connected.
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        // Receives broadcasts only while the IP link runs, since it is registered only in that
        // branch; a missing state extra counts as not connected, because equals is called on the
        // literal.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSendConnectIpTerminals != null)
                mSendConnectIpTerminals.setPclIsConnected("CONNECTED".equals(intent.getStringExtra("state")));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One link per service; a repeated start command starts no second one.
        if (intent == null || mPclUtil != null)
            return START_NOT_STICKY;

        mPclUtil = new PclUtilities(this, intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("FILE_NAME"));
        String companion = mPclUtil.getActivatedCompanion();
        String[] tab = companion.split("_");

        if (BluetoothAdapter.checkBluetoothAddress(companion)) {
            PclService.PclLog.d(TAG, "BluetoothService: start Bluetooth link");
            mBluetoothThread = new BluetoothThread(this);
            mBluetoothThread.start();
        } else if (tab.length > 3) {
            // name_ip_mac_ssl, as IpTerminal.activate stores it; the name may hold '_' itself
            int n = tab.length;
            // For "Term_7_<ip>_<mac>_1", n is 5: name joins parts 0 and 1 into "Term_7", parts 2
            // and 3 are the ip and the mac, and the trailing "1" gives true.
            String name = TextUtils.join("_", Arrays.copyOf(tab, n - 3));
            PclService.PclLog.d(TAG, "BluetoothService: start IP link to " + tab[n - 3]);
            mSendConnectIpTerminals = new SendConnectIpTerminals(this, mPclUtil, name, tab[n - 3], tab[n - 2], tab[n - 1].equals("1"));
            // Registered before the task starts, and unregistered in onDestroy under the same
            // condition.
            registerReceiver(mStateReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"));
            mSendConnectIpTerminals.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The TLS server depends only on the start intent's IS_SSL extra, not on the flag
            // inside the companion string.
            if (intent.getBooleanExtra("IS_SSL", false)) {
                mSslServerThread = new SslServerThread(this, (SslObject) intent.getSerializableExtra("SSL_KEYSTORE"),
                        SSL_PORT, PCL_TCP_PORT, (SslObject) intent.getSerializableExtra("SSL_TRUSTSTORE"));
                mSslServerThread.start();
            }
        } else {
            // Any companion that is neither a Bluetooth address nor more than three '_' parts is
            // taken as USB.
            PclService.PclLog.d(TAG, "BluetoothService: start USB link");
            mUsbThread = new UsbThread(this);
            mUsbThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBluetoothThread != null)
            mBluetoothThread.cancel();
        if (mUsbThread != null)
            mUsbThread.cancel();
        if (mSendConnectIpTerminals != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is why this stays inside the IP check.
            unregisterReceiver(mStateReceiver);
            mSendConnectIpTerminals.quit();
        }
        if (mSslServerThread != null)
            mSslServerThread.setSocketRunning(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The activated companion when it is a Bluetooth address, else null.
     */
    public String getBluetoothAddress() {
        // Reads the companion again on every call, so it needs mPclUtil from onStartCommand and
        // reflects any later activation.
        String companion = mPclUtil.getActivatedCompanion();
        return BluetoothAdapter.checkBluetoothAddress(companion) ? companion : null;
    }

    /**
     * Takes each byte[] of its queue and hands it on; counts mLatch down once running.
     */
    abstract class QueueThread extends Thread {
        private final BlockingQueue<byte[]> mQueue;
        private volatile boolean mRunning = true;

        QueueThread(BlockingQueue<byte[]> queue) {
            mQueue = queue;
        }

        abstract void handOn(byte[] data);

        @Override
        public void run() {
            // Counted down before the first take, so a waiter on mLatch learns that the thread is
            // up, not that any data has moved.
            mLatch.countDown();
            try {
                while (mRunning)
                    handOn(mQueue.take());
            } catch (InterruptedException e) {
                PclService.PclLog.d(TAG, getClass().getSimpleName() + ": Interrupted");
            }
        }

        public void cancel() {
            mRunning = false;
            interrupt();
        }
    }

    /**
     * Hands every byte[] that the terminal sent to the PCL side.
     */
    public class IpTxThread extends QueueThread {
        public IpTxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void handOn(byte[] data) {
            // mIpThread must be set before any bytes enter IpTxQueue.
            mIpThread.write(data);
        }
    }

    /**
     * Hands every byte[] from the PCL side to the running link.
     */
    public class IpRxThread extends QueueThread {
        public IpRxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void handOn(byte[] data) {
            // Bluetooth wins when both threads exist; with neither, as on the IP link, the bytes
            // are dropped.
            if (mBluetoothThread != null)
                mBluetoothThread.write(data);
            else if (mUsbThread != null)
                mUsbThread.write(data);
        }
    }
}
