/*
 * Defines the events a Bluetooth LE sync client receives: scan start, results and stop, connection
 * state, progress, completion, decoded records, errors and timeouts.
 */
package com.quarono.sync;

import android.bluetooth.BluetoothDevice;

import com.quarono.sync.model.BTDeviceResponseModel;

import java.util.List;

public interface BTLEDeviceCommunicationCallback {
    boolean onScanResult(BluetoothDevice device);

    void onScanStart();

    void onScanStop();

    void onConnecting(String name);

    void onConnected(String name);

    void onProgress(int progress);

    void onDone();

    void onDisconnected(String name);

    void onDataRead(List<BTDeviceResponseModel> records);

    void onError(String message);

    void onTimeout();
}
