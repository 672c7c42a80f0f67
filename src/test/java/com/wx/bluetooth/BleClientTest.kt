/*
 * Tests KitBluetoothClient and BleSdkManager against Robolectric's shadow adapter, LE scanner and
 * GATT. Scan results are fed in by calling the registered scan callbacks by hand. Connects are
 * answered through Scooter.accept, and time moves only when the main looper is idled. The tests
 * check how long a scan stays registered, which service counts as a link, how notifications are
 * parsed, the write path, and the three-second watchdog on silence. They also check that a device
 * found again is not reported twice.
 */
package com.wx.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.wx.blesdk.BleSdkManager
import com.wx.bluetooth.Scooter.accept
import com.wx.bluetooth.Scooter.awaitWrite
import com.wx.bluetooth.Scooter.c9
import com.wx.bluetooth.Scooter.device
import com.wx.bluetooth.Scooter.idle
import com.wx.bluetooth.Scooter.idleFor
import com.wx.bluetooth.Scooter.notify
import com.wx.bluetooth.Scooter.packet
import com.wx.ble.library.search.SearchResult
import com.wx.bluetooth.parse.BTOTOParseImpl
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.KitBluetoothClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Jobs 14 and 15: KitBluetoothClient, and BleSdkManager with its connection and scan managers. */
@RunWith(RobolectricTestRunner::class)
class BleClientTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val parse = BTOTOParseImpl()

    @Before
    fun enable() {
        // Each test starts with the adapter on, so scans and connects are not refused.
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * A result with RSSI -40 and no scan record; only the device matters here.
     */
    private fun found(device: BluetoothDevice) = ScanResult(device, null, -40, 0)

    private fun scanCallbacks() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    @Test
    fun kitClientScansInThreeRoundsAndReportsFoundDevices() {
        val client = KitBluetoothClient(Scooter.app, parse)
        val found = mutableListOf<SearchResult>()
        client.startScanDevices { found += it }
        // A collection runs before the result arrives, so the report below shows the
        // found-callback is still reachable after GC.
        System.gc()
        val scooter = device("00:11:22:33:44:77")
        scanCallbacks().single().onScanResult(1, found(scooter))
        assertEquals(scooter, found.single().device)
        // Still registered at 10 s and gone by 15 s: the scan stops between the two.
        idleFor(10000)
        assertEquals(1, scanCallbacks().size)
        idleFor(5000)
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun kitClientLinksOnlyTheScooterServiceThenParsesNotesAndWrites() {
        val client = KitBluetoothClient(Scooter.app, parse)
        val answers = mutableListOf<Boolean>()
        val other = device("00:11:22:33:44:88")
        client.connectDevice(other.address) { answers += it }
        // This device offers only a different service UUID, so its connect answers false.
        accept(other, Scooter.service(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")))
        val scooter = device("00:11:22:33:44:77")
        // The write is made from inside the success callback, and the check below shows it reached
        // the GATT.
        client.connectDevice(scooter.address) { answers += it; if (it) client.write(packet(5, 1)) }
        val gatt = accept(scooter)
        assertEquals(listOf(false, true), answers)
        assertArrayEquals("sent from the success callback", packet(5, 1), shadowOf(gatt).latestWrittenBytes)

        val states = mutableListOf<Boolean>()
        // Set after the link is up, so only states driven by later notifications or silence are
        // recorded.
        client.connectCallback = { states += it }
        notify(gatt, c9(mode = 2))
        assertEquals(2, parse.getValue(BTType.Mode))
        assertEquals(listOf(true), states)
        client.put(packet(9, 1))
        // put only queues the packet; another thread writes it, so the check polls.
        awaitWrite(gatt, packet(9, 1))
        // With no notification for 3 s the state flips to false.
        idleFor(3000)
        assertEquals("3 s without data", listOf(true, false), states)
    }

    @Test
    fun sdkManagerConnectsByAddressNotifiesWritesAndTakesSilenceForADrop() {
        val manager = BleSdkManager.getInstance()
        val events = mutableListOf<String>()
        manager.setSdkManagerCallback(object : BleSdkManager.SdkManagerCallback {
            override fun onSuccess(type: Int) { events += "success $type" }
            override fun onFailure() { events += "failure" }
            override fun onResult(recevieData: ByteArray) { events += "data ${recevieData.size}" }
        })
        val scooter = device("00:11:22:33:44:99")
        assertFalse("false once a gatt is held", manager.connect(scooter.address))
        val gatt = accept(scooter)
        assertEquals(listOf("success 1"), events)
        assertTrue(manager.isConnected)
        assertEquals(scooter.address, manager.address)
        notify(gatt, c9())
        assertTrue(manager.write(packet(9, 1)))
        assertArrayEquals(packet(9, 1), shadowOf(gatt).latestWrittenBytes)
        // The watchdog fires exactly 3000 ms after the last data: at 2999 ms only the success and
        // the 20-byte frame are logged, and at 3000 ms the failure follows.
        idleFor(2999)
        assertEquals(listOf("success 1", "data 20"), events)
        idleFor(1)
        assertEquals("failure", events.last())
        notify(gatt, c9())
        shadowOf(gatt).notifyDisconnection(scooter.address)
        idleFor(3000)
        // Two failures in all, one of them from before the drop, so at most one comes after it
        // even with another 3 s of silence.
        assertEquals("a drop stops the watchdog", 2, events.count { it == "failure" })
        assertFalse(manager.connect(scooter.address))
        assertFalse("a pending connect has no service yet", manager.write(packet(9, 1)))
        accept(scooter)

        // After disconnect the address is empty and writes fail, while a string that is no MAC
        // makes connect return true.
        manager.disconnect()
        assertEquals("", manager.address)
        assertFalse(manager.write(packet(9, 1)))
        assertTrue(manager.connect("not a mac"))
    }

    @Test
    fun sdkScanRunsFourRoundsOfFifteenSecondsWithoutRepeats() {
        // Device a is reported twice in the first round and again in a later one, but it is kept
        // once, so repeats are filtered across rounds. The clock reaches 30000 + 29999 = 59999 ms
        // with one scanner still registered and 60000 ms with none: four rounds of 15 s.
        val scan = BleSdkManager.getInstance().bleScanManager
        val found = mutableListOf<BluetoothDevice>()
        scan.setScanManagerCallback { found += it }
        scan.startScan()
        val a = device("00:00:00:00:00:0A")
        val b = device("00:00:00:00:00:0B")
        scanCallbacks().single().onScanResult(1, found(a))
        scanCallbacks().single().onScanResult(1, found(a))
        idleFor(30000)
        scanCallbacks().single().onScanResult(1, found(b))
        scanCallbacks().single().onScanResult(1, found(a))
        idle()
        assertEquals(listOf(a, b), found)
        idleFor(29999)
        assertEquals(1, scanCallbacks().size)
        idleFor(1)
        assertTrue(scanCallbacks().isEmpty())
    }
}
