/*
 * Robolectric tests of the app's start and its screens. They check the objects that application
 * creation sets up, the delay before MainActivity opens, and the dashboard's version panels for a
 * saved version. They also check that MainActivity binds BleSdkManager2's connection and registers
 * it on EventBus, and releases both on destroy. The help screen's manual file, chosen by locale,
 * and the details screen are covered too. Every test starts with saved preferences cleared.
 */
package com.wx.bluetooth

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.sunontalent.sunmobile.pdfviewer.PDFView
import com.wx.blesdk.BleSdkManager
import com.wx.blesdk.BleSdkManager2
import com.wx.bluetooth.Scooter.app
import com.wx.bluetooth.Scooter.click
import com.wx.bluetooth.Scooter.idleFor
import com.wx.bluetooth.oto.activity.DetailActivity
import com.wx.bluetooth.oto.activity.MainActivity
import com.wx.bluetooth.oto.activity.StartActivity
import com.wx.bluetooth.oto.activity.WatchResPdfActivity
import com.wx.bluetooth.parse.BTPackage
import com.wx.btview.BTSpeedLimitWidget
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

/** Jobs 1, 2, 7, 9 and the closing half of 10: the app's start and its screens. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun forgetSavedValues() {
        // Cleared so a version or MAC saved by an earlier test cannot change what the screens
        // show.
        SPUtils.getInstance().clear()
    }

    @Test
    fun launchSetsUpTheAppAndHandsOverToMainAfterOneSecond() {
        // These are set while the application is created, which Robolectric does before each test.
        assertNotNull(BTPackage.btParse!!.get())
        assertNotNull(BTPackage.iBluetoothClient)
        assertNotNull(BleSdkManager.getInstance())
        assertNotNull(BleSdkManager2.getInstance())
        assertEquals("fonts/RenaultLife-Bold.ttf", CalligraphyConfig.get().fontPath)

        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Nothing has started at 500 ms but MainActivity has at 1000 ms, so the hand-off delay is
        // over 500 ms and at most one second.
        idleFor(500)
        assertNull(shadowOf(app).peekNextStartedActivity())
        idleFor(500)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
    }

    @Test
    fun dashboardShowsTheSavedVersionPanelAndClosesWhatItOpened() {
        // Saved before MainActivity is built, so setup reads version 2: the version-2 panel shows
        // and both version-1 views are gone.
        SPUtils.getInstance().put("version", 2)
        val main = Scooter.main()
        val activity = main.get()
        assertTrue(activity.findViewById<View>(R.id.btn_speed) is BTSpeedLimitWidget)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_speed).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_version_2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_version_1).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.c_version_1).visibility)
        // The same connection object must appear in both the bound and the unbound list, which
        // shows that destroy releases what setup bound.
        val connection = BleSdkManager2.getInstance().connection
        assertTrue(shadowOf(app).boundServiceConnections.contains(connection))
        assertTrue(EventBus.getDefault().isRegistered(BleSdkManager2.getInstance()))

        main.destroy()
        assertTrue(shadowOf(app).unboundServiceConnections.contains(connection))
        assertFalse(EventBus.getDefault().isRegistered(BleSdkManager2.getInstance()))
    }

    private fun openHelp(): WatchResPdfActivity {
        val main = Scooter.main()
        click(main.get().findViewById(R.id.btn_help))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WatchResPdfActivity::class.java.name, intent.component!!.className)
        // Built from the started intent, so the help screen gets the extras that MainActivity put
        // there.
        return Robolectric.buildActivity(WatchResPdfActivity::class.java, intent).setup().get()
    }

    @Test
    fun helpShowsTheEnglishManualAndBackCloses() {
        val help = openHelp()
        assertEquals("Help", help.findViewById<TextView>(R.id.iv_top_center).text.toString())
        // The view's text gives the file name and then the page position; the default locale picks
        // the EN file.
        assertEquals("manual_APP_EN_new.pdf\n1 / 1", help.findViewById<PDFView>(R.id.pdfView).text.toString())
        click(help.findViewById(R.id.iv_top_left))
        assertTrue(help.isFinishing)
    }

    @Test
    @Config(qualifiers = "pl")
    fun helpShowsThePolishManualForPolish() {
        assertEquals("manual_APP_PL_new.pdf\n1 / 1", openHelp().findViewById<PDFView>(R.id.pdfView).text.toString())
    }

    @Test
    fun detailsShowTheVersionNameAndBackCloses() {
        // Built with no intent; the screen needs no extras to show its title and version.
        val detail = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        assertEquals("详细信息", detail.findViewById<TextView>(R.id.iv_top_center).text.toString())
        assertEquals("版本号：1.0", detail.findViewById<TextView>(R.id.tv_version).text.toString())
        click(detail.findViewById(R.id.iv_top_left))
        assertTrue(detail.isFinishing)
    }
}
