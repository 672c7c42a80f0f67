/*
 * Exercises dashboard widgets, the time dialog and the diagnostics adapter against one
 * BTOTOParseImpl owned by the test. Widgets are attached to a container inside a plain activity.
 * update then puts values into the parser and broadcasts it through
 * BTCallbackManager.onUpdateInfo, and the assertions read what each widget shows after that
 * broadcast. BTCallbackManager.onBluetoothDisconnect is called before each test builds its
 * activity. The adapter is fed the parser directly, and the dialog is driven by clicks.
 */
package com.wx.bluetooth

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.wx.bluetooth.Scooter.click
import com.wx.bluetooth.oto.adp.DiagnosticsAdapter
import com.wx.bluetooth.oto.dialog.BTTimeDialog
import com.wx.bluetooth.parse.BTOTOParseImpl
import com.wx.btview.BTBatteryWidget
import com.wx.btview.BTLightWidget
import com.wx.btview.BTMeterWidget
import com.wx.btview.BTModeWidget
import com.wx.btview.BTOdoWidget
import com.wx.btview.BTSpeedLimitWidget
import com.wx.btview.BTTopTextView
import com.wx.btview.BTTripWidget
import com.wx.btview.BTUseTimeWidget
import com.wx.btview.BTVltWidget
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11 to 13: the dashboard widgets on data, the time dialog and the diagnostics list. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A fresh parser per test. Values put into it stay across update calls within the test, so
     * setting Unit later still keeps the earlier Speed.
     */
    private val parse = BTOTOParseImpl()
    private lateinit var activity: Activity
    private lateinit var container: LinearLayout

    @Before
    fun open() {
        BTCallbackManager.onBluetoothDisconnect()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = LinearLayout(activity)
        activity.setContentView(container)
    }

    /** Attached, so the widget inflates its layout and registers itself. */
    private fun <T : View> show(widget: T): T = widget.also { container.addView(it) }

    /**
     * Puts every pair first and broadcasts once, so widgets see all the new values together.
     */
    private fun update(vararg values: Pair<BTType, Int>) {
        values.forEach { parse.put(it.first, it.second) }
        BTCallbackManager.onUpdateInfo(parse)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the resource id the shadow records for the drawable, so icons compare as R ids.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun meterRoundsCapsAndStepsTheBar() {
        // Before any data, the speed reads 0 and the bar image is hidden.
        val meter = show(BTMeterWidget(activity))
        assertEquals("0", meter.text(R.id.tv_speed))
        assertEquals(View.GONE, meter.findViewById<View>(R.id.iv_speed).visibility)
        // Speed 2549 shows 25 and 2550 shows 26, so the raw value is hundredths rounded half up;
        // at 25 the bar shows step 8.
        update(BTType.Speed to 2549)
        assertEquals("25", meter.text(R.id.tv_speed))
        assertEquals("KM/H", meter.text(R.id.tv_unit))
        assertEquals(R.mipmap.xfy_speed_8, meter.image(R.id.iv_speed))
        update(BTType.Speed to 2550)
        assertEquals("26", meter.text(R.id.tv_speed))
        // Speed 4000 shows 35 rather than 40, with bar step 14, and the unit label follows Unit 1
        // in the same update.
        update(BTType.Speed to 4000, BTType.Unit to 1)
        assertEquals("35", meter.text(R.id.tv_speed))
        assertEquals("MP/H", meter.text(R.id.tv_unit))
        assertEquals(R.mipmap.xfy_speed_14, meter.image(R.id.iv_speed))
        // A speed of 100, shown as 1, hides the bar again.
        update(BTType.Speed to 100)
        assertEquals(View.GONE, meter.findViewById<View>(R.id.iv_speed).visibility)
        // Detaching and re-attaching must not inflate a second layout, so the meter keeps exactly
        // one child.
        container.removeView(meter)
        show(meter)
        assertEquals("re-attached, one layout", 1, meter.childCount)
    }

    @Test
    fun odometerAndTripConvertUnits() {
        val odo = show(BTOdoWidget(activity))
        val trip = show(BTTripWidget(activity))
        // Both distances scale by the same factor: 2000 becomes 1.7 and 10000 becomes 8.5. With
        // Unit 1 they become 1.1 and 5.3, about 0.62 of the km figure, at one decimal. The
        // odometer leaves no space before its unit, and the trip puts one.
        update(BTType.MileageTotal to 2000, BTType.MileageCurrent to 10000)
        assertEquals("1.7KM", odo.text(R.id.tv_value))
        assertEquals("ODO", odo.text(R.id.tv_value_unit))
        assertEquals("8.5 KM", trip.text(R.id.tv_value))
        update(BTType.Unit to 1)
        assertEquals("1.1MI", odo.text(R.id.tv_value))
        assertEquals("5.3 MI", trip.text(R.id.tv_value))
    }

    @Test
    fun batteryShowsItsLevel() {
        val battery = show(BTBatteryWidget(activity))
        // The label passed to setValue prefixes the percentage, with two spaces between them.
        battery.setValue("Battery", R.mipmap.icon_main_power)
        // Sampled bands: 100 is full, 75-99 is four bars, 50-74 three, 25 two, 1-24 one, and 0
        // empty.
        val levels = listOf(100 to R.mipmap.xfy_bat_5, 99 to R.mipmap.xfy_bat_4, 75 to R.mipmap.xfy_bat_4,
            74 to R.mipmap.xfy_bat_3, 50 to R.mipmap.xfy_bat_3, 25 to R.mipmap.xfy_bat_2,
            24 to R.mipmap.xfy_bat_1, 1 to R.mipmap.xfy_bat_1, 0 to R.mipmap.xfy_bat_0)
        for ((cell, icon) in levels) {
            update(BTType.CellPer to cell)
            assertEquals("Battery  $cell%", battery.text(R.id.tv_value))
            assertEquals("level of $cell", icon, battery.image(R.id.iv_bat_4))
        }
    }

    @Test
    fun speedLimitShowsTheGearsOfMaxSpeed() {
        val limit = show(BTSpeedLimitWidget(activity))
        // Of the three gear labels and two separators, shown lists the visible ones and white the
        // highlighted labels.
        fun shown() = listOf(R.id.tv_1, R.id.line1, R.id.tv_2, R.id.line2, R.id.tv_3)
            .filter { limit.findViewById<View>(it).visibility == View.VISIBLE }
        fun white() = listOf(R.id.tv_1, R.id.tv_2, R.id.tv_3)
            .filter { limit.findViewById<TextView>(it).currentTextColor == Color.WHITE }
        // Max 2 with gear 1 shows labels 2 and 3 with 3 highlighted. Max 3 with gear 2 shows 1 and
        // 3 with 1 highlighted. Max 0 shows only the middle label.
        update(BTType.MaxSpeed to 2, BTType.GearSpeed to 1)
        assertEquals("Speed limit", limit.text(R.id.tv_value))
        assertEquals(listOf(R.id.tv_2, R.id.line2, R.id.tv_3), shown())
        assertEquals(listOf(R.id.tv_3), white())
        update(BTType.MaxSpeed to 3, BTType.GearSpeed to 2)
        assertEquals(listOf(R.id.tv_1, R.id.line1, R.id.tv_3), shown())
        assertEquals(listOf(R.id.tv_1), white())
        update(BTType.MaxSpeed to 0, BTType.GearSpeed to 0)
        assertEquals(listOf(R.id.tv_2), shown())
        assertEquals(listOf(R.id.tv_2), white())
    }

    @Test
    fun modeAndLightFollowDataAndReportTaps() {
        val mode = show(BTModeWidget(activity))
        val light = show(BTLightWidget(activity))
        val taps = mutableListOf<Int>()
        // Listeners get the tapped value, 1 for mode button 1 and 0 for the light's off button.
        // Each tap also moves the full-alpha highlight at once, before any data arrives.
        mode.onModeClickListener = { taps += it }
        light.onLightClickListener = { taps += it }
        // Mode 2 shows its icon at alpha 1 and the others at 0, and LightState 1 lights the open
        // icon.
        update(BTType.Mode to 2, BTType.LightState to 1)
        assertEquals(1f, mode.findViewById<View>(R.id.iv_mode_2).alpha)
        assertEquals(0f, mode.findViewById<View>(R.id.iv_mode_1).alpha)
        assertEquals(1f, light.findViewById<View>(R.id.iv_mode_open).alpha)
        mode.findViewById<View>(R.id.iv_mode_1).performClick()
        light.findViewById<View>(R.id.iv_mode_close).performClick()
        assertEquals(listOf(1, 0), taps)
        assertEquals(1f, mode.findViewById<View>(R.id.iv_mode_1).alpha)
        assertEquals(0f, light.findViewById<View>(R.id.iv_mode_open).alpha)
    }

    @Test
    fun topTextKeepsItsTextAndIconOnData() {
        val top = show(BTTopTextView(activity))
        top.setValue("Help", R.drawable.selector_help)
        // Mode data leaves the label and icon set by setValue untouched, and selecting the view
        // passes selection down to its icon.
        update(BTType.Mode to 3)
        assertEquals("Help", top.text(R.id.tv_value))
        assertEquals(R.drawable.selector_help, top.image(R.id.iv_image))
        top.isSelected = true
        assertTrue(top.findViewById<View>(R.id.iv_image).isSelected)
    }

    @Test
    fun useTimeAndVoltage() {
        val time = show(BTUseTimeWidget(activity))
        val volt = show(BTVltWidget(activity))
        // WorkingCurrent is shown as a duration: 125 becomes 2 minutes 5 seconds, while 60 stays
        // 60 seconds. Vlt 1250 shows 12.5.
        update(BTType.WorkingCurrent to 125, BTType.Vlt to 1250)
        assertEquals("2分钟5秒", time.text(R.id.tv_value))
        assertEquals("电压（V）：12.5", volt.text(R.id.tv_value))
        update(BTType.WorkingCurrent to 60)
        assertEquals("60秒", time.text(R.id.tv_value))
    }

    @Test
    fun timeDialogOffersNoTimerAndFiveMinuteStepsAndReportsOnConfirm() {
        // Offers no timer, then 5 to 20 minutes in steps of five; position 3 is 15 minutes,
        // reported as 15 on confirm.
        val dialog = BTTimeDialog(activity)
        val chosen = mutableListOf<Int>()
        dialog.setOnItemClick { chosen += it }
        dialog.show()
        val list = dialog.findViewById<ListView>(R.id.lv_dialog_content)
        val items = (0 until list.adapter.count).map {
            (list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_item)).text.toString()
        }
        assertEquals(listOf("不计时", "5分钟", "10分钟", "15分钟", "20分钟"), items)
        // Cancel hides the dialog and reports nothing, and on the next show the highlight is back
        // on the first item.
        click(dialog, R.id.tv_dialog_cancel)
        assertFalse(dialog.isShowing)
        dialog.show()
        assertEquals(listOf("不计时"), Scooter.highlighted(dialog))
        list.performItemClick(null, 3, 3)
        assertEquals(listOf("15分钟"), Scooter.highlighted(dialog))
        click(dialog, R.id.tv_dialog_sure)
        assertEquals(listOf(15), chosen)
    }

    @Test
    fun diagnosticsRevealOneRowASecondMarkFaultsAndCapProgress() {
        // Two rows. The adapter steps on updates by elapsed wall-clock seconds, not once per call.
        val adapter = DiagnosticsAdapter(activity, mutableListOf("motor", "controller"))
        val progress = mutableListOf<Int>()
        adapter.setCallback { progress += it }
        adapter.isStartCheck = true
        parse.put(BTType.CellPer, 0x0200) // the fault bit of row 1
        // The first update, within the first second, reports nothing.
        adapter.onUpdateInfo(parse)
        assertEquals("no step within the first second", emptyList<Int>(), progress)
        // After each sleep only the first of the two updates steps, because the second falls in
        // the same second. Progress goes 0, 50, 100 for two rows and then stays at 100.
        repeat(4) {
            // the adapter steps by the wall clock
            Thread.sleep(1000)
            adapter.onUpdateInfo(parse)
            adapter.onUpdateInfo(parse)
        }
        assertEquals(listOf(0, 50, 100, 100), progress)

        // After the check, row 1 shows the error icon from its fault bit and row 0 the ok icon.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("controller", holder.itemView.text(R.id.tv_name))
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.tv_state).visibility)
        assertEquals(R.mipmap.check_err, holder.itemView.image(R.id.tv_state))
        adapter.onBindViewHolder(holder, 0)
        assertEquals(R.mipmap.check_ok, holder.itemView.image(R.id.tv_state))
        // With isStartCheck off, the state icon is INVISIBLE, so it is hidden but keeps its space
        // in the row.
        adapter.isStartCheck = false
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.INVISIBLE, holder.itemView.findViewById<View>(R.id.tv_state).visibility)
    }
}
