/*
 * Centered yes/no dialog with a title, a content text and cancel and confirm buttons, all set to
 * the shared typeface. Confirm runs onSureClickListener and then dismisses, and cancel only
 * dismisses.
 */
package com.wx.bluetooth.oto.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wx.bluetooth.R
import com.wx.utils.base.BaseAlertDialog
import kotlinx.android.synthetic.main.dialog_custom.*

class BTCustomDialog(context: Context) : BaseAlertDialog(context) {
    // Optional; when null, confirm just dismisses.
    var onSureClickListener: (() -> Unit)? = null

    override fun updateView() {
        applyDeBounceClickListener(
            findViewById(R.id.tv_dialog_cancel),
            findViewById(R.id.tv_dialog_sure)
        )
        tv_top_title.typeface = typeface
        tv_content.typeface = typeface
        tv_dialog_cancel.typeface = typeface
        tv_dialog_sure.typeface = typeface
    }

    override fun onDeBounceClick(view: View) {
        when (view.id) {
            R.id.tv_dialog_cancel -> {
                dismiss()
            }
            R.id.tv_dialog_sure -> {
                // The listener runs before dismiss, so the dialog is still showing while it
                // executes.
                onSureClickListener?.invoke()
                dismiss()
            }
        }
    }

    override fun show() {
        super.show()
        window?.setGravity(Gravity.CENTER)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // The attributes are read and written back unchanged, so the size is not overridden here.
        val lp: WindowManager.LayoutParams? = window?.attributes
        window?.attributes = lp

        window?.setBackgroundDrawable(null)
    }

    override fun bindLayout(): Int {
        return R.layout.dialog_custom
    }

    override fun initData(savedInstanceState: Bundle?) {
    }
}
