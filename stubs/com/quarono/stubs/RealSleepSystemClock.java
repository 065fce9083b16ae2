package com.quarono.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host's part, not the app's: Robolectric's SystemClock with a sleep that really sleeps off the
 * main thread, as on a phone. Robolectric's own sleep only moves its fake clock, so SyncActivity's
 * spinner (an endless AsyncTask that sleeps 100 ms a step) would flood the main looper and no
 * idle() would return. On the main thread the fake clock is kept. Registered in
 * robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// When interrupted, this returns early; Android's SystemClock.sleep still sleeps the
			// full time and then sets the interrupt flag again.
			Thread.currentThread().interrupt();
		}
	}
}
