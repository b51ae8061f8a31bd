package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import unnamed.UsbSerialPort;

/**
 * Waits for the activated USB companion, opens its serial port, starts the IP threads and queues
 * every byte read into IpTxQueue. It repeats until cancelled.
 */
class UsbThread extends Thread {
	private static final String TAG = PclService.TAG;

	private UsbManager mUsbManager = null;
	private PclUtilities.UsbCompanion mUsbCompanion = null;
	private boolean mThreadRunning;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private UsbSerialPort mUsbSerialPort;
	private boolean mUsbConnected;

	// Synchronization object to prevent closeUsbSerialPort from closing the serial port when it is still being
	// used in read/write.
	private static final Object mUsbSerialPortWriteLock = new Object();
	/**
	 * Both locks are static, so they are shared by every UsbThread instance.
	 */
	private static final Object mUsbSerialPortReadLock = new Object();

	private final BluetoothService bluetoothService;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public UsbThread(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
		// Initialize the USB manager.
		mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);
	}

	// This method is executed by USB Thread.
	private boolean connect() {
		// Reset first so every failure path leaves it false.
		mUsbConnected = false;
		UsbDevice usbDevice = null;
		// Read once: the detach receiver may clear mUsbCompanion meanwhile.
		PclUtilities.UsbCompanion usbCompanion = mUsbCompanion;
		if (usbCompanion != null) {
			usbDevice = usbCompanion.getUsbDevice();
		}
		if (usbDevice != null) {
			PclService.PclLog.d(TAG, "UsbThread: connect to " + usbCompanion.getName());
			// check USB manager has permission to connect to device
			if (mUsbManager.hasPermission(usbDevice)) {
				// Open the USB device
				mUsbDeviceConnection = usbCompanion.openDevice();
				if (mUsbDeviceConnection != null) {
					// use synchronized because mUsbSerialPort is also used in closeUsbSerialPort()
					synchronized (mUsbSerialPortReadLock) {
						// Always take the read lock before the write lock, as closeUsbSerialPort
						// does. Taking them in the other order anywhere could deadlock.
						synchronized (mUsbSerialPortWriteLock) {
							// get a usbSerialPort associated with the usbDeviceConnection
							mUsbSerialPort = usbCompanion.getUsbSerialPort();
							if (mUsbSerialPort != null) {
								// open the serial port on the device connection
								try {
									mUsbSerialPort.open(mUsbDeviceConnection);
								} catch (IOException e) {
									// Releases the device opened above when the port cannot be
									// opened.
									if (usbCompanion != null) {
										usbCompanion.closeDevice();
									}
									return false;
								}
								mUsbConnected = true;
								return true;
							} else {
								PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
							}
						}
					}
				} else {
					PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
				}
			} else {
				PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
			}
		} else {
			PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
		}
		return false;
	}

	// This method is executed by USB Thread.
	private void manageConnectedSocket() {
		// Counting latch with 3 entries. Each thread decrements the counter and .await() waits all counter==0.
		bluetoothService.mLatch = new CountDownLatch(3);

		PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket start threads");
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();

		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();

		bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
		bluetoothService.mIpRxThread.start();

		try {
			// If interrupted, this returns without waiting for all three counts.
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
	}

	// This method is executed by USB Thread or by the detach broadcast receiver.
	private void manageDisconnectedSocket() {
		PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop threads");

		// Stops IpTxThread, then IpRxThread, then IpThread, polling every 10 ms until each has
		// died. An interrupt stops waiting for that thread only.
		if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive()) {
			PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpTxThread");
			bluetoothService.mIpTxThread.cancel();
			while (bluetoothService.mIpTxThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		if ((bluetoothService.mIpRxThread != null) && bluetoothService.mIpRxThread.isAlive()) {
			PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpRxThread");
			bluetoothService.mIpRxThread.cancel();
			while (bluetoothService.mIpRxThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive()) {
			PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpThread");
			bluetoothService.mIpThread.cancel();
			while (bluetoothService.mIpThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket threads stopped");
	}

	// Cancel the USB Connection thread, close the USB serial port and stop the USB Connection thread
	public void cancel() {
		PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
		// The flag is cleared first so run() does not reconnect. The interrupt wakes the
		// one-second polling sleeps.
		mThreadRunning = false;
		closeUsbSerialPort();
		this.interrupt();
	}

	public void closeUsbSerialPort() {
		PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
		// This is cleared before waiting for the locks, so the read loop stops after its current
		// read.
		mUsbConnected = false;
		synchronized (mUsbSerialPortReadLock) {
			synchronized (mUsbSerialPortWriteLock) {
				// Close mUsbSerialPort
				if (mUsbSerialPort != null) {
					try {
						mUsbSerialPort.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mUsbSerialPort = null;
				}
			}
		}
		if (mUsbDeviceConnection != null) {
			mUsbDeviceConnection.close();
		}
	}	

	@Override
	public void run() {
		PclService.PclLog.d(TAG, "UsbThread: Started");
		mThreadRunning = true;
		byte[] rxArray = new byte[8192];

		// Listen for USB device detach events.
		final IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered for the whole run and unregistered just before the thread ends.
		bluetoothService.registerReceiver(mUsbReceiver, usbFilter);

		// Loop-waiting for connections on activated companion
		while (mThreadRunning) { // thread running
			String companionName;
			boolean isActivatedCompanionFound = false;
			// Polls once a second until a companion is activated or the thread is cancelled.
			do {
				companionName = bluetoothService.mPclUtil.getActivatedCompanion();
				if (companionName == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while ((mThreadRunning) && (companionName == null));

			if (mThreadRunning == true) {
				PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + companionName);
				// The activated companion may be unplugged, so wait until it is present among the USB companions.

				// Look for USB Companions
				do {
					PclService.PclLog.w(TAG, "UsbThread: getUsbCompanions");
					isActivatedCompanionFound = false;
					// The first activated companion found is used.
					for (PclUtilities.UsbCompanion companion : bluetoothService.mPclUtil.getUsbCompanions()) {
						if (companion.isActivated() == true) {
							isActivatedCompanionFound = true;
							mUsbCompanion = companion;
							break;
						}
					}
					if (isActivatedCompanionFound == false) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while ((mThreadRunning) && (isActivatedCompanionFound == false));
				if (mThreadRunning == true) {
					PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");
				} else {
					break;
				}

				// Open the serial port of the activated companion.
				if (connect() == false) {
					PclService.PclLog.e(TAG, "UsbThread: connect failed!");
					try {
						Thread.sleep(1000);
						// The loop only retries once the sleep has finished. An interrupt restores
						// the interrupt flag and leaves the loop.
						continue;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						PclService.PclLog.d(TAG, "UsbThread: Interrupted");
						break;
					}
				}
				// cancel() may have run between connect() and this check.
				if (mThreadRunning == true) {
					manageConnectedSocket();
				} else {
					PclService.PclLog.d(TAG, "UsbThread: Cancelled");
				}

				while ((mThreadRunning == true) && (mUsbConnected == true)) {
					java.util.Arrays.fill(rxArray, (byte) 0);
					int size = -1;
					// Only the read lock is held here, so write() can run during a read. Closing
					// waits for a pending read to return, at most about 100 ms.
					synchronized (mUsbSerialPortReadLock) {
						if (mUsbSerialPort != null) {
							try {
								// The 100 ms timeout lets the loop recheck the flags. A size of 0,
								// or -1 when the port is null, queues nothing.
								size = mUsbSerialPort.read(rxArray, 100);
							} catch (IOException e) {
								// exception if the serial port is closed
								PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
								// Java monitors are reentrant, so this close can take the read
								// lock this thread already holds. It clears mUsbConnected, which
								// ends the read loop.
								closeUsbSerialPort(); // to avoid infinite loop
								manageDisconnectedSocket();
							}
						}
					}
					if (size > 0) {
						try {
							// rxArray is reused on every pass, so only the bytes read are copied.
							// A 12-byte read queues a 12-byte array.
							byte[] toSent = java.util.Arrays.copyOf(rxArray, size);
							bluetoothService.IpTxQueue.put(toSent);
						} catch (InterruptedException e) {
							e.printStackTrace();
							closeUsbSerialPort(); // to avoid infinite loop
							manageDisconnectedSocket();
						}
					}
				}
				PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");
				// Stops the IP threads and closes the device before waiting for a companion again.
				manageDisconnectedSocket();
				// Read once: the detach receiver may clear mUsbCompanion meanwhile.
				PclUtilities.UsbCompanion usbCompanion = mUsbCompanion;
				if (usbCompanion != null) {
					usbCompanion.closeDevice();
				}
			}
		}
		closeUsbSerialPort();
		manageDisconnectedSocket();
		bluetoothService.unregisterReceiver(mUsbReceiver);
		PclService.PclLog.d(TAG, "UsbThread: Ended");
	}

	// Writes data to the USB serial port
	public void write(byte[] buffer) {
		// use synchronized because mUsbSerialPort is also used in closeUsbSerialPort()
		synchronized (mUsbSerialPortWriteLock) {
			// With no open port the data is dropped without notice.
			if (mUsbSerialPort != null) {
				int offset = 0;
				do {
					try {
						ByteBuffer myBuffer = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
						// send only the bytes not yet written
						byte[] remaining = new byte[myBuffer.remaining()];
						myBuffer.get(remaining);
						// A write may send fewer bytes than asked, so the offset advances by the
						// count returned. For example, 300 bytes with 256 written leaves 44 for
						// the next pass. A zero-length buffer still makes one write call.
						offset = offset + mUsbSerialPort.write(remaining, 100);
					} catch (IOException e) {
						PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
						break;
					}
				} while (offset < buffer.length);
			}
		}
	}

	// Broadcast receiver: onto the main Android Service UI thread.
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// This locks the receiver object, which only serialises onReceive calls.
				synchronized (this) {
					// USB device has been detached from the system.
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + device);
						// Only the detach of the current companion's device matters. Clearing
						// mUsbCompanion makes run() look for it again.
						if (mUsbCompanion != null && device.equals(mUsbCompanion.getUsbDevice())) {
							closeUsbSerialPort();
							manageDisconnectedSocket();
							mUsbCompanion.closeDevice();
							mUsbCompanion = null;
						}
					}
				}
			}
		}
	};
}
