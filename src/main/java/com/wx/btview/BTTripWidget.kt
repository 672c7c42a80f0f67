/*
 * Shows the current trip reading in the shared font as a one-decimal distance in miles or
 * kilometres, picked by the unit code that BaseOneBTWidget stores with each update.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType

class BTTripWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {

    override fun getDataType() = BTType.MileageCurrent

    override fun bindLayout() = R.layout.bt_layout_trip

    override fun updateView() {
        findViewById<TextView>(R.id.tv_value)?.typeface = typeface
        findViewById<TextView>(R.id.tv_trip)?.typeface = typeface
        // The mile branch also multiplies by BTParse.UNIT_CONVERT after the same base scaling.
        if (unit == BTParse.UNIT_MILE) {
            findViewById<TextView>(R.id.tv_value)?.text = format((value.toFloat() / 1000) * 0.85 * BTParse.UNIT_CONVERT, 1) + " MI"
        } else {
            // Both branches divide the raw value by 1000 and scale by 0.85, so a raw 2000 in
            // kilometres gives 1.7, shown as "1.7 KM".
            findViewById<TextView>(R.id.tv_value)?.text = format((value / 1000.0) * 0.85, 1) + " KM"
        }
    }
}
