/*
 * Drives the settings screen under Robolectric against a linked scooter. Each test starts from
 * cleared preferences and the MainActivity and BluetoothGatt pair from Scooter.connectedMain. It
 * opens SettingActivity by tapping the dashboard's settings icon and building the intent that tap
 * recorded. Taps on the screen are checked against the packet expected on the GATT and against the
 * value the parser reached through BTPackage.btParse then holds. Repaints are checked two ways:
 * frames notified through the GATT, and values put into that parser and broadcast with
 * BTCallbackManager.onUpdateInfo. The order matters: preferences are cleared before linking, and
 * cached values must be notified before the screen opens when a test checks its first paint.
 */
package com.wx.bluetooth

import android.bluetooth.BluetoothGatt
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.wx.bluetooth.Scooter.app
import com.wx.bluetooth.Scooter.awaitWrite
import com.wx.bluetooth.Scooter.c9
import com.wx.bluetooth.Scooter.click
import com.wx.bluetooth.Scooter.connectedMain
import com.wx.bluetooth.Scooter.frame
import com.wx.bluetooth.Scooter.notify
import com.wx.bluetooth.Scooter.packet
import com.wx.bluetooth.oto.activity.MainActivity
import com.wx.bluetooth.oto.activity.SettingActivity
import com.wx.bluetooth.oto.dialog.BTCloseTimeDialog
import com.wx.bluetooth.oto.dialog.BTCustomDialog
import com.wx.bluetooth.parse.BTPackage
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Job 8: the settings screen, opened from the dashboard of a linked scooter. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {
    /**
     * Dashboard controller from connectedMain, kept so close can destroy it and so tests can tap
     * the dashboard's own buttons.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var gatt: BluetoothGatt

    @Before
    fun link() {
        // Cleared before linking so values stored by an earlier test do not shape the defaults
        // this test sees.
        SPUtils.getInstance().clear()
        connectedMain().let { main = it.first; gatt = it.second }
    }

    @After
    fun close() {
        main.destroy()
    }

    /**
     * Under Robolectric the tap only records the started intent, so the activity is built from
     * that intent and run through setup to reach the resumed state.
     */
    private fun open(): SettingActivity {
        click(main.get().findViewById(R.id.iv_main_setting))
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    /**
     * Reads isSelected, the state the assertions use to tell which option the screen marks.
     */
    private fun SettingActivity.selected(id: Int) = findViewById<View>(id).isSelected

    /**
     * Reads the shared parser's current value for a type, passing -9 as getValue's second
     * argument.
     */
    private fun value(type: BTType) = BTPackage.btParse!!.get()!!.getValue(type, -9)

    @Test
    fun eachSettingSendsItsCommand() {
        val setting = open()
        // Each tap is followed by its expected packet on the GATT before the parser value is
        // checked, so the three switches are exercised one after another.
        click(setting.findViewById(R.id.ll_switch_mph))
        awaitWrite(gatt, packet(6, 1))
        assertEquals(1, value(BTType.Unit))
        click(setting.findViewById(R.id.tv_switch_open))
        awaitWrite(gatt, packet(5, 1))
        assertEquals(1, value(BTType.LockScreen))
        click(setting.findViewById(R.id.tv_cruise_open))
        awaitWrite(gatt, packet(4, 1))
        assertEquals(1, value(BTType.CruiseState))

        click(setting.findViewById(R.id.ll_set_shout))
        // The close-time dialog opens with 5 MIN highlighted here, and clicking item position 2
        // moves the single highlight to 15 MIN.
        val time = ShadowDialog.getLatestDialog() as BTCloseTimeDialog
        assertEquals(listOf("5 MIN"), Scooter.highlighted(time))
        time.findViewById<ListView>(R.id.lv_dialog_content).performItemClick(null, 2, 2)
        assertEquals(listOf("15 MIN"), Scooter.highlighted(time))
        // Confirming sends the chosen minutes, 15, as the packet value, then the label and the
        // parser's CloseTime both show 15.
        click(time, R.id.tv_dialog_sure)
        awaitWrite(gatt, packet(12, 15))
        assertEquals("15 MIN", setting.findViewById<TextView>(R.id.tv_setting_time).text.toString())
        assertEquals(15, value(BTType.CloseTime))

        // Reset is tried twice: cancel must leave the screen open, and only the confirmed dialog
        // sends the reset packet and finishes the activity.
        click(setting.findViewById(R.id.ll_setting_reset))
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_cancel)
        assertFalse(setting.isFinishing)
        click(setting.findViewById(R.id.ll_setting_reset))
        val confirm = ShadowDialog.getLatestDialog() as BTCustomDialog
        assertTrue(confirm.isShowing)
        click(confirm, R.id.tv_dialog_sure)
        awaitWrite(gatt, packet(24, 1))
        assertTrue(setting.isFinishing)
    }

    @Test
    fun paintsFromCachedDataAndEveryUpdateAndBackCloses() {
        // Both frames arrive before open, so the first paint of the screen must come from cached
        // parser data, not from a later update.
        notify(gatt, c9(unit = 1))
        // C5 with CloseTime 20 at payload byte 10
        notify(gatt, frame(0xC5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20))
        val setting = open()
        // Unit 1 leaves the kmh row selected and unit 0 the mph row, so selection marks the row a
        // tap would switch to, as in the default case where km is in use and mph is marked.
        assertTrue(setting.selected(R.id.ll_switch_kmh))
        assertFalse(setting.selected(R.id.ll_switch_mph))
        assertEquals("20 MIN", setting.findViewById<TextView>(R.id.tv_setting_time).text.toString())
        // A later notify repaints the already open screen without reopening it.
        notify(gatt, c9(unit = 0))
        assertTrue(setting.selected(R.id.ll_switch_mph))
        // The top-left icon acts as back and finishes the screen.
        click(setting.findViewById(R.id.iv_top_left))
        assertTrue(setting.isFinishing)
    }

    @Test
    fun missingValuesShowTheirDefaults() {
        val setting = open()
        // Nothing reported: unit as km (mph marked), cruise and lock off, 10 minutes
        assertTrue(setting.selected(R.id.ll_switch_mph))
        // With nothing reported, cruise and lock are off, and that state selects their open
        // buttons, the ones whose taps send 1 in the first test.
        assertTrue(setting.selected(R.id.tv_cruise_open))
        assertTrue(setting.selected(R.id.tv_switch_open))
        assertEquals("10 MIN", setting.findViewById<TextView>(R.id.tv_setting_time).text.toString())
        // Values are put straight into the shared parser and broadcast, skipping the GATT, to
        // reach a LockScreen of -1.
        val parse = BTPackage.btParse!!.get()!!
        parse.put(BTType.LockScreen, -1)
        parse.put(BTType.CruiseState, 1)
        BTCallbackManager.onUpdateInfo(parse)
        assertTrue("an explicit -1 counts as locked", setting.selected(R.id.tv_switch_close))
        assertTrue(setting.selected(R.id.tv_cruise_close))
    }

    @Test
    fun lockedScreenBlocksTheDashboardButtons() {
        val setting = open()
        // Locking from the settings screen sends packet(5, 1), after which the dashboard
        // underneath refuses the light button with a toast.
        click(setting.findViewById(R.id.tv_switch_open))
        awaitWrite(gatt, packet(5, 1))
        click(main.get().findViewById(R.id.btn_light))
        assertEquals("The scooter's screen is locked", Scooter.toast())
        // The pause gives any write from the light tap time to land, so the last written bytes
        // still being the lock packet shows the tap sent nothing.
        Thread.sleep(300)
        assertArrayEquals("nothing sent", packet(5, 1), shadowOf(gatt).latestWrittenBytes)
        // While locked, the settings icon still starts SettingActivity, so the lock can be
        // switched off again.
        click(main.get().findViewById(R.id.iv_main_setting))
        assertEquals("settings stay open to unlock", SettingActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
    }
}
