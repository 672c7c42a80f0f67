/*
 * Shows a fixed speed-limit label with an optional icon and background, plus three segment texts
 * (tv_1, tv_2, tv_3 with separators line1 and line2) whose visibility and colors follow received
 * data. onUpdateInfo reads BTType.GearSpeed as the highlighted segment and BTType.MaxSpeed as the
 * segment layout, and then calls updateView. Icon, icon size and background are kept in fields, so
 * each updateView applies them again.
 */
package com.wx.btview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wx.btview.base.BaseOneBTWidget
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType

/**
 * 限速
 */
class BTSpeedLimitWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOneBTWidget(context, attrs, defStyleAttr) {

    /**
     * onUpdateInfo uses this 0 when GearSpeed is absent, which gives the segment-0 coloring.
     */
    override fun getDefaultValue(): Int = 0

    override fun bindLayout(): Int {
        return R.layout.bt_layout_speed_limit
    }

    override fun getDataType(): BTType {
        return BTType.GearSpeed
    }

    /**图标*/
    private var resId: Int = 0

    /**
     * Dimension resource used for both icon width and height; 0 keeps the layout size.
     */
    private var dimenRes: Int = 0

    /**
     * Background resource kept so updateView can apply it again; 0 means none has been set.
     */
    private var bgId: Int = 0

    /**
     * Stores the icon and its size and redraws right away; passing 0 for either keeps the current
     * image or size.
     */
    fun setValue(text: String, resId: Int, dimenRes: Int = 0) {
        this.resId = resId
        this.dimenRes = dimenRes
        updateView()
    }

    override fun onUpdateInfo(btParse: BTParse) {
        super.onUpdateInfo(btParse)
        // Highlighted segment index; 0, 1 and 2 each pick a color pattern below.
        val v = btParse.getValue(getDataType(), getDefaultValue())

        updateView()

        // MaxSpeed defaults to 1 when absent, and 1 or any value not matched below leaves
        // visibility as it was. These lookups are not null-safe, so the layout must contain tv_1,
        // tv_2, tv_3, line1 and line2. Example: MaxSpeed 2 hides tv_1 and line1 and shows tv_2,
        // line2 and tv_3.
        when (btParse.getValue(BTType.MaxSpeed, 1)) {
            // Only tv_2 stays visible.
            0 -> {
                findViewById<TextView>(R.id.tv_1).visibility = View.GONE
                findViewById<TextView>(R.id.line1).visibility = View.GONE
                findViewById<TextView>(R.id.tv_2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.line2).visibility = View.GONE
                findViewById<TextView>(R.id.tv_3).visibility = View.GONE
            }

            2 -> {
                findViewById<TextView>(R.id.tv_1).visibility = View.GONE
                findViewById<TextView>(R.id.line1).visibility = View.GONE
                findViewById<TextView>(R.id.tv_2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.line2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_3).visibility = View.VISIBLE
            }

            // All five views are shown first, then v trims them. v 0 or 1 hides tv_1 and line1,
            // the same as MaxSpeed 2. v 2 hides tv_2 and line2. Any other v keeps all five
            // visible.
            3 -> {
                findViewById<TextView>(R.id.tv_1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.line1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.line2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_3).visibility = View.VISIBLE
                when (v) {
                    0 -> {
                        findViewById<TextView>(R.id.tv_1).visibility = View.GONE
                        findViewById<TextView>(R.id.line1).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.line2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_3).visibility = View.VISIBLE
                    }

                    1 -> {
                        findViewById<TextView>(R.id.tv_1).visibility = View.GONE
                        findViewById<TextView>(R.id.line1).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.line2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_3).visibility = View.VISIBLE
                    }

                    2 -> {
                        findViewById<TextView>(R.id.tv_1).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.line1).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_2).visibility = View.GONE
                        findViewById<TextView>(R.id.line2).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_3).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The highlighted segment turns white and the others black: v 0 whitens tv_2, v 1 whitens
        // tv_3, v 2 whitens tv_1. Any other v keeps the previous colors.
        when (v) {
            0 -> {
                findViewById<TextView>(R.id.tv_1).setTextColor(context.resources.getColor(R.color.color_000000))
                findViewById<TextView>(R.id.tv_2).setTextColor(context.resources.getColor(R.color.color_FFFFFF))
                findViewById<TextView>(R.id.tv_3).setTextColor(context.resources.getColor(R.color.color_000000))
            }

            1 -> {
                findViewById<TextView>(R.id.tv_1).setTextColor(context.resources.getColor(R.color.color_000000))
                findViewById<TextView>(R.id.tv_2).setTextColor(context.resources.getColor(R.color.color_000000))
                findViewById<TextView>(R.id.tv_3).setTextColor(context.resources.getColor(R.color.color_FFFFFF))
            }

            2 -> {
                findViewById<TextView>(R.id.tv_1).setTextColor(context.resources.getColor(R.color.color_FFFFFF))
                findViewById<TextView>(R.id.tv_2).setTextColor(context.resources.getColor(R.color.color_000000))
                findViewById<TextView>(R.id.tv_3).setTextColor(context.resources.getColor(R.color.color_000000))
            }
        }
    }

    /**
     * The label text is always R.string.bt_speed_limit. The font comes from the typeface property
     * each time.
     */
    override fun updateView() {
        findViewById<TextView>(R.id.tv_value)?.setTypeface(typeface)
        if (resId != 0) {
            findViewById<ImageView>(R.id.iv_image)?.setImageResource(resId)
        }
        if (dimenRes != 0) {
            findViewById<ImageView>(R.id.iv_image)?.layoutParams?.height =
                context.resources.getDimensionPixelSize(dimenRes)
            findViewById<ImageView>(R.id.iv_image)?.layoutParams?.width =
                context.resources.getDimensionPixelSize(dimenRes)
        }
        findViewById<TextView>(R.id.tv_value)?.setText(R.string.bt_speed_limit)
        // Applies the stored background again so it follows every redraw.
        if (bgId != 0) {
            setImageBackground(bgId)
        }
    }

    /**
     * Passes the selected state down to the label so state-based resources on it can react.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        findViewById<TextView>(R.id.tv_value)?.isSelected = selected
    }

    /**
     * The id is stored before it is applied, so later updateView calls apply it again even if
     * iv_bg is not found now.
     */
    fun setImageBackground(bgId: Int) {
        this.bgId = bgId
        findViewById<RelativeLayout?>(R.id.iv_bg)?.setBackgroundResource(bgId)
    }

    /**
     * The font is not stored, so the next updateView sets tv_value back to the typeface property.
     */
    fun setTypeface(tf: Typeface) {
        findViewById<TextView?>(R.id.tv_value)?.setTypeface(tf)
    }
}
