/*
 * Checks the shared helpers under Robolectric: reflective proxies, Validate's formatted failure,
 * little-endian payload reads, the ordered queue consumer, status bar colouring, and
 * GWBaseActivity's permission and location flow. Each test builds its own objects, so the tests
 * share no state beyond the main looper and Robolectric's shadows. Host and Probe are small
 * doubles. They record which thread ran a call or which permission callback fired, and the
 * assertions read those records in order.
 */
package com.wx.bluetooth

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.wx.ble.library.utils.hook.utils.Validate
import com.wx.ble.library.utils.proxy.ProxyInterceptor
import com.wx.ble.library.utils.proxy.ProxyUtils
import com.wx.bluetooth.Scooter.idle
import com.wx.bluetooth.oto.activity.StartActivity
import com.wx.utils.BTLinkPayload
import com.wx.utils.ByteUtils
import com.wx.utils.QueueThread
import com.wx.utils.StatusBarUtil
import com.wx.utils.base.GWBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Job 16: the utilities the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * Interface to proxy, with a nullable return so a proxy can answer null when a call is stopped
     * or deferred.
     */
    interface Greeter {
        fun greet(name: String): String?
    }

    /**
     * Records the thread of every greet call, so tests can tell whether the proxy forwarded a call
     * and on which thread.
     */
    class Host : Greeter {
        val threads = mutableListOf<Thread>()
        override fun greet(name: String): String {
            threads += Thread.currentThread()
            return "hi $name"
        }
    }

    @Test
    fun proxiesForwardInterceptHoldWeaklyAndDispatchToTheUiThread() {
        val host = Host()
        // With no interceptor, the proxy forwards straight to the host on the calling thread.
        assertEquals("hi a", ProxyUtils.getProxy<Greeter>(host, Greeter::class.java, null).greet("a"))
        // An interceptor returning true for greet stops the call: the proxy returns null, the host
        // never runs, and the thread list stays at one.
        val stop = ProxyInterceptor { _, method, _ -> method.name == "greet" }
        assertNull(ProxyUtils.getProxy<Greeter>(host, Greeter::class.java, stop).greet("b"))
        assertEquals(1, host.threads.size)

        // The UI proxy posts the call to the main looper instead of running it. A call from a
        // worker thread returns null at once, and the host only runs after idle, on the main
        // looper thread.
        val ui = ProxyUtils.getUIProxy<Greeter>(host, Greeter::class.java)
        thread { assertNull(ui.greet("c")) }.join()
        assertEquals(1, host.threads.size)
        idle()
        assertEquals(Looper.getMainLooper().thread, host.threads.last())

        var gone: Host? = Host()
        // This overload, with true and false added, holds the host weakly, as the null result
        // after collection shows.
        val weak = ProxyUtils.getProxy<Greeter>(gone!!, Greeter::class.java, null, true, false)
        val reference = WeakReference(gone)
        gone = null
        // Asks for up to 100 collections until the WeakReference clears, since System.gc is only a
        // request.
        repeat(100) { if (reference.get() != null) System.gc() }
        assertNull(weak.greet("d"))
    }

    @Test
    fun validateThrowsTheFormattedMessage() {
        // A true condition returns quietly. A false one throws IllegalArgumentException whose
        // message is the template formatted with its arguments, here bad 3.
        Validate.isTrue(true, "never %d", 1)
        val error = runCatching { Validate.isTrue(false, "bad %d", 3) }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals("bad 3", error!!.message)
    }

    @Test
    fun payloadsReadLittleEndianAndKeepTheirSign() {
        // Bytes 0-1 read as 0x1234 little-endian and bytes 2-5 are all 0xFF. Bytes 6-9 are 00 00
        // 80 3F, the float 1.0 in little-endian IEEE 754. Bytes 10-17 are seven zeros and a 1,
        // which is 1 as a big-endian long.
        val bytes = byteArrayOf(0x34, 0x12, -1, -1, -1, -1, 0, 0, -128, 0x3F, 0, 0, 0, 0, 0, 0, 0, 1)
        val payload = BTLinkPayload(bytes)
        // Each read advances index by its width, so the second short starts at byte 2; index is
        // reset before each wider read of the same bytes.
        assertEquals(0x1234.toShort(), payload.short)
        assertEquals((-1).toShort(), payload.short)
        payload.index = 2
        // The same 0xFF bytes read as 65535 and 4294967295 unsigned but as -1 signed, so the
        // unsigned getters widen to Int and Long instead of keeping the sign.
        assertEquals(65535, payload.unsignedShort)
        payload.index = 2
        assertEquals(4294967295L, payload.unsignedInt)
        payload.index = 2
        assertEquals(-1, payload.int)
        payload.index = 2
        // The byte read moves index to 3, so unsignedByte takes byte 3, also 0xFF, as 255.
        assertEquals((-1).toByte(), payload.byte)
        assertEquals(255.toShort(), payload.unsignedByte)
        // From index 6 the float takes bytes 6-9, leaving index at 10 for longReverse to read
        // bytes 10-17.
        payload.index = 6
        assertEquals(1.0f, payload.float)
        assertEquals("big-endian", 1L, payload.longReverse)

        // ByteUtils reads at an explicit offset in the same little-endian order, and its signed
        // getters return -1 for 0xFF bytes.
        assertEquals(0x1234, ByteUtils.getUnsignedShort(bytes, 0))
        assertEquals(65535, ByteUtils.getUnsignedShort(bytes, 2))
        assertEquals(-1, ByteUtils.getShort(bytes, 2))
        assertEquals(-1, ByteUtils.getByte(bytes, 2))
        assertEquals(255, ByteUtils.getUnsignedByte(bytes, 2))
    }

    @Test
    fun queueThreadHandsOnItemsInOrderAndSkipsNullAndAFailedItem() {
        val seen = LinkedBlockingQueue<String>()
        // The consumer throws on x through check, so the test shows a failing item is dropped and
        // later items still arrive.
        val queue = QueueThread<String> { check(it != "x"); seen.put(it) }
        queue.start()
        // Items go in as x, a, null, b, and only a and b must come out, in that order, each within
        // two seconds.
        listOf("x", "a", null, "b").forEach { queue.put(it) }
        assertEquals("a", seen.poll(2, TimeUnit.SECONDS))
        assertEquals("b", seen.poll(2, TimeUnit.SECONDS))
        queue.interrupt()
    }

    @Test
    fun statusBarTakesTheColourAndMatchingIcons() {
        // A real activity window is used, because setStatusBar writes the window's status bar
        // colour and its decor view's system UI flags.
        val window = Robolectric.buildActivity(StartActivity::class.java).setup().get().window
        // White brings the light-status-bar flag, while the dark colour 17, 26, 45 clears the
        // flags to SYSTEM_UI_FLAG_VISIBLE, which is 0.
        StatusBarUtil.setStatusBar(window, Color.WHITE)
        assertEquals(Color.WHITE, window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.decorView.systemUiVisibility)
        StatusBarUtil.setStatusBar(window, Color.argb(255, 17, 26, 45))
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.decorView.systemUiVisibility)
    }

    /**
     * GWBaseActivity with layout id 0 and empty hooks. It logs which permission callback fired and
     * exposes the protected location check.
     */
    class Probe : GWBaseActivity() {
        val events = mutableListOf<String>()
        override fun bindLayout() = 0
        override fun initData(savedInstanceState: Bundle?) {}
        override fun updateView() {}
        override fun onDeBounceClick(view: View) {}
        override fun onRequestPermissionsError() { events += "error" }
        override fun onRequestPermissionsSuccess() { events += "success" }
        override fun onRequestGpsPermissionsSuccess() { events += "gps" }
        fun checkLocation() = checkPerissionLocation()
    }

    @Test
    fun baseActivityAsksForMissingPermissionsAndLocation() {
        val probe = Robolectric.buildActivity(Probe::class.java).setup().get()
        // Without granted permissions, hasBluetoothPermission returns false and also requests
        // them, so the shadow records BLUETOOTH among the requested permissions.
        assertFalse(probe.hasBluetoothPermission())
        assertTrue(shadowOf(probe).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH))
        // Code 101 with result -1, PERMISSION_DENIED, reaches onRequestPermissionsError. After
        // granting, the same code with 0, PERMISSION_GRANTED, reaches onRequestPermissionsSuccess.
        probe.onRequestPermissionsResult(101, arrayOf(Manifest.permission.BLUETOOTH), intArrayOf(-1))
        Scooter.grantPermissions()
        assertTrue(probe.hasBluetoothPermission())
        probe.onRequestPermissionsResult(101, arrayOf(Manifest.permission.BLUETOOTH), intArrayOf(0))

        val location = shadowOf(probe.getSystemService(LocationManager::class.java))
        // With both GPS and network providers off, checkLocation shows an AlertDialog, and its
        // positive button opens the location source settings for a result.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        probe.checkLocation()
        // Clicks a button of the latest dialog and runs the main looper, so the click's posted
        // work completes.
        fun tap(button: Int) {
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
            idle()
        }
        tap(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(probe).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // GPS is switched on before the result arrives, so the result handler finds location
        // enabled and fires the gps callback.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(probe).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals("back from the settings with GPS on", listOf("error", "success", "gps"), probe.events)
        // With location off again, the negative button finishes the activity.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        probe.checkLocation()
        tap(AlertDialog.BUTTON_NEGATIVE)
        assertTrue("Cancel closes the screen", probe.isFinishing)
        // Network alone being enabled is enough: checkLocation fires the gps callback at once, and
        // no new dialog is needed.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        probe.checkLocation()
        assertEquals(listOf("error", "success", "gps", "gps"), probe.events)
    }
}
