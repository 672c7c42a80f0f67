/*
 * Shows the device settings (speed unit, auto-close time, cruise and lock-screen switches) and
 * sends each change over Bluetooth. A click in onDeBounceClick sends a command through
 * BTPackage.sendCmdData and writes the new value into the shared BTParse held by
 * BTPackage.btParse. Most clicks then broadcast that BTParse through
 * BTCallbackManager.onUpdateInfo. Incoming state arrives in onUpdateInfo, which redraws a control
 * only when its value differs from the cached field. The listener is added in onStart and removed
 * in onStop, so updates are not received while the screen is stopped.
 */
package com.wx.bluetooth.oto.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ThreadUtils
import com.wx.bluetooth.R
import com.wx.bluetooth.oto.AppConfig
import com.wx.bluetooth.oto.dialog.BTCloseTimeDialog
import com.wx.bluetooth.oto.dialog.BTCustomDialog
import com.wx.bluetooth.parse.BTPackage
import com.wx.utils.base.GWBaseActivity
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager

class SettingActivity : GWBaseActivity(), BTInfoListener {

    private var timeDialog: BTCloseTimeDialog? = null

    /**
     * Cached values from the last onUpdateInfo. Each start value differs from the default that
     * onUpdateInfo passes to getValue for that setting (unit -1, close time 10, cruise -1, lock
     * screen 0), so the first update redraws every control unless a stored value happens to equal
     * the start value.
     */
    private var unit = -2
    private var closeTime = -1
    private var cruiseState = -2
    private var lockScreen = -2

    override fun bindLayout(): Int {
        return R.layout.act_setting
    }

    override fun initData(savedInstanceState: Bundle?) {

    }

    override fun updateView() {
        BTCallbackManager.addBTInfoListener(this)

        findViewById<TextView>(R.id.iv_top_center).text = getString(R.string.setting)
        // One Typeface is loaded from the asset font and shared by all the labels below.
        val typeface = Typeface.createFromAsset(assets, "fonts/lisu.ttf") //根据路径得到Typeface
        findViewById<TextView>(R.id.tv_switch_mph).typeface = typeface
        findViewById<TextView>(R.id.tv_switch_kmh).typeface = typeface
        findViewById<TextView>(R.id.iv_top_center).typeface = typeface
        findViewById<TextView>(R.id.tv_unit).typeface = typeface
        findViewById<TextView>(R.id.tv_start).typeface = typeface
        findViewById<TextView>(R.id.tv_start_on).typeface = typeface
        findViewById<TextView>(R.id.tv_cruise).typeface = typeface
        findViewById<TextView>(R.id.tv_cruise_on).typeface = typeface
        findViewById<TextView>(R.id.tv_cruise_off).typeface = typeface
        findViewById<TextView>(R.id.tv_start_off).typeface = typeface
        findViewById<TextView>(R.id.tv_shutdown).typeface = typeface
        findViewById<TextView>(R.id.tv_setting_time).typeface = typeface
        findViewById<TextView>(R.id.tv_restore).typeface = typeface
        val views = arrayOf<View>(findViewById(R.id.iv_top_left),
            findViewById(R.id.tv_switch_open),
            findViewById(R.id.tv_switch_close),
            findViewById(R.id.ll_switch_mph),
            findViewById(R.id.ll_switch_kmh),
            findViewById(R.id.ll_set_shout),
            findViewById(R.id.ll_setting_reset),
            findViewById(R.id.tv_cruise_close),
            findViewById(R.id.tv_cruise_open))
        // Every view in the array is routed to onDeBounceClick.
        applyDeBounceClickListener(*views)
        // When a parsed state already exists, the controls are filled from it at once instead of
        // waiting for the next Bluetooth update.
        BTPackage.btParse?.get()?.let {
            onUpdateInfo(it)
            // The stored preference wins, and the current AppConfig value is only the fallback
            // when none is saved.
            AppConfig.sensitivity = SPStaticUtils.getInt("sensitivity",AppConfig.sensitivity)
        }
    }

