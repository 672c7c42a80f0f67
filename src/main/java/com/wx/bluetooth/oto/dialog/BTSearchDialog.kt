/*
 * Shows a list of Bluetooth devices found during a search and lets the caller react when one is
 * tapped. The search code feeds devices in through the public adapter's add method. That method
 * drops null and repeated devices and puts devices with a name at the top. A tap passes that row's
 * device to the callback set with setOnItemClick. Selecting a device does not close the dialog;
 * only the close icon does.
 */
package com.wx.bluetooth.oto.dialog

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ScreenUtils
import com.wx.bluetooth.R
import com.wx.utils.base.BaseAlertDialog
import com.wx.utils.base.BaseListAdapter
import kotlinx.android.synthetic.main.adapter_search_item.view.*
import kotlinx.android.synthetic.main.bt_dialog_search.*

class BTSearchDialog(context: Context) : BaseAlertDialog(context) {
    // Public so the code running the scan can push each found device into the list through add.
    val adapter by lazy { SearchAdapter(context) }
    private var callback: ((BluetoothDevice) -> Unit)? = null
    override fun updateView() {
        listView_search.adapter = adapter
        // The callback is read at tap time, so setOnItemClick may be called before or after this
        // setup; with no callback set a tap does nothing and the dialog stays open.
        listView_search.setOnItemClickListener { _, _, position, _ ->
            callback?.invoke(adapter.getItem(position))
        }
        applyDeBounceClickListener(iv_closs_search)
        tv_top_title.typeface = typeface
    }

    override fun onDeBounceClick(view: View) {
        when (view.id) {
            R.id.iv_closs_search -> dismiss()
        }
    }

    /**
     * item 选择事件
     */
    fun setOnItemClick(callback: (BluetoothDevice) -> Unit) {
        this.callback = callback
    }


    // The size is applied after super.show(); for example, on a 1080x2340 screen the dialog
    // becomes 980 wide and 1170 tall.
    override fun show() {
        super.show()
        window?.let { window ->
            var attributes = window.attributes ?: return@let //获取对话框当前的参数值
            attributes.width = ScreenUtils.getScreenWidth() - 100
            attributes.height = ScreenUtils.getScreenHeight() / 2
            window.attributes = attributes
        }
    }

    override fun bindLayout(): Int = R.layout.bt_dialog_search
    override fun initData(savedInstanceState: Bundle?) {
    }

    inner class SearchAdapter(context: Context) : BaseListAdapter<BluetoothDevice, ViewHolder>(context) {
        override fun getLayoutId(): Int = R.layout.adapter_search_item

        override fun getViewHolder(view: View): ViewHolder = ViewHolder(view)

        override fun convert(holder: ViewHolder, bean: BluetoothDevice?, position: Int) {
            // The string template turns a null name or address into the text "null" rather than
            // leaving the field blank.
            holder.view.tv_ble_name.text = "${bean?.name}"
            holder.view.tv_ble_name.typeface = typeface
            holder.view.tv_ble_mac.text = "${bean?.address}"
            holder.view.tv_ble_mac.typeface = typeface
        }

        override fun add(bean: BluetoothDevice?) {
            bean ?: return
            // BluetoothDevice equality compares hardware addresses, so a device the scan reports
            // again is ignored.
            if (dataList.contains(bean)) return
            // Named devices are inserted at index 0, so the newest named device is shown first,
            // while unnamed ones collect at the bottom in arrival order.
            if (TextUtils.isEmpty(bean.name)) {
                dataList.add(bean)
            } else {
                dataList.add(0, bean)
            }
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(val view: View)


}
