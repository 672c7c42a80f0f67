/*
 * Wraps the raw GATT calls a session needs, in order: connect with a fresh BleGattCallback, enable
 * notifications on the chosen characteristic, write data, then disconnect and close. Each step
 * checks its inputs and the platform's return values, logging and returning false or null at the
 * first failure instead of throwing. Writes clear the shared BleConstance.isWirteFinish flag,
 * which BleGattCallback sets again when the stack reports completion.
 */
package com.wx.blesdk.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.wx.blesdk.BleConstance;
import com.wx.blesdk.common.BleGattCallback;

public class BleConnManager {

    private Context context;

    public BleConnManager(Context context) {
        this.context = context;
    }

    /**
     * 连接蓝牙 提供服务
     */
    public BluetoothGatt connectGatt(BluetoothDevice device,
                                      BleGattCallback.Callback callback) {
        BluetoothGatt gatt = null;
        try {
            // autoConnect is true, so the stack may wait and connect once the device becomes
            // available. Any exception makes the method return null.
            gatt = device.connectGatt(context,
                    true,
                    new BleGattCallback(callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gatt;
    }

    /**
     * 设置蓝牙状态改变通知
     */
    public boolean notify(boolean enable,
                          BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic read){

        if (bluetoothGatt == null || read == null) {
            Log.e("IGattHandler", "bluetoothGatt or read is null");
            return false;
        }

        // Enabling notification locally does not make the peripheral send; the client
        // configuration descriptor must also be written. The steps below therefore run in this
        // order and stop at the first false.
        boolean isStep = bluetoothGatt.setCharacteristicNotification(read, enable);
        if (!isStep) {
            Log.e("IGattHandler","setCharacteristicNotification failed");
            return false;
        }
        BluetoothGattDescriptor clientConfig = read.getDescriptor(BleConstance.CLIENT_CHARACTERISTIC_CONFIG);
        if (clientConfig == null) {
            Log.e("IGattHandler","getDescriptor for notify null!");
            return false;
        }

        isStep = clientConfig.setValue(
                enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if(!isStep){
            Log.e("IGattHandler","setValue for notify descriptor failed!");
            return false;
        }

        // True only means the descriptor write was started; its outcome arrives later through the
        // GATT callback.
        isStep = bluetoothGatt.writeDescriptor(clientConfig);
        if(!isStep){
            Log.e("IGattHandler","writeDescriptor for notify failed!");
            return false;
        }

        return true;
    }

    /**
     * 写入数据
     */
    public boolean write(BluetoothGatt gatt,
                         BluetoothGattCharacteristic write,
                         byte [] bytes){

        if (write == null || gatt == null) {
            Log.e("IGattHandler","bluetoothGatt or write is null");
            return false;
        }

        if (bytes == null) {
            Log.e("IGattHandler","bytes is null");
            return false;
        }

        boolean isStep = write.setValue(bytes);
        if (!isStep) {
            Log.e("IGattHandler","setValue for notify descriptor failed!");
            return false;
        }

        // Writes without waiting for a response. The flag is cleared just before the write so that
        // onCharacteristicWrite can set it back.
        write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        BleConstance.isWirteFinish = false;
        isStep = gatt.writeCharacteristic(write);
        if(!isStep){
            Log.e("IGattHandler","writeCharacteristic for write failed!");
            return false;
        }

        return true;
    }


    public void close(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return;
        }
        try {
            // Disconnect runs before close so the link drops before the client is released;
            // exceptions are printed and swallowed.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
