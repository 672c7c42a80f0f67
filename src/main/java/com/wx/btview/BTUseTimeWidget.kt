/*
 * Shows the working time in seconds, split into minutes and seconds once it passes one minute.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTType

class BTUseTimeWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {

    override fun getDataType() = BTType.WorkingCurrent

    override fun bindLayout() = R.layout.bt_layout_odo

    override fun updateView() {
        // Only values above 60 are split, so 125 becomes "2分钟5秒" while 60 itself stays "60秒".
        if (value > 60) {
            findViewById<TextView>(R.id.tv_value).text = "" + (value / 60) + "分钟" + value % 60 + "秒"
        } else {
            findViewById<TextView>(R.id.tv_value).text = "" + value + "秒"
        }
    }

}
