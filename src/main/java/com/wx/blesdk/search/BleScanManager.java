/*
 * Runs a BLE scan in restart cycles and reports each newly seen device once, on the UI thread, to
 * a listener. startScan stops any earlier scan, starts the scanner and schedules restarts every 15
 * s on a main-looper handler. IScanCallBack filters results by address and posts new ones to the
 * ScanManagerCallback. The seen-address list and the restart counter are shared between these
 * paths, and stopScan resets both.
 */
package com.wx.blesdk.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wx.blesdk.common.BleCommonCallbacks;
import com.wx.blesdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class BleScanManager {

    private static final int SCAN_TIMES = 15*1000;
    /**
     * Restarts happen while count is at most this value, so with 2 the scan runs four 15 s
     * windows, about 60 s, before stopping.
     */
    private static final int SCAN_REPEAT = 2;

    private BluetoothAdapter bluetoothAdapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private IScanCallBack scanCallBack = new IScanCallBack(new BleCommonCallbacks.ComplateCallback<BluetoothDevice>() {
        @Override
        public void onResult(final BluetoothDevice device) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanManagerCallback == null) return;
                    scanManagerCallback.onScanResult(device);
                }
            });
        }
    });
    private ScanManagerCallback scanManagerCallback;
    private int count;

    public BleScanManager(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public void startScan(){
        if(bluetoothAdapter == null){
            Log.e("IGattHandler","bluetoothAdapter is null!");
            return;
        }
        BluetoothLeScanner scan = bluetoothAdapter.getBluetoothLeScanner();
        if (scan == null) {
            Log.e("IGattHandler","BluetoothLeScanner is null!");
            return;
        }

        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            Log.e("IGattHandler",device.getAddress()+"   "+device.getName());
        }
        // Stopping first cancels any pending restart and empties the seen list, so devices found
        // earlier are reported again in the new scan.
        stopScan();
        scan.startScan(scanCallBack);
        repeatStartScan();
        // Resetting after scheduling works because the first check runs only 15 s later.
        count = 0;
    }


    private void repeatStartScan() {
        // Removes any earlier pending restart so that only one cycle is scheduled at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    leScanner.stopScan(scanCallBack);
                    // Trace from a fresh start: the ticks at 15, 30 and 45 s see count 0, 1 and 2
                    // and restart. At 60 s count is 3, so the scan stays stopped and count returns
                    // to 0.
                    if (count <= SCAN_REPEAT) {
                        leScanner.startScan(scanCallBack);
                        count++;
                        repeatStartScan();
                    } else {
                        count = 0;
                    }
                } catch (Exception e) {
                    // A null scanner or a failing stop or start call ends the cycle through
                    // stopScan.
                    e.printStackTrace();
                    stopScan();
                }
            }
        }, SCAN_TIMES);
    }

    public void stopScan() {
        handler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter == null) {
            Log.e("IGattHandler","bluetoothAdapter is null!");
            return;
        }
        BluetoothLeScanner scan = bluetoothAdapter.getBluetoothLeScanner();
        if (scan == null) {
            Log.e("IGattHandler","BluetoothLeScanner is null!");
            return;
        }
        count = 0;
        scanCallBack.list.clear();
        scan.stopScan(scanCallBack);
    }

    public void setScanManagerCallback(ScanManagerCallback scanManagerCallback) {
        this.scanManagerCallback = scanManagerCallback;
    }

    private static class IScanCallBack extends ScanCallback {

        private BleCommonCallbacks.ComplateCallback<BluetoothDevice> callback;

        /**
         * Addresses already reported. Restarts within a cycle keep this list, so each device is
         * delivered once until stopScan clears it.
         */
        private List<String> list = new ArrayList<>();

        public IScanCallBack(BleCommonCallbacks.ComplateCallback<BluetoothDevice> callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null || list.contains(device.getAddress())) {
                return;
            }
            list.add(device.getAddress());
            if (callback != null) {
                callback.onResult(device);
            }
        }
    }

    public interface ScanManagerCallback{
        void onScanResult(BluetoothDevice device);
    }
}
