/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The services a device offered, each with the UUIDs of its characteristics.
 */
public class BleGattProfile {
    private final List<Service> services = new ArrayList<>();

    public BleGattProfile(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            services.add(new Service(gattService));
        }
    }

    public List<Service> getServices() {
        return services;
    }

    public static class Service {
        private final UUID uuid;
        private final List<Character> characters = new ArrayList<>();

        Service(BluetoothGattService gattService) {
            uuid = gattService.getUuid();
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                characters.add(new Character(characteristic.getUuid()));
            }
        }

        public UUID getUuid() {
            return uuid;
        }

        public List<Character> getCharacters() {
            return characters;
        }
    }

    public static class Character {
        private final UUID uuid;

        Character(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
