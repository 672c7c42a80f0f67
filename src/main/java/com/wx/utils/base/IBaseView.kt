/*
 * Hooks the base activity and dialog call in order: initData, then bindLayout's layout, then
 * updateView; debounced clicks go to onDeBounceClick.
 */
package com.wx.utils.base

import android.os.Bundle
import android.view.View

interface IBaseView {

    /**
     * 获取layoutId
     */
    fun bindLayout(): Int

    /**
     * 初始化数据
     */
    fun initData(savedInstanceState: Bundle?)

    /**
     * 按钮点击
     */
    fun onDeBounceClick(view: View)

    /**
     * 更新View
     */
    fun updateView()
}
