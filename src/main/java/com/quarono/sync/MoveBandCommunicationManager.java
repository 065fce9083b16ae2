/*
 * Drives a Bluetooth LE band over a UART-style service: it scans, binds UartService, then runs
 * request chains in which each reply triggers the next command. Outgoing packets are hex strings
 * made of 55AA, a two-byte length, a command byte, the payload and a two-byte CRC. handleMessage
 * reassembles incoming notifications, and parseCompletedResponse routes each reply either by
 * currentCommandKey or by the reply's command byte. requestType picks which chain a reply
 * continues, and the mcu addresses read from the flash erase info reply place every later EEPROM
 * read and write. Results, progress and failures go to the client callback, and a 30-second timer
 * ends a stalled chain with onTimeout and disconnect.
 */
package com.quarono.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quarono.service.UartService;
import com.quarono.sync.model.BTDeviceResponseModel;
import com.quarono.sync.model.MVGoalRecord;
import com.quarono.sync.model.MVMCUInfo;
import com.quarono.sync.model.MVRecord;
import com.quarono.sync.model.MVStorageInfo;
import com.quarono.sync.model.struct.AlarmSetRecord_t;
import com.quarono.sync.model.struct.GoalSetRecord_t;
import com.quarono.sync.model.struct.PERSON_INFO;
import com.quarono.sync.model.struct.STORAGE_INFO;
import com.quarono.sync.model.struct.SwitchSetRecord_t;
import com.quarono.utils.EncodeUtils;
import com.quarono.utils.L;
import com.quarono.utils.NSMutableData;
import com.quarono.utils.ObjectiveCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MoveBandCommunicationManager {
	/**
	 * While true, setDeviceGoal sends nothing and only moves the wipe or set-time chain on to its
	 * next step.
	 */
	private static final boolean DONT_WRITE_GOALS = true;
	
	/**
	 * Each send method stores one of these keys in currentCommandKey so the reply can be routed to
	 * its parser; replies to the time, MCU, EEPROM and flash-info reads are routed by their
	 * command byte instead.
	 */
	private static final String COMM_KEY_BLE_SYNC = "setBLESync";
	private static final String COMM_KEY_ERASE_STORAGE_INFO = "eraseStorageInfo";
	private static final String COMM_KEY_READ_FLASH_ERASE_INFO = "readFlashEraseInfo";
	private static final String COMM_KEY_READ_GOAL = "readGoal";
	private static final String COMM_KEY_READ_MCU = "readMCU";
	private static final String COMM_KEY_READ_PERSON_INFO = "readPersonInfo";
	private static final String COMM_KEY_READ_RECORDS = "readRecords";
	private static final String COMM_KEY_READ_SERIAL = "readSerial";
	private static final String COMM_KEY_READ_STORAGE_INFO = "readStorageInfo";
	private static final String COMM_KEY_READ_TIME = "readTime";
	private static final String COMM_KEY_SET_GOAL = "setGoal";
	private static final String COMM_KEY_SET_TIME = "setTime";
	private static final String COMM_KEY_WRITE_UTC = "writeUTC";
	
	private Context context;
	private BTLEDeviceCommunicationCallback communicationCallback;
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	private BluetoothDevice bluetoothDevice;
	
	private UartService bluetoothService;
	/**
	 * Default scan length in milliseconds used by startScan(), so a scan stops after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * handleMessage drops a notification whose hex form equals this string before it restarts the
	 * timeout.
	 */
	private static final String emptyData = "0000000000000000000000000000000000000000";
	
	/**
	 * Compared with storageInfo.m_RecordSizeAndType; record pages are read only when the two
	 * match.
	 */
	private static final int RECORD_DATA_TYPE_EXTERN = 0xFF;
	/**
	 * Holds the chain chosen by the most recent request call; the constants below are compared
	 * with ==, so one chain is followed at a time.
	 */
	private int requestType;
	
	private final int REQUEST_TYPE_MCU 					= 1;
	private final int REQUEST_TYPE_SYNC 				= 2;
	private final int REQUEST_TYPE_WIPE 				= 4;
	private final int REQUEST_TYPE_SET_GOALS_AND_TIME	= 8;
	

	

	
	/**
	 * Offsets inside the system set data area, added to mcu.systemSetDataStartAddress. Four
	 * AlarmSetRecord_t come first, then three SwitchSetRecord_t, then the goal record and then the
	 * UTC area. For example, GOAL_SET_RECORD_ADDRESS = 4 × sizeof(AlarmSetRecord_t) + 3 ×
	 * sizeof(SwitchSetRecord_t), and UTC_AREA_SET_RECORD_ADDRESS adds sizeof(GoalSetRecord_t) to
	 * that.
	 */
	private static final int IDLE_ALERT_SET_RECORD_OFF	= (ObjectiveCUtils.sizeof(AlarmSetRecord_t.class)) * 4 + 0;
	private static final int ACTIVE_SET_RECORD_OFF	 	= (IDLE_ALERT_SET_RECORD_OFF + ObjectiveCUtils.sizeof(SwitchSetRecord_t.class));
	private static final int SLEEP_SWITCH_RECORD_OFF 	= (ACTIVE_SET_RECORD_OFF + ObjectiveCUtils.sizeof(SwitchSetRecord_t.class));
	private static final int GOAL_SET_RECORD_ADDRESS 	= (SLEEP_SWITCH_RECORD_OFF + ObjectiveCUtils.sizeof(SwitchSetRecord_t.class));
	private static final int UTC_AREA_SET_RECORD_ADDRESS = (GOAL_SET_RECORD_ADDRESS + ObjectiveCUtils.sizeof(GoalSetRecord_t.class));
	

	
	private static final int ALARM_SET_RECORD_OFF		= 0;
	
	private int expectedDataLength;							// length includes CRC of last n bytes
	private static final String COMMAND_HEADER = "55AA";	//check packet header
	private static final String COMMAND_WRITE_EEPROM = "06";

	
	/**
	 * The parsers fill these during a chain. The flash, EEPROM and system set addresses in mcu
	 * locate every later read and write, so requests that don't call init rely on an earlier chain
	 * having filled them.
	 */
	MVMCUInfo mcu;
	MVStorageInfo storageInfo;

	// temp variables
	private NSMutableData eepromData;
	/**
	 * Reassembly buffer for the response in progress; null means no 55AA header is open, so
	 * continuation packets are dropped.
	 */
	private NSMutableData tempData;
	private String tempCrc;
	/**
	 * Flash address of the next record page; parseBLESyncResponse sets it to the storage start
	 * address, and each record reply advances it by one write page.
	 */
	private long eepromPosition;

	private String commandSent;
	/**
	 * Each send method sets this just before writing and nothing clears it, so it names the last
	 * command sent when that command's reply arrives.
	 */
	private String currentCommandKey;
	
	/**
	 * The callback can be swapped at any time; until one is set, getCallback supplies one that
	 * does nothing.
	 */
	public void setCommunicationCallback(BTLEDeviceCommunicationCallback communicationCallback) {
		this.communicationCallback = communicationCallback;
	}

	/**
	 * Runs the wipe chain: UTC record write, device time, erase of the storage info block, then
	 * setDeviceGoal with the saved goal. It does not call init, so mcu must already hold the
	 * addresses from an earlier requestMCUInfo or requestSync on this instance.
	 */
	public void requestWipe(final MVGoalRecord goal) {
		requestType = REQUEST_TYPE_WIPE;
		goalToSet = goal;
		// new Handler() binds to the calling thread's Looper, so the request methods must run on a
		// thread that has one. The first command goes out 500 ms later, and resetTimeout starts
		// the 30-second timer at that point.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setUTCInfo();
				resetTimeout();
			}
		}, 500);
	}
	

	
	/**
	 * requestWipe saves this goal for the setDeviceGoal step at the end of the wipe chain.
	 */
	MVGoalRecord goalToSet;
	/**
	 * Begins with setDeviceGoal, which goes straight on to setUTCInfo while DONT_WRITE_GOALS is
	 * true, and then setDeviceTime; the SET_TIME reply ends the chain with onProgress(100) and
	 * onDone. Like requestWipe, it relies on mcu from an earlier chain.
	 */
	public  void requestSetTimeAndGoals(final MVGoalRecord goal){
		requestType = REQUEST_TYPE_SET_GOALS_AND_TIME;
		
		new Handler().postDelayed(new Runnable() { 
			@Override
			public void run() {
				setDeviceGoal(goal);
				resetTimeout();
			}
		}, 500);
	}

	/**
	 * parseTimeResponse sets deviceTime to the band's clock and startTime to the phone's time when
	 * that reply was parsed.
	 */
	Date startTime, deviceTime;
	/**
	 * Sync chain: time (progress 5), MCU info (10), flash erase info, storage info (15), BLE sync,
	 * then record pages until parseAllRecords hands the records to onDataRead.
	 */
	public void requestSync() {
		requestType = REQUEST_TYPE_SYNC;
		init();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getCallback().onProgress(0);
				readDeviceTime();
				resetTimeout();
			}
		}, 500);
	}
	
	/**
	 * MCU chain: the flash erase info fills the addresses, then readSerial reads the ID from the
	 * factory info area. The MCU info command is sent as well only when that ID is missing or
	 * blank. Either way, mcu is returned as a one-item list.
	 */
	public void requestMCUInfo(){
		requestType = REQUEST_TYPE_MCU;
		init();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				readFlashEraseInfo();
				resetTimeout();
			}
		}, 500);
	}

	
	// ------------
	
	private boolean scanning = false;

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			L.d("found device: " + device.getName() + " - " + device.getAddress());
			// A device is used only if both isCompatibleDevice and the client's onScanResult
			// accept it; the no-op callback accepts every device, so the first advertisement seen
			// is taken.
			if (isCompatibleDevice(device) && getCallback().onScanResult(device)) {
				if (scanning) {
					stopLeScan();
				}
				// bindService stores the device, whose address the later callbacks report.
				bindService(device);
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			L.d("service connected");
			bluetoothService = ((UartService.LocalBinder) rawBinder).getService();
			L.d("bt le service: " + bluetoothService);
			// If initialization fails, the client gets onDisconnected and the binding is torn
			// down.
			if (!bluetoothService.initialize()) {
				L.e("Unable to initialize Bluetooth");
				getCallback().onDisconnected(bluetoothDevice.getAddress());
				disconnect();
			} else {
				L.d("should get here");
				// The connect runs 200 ms later on this thread's Looper, and the timer started
				// with it covers connection and service discovery.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getCallback().onConnecting(bluetoothDevice.getAddress());
						bluetoothService.connect(bluetoothDevice.getAddress());
						resetTimeout();
					}
				}, 200);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			bluetoothService = null;
		}
	};

	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers these broadcasts one at a time on the main thread, so
			// the chain steps run in the order the replies arrive.
			try {
				final String action = intent.getAction();
				if (UartService.ACTION_GATT_CONNECTED.equals(action)) {
					L.d("ACTION_GATT_CONNECTED");
				} else if (UartService.ACTION_GATT_DISCONNECTED.equals(action)) {
					getCallback().onDisconnected(bluetoothDevice.getAddress());
					disconnect();
				} else if (UartService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
					for (BluetoothGattService bgs : bluetoothService.getSupportedGattServices()) {
						L.d("found service: " + bgs.getUuid());
						for (BluetoothGattCharacteristic bgc : bgs.getCharacteristics()) {
							L.d("found characteristic: " + bgc.getUuid() + " properties: " + bgc.getProperties());
						}
					}
					// TX notifications are what arrive below as ACTION_DATA_AVAILABLE. They are
					// enabled before onConnected is reported, so a request started from
					// onConnected can receive its replies.
					bluetoothService.enableTXNotification();
					getCallback().onConnected(bluetoothDevice.getAddress());
				} else if (UartService.ACTION_DATA_AVAILABLE.equals(action)) {
					byte[] data = intent.getByteArrayExtra(UartService.EXTRA_DATA);
					

					L.d("data available: " + Arrays.toString(data));
					// handleMessage returns null except for a reply that finishes an MCU or sync
					// chain, so onDataRead fires once for each such chain.
					List<BTDeviceResponseModel> responses = handleMessage(data);
					if (responses != null){
						
						getCallback().onDataRead(responses);
					}

				} else if (UartService.DEVICE_DOES_NOT_SUPPORT_UART.equals(action)) {
					getCallback().onDisconnected(bluetoothDevice.getAddress());
					disconnect();
				}
			} catch (Exception e) {
				// Any exception, such as an index past the end of a short reply, ends the session
				// the same way a GATT disconnect does.
				L.e("!!!", "Exception in BroadcastReceiver: " + e.getMessage(), e);
				getCallback().onDisconnected(bluetoothDevice.getAddress());
				disconnect();
			}
		}
	};

	/**
	 * The Handler made here uses the constructing thread's Looper and runs the scan stop and the
	 * timeout callbacks. bluetoothAdapter stays null when there is no Bluetooth manager, and
	 * startScan reports that case as Bluetooth being off.
	 */
	public MoveBandCommunicationManager(Context ctx) {
		this.context = ctx;
		final BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm != null) {
			bluetoothAdapter = bm.getAdapter();
		}
		handler = new Handler();
	}

	/**
	 * The steps run in order inside one try. The first one that throws, for example unbindService
	 * when nothing is bound or stopSelf on a null service, skips the rest and is only logged.
	 */
	public void disconnect() {
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver);
			context.unbindService(serviceConnection);
			bluetoothService.stopSelf();
			bluetoothService = null;
		} catch (Exception ignore) {
			L.e(ignore.toString());
		}
	}

	public void startScan() throws ScanException {
		startScan(SCAN_PERIOD);
	}

	/**
	 * Throws before scanning when there is no adapter or it is off; otherwise it posts a stop for
	 * scanTime milliseconds later and starts the scan at once.
	 */
	public void startScan(long scanTime) throws ScanException {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			throw new ScanException(ScanException.BLUETOOTH_OFF_EXCEPTION, "Bluetooth not enabled");
		}
		
		// Stops scanning after a pre-defined scan period.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopLeScan();
			}
		}, scanTime);
		startLeScan();
	}

	/**
	 * The scanning flag tells the scan callback whether a stop is still needed when it picks a
	 * device.
	 */
	private void startLeScan() {
		scanning = true;
		bluetoothAdapter.startLeScan(scanCallback);
		getCallback().onScanStart();
	}

	private void stopLeScan() {
		bluetoothAdapter.stopLeScan(scanCallback);
		scanning = false;
		getCallback().onScanStop();
	}

	/**
	 * Accepts every device. The method is protected, so a subclass can filter, and onScanResult
	 * gives the client its own say.
	 */
	protected boolean isCompatibleDevice(BluetoothDevice device){
		//TODO: implement device check 
		return true;
	}
	
	/**
	 * BIND_AUTO_CREATE starts UartService if it is not running. onServiceConnected arrives
	 * asynchronously after this method returns, so the receiver registered below is in place
	 * before connect is called.
	 */
	public void bindService(BluetoothDevice device) {
		bluetoothDevice = device;
		L.d("binding service");
		Intent gattServiceIntent = new Intent(context, UartService.class);
		boolean bind = context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		L.d("bind = " + bind);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		L.d("registering receiver");
		LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, intentFilter);
	}

	/**
	 * When no callback is set, each call builds a new no-op callback, so call sites never check
	 * for null; its onScanResult returns true.
	 */
	private BTLEDeviceCommunicationCallback getCallback() {
		return this.communicationCallback != null ? communicationCallback
				: new BTLEDeviceCommunicationCallback() {

					@Override
					public void onScanStart() {
					}

					@Override
					public void onScanStop() {
					}

					@Override
					public boolean onScanResult(BluetoothDevice device) {
						return true;
					}

					@Override
					public void onConnecting(String deviceAddress) {
					}

					@Override
					public void onConnected(String deviceAddress) {
					}

					@Override
					public void onDisconnected(String deviceAddress) {
					}

					@Override
					public void onDataRead(List<BTDeviceResponseModel> model) {
					}

					@Override
					public void onProgress(int percent) {
					}

					@Override
					public void onDone() {
					}

					@Override
					public void onError(String msg) {
					}
					
					@Override
					public void onTimeout() {
					}
				};
	}
	 
	/**
	 * Converts the hex packet to bytes for the RX characteristic. Any exception, including one
	 * from a null service, is only logged, so a lost write ends the chain only when the timeout
	 * fires.
	 */
	private void writeCharacteristic(String command) {
		L.d("writeCharacteristic: " + command);
		try {
			
			bluetoothService.writeRXCharacteristic(
					EncodeUtils.hexStringToByteArray(command));
		} catch (Exception e){
			L.e("MOVABLE", e.getMessage(), e);
		}
	}
	
	// ------------
	private void init(){
		// requestSync and requestMCUInfo get a fresh mcu, storage info and record buffer, so
		// values from an earlier chain cannot carry over; parseBLESyncResponse sets eepromPosition
		// later.
		mcu = new MVMCUInfo();
		storageInfo = new MVStorageInfo();
		eepromData = new NSMutableData();
	}
	
	/**
	 * Called once tempData holds a whole response. Branches keyed on currentCommandKey are tested
	 * first. A reply whose key matches none of them is routed by byte 4, which carries the
	 * request's command code (0x0B time, 0x02 MCU, 0x07 EEPROM read, 0x10 flash erase info). Each
	 * branch parses the reply and, depending on requestType, either sends the next command or ends
	 * the chain. Returns the list for onDataRead, or null.
	 */
	private List<BTDeviceResponseModel> parseCompletedResponse(){
		List<BTDeviceResponseModel> resultList = null;
		final byte[] complete = tempData.bytes();
		// Cleared before parsing, so a command sent from a branch starts with an empty buffer and
		// its reply must bring its own 55AA header.
		tempData = null;
		int command = 0;
		// A reply of 4 bytes or fewer leaves command at 0, so only the key branches can match it.
		if (complete != null && complete.length > 4){
			command = complete[4];
		}
		
		// serial
		if(COMM_KEY_READ_SERIAL.equals(currentCommandKey)){
			parseSerial(complete);
			if (requestType == REQUEST_TYPE_MCU){
				if (mcu == null || mcu.mcuID == null || mcu.mcuID.equals("\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff") || TextUtils.isEmpty(mcu.mcuID)){
					readMCUInfo();
				} else{
					resultList = new ArrayList<BTDeviceResponseModel>();
					resultList.add(mcu);
					clearTimeout();
					return resultList;
				}
			}
			
			
		// eeprom (utc-write)
		}else if(COMM_KEY_WRITE_UTC.equals(currentCommandKey)){
			parseUTCInfo(complete);
			
		}else if(COMM_KEY_BLE_SYNC.equals(currentCommandKey)){
			parseBLESyncResponse(complete);
			
		}else if(COMM_KEY_READ_GOAL.equals(currentCommandKey)){
			// onDone is sent here even when parseReadDeviceGoalResponse has reported an error.
			parseReadDeviceGoalResponse(complete);
			clearTimeout();
			getCallback().onDone();
			
		}else if(COMM_KEY_SET_GOAL.equals(currentCommandKey)){
			parseSetDeviceGoalResponse(complete);
			if (requestType == REQUEST_TYPE_SET_GOALS_AND_TIME){
				setUTCInfo();
			} else if (requestType == REQUEST_TYPE_WIPE) {
				getCallback().onProgress(100);
				clearTimeout();
			}
			
		}else if(COMM_KEY_ERASE_STORAGE_INFO.equals(currentCommandKey)){
			// In the wipe chain, setDeviceGoal reports 100 and stops the timer because
			// DONT_WRITE_GOALS is set; this branch then clears the timer again and sends onDone.
			parseEraseStorageInfo(complete);
			if (requestType == REQUEST_TYPE_WIPE){
				setDeviceGoal(goalToSet);
			}
			clearTimeout();
			getCallback().onDone();
			
		} else if(COMM_KEY_SET_TIME.equals(currentCommandKey)){
			// requestType picks the next step: the wipe chain goes on to erase the storage info,
			// the set-time chain ends with progress 100, and any other request ends here.
			parseSetDeviceTime(complete);
			if (requestType == REQUEST_TYPE_WIPE) {
				eraseStorageInfo();
			} else if (requestType == REQUEST_TYPE_SET_GOALS_AND_TIME) {
				clearTimeout();
				getCallback().onProgress(100);
				getCallback().onDone();
			} else {
				clearTimeout();
				getCallback().onDone();
			}
			
		// time
		}else if (command == 0x0B){
			parseTimeResponse(complete);
			if (requestType == REQUEST_TYPE_SYNC){
				readMCUInfo();
			}
		
		// mcu
		}else if (command == 0x02 && complete.length > 7){
			parseMCUInfo(complete);
			if (requestType == REQUEST_TYPE_SYNC){
				readFlashEraseInfo();
			}else if (requestType == REQUEST_TYPE_MCU){
				resultList = new ArrayList<BTDeviceResponseModel>();
				resultList.add(mcu);
				clearTimeout();
				return resultList;
			}
		
		// eeprom
		}else if (command == 0x07 && complete.length != 13){
			List<BTDeviceResponseModel> resp = parseEEPROM(complete);
			if (resp != null){
				clearTimeout();
			}
			return resp;
		
		// flash erase info; a reply that fails its check is reported and ends the chain
		}else if (command == 0x10 && complete.length == 43 && parseReadFlashEraseInfo(complete)){
			// 43 bytes are the 5-byte prefix (55AA, length, command), the 36 bytes
			// parseReadFlashEraseInfo reads, and the 2-byte CRC.
			if (requestType == REQUEST_TYPE_MCU){
				readSerial();
			}else if (requestType == REQUEST_TYPE_SYNC){
				// Adding sizeof(PERSON_INFO) skips the person info block at the start of the
				// EEPROM; eraseStorageInfo writes to this same address.
				readStorageInfo(mcu.eepromStartAddress + ObjectiveCUtils.sizeof(PERSON_INFO.class));
			}
		}
		return resultList;
	}
	
	// ----------------------
	protected List<BTDeviceResponseModel> handleMessage(byte[] data) {
		// Joins notifications into one response. A 55AA packet opens a new buffer and supplies the
		// expected length; any other packet is appended to the open buffer. The response is
		// complete when the buffer size minus 4 equals that length, and a buffer that grows past
		// it is dropped. Example: the time reply 55 AA 03 00 0B plus two CRC bytes is 7 bytes, and
		// 7 − 4 = 3, so it completes in one packet. A longer reply split across notifications
		// completes when the last piece brings the total to the length plus 4.
		L.d("handling message: " + Arrays.toString(data));
		List<BTDeviceResponseModel> resultList = null;
		if (data == null || emptyData.equals(
			EncodeUtils.byteArrayToHexString(data))){
			return resultList;
		}
		
		// Every non-empty notification restarts the 30-second timer, so the timeout measures
		// silence rather than the length of a chain.
		resetTimeout();
		
		int pack1 = 0,pack2 = 0;
		// A packet under 4 bytes cannot hold a header, so it is always treated as a continuation.
		if (data.length >= 4) {
			pack1 = data[0];
			// data[1] is a signed byte, so the check below compares it with (byte) 0xAA, which is
			// −86; comparing it with the int 0xAA (170) would never match.
			pack2 = data[1];
		}
		
		// a packet starting with the 55AA header begins a new response
		if (pack1 == 0x55 && pack2 == (byte) 0xAA)
		{
			tempData = new NSMutableData();
			// The length counts the bytes after the 4 header and length bytes, CRC included.
			// Outgoing packets write it low byte first, as the literal 0300 for a 3-byte body
			// (command plus CRC) shows.
			expectedDataLength = ObjectiveCUtils.unsignedShort(data, 2);
			tempData.append(data);
			if(tempData.size() - 4 == expectedDataLength){
				resultList = parseCompletedResponse();
			} else if (tempData.size() - 4 > expectedDataLength){
				tempData = null;
			}
		}else{
			// A continuation with no open buffer belongs to no response and is ignored.
			if (tempData == null){
				return resultList;
			}
			tempData.append(data);
			
			if(tempData.size() - 4 == expectedDataLength){
				resultList = parseCompletedResponse();
			} else if (tempData.size() - 4 > expectedDataLength){
				tempData = null;
			}
		}
		
		return resultList;

	}

	// ---------------------------
	// erase storage info
	private void eraseStorageInfo(){
		// Overwrites the storage info block that the sync chain reads with sizeof(STORAGE_INFO)
		// bytes of 0xFF. It uses the same layout as writeEEPROM: length, command 06, address, data
		// length, data, and then a CRC over everything after 55AA.
		currentCommandKey = COMM_KEY_ERASE_STORAGE_INFO;
		
		long address = mcu.eepromStartAddress + ObjectiveCUtils.sizeof(PERSON_INFO.class);
		int dataLen = ObjectiveCUtils.sizeof(STORAGE_INFO.class);
		// The 7 counts the command byte, the 4 address bytes and the 2 data-length bytes, and the
		// 2 counts the CRC. A 20-byte block would give 29, formatted as 001d before invertHex.
		int pckLen = 7 + dataLen + 2;
		byte[] data = new byte[dataLen];

		
		// ----------------
		String addressString = String.format("%08x", address);
		L.d("[WRITE] address: " + address + " and as String: " + addressString);
		
		String pckLenString = String.format("%04x", pckLen);
		L.d("[WRITE] pckLen: " + pckLen + " hex: " + pckLenString);
		
		
		String dataLenString = String.format("%04x", dataLen);
		L.d("[WRITE] dataLen: " + dataLen + " hex: " + dataLenString);
		
		// use inverted bytestrings
		addressString = EncodeUtils.invertHex(addressString);
		pckLenString = EncodeUtils.invertHex(pckLenString);
		dataLenString = EncodeUtils.invertHex(dataLenString);
		

		// fill the data with 0xFF
		for (int i = 0; i < dataLen; i++){
			data[i] = (byte) 0xff;
		}
		
		String command = pckLenString + COMMAND_WRITE_EEPROM;
		command += addressString;
		
		// --- end of header
		
		command += dataLenString;		
		command += EncodeUtils.byteArrayToHexString(data);
		L.d("[WRITE] command: " + command);
		String crc = EncodeUtils.crc(command);
		
		String commandToSend = COMMAND_HEADER + command + crc;
		L.d("[WRITE] commandToSend: " + commandToSend);
		writeCharacteristic(commandToSend);
	}
	
	/**
	 * Returns without sending when data is null, which leaves the chain to the timeout. Example:
	 * the 12-byte UTC record from setUTCInfo gives pckLen 7 + 12 + 2 = 21, formatted as 0015, and
	 * a data length of 000c; each goes through invertHex like the address.
	 */
	private void writeEEPROM(long address, byte[] data){
		if (data == null){
			return;
		}
		
		
		int pckLen = 7 + data.length + 2;
		

		
		// ----------------
		String addressString = String.format("%08x", address);
		L.d("[WRITE] address: " + address + " and as String: " + addressString);
		
		String pckLenString = String.format("%04x", pckLen);
		L.d("[WRITE] pckLen: " + pckLen + " hex: " + pckLenString);
		
		
		String dataLenString = String.format("%04x", data.length);
		L.d("[WRITE] dataLen: " + data.length + " hex: " + dataLenString);
		
		// use inverted bytestrings
		addressString = EncodeUtils.invertHex(addressString);
		pckLenString = EncodeUtils.invertHex(pckLenString);
		dataLenString = EncodeUtils.invertHex(dataLenString);
		
		String command = pckLenString + COMMAND_WRITE_EEPROM;
		command += addressString;
		
		// --- end of header
		
		command += dataLenString;		
		command += EncodeUtils.byteArrayToHexString(data);
		L.d("[WRITE] command: " + command);
		String crc = EncodeUtils.crc(command);
		
		String commandToSend = COMMAND_HEADER + command + crc;
		L.d("[WRITE] commandToSend: " + commandToSend);
		writeCharacteristic(commandToSend);
	}
	
	// erase storage info
	private void parseEraseStorageInfo(byte[] data){
		// ack is fixed at true, so any reply reports progress 95 and its bytes are only logged.
		L.d("parseEraseStorageInfo " + Arrays.toString(data));
		boolean ack = true;
		if (ack){
			getCallback().onProgress(95);
		}else{
			getCallback().onError("Error resetting data on device.");
		}
	}
	

	// ------------------------------
	
	// read time
	private static final String COMMAND_GET_TIME = "0B";
	/**
	 * The body is only the 0B command, so the length field is 03 00: one command byte plus two CRC
	 * bytes.
	 */
	private void readDeviceTime(){
		currentCommandKey = COMM_KEY_READ_TIME;
		String command = "0300" + COMMAND_GET_TIME;
		String crc = EncodeUtils.crc(command);
		tempCrc = crc;
		String commandToSend = COMMAND_HEADER + command + crc;
		writeCharacteristic(commandToSend);
	}
	/**
	 * Reads years since 2000, month, day, hour and minute from bytes 5 to 9. setDeviceTime stores
	 * the month 1-based, while Calendar counts from 0, hence month − 1. Seconds and milliseconds
	 * keep the phone's current values from Calendar.getInstance().
	 */
	private void parseTimeResponse(byte[] data){
		L.d("parseTimeResponse raw data = " + Arrays.toString(data));
		if (data == null){
			getCallback().onError("Error reading device time.");
			return;
		}
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseTimeResponse string data: " + s);

		if(!validCrc(s)){
			L.d( "Read Time Error: write answer error 3!");
			getCallback().onError("Error reading device time.");
			return;
		}
		int year = data[5];
		year += 2000;
		int month = data[6];
		int day = data[7];
		int hour = data[8];
		int minute = data[9];
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month-1);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		deviceTime = c.getTime();
		startTime = new Date();
		getCallback().onProgress(5);
	}

	private static final String COMMAND_SET_TIME = "0A";
	
	/**
	 * Builds the UTC area record and writes it at systemSetDataStartAddress +
	 * UTC_AREA_SET_RECORD_ADDRESS. The record is eight zero bytes of DST area, a zero RTC offset
	 * byte, the display offset in whole hours, and a CRC over those ten bytes. The record
	 * therefore carries its own CRC inside the CRC of the write packet.
	 */
	private void setUTCInfo(){
		long address = mcu.systemSetDataStartAddress + UTC_AREA_SET_RECORD_ADDRESS;
		// Integer division drops fractions, so an offset of +5:30 becomes 5. During daylight time
		// the DST savings are added, so UTC+1 with one hour of DST gives 2.
		byte offset = (byte) (TimeZone.getDefault().getRawOffset() / (1000*60*60)); //hours offset
		if (TimeZone.getDefault().inDaylightTime(new Date())){
			offset += TimeZone.getDefault().getDSTSavings() / (1000*60*60); //hours dst
		}
		
		String dstArea = String.format("%02x%02x%02x%02x%02x%02x%04x", 0,0,0,0,0,0,0);
		dstArea = EncodeUtils.invertHex(dstArea);
		
		// A negative byte formats with %02x as its two's-complement value, so UTC−5 is sent as fb.
		String disUTCSet = String.format("%02x", offset);
		disUTCSet = EncodeUtils.invertHex(disUTCSet);
		
		String rtcUTCSet = String.format("%02x", 0);
		rtcUTCSet = EncodeUtils.invertHex(rtcUTCSet);
		
		L.d("Setting UTC info offset " + offset + " = " + disUTCSet + "(hex)");
		
		String data = dstArea + rtcUTCSet + disUTCSet;
		String crc = EncodeUtils.crc(data);
		data += crc;
		
		// Set before writeEEPROM so the write reply goes to parseUTCInfo, which goes on to
		// setDeviceTime.
		currentCommandKey = COMM_KEY_WRITE_UTC;
		writeEEPROM(address, EncodeUtils.hexStringToByteArray(data));
	}
	
	private void parseUTCInfo(byte[] data){
		L.d("parseUtcInfo: " + (data == null ? null : Arrays.toString(data)));
		setDeviceTime();
	}
	
	/**
	 * Sends the phone's current time in UTC, one byte per field from years since 2000 down to
	 * seconds, after 0900 and command 0A. The length is 9: the command byte, 6 fields and 2 CRC
	 * bytes. Progress 80 is reported when the command is sent, before any reply.
	 */
	private void setDeviceTime(){ 
		currentCommandKey = COMM_KEY_SET_TIME;
		Date newDeviceTime = new Date();
		L.d("new device time: " + newDeviceTime);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(newDeviceTime);
		byte year = (byte) (c.get(Calendar.YEAR)-2000);
		byte mon = (byte) (c.get(Calendar.MONTH)+1);
		byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
		byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		byte min = (byte) c.get(Calendar.MINUTE);
		byte sec = (byte) c.get(Calendar.SECOND);
		
		// get bytes in hex
		String command = "0900";
		command += COMMAND_SET_TIME;
		
		command += String.format("%02x", year);
		command += String.format("%02x", mon);
		command += String.format("%02x", day);
		command += String.format("%02x", hour);
		command += String.format("%02x", min);
		command += String.format("%02x", sec);
		
		// get CRC
		String crc = EncodeUtils.crc(command);
		
		// for ble 
		String commandToSend = COMMAND_HEADER + command + crc;
		L.d("sending setTime command: " + commandToSend);
		
		// write
		writeCharacteristic(commandToSend);
		
		
		getCallback().onProgress(80);
	}
	
	
	/**
	 * ack is fixed at true, so any reply counts as success and is only logged.
	 */
	private void parseSetDeviceTime(byte[] data){
		L.d("parseSetDeviceTIme " + Arrays.toString(data));
		boolean ack = true;
		if (!ack){
			getCallback().onError("Error setting device time.");
		}
	}
	
	// ---------------------------
	// read device goal
	MVGoalRecord goalRecord;
	/**
	 * Reads one GoalSetRecord_t from the system set area. parseCompletedResponse routes its reply
	 * by the READ_GOAL key and ends the chain there with onDone.
	 */
	private void readDeviceGoal(){
		currentCommandKey = COMM_KEY_READ_GOAL;
		long goalSetAddress = mcu.systemSetDataStartAddress + GOAL_SET_RECORD_ADDRESS;
		int len = ObjectiveCUtils.sizeof(GoalSetRecord_t.class);
		
		readEEPROM(goalSetAddress, len);
	}	
	/**
	 * After the 5-byte prefix come five 4-byte counters (moves, distance, calories, count, steps),
	 * a 2-byte mNoUse16 and a 2-byte record CRC, 24 bytes in all. Only the packet CRC is checked.
	 */
	private void parseReadDeviceGoalResponse(byte[] data){
		L.d("parseReadDeviceGoalResponse raw data = " + Arrays.toString(data));
		if (data == null){
			getCallback().onError("Error reading goals.");
			return;
		}
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseReadDeviceGoalResponse string data: " + s);
		
		if(!validCrc(s)){
			L.d("Read Goal Info Error: write answer error 3!");
			getCallback().onError("Error reading goals.");
			return;
		}

		int offset = 5;
		goalRecord = new MVGoalRecord();
		goalRecord.mGoalMoves = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		goalRecord.mGoalDistance = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		goalRecord.mGoalCalories = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		goalRecord.mGoalCount = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		goalRecord.mGoalSteps = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		goalRecord.mNoUse16 = ObjectiveCUtils.unsignedShort(data, offset);
		offset += 2;
		goalRecord.mCrc = ObjectiveCUtils.unsignedShort(data, offset);

		L.d("goalsteps: " + goalRecord.mGoalSteps + " goaldistance: " + goalRecord.mGoalDistance + 
				" goalcalories: " + goalRecord.mGoalCalories + " goalcount: " + goalRecord.mGoalCount);
	}

	// ---------------------------
	// set device goal
	private void setDeviceGoal(MVGoalRecord mvGoalRecord){
		
		// With DONT_WRITE_GOALS set, this sends nothing and does not read its argument: the
		// set-time chain goes on to setUTCInfo, and the wipe chain reports 100 and stops its
		// timer.
		if (DONT_WRITE_GOALS){
			if (requestType == REQUEST_TYPE_SET_GOALS_AND_TIME) { 
				setUTCInfo();
			} else if (requestType == REQUEST_TYPE_WIPE) {
				getCallback().onProgress(100);
				clearTimeout();
			}
			return;
		}
	}	
	private void parseSetDeviceGoalResponse(byte[] data){
		L.d("parseSetDeviceGoalResponse: " + Arrays.toString(data));
		boolean ack = true;
		if (!ack){
			getCallback().onError("Error setting goals.");
		}
	}

	
	// ---------------------------
	
	// read person info
	private void readPersonInfo(int address) {
		// Reads sizeof(PERSON_INFO) bytes at address; parseEEPROM routes the reply by the
		// READ_PERSON_INFO key.
		currentCommandKey = COMM_KEY_READ_PERSON_INFO;

		int len = ObjectiveCUtils.sizeof(PERSON_INFO.class);
		readEEPROM(address, len);
	}
	
	// read storage info
	private void readStorageInfo(long address){
		// In the sync chain the address lies just past the PERSON_INFO block at the start of the
		// EEPROM, the same block eraseStorageInfo fills with 0xFF.
		currentCommandKey = COMM_KEY_READ_STORAGE_INFO;

		int len = ObjectiveCUtils.sizeof(STORAGE_INFO.class);
		readEEPROM(address, len);
	}
	
	/**
	 * The body is command 07, a 4-byte address and a 2-byte length, so the length field is 0900,
	 * which is 9 with the CRC. Example: address 0x1000 and length 20 format as 00001000 and 0014
	 * before invertHex.
	 */
	private void readEEPROM(long address, int len){
		String command = "0900";
		command += COMMAND_READ_EEPROM;
		
		String addressString = String.format("%08x", address);
		String lenString = String.format("%04x", len);
		
		addressString = EncodeUtils.invertHex(addressString);
		lenString = EncodeUtils.invertHex(lenString);
		
		command += addressString;
		command += lenString;
		L.d("command: " + command);
		
		String crc = EncodeUtils.crc(command);
		tempCrc = crc;
		String commandToSend = COMMAND_HEADER + command + crc;
		
		L.d("sending readeeprom command: " + commandToSend);
		commandSent = commandToSend;
		writeCharacteristic(commandToSend);
	}
	
	/**
	 * The branch is chosen by the key of the read that was sent. In the record branch, each page's
	 * bytes between the 5-byte prefix and the 2-byte CRC are appended to eepromData, which is why
	 * length = size − 7; a 263-byte reply adds 256 bytes.
	 */
	private List<BTDeviceResponseModel> parseEEPROM(final byte[] data){
		L.d("parseEEPROM string data: " + EncodeUtils.byteArrayToHexString(data));
		
		if (COMM_KEY_READ_PERSON_INFO.equals(currentCommandKey)){
			parsePersonInfo(data);
			
		} else if (COMM_KEY_READ_STORAGE_INFO.equals(currentCommandKey)){
			parseStorageInfo(data);
		} else if (COMM_KEY_READ_GOAL.equals(currentCommandKey)){
			
		} else { // MV_RECORD_TYPE_EXTERN
			if (eepromData == null){
				eepromData = new NSMutableData();
			}
			int position = 5;
			int length = data.length - 4 - 2 - 1;
			eepromData.append(data, position	, length);
			
			//Move on to the next record
			int count = mcu.flashWritePageSize;
			
			// The position advances by flashWritePageSize for each reply, not by the bytes
			// received. Reading stops when that size is 0 or less, when the position passes
			// storageInfo.m_EndAddress, or when eepromData.endsIn140_0xFF() is true. Example:
			// start 0x2000 with page size 256 reads 0x2000, then 0x2100, and so on.
			eepromPosition += count;
			
			L.d("eepromPosition: " + eepromPosition + " storageInfo.endaddress: " + storageInfo.m_EndAddress);
			if (count <= 0 || eepromPosition > storageInfo.m_EndAddress || eepromData.endsIn140_0xFF()){
				
				// The finished list goes back through handleMessage to onDataRead;
				// parseCompletedResponse stops the timer because the list is non-null.
				return parseAllRecords(eepromData.bytes());
				
			} else  {
				readRecordTypeExtern();
			}
		}
		return null;
		
	}
	
	/**
	 * Only evaluates sizeof(PERSON_INFO); nothing from the reply is stored.
	 */
	private void parsePersonInfo(byte[] data){
		ObjectiveCUtils.sizeof(PERSON_INFO.class);
	}
	
	/**
	 * From offset 5 reads the start address, end address and update date (4 bytes each), then the
	 * update hour, record count, record size and type, and the block CRC (2 bytes each), then
	 * sends the BLE sync command. On a failed packet CRC it reports onError and sends nothing
	 * more, so the timer later ends the session.
	 */
	private void parseStorageInfo(byte[] data){
		L.d("parseStorageInfo raw data = " + Arrays.toString(data));
		if (data == null){
			getCallback().onError("Error reading storage info.");
			return;
		}
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseStorageInfo string data: " + s);
		
		if(!validCrc(s)){
			L.d("Read Storage Info Error: write answer error 3!");
			getCallback().onError("Error reading storage info");
			return;
		}

		int offset = 5;
		storageInfo.m_StartAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		storageInfo.m_EndAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		storageInfo.m_RecordUpdateDate = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		
		storageInfo.m_RecordUpdateHour = ObjectiveCUtils.unsignedShort(data, offset);
		offset += 2;
		
		storageInfo.m_RecordCount = ObjectiveCUtils.unsignedShort(data, offset);
		offset += 2;
		
		storageInfo.m_RecordSizeAndType = ObjectiveCUtils.unsignedShort(data, offset);
		offset += 2;
		
		storageInfo.m_crcValue = ObjectiveCUtils.unsignedShort(data, offset);
		
		setBLESync();

		getCallback().onProgress(15);
	}
	
	//---------------------------
	
	private void readRecordTypeExtern(){
		// Reads one write page at eepromPosition; the READ_RECORDS key sends the reply to the
		// record branch of parseEEPROM.
		currentCommandKey = COMM_KEY_READ_RECORDS;
		readEEPROM(eepromPosition, mcu.flashWritePageSize);
	}
	
	
	//read flash erase info
	private void readFlashEraseInfo(){
		// First step of the MCU chain and third of the sync chain; parseCompletedResponse parses
		// its reply only when it is 43 bytes long.
		currentCommandKey = COMM_KEY_READ_FLASH_ERASE_INFO;
		String command = "0300" + COMMAND_READ_FLASH_ERASE_INFO;
		String crc = EncodeUtils.crc(command);
		tempCrc = crc;
		String commandToSend = COMMAND_HEADER + command + crc;
		writeCharacteristic(commandToSend);
	}

	/**
	 * From offset 5 fills two 2-byte page sizes and eight 4-byte addresses (start and end of the
	 * app, factory info, EEPROM and system set areas), 36 bytes in all. Returning false keeps
	 * parseCompletedResponse from sending the next command.
	 */
	private boolean parseReadFlashEraseInfo(byte[] data){
		L.d("parseReadFlashEraseInfo raw data = " + Arrays.toString(data));
		if (data == null){
			getCallback().onError("Error reading flash erase info.");
			return false;
		}
		
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseReadFlashEraseInfo string data: " + s);
		if(!validCrc(s)){
			L.d("ReadFlashEraseInfoError: write answer error 3!");
			getCallback().onError("Error reading flash erase info.");
			return false;
		}
		
		for (int i = 0; i < 12; i++) {
			int j = data[i+5];
			L.d(""+j);
		}
		
		int offset = 5;
		mcu.flashErasePageSize = ObjectiveCUtils.unsignedShort(data, offset);
		L.d("mcu.flashErasePageSize="+mcu.flashErasePageSize);
		offset += 2;
		
		mcu.flashWritePageSize = ObjectiveCUtils.unsignedShort(data, offset);
		L.d("mcu.flashWritePageSize="+mcu.flashWritePageSize);
		offset += 2;
		
		mcu.appStartAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		mcu.appEndAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		
		mcu.factoryInfoStartAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		mcu.factoryInfoEndAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		
		mcu.eepromStartAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		mcu.eepromEndAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		
		mcu.systemSetDataStartAddress = ObjectiveCUtils.unsignedInt(data, offset);
		offset += 4;
		mcu.systemSetDataEndAddress = ObjectiveCUtils.unsignedInt(data, offset);

		return true;
	}
	
	// set BLE Sync
	private static final String COMMAND_BLE_SYNC = "15";
	private static final String COMMAND_READ_FLASH_ERASE_INFO = "10";
	/**
	 * A bare one-byte command 15 with the same 0300 length as the other bare commands; its reply
	 * is routed by key to parseBLESyncResponse.
	 */
	private void setBLESync(){
		currentCommandKey = COMM_KEY_BLE_SYNC;
		String command = "0300" + COMMAND_BLE_SYNC;
		String crc = EncodeUtils.crc(command);
		tempCrc = crc;
		String commandToSend = COMMAND_HEADER + command + crc;
		writeCharacteristic(commandToSend);
	}
	
	/**
	 * Record pages are read only when storage reports RECORD_DATA_TYPE_EXTERN. For any other type
	 * nothing more is sent, and the chain ends at the next timeout.
	 */
	private void parseBLESyncResponse(byte[] data){
		L.d("BLE Sync response: " + (data == null ? null : Arrays.toString(data)));
		L.d("Storage Info startAddress: " + storageInfo.m_StartAddress + " endAddress: " + storageInfo.m_EndAddress);
		
		if (storageInfo.m_RecordSizeAndType == RECORD_DATA_TYPE_EXTERN){
			
			eepromPosition = storageInfo.m_StartAddress;
			
			readRecordTypeExtern();
		}
	}
	
	// -----------
	
	private static final String COMMAND_SERIAL = "05";
	private static final String COMMAND_READ_EEPROM = "07";

	// -----------------------
	// ------------------------------------------
	// serial
	private void readSerial(){
		// Reads 12 bytes at the start of the factory info area with command 05, the value of
		// COMMAND_SERIAL written inline. The address and length use the same layout as readEEPROM.
		currentCommandKey = COMM_KEY_READ_SERIAL;
		String command = "090005";

		long serialAddress = mcu.factoryInfoStartAddress;
		int len = 12;
		
		String addressString = String.format("%08x", serialAddress);
		String lenString = String.format("%04x", len);
		
		addressString = EncodeUtils.invertHex(addressString);
		lenString = EncodeUtils.invertHex(lenString);
		
		command += addressString;
		command += lenString;
		L.d("command: " + command);
		
		
		
		String crc = EncodeUtils.crc(command);
		String commandToSend = COMMAND_HEADER + command + crc;
		writeCharacteristic(commandToSend);
	}
	
	/**
	 * Each of the 12 bytes after the prefix becomes one char holding its unsigned value, so mcuID
	 * holds raw bytes rather than hex text.
	 */
	private void parseSerial(byte[] data){
		if (data == null){
			getCallback().onError("Error reading serial.");
			return;
		}
		
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseSerial string data: " + s);
		
		if(!validCrc(s)){
			L.d("ReadMCUInfo: write answer error 3!");
			getCallback().onError("Error reading serial.");
			return;
		}
		
		String tempID = "";
		for (int i = 0; i < 12; i++) {
			int j = data[i + 5] & 0xFF;
			char c = (char) j;
			tempID = tempID + c;
		}
		mcu.mcuID = tempID;
	}
	
	// -----------------------
	
	private static final String COMMAND_GET_MCU = "02";
	
	private void readMCUInfo(){
		currentCommandKey = COMM_KEY_READ_MCU;
		String command = "0300" + COMMAND_GET_MCU;
		String crc = EncodeUtils.crc(command);
		tempCrc = crc;
		String commandToSend = COMMAND_HEADER + command + crc;
		writeCharacteristic(commandToSend);
	}
	/**
	 * Unlike parseSerial, this takes the hex text of bytes 5 to 16, so mcuID becomes 24 hex
	 * digits. j = (i + 5) × 2 turns a byte index into a character index; for example, byte 5 is
	 * characters 10 and 11.
	 */
	private void parseMCUInfo(byte[] data){
		L.d("parseMCUInfo raw data = " + Arrays.toString(data));
		if (data == null){
			getCallback().onError("Error reading MCU info.");
			return;
		}
		
		String s = EncodeUtils.byteArrayToHexString(data);
		L.d("parseMCUInfo string data: " + s);
		
		if(!validCrc(s)){
			L.d("ReadMCUInfo: write answer error 3!");
			getCallback().onError("Error reading MCU info.");
			return;
		}
		
		StringBuilder tempID = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			int j = (i+5) * 2;
			tempID.append(s.substring(j, j+2));
		}
		mcu.mcuID = tempID.toString();
		L.d("mcuID = " + mcu.mcuID);
		getCallback().onProgress(10);
		
	}
	
	/**
	 * Splits data into 14-byte MVRecord entries and skips a trailing part shorter than 14. Only
	 * valid records are kept. The empty counter resets only on a valid record, so invalid entries
	 * between empty ones don't break a run, and ten empties stop the loop. Returns an empty list
	 * when nothing is valid, and null only for null data.
	 */
	private List<BTDeviceResponseModel> parseAllRecords(byte[] data){
		if (data != null){
			getCallback().onProgress(25);
			ArrayList<BTDeviceResponseModel> records = new ArrayList<BTDeviceResponseModel>();
			int emptyConsecutiveRecordsCount = 0;
			for (int i = 0; i < data.length; i+=14){
				if (i + 14 > data.length){
					break; // data.length % 14 != 0
				}
				MVRecord record = MVRecord.newRecord(data, i);
				if (record.isValid()){
					records.add(record);
					L.d("" + record);
					emptyConsecutiveRecordsCount = 0;
				} else if (record.isEmpty()){
					emptyConsecutiveRecordsCount++;
				} //else invalid record, skipped
				if (emptyConsecutiveRecordsCount == 10){
					break; //Don't process further empty entries
				}
			}
			getCallback().onProgress(45);
			return records;
		}
		return null;
	}
	
	/**
	 * s is the reply in hex. The CRC is computed over everything between the 4-character 55AA
	 * header and the last 4 characters, then compared with those last 4, just as outgoing packets
	 * compute theirs. Example: a 7-byte reply gives 14 characters, so the CRC covers characters 4
	 * to 9, the length and command bytes. s needs at least 8 characters.
	 */
	private boolean validCrc(String s){
		L.d("--" + s.substring(4, s.length()-4));
		String crcValue = EncodeUtils.crc(s.substring(4, s.length()-4));
		String temp = s.substring(s.length() - 4);
		L.d(temp + " vs " + crcValue);
		if (temp != null && temp.equals(crcValue)){
			//valid crc
			return true; 
		}
		return false;
	}

	//--------------------------------------
	//Timer - trigger timeouts and notify the client via onTimeout.
	
	private Timer timer;
	/**
	 * Each call makes a new Timer. TimeoutTask fires on that timer's thread and hands its work to
	 * the main thread, where the broadcasts and commands are handled.
	 */
	private void setTimeout(){
		// Replaces the timer field, so the previous Timer must be cancelled first, which
		// resetTimeout does.
		timer = new Timer();
		timer.schedule(new TimeoutTask(), 30000); //30 seconds
	}
	
	/**
	 * Cancelling drops the pending TimeoutTask. The field keeps the cancelled Timer, and
	 * cancelling it again does nothing.
	 */
	public void clearTimeout(){
		if (timer != null) {
			L.d("timer", "cancelling the timer task");
	        timer.cancel();
	        timer.purge();
		}
	}
	
	/**
	 * Called when a request's first command goes out, when connecting, and on every non-empty
	 * notification.
	 */
	private void resetTimeout(){
		clearTimeout();
		setTimeout();
	}
	
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// handler belongs to the thread that built the manager, so onTimeout and disconnect
			// run there and not on the Timer's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					getCallback().onTimeout();
					disconnect();
				}
			});
		}
	}

}