    override fun onDeBounceClick(view: View) {
        when {
            view.id == R.id.iv_top_left -> {
                finish()
            }
            view.id == R.id.ll_set_shout -> {
                // The dialog is built once and reused on later clicks. Its callback receives the
                // chosen minutes.
                if (timeDialog == null) {
                    timeDialog = BTCloseTimeDialog(this).apply {
                        setOnItemClick {
                            this@SettingActivity.findViewById<TextView>(R.id.tv_setting_time).text = "${it} MIN"
                            // Command 12 carries the minutes. Storing and broadcasting the value
                            // reaches this activity's onUpdateInfo too, which sees a new closeTime
                            // and rewrites the same label.
                            BTPackage.sendCmdData(12,it)
                            BTPackage.btParse?.get()?.let { btParse ->
                                btParse.put(BTType.CloseTime,it)
                                BTCallbackManager.onUpdateInfo(btParse)
                            }
                        }
                    }
                }
                timeDialog?.show()
            }
            view.id == R.id.ll_setting_reset -> {
                // Command 24 is sent only after the user confirms, and then the screen closes.
                BTCustomDialog(this).apply {
                    onSureClickListener = {
                        BTPackage.sendCmdData(24, 1)
                        this@SettingActivity.finish()
                    }
                }.show()
            }
            view.id == R.id.ll_switch_kmh -> {
                // The selection is inverted: choosing km/h selects ll_switch_mph. onUpdateInfo
                // uses the same mapping, so clicks and updates agree.
                findViewById<LinearLayout>(R.id.ll_switch_kmh).isSelected = false
                findViewById<LinearLayout>(R.id.ll_switch_mph).isSelected = true
                BTPackage.sendCmdData(6, BTParse.UNIT_KM)
                BTPackage.btParse?.get()?.put(BTType.Unit,BTParse.UNIT_KM)
                BTPackage.btParse?.get()?.let { BTCallbackManager.onUpdateInfo(it) }
            }
            view.id == R.id.ll_switch_mph -> {
                findViewById<LinearLayout>(R.id.ll_switch_kmh).isSelected = true
                findViewById<LinearLayout>(R.id.ll_switch_mph).isSelected = false
                BTPackage.sendCmdData(6, BTParse.UNIT_MILE)
                BTPackage.btParse?.get()?.put(BTType.Unit,BTParse.UNIT_MILE)
                BTPackage.btParse?.get()?.let { BTCallbackManager.onUpdateInfo(it) }
            }
            // The lock-screen branches store the value but do not broadcast it, so the cached
            // lockScreen field keeps its old value until the next update.
            view.id == R.id.tv_switch_open -> {
                findViewById<LinearLayout>(R.id.tv_switch_open).isSelected = false
                findViewById<LinearLayout>(R.id.tv_switch_close).isSelected = true
                BTPackage.sendCmdData(5, 1)
                BTPackage.btParse?.get()?.put(BTType.LockScreen,1)
            }
            view.id == R.id.tv_switch_close -> {
                findViewById<LinearLayout>(R.id.tv_switch_open).isSelected = true
                findViewById<LinearLayout>(R.id.tv_switch_close).isSelected = false
                BTPackage.sendCmdData(5, 0)
                BTPackage.btParse?.get()?.put(BTType.LockScreen,0)
            }
            // Same inverted mapping: turning cruise off selects tv_cruise_open.
            view.id == R.id.tv_cruise_close -> {
                findViewById<LinearLayout>(R.id.tv_cruise_close).isSelected = false
                findViewById<LinearLayout>(R.id.tv_cruise_open).isSelected = true
                BTPackage.sendCmdData(4, 0)
                BTPackage.btParse?.get()?.put(BTType.CruiseState,0)
                BTPackage.btParse?.get()?.let { BTCallbackManager.onUpdateInfo(it) }
            }
            view.id == R.id.tv_cruise_open -> {
                findViewById<LinearLayout>(R.id.tv_cruise_close).isSelected = true
                findViewById<LinearLayout>(R.id.tv_cruise_open).isSelected = false
                BTPackage.sendCmdData(4, 1)
                BTPackage.btParse?.get()?.put(BTType.CruiseState,1)
                BTPackage.btParse?.get()?.let { BTCallbackManager.onUpdateInfo(it) }

            }
        }
    }

    override fun onUpdateInfo(btParse: BTParse) {
        // A missing unit (-1) is drawn as km but never cached. For example, with unit still -2,
        // every update without a unit redraws the switch again.
        val mUnit = btParse.getValue(BTType.Unit,-1)
        if (mUnit != unit) {
            val isKm = mUnit == BTParse.UNIT_KM || mUnit == -1
            findViewById<LinearLayout>(R.id.ll_switch_kmh).isSelected = !isKm
            findViewById<LinearLayout>(R.id.ll_switch_mph).isSelected = isKm
            if (mUnit != -1) unit = mUnit
        }
        // A missing close time shows as "10 MIN", and that default is cached like a real value.
        val closeTimeV = btParse.getValue(BTType.CloseTime,10)
        if (closeTimeV != closeTime) {
            val view = findViewById<TextView>(R.id.tv_setting_time)
            // If the label is absent, the value is still cached, so the label is not retried until
            // the value changes.
            if (view != null)
            view.text = "${closeTimeV} MIN"
            closeTime = closeTimeV
        }
        // Only 1 counts as on; 0 and a missing -1 both draw the off state, and -1 is not cached.
        val cruiseStateV = btParse.getValue(BTType.CruiseState,-1)
        if (cruiseStateV!=cruiseState){
            findViewById<LinearLayout>(R.id.tv_cruise_close).isSelected = cruiseStateV==1
            findViewById<LinearLayout>(R.id.tv_cruise_open).isSelected = cruiseStateV!=1
            if (cruiseStateV!=-1) cruiseState = cruiseStateV
        }
        // A missing value defaults to 0, which is drawn as closed. An explicit -1 is drawn as
        // open, like 1. Example: 1 gives isOpen true, so tv_switch_close is selected.
        val lockScreenV = btParse.getValue(BTType.LockScreen,0)
        if (lockScreenV != lockScreen) {
            val isOpen = lockScreenV == -1 || lockScreenV == 1
            if (lockScreenV!=-1) lockScreen = lockScreenV
            findViewById<LinearLayout>(R.id.tv_switch_open).isSelected = !isOpen
            findViewById<LinearLayout>(R.id.tv_switch_close).isSelected = isOpen
        }
    }

    /**
     * After 2500 ms on the UI thread, this launches the package's launch intent with CLEAR_TOP. If
     * the package has no launch intent, it does nothing.
     */
    private fun reStartApp() {
        ThreadUtils.runOnUiThreadDelayed({
            val intent = application.baseContext.packageManager.getLaunchIntentForPackage(application.baseContext.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }, 2500)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the registration follows the visible lifetime of the screen.
        BTCallbackManager.addBTInfoListener(this)
    }

    override fun onStop() {
        super.onStop()
        BTCallbackManager.removeBTInfoListener(this)
    }

}
