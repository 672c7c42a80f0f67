/*
 * Keeps a single manager that connects to one BLE device by address and relays its traffic to one
 * listener. init fills the shared UUID list and builds the instance, and getInstance must come
 * after it. connect hands the device to BleConnManager with this object as the GATT callback. When
 * onCallback later delivers a matched BleGattService, the manager stores it, turns notifications
 * on and reports success on the UI thread. write and notify do nothing until that service is
 * stored, and disconnect drops the service and the listener.
 */
package com.wx.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;
import com.wx.blesdk.common.BleConfig;
import com.wx.blesdk.common.BleGattCallback;
import com.wx.blesdk.common.BleGattService;
import com.wx.blesdk.connect.BleConnManager;
import com.wx.blesdk.search.BleScanManager;
import com.wx.blesdk.utils.ThreadUtils;

public class BleSdkManager implements BleGattCallback.Callback {
    private static BleSdkManager manager = null;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanManager bleScanManager;
    private BleConnManager bleConnManager;
    private SdkManagerCallback sdkManagerCallback;
    private Context context;
    /**
     * Set true in onCallback and false in onDisconnect; no other shown method changes it.
     */
    private boolean isConnected;
    private String address;
    private BluetoothGatt bluetoothGatt;
    private BleGattService bleGattService;

    /**
     * Clearing before adding means calling init twice leaves one copy of each configured UUID set,
     * not two; each call also replaces the instance.
     */
    public static void init(Context context, BleConfig sdkConfig) {
        BleConstance.bleUUIDS.clear();
        BleConstance.bleUUIDS.addAll(sdkConfig.getBleUuidList());
        manager = new BleSdkManager(context);
    }

    /**
     * Throws instead of returning null, so use before init fails at once.
     */
    public static BleSdkManager getInstance() {
        if (manager == null) {
            throw new NullPointerException("manager is not init");
        }
        return manager;
    }

    private BleSdkManager(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.context = context;
        bleConnManager = new BleConnManager(context);
        bleScanManager = new BleScanManager(bluetoothAdapter);
    }

    /**
     * Any earlier gatt and its service are cleared first, so a failed lookup or connect leaves them
     * null.
     * getRemoteDevice throws on a malformed address, and that is caught here. Returns true when no
     * gatt was obtained.
     */
    public boolean connect(String address) {
        bluetoothGatt = null;
        bleGattService = null;
        BluetoothDevice device;
        try {
            // The address is kept even if the lookup fails, but getAddress hides it until a gatt
            // exists.
            this.address = address;
            device = bluetoothAdapter.getRemoteDevice(address);
            bluetoothGatt = bleConnManager.connectGatt(device, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bluetoothGatt == null;
    }

    /**
     * Returns false until onCallback has stored a service; otherwise it looks the service up on
     * the live gatt by the stored UUID on each call and passes the characteristic with the write
     * UUID to BleConnManager, whose result is returned.
     */
    public boolean write(byte[] bytes) {
        if (bleGattService == null) {
            Log.e("IGattHandler", "bleGattService is null");
            return false;
        }
        Log.e("IGattHandler", "bleGattService is " + ConvertUtils.bytes2HexString(bytes));
        BluetoothGattService gattService = bluetoothGatt.getService(bleGattService.getBleUUID().getService());
        return bleConnManager.write(bluetoothGatt,gattService.getCharacteristic(bleGattService.getBleUUID().getWrite()),
                bytes);
    }

    public boolean notify(boolean isNotify) {
        if (bleGattService == null) {
            Log.e("IGattHandler", "bleGattService is null");
            return false;
        }
        // Uses the notify characteristic stored with the matched service rather than looking it up
        // again.
        return bleConnManager.notify(isNotify, bluetoothGatt, bleGattService.getNotifyCharacteristic());
    }

    /**
     * The listener is dropped too, so a later onDisconnect reports no failure, and a caller must
     * set the listener again before the next connect to hear about it.
     */
    public void disconnect() {
        bleConnManager.close(bluetoothGatt);
        bluetoothGatt = null;
        bleGattService = null;
        sdkManagerCallback = null;
    }

    public BleScanManager getBleScanManager() {
        return bleScanManager;
    }

    public void release() {
        disconnect();
        bleScanManager.stopScan();
    }

    @Override
    public void onDisconnect() {
        isConnected = false;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, so one cleared in the meantime
                // is skipped.
                if (sdkManagerCallback != null) {
                    sdkManagerCallback.onFailure();
                }
            }
        });
    }

    @Override
    public void onCallback(final BleGattService bleGattService) {
        isConnected = true;
        this.bleGattService = bleGattService;
        // Runs after the field is set, since notify returns false while the service is null.
        notify(true);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdkManagerCallback != null) {
                    // Reports the type of the configured UUID set that matched.
                    sdkManagerCallback.onSuccess(bleGattService.getBleUUID().getType());
                }
            }
        });
    }

    @Override
    public void onResultData(byte[] recevieData) {
        // Data goes out on the calling thread, unlike success and failure, which are posted to the
        // UI thread. The listener is read once, so a disconnect in between cannot null it.
        SdkManagerCallback callback = sdkManagerCallback;
        if (callback == null) {
            return;
        }
        callback.onResult(recevieData);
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

    public String getAddress() {
        // Example: after a connect that obtained a gatt this returns that address; after
        // disconnect, or a connect that got no gatt, it returns an empty string.
        return bluetoothGatt == null ? "" : address;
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
