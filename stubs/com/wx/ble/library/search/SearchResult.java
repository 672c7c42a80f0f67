/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a search, with the signal strength it was seen at.
 */
public class SearchResult {
    public final BluetoothDevice device;
    public final int rssi;

    public SearchResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
