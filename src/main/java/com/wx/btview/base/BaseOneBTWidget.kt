/*
 * Base for widgets showing one reading. Each update reads that item and the unit code from
 * BTParse, and the widget redraws only when either one has changed.
 */
package com.wx.btview.base

import android.content.Context
import android.util.AttributeSet
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType

/**
 * 针对于单项数据UI的蓝牙控件
 */
abstract class BaseOneBTWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseBTWidget(context, attrs, defStyleAttr) {

    protected var value: Int = 0

    abstract fun getDataType(): BTType

    open fun getDefaultValue(): Int = 0

    override fun onUpdateInfo(btParse: BTParse) {
        // getDefaultValue() is passed as the fallback and is 0 unless a subclass overrides it.
        val value = btParse.getValue(getDataType(), getDefaultValue())
        val unit = btParse.getValue(BTType.Unit, 0)
        // Checking the unit too makes a unit switch redraw even when the reading stays the same.
        if (this.value != value || this.unit!=unit) {
            this.value = value
            this.unit = unit
            updateView()
        }
    }
}
