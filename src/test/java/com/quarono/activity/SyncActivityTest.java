/*
 * Exercises the sync screen with a paired stub band and the stub server. It covers uploading and
 * wiping records, and what happens when no band answers, when the upload fails and when the
 * Bluetooth prompt is declined. It also checks that the drawer, the action bar and the options
 * menu lead to the dashboard, logout, device replacement and settings.
 */
package com.quarono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.quarono.AppTestBase;
import com.quarono.R;
import com.quarono.stubs.Band;
import com.quarono.utils.MovableApp;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

public class SyncActivityTest extends AppTestBase {

	/** 2026-01-01 00:00 UTC in the band's seconds since 2000. */
	private static final long JAN_1_2026 = 820540800L;

	private SyncActivity startSync(Band band) {
		// A stored device makes the launcher open sync instead of pairing.
		paired();
		SyncActivity sync = launch(SyncActivity.class);
		sync.findViewById(R.id.button_sync).performClick();
		// Passing null leaves the band silent, so nothing answers the scan.
		if (band != null) {
			advertise(band);
		}
		return sync;
	}

	@Test
	public void syncUploadsTheRecordsAndWipesTheBand() {
		Band band = band(SERIAL);
		// The second record comes 300 band seconds after the first, and its second argument is
		// checked below as steps (450).
		band.record(JAN_1_2026, 120, 90, 7);
		band.record(JAN_1_2026 + 300, 450, 330, 21);
		SyncActivity sync = startSync(band);
		// The checkmark appears once the whole sync has finished.
		waitFor(() -> sync.findViewById(R.id.checkmark).getVisibility() == View.VISIBLE);

		JsonArray stored = server.activities(SERIAL);
		// Two records on the band become two stored activities, in the band's order.
		assertEquals(2, stored.size());
		// 820540800 seconds times 1000, plus BAND_EPOCH 946684800000, gives 1767225600000 ms.
		assertEquals(1767225600000L, stored.get(0).getAsJsonObject().get("time").getAsLong());
		assertEquals(450, stored.get(1).getAsJsonObject().get("steps").getAsInt());
		// A count of 0 shows the band was wiped after the upload.
		assertEquals(0, band.recordCount());
		assertEquals(View.GONE, sync.findViewById(R.id.percent).getVisibility());
		assertNotEquals("never", ((TextView) sync.findViewById(R.id.last_sync_time_label)).getText().toString());
	}

	@Test
	public void noBandFoundEndsTheSync() {
		startSync(null);
		// No band answers, so the no-device popup comes from a scan that ends without a result.
		waitFor(() -> app().getString(R.string.no_device_title).equals(popupTitle()));
	}

	@Test
	public void refusedUploadIsShownAndKeepsTheRecords() {
		Band band = band(SERIAL);
		band.record(JAN_1_2026, 120, 90, 7);
		startSync(null);
		// Stopping the server only after the scan has started keeps the band readable while making
		// the upload fail.
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		server.stop();
		band.advertise(adapter);
		waitFor(() -> app().getString(R.string.error_title).equals(popupTitle()));
		// The record still on the band shows that a failed upload does not wipe it.
		assertEquals(1, band.recordCount());
	}

	@Test
	public void declinedBluetoothPromptLetsTheSyncStartAgain() {
		// A disabled adapter makes the sync ask the user to turn Bluetooth on.
		shadowOf(adapter).setEnabled(false);
		SyncActivity sync = startSync(null);
		Intent prompt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		BooleanSupplier prompted = () -> {
			ShadowActivity.IntentForResult next = shadowOf(sync).getNextStartedActivityForResult();
			// filterEquals compares action, data, type, class and categories, but not extras.
			return next != null && prompt.filterEquals(next.intent);
		};
		waitFor(prompted);
		// Cancelling hides the progress view and returns the screen to its idle state.
		shadowOf(sync).receiveResult(prompt, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, sync.findViewById(R.id.progress_status).getVisibility());

		sync.findViewById(R.id.button_sync).performClick();
		// A second prompt shows the cancelled attempt did not leave the sync stuck.
		waitFor(prompted);
	}

