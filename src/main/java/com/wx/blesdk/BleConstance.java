/*
 * Shared static BLE state: the list of accepted UUID sets, which each manager's init clears and
 * refills, and a handler bound to the main looper.
 */
package com.wx.blesdk;

import android.os.Handler;
import android.os.Looper;

import com.wx.blesdk.common.BleUUID;

import java.util.ArrayList;
import java.util.UUID;

public class BleConstance {
    public static final ArrayList<BleUUID> bleUUIDS = new  ArrayList<>();
    public static final Handler mHandler = new Handler(Looper.getMainLooper());

    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static boolean isWirteFinish = false;

}
