/*
 * Assembles the list of UUID sets that a connection may match. The builder starts with three
 * default sets and lets callers append more before building.
 */
package com.wx.blesdk.common;

import java.util.ArrayList;

public class BleConfig {
    private ArrayList<BleUUID> bleUuidList;

    private BleConfig(Builder builder) {
        bleUuidList = builder.bleUuidList;
    }


    public ArrayList<BleUUID> getBleUuidList() {
        return bleUuidList;
    }

    public static class Builder{

        /**
         * The built config receives this list by reference, so sets added through the builder
         * after bulid() still appear in that config.
         */
        private ArrayList<BleUUID> bleUuidList = new ArrayList<>();

        public Builder(){
            addBleUuid("0000ab02-0000-1000-8000-00805f9b34fb", "0000ab00-0000-1000-8000-00805f9b34fb", "0000ab01-0000-1000-8000-00805f9b34fb", 1);
            addBleUuid("0000ff02-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb", 2);
            addBleUuid("0000ad02-0000-1000-8000-00805f9b34fb", "0000ad00-0000-1000-8000-00805f9b34fb", "0000ad01-0000-1000-8000-00805f9b34fb", 3);
        }

        /**
         * Arguments run notify, service, write. A malformed string throws from UUID.fromString
         * inside BleUUID, and duplicate sets are appended without any check.
         */
        public Builder addBleUuid(String notifyUuid, String serviceUuid, String writeUuid, int type) {
            bleUuidList.add(new BleUUID(notifyUuid, serviceUuid, writeUuid, type));
            return this;
        }

        public BleConfig bulid(){
            return new BleConfig(this);
        }
    }
}
