/*
 * Base dialog whose onCreate runs the IBaseView hooks in order: initData, then the window's
 * content from bindLayout, then updateView. Any exception from these steps is logged, not
 * rethrown. Subclasses pass views to applyDeBounceClickListener so their clicks reach
 * onDeBounceClick with debouncing and a pressed-scale effect.
 */
package com.wx.utils.base

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.LogUtils

abstract class BaseAlertDialog(context: Context) : AlertDialog(context), IBaseView {

    /**
     * Typeface
     */
    protected val typeface: Typeface by lazy {
        // Loaded from assets on first access only; later reads reuse the same Typeface.
        Typeface.createFromAsset(context.assets, "fonts/lisu.ttf")
    }

    /**
     * 点击监听
     */
    private val mClickListener by lazy { View.OnClickListener{
        onDeBounceClick(it)
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {

            initData(savedInstanceState)

            window?.setContentView(bindLayout())

            updateView()
        } catch (e: Exception) {
            LogUtils.e(e)
        }
    }

    protected fun applyDeBounceClickListener(vararg views: View) {
        ClickUtils.applyGlobalDebouncing(views, mClickListener)
        ClickUtils.applyPressedViewScale(*views)
    }
}
