/*
 * Drives one GATT connection and reports its stages to a Callback. A connect triggers service
 * discovery, and discovery picks the first service that matches a known UUID set and has both its
 * notify and write characteristics. Each notification is then forwarded as raw bytes. The instance
 * is also its own Runnable watchdog on the shared BleConstance.mHandler: every notification
 * re-arms a 3 s timer, and if the timer fires, onDisconnect is reported. Write completions only
 * set the shared BleConstance.isWirteFinish flag back to true.
 */
package com.wx.blesdk.common;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;
import com.wx.blesdk.BleConstance;

import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback implements Runnable{

    private Callback callback;

    public BleGattCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("IGattHandler","onConnectionStateChange()-> status:  "+status+"    newState:"+newState);
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Discovery must follow a connect, and its result arrives in onServicesDiscovered; a
            // false return here is only logged and nothing retries.
            boolean isSuccess = gatt.discoverServices();
            if(!isSuccess){
                Log.e("IGattHandler","discoverServices is failure");
            }
        }else if (newState == BluetoothGatt.STATE_DISCONNECTED){
            // The drop is reported here, so the silence watchdog must not report it again.
            BleConstance.mHandler.removeCallbacks(this);
            if (callback != null) {
                callback.onDisconnect();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        if (bytes != null) {
            // Clears every pending message on the shared handler, not just this watchdog, before
            // re-arming it. A steady stream of notifications therefore keeps pushing the
            // disconnect report 3 s ahead.
            BleConstance.mHandler.removeCallbacksAndMessages(null);
            callback.onResultData(bytes);
            // 3秒内无新数据则视为断开
            BleConstance.mHandler.postDelayed(this,3*1000);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("IGattHandler","onServicesDiscovered status is "+status);
            return;
        }

        // Services are checked in the order the stack lists them, and one characteristic may
        // satisfy both the notify and write UUIDs. The break means onCallback fires at most once
        // per discovery, for the first full match.
        for (BluetoothGattService service : gatt.getServices()) {
            BleUUID bleUuid = getBleUUID(service);
            if(bleUuid == null) continue;
            BluetoothGattCharacteristic notifyCharacteristic = null;
            BluetoothGattCharacteristic writeCharacteristic = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if(bleUuid.getNotify().equals(characteristic.getUuid())){
                    notifyCharacteristic = characteristic;
                }
                if(bleUuid.getWrite().equals(characteristic.getUuid())){
                    writeCharacteristic = characteristic;
                }
            }
            if(notifyCharacteristic == null ||
                    writeCharacteristic == null) continue;
            if (callback != null) {
                callback.onCallback(new BleGattService(bleUuid,service,notifyCharacteristic,writeCharacteristic));
            }
            break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Set on every completion, whether it failed or succeeded; BleConnManager.write clears it
        // just before starting a write.
        BleConstance.isWirteFinish = true;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("IGattHandler",ConvertUtils.bytes2HexString(characteristic.getValue()));
            Log.e("IGattHandler","onCharacteristicWrite status is "+status+" write failure");
        }else{
            Log.e("IGattHandler","onCharacteristicWrite status is "+status+" write success");
        }
    }

    /**
     * Returns the first entry of BleConstance.bleUUIDS whose service UUID equals this service's
     * UUID, or null when none does.
     */
    private BleUUID getBleUUID(BluetoothGattService service) {
        UUID uuid = service.getUuid();
        for (BleUUID bleUUID : BleConstance.bleUUIDS) {
            if(uuid.equals(bleUUID.getService())){
                return bleUUID;
            }
        }
        return null;
    }


    @Override
    public void run() {
        if (callback != null) {
            callback.onDisconnect();
        }
    }

    public interface Callback {

        void onCallback(BleGattService gattService);
        void onResultData(byte[] data);
        void onDisconnect();

    }
}
