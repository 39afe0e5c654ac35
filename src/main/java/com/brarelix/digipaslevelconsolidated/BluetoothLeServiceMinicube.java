package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Smart Cube's BLE service, bound by MainMiniCubeActivity. The cube's service 0x0090 takes commands on
 * fff1 and gives its current reading on fff3, which the hub's loop reads every 150 ms. A frame of fff3 is
 * 6 bytes, little-endian:
 * <pre>
 * bytes 0-1  X: int16, 0.01 degree (-18000..18000)
 * bytes 2-3  Y: int16, 0.01 degree
 * bytes 4-5  battery: uint16, millivolts
 * </pre>
 * X and Y go to MainMiniCubeActivity.x_value and y_value (0.01 degree), the battery to
 * MainMiniCubeActivity.battery (volts).
 */
public class BluetoothLeServiceMinicube extends LevelGattService {
    public static int mConnectionState = 0;

    public class LocalBinder extends Binder {
        BluetoothLeServiceMinicube getService() {
            return BluetoothLeServiceMinicube.this;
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
        if (!MainMiniCubeActivity.UUID_3.equals(characteristic.getUuid())) return;
        ByteBuffer le = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        MainMiniCubeActivity.x_value = le.getShort(0);
        MainMiniCubeActivity.y_value = le.getShort(2);
        MainMiniCubeActivity.battery = (le.getShort(4) & 0xFFFF) / 1000.0;
    }
}
