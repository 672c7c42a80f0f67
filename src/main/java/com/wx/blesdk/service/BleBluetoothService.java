/*
 * Bound service that keeps one GATT link. Its binder lets callers connect, disconnect, list
 * services, turn on notifications and write. The GATT callback reports link events as MessageEvent
 * strings on the default EventBus. Connecting leads to service discovery and then SERVICE_FOUND. A
 * successful write to the client configuration descriptor posts NOTIFY_SUCCESS. Each notification
 * stores its value in receiveBuffer and then posts DATANOTIFY, so a subscriber reads the bytes
 * through getReceiveBuffer. The bluetoothGatt field marks the current link, and callbacks from any
 * other gatt are recognised by reference.
 */
package com.wx.blesdk.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.wx.blesdk.BleConstance;
import com.wx.blesdk.bean.MessageEvent;
import com.wx.blesdk.connect.BleConnManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link for BleSdkManager2, which calls it through MyBinder and hears back on
 * EventBus.
 */
public class BleBluetoothService extends Service {
    private final MyBinder binder = new MyBinder();
    private BleConnManager bleConnManager;
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds only the latest notified value; each notification overwrites it.
     */
    private byte[] receiveBuffer;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery starts only once the link is up, and SERVICE_FOUND waits for it.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A link given up for a newer one is closed without telling the manager.
                gatt.close();
                // A reference check against the field; connect clears the field before it drops an
                // old link.
                if (gatt == bluetoothGatt) {
                    bluetoothGatt = null;
                    post("DISCONNECTED");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery posts nothing, so a subscriber waiting for SERVICE_FOUND
                // hears nothing.
                post("SERVICE_FOUND");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only writes to the client configuration descriptor count as notify success; writes
            // to other descriptors are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && BleConstance.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                post("NOTIFY_SUCCESS");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Stored before posting, so a subscriber that handles DATANOTIFY finds the new bytes.
            receiveBuffer = characteristic.getValue();
            post("DATANOTIFY");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any binder call that needs it.
        bleConnManager = new BleConnManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Only asks the link to drop; the STATE_DISCONNECTED callback then closes it.
        binder.disconnect();
        super.onDestroy();
    }

    private void post(String message) {
        // Runs on whichever thread the GATT callback uses; EventBus delivers to each subscriber
        // according to its thread mode.
        EventBus.getDefault().post(new MessageEvent(message));
    }

    public class MyBinder extends Binder {

        /**
         * Gives up the current link, if any, without a "DISCONNECTED", and connects to the device.
         */
        public void connect(BluetoothDevice device) {
            BluetoothGatt old = bluetoothGatt;
            // Cleared before the old link is dropped, so its later STATE_DISCONNECTED fails the
            // reference check.
            bluetoothGatt = null;
            if (old != null) {
                old.disconnect();
                old.close();
            }
            // autoConnect false: a direct connect attempt to this device.
            bluetoothGatt = device.connectGatt(BleBluetoothService.this, false, gattCallback);
        }

        public void disconnect() {
            if (bluetoothGatt != null) {
                // Does not close here; closing happens in the disconnect callback, which also
                // clears the field and posts DISCONNECTED.
                bluetoothGatt.disconnect();
            }
        }

        public List<BluetoothGattService> getServices() {
            // With no link this gives an empty list, so writeCharacteristic then returns false.
            return bluetoothGatt == null ? new ArrayList<BluetoothGattService>() : bluetoothGatt.getServices();
        }

        public List<BluetoothGattCharacteristic> getCharacters(UUID serviceUuid) {
            return bluetoothGatt.getService(serviceUuid).getCharacteristics();
        }

        public boolean setNotify(BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                                 boolean enable) {
            return bleConnManager.notify(enable, bluetoothGatt, characteristic);
        }

        /**
         * Writes to the first characteristic with this UUID among the discovered services.
         */
        public boolean writeCharacteristic(String uuid, byte[] bytes) {
            for (BluetoothGattService service : getServices()) {
                // UUID.fromString throws IllegalArgumentException for a malformed string as soon
                // as one service is present.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    return bleConnManager.write(bluetoothGatt, characteristic, bytes);
                }
            }
            return false;
        }

        public byte[] getReceiveBuffer() {
            return receiveBuffer;
        }
    }
}
