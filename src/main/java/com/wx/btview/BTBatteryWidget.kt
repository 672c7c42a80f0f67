/*
 * Battery widget that shows the CellPer reading as a five-step icon plus a percentage after a
 * caller-supplied label. value and typeface come from BaseOneBTWidget, and setValue stores the
 * label and redraws at once.
 */
package com.wx.btview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTType

class BTBatteryWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseOneBTWidget(context, attrs, defStyleAttr) {
    private var textString = ""
    private var bgId = 0
    private var resId = 0
    private var dimenRes = 0
    override fun getDataType(): BTType {
        return BTType.CellPer
    }

    override fun bindLayout(): Int {
        return R.layout.bt_layout_battery
    }

    fun setValue(text: String, resId: Int, dimenRes: Int = 0) {
        this.textString = text
        this.resId = resId
        this.dimenRes = dimenRes
        updateView()
    }

    override fun updateView() {
        updateBattery(value)
        // Reapplies the inherited typeface on every update, which replaces a font set earlier
        // through setTypeface.
        findViewById<TextView>(R.id.tv_value)?.typeface = typeface
    }

    fun updateBattery(bat: Int) {
        // Each band is 25 points wide: 60 gives bat_3, 100 or more gives bat_5, and 0 or below
        // gives bat_0.
        val bat_resId =
            if (bat >= 100) R.mipmap.xfy_bat_5 else if (bat >= 75) R.mipmap.xfy_bat_4 else if (bat >= 50) R.mipmap.xfy_bat_3 else if (bat >= 25) R.mipmap.xfy_bat_2 else if (bat > 0) R.mipmap.xfy_bat_1 else R.mipmap.xfy_bat_0
        findViewById<ImageView>(R.id.iv_bat_4)?.setImageResource(bat_resId)
        // With label "Battery" and 60 the text reads "Battery  60%", with two spaces before the
        // number.
        findViewById<TextView>(R.id.tv_value)?.text = this.textString + "  " + bat + "%"
    }

    fun setImageBackground(bgId: Int) {
        this.bgId = bgId
    }

    fun setTypeface(tf: Typeface) {
        findViewById<TextView>(R.id.tv_value)?.typeface = tf
    }


    override fun setSelected(selected: Boolean) {
        // Mirrors the selected state onto the text and icon, so both children report the same
        // state as the widget.
        super.setSelected(selected)
        findViewById<TextView>(R.id.tv_value)?.isSelected = selected
        findViewById<ImageView>(R.id.iv_bat_4)?.isSelected = selected
    }
}
