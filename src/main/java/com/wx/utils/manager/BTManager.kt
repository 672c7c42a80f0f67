/*
 * Connection-response receiver whose onResponse takes no action on the result code or GATT
 * profile.
 */
package com.wx.utils.manager

import com.wx.ble.library.connect.response.BleConnectResponse
import com.wx.ble.library.model.BleGattProfile

object BTManager : BleConnectResponse {
    override fun onResponse(code: Int, bleGattProfile: BleGattProfile?) {
    }
}
