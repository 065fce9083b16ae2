/*
 * Bound service that owns one BluetoothGatt link to the band. Clients bind, call initialize, then
 * connect with an address. The callback broadcasts ACTION_GATT_CONNECTED, starts service discovery
 * and broadcasts ACTION_GATT_SERVICES_DISCOVERED once discovery succeeds. enableTXNotification and
 * writeRXCharacteristic find the UART service only after that; until then they broadcast
 * DEVICE_DOES_NOT_SUPPORT_UART. Replies arrive as ACTION_DATA_AVAILABLE broadcasts that carry the
 * raw bytes in EXTRA_DATA, and unbinding closes the link.
 */
package com.quarono.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.quarono.utils.L;

import java.util.List;
import java.util.UUID;

/**
 * The band's link over the Nordic UART GATT service: writes go to RX, notifications come from TX.
 * Link events and received data are sent as local broadcasts.
 */
public class UartService extends Service {
	/**
	 * Action strings for LocalBroadcastManager. Receivers must register with the same strings, and
	 * these broadcasts stay inside the app process.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Configuration descriptor of TX. Writing the notification value to it asks the band to push
	 * changes of TX.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Returned from onBind, so clients in the same process reach this instance through getService.
	 */
	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Null before connect and after onUnbind. Every method except initialize and connect needs it
	 * to be set.
	 */
	private BluetoothGatt bluetoothGatt;

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts only once the link is up. The logged boolean tells whether the
				// request was queued; the result comes later in onServicesDiscovered.
				L.d("discovering services: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Intermediate states, such as connecting, send nothing.
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast at all.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				// Each notification becomes one broadcast carrying the bytes that getValue
				// returns.
				broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
			}
		}
	};

	private void broadcast(Intent intent) {
		// LocalBroadcastManager delivers to registered receivers asynchronously on the main
		// thread.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The link is closed when the last client unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (bluetoothGatt != null) {
			// Closing releases the GATT client, and the null field makes a later connect open a
			// new one.
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * False when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// A missing BluetoothManager and a missing adapter both leave bluetoothAdapter null.
		bluetoothAdapter = manager == null ? null : manager.getAdapter();
		return bluetoothAdapter != null;
	}

	public boolean connect(String address) {
		// Returns false before a successful initialize or without an address.
		if (bluetoothAdapter == null || address == null) {
			return false;
		}
		// autoConnect false asks for a direct connection now. A non-null handle only means the
		// attempt started; the outcome comes in onConnectionStateChange.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		return bluetoothGatt != null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// The list stays empty until service discovery has finished.
		return bluetoothGatt.getServices();
	}

	/**
	 * Turns on TX notifications, through which every reply of the band arrives.
	 */
	public void enableTXNotification() {
		BluetoothGattService service = bluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			broadcast(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
			return;
		}
		// setCharacteristicNotification only tells the local stack to deliver notifications; the
		// descriptor write below is what asks the band to send them.
		bluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The descriptor write completes asynchronously, and nothing here waits for it.
		bluetoothGatt.writeDescriptor(descriptor);
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattService service = bluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
		if (rx == null) {
			broadcast(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
			return;
		}
		// The whole array goes out as one write. The logged boolean says whether the stack queued
		// it, not whether the band received it.
		rx.setValue(value);
		L.d("write RX: " + bluetoothGatt.writeCharacteristic(rx));
	}
}
