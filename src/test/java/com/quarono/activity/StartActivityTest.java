/*
 * Checks that the launcher opens pairing with no stored device and opens sync after paired().
 */
package com.quarono.activity;

import com.quarono.AppTestBase;

import org.junit.Test;

public class StartActivityTest extends AppTestBase {

	@Test
	public void opensPairingWithoutStoredBandAndSyncWithOne() {
		launch(PairActivity.class);
		paired();
		launch(SyncActivity.class);
	}
}
