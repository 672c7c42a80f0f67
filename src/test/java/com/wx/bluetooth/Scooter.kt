package com.wx.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.app.Dialog
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.wx.blesdk.BleConstance
import com.wx.blesdk.service.BleBluetoothService
import com.wx.bluetooth.oto.activity.MainActivity
import com.wx.utils.manager.BTCallbackManager
import org.junit.Assert.assertArrayEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/**
 * The host's part for the tests: Android's grants and service binding, and the scooter, played
 * through the shadows' GATT callbacks.
 */
object Scooter {
    val SERVICE: UUID = UUID.fromString("0000ab00-0000-1000-8000-00805f9b34fb")
    val WRITE: UUID = UUID.fromString("0000ab01-0000-1000-8000-00805f9b34fb")
    val NOTIFY: UUID = UUID.fromString("0000ab02-0000-1000-8000-00805f9b34fb")

    val app get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A tap, then the second that the app's global click debouncing waits before the next. */
    fun click(view: View) {
        view.performClick()
        idleFor(1000)
    }

    /** A tap on a dialog's button, once the dialog is laid out as the rider sees it. */
    fun click(dialog: Dialog, id: Int) {
        idle()
        click(dialog.findViewById<View>(id))
    }

    /** The rows that a time dialog's list shows highlighted, read from its laid-out rows. */
    fun highlighted(dialog: Dialog): List<String> {
        idle()
        val list = dialog.findViewById<ListView>(R.id.lv_dialog_content)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_item) }
            .filter { it.isSelected }.map { it.text.toString() }
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /** Binding BleBluetoothService yields the real service's binder. */
    fun bindService() {
        val service = Robolectric.setupService(BleBluetoothService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BleBluetoothService::class.java), service.onBind(null)
        )
    }

    /** The text of the latest toast; ToastUtils shows it in a view of its own. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).firstOrNull() }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** MainActivity as the app opens it, with the permissions granted, the adapter on and the service bound. */
    fun main(): ActivityController<MainActivity> {
        // A new process starts without the last test's data, which the object BTCallbackManager keeps.
        BTCallbackManager.onBluetoothDisconnect()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        grantPermissions()
        bindService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun device(mac: String, name: String? = "Scooter"): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    fun service(uuid: UUID = SERVICE, write: UUID = WRITE, notify: UUID = NOTIFY) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
            addCharacteristic(BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ).apply {
                addDescriptor(BluetoothGattDescriptor(BleConstance.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }

    /** Answers the app's latest connect to the device: the link comes up and offers the services. */
    fun accept(device: BluetoothDevice, service: BluetoothGattService = service(), notifying: Boolean = true): BluetoothGatt {
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        if (notifying) service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        shadowOf(gatt).notifyConnection(device.address)
        idle()
        return gatt
    }

    /** MainActivity linked to a scooter the way the rider links it: found in the search dialog and tapped. */
    fun connectedMain(): Pair<ActivityController<MainActivity>, BluetoothGatt> {
        val main = main()
        val device = device("00:11:22:33:44:55")
        click(main.get().findViewById(R.id.iv_main_ble))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).singleLeScanCallback.onLeScan(device, -50, ByteArray(0))
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView_search).performItemClick(null, 0, 0)
        return main to accept(device)
    }

    /** The scooter notifies a frame on the notify characteristic. */
    fun notify(gatt: BluetoothGatt, frame: ByteArray) {
        val characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY)
        characteristic.value = frame
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idle()
    }

    /** A 20-byte frame: the 14 payload bytes at 2..15, the type four bytes from the end. */
    fun frame(type: Int, vararg payload: Int) = ByteArray(20).also { frame ->
        payload.forEachIndexed { i, value -> frame[2 + i] = value.toByte() }
        frame[16] = type.toByte()
    }

    /** C9 with mode, light, unit and shutdown. */
    fun c9(mode: Int = 1, light: Int = 0, unit: Int = 0, shutdown: Int = 0) =
        frame(0xC9, mode, 0, light, 0, unit, 0, 0, 0, 0, 0, 0, 0, 0, shutdown)

    fun packet(type: Int, data: Int) = byteArrayOf(0xCC.toByte(), type.toByte(), data.toByte(), 0, 0, 0,
        (0xCC xor type xor data).toByte(), 0xFE.toByte())

    /** Waits for the queue thread to write the packet to the write characteristic. */
    fun awaitWrite(gatt: BluetoothGatt, expected: ByteArray) {
        val until = System.currentTimeMillis() + 3000
        while (!shadowOf(gatt).latestWrittenBytes.contentEquals(expected) && System.currentTimeMillis() < until) {
            Thread.sleep(10)
        }
        assertArrayEquals(expected, shadowOf(gatt).latestWrittenBytes)
    }
}
