/*
 * Runs the main control screen for a Bluetooth device. Button clicks pass a lock check and are
 * turned into numbered commands sent through BTPackage.sendCmdData. Parsed device state comes back
 * through onUpdateInfo and sets selection states, labels and which layout is shown. updateView
 * binds the BLE service, registers the SDK manager on EventBus, sets up views and, after one
 * second, reconnects to a saved MAC address; onDestroy undoes the binding and registration. The
 * last MaxSpeed value is kept in ver and persisted under "version", and the last chosen device
 * address under "ble_mac".
 */
package com.wx.bluetooth.oto.activity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.wx.blesdk.BleSdkManager
import com.wx.blesdk.BleSdkManager2
import com.wx.blesdk.service.BleBluetoothService
import com.wx.bluetooth.R
import com.wx.bluetooth.oto.dialog.BTSearchDialog
import com.wx.bluetooth.parse.BTPackage
import com.wx.utils.base.GWBaseActivity
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus

class MainActivity : GWBaseActivity(), BTInfoListener {
    var dialog: BTSearchDialog? = null//搜索蓝牙弹窗
    /**
     * Last MaxSpeed value applied to the layout; it starts from the persisted "version" value so
     * that onUpdateInfo only switches layouts when the device reports a different value.
     */
    private var ver = 0
    private var mac: String? = null
    private var isConnectState: Boolean = false

    override fun onDeBounceClick(view: View) {
        // Every click passes the lock check first; only the setting and BLE buttons are exempt
        // from it.
        if (!isLockScreen(view)) return
        val btParse = BTPackage.btParse?.get()
        when (view.id) {
            R.id.iv_main_setting -> {
                startActivity(Intent(applicationContext, SettingActivity::class.java))
            }
            R.id.iv_main_ble -> {
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                // When the adapter is off, enabling is only requested and the click ends here, so
                // the user has to tap again to start scanning.
                if (!defaultAdapter.isEnabled) {
                    BluetoothAdapter.getDefaultAdapter().enable()
                    return
                }
                //搜索蓝牙弹窗
                if (hasBluetoothPermission()) {
                    // Any current link is dropped and the client is closed before the new scan,
                    // and each device found is appended to the dialog's list while it is open.
                    BTPackage.iBluetoothClient?.disconnected()
                    dialog = BTSearchDialog(this)
                    BTPackage.iBluetoothClient?.close()
                    BTPackage.iBluetoothClient?.startScanDevices {
                        dialog?.adapter?.add(it)
                    }
                    dialog?.show()
                    // Picking a device starts a connection and closes the dialog. On success the
                    // address is stored under "ble_mac", which updateView reads for
                    // auto-reconnect. On failure the screen is reset to disconnected.
                    dialog?.setOnItemClick { device ->
                        BTPackage.iBluetoothClient?.connectDevice(device, {
                            ToastUtils.showShort("蓝牙链接成功")
                            SPUtils.getInstance().put("ble_mac", device.address)
                        }, {
                            fillConnectState(false)
                        })
                        dialog?.dismiss()//隐藏搜索界面
                    }
                }
            }
            R.id.btn_speed -> {//限速
                var maxSpeed = btParse?.getValue(BTType.MaxSpeed, 1)
                // Sends command 2 with the next gear. With MaxSpeed 2 the gear toggles 0↔1. With 3
                // it cycles 0→1→2→0, so gear 2 sends 0. Any other MaxSpeed sends nothing.
                when (maxSpeed) {
                    2 -> {
                        val value = btParse?.getValue(BTType.GearSpeed, 0)
                        BTPackage.sendCmdData(2, if (value == 0) 1 else 0)
                    }
                    3 -> {
                        val value = btParse?.getValue(BTType.GearSpeed, 0)
                        BTPackage.sendCmdData(
                            2,
                            when (value) {
                                0 -> 1
                                1 -> 2
                                else -> 0
                            }
                        )
                    }
                }
            }
            R.id.tv_mode -> {//模式切换
                btParse?.apply {
                    LogUtils.e(this.getValue(BTType.Mode))
                    // Mode cycles 1→2→3→1 through command 11. For example mode 3 gives 3 % 3 + 1 =
                    // 1, and mode 2 gives 3.
                    val value = (this.getValue(BTType.Mode) % 3) + 1
                    BTPackage.sendCmdData(11, value)
                }
            }
            R.id.btn_light -> {//车灯
                btParse?.apply {
                    // Command 9 toggles the light: it sends 0 when the current state is 1,
                    // otherwise 1.
                    BTPackage.sendCmdData(
                        9,
                        if (this.getValue(BTType.LightState) == 1) 0 else 1
                    )
                }
            }
            R.id.btn_help -> {//帮助
                startActivity(Intent(applicationContext, WatchResPdfActivity::class.java))
            }
            R.id.btn_shutdown, R.id.btn_shutdown_2 -> {//关闭/打开 0关闭1开启
                btParse?.apply {
                    // Both shutdown buttons send the same toggle on command 3: 0 when the current
                    // state is 1, otherwise 1.
                    BTPackage.sendCmdData(
                        3,
                        if (this.getValue(BTType.Shutdown) == 1) 0 else 1
                    )
                }
            }
        }
    }

    /**
     * 填充连接状态
     */
    fun fillConnectState(isConnectState: Boolean) {
        // On disconnect, clear the parsed values and push them to every listener so all screens
        // show the reset state. This screen is one of them and marks itself connected on each
        // update, so its buttons are set after the push.
        if (isConnectState.not()) {
            BTPackage.btParse?.get()?.clear()
            BTPackage.btParse?.get()?.let { BTCallbackManager.onUpdateInfo(it) }
            btn_light.isSelected = false
            tv_cruise.isSelected = false
            tv_battery.updateBattery(0)
        }
        tv_mode?.isSelected = isConnectState
        tv_battery?.isSelected = isConnectState
        btn_help?.isSelected = isConnectState
        btn_shutdown?.isSelected = isConnectState
        btn_shutdown_2?.isSelected = isConnectState
    }

