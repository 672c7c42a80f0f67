/*
 * Contract for an Int store keyed by BTType, filled from raw bytes by unpack and emptied by clear.
 */
package com.wx.utils.bluetooth

/**
 * 蓝牙解析
 */
interface BTParse {
    fun put(key: BTType, value: Int)
    fun getValue(key: BTType): Int
    fun getValue(key: BTType, defaultValue: Int): Int
    fun unpack(bytes: ByteArray)
    fun clear()

    /**
     * UNIT_CONVERT turns kilometres into miles; for example, 10 km gives about 6.21 miles.
     */
    companion object {
        //公里
        const val UNIT_KM = 0

        //英里
        const val UNIT_MILE = 1

        //公里转英里
        const val UNIT_CONVERT = 0.621371192237
    }
}
