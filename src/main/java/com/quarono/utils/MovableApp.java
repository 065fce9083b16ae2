/*
 * Application subclass that serves as the app-wide store. It holds the session cookie and a
 * credential cache in memory, and keeps credentials and the current device in one
 * SharedPreferences file. Other classes reach it through the static instance that onCreate sets.
 */
package com.quarono.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quarono.model.Credentials;
import com.quarono.model.Device;

/**
 * The application: signed-in state of this run, and the credentials and device kept across runs.
 */
public class MovableApp extends Application {
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String CURRENT_DEVICE = "currentDevice";
	private static MovableApp instance;
	private Credentials credentials;
	private String cookie;

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance exists only after Android has created the application; before that,
		// getInstance returns null.
		instance = this;
	}

	public static MovableApp getInstance() {
		return instance;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	private SharedPreferences preferences() {
		return getSharedPreferences("MovableApp", MODE_PRIVATE);
	}

	/**
	 * The credentials set for this run, else the saved ones; null when the e-mail is empty.
	 */
	public Credentials getCredentials() {
		// Preferences are read once per run. An empty e-mail is cached too, so later calls keep
		// returning null until saveCredentials or setCredentials replaces the cache.
		if (credentials == null) {
			credentials = new Credentials();
			credentials.email = preferences().getString(EMAIL, "");
			credentials.password = preferences().getString(PASSWORD, "");
		}
		return TextUtils.isEmpty(credentials.email) ? null : credentials;
	}

	/**
	 * Kept for this run only; nothing is written to preferences.
	 */
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public void saveCredentials(String email, String password) {
		preferences().edit().putString(EMAIL, email).putString(PASSWORD, password).apply();
		// Dropping the cache makes the next getCredentials read what was just saved. apply updates
		// the in-memory preferences at once and writes to disk later.
		credentials = null;
	}

	public String getCookie() {
		// Held in memory only, so a new process starts without a session.
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public Device getCurrentDevice() {
		// Parsed anew on every call, so changing a returned Device has no lasting effect until it
		// is saved. With no stored JSON, Gson returns null.
		return new Gson().fromJson(preferences().getString(CURRENT_DEVICE, null), Device.class);
	}

	/**
	 * Null clears the stored device.
	 */
	public void saveCurrentDevice(Device device) {
		// A null value removes the key, so getCurrentDevice then gives null.
		preferences().edit().putString(CURRENT_DEVICE, device == null ? null : new Gson().toJson(device)).apply();
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Returns false when there is no active network.
		return info != null && info.isConnected();
	}
}
