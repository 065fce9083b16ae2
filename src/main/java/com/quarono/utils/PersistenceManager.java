/*
 * Stores the band's Bluetooth address, the last four pairing digits and the last sync time in
 * their own SharedPreferences file. Every getInstance call makes a new object, but all of them
 * share that file through the application context, so a value saved through one is seen by the
 * others.
 */
package com.quarono.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * What the app keeps across runs about the paired band, in SharedPreferences.
 */
public class PersistenceManager {
	private static final String DEVICE_ADDRESS = "deviceAddress";
	private static final String LAST_4_DIGITS = "last4Digits";
	private static final String LAST_UPDATE = "lastUpdate";
	private final SharedPreferences preferences;

	private PersistenceManager(Context context) {
		// Using the application context keeps this object from holding on to an activity.
		preferences = context.getApplicationContext().getSharedPreferences("PersistenceManager", Context.MODE_PRIVATE);
	}

	public static PersistenceManager getInstance(Context context) {
		return new PersistenceManager(context);
	}

	public void saveDeviceAddress(String address) {
		preferences.edit().putString(DEVICE_ADDRESS, address).apply();
	}

	public String getDeviceAddress() {
		// Null until an address has been saved.
		return preferences.getString(DEVICE_ADDRESS, null);
	}

	public void saveLast4Digits(String digits) {
		preferences.edit().putString(LAST_4_DIGITS, digits).apply();
	}

	public void saveLastUpdate(Date date) {
		// Stored as milliseconds since 1970.
		preferences.edit().putLong(LAST_UPDATE, date.getTime()).apply();
	}

	/**
	 * Null when the band was never synced.
	 */
	public Date getLastUpdate() {
		// contains separates a value that was never saved from a saved time of 0.
		return preferences.contains(LAST_UPDATE) ? new Date(preferences.getLong(LAST_UPDATE, 0)) : null;
	}
}
