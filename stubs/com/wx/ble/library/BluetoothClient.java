/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.wx.ble.library.connect.options.BleConnectOptions;
import com.wx.ble.library.connect.response.BleConnectResponse;
import com.wx.ble.library.connect.response.BleNotifyResponse;
import com.wx.ble.library.connect.response.BleWriteResponse;
import com.wx.ble.library.model.BleGattProfile;
import com.wx.ble.library.search.SearchRequest;
import com.wx.ble.library.search.SearchResult;
import com.wx.ble.library.search.response.SearchResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Searches for devices and talks to each connected one, by its MAC address, over Android's
 * BluetoothGatt. Responses arrive on the main thread; failures answer -1.
 */
public class BluetoothClient {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        search = new Search(request, response);
        response.onSearchStarted();
        search.run();
    }

    public void stopSearch() {
        Search stopped = search;
        search = null;
        if (stopped != null) {
            stopped.stop();
            stopped.response.onSearchCanceled();
        }
    }

    /**
     * Connects and discovers services, trying each again as often as the options allow when it
     * fails or times out; answers 0 with the services found.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        refreshCache(mac);
        Connection connection = new Connection(mac, options, response);
        connections.put(mac, connection);
        connection.connect();
    }

    /**
     * Switches notifications of the characteristic on; each changed value goes to onNotify.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(service, character);
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            response.onResponse(-1);
            return;
        }
        connection.notifyResponses.put(character, response);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyResponses.remove(character);
            response.onResponse(-1);
        }
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(service, character);
        if (characteristic == null) {
            response.onResponse(-1);
            return;
        }
        characteristic.setValue(value);
        connection.writeResponses.put(character, response);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeResponses.remove(character);
            response.onResponse(-1);
        }
    }

    /**
     * Drops the device's unanswered writes; their responses are never called.
     */
    public void clearRequest(String mac, int type) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            connection.writeResponses.clear();
        }
    }

    /**
     * Forgets the device's link and the services found on it, so the next connect discovers them
     * anew.
     */
    public void refreshCache(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.close();
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Runs the request's scans in order; run() starts the next one when the current one's time is
     * up.
     */
    private class Search extends ScanCallback implements Runnable {
        private final SearchRequest request;
        private final SearchResponse response;
        private SearchRequest.Task task;
        private int index;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    response.onDeviceFounded(new SearchResult(device,
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
                }
            }
        };

        Search(SearchRequest request, SearchResponse response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public void run() {
            stop();
            if (index == request.tasks.size()) {
                search = null;
                response.onSearchStopped();
                return;
            }
            task = request.tasks.get(index++);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (!task.le) {
                context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                adapter.startDiscovery();
            } else if (scanner != null) {
                scanner.startScan(this);
            }
            handler.postDelayed(this, task.duration);
        }

        void stop() {
            handler.removeCallbacks(this);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (task != null && !task.le) {
                adapter.cancelDiscovery();
                context.unregisterReceiver(receiver);
            } else if (task != null && scanner != null) {
                scanner.stopScan(this);
            }
            task = null;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            response.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi()));
        }
    }

    private class Connection extends BluetoothGattCallback {
        private final String mac;
        private final BleConnectOptions options;
        private BleConnectResponse connectResponse;
        private BluetoothGatt gatt;
        private int connectTries;
        private int discoverTries;
        private final Map<UUID, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        private final Map<UUID, BleWriteResponse> writeResponses = new ConcurrentHashMap<>();

        private final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                retryConnect();
            }
        };

        private final Runnable discoverTimeout = new Runnable() {
            @Override
            public void run() {
                retryDiscover();
            }
        };

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.connectResponse = response;
        }

        void connect() {
            handler.postDelayed(connectTimeout, options.connectTimeout);
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
        }

        void retryConnect() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(discoverTimeout);
            gatt.close();
            if (connectTries++ < options.connectRetry) {
                connect();
            } else {
                fail();
            }
        }

        void discover() {
            handler.postDelayed(discoverTimeout, options.serviceDiscoverTimeout);
            gatt.discoverServices();
        }

        void retryDiscover() {
            handler.removeCallbacks(discoverTimeout);
            if (discoverTries++ < options.serviceDiscoverRetry) {
                discover();
            } else {
                fail();
            }
        }

        void fail() {
            connections.remove(mac, this);
            answer(-1, null);
            close();
        }

        void answer(int code, BleGattProfile profile) {
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, profile);
            }
        }

        void close() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(discoverTimeout);
            connectResponse = null;
            gatt.disconnect();
            gatt.close();
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService gattService = gatt.getService(service);
            return gattService == null ? null : gattService.getCharacteristic(character);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Only an unanswered connect tries again; a later drop is left to the caller.
                    if (gatt != Connection.this.gatt || connectResponse == null) return;
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        handler.removeCallbacks(connectTimeout);
                        discover();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        retryConnect();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (gatt != Connection.this.gatt || connectResponse == null) return;
                    handler.removeCallbacks(discoverTimeout);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        answer(0, new BleGattProfile(gatt.getServices()));
                    } else {
                        retryDiscover();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyResponse response = notifyResponses.get(descriptor.getCharacteristic().getUuid());
            if (response == null || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) return;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final BleNotifyResponse response = notifyResponses.get(characteristic.getUuid());
            final byte[] value = characteristic.getValue();
            if (response == null) return;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    response.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            final BleWriteResponse response = writeResponses.remove(characteristic.getUuid());
            if (response == null) return;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                }
            });
        }
    }
}
