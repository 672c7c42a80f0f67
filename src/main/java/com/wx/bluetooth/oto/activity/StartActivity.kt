/*
 * Splash screen that waits one second, then opens MainActivity in a new task and finishes itself.
 */
package com.wx.bluetooth.oto.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.wx.bluetooth.R
import com.wx.utils.base.GWBaseActivity

class StartActivity : GWBaseActivity() {
    /**
     * Kept as a field so that onDestroy can remove the pending delayed start.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun bindLayout(): Int {
        return R.layout.act_start
    }

    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun updateView() {
        handler.postDelayed({
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }, 1000)
    }

    override fun onDeBounceClick(view: View) {
    }

    override fun onDestroy() {
        // Closed within the second (Back): the hand-over is dropped, so MainActivity does not open.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
