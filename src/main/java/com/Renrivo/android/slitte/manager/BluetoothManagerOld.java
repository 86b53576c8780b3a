package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Legacy Bluetooth LE access through the platform APIs: scan, connect, receive notified data and
 * write. Results arrive as OnBluetoothDeviceFoundEvent, OnBluetoothDeviceReadDataEvent and
 * OnBluetoothErrorEvent.
 */
public class BluetoothManagerOld {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BluetoothManagerOld INSTANCE = new BluetoothManagerOld();

    /**
     * Open GATT connections by MAC address. The map is used from callers and from GATT callbacks
     * on binder threads, so every access locks it.
     */
    private final Map<String, BluetoothGatt> connections = new HashMap<>();
    /**
     * Non-null only while a scan runs. startScan and stopScan use it as the running flag.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(
                    new OnBluetoothDeviceFoundEvent.Device(device.getName(), device.getAddress(), result.getRssi())));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan clears scanner so the next startScan can try again.
            scanner = null;
            EventBus.getInstance().post(new OnBluetoothErrorEvent("scan failed: " + errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services are discovered only after a successful connect. onServicesDiscovered then
            // turns notifications on.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the entry is dropped and the GATT closed, so the next connect
                // starts fresh. A non-success status is also reported as an error.
                synchronized (connections) {
                    connections.remove(gatt.getDevice().getAddress());
                }
                gatt.close();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    EventBus.getInstance().post(new OnBluetoothErrorEvent("connection failed: " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only the first characteristic with NOTIFY, in service order, gets notifications.
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if (characteristic == null) {
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            // Enabling notification locally is not enough. The peripheral sends notifications only
            // after ENABLE_NOTIFICATION_VALUE is written to its client characteristic
            // configuration descriptor.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        // Older platform releases call this form and newer ones call the overload with the value.
        // Both post the same event.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            postData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            postData(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                EventBus.getInstance().post(new OnBluetoothErrorEvent("write failed: " + status));
            }
        }
    };

    private BluetoothManagerOld() {
    }

    public static BluetoothManagerOld getInstance() {
        return INSTANCE;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Repeated calls while scanning do nothing. With no adapter, or no LE scanner because
     * Bluetooth is off, an error is posted instead.
     */
    public synchronized void startScan() {
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent("bluetooth disabled"));
            return;
        }
        scanner = leScanner;
        scanner.startScan(scanCallback);
    }

    public synchronized void stopScan() {
        if (scanner == null) {
            return;
        }
        scanner.stopScan(scanCallback);
        scanner = null;
    }

    /**
     * The connection is registered at once, before it completes. Until its services are
     * discovered, write() finds no characteristic and reports "not connected".
     */
    public void connect(String macAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent("bluetooth disabled"));
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        BluetoothGatt gatt = device.connectGatt(SlitteApp.Companion.getAppContext(), false, gattCallback);
        synchronized (connections) {
            connections.put(macAddress, gatt);
        }
    }

    public void write(String macAddress, String data) {
        BluetoothGatt gatt;
        synchronized (connections) {
            gatt = connections.get(macAddress);
        }
        // Takes the first characteristic that allows either kind of write.
        BluetoothGattCharacteristic characteristic = gatt == null ? null
                : findCharacteristic(gatt, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (characteristic == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent("not connected: " + macAddress));
            return;
        }
        // Data goes out as UTF-8 bytes; for example, "AB" becomes the two bytes 0x41 0x42.
        characteristic.setValue(data.getBytes(StandardCharsets.UTF_8));
        // False means the write could not be queued, for example while another GATT operation is
        // pending. The outcome of a queued write arrives in onCharacteristicWrite.
        if (!gatt.writeCharacteristic(characteristic)) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent("write failed: " + macAddress));
        }
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, int properties) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Matches any one of the given property bits, not all of them.
                if ((characteristic.getProperties() & properties) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private static void postData(byte[] value) {
        // Decoded as UTF-8. Malformed byte sequences become replacement characters rather than
        // throwing.
        EventBus.getInstance().post(new OnBluetoothDeviceReadDataEvent(new String(value, StandardCharsets.UTF_8)));
    }
}
