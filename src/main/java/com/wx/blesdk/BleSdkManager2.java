/*
 * Keeps a single manager that drives a bound BleBluetoothService through its binder and turns the
 * service's events into listener calls. The app binds with getConnection, and until the binder
 * arrives connect, write and disconnect return at once. Once registered with EventBus,
 * onMessageEvent gets string events on the main thread. SERVICE_FOUND runs checkValid, which
 * matches discovered services against the configured UUID sets and on a match stores the service,
 * enables notifications and reports success. DISCONNECTED reports failure and starts reconnecting,
 * and DATANOTIFY pulls the receive buffer. A static main-looper handler holds the timeout and
 * reconnect timers, and the device field is the reconnect target.
 */
package com.wx.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.blankj.utilcode.util.ToastUtils;
import com.wx.blesdk.bean.MessageEvent;
import com.wx.blesdk.common.BleConfig;
import com.wx.blesdk.common.BleGattService;
import com.wx.blesdk.common.BleUUID;
import com.wx.blesdk.search.BleScanManager2;
import com.wx.blesdk.service.BleBluetoothService;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleSdkManager2 {
    private static final String TAG = BleSdkManager2.class.getSimpleName();

    private static BleSdkManager2 manager = null;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanManager2 bleScanManager;
    private SdkManagerCallback sdkManagerCallback;
    private BleBluetoothService.MyBinder myBinder;
    private boolean isConnected;
    private BleGattService bleGattService;
    /**
     * Reconnect target: set by connect and cleared by disconnect or a failed match, which is what
     * stops retries.
     */
    private BluetoothDevice device;

    /**
     * Message codes: 1 shows the connection timeout, 2 the notify timeout, 3 retries connect and
     * re-posts itself.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtils.showShort("device connection timed out");
                    break;
                case 2:
                    ToastUtils.showShort("device notify fail");
                    break;
                case 3:
                    // Trace with a device set: connect removes every pending message and posts
                    // code 1 at 4500 ms, then code 3 is posted again at 5000 ms, so each retry
                    // shows a timeout toast just before the next retry unless SERVICE_FOUND
                    // removes code 1 and NOTIFY_SUCCESS removes code 3.
                    if (BleSdkManager2.getInstance().device != null) {
                        BleSdkManager2.getInstance().connect(BleSdkManager2.getInstance().device);
                    }
                    handler.sendEmptyMessageDelayed(3, 5000);
                    break;
            }
        }
    };


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Losing the service sets this back to null, and connect, write and disconnect then
            // return at once.
            myBinder = (BleBluetoothService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myBinder = null;
        }
    };

    public static void init(Context context, BleConfig sdkConfig) {
        BleConstance.bleUUIDS.clear();
        BleConstance.bleUUIDS.addAll(sdkConfig.getBleUuidList());
        manager = new BleSdkManager2(context);
    }

    public static BleSdkManager2 getInstance() {
        if (manager == null) {
            throw new NullPointerException("manager is not init");
        }
        return manager;
    }

    private BleSdkManager2(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bleScanManager = new BleScanManager2(bluetoothAdapter);
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        if (myBinder == null) return;

        // Clearing all messages first keeps a timer from an earlier attempt, including the
        // reconnect loop, from firing during this one.
        handler.removeCallbacksAndMessages(null);
        myBinder.connect(bluetoothDevice);
        // Cleared so write drops data until checkValid matches a service for the new device.
        bleGattService = null;
        device = bluetoothDevice;
        // Shows the timeout toast after 4.5 seconds unless SERVICE_FOUND removes it first.
        handler.sendEmptyMessageDelayed(1, 4500);
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String message = messageEvent.getMessage();
        switch (message) {
            case "SERVICE_FOUND":
                // Discovery cancels the timeout; with no usable match the target is cleared before
                // disconnecting, so a DISCONNECTED event that follows does not reconnect.
                handler.removeMessages(1);
                if (!checkValid()) {
                    device = null;//停止重连
                    myBinder.disconnect();
                }
                break;
            case "DISCONNECTED":
                // Reports failure first, then, if a target is still set, reconnects at once and
                // starts the 5-second retry loop; connect clears messages before that post, so the
                // loop message survives.
                onDisconnect();
                if (device != null) {
                    connect(device);//重连一次
                    handler.sendEmptyMessageDelayed(3, 5000);//5秒连一次
                }
                break;
            case "NOTIFY_SUCCESS":
                // Notifications confirmed: cancels the notify timeout and any retry loop.
                handler.removeMessages(2);
                handler.removeMessages(3);
                break;
            case "DATANOTIFY":
                onResultData();
                break;
        }
    }

    /**
     * Compares service UUIDs as strings and returns the first configured set in list order, or
     * null when none matches.
     */
    private BleUUID getBleUUID(BluetoothGattService bluetoothGattService) {
        UUID uuidService = bluetoothGattService.getUuid();
        for (BleUUID item : BleConstance.bleUUIDS) {
            if (uuidService.toString().equals(item.getService().toString())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Services are tried in the binder's order, and the first whose UUID matches a configured set
     * and that has both the notify and write characteristics wins. Example: a matching service
     * that lacks its write characteristic is skipped and the next one tried. Any exception ends
     * the search with false.
     */
    public boolean checkValid() {
        try {
            if (myBinder == null) return false;
            List<BluetoothGattService> gattServices = myBinder.getServices();
            for (BluetoothGattService bluetoothGattService : gattServices) {
                BleUUID bleUUID = getBleUUID(bluetoothGattService);
                if (bleUUID != null) {
                    BluetoothGattCharacteristic writeCharacteristic = null;
                    BluetoothGattCharacteristic notifyCharacteristic = null;
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            myBinder.getCharacters(bluetoothGattService.getUuid());
                    // If two characteristics share a UUID, the later one is kept.
                    for(BluetoothGattCharacteristic characteristic:gattCharacteristics){
                        if (bleUUID.getNotify().toString().equals(characteristic.getUuid().toString())) {
                            notifyCharacteristic = characteristic;
                        }
                        if (bleUUID.getWrite().toString().equals(characteristic.getUuid().toString())) {
                            writeCharacteristic = characteristic;
                        }
                    }

                    if (notifyCharacteristic != null && writeCharacteristic != null) {
                        BleGattService bleGattService = new BleGattService(bleUUID,bluetoothGattService, notifyCharacteristic, writeCharacteristic);
                        // onCallback runs before returning true, so success is reported inside
                        // this call.
                        onCallback(bleGattService);
                        return true;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public void write(byte[] bytes) {
        if (myBinder == null) return;
        // Without a matched service the data is dropped silently; the binder gets the write UUID
        // as a string and finds the characteristic itself.
        if (bleGattService != null) {
            myBinder.writeCharacteristic(bleGattService.getBleUUID().getWrite().toString(), bytes);
        }
    }

    public void disconnect() {
        if (myBinder == null) return;
        // Clearing the target before disconnecting keeps the resulting DISCONNECTED event from
        // reconnecting.
        device = null;
        myBinder.disconnect();
    }

    public BleScanManager2 getBleScanManager() {
        return bleScanManager;
    }

    public void release() {
        disconnect();
        bleScanManager.stopScan();
    }

    /**
     * Runs on the main thread through onMessageEvent and keeps the listener, so each later
     * disconnect is reported as well.
     */
    private void onDisconnect() {
        isConnected = false;
        if (sdkManagerCallback != null) {
            sdkManagerCallback.onFailure();
        }
    }

    private void onCallback(final BleGattService bleGattService) {
        if (myBinder == null) return;
        // A notify timer left from an earlier match is removed before a new one is armed.
        handler.removeMessages(2);
        isConnected = true;
        this.bleGattService = bleGattService;
        myBinder.setNotify(bleGattService.getGattService(),
                bleGattService.getNotifyCharacteristic(), true);
        // Success is reported as soon as notifications are requested, before NOTIFY_SUCCESS
        // confirms them.
        if (sdkManagerCallback != null) {
            sdkManagerCallback.onSuccess(bleGattService.getBleUUID().getType());
        }
        // The notify toast shows after 3.5 seconds unless NOTIFY_SUCCESS cancels it.
        handler.sendEmptyMessageDelayed(2, 3500);
    }

    private void onResultData() {
        if (myBinder == null) return;
        if (sdkManagerCallback == null) {
            return;
        }
        // The data is pulled from the binder's buffer rather than carried by the event; a null
        // buffer is skipped.
        byte[] data = myBinder.getReceiveBuffer();
        if (data != null) {
            sdkManagerCallback.onResult(data);
        }
    }

    /**
     * Both static helpers go through getInstance, so they throw before init.
     */
    public static boolean isEnabled()  {
        return getInstance().bluetoothAdapter.isEnabled();
    }

    public static boolean enable()  {
        return getInstance().bluetoothAdapter.enable();
    }

    public void setSdkManagerCallback(SdkManagerCallback sdkManagerCallback) {
        this.sdkManagerCallback = sdkManagerCallback;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * 蓝牙连接回调
     */
    public interface SdkManagerCallback {
        void onSuccess(int type);
        void onFailure();
        void onResult(byte[] recevieData);
    }
}
