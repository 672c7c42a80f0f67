/*
 * Holds the result of service discovery: the matched UUID set together with the live service and
 * its notify and write characteristics, all fixed at construction.
 */
package com.wx.blesdk.common;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BleGattService {
   private BleUUID bleUUID;
   private BluetoothGattService gattService;
   private BluetoothGattCharacteristic notifyCharacteristic;
   private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * BleGattCallback builds this only after finding both characteristics, so neither is null
     * there. The notify characteristic suits BleConnManager.notify and the write one suits
     * BleConnManager.write.
     */
    public BleGattService(BleUUID bleUuid, BluetoothGattService gattService,
                          BluetoothGattCharacteristic notifyCharacteristic,
                          BluetoothGattCharacteristic writeCharacteristic) {
        this.bleUUID = bleUuid;
        this.gattService = gattService;
        this.notifyCharacteristic = notifyCharacteristic;
        this.writeCharacteristic = writeCharacteristic;
    }

    public BleUUID getBleUUID() {
        return bleUUID;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

}
