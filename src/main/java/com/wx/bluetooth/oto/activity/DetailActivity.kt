/*
 * Shows a details screen with the installed app version and closes when the top-left view is
 * tapped.
 */
package com.wx.bluetooth.oto.activity

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.AppUtils
import com.wx.bluetooth.R
import com.wx.utils.base.GWBaseActivity
import kotlinx.android.synthetic.main.act_detail.*

class DetailActivity : GWBaseActivity() {
    // Nothing to load here, because updateView reads the version directly.
    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun updateView() {
        iv_top_center.text="详细信息"
        tv_version.text="版本号："+AppUtils.getAppVersionName()
        // Without this registration, taps on the top-left view would never reach onDeBounceClick.
        applyDeBounceClickListener(iv_top_left)
    }

    override fun bindLayout(): Int {
     return R.layout.act_detail
    }

    override fun onDeBounceClick(view: View) {
        when(view.id){
            com.li.scooty.R.id.iv_top_left->{
                finish()
            }
        }
    }

}
