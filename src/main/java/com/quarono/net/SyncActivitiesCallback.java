/*
 * Takes an activity sync's result: success with no data, or an error message.
 */
package com.quarono.net;

public interface SyncActivitiesCallback {
	void success();

	void error(String message);
}
