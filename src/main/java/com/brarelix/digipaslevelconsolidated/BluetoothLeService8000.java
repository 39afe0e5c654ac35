package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The DWL8500's BLE service, bound by MainDigi8500Activity.
 */
public class BluetoothLeService8000 extends LevelGattService {
    public static int mConnectionState = 0;

    public class LocalBinder extends Binder {
        BluetoothLeService8000 getService() {
            return BluetoothLeService8000.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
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

    public void disconnect() {
        disconnectGatt();
    }

    public void close() {
        closeGatt();
    }

    @Override
    void decode(BluetoothGattCharacteristic characteristic) {
    }
}
