/*
 * Shows total mileage (BTType.MileageTotal) as a one-decimal distance with a km or mile suffix,
 * picked by unit, under the bt_oto label.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import java.math.BigDecimal

class BTOdoWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {
    override fun getDataType(): BTType {
        return BTType.MileageTotal
    }

    override fun updateView() {
        findViewById<TextView>(R.id.tv_value)?.setTypeface(typeface)

        // Both branches divide by 1000 and scale by 0.85; the mile branch also multiplies by
        // BTParse.UNIT_CONVERT.
        if (unit == BTParse.UNIT_MILE) {
            val unitText = resources.getString(R.string.bt_mile)
            findViewById<TextView>(R.id.tv_value)?.text =
                format(value / 1000f * 0.85 * BTParse.UNIT_CONVERT, 1) + unitText
        } else {
            val unitText = resources.getString(R.string.bt_km)
            // Example: value 12345 gives 12.345 * 0.85 ≈ 10.49, and HALF_UP at one decimal gives
            // "10.5" plus the km text.
            findViewById<TextView>(R.id.tv_value)?.text =
                (BigDecimal((value / 1000.0 * 0.85).toString()).setScale(
                    1,
                    BigDecimal.ROUND_HALF_UP
                ).toString() + unitText)
        }
        findViewById<TextView>(R.id.tv_value_unit)?.setTypeface(typeface)
        findViewById<TextView>(R.id.tv_value_unit)?.text =
            resources.getString(R.string.bt_oto)
    }

    override fun bindLayout(): Int {
        return R.layout.bt_layout_value
    }
}
