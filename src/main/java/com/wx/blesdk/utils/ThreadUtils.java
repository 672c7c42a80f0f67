package com.wx.blesdk.utils;

public class ThreadUtils {

    /**
     * Runs at once on the main thread, else posts to it. GATT callbacks arrive on binder threads.
     */
    public static void runOnUiThread(Runnable runnable) {
        com.blankj.utilcode.util.ThreadUtils.runOnUiThread(runnable);
    }
}
