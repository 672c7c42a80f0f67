/*
 * Bottom-anchored, full-width dialog that lists twelve shutdown times from 5 to 60 minutes.
 * Tapping a row records it as the selection and redraws the list so that row is highlighted.
 * Confirm dismisses the dialog and passes the selected minutes to the callback, and cancel only
 * dismisses. The selection starts at 5 minutes.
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

class BTCloseTimeDialog(context: Context) : BaseAlertDialog(context) {

    private val adapter by lazy { TimeDialogAdapter(context) }

    override fun updateView() {
        lv_dialog_content.adapter = adapter
        applyDeBounceClickListener(tv_dialog_sure, tv_dialog_cancel)
        // A row tap only changes the selection; nothing reaches the callback until confirm.
        lv_dialog_content?.setOnItemClickListener { _, _, i, _ ->
            adapter.selectData = adapter.getItem(i)
            adapter.notifyDataSetChanged()
        }
        tv_top_title.text = context.getString(R.string.set_dormant_shutdown_time)
        tv_top_title.typeface = typeface
        tv_dialog_cancel.typeface = typeface
        tv_dialog_sure.typeface = typeface
    }

    override fun onDeBounceClick(view: View) {
        when (view.id) {
            R.id.tv_dialog_cancel -> dismiss()
            R.id.tv_dialog_sure -> {
                dismiss()
                // Passes the minutes value itself (for example 15), not the row index.
                callback?.invoke(adapter.selectData)
            }
        }
    }

    private var callback: ((Int) -> Unit)? = null

    override fun bindLayout(): Int {
        return R.layout.bt_dialog_time
    }

    // The callback fires only from the confirm button. If none is set, the choice is dropped.
    fun setOnItemClick(callback: (Int) -> Unit) {
        this.callback=callback
    }

    override fun show() {
        // The window settings are applied after super.show(): bottom gravity, no decor padding,
        // full width, wrap-content height and no background drawable.
        super.show()
        window?.setGravity(Gravity.BOTTOM)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = lp

        window?.setBackgroundDrawable(null)
    }

    override fun initData(savedInstanceState: Bundle?) {}

    inner class TimeDialogAdapter(context: Context) :
        BaseListAdapter<Int, ViewHolder>(context) {

        override fun getViewHolder(view: View): ViewHolder {
            return ViewHolder(view)
        }

        var selectData = 0

        init {
            // Fills 5, 10, …, 60.
            for (i in 1..12) {
                dataList.add(i * 5)
            }
            selectData = dataList[0]
        }

        override fun convert(holder: ViewHolder, bean: Int?, position: Int) {
            holder.view.tv_item.text = "$bean MIN"
            holder.view.tv_item.typeface = typeface

            // The match is by value, and since all values are distinct exactly one row is
            // highlighted.
            holder.view.tv_item.isSelected = (bean == selectData)
        }

        override fun getLayoutId(): Int {
            return R.layout.dialog_time_item
        }
    }

    inner class ViewHolder(val view: View)

}
