/*
 * Turns the Speed reading into displayed text and a speed-bar image. value, unit and typeface come
 * from BaseOneBTWidget. updateView scales value down by 100, caps the number at gearSpeed for the
 * text, and picks one of thirteen bar images from a level between 0 and 12.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType
import kotlin.math.roundToInt

/**
 * Speedometer: shows the current speed, capped at [gearSpeed], with its unit and a speed bar image.
 */
class BTMeterWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseOneBTWidget(context, attrs, defStyleAttr) {

    private var lastProgress = 0f
    /**
     * Upper bound for the displayed number and the speed that maps to the full bar.
     */
    private var gearSpeed = 35
    override fun bindLayout(): Int {
        return R.layout.bt_layout_meter
    }

    override fun getDataType(): BTType {
        return BTType.Speed
    }

    /**
     * When this -1 is the value it rounds to 0, so the text shows 0 and the bar is hidden.
     */
    override fun getDefaultValue(): Int {
        return -1
    }

    override fun updateView() {
        findViewById<TextView>(R.id.tv_speed)?.typeface = typeface
        findViewById<TextView>(R.id.tv_unit)?.typeface = typeface
        var speedValue = "0"
        // Both branches compute the same number; the unit only selects the label.
        if (unit == BTParse.UNIT_MILE) {
            // Raw values are hundredths: 2549 becomes 25, and 4000 becomes 40, then capped to 35.
            var speed = (value / 100.0).roundToInt()
            if (speed > gearSpeed){
                speed = gearSpeed
            }
            speedValue = speed.toString()
            findViewById<TextView>(R.id.tv_unit)?.text = "MP/H"
        } else {
            var speed = (value / 100.0).roundToInt()
            if (speed > gearSpeed){
               speed =  gearSpeed
            }
            speedValue = speed.toString()
            findViewById<TextView>(R.id.tv_unit)?.text = "KM/H"
        }
        if (value == 0) {
            findViewById<TextView>(R.id.tv_speed)?.text = "0"
        } else {
            findViewById<TextView>(R.id.tv_speed)?.text = speedValue
        }
        // The level uses the uncapped rounded speed with integer division: 25 gives 300 / 35 = 8,
        // selecting xfy_speed_8; 35 or more reaches 12 and the last image, and below 3 gives 0.
        var speedLevel = (value / 100.0).roundToInt() * 12 / gearSpeed
        var speed_resid = when {
            speedLevel >= 12 -> R.mipmap.xfy_speed_14
            speedLevel > 11 -> R.mipmap.xfy_speed_13
            speedLevel > 10 -> R.mipmap.xfy_speed_12
            speedLevel > 9 -> R.mipmap.xfy_speed_11
            speedLevel > 8 -> R.mipmap.xfy_speed_9
            speedLevel > 7 -> R.mipmap.xfy_speed_8
            speedLevel > 6 -> R.mipmap.xfy_speed_7
            speedLevel > 5 -> R.mipmap.xfy_speed_6
            speedLevel > 4 -> R.mipmap.xfy_speed_5
            speedLevel > 3 -> R.mipmap.xfy_speed_4
            speedLevel > 2 -> R.mipmap.xfy_speed_3
            speedLevel > 1 -> R.mipmap.xfy_speed_2
            speedLevel > 0 -> R.mipmap.xfy_speed_1
            else -> 0
        }
        // Level 0 hides the bar instead of showing an image.
        if (speed_resid == 0) {
            findViewById<ImageView>(R.id.iv_speed).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_speed).setImageResource(speed_resid)
            findViewById<ImageView>(R.id.iv_speed).visibility = View.VISIBLE
        }


    }


    companion object {
        const val MAX_SPEED = 40
        const val ANGLE = 0.0f
        const val VARIATE = 6.75f
        const val METER_ANGLE = 270.0f
    }
}