	private static void drawer(SyncActivity sync, int position) {
		ListView drawer = (ListView) sync.findViewById(R.id.drawer);
		// Clicks a drawer entry by position: the tests use 0 for the dashboard, 2 to replace the
		// device and 3 to log out.
		drawer.performItemClick(null, position, position);
	}

	@Test
	public void actionBarMenuButtonOpensTheDrawer() {
		paired();
		SyncActivity sync = launch(SyncActivity.class);
		ImageView icon = (ImageView) sync.getWindow().getDecorView().findViewById(android.R.id.home);
		assertTrue(icon.isShown());
		// The home icon must be created from the menu_button drawable.
		assertEquals(R.drawable.menu_button, shadowOf(icon.getDrawable()).getCreatedFromResId());
		((View) icon.getParent().getParent()).performClick();
		DrawerLayout drawerLayout = (DrawerLayout) sync.findViewById(R.id.drawer_layout);
		View decor = sync.getWindow().getDecorView();
		// Drawing the decor view in each waitFor round lets the drawer's layout and animation move
		// forward.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			decor.draw(canvas);
			return drawerLayout.isDrawerOpen(GravityCompat.START);
		});
		// The drawer must hold exactly four entries.
		assertEquals(4, ((ListView) sync.findViewById(R.id.drawer)).getCount());
	}

	@Test
	public void dashboardAsksForSignInThenOpens() {
		paired();
		SyncActivity sync = launch(SyncActivity.class);
		drawer(sync, 0);
		// Entry 0 opens the dashboard gate, which forwards to login because no cookie exists yet.
		WebViewActivity gate = next(sync, WebViewActivity.class);
		LoginActivity login = next(gate, LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.password)).setText("trail-runner");
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		WebViewActivity page = next(login, WebViewActivity.class);
		// After sign-in, the WebView loads the same dashboard URL that started the chain.
		assertEquals(server.url() + "/dashboard", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void drawerReplacesTheDeviceAndLogsOut() {
		paired();
		SyncActivity sync = launch(SyncActivity.class);
		MovableApp.getInstance().saveCredentials("ann@example.com", "trail-runner");
		// A cookie and saved credentials give the logout something to clear.
		MovableApp.getInstance().setCookie("session=1");
		drawer(sync, 3);
		// Each drawer action asks for confirmation first, and OK carries it out.
		clickPopupOk();
		assertNull(MovableApp.getInstance().getCookie());
		assertNull(MovableApp.getInstance().getCredentials());

		drawer(sync, 2);
		clickPopupOk();
		assertNull(MovableApp.getInstance().getCurrentDevice());
		// Replacing the device sends the user back to pairing.
		next(sync, PairActivity.class);
	}

	@Test
	public void optionsMenuOpensSettingsOfTheStoredDevice() {
		paired();
		SyncActivity sync = launch(SyncActivity.class);
		Menu menu = new RoboMenu(sync);
		// The menu is built by hand because the test calls the menu callbacks directly.
		sync.onCreateOptionsMenu(menu);
		sync.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		SettingsActivity settings = next(sync, SettingsActivity.class);
		assertEquals(SERIAL, ((TextView) settings.findViewById(R.id.serial_number)).getText().toString());
		// 5 feet 10 inches is a stored height of 70 inches, since 5 × 12 + 10 = 70.
		assertEquals("5 feet 10 inches", ((TextView) settings.findViewById(R.id.height)).getText().toString());
		assertEquals("24 hours", ((TextView) settings.findViewById(R.id.time)).getText().toString());
		// These labels mean the stub user has use_24_hour_clock true and use_metric false.
		assertEquals("miles", ((TextView) settings.findViewById(R.id.distance)).getText().toString());

		settings.findViewById(R.id.replace_device_button).performClick();
		clickPopupOk();
		// Settings offers the same device replacement as the drawer.
		assertNull(MovableApp.getInstance().getCurrentDevice());
		next(settings, PairActivity.class);
	}
}
