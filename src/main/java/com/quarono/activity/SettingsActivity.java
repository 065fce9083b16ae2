/*
 * Shows the current device's model, serial number and owner details from MovableApp, and lets the
 * user drop that device and start pairing again. The current device is read once in onCreate to
 * fill the views, and read again when the replace button is pressed.
 */
package com.quarono.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarono.R;
import com.quarono.model.Device;
import com.quarono.utils.MovableApp;

public class SettingsActivity extends BaseActivity {

	private TextView productModel;
	private TextView serialNumber;
	private Button replaceDevice;
	private TextView email;
	private TextView height;
	private TextView time;
	private TextView distance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_settings);
		productModel = (TextView)findViewById(R.id.product_model);
		serialNumber = (TextView)findViewById(R.id.serial_number);
		replaceDevice = (Button)findViewById(R.id.replace_device_button);
		email = (TextView)findViewById(R.id.email);
		height = (TextView)findViewById(R.id.height);
		distance = (TextView)findViewById(R.id.distance);
		time = (TextView)findViewById(R.id.time);
		
		Device d = MovableApp.getInstance().getCurrentDevice();
		productModel.setText(d.product_model);
		serialNumber.setText(d.serial_number);
		email.setText(d.user.email);
				
		// Height is treated as total inches; for example, 70 gives "5 feet 10 inches".
		int feet = d.user.height / 12;
		int inches = d.user.height % 12;
		height.setText(feet + " feet " + inches + " inches");
		time.setText(d.user.use_24_hour_clock ? "24 hours" : "12 hours");
		distance.setText(d.user.use_metric ? "kilometers" : "miles");
		
		replaceDevice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device is read again at click time, so the pop-up shows the serial of
				// whichever device is current at that moment.
				Device d = MovableApp.getInstance().getCurrentDevice();
				showInfo(getResources().getString(R.string.replace_device_title), 
						String.format(getResources().getString(R.string.replace_device_msg), d.serial_number), 
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirming clears the stored current device and then opens
								// PairActivity.
								MovableApp.getInstance().saveCurrentDevice(null);
								Intent i = new Intent(SettingsActivity.this, PairActivity.class);
								// These flags clear the existing task, so PairActivity becomes the
								// only screen in it and Back cannot return here.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
							}
						});
						
			}
		});
	}
}
