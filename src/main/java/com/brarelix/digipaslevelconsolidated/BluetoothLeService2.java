package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.ByteBuffer;

/**
 * The BLE service of the second DWL1300 / DWL1500 / DWL1900 level on MultipleDeviceDigi1300Activity. Its
 * callers reach the connection through statics. The level sends the frame that BluetoothLeService's class
 * comment lays out; each read of it gives MultipleDeviceDigi1300Activity.x2_value / y2_value (micro-degrees).
 */
public class BluetoothLeService2 extends LevelGattService {
    public static int mConnectionState = 0;
    public static BluetoothGatt mBluetoothGatt2;
    private static BluetoothLeService2 running;

    public class LocalBinder extends Binder {
        BluetoothLeService2 getService() {
            return BluetoothLeService2.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        running = this;
        return binder;
    }

    @Override
    void setConnectionState(int state) {
        mConnectionState = state;
    }

    @Override
    int connectionState() {
        return mConnectionState;
    }

    @Override
    void setGatt(BluetoothGatt gatt) {
        super.setGatt(gatt);
        mBluetoothGatt2 = gatt;
    }

    public static void disconnect() {
        if (running != null) running.disconnectGatt();
    }

    public static void close() {
        if (running != null) running.closeGatt();
    }

    @Override
    void decode(BluetoothGattCharacteristic characteristic) {
        ByteBuffer frame = BluetoothLeService.frame(characteristic);
        MultipleDeviceDigi1300Activity.x2_value = frame.getInt(BluetoothLeService.X_TILT);
        MultipleDeviceDigi1300Activity.y2_value = frame.getInt(BluetoothLeService.Y_TILT);
    }
}
