/*
 * Shows the voltage reading after a volts label, scaling the raw integer down by 100.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTType

class BTVltWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {

    override fun getDataType() = BTType.Vlt

    override fun updateView() {
        // Float division keeps the hundredths, so a raw 1234 reads as 12.34.
        findViewById<TextView>(R.id.tv_value).text = "电压（V）：" + value.toFloat() / 100
    }

    override fun bindLayout() = R.layout.bt_layout_value

}
