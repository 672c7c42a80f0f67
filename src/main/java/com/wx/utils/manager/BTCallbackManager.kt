/*
 * Singleton hub that relays Bluetooth connection and data events to registered listeners on the UI
 * thread. It keeps a weak reference to the latest BTParse, so new listeners get its current state
 * replayed, and a disconnect drops that reference.
 */
package com.wx.utils.manager

import com.blankj.utilcode.util.ThreadUtils
import com.wx.btview.base.Unit
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTStateListener

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

object BTCallbackManager : BTStateListener, BTInfoListener {
    private var btParse: WeakReference<BTParse>? = null
    private val btStateListenerList: CopyOnWriteArraySet<BTStateListener> by lazy { CopyOnWriteArraySet() }
    private val btInfoListenerList: CopyOnWriteArraySet<BTInfoListener> by lazy { CopyOnWriteArraySet() }

    /**
     * 默认英里
     */
    var unit: Unit = Unit.MILE

    fun addBTStateListener(listener: BTStateListener?) {
        if (listener == null) return
        btStateListenerList.add(listener)
        // Any non-null btParse reference counts as connected, so the new listener gets
        // onBluetoothConnect at once, even if the weakly held parser is gone.
        btParse?.let {
            listener.onBluetoothConnect()
        }
    }

    fun removeBTStateListener(listener: BTStateListener?) {
        if (listener == null) return
        btStateListenerList.remove(listener)
    }

    fun addBTInfoListener(listener: BTInfoListener?) {
        if (listener == null) return
        btInfoListenerList.add(listener)
        // Replays the current data on the caller's thread, unlike the broadcasts, which are posted
        // to the UI thread.
        getBTParse()?.let { listener.onUpdateInfo(it) }
    }

    fun removeBTInfoListener(listener: BTInfoListener?) {
        if (listener == null) return
        btInfoListenerList.remove(listener)
    }

    override fun onBluetoothConnect() {
        ThreadUtils.runOnUiThread {
            for (listener in btStateListenerList) {
                listener.onBluetoothConnect()
            }
        }
    }

    override fun onBluetoothDisconnect() {
        ThreadUtils.runOnUiThread {
            // Cleared inside the posted block, so it runs on the UI thread before listeners hear
            // of the disconnect.
            btParse = null
            for (listener in btStateListenerList) {
                listener.onBluetoothDisconnect()
            }
        }
    }

    fun getBTParse(): BTParse? = btParse?.get()

    override fun onUpdateInfo(btParse: BTParse) {
        // Stored before posting, so an addBTInfoListener call made in between already sees this
        // parser.
        BTCallbackManager.btParse = WeakReference(btParse)
        ThreadUtils.runOnUiThread {
            for (listener in btInfoListenerList) {
                listener.onUpdateInfo(btParse)
            }
        }
    }
}
