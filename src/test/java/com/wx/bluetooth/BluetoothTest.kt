/*
 * Drives MainActivity, linked through BleSdkManager2 and the bound BleBluetoothService, against
 * shadow GATT links. It covers the search dialog's list and tap-to-connect, reconnect timing for a
 * saved device, dashboard changes from notified frames, the command packets that buttons write,
 * clearing on a drop, and which services count as valid. The main field holds each test's
 * controller, and close destroys it so the next MainActivity starts unbound and unregistered.
 */
package com.wx.bluetooth

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.wx.bluetooth.Scooter.accept
import com.wx.bluetooth.Scooter.awaitWrite
import com.wx.bluetooth.Scooter.c9
import com.wx.bluetooth.Scooter.click
import com.wx.bluetooth.Scooter.connectedMain
import com.wx.bluetooth.Scooter.device
import com.wx.bluetooth.Scooter.frame
import com.wx.bluetooth.Scooter.idle
import com.wx.bluetooth.Scooter.idleFor
import com.wx.bluetooth.Scooter.notify
import com.wx.bluetooth.Scooter.packet
import com.wx.blesdk.BleSdkManager2
import com.wx.bluetooth.oto.activity.MainActivity
import com.wx.bluetooth.oto.dialog.BTSearchDialog
import com.wx.bluetooth.parse.BTPackage
import com.wx.btview.BTBatteryWidget
import com.wx.btview.BTTopTextView
import com.wx.utils.bluetooth.BTType
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Jobs 3 to 6 and 10: the dashboard's link to the scooter through BleSdkManager2 and the service. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun forgetSavedValues() {
        // SPUtils keeps its preferences object across tests
        SPUtils.getInstance().clear()
    }

    @After
    fun close() {
        // Destroying releases the service binding and EventBus registration before the next test
        // builds another MainActivity.
        main?.destroy()
    }

    /**
     * Valid only after a test has set main; otherwise the !! throws.
     */
    private fun <T : View> view(id: Int) = main!!.get().findViewById<T>(id)

    @Test
    fun scanListsNamedDevicesFirstAndTappingOneConnects() {
        main = Scooter.main()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // With the adapter off, the first tap only turns it on and opens no dialog; the second tap
        // opens the search dialog.
        shadowOf(adapter).setEnabled(false)
        click(view(R.id.iv_main_ble))
        assertTrue("adapter off: the tap turns it on", adapter.isEnabled)
        assertNull(ShadowDialog.getLatestDialog())

        click(view(R.id.iv_main_ble))
        val dialog = ShadowDialog.getLatestDialog() as BTSearchDialog
        assertTrue(dialog.isShowing)
        val unnamed = device("00:00:00:00:00:01", null)
        val scooter = device("00:00:00:00:00:02", "Scooter")
        // The dialog scans with the legacy LE API and registers exactly one callback.
        val scan = shadowOf(adapter).singleLeScanCallback
        scan.onLeScan(unnamed, -60, ByteArray(0))
        scan.onLeScan(scooter, -50, ByteArray(0))
        scan.onLeScan(unnamed, -60, ByteArray(0))
        // The unnamed device is reported twice but listed once, and after the named one even
        // though it was found first.
        assertEquals(listOf(scooter, unnamed), (0 until dialog.adapter.count).map { dialog.adapter.getItem(it) })

        // Row 0 is the named scooter; tapping it closes the dialog and starts its connect.
        dialog.findViewById<ListView>(R.id.listView_search).performItemClick(null, 0, 0)
        assertFalse(dialog.isShowing)
        accept(scooter)
        assertEquals("蓝牙链接成功", Scooter.toast())
        // The address saved here is the one the saved-device test uses to reconnect at start.
        assertEquals(scooter.address, SPUtils.getInstance().getString("ble_mac"))
    }

    @Test
    fun closeIconDismissesTheSearchDialogAndTheScanEndsAfter15s() {
        main = Scooter.main()
        click(view(R.id.iv_main_ble))
        val dialog = ShadowDialog.getLatestDialog()
        click(dialog, R.id.iv_closs_search)
        assertFalse(dialog.isShowing)
        // The scan began at the first tap: 1000 ms after that tap, 1000 ms after the close tap and
        // these 13000 ms make 15 s.
        idleFor(13000)
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
    }

    @Test
    fun savedDeviceReconnectsAndDroppedLinkRetriesEveryFiveSeconds() {
        val scooter = device("00:11:22:33:44:66")
        SPUtils.getInstance().put("ble_mac", scooter.address)
        main = Scooter.main()
        assertTrue(shadowOf(scooter).bluetoothGatts.isEmpty())
        idleFor(1000)
        // No connect at once, and one GATT after the first second.
        assertEquals("reconnects after 1 s", 1, shadowOf(scooter).bluetoothGatts.size)
        idleFor(4500)
        // The connect started at 1 s times out by 5.5 s on the clock.
        assertEquals("device connection timed out", Scooter.toast())

        // Notifications are not allowed on this link, so enabling them fails and the notify-fail
        // toast follows within 3.5 s.
        val gatt = accept(scooter, notifying = false)
        idleFor(3500)
        assertEquals("device notify fail", Scooter.toast())

        shadowOf(gatt).notifyDisconnection(scooter.address)
        idle()
        // A drop gives one reconnect at once, then one more every 5 s: 2 GATTs now, 3 after 5 s.
        assertEquals("one reconnect at once", 2, shadowOf(scooter).bluetoothGatts.size)
        idleFor(5000)
        assertEquals("then one every 5 s", 3, shadowOf(scooter).bluetoothGatts.size)
    }

    @Test
    fun notifiedFramesChangeTheDashboard() {
        val (controller, gatt) = connectedMain()
        main = controller
        // Mode 2, light on and shutdown on all show on the dashboard after one frame.
        notify(gatt, c9(mode = 2, light = 1, shutdown = 1))
        assertTrue(view<View>(R.id.tv_mode).isSelected)
        assertEquals(R.drawable.selector_mode_2,
            shadowOf(view<BTTopTextView>(R.id.tv_mode).findViewById<android.widget.ImageView>(R.id.iv_image).drawable).createdFromResId)
        assertTrue(view<View>(R.id.btn_light).isSelected)
        assertEquals("Shutdown ON", view<TextView>(R.id.tv_shutdown).text.toString())

        // C5: CellPer 80 and MaxSpeed 2 at payload bytes 6 and 7
        notify(gatt, frame(0xC5, 0, 0, 0, 0, 0, 0, 80, 2))
        assertEquals("Battery  80%", view<BTBatteryWidget>(R.id.tv_battery).findViewById<TextView>(R.id.tv_value).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.rl_version_2).visibility)
        assertEquals(View.GONE, view<View>(R.id.rl_version_1).visibility)
        // After this frame with MaxSpeed 2, the version-2 panel shows and version 2 is saved.
        assertEquals(2, SPUtils.getInstance().getInt("version"))
    }

    @Test
    fun dashboardButtonsWriteTheirCommandPackets() {
        val (controller, gatt) = connectedMain()
        main = controller
        notify(gatt, c9(mode = 3, light = 1, shutdown = 0))
        click(view(R.id.btn_light))
        // CC, type, data, three zeros, the XOR of the first six bytes, FE
        awaitWrite(gatt, byteArrayOf(0xCC.toByte(), 9, 0, 0, 0, 0, 0xC5.toByte(), 0xFE.toByte()))
        click(view(R.id.tv_mode))
        // With mode 3 showing, the tap sends mode 1, so the mode wraps from 3 to 1.
        awaitWrite(gatt, packet(11, 1))
        click(view(R.id.btn_shutdown))
        // With shutdown off, the tap sends 1.
        awaitWrite(gatt, packet(3, 1))
    }

    @Test
    fun droppedLinkClearsTheValuesAndShowsDisconnected() {
        val (controller, gatt) = connectedMain()
        main = controller
        notify(gatt, c9(mode = 2, light = 1))
        notify(gatt, frame(0xC5, 0, 0, 0, 0, 0, 0, 80, 2))
        // A drop on the linked address; idle lets the disconnect reach the client and the views.
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55")
        idle()
        assertFalse(BTPackage.iBluetoothClient!!.isConnect())
        assertEquals(0, BTPackage.btParse!!.get()!!.getValue(BTType.Mode))
        for (id in listOf(R.id.tv_mode, R.id.tv_battery, R.id.btn_help, R.id.btn_shutdown, R.id.btn_light)) {
            assertFalse(view<View>(id).isSelected)
        }
        // The values are cleared: battery back to 0% and the version-1 panel back in view.
        assertEquals("Battery  0%", view<BTBatteryWidget>(R.id.tv_battery).findViewById<TextView>(R.id.tv_value).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.rl_version_1).visibility)
    }

    @Test
    fun speedLimitAndModeFollowTheirCycles() {
        val (controller, gatt) = connectedMain()
        main = controller
        // C5: GearSpeed at payload byte 4, MaxSpeed at 7
        fun gears(gear: Int, max: Int) = notify(gatt, frame(0xC5, 0, 0, 0, 0, gear, 0, 0, max))
        gears(0, 2)
        click(view(R.id.btn_speed))
        // Each tap sends the next GearSpeed within MaxSpeed: gear 0 of 2 sends 1, gear 2 of 3
        // wraps to 0, and gear 1 of 3 sends 2.
        awaitWrite(gatt, packet(2, 1))
        gears(2, 3)
        click(view(R.id.btn_speed))
        awaitWrite(gatt, packet(2, 0))
        gears(1, 3)
        click(view(R.id.btn_speed))
        awaitWrite(gatt, packet(2, 2))
        notify(gatt, c9(mode = 1))
        click(view(R.id.tv_mode))
        // With mode 1 showing, the tap sends mode 2.
        awaitWrite(gatt, packet(11, 2))
        gears(0, 1)
        click(view(R.id.btn_speed))
        // Gives the write thread time; the last write is still the mode packet, so nothing was
        // sent.
        Thread.sleep(300)
        assertArrayEquals("MaxSpeed 1 sends nothing", packet(11, 2), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun onlyAConfiguredServiceWithBothCharacteristicsLinks() {
        main = Scooter.main()
        val stranger = device("00:00:00:00:00:03")
        BTPackage.iBluetoothClient!!.connectDevice(stranger)
        // Service ab00 with ab03 in place of the notify characteristic ab02 fails the check, and
        // no reconnect follows within 5 s.
        accept(stranger, Scooter.service(UUID.fromString("0000ab00-0000-1000-8000-00805f9b34fb"),
            notify = UUID.fromString("0000ab03-0000-1000-8000-00805f9b34fb")))
        assertFalse(BleSdkManager2.getInstance().checkValid())
        idleFor(5000)
        assertEquals("no reconnect", 1, shadowOf(stranger).bluetoothGatts.size)

        val second = device("00:00:00:00:00:04")
        BTPackage.iBluetoothClient!!.connectDevice(second)
        // A different UUID set with both characteristics present passes the check.
        accept(second, Scooter.service(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")))
        assertTrue(BleSdkManager2.getInstance().checkValid())
    }
}
