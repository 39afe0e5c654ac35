package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The BLE service of the DWL1300 / DWL1500 / DWL1900 level that MainDigi1300Activity connects (device 1).
 */
public class BluetoothLeService extends LevelGattService {
    public static int mConnectionState = 0;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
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
