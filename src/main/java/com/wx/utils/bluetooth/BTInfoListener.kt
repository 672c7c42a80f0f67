/*
 * Callback handed a BTParse whenever decoded Bluetooth values are updated.
 */
package com.wx.utils.bluetooth

interface BTInfoListener {
    fun onUpdateInfo(btParse: BTParse)
}
