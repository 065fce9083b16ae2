/*
 * Client for the dashboard server. signin, findDevice and syncActivities each build a path and an
 * optional JSON body and pass them to request. request does the HTTP exchange on a new thread and
 * posts the status, body and Set-Cookie header to the main looper. Each caller then turns the
 * status into one call on its callback, so callbacks always run on the main thread and may touch
 * views.
 */
package com.quarono.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.quarono.model.Credentials;
import com.quarono.model.Device;
import com.quarono.sync.model.BTDeviceResponseModel;
import com.quarono.utils.Constants;
import com.quarono.utils.L;
import com.quarono.utils.MovableApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard server's API. Each request runs on its own thread; its callback runs on the main
 * thread.
 */
public class ApiCommunicationManager {
	private static final String TAG = "ApiCommunicationManager";
	private static ApiCommunicationManager instance;
	private final Gson gson = new Gson();

	public static ApiCommunicationManager getInstance() {
		if (instance == null) {
			instance = new ApiCommunicationManager();
		}
		return instance;
	}

	/**
	 * A refused sign-in or a failed request goes to error; otherwise the session cookie goes to
	 * signedIn.
	 */
	public void signin(final Credentials credentials, final SigninCallback callback) {
		request("POST", "/api/sessions", gson.toJson(credentials), new Response() {
			@Override
			public void onResponse(int code, String body, String cookie) {
				if (code == HttpURLConnection.HTTP_OK && cookie != null) {
					// Only the name=value part before the first semicolon is kept: "sid=abc;
					// Path=/; HttpOnly" gives "sid=abc". A 200 reply without Set-Cookie is treated
					// as a refusal.
					callback.signedIn(credentials, cookie.split(";")[0]);
				} else {
					callback.error(body);
				}
			}
		});
	}

	/**
	 * An unknown serial (404) or a failed request goes to error.
	 */
	public void findDevice(String serial, final FindDeviceCallback callback) {
		// Uri.encode escapes the serial, so characters such as / or spaces cannot change the path.
		request("GET", "/api/devices/" + Uri.encode(serial), null, new Response() {
			@Override
			public void onResponse(int code, String body, String cookie) {
				if (code == HttpURLConnection.HTTP_OK) {
					// Gson fills only the fields Device declares and ignores other JSON members.
					callback.deviceFound(gson.fromJson(body, Device.class));
				} else {
					callback.error(body);
				}
			}
		});
	}

	/**
	 * Uploads the records under the current device: each record's time (milliseconds since 1970)
	 * and the value of each of its keys.
	 */
	public void syncActivities(List<BTDeviceResponseModel> records, final SyncActivitiesCallback callback) {
		List<Map<String, Object>> activities = new ArrayList<>();
		for (BTDeviceResponseModel record : records) {
			// LinkedHashMap puts "time" first in the JSON, followed by the record's keys in the
			// order getKeys returns them.
			Map<String, Object> activity = new LinkedHashMap<>();
			// getTime turns the Date into milliseconds since 1970. For example, a record at
			// 820540800 band seconds is sent as 1767225600000.
			activity.put("time", record.getTime().getTime());
			for (String key : record.getKeys()) {
				activity.put(key, record.getDoubleValueForKey(key));
			}
			activities.add(activity);
		}
		// A stored device is required here, and its serial names the upload path.
		String serial = MovableApp.getInstance().getCurrentDevice().serial_number;
		// An empty list is still posted, as the JSON array [].
		request("POST", "/api/devices/" + Uri.encode(serial) + "/activities", gson.toJson(activities), new Response() {
			@Override
			public void onResponse(int code, String body, String cookie) {
				if (code == HttpURLConnection.HTTP_OK) {
					callback.success();
				} else {
					callback.error(body);
				}
			}
		});
	}

	private interface Response {
		/**
		 * code is -1 and body the error message when the server could not be reached.
		 */
		void onResponse(int code, String body, String cookie);
	}

	private void request(final String method, final String path, final String body, final Response response) {
		// The handler targets the main looper whatever thread calls request.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 when the exception comes before any status, and callers treat that like
				// any other code that is not 200.
				int code = -1;
				String text;
				String cookie = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(Constants.getServerURL() + path).openConnection();
					connection.setRequestMethod(method);
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						connection.getOutputStream().write(body.getBytes("UTF-8"));
					}
					code = connection.getResponseCode();
					cookie = connection.getHeaderField("Set-Cookie");
					// The bodies of 4xx and 5xx replies come from the error stream. getErrorStream
					// may return null, and the loop below then leaves the text empty.
					InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; in != null && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
					text = out.toString("UTF-8");
				} catch (Exception e) {
					L.e(TAG, method + " " + path, e);
					// String.valueOf turns an exception without a message into the text "null", so
					// the callback never gets a null body.
					text = String.valueOf(e.getMessage());
				}
				final int finalCode = code;
				final String finalText = text;
				final String finalCookie = cookie;
				// The values are copied into final locals so the posted Runnable can capture them;
				// each request posts exactly one response.
				main.post(new Runnable() {
					@Override
					public void run() {
						response.onResponse(finalCode, finalText, finalCookie);
					}
				});
			}
		}).start();
	}
}
