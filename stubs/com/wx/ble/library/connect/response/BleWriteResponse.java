/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.connect.response;

/**
 * Code 0 when the write went through.
 */
public interface BleWriteResponse {
    void onResponse(int code);
}
