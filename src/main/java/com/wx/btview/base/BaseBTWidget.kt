/*
 * Base for views that show Bluetooth data. On attach it inflates the subclass layout, draws once
 * and registers with BTCallbackManager for state and info callbacks, and on detach it unregisters.
 * Subclasses supply the layout, the drawing and the handling of info updates.
 */
package com.wx.btview.base

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.wx.btview.R
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTStateListener
import com.wx.utils.bluetooth.BTType
import com.wx.utils.manager.BTCallbackManager
import java.math.BigDecimal

/**
 * 基础的蓝牙控件
 */
abstract class BaseBTWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BTStateListener, BTInfoListener {

    /**
     * Raw unit code from the latest update, which subclasses compare against BTParse.UNIT_MILE.
     */
    protected var unit: Int = 0

    /**
     * Loaded from assets on first use, then reused by this widget.
     */
    protected val typeface by lazy {
        Typeface.createFromAsset(context.assets, "fonts/lisu.ttf")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout must be inflated before updateView() so that findViewById can find its views;
        // only on the first attach, so a re-attached widget keeps one copy.
        if (bindLayout() != 0 && childCount == 0) {
            LayoutInflater.from(getContext()).inflate(bindLayout(), this)
        }
        updateView()
        BTCallbackManager.addBTStateListener(this)
        BTCallbackManager.addBTInfoListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        BTCallbackManager.removeBTStateListener(this)
        BTCallbackManager.removeBTInfoListener(this)
    }

    override fun onBluetoothConnect() {
        // On connect, the current parse, if there is one, goes through onUpdateInfo, so the view
        // catches up without waiting for the next update.
        BTCallbackManager.getBTParse()?.run { onUpdateInfo(this) }
    }

    override fun onBluetoothDisconnect() {
        // Redraws from the values already held, since they are not cleared here.
        updateView()
    }

    protected abstract fun bindLayout(): Int

    protected abstract fun updateView()

    fun getValue(key: BTType, defaultValue: Int = 0): Int {
        return BTCallbackManager.getBTParse()?.getValue(key, defaultValue) ?: defaultValue
    }

    protected fun format(value: Double, len: Int): String {
        // Going through the decimal string rounds the printed digits half up, so 1.25 with len 1
        // gives "1.3".
        return BigDecimal(value.toString()).setScale(len, BigDecimal.ROUND_HALF_UP).toString()
    }

    protected fun getUnitString(): String {
        return context.resources.getString(if (BTCallbackManager.unit == Unit.MILE) R.string.bt_mile else R.string.bt_km)
    }

}
