package com.brarelix.digipaslevelconsolidated;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

/**
 * The GATT connection shared by the app's BLE services (one per level family): it connects to a level by
 * address, discovers its services and tells the screens through the four broadcasts below, and hands every
 * characteristic the level sends back to {@link #decode}, which each family's service implements. The
 * screens read the decoded values from statics.
 */
abstract class LevelGattService extends Service {
    static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    private BluetoothAdapter adapter;
    /** The current GATT client of this service's level. */
    public BluetoothGatt mBluetoothGatt;

    /** The connection state as BluetoothProfile numbers it: 0 disconnected, 1 connecting, 2 connected. */
    abstract void setConnectionState(int state);

    abstract int connectionState();

    void setGatt(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    /** Decodes a value the level sent (a read or a notification) into the statics the screens read. */
    abstract void decode(BluetoothGattCharacteristic characteristic);

    /** Called once the level's services are known, before the broadcast: a family that streams subscribes here. */
    void servicesDiscovered(BluetoothGatt gatt) {
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mBluetoothGatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                broadcast(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    && connectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            servicesDiscovered(gatt);
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            decode(characteristic);
            broadcast(ACTION_DATA_AVAILABLE);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            decode(characteristic);
            broadcast(ACTION_DATA_AVAILABLE);
        }
    };

    void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /** Connects (or connects again) to the level with this address; the outcome comes as a broadcast. */
    public boolean connect(String address) {
        if (adapter == null || address == null) return false;
        closeGatt();
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        setGatt(adapter.getRemoteDevice(address).connectGatt(this, false, callback));
        return mBluetoothGatt != null;
    }

    void disconnectGatt() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    void closeGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) return;
        setGatt(null);
        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        gatt.close();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }
}
