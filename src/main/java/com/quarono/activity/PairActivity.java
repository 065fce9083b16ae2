/*
 * Pairing screen. The user types four characters, and a Bluetooth scan keeps only devices whose
 * name ends with them. Control runs through pair, then startScan, then the scan callbacks. Exactly
 * one match is bound, its MCU info is read, and the MCU ID is looked up through the API as the
 * serial number. A found device is saved as current and sent its goal record, and onDone moves on
 * to SyncActivity, while a lookup error offers to open a web page for that serial. deviceList and
 * _4digits are shared between the UI methods and btCallback, and commManager is disconnected in
 * onStop.
 */
package com.quarono.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.quarono.R;
import com.quarono.model.Device;
import com.quarono.net.ApiCommunicationManager;
import com.quarono.net.FindDeviceCallback;
import com.quarono.sync.BTLEDeviceCommunicationCallback;
import com.quarono.sync.MoveBandCommunicationManager;
import com.quarono.sync.ScanException;
import com.quarono.sync.model.BTDeviceResponseModel;
import com.quarono.sync.model.MVMCUInfo;
import com.quarono.utils.L;
import com.quarono.utils.MovableApp;
import com.quarono.utils.PersistenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairActivity extends BaseActivity {
	
	/**
	 * Request code for the system Bluetooth-enable prompt, matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 11991;
	private EditText digit1;
	private EditText digit2;
	private EditText digit3;
	private EditText digit4;
	private Button pair;
	private String _4digits;
	
	private MoveBandCommunicationManager commManager;
	private Map<String, BluetoothDevice> deviceList;
	private BTLEDeviceCommunicationCallback btCallback = new BTLEDeviceCommunicationCallback() { 
		@Override
		public void onScanStart() {
			L.d("onScanStart");
			showProgress("Scanning...");
			// A new map for each scan drops any matches left over from an earlier scan.
			deviceList = new HashMap<>();
		}
		
		@Override
		public void onScanStop() {
			L.d("onScanStop");
			hideProgress();
			// Zero matches shows a notice, one match is bound directly, and more than one only
			// reports how many matched and connects to none.
			if(deviceList == null || deviceList.isEmpty()){
				showInfo(R.string.no_device_title, R.string.no_devices_found);
			} else if(deviceList.size() == 1){
				Set<String> keys = deviceList.keySet();
				String key = keys.iterator().next();
				commManager.bindService(deviceList.get(key));
				showProgress("Connecting");
			} else if(deviceList.size() > 1){
				showInfo(getResources().getString(R.string.multiple_devices_title), String.format(getResources().getString(R.string.multiple_devices_found), deviceList.size()));
			}
		}
		
		@Override
		public boolean onScanResult(BluetoothDevice device) {
			L.d("onScanResult");
			L.d("deviceName: " + device.getName());
			L.d("4 digits: " + _4digits);
			// This is a case-insensitive suffix match: for example, the name "Band AB12" with
			// digits "ab12" is kept, and devices without a name are skipped. Keys are addresses,
			// so repeated results for one device collapse into a single entry.
			if(device.getName() != null && device.getName().toLowerCase().endsWith(_4digits.toLowerCase())){
				deviceList.put(device.getAddress(), device);
				L.d("added device: " + device.getName());
			}
			return false;
		}
		
		@Override
		public void onConnecting(String deviceAddress) {
			L.d("onConnecting");
			showProgress("Connecting");
		}
		
		@Override
		public void onConnected(String deviceAddress) {
			L.d("onConnected");
			showProgress("Reading device info");
			// Asks for MCU info; the answer arrives in onDataRead and drives the server lookup.
			commManager.requestMCUInfo();
			//persist device address for next time
			PersistenceManager.getInstance(MovableApp.getInstance().getContext()).saveDeviceAddress(deviceAddress);
		}
		
		@Override
		public void onDisconnected(String deviceAddress) {
			L.d("onDisconnected");
			hideProgress();
			showToast(R.string.disconnected);
		}

		@Override
        public void onDataRead(List<BTDeviceResponseModel> models) {
			L.d("onDataRead");
			// Pairing continues only when the first model is an MVMCUInfo; other reads are ignored
			// here.
			if(models != null && !models.isEmpty() && models.get(0) instanceof MVMCUInfo){
				MVMCUInfo info = (MVMCUInfo) models.get(0);
				findDevice(info.mcuID);
			}
		}
		
		@Override
		public void onProgress(int percent) {
			L.d("onProgress");
		}
		
		@Override
		public void onDone() {
			L.d("onDone");
			// Starting SyncActivity and finishing keeps this screen off the back stack.
			Intent i = new Intent(PairActivity.this, SyncActivity.class);
			startActivity(i);
			finish();
		}
		
		@Override
		public void onError(String msg) {
			L.d("Error: " + msg);
			hideProgress();
			showInfo(getResources().getString(R.string.error_title), msg);
		}
		
		@Override
		public void onTimeout() {
			hideProgress();
			showInfo("Timeout", "Communication with device timed out!");
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_pair);
		digit1 = (EditText) findViewById(R.id.digit1);
		digit2 = (EditText) findViewById(R.id.digit2);
		digit3 = (EditText) findViewById(R.id.digit3);
		digit4 = (EditText) findViewById(R.id.digit4);
		pair = (Button) findViewById(R.id.button_pair);
		
		// Typing in a box moves focus to the next one; the fourth box has no follower and submits
		// on Enter instead.
		setTextChangedListener(digit1, digit2);
		setTextChangedListener(digit2, digit3);
		setTextChangedListener(digit3, digit4);
		
		digit4.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// only if this is ENTER
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					pair();
				}
				// Returning false lets the key event continue to normal handling after pair has
				// run.
				return false;
			}
		});
		
		pair.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pair();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    L.d("onStop!!!");
		// Disconnects whenever the screen stops, so the connection does not outlive it.
		if (commManager != null)
			commManager.disconnect();
	}
	
	private void pair(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pair.getWindowToken(), 0);
		
		String d1 = digit1.getText().toString();
		String d2 = digit2.getText().toString();
		String d3 = digit3.getText().toString();
		String d4 = digit4.getText().toString();
		// All four boxes must be non-empty, and their texts are joined in order; for example,
		// boxes 1, 2, 3 and 4 give "1234".
		if(!TextUtils.isEmpty(d1) && !TextUtils.isEmpty(d2) && !TextUtils.isEmpty(d3) && !TextUtils.isEmpty(d4)){
			_4digits = d1 + d2 + d3 + d4;
			startScan();
		} else {
			showToast(R.string.input_4_digits);
		}
	}
	
	private void startScan() {
		// The digits are saved before scanning, whether or not the scan then starts.
		PersistenceManager.getInstance(this).saveLast4Digits(_4digits);
		try {
			// The manager and its callback are created once and reused by later scans and by the
			// retry after Bluetooth is enabled.
			if (commManager == null) {
				commManager = new MoveBandCommunicationManager(this);
				commManager.setCommunicationCallback(btCallback);
			}
			commManager.startScan();			
		} catch (ScanException se){
			// type 1: bluetooth has to be enabled first
			if(se.getExceptionType() == ScanException.BLUETOOTH_OFF_EXCEPTION){
				Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBt, REQUEST_ENABLE_BT);
			}
		}
		catch (Exception e) {
			L.e(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// Any answer other than cancel retries the scan with the same saved digits.
			if (resultCode == RESULT_CANCELED) {
				showToast("Bluetooth is off. Unable to proceed with sync!");
			}
			else {
				startScan();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setTextChangedListener(final EditText current, final EditText next) {
		current.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on any change, including a deletion, so focus always jumps forward.
				next.requestFocus();
			}
		});
	}
	
	/**
	 * The serial passed in is the MCU ID read from the band.
	 */
	private void findDevice(final String serial){
		showProgress("Finding device");
		ApiCommunicationManager.getInstance().findDevice(serial, new FindDeviceCallback() {
			@Override
			public void deviceFound(Device device) {
				MovableApp.getInstance().saveCurrentDevice(device);
				// The goal record of the device returned by the API is written to the band, and
				// completion comes back through btCallback.
				commManager.requestSetTimeAndGoals(device.getGoalRecord());
			}

			@Override
			public void error(String message) {
				hideProgress();
				// When the lookup fails, the user gets a two-button pop-up; OK opens
				// WebViewActivity on a URL that carries this serial number as a query parameter.
				showInfo(R.string.register_title, R.string.register_msg, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(PairActivity.this, WebViewActivity.class);
						i.putExtra("URL", "https://dashboard.company.example/users/new?firmware_version=3.0&serial_number=" + serial);
						startActivity(i);
					}
				});
				
			}
		});
	}
}
