/*
 * Bottom-anchored dialog for picking a duration of 0, 5, 10, 15 or 20 minutes. Tapping a row only
 * moves the adapter's selectData highlight. The chosen value reaches the callback only when the
 * confirm button is pressed, and cancel closes the dialog without calling it. show stretches the
 * window across the bottom of the screen with no padding or background.
 */
package com.wx.bluetooth.oto.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wx.bluetooth.R
import com.wx.utils.base.BaseAlertDialog
import com.wx.utils.base.BaseListAdapter
import kotlinx.android.synthetic.main.bt_dialog_time.*
import kotlinx.android.synthetic.main.dialog_time_item.view.*

class BTTimeDialog(context: Context) : BaseAlertDialog(context) {
    private val adapter by lazy { TimeDialogAdapter(context) }
    private var callback: ((Int) -> Unit)? = null
    override fun updateView() {
        lv_dialog_content.adapter = adapter
        applyDeBounceClickListener(tv_dialog_sure, tv_dialog_cancel)
        // The selection is stored as the value rather than the position, and notifyDataSetChanged
        // re-runs convert so the highlight moves to the tapped row.
        lv_dialog_content?.setOnItemClickListener { _, _, position, _ ->
            adapter.selectData = adapter.getItem(position)
            adapter.notifyDataSetChanged()
        }
        tv_top_title.typeface = typeface
        tv_dialog_cancel.typeface = typeface
        tv_dialog_sure.typeface = typeface
    }

    override fun onDeBounceClick(view: View) {
        when (view.id) {
            R.id.tv_dialog_cancel -> dismiss()
            R.id.tv_dialog_sure -> {
                // Closes first, then passes the last tapped value to the callback, or 0 if no row
                // was tapped.
                dismiss()
                callback?.invoke(adapter.selectData)
            }
        }
    }

    fun setOnItemClick(callback: (Int) -> Unit) {
        this.callback = callback
    }

    override fun show() {
        super.show()
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM) // 显示在底部
            // Removing the decor padding here and the background below lets the MATCH_PARENT width
            // reach both screen edges.
            window.decorView.setPadding(0, 0, 0, 0)
            var lp = window.attributes
            // 获取对话框当前的参数值
            lp.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度设置为填充父窗体
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
            window.setBackgroundDrawable(null)
        }
    }

    override fun bindLayout(): Int = R.layout.bt_dialog_time

    override fun initData(savedInstanceState: Bundle?) {
    }

    inner class TimeDialogAdapter(context: Context) : BaseListAdapter<Int, ViewHolder>(context) {
        var selectData = 0

        override fun getLayoutId(): Int = R.layout.dialog_time_item

        init {
            // The inclusive range 0..4 yields five entries: 0, 5, 10, 15 and 20.
            for (i in 0..4) {
                dataList.add(i * 5)
            }
            // Defaults to 0, the no-timer entry, so confirming without tapping returns 0.
            selectData = dataList[0]
        }

        override fun getViewHolder(view: View): ViewHolder = ViewHolder(view)

        override fun convert(holder: ViewHolder, bean: Int?, position: Int) {
            // The label depends on position, so row 0 reads as no timer only while 0 stays first
            // in dataList.
            if (position == 0) {
                holder.view.tv_item.text = "不计时"
            } else {
                holder.view.tv_item.text = "${bean}分钟"
            }
            // All values in the list differ, so at most one row is highlighted at a time.
            holder.view.tv_item.isSelected = bean != null && bean == selectData
            holder.view.tv_item.typeface = typeface
        }
    }

    inner class ViewHolder(val view: View)


}
