/*
 * Base activity that runs the IBaseView lifecycle in onCreate (status bar styling, initData,
 * optional layout, updateView) and wraps runtime-permission and location-provider checks.
 * checkPermissions requests any missing permissions under code 101, and onRequestPermissionsResult
 * sends the outcome to the error or success hook. checkPerissionLocation prompts for settings when
 * neither GPS nor network location is on. onActivityResult for code 102 rechecks before calling
 * onRequestGpsPermissionsSuccess. Subclasses override the open hooks to react.
 */
package com.wx.utils.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ClickUtils
import com.gyf.immersionbar.ImmersionBar
import com.wx.utils.R
import com.wx.utils.StatusBarUtil

abstract class GWBaseActivity : AppCompatActivity(), IBaseView {

    /**
     * 权限申请
     */
    private val PERMISSION_REQUEST_CODE = 101

    /**
     * GPS操作
     */
    private val REQUEST_CODE_OPEN_GPS = 102

    /**
     * 点击监听
     */
    private val mClickListener by lazy {
        View.OnClickListener { view ->
            onDeBounceClick(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Subclasses that return true from isStatusBar get a fixed, opaque dark status bar color;
        // otherwise ImmersionBar applies its default setup.
        if (isStatusBar()) {
            //设置电量条背景颜色
            StatusBarUtil.setStatusBar(window, Color.argb(255, 17, 26, 45))
        } else {
            ImmersionBar.with(this).init()
        }
        // initData runs before the layout is set, so views from the layout are not available
        // there; updateView runs after, once they exist.
        initData(savedInstanceState)

        val bindLayout = bindLayout()
        // A layout id of 0 skips setContentView.
        if (bindLayout != 0) {
            setContentView(bindLayout)
        }

        updateView()
    }

    /**
     * 添加ClickListener
     */
    protected fun applyDeBounceClickListener(vararg views: View) {
        ClickUtils.applyGlobalDebouncing(views, mClickListener)
        ClickUtils.applyPressedViewScale(*views)
    }


    protected open fun isStatusBar(): Boolean {
        return false
    }

    /**
     * Returns true when nothing needs requesting, or below API 23 where no runtime request is
     * made. Otherwise it starts the request and returns false, and the outcome arrives later in
     * onRequestPermissionsResult.
     */
    fun checkPermissions(vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val needRequestPermissions = findDeniedPermissions(*permissions)
            if (!needRequestPermissions.isEmpty()) {
                try {
                    ActivityCompat.requestPermissions(
                        this,
                        needRequestPermissions.toTypedArray(),
                        PERMISSION_REQUEST_CODE
                    )
                } catch (e: Exception) {
                }

                return false
            }
        }
        return true
    }

    private fun findDeniedPermissions(vararg permissions: String): List<String> {
        val denyPermissions = mutableListOf<String>()
        for (value in permissions) {
            // A permission is requested again if it is not granted, or if the system reports that
            // a rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, value) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(this, value)
            ) {
                denyPermissions.add(value)
            }
        }
        return denyPermissions
    }

    /**
     * True only if every entry is PERMISSION_GRANTED; an empty array also yields true.
     */
    private fun verifyPermissions(grantResults: IntArray): Boolean {
        // Verify that each required permission has been granted, otherwise return false.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 101 is handled here; other codes pass through without any hook.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!verifyPermissions(grantResults)) {
                onRequestPermissionsError()
            } else {
                onRequestPermissionsSuccess()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from location settings is accepted; the hook fires only if a provider is
        // now enabled, and nothing happens otherwise.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                onRequestGpsPermissionsSuccess()
            }
        }
    }

    open fun onRequestPermissionsError() {}

    open fun onRequestPermissionsSuccess() {}

    open fun onRequestGpsPermissionsSuccess() {}

    /**
     * Asks for the Bluetooth, both location and both storage permissions in one request; true only
     * when none needs requesting.
     */
    fun hasBluetoothPermission(): Boolean {
        return checkPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     * 判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
     *
     * @return true 表示开启
     */
    private fun checkGPSIsOpen(): Boolean {
        // A missing or non-LocationManager service counts as location being off.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // 通过GPS卫星定位
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
        return (locationManager
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }

    /**
     * 校验是否打开位置使用权限
     */
    protected fun checkPerissionLocation() {
        // Below API 23 the provider check is skipped and the success hook fires at once. The
        // dialog cannot be dismissed: Cancel finishes the activity, and Settings opens location
        // settings for result 102.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.notifyTitle)
                .setMessage(R.string.gpsNotifyMsg)
                .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                .setPositiveButton(R.string.setting) { _, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS)
                }
                .setCancelable(false)
                .show()
        } else {
            onRequestGpsPermissionsSuccess()
        }

    }

}
