/*
 * Two overlapping images stand for light off and on, and only one is opaque at a time. Device data
 * sets them through updateView, while taps flip them immediately and report the choice through
 * onLightClickListener.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTType

/**
 * Light on/off switch; reports 1 (open) or 0 (close) through [onLightClickListener].
 */
class BTLightWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseOneBTWidget(context, attrs, defStyleAttr) {

    override fun getDataType(): BTType {
        return BTType.LightState
    }

    override fun bindLayout(): Int {
        return R.layout.bt_layout_light
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Listeners are installed on each attach; setOnClickListener replaces any earlier one, so
        // reattaching does not stack handlers.
        findViewById<ImageView>(R.id.iv_mode_open)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The tap changes only the images; the stored LightState value stays as it was
                // until the next updateView redraws from data.
                findViewById<ImageView>(R.id.iv_mode_open)?.setAlpha(1.0f)
                findViewById<ImageView>(R.id.iv_mode_close)?.setAlpha(0.0f)
                onLightClickListener?.invoke(1)
            }
        })
        findViewById<ImageView>(R.id.iv_mode_close)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.iv_mode_close)?.setAlpha(1.0f)
                findViewById<ImageView>(R.id.iv_mode_open)?.setAlpha(0.0f)
                onLightClickListener?.invoke(0)
            }
        })

    }

    override fun updateView() {

        findViewById<TextView>(R.id.tv_value)?.typeface = typeface

        // Zero shows the off image and every other value the on image.
        findViewById<ImageView>(R.id.iv_mode_close)?.setAlpha(if (value == 0) 1.0f else 0.0f)
        findViewById<ImageView>(R.id.iv_mode_open)?.setAlpha(if (value == 0) 0.0f else 1.0f)
    }

    /**
     * Null by default, in which case taps still toggle the images but report nothing.
     */
    var onLightClickListener: ((mode: Int) -> Unit)? = null
}
