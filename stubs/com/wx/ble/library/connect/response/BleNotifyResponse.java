/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.connect.response;

import java.util.UUID;

/**
 * onResponse tells whether notifications were switched on (code 0); onNotify hands on each
 * changed value.
 */
public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
