package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The BLE service of the DWL1300 / DWL1500 / DWL1900 level that MainDigi1300Activity connects (device 1).
 * The level's data frame (characteristic MainDigi1300Activity.UUID_3, read by the hub's routine) is 10 bytes,
 * little-endian:
 * <pre>
 * [0..3] int32  X tilt, micro-degrees (signed)
 * [4..7] int32  Y tilt, micro-degrees (signed)
 * [8]    uint8  seconds counted so far in the running calibration step (cal_count_down)
 * [9]    bits   calibration steps done: bit 0 front (step 1), bit 1 back (step 2)
 * </pre>
 */
public class BluetoothLeService extends LevelGattService {
    public static int mConnectionState = 0;

    /**
     * Level 1 broadcasts under names of its own: MultipleDeviceDigi1300Activity hears the shared names as device 2's.
     */
    private static final String ACTIONS = "com.brarelix.digipaslevelconsolidated.level1.";
    static final String ACTION_GATT_CONNECTED = ACTIONS + "ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = ACTIONS + "ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = ACTIONS + "ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = ACTIONS + "ACTION_DATA_AVAILABLE";

    @Override
    void broadcast(String action) {
        super.broadcast(ACTIONS + action.substring(action.lastIndexOf('.') + 1));
    }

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

    /** Where a frame holds the X and Y tilts. */
    static final int X_TILT = 0;
    static final int Y_TILT = 4;

    /** A value the level sent, as the frame laid out above. */
    static ByteBuffer frame(BluetoothGattCharacteristic characteristic) {
        return ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    void decode(BluetoothGattCharacteristic characteristic) {
        ByteBuffer frame = frame(characteristic);
        MainDigi1300Activity.x_value = frame.getInt(X_TILT);
        MainDigi1300Activity.y_value = frame.getInt(Y_TILT);
        MainDigi1300Activity.cal_count_down = frame.get(8) & 0xFF;
        CalibrationDigi1300Activity.cal_step1_done = (frame.get(9) & 0x01) != 0;
        CalibrationDigi1300Activity.cal_step2_done = (frame.get(9) & 0x02) != 0;
    }
}
