/*
 * Tracks USB scanners for the app through Android's UsbManager. register builds the permission
 * PendingIntent and registers one receiver for the permission answer, attach and detach.
 * requestPermission either opens the device at once or waits for that receiver's answer, and each
 * open stores a UsbControlBlock in the one field the class keeps. When that block's device
 * detaches the listener hears onDisconnect before the block is closed, and onDettach follows for
 * every detached device. getDeviceList also refreshes the static DevicePid and DeviceVid.
 */
package com.talvador.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the SDK to Android's UsbManager: lists the attached scanners, asks for permission and
 * opens the device, and reports attach, detach, connect and disconnect to its listener.
 */
public final class USBMonitor {
	/**
	 * Action of the broadcast that carries the user's answer; the receiver below listens for it
	 * alongside attach and detach.
	 */
	private static final String ACTION_USB_PERMISSION = "com.talvador.usb.USB_PERMISSION";

	// product and vendor id of the first attached device, 0 when none
	public static int DevicePid;
	public static int DeviceVid;

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mOnDeviceConnectListener;
	/**
	 * Non-null exactly while the receiver is registered, so it also serves as the registration
	 * flag read by isRegistered and unregister.
	 */
	private PendingIntent mPermissionIntent;
	/**
	 * The single opened device: set by processConnect and cleared when its own device detaches.
	 */
	private UsbControlBlock mCtrlBlock;

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);
		void onDettach(UsbDevice device);
		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
		void onCancel();
	}

	public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mOnDeviceConnectListener = listener;
	}

	/**
	 * The null check makes a second call register nothing more; FLAG_MUTABLE lets the system add
	 * the device and granted extras to the broadcast.
	 */
	public synchronized void register() {
		if (mPermissionIntent == null) {
			final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
			final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Unregisters only what register registered, and clearing the intent lets a later register set
	 * everything up again.
	 */
	public synchronized void unregister() {
		if (mPermissionIntent != null) {
			mContext.unregisterReceiver(mUsbReceiver);
			mPermissionIntent = null;
		}
	}

	public synchronized boolean isRegistered() {
		return mPermissionIntent != null;
	}

	/**
	 * Copies the manager's current devices; the static ids follow the first device in that list,
	 * or become 0 when it is empty, so they change on every call.
	 */
	public List<UsbDevice> getDeviceList() {
		final List<UsbDevice> devices = new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
		DevicePid = devices.isEmpty() ? 0 : devices.get(0).getProductId();
		DeviceVid = devices.isEmpty() ? 0 : devices.get(0).getVendorId();
		return devices;
	}

	/**
	 * Opens the device at once when permission is held; otherwise asks the user, and the answer
	 * arrives as a broadcast.
	 */
	public synchronized void requestPermission(final UsbDevice device) {
		if (mUsbManager.hasPermission(device)) {
			processConnect(device);
		} else {
			// The answer reaches mUsbReceiver as ACTION_USB_PERMISSION, which it only receives
			// while registered.
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}

	private void processConnect(final UsbDevice device) {
		// openDevice can return null, and UsbControlBlock.close checks for that; createNew is
		// always true from here.
		mCtrlBlock = new UsbControlBlock(device, mUsbManager.openDevice(device));
		mOnDeviceConnectListener.onConnect(device, mCtrlBlock, true);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// device is null when the intent has no EXTRA_DEVICE, and the permission branch then
			// treats the answer as a refusal.
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					processConnect(device);
				} else {
					mOnDeviceConnectListener.onCancel();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mOnDeviceConnectListener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Only the device held in mCtrlBlock gets onDisconnect, and the listener sees the
				// block before it is closed and forgotten.
				if (mCtrlBlock != null && mCtrlBlock.getDevice().equals(device)) {
					mOnDeviceConnectListener.onDisconnect(device, mCtrlBlock);
					mCtrlBlock.close();
					mCtrlBlock = null;
				}
				mOnDeviceConnectListener.onDettach(device);
			}
		}
	};

	/**
	 * An opened scanner: the device and its connection.
	 */
	public static final class UsbControlBlock {
		private final UsbDevice mDevice;
		private final UsbDeviceConnection mConnection;

		UsbControlBlock(final UsbDevice device, final UsbDeviceConnection connection) {
			mDevice = device;
			mConnection = connection;
		}

		public UsbDevice getDevice() {
			return mDevice;
		}

		/**
		 * Closes only the connection; the block keeps its device, and a null connection from a
		 * failed open is skipped.
		 */
		public void close() {
			if (mConnection != null)
				mConnection.close();
		}
	}
}
