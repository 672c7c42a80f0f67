/*
 * Feeds 20-byte frames built by Scooter.frame to BTOTOParseImpl.unpack and reads the decoded
 * values back with getValue. It counts the updates that BTCallbackManager gives a listener. Each
 * test instance adds that listener in init and removes it after the test, so updates counts only
 * what that test caused. Multi-byte fields are read low byte first.
 */
package com.wx.bluetooth

import com.wx.bluetooth.Scooter.frame
import com.wx.bluetooth.parse.BTOTOParseImpl
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The frame decoding that live data rests on. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    private val parse = BTOTOParseImpl()
    private var updates = 0
    private val listener = object : BTInfoListener {
        override fun onUpdateInfo(btParse: BTParse) {
            updates++
        }
    }

    init {
        BTCallbackManager.addBTInfoListener(listener)
        updates = 0 // the add replays the last data
    }

    @After
    fun remove() {
        BTCallbackManager.removeBTInfoListener(listener)
    }

    /**
     * The default -1 tells a value that was never set apart from a decoded 0.
     */
    private fun values(vararg types: BTType) = types.map { parse.getValue(it, -1) }

    @Test
    fun c2CarriesVoltageSpeedAndTotalMileage() {
        // Voltage 0x88,0x13 is 0x1388 = 5000 and speed 0xF5,0x09 is 0x09F5 = 2549. The total
        // mileage bytes 0x01,0x00,0xA0,0x86 give high word 1 and low word 0x86A0 = 34464, so 65536
        // + 34464 = 100000.
        parse.unpack(frame(0xC2, 0x88, 0x13, 0xF5, 0x09, 0x01, 0x00, 0xA0, 0x86, 0x7D, 0, 0x1E, 0, 0, 10))
        assertEquals(listOf(5000, 2549, 100000, 125, 30, 10),
            values(BTType.Vlt, BTType.Speed, BTType.MileageTotal, BTType.WorkingCurrent, BTType.SysTemp, BTType.WhellSize))
        assertEquals(1, updates)
    }

    @Test
    fun c5KeepsTheFirstCloseTime() {
        // Current mileage 0x01,0x00,0x10,0x27 gives 65536 + 0x2710 = 75536; the malfunction bytes
        // 0x01,0x02 read as 0x0201.
        parse.unpack(frame(0xC5, 0x01, 0x00, 0x10, 0x27, 2, 4, 80, 3, 0x01, 0x02, 30, 5, 6, 1))
        assertEquals(listOf(75536, 2, 4, 80, 3, 0x0201, 30, 5, 6, 1, 1),
            values(BTType.MileageCurrent, BTType.GearSpeed, BTType.Gear, BTType.CellPer, BTType.MaxSpeed,
                BTType.Malfunction, BTType.CloseTime, BTType.MaxGears, BTType.Strength, BTType.Sensitivity, BTType.Cruise))
        parse.put(BTType.CloseTime, 15)
        parse.unpack(frame(0xC5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45))
        // A CloseTime already set stays at 15 when a frame carries 45; only after clear does 45
        // get in.
        assertEquals(15, parse.getValue(BTType.CloseTime))
        parse.clear()
        parse.unpack(frame(0xC5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45))
        assertEquals(45, parse.getValue(BTType.CloseTime))
    }

    @Test
    fun c9CarriesModeLightUnitColoursCruiseAndShutdown() {
        parse.unpack(frame(0xC9, 3, 0, 1, 0, 1, 0, 0, 10, 20, 30, 1, 80, 2, 1))
        assertEquals(listOf(3, 1, 1, 10, 20, 30, 1, 80, 2, 1),
            values(BTType.Mode, BTType.LightState, BTType.Unit, BTType.ColorLightR, BTType.ColorLightG, BTType.ColorLightB,
                BTType.CruiseState, BTType.LightLumince, BTType.LightModel, BTType.Shutdown))
    }

    @Test
    fun shortFramesAreDroppedAndUnknownTypesOnlyAnnounced() {
        // A 19-byte frame is dropped before decoding: no update, and Mode stays unset.
        parse.unpack(frame(0xC9, 3).copyOf(19))
        assertEquals(0, updates)
        assertEquals(-1, parse.getValue(BTType.Mode, -1))
        // Type 0xC1 still triggers one listener update but sets no value.
        parse.unpack(frame(0xC1, 3))
        assertEquals(1, updates)
        assertEquals(-1, parse.getValue(BTType.Mode, -1))
    }
}
