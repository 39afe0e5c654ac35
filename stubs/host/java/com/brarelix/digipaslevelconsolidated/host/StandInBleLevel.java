/*
 * Host side (compiled with the tests, on Robolectric's Bluetooth shadows): a stand-in level in range over
 * Bluetooth LE. A run puts it in range with a name and an address; it advertises to the app's LE scans whenever
 * time passes (Phone.frames), takes the app's GATT connection, offers its service, keeps its current data frame as
 * the value that the app reads, hears the commands that the app writes, and can go out of range (an attempt to reach
 * it then waits for it, and fails after the connect timeout). Each family's
 * stand-in gives its service, its frame (from the tilt a run sets) and its answers to commands.
 */
package com.brarelix.digipaslevelconsolidated.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class StandInBleLevel {
    private static final List<StandInBleLevel> IN_RANGE = new ArrayList<>();

    public final BluetoothDevice device;
    protected final BluetoothGattService service;
    private BluetoothGatt gatt;
    /** An attempt to connect made while the level was away, until it comes back or times out. */
    private BluetoothGatt waiting;
    static final long CONNECT_TIMEOUT_MS = 30_000;

    protected StandInBleLevel(String name, String address, UUID serviceUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Adds a characteristic to the level's service. */
    protected BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    /** A command that the app wrote to one of the level's characteristics. */
    protected abstract void onCommand(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Turns the level on where the app can find it and connect to it. */
    public StandInBleLevel putInRange() {
        IN_RANGE.add(this);
        shadowOf(device).setGattConnectionInterceptor(this::attempt);
        if (waiting != null) attempt(waiting);
        return this;
    }

    /**
     * A connection attempt (autoConnect false): an absent level is waited for, as a phone's stack does, and the
     * attempt fails to the app's GATT callback if it has not come back within the stack's connect timeout.
     */
    private void attempt(BluetoothGatt g) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!IN_RANGE.contains(this)) {
            waiting = g;
            main.postDelayed(() -> {
                if (waiting != g) return;
                waiting = null;
                if (!shadowOf(g).isClosed()) {
                    shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_CONNECTION_TIMEOUT,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS);
            return;
        }
        waiting = null;
        if (shadowOf(g).isClosed()) return;
        gatt = g;
        shadowOf(g).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadowOf(g).allowCharacteristicNotification(c);
        main.post(() -> {
            shadowOf(g).setGattCallback(new Relay(shadowOf(g).getGattCallback()));
            shadowOf(g).notifyConnection(device.getAddress());
        });
    }

    /** Turns the level off: the app's connection drops. */
    public void goOutOfRange() {
        IN_RANGE.remove(this);
        if (isConnected()) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Sends a characteristic's current value to the app as a notification. */
    protected void notifyApp(BluetoothGattCharacteristic characteristic) {
        if (isConnected()) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The levels in range advertise to every LE scan the app runs. */
    static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (StandInBleLevel level : new ArrayList<>(IN_RANGE)) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(level.device, -60, new byte[0]);
            }
        }
    }

    static void clear() {
        IN_RANGE.clear();
    }

    /** Hands the app's GATT callbacks on, and lets the level hear each write first. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCommand(c, c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