    /**
     * 设备锁屏
     */
    private fun isLockScreen(v: View): Boolean {
        if (v.id != R.id.iv_main_setting && v.id != R.id.iv_main_ble) {
            // With no parsed data yet, the click is refused, so device commands cannot be sent
            // before any state has arrived.
            var isLock = BTPackage.btParse?.get()?.getValue(BTType.LockScreen) ?: return false
            if (isLock == 1) {
                ToastUtils.showShort(R.string.hint_lock)
                return false
            }
        }
        return true
    }

    override fun onUpdateInfo(btParse: BTParse) {
        //限速版本
        val maxSpeed = btParse.getValue(BTType.MaxSpeed)
        // The layout is switched and persisted only when MaxSpeed changes. Values above 1 select
        // the version-2 layout with the speed button.
        if (ver != maxSpeed) {//版本更新
            SPUtils.getInstance().put("version", maxSpeed)
            fillVersionView(maxSpeed > 1)
            ver = maxSpeed
        }
        //更新模式
        when (btParse.getValue(BTType.Mode)) {
            1 -> {
                tv_mode.setValue(getString(R.string.mode), R.drawable.selector_mode_1)
            }
            2 -> {
                tv_mode.setValue(getString(R.string.mode), R.drawable.selector_mode_2)
            }
            3 -> {
                tv_mode.setValue(getString(R.string.mode), R.drawable.selector_mode_3)
            }
        }
        //将连接状态更新
        fillConnectState(true)
        //灯状态
        btn_light.isSelected = btParse.getValue(BTType.LightState) == 1
        //巡航状态
        tv_cruise.isSelected = btParse.getValue(BTType.Cruise) == 1
        //关机
        val shutdown = btParse.getValue(BTType.Shutdown)
        // A shutdown value of 1 shows the shut_on text on both labels; any other value shows
        // shut_off.
        tv_shutdown.text = if (shutdown == 1) getString(R.string.shut_on) else getString(R.string.shut_off)
        tv_shutdown_2.text = if (shutdown == 1) getString(R.string.shut_on) else getString(R.string.shut_off)
    }

    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun updateView() {
        //注册蓝牙服务
        val intent = Intent(applicationContext, BleBluetoothService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. Binding goes through
        // applicationContext, so onDestroy unbinds through the same context and connection.
        applicationContext.bindService(intent, BleSdkManager2.getInstance().connection, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(BleSdkManager2.getInstance())
        //更改电池组件
        tv_battery.setValue(getString(R.string.battery), R.mipmap.icon_main_power)
        //更改顶部文字布局
        tv_mode.setValue(getString(R.string.mode), R.drawable.selector_mode_3)
        btn_help.setValue(getString(R.string.help), R.drawable.selector_help)
        tv_cruise.setValue(getString(R.string.cruise), R.drawable.selector_curise)
        btn_light.setValue(getString(R.string.hight), R.drawable.selector_light)
        //更改其他视图
        btn_shutdown.setImageResource(R.drawable.selector_shutdown)
        btn_shutdown_2.setImageResource(R.drawable.selector_shutdown)
        tv_battery.setImageBackground(R.mipmap.xfy_battery_bg)
        tv_e_scooter.typeface = Typeface.createFromAsset(assets, "fonts/lisu.ttf")
        val enableViews = arrayOf(
            iv_main_setting,
            iv_main_ble,
            btn_speed,
            tv_mode,
            btn_help,
            btn_light,
            btn_shutdown_2,
            btn_shutdown
        )
        // Only these views get the debounced click listener that routes to onDeBounceClick;
        // tv_cruise is only updated from device state.
        applyDeBounceClickListener(*enableViews)
        //填充版本UI
        ver = SPUtils.getInstance().getInt("version", 0)
        fillVersionView(ver > 1)
        //后台自动连接
        val mac = SPUtils.getInstance().getString("ble_mac")
        // Auto-reconnect runs only with a saved address and Bluetooth permission, after a 1000 ms
        // delay on the UI thread. A failure also disconnects the SDK manager and resets the
        // screen.
        if (!StringUtils.isEmpty(mac) && hasBluetoothPermission()) {
            ThreadUtils.runOnUiThreadDelayed({
                BTPackage.iBluetoothClient?.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), {
                }, {
                    BleSdkManager.getInstance().disconnect()
                    fillConnectState(false)
                })
            }, 1000)
        }
    }

    override fun onStart() {
        super.onStart()
        //注册回调
        BTCallbackManager.addBTInfoListener(this)
    }

    override fun onDestroy() {
        //解绑蓝牙服务
        applicationContext.unbindService(BleSdkManager2.getInstance().connection)
        EventBus.getDefault().unregister(BleSdkManager2.getInstance())
        super.onDestroy()
        BleSdkManager2.getInstance().release()
        BTPackage.iBluetoothClient?.close()
        BTCallbackManager.removeBTInfoListener(this)
    }

    /**
     * 填充版本
     */
    private fun fillVersionView(isVer: Boolean) {
        // isVer true hides both version-1 views and shows rl_version_2 and the speed button; false
        // does the reverse.
        c_version_1.visibility = if (isVer) View.GONE else View.VISIBLE
        rl_version_1.visibility = if (isVer) View.GONE else View.VISIBLE
        rl_version_2.visibility = if (isVer) View.VISIBLE else View.GONE
        btn_speed.visibility = if (isVer) View.VISIBLE else View.GONE
    }

    override fun bindLayout(): Int {
        return R.layout.activity_main
    }
}
