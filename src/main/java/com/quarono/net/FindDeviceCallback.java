/*
 * Takes a device lookup's result: the found device, or an error message.
 */
package com.quarono.net;

import com.quarono.model.Device;

public interface FindDeviceCallback {
	void deviceFound(Device device);

	void error(String message);
}
