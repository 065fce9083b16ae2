/*
 * Base for the app-level tests. Before each test it starts the stub server on a fresh copy of the
 * dashboard data, points Constants at that server and turns on Robolectric's Bluetooth adapter.
 * After each test it stops the server and resets LocalBroadcastManager. The helpers drive the app
 * as a user would: launch goes through StartActivity, next follows each started intent, waitFor
 * pumps the main looper while background HTTP threads run, and advertise makes the stub band
 * answer the app's scan.
 */
package com.quarono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.quarono.activity.StartActivity;
import com.quarono.model.Device;
import com.quarono.net.ApiCommunicationManager;
import com.quarono.net.FindDeviceCallback;
import com.quarono.stubs.Band;
import com.quarono.stubs.DashboardServer;
import com.quarono.utils.MovableApp;
import com.quarono.utils.PersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its launcher against the dashboard server and band stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The serial that the stub server knows; tests that need an unknown band use another one.
	 */
	protected static final String SERIAL = "QB1500001234";
	/**
	 * Bluetooth address given to the stub band.
	 */
	protected static final String ADDRESS = "C0:FF:EE:00:12:34";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected DashboardServer server;
	protected BluetoothAdapter adapter;

	@Before
	public void startStandIns() throws Exception {
		// Each test works on its own copy, so whatever the server stores stays in that copy.
		File data = folder.newFile("dashboard.json");
		Files.copy(Paths.get("stubs/dashboard.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = new DashboardServer(data);
		// Constants.getServerURL reads this property on every call, so the app talks to the stub.
		System.setProperty("quarono.server", server.url());
		adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Robolectric's package manager then reports Bluetooth LE support.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** The broadcast manager outlives the test's application: a new test starts a new one. */
	@After
	public void stopStandIns() throws Exception {
		server.stop();
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected Band band(String serial) {
		// ADDRESS.substring(12) is "12:34", so the band is named "Band 1234", matching the digits
		// that the pairing tests enter.
		return new Band(adapter, "Band " + ADDRESS.substring(12).replace(":", ""), ADDRESS, serial);
	}

	/** Leaves the app as pairing does: the server's device and the band's address stored. */
	protected void paired() {
		// A one-element array carries the result out of the anonymous callback.
		final Device[] found = new Device[1];
		ApiCommunicationManager.getInstance().findDevice(SERIAL, new FindDeviceCallback() {
			@Override
			public void deviceFound(Device device) {
				found[0] = device;
			}

			@Override
			public void error(String message) {
				fail(message);
			}
		});
		// The callback is posted to the main looper, so it runs only while waitFor idles that
		// looper.
		waitFor(() -> found[0] != null);
		MovableApp.getInstance().saveCurrentDevice(found[0]);
		PersistenceManager.getInstance(app()).saveDeviceAddress(ADDRESS);
	}

	/** Starts the launcher as Android does and returns the screen it opens. */
	protected static <T extends Activity> T launch(Class<T> screen) {
		// setup runs the launcher through its lifecycle. StartActivity finishes there after
		// starting its target, which next then checks and starts.
		return next(Robolectric.buildActivity(StartActivity.class).setup().get(), screen);
	}

	/** The activity that the given one started last, checked and started. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper, with the fake clock moving on, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Real time caps the wait at 20 seconds, even though the looper clock moves much faster.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// idleFor moves Robolectric's clock forward 100 ms and runs the tasks due by then,
			// which includes timers and posted callbacks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The short real sleep lets the request threads of ApiCommunicationManager make
				// progress between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the band's scan and answers it. */
	protected void advertise(Band band) {
		// An advertisement sent before the app registers its scan callback would reach no one.
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		band.advertise(adapter);
	}

	/** The title of the latest popup, or null when none was shown. */
	protected static String popupTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Assumes every popup has a text_title view.
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.text_title)).getText().toString();
	}

	protected static void clickPopupOk() {
		// Throws when no dialog has been shown yet.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
	}
}
