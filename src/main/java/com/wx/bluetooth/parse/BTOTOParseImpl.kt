/*
 * Decodes status frames from a Bluetooth vehicle into a thread-safe map of BTType readings and
 * serves them back to callers. unpack picks a parser by the marker byte fourth from the end, and
 * each parser writes fixed offsets of a 14-byte payload into the shared map. BTCallbackManager is
 * then told to refresh, and readers fetch values through getValue. put lets callers override
 * single entries, and clear empties the map.
 */
package com.wx.bluetooth.parse

import com.wx.utils.ByteUtils
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import java.util.concurrent.ConcurrentHashMap

class BTOTOParseImpl : BTParse {

    /**
     * Holds the latest value of each reading; later frames overwrite earlier ones key by key, and
     * the map is created on first access.
     */
    private val dataMap by lazy { ConcurrentHashMap<BTType, Int>() }

    override fun unpack(bytes: ByteArray) {
        // Frames shorter than 20 bytes are dropped without notifying anyone; for a 20-byte frame
        // the marker sits at index 16.
        if (bytes.size >= 20) {
            when (bytes[bytes.size - 4]) {
                0xC2.toByte() -> {
                    // The payload is indices 2 to 15, so the parsers see 14 bytes at offsets 0 to
                    // 13.
                    parseC2(bytes.copyOfRange(2, 16))
                }
                0xC5.toByte() -> {
                    parseC5(bytes.copyOfRange(2, 16))
                }
                0xC9.toByte() -> {
                    parseC9(bytes.copyOfRange(2, 16))
                }
            }
            // Listeners are notified for every frame of sufficient length, even when the marker
            // matches none of the three types and nothing changed.
            BTCallbackManager.onUpdateInfo(this)
        }
    }
    private fun parseC2(bytes: ByteArray) {
        dataMap[BTType.Vlt] = ByteUtils.getUnsignedShort(bytes, 0)
        dataMap[BTType.Speed] = ByteUtils.getUnsignedShort(bytes, 2)
        // Two 16-bit fields are joined with the one at offset 4 as the upper half, so 0x0001 and
        // 0x0002 give 65538.
        dataMap[BTType.MileageTotal] = (ByteUtils.getUnsignedShort(bytes, 4) shl 16) or ByteUtils.getUnsignedShort(bytes, 6)
        dataMap[BTType.WorkingCurrent] = ByteUtils.getUnsignedShort(bytes, 8)
        dataMap[BTType.SysTemp] = ByteUtils.getUnsignedShort(bytes, 10)
        dataMap[BTType.WhellSize] = ByteUtils.getUnsignedByte(bytes, 13)
    }

    private fun parseC5(bytes: ByteArray) {
        dataMap[BTType.MileageCurrent] = (ByteUtils.getUnsignedShort(bytes, 0) shl 16) or ByteUtils.getUnsignedShort(bytes, 2)
        dataMap[BTType.GearSpeed] = ByteUtils.getUnsignedByte(bytes, 4)
        dataMap[BTType.Gear] = ByteUtils.getUnsignedByte(bytes, 5)
        dataMap[BTType.CellPer] = ByteUtils.getUnsignedByte(bytes, 6)
        dataMap[BTType.MaxSpeed] = ByteUtils.getUnsignedByte(bytes, 7)
        dataMap[BTType.Malfunction] = ByteUtils.getUnsignedShort(bytes, 8)
        // Close time is taken from the device only while no value is stored, so a value set
        // through put survives later frames until clear removes it.
        if (!dataMap.containsKey(BTType.CloseTime))
            dataMap[BTType.CloseTime] = ByteUtils.getUnsignedByte(bytes, 10)
    dataMap[BTType.MaxGears] = ByteUtils.getUnsignedByte(bytes, 11)
    dataMap[BTType.Strength] = ByteUtils.getUnsignedByte(bytes, 12)
    dataMap[BTType.Sensitivity] = ByteUtils.getUnsignedByte(bytes,13)
    //巡航
    dataMap[BTType.Cruise] = ByteUtils.getUnsignedByte(bytes, 13)
    }

    private fun parseC9(bytes: ByteArray) {
        dataMap[BTType.Mode] = ByteUtils.getUnsignedByte(bytes, 0)
        dataMap[BTType.Gyro] = ByteUtils.getUnsignedByte(bytes, 1)
        dataMap[BTType.Lock] = ByteUtils.getUnsignedByte(bytes, 1)
        dataMap[BTType.Headlight] = ByteUtils.getUnsignedByte(bytes, 2)
        dataMap[BTType.LightState] = ByteUtils.getUnsignedByte(bytes, 2)
        dataMap[BTType.SpeedLimit] = ByteUtils.getUnsignedByte(bytes, 3)
        dataMap[BTType.TurnLightState] = ByteUtils.getUnsignedByte(bytes, 4)
        dataMap[BTType.Unit] = ByteUtils.getUnsignedByte(bytes, 4)

        dataMap[BTType.BreathState] = ByteUtils.getUnsignedByte(bytes, 5)
        dataMap[BTType.CyclingState] = ByteUtils.getUnsignedByte(bytes, 6)
        dataMap[BTType.ColorLightR] = ByteUtils.getUnsignedByte(bytes, 7)
        dataMap[BTType.ColorLightG] = ByteUtils.getUnsignedByte(bytes, 8)
        dataMap[BTType.ColorLightB] = ByteUtils.getUnsignedByte(bytes, 9)
        dataMap[BTType.CruiseState] = ByteUtils.getUnsignedByte(bytes, 10)
        dataMap[BTType.LightLumince] = ByteUtils.getUnsignedByte(bytes, 11)
        dataMap[BTType.LightModel] = ByteUtils.getUnsignedByte(bytes, 12)
        dataMap[BTType.Shutdown] = ByteUtils.getUnsignedByte(bytes, 13)
    }

    override fun put(key: BTType, value: Int) {
        dataMap[key] = value
    }

    override fun getValue(key: BTType): Int {
        return getValue(key, 0)
    }

    override fun getValue(key: BTType, defaultValue: Int): Int {
        // Missing keys yield the default, and the one-argument getValue uses 0.
        return dataMap[key] ?: defaultValue
    }

    override fun clear() {
        dataMap.clear()
    }
}
