/*
 * Scans with the older LeScanCallback API for a fixed 15 s window and forwards every advertisement
 * to a listener, including repeats from the same device. startScan cancels classic discovery,
 * starts the scan and arms a stop timer on a main-looper handler. stopScan cancels both the timer
 * and the scan.
 */
package com.wx.blesdk.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BleScanManager2 implements BluetoothAdapter.LeScanCallback{

    private BluetoothAdapter bluetoothAdapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ScanManagerCallback scanManagerCallback;

    public BleScanManager2(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public void startScan(){
        if(bluetoothAdapter == null){
            Log.e("IGattHandler","bluetoothAdapter is null!");
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startLeScan(this);
        //移除已经加入队列的消息
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 15*1000);
    }


    public void stopScan() {
        if (bluetoothAdapter == null) {
            Log.e("IGattHandler","bluetoothAdapter is null!");
            return;
        }
        handler.removeCallbacksAndMessages(null);
        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.stopLeScan(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScanManagerCallback(ScanManagerCallback scanManagerCallback) {
        this.scanManagerCallback = scanManagerCallback;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanManagerCallback != null) {
            scanManagerCallback.onScanResult(device);
        }
    }

    public interface ScanManagerCallback{
        void onScanResult(BluetoothDevice device);
    }
}
