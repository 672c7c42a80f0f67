/*
 * Shows a two-option mode selector for BTType.Mode data. updateView highlights one of two images
 * from the current value, and the click handlers set that highlight at once and report the chosen
 * mode (1 or 2) through onModeClickListener. The handlers are wired in onAttachedToWindow, so taps
 * do nothing before the view is attached.
 */
package com.wx.btview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTType

/**
 * 模式
 */
class BTModeWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {

    override fun getDataType(): BTType {
        return BTType.Mode
    }

    override fun bindLayout(): Int {
        return R.layout.bt_layout_mode
    }

    /**
     * Called with 1 or 2 on a tap; when null, a tap still moves the highlight but reports nothing.
     */
    var onModeClickListener: ((Int) -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<ImageView>(R.id.iv_mode_1)?.setOnClickListener {
            findViewById<ImageView>(R.id.iv_mode_1)?.alpha = 1f
            findViewById<ImageView>(R.id.iv_mode_2)?.alpha = 0f
            onModeClickListener?.invoke(1)
        }
        findViewById<ImageView>(R.id.iv_mode_2)?.setOnClickListener {
            findViewById<ImageView>(R.id.iv_mode_1)?.alpha = 0f
            findViewById<ImageView>(R.id.iv_mode_2)?.alpha = 1f
            onModeClickListener?.invoke(2)
        }
    }

    override fun updateView() {
        findViewById<TextView>(R.id.tv_value)?.setTypeface(typeface)
        findViewById<TextView>(R.id.tv_mode_1)?.setTypeface(typeface)
        findViewById<TextView>(R.id.tv_mode_2)?.setTypeface(typeface)
        // Value 0 counts as mode 1, so mode 1 shows by default; a value other than 0, 1 or 2 hides
        // both images.
        findViewById<ImageView>(R.id.iv_mode_1)?.alpha =
            when (value) {
                1, 0 -> {
                    1f
                }

                else -> {
                    0f
                }
            }
        findViewById<ImageView>(R.id.iv_mode_2)?.alpha =
            when (value) {
                2 -> {
                    1f
                }

                else -> {
                    0f
                }
            }
    }
}
