/*
 * Initializes both BLE SDK managers, gives BTPackage one shared parser and Bluetooth client, then
 * sets Calligraphy's default font for the app.
 */
package com.wx.bluetooth.oto

import android.content.Context
import com.wx.blesdk.BleSdkManager
import com.wx.blesdk.BleSdkManager2
import com.wx.blesdk.common.BleConfig
import com.wx.bluetooth.R
import com.wx.bluetooth.parse.BTOTOParseImpl
import com.wx.bluetooth.parse.BTPackage
import com.wx.utils.base.BaseApplication
import com.wx.utils.manager.IBluetoothClient
import java.lang.ref.WeakReference
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class App : BaseApplication() {
    private var btParse = BTOTOParseImpl()
    override fun onCreate() {
        super.onCreate()
        BleSdkManager.init(this, BleConfig.Builder().bulid())
        BleSdkManager2.init(this, BleConfig.Builder().bulid())

        // BTPackage holds only weak references, so these App fields are what keep both objects
        // reachable while the application lives.
        BTPackage.btParse= WeakReference(btParse)
        BTPackage.kitBluetoothClient= WeakReference(kitBluetoothClient)


        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()

                .setDefaultFontPath("fonts/RenaultLife-Bold.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )
    }

    /**
     * Created on first access in onCreate, once applicationContext exists, and built with the same
     * parser instance handed to BTPackage.
     */
    private val kitBluetoothClient: IBluetoothClient by lazy { IBluetoothClient(applicationContext, btParse) }
}
