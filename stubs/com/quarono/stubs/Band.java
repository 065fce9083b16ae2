package com.quarono.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.quarono.service.UartService;
import com.quarono.sync.model.struct.STORAGE_INFO;
import com.quarono.utils.EncodeUtils;
import com.quarono.utils.ObjectiveCUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stand-in for the fitness band (a device, not rebuilt here). It is found by a BLE scan under its
 * name, takes the app's GATT connection through Robolectric's Bluetooth shadows, and answers each
 * 55AA frame of the app from its own memory: EEPROM (person and storage info, system settings
 * with the UTC area, factory serial) and the record area. It keeps the time it is set to, erases
 * what it is told to and sends its replies as 20-byte notifications.
 */
public class Band implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	static final int EEPROM_START = 0x0000;
	static final int STORAGE_INFO_ADDRESS = EEPROM_START + 40;
	static final int SYSTEM_SET_START = 0x0100;
	static final int FACTORY_START = 0x0200;
	static final int RECORDS_START = 0x0400;
	static final int RECORDS_END = 0x0FFF;
	static final int WRITE_PAGE = 128;
	static final int RECORD_SIZE = 14;

	private final byte[] memory = new byte[RECORDS_END + 1];
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;
	private int recordCount;
	/** The band's clock less the phone's, in milliseconds; null until the app sets the time. */
	private Long clockOffset;

	public Band(BluetoothAdapter adapter, String name, String address, String serial) {
		Arrays.fill(memory, (byte) 0xFF);
		System.arraycopy(serial.getBytes(), 0, memory, FACTORY_START, 12);
		freshRecordArea();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	/**
	 * Stores an activity record, as the band does each interval: time in seconds since 2000, then
	 * size and type, CRC of those 6 bytes, steps, distance and calories.
	 */
	public void record(long time, int steps, int distance, int calories) {
		ByteBuffer record = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		record.putInt((int) time).putShort((short) RECORD_SIZE);
		record.put(crc(Arrays.copyOf(record.array(), 6)));
		record.putShort((short) steps).putShort((short) distance).putShort((short) calories);
		System.arraycopy(record.array(), 0, memory, RECORDS_START + recordCount++ * RECORD_SIZE, RECORD_SIZE);
	}

	public int recordCount() {
		return recordCount;
	}

	/** The time the app set, or null. */
	public Calendar time() {
		return clockOffset == null ? null : clock();
	}

	/** Answers a running BLE scan of the app. */
	public void advertise(BluetoothAdapter adapter) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	@Override
	public void onNewGattConnection(final BluetoothGatt gatt) {
		this.gatt = gatt;
		BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);
		app = shadow.getGattCallback();
		// Only these four events are forwarded; others, such as onCharacteristicRead or
		// onMtuChanged, fall to BluetoothGattCallback's empty defaults and never reach the app,
		// whereas on Android the callback the app gave connectGatt receives them.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				app.onCharacteristicWrite(gatt, characteristic, status);
				receive(characteristic.getValue());
			}
		});
		main.post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(device.getAddress());
			}
		});
	}

	/**
	 * One frame of the app: 55AA, length (command, payload and CRC), command, payload, CRC-16 over
	 * the length, command and payload. A frame with a wrong CRC is ignored, as the firmware does.
	 */
	private void receive(byte[] frame) {
		String hex = EncodeUtils.byteArrayToHexString(frame);
		if (!hex.startsWith("55AA") || !EncodeUtils.crc(hex.substring(4, hex.length() - 4)).equals(hex.substring(hex.length() - 4))) {
			return;
		}
		ByteBuffer in = ByteBuffer.wrap(frame, 5, frame.length - 7).order(ByteOrder.LITTLE_ENDIAN);
		int command = frame[4];
		switch (command) {
			case 0x0B: // read time
				Calendar c = clock();
				reply(command, new byte[] {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
						(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
						(byte) c.get(Calendar.SECOND)});
				break;
			case 0x0A: // set time
				Calendar set = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				set.clear();
				set.set(in.get() + 2000, in.get() - 1, in.get(), in.get(), in.get(), in.get());
				clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
				reply(command, new byte[0]);
				break;
			case 0x02: // MCU ID: the 6 address bytes, then 6 zero bytes
				reply(command, Arrays.copyOf(EncodeUtils.hexStringToByteArray(device.getAddress().replace(":", "")), 12));
				break;
			case 0x10: // flash erase info
				reply(command, ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
						.putShort((short) 1024).putShort((short) WRITE_PAGE)
						.putInt(0x10000).putInt(0x1FFFF)
						.putInt(FACTORY_START).putInt(FACTORY_START + 0xFF)
						.putInt(EEPROM_START).putInt(SYSTEM_SET_START - 1)
						.putInt(SYSTEM_SET_START).putInt(FACTORY_START - 1).array());
				break;
			case 0x05: // factory info read
			case 0x07: // EEPROM and record area read
				int address = in.getInt();
				reply(command, Arrays.copyOfRange(memory, address, address + (in.getShort() & 0xFFFF)));
				break;
			case 0x06: // EEPROM write
				address = in.getInt();
				byte[] data = new byte[in.getShort() & 0xFFFF];
				in.get(data);
				System.arraycopy(data, 0, memory, address, data.length);
				if (address == STORAGE_INFO_ADDRESS && data.length == ObjectiveCUtils.sizeof(STORAGE_INFO.class)) {
					freshRecordArea();
				}
				reply(command, new byte[0]);
				break;
			case 0x15: // BLE sync
				reply(command, new byte[0]);
				break;
		}
	}

	/**
	 * The firmware starts an empty record area when its storage info is erased.
	 */
	private void freshRecordArea() {
		Arrays.fill(memory, RECORDS_START, RECORDS_END + 1, (byte) 0xFF);
		recordCount = 0;
		ByteBuffer info = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(RECORDS_START).putInt(RECORDS_END).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) 0xFF);
		System.arraycopy(info.array(), 0, memory, STORAGE_INFO_ADDRESS, 18);
		System.arraycopy(crc(info.array()), 0, memory, STORAGE_INFO_ADDRESS + 18, 2);
	}

	/** The CRC-16 of the bytes, low byte first, as the firmware stores it. */
	private static byte[] crc(byte[] bytes) {
		return EncodeUtils.hexStringToByteArray(EncodeUtils.crc(EncodeUtils.byteArrayToHexString(bytes)));
	}

	private Calendar clock() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(System.currentTimeMillis() + (clockOffset == null ? 0 : clockOffset));
		return c;
	}

	private void reply(int command, byte[] payload) {
		String body = EncodeUtils.invertHex(String.format("%04x", payload.length + 3)) + String.format("%02X", command)
				+ EncodeUtils.byteArrayToHexString(payload);
		byte[] frame = EncodeUtils.hexStringToByteArray("55AA" + body + EncodeUtils.crc(body));
		for (int i = 0; i < frame.length; i += 20) {
			final byte[] packet = Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length));
			main.post(new Runnable() {
				@Override
				public void run() {
					tx.setValue(packet);
					app.onCharacteristicChanged(gatt, tx, packet);
				}
			});
		}
	}
}
