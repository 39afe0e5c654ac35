package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The DWL8500's BLE service, bound by MainDigi8500Activity. Once the level's service
 * (MainDigi8500Activity.MY_UUID_SECURE) is discovered it subscribes to the data characteristic DATA_UUID, whose
 * notifications carry the level's frames. A frame is the 10 bytes that ConnectionActivity decodes for the DWL8500
 * in dual mode:
 * <pre>
 * byte 0     header: 0x37, 0x57 (on its stand) or 0x67 (off its stand); a frame with another header is dropped
 * bytes 1-4  X: int32 little-endian, micro-degrees + 90 000 000
 * bytes 5-8  Y: int32 little-endian, micro-degrees + 90 000 000
 * byte 9     with header 0x37: 1 on its stand, 0 off it
 * </pre>
 * X, Y and the stand go to MainDigi8500Activity's statics, which BubbleView reads with device_model 8500 and
 * state 3 (connected, as ConnectionActivity's link numbers it).
 */
public class BluetoothLeService8000 extends LevelGattService {
    public static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int OFFSET = 90000000;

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
        MainDigi8500Activity.state = state == BluetoothProfile.STATE_CONNECTED ? 3 : 0;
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
    void servicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService level = gatt.getService(MainDigi8500Activity.MY_UUID_SECURE);
        if (level == null) return;
        BluetoothGattCharacteristic data = level.getCharacteristic(DATA_UUID);
        gatt.setCharacteristicNotification(data, true);
        BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    @Override
    void decode(BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        int header = frame[0] & 0xFF;
        if (header != 0x37 && header != 0x57 && header != 0x67) return;
        ByteBuffer le = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        MainDigi8500Activity.device_model = MainDigi8500Activity.DWL8500;
        MainDigi8500Activity.xvalue = le.getInt(1) - OFFSET;
        MainDigi8500Activity.yvalue = le.getInt(5) - OFFSET;
        if (header == 0x57 || header == 0x37 && frame[9] == 1) {
            MainDigi8500Activity.stand = true;
        } else if (header == 0x67 || frame[9] == 0) {
            MainDigi8500Activity.stand = false;
        }
    }
}
