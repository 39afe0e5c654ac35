/*
 * Host side: a stand-in DWL8500 level in range over BLE. Its service (the UUID MainDigi8500Activity looks up) has
 * one data characteristic (BluetoothLeService8000.DATA_UUID, read / notify, with its client configuration
 * descriptor). From the tilt and stand a run sets it encodes the level's 10-byte frame (the layout stated by
 * BluetoothLeService8000: header 0x37, X and Y in micro-degrees + 90 000 000 as little-endian int32, the stand
 * flag), keeps it as the characteristic's value, and sends it every 100 ms once the app has turned its
 * notifications on. It takes no commands.
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import com.brarelix.digipaslevelconsolidated.BluetoothLeService8000;
import com.brarelix.digipaslevelconsolidated.MainDigi8500Activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class StandInDwl8500 extends StandInBleLevel {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long PERIOD_MS = 100;

    private final BluetoothGattCharacteristic data;
    private final BluetoothGattDescriptor notifications;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (Arrays.equals(notifications.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifyApp(data);
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public StandInDwl8500(String name, String address) {
        super(name, address, MainDigi8500Activity.MY_UUID_SECURE);
        data = characteristic(BluetoothLeService8000.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notifications = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        data.addDescriptor(notifications);
        tilt(0, 0, false);
    }

    /** The level lies at this tilt (degrees about X and Y), on its stand or not. */
    public StandInDwl8500 tilt(double xDegrees, double yDegrees, boolean onStand) {
        ByteBuffer frame = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x37);
        frame.putInt((int) Math.round(xDegrees * 1e6) + 90000000);
        frame.putInt((int) Math.round(yDegrees * 1e6) + 90000000);
        frame.put((byte) (onStand ? 1 : 0));
        data.setValue(frame.array());
        return this;
    }

    @Override
    public StandInDwl8500 putInRange() {
        super.putInRange();
        handler.removeCallbacks(stream);
        handler.post(stream);
        return this;
    }

    @Override
    public void goOutOfRange() {
        handler.removeCallbacks(stream);
        super.goOutOfRange();
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
    }
}
