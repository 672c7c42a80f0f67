/*
 * Callback pair notified when the Bluetooth link connects or disconnects.
 */
package com.wx.utils.bluetooth

interface BTStateListener {

    fun onBluetoothConnect()
    fun onBluetoothDisconnect()
}
