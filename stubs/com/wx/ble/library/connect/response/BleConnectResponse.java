/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.connect.response;

import com.wx.ble.library.model.BleGattProfile;

/**
 * Answers a connect: code 0 with the discovered profile, or a failure code with null.
 */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
