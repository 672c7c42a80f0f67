/*
 * Builds 8-byte command frames and hands them to the Bluetooth client held by weak reference. If
 * kitBluetoothClient is unset or collected, sends are silently skipped.
 */
package com.wx.bluetooth.parse

import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.IBluetoothClient
import java.lang.ref.WeakReference

object BTPackage {

    var btParse: WeakReference<BTParse>? = null
    var kitBluetoothClient: WeakReference<IBluetoothClient>? = null

    fun sendCmdData(btType: Int, value: Int) {
        repeat(12) { //重复12次
            kitBluetoothClient?.get()?.put(pack(btType, value))
        }
    }

    private fun pack(type: Int, data: Int): ByteArray {
        val bytes = ByteArray(8)
        bytes[0] = 0xCC.toByte()
        bytes[1] = type.toByte()
        bytes[2] = data.toByte()
        // The checksum is the XOR of header, type and data, since the zero bytes add nothing, so
        // type 1 with data 2 gives 0xCF.
        bytes[6] = (0xCC xor type xor data xor 0x00 xor 0x00 xor 0x00).toByte()
        bytes[7] = 0xFE.toByte()

        return bytes
    }

    private fun getValue(btType: BTType): Int {
        return btParse?.get()?.getValue(btType) ?: 0
    }

    val iBluetoothClient: IBluetoothClient?
        get() = kitBluetoothClient?.get()
}
