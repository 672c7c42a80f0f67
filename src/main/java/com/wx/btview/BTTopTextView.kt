/*
 * Displays caller-supplied text with an optional icon and background. Incoming BTParse updates are
 * ignored, so content changes only through setValue, setImageBackground and setTypeface. setValue
 * stores text, icon and size in fields and redraws, and updateView applies every stored value
 * again.
 */
package com.wx.btview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wx.btview.base.BaseBTWidget
import com.wx.utils.bluetooth.BTParse

/**
 * 小图标加上字
 */
class BTTopTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseBTWidget(context, attrs, defStyleAttr) {
    override fun bindLayout(): Int {
        return R.layout.bt_layout_toptext
    }

    /**文字*/
    private var textString: String = ""

    /**图标*/
    private var resId: Int = 0

    private var dimenRes: Int = 0

    private var bgId: Int = 0

    /**
     * A resId or dimenRes of 0 keeps the current image or size, and dimenRes sets both width and
     * height.
     */
    fun setValue(text: String, resId: Int, dimenRes: Int = 0) {
        this.textString = text
        this.resId = resId
        this.dimenRes = dimenRes
        updateView()
    }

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
        findViewById<TextView>(R.id.tv_value)?.setText(textString)
        if (bgId != 0) {
            setImageBackground(bgId)
        }
    }

    /**
     * Left empty, so Bluetooth data never changes this view.
     */
    override fun onUpdateInfo(btParse: BTParse) {

    }

    /**
     * Selection goes to both text and icon, so state-based resources on either can react.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        findViewById<TextView>(R.id.tv_value)?.isSelected = selected
        findViewById<ImageView>(R.id.iv_image)?.isSelected = selected
    }

    /**
     * Stored so that each updateView applies the background again.
     */
    fun setImageBackground(bgId: Int) {
        this.bgId = bgId
        findViewById<RelativeLayout?>(R.id.iv_bg)?.setBackgroundResource(bgId)
    }

    /**
     * Not stored; the next updateView sets tv_value back to the typeface property.
     */
    fun setTypeface(tf: Typeface) {
        findViewById<TextView?>(R.id.tv_value)?.setTypeface(tf)
    }
}
