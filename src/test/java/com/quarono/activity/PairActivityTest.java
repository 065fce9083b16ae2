/*
 * Drives pairing from the launcher: four digits are entered, the stub band answers the scan, and
 * the server looks up the band's serial. A known serial stores the device and the address and
 * opens sync. An unknown serial offers registration, and a blank digit stops the flow before any
 * scan.
 */
package com.quarono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quarono.AppTestBase;
import com.quarono.R;
import com.quarono.stubs.Band;
import com.quarono.utils.MovableApp;
import com.quarono.utils.PersistenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PairActivityTest extends AppTestBase {

	private static void enter(PairActivity pair, String digits) {
		int[] fields = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4};
		// trim turns a space into an empty field, so "12 4" leaves the third box blank.
		for (int i = 0; i < fields.length; i++) {
			((EditText) pair.findViewById(fields[i])).setText(digits.substring(i, i + 1).trim());
		}
		pair.findViewById(R.id.button_pair).performClick();
	}

	@Test
	public void fourDigitsPairTheBandAndOpenSync() {
		// The band exists before launch but answers only once advertise sees the app's scan.
		Band band = band(SERIAL);
		PairActivity pair = launch(PairActivity.class);
		enter(pair, "1234");
		advertise(band);
		waitFor(() -> shadowOf(pair).peekNextStartedActivity() != null);

		assertEquals(SyncActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SERIAL, MovableApp.getInstance().getCurrentDevice().serial_number);
		assertEquals(ADDRESS, PersistenceManager.getInstance(pair).getDeviceAddress());
		assertNotNull(band.time());
	}

	@Test
	public void blankDigitAsksForFourDigits() {
		enter(launch(PairActivity.class), "12 4");
		assertEquals(app().getString(R.string.input_4_digits), ShadowToast.getTextOfLatestToast());
		// No registered scan callback shows the input check stopped the flow before Bluetooth was
		// used.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void unknownSerialOffersRegistration() {
		Band band = band("QB1500009999");
		PairActivity pair = launch(PairActivity.class);
		enter(pair, "1234");
		advertise(band);
		waitFor(() -> app().getString(R.string.register_title).equals(popupTitle()));
		// An unknown serial leaves no device stored.
		assertNull(MovableApp.getInstance().getCurrentDevice());

		clickPopupOk();
		WebViewActivity page = next(pair, WebViewActivity.class);
		// The registration page carries the band's serial as the serial_number query value.
		assertTrue(page.getIntent().getStringExtra("URL").endsWith("serial_number=QB1500009999"));
	}
}
