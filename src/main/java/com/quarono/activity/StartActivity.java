/*
 * Picks the first real screen and closes itself: sync when MovableApp holds a stored device,
 * pairing otherwise.
 */
package com.quarono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quarono.utils.MovableApp;

/**
 * The launcher: the sync screen when a band is stored, else pairing.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getCurrentDevice parses the stored JSON on every call and gives null when nothing is
		// stored.
		boolean paired = MovableApp.getInstance().getCurrentDevice() != null;
		startActivity(new Intent(this, paired ? SyncActivity.class : PairActivity.class));
		// Finishing keeps this empty launcher out of the back stack.
		finish();
	}
}
