/*
 * Host side: a stand-in DWL1300 / DWL1500 / DWL1900 level in range over BLE. It offers the hub's service with a
 * command characteristic (UUID_1, written) and a data characteristic (UUID_3, read), whose value is always the
 * current frame as BluetoothLeService's class comment lays it out: the tilt a run gives it, in micro-degrees,
 * the seconds of the running calibration step and the calibration steps done. Commands are 9 bytes, the opcode
 * first: 0x13 enters calibration (steps cleared), 0x10 measures a step (its seconds count up to 15 on a DWL1300,
 * 25 on the others, then the next step is done), 0x99 ends calibration (back to measuring, steps cleared).
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.brarelix.digipaslevelconsolidated.MainDigi1300Activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInDigi1300 extends StandInBleLevel {
    private final BluetoothGattCharacteristic data;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final int stepSeconds;
    private int x;
    private int y;
    private int seconds;
    private int steps;

    private final Runnable second = new Runnable() {
        @Override
        public void run() {
            seconds++;
            if (seconds < stepSeconds) {
                clock.postDelayed(this, 1000);
            } else {
                steps |= (steps & 1) == 0 ? 1 : 2;
            }
            frame();
        }
    };

    public StandInDigi1300(String name, String address) {
        super(name, address, MainDigi1300Activity.device_Service_UUID);
        stepSeconds = name.contains("DWL1300") ? 15 : 25;
        characteristic(MainDigi1300Activity.UUID_1, BluetoothGattCharacteristic.PROPERTY_WRITE);
        data = characteristic(MainDigi1300Activity.UUID_3, BluetoothGattCharacteristic.PROPERTY_READ);
        frame();
    }

    /** Sets the level's tilt on both axes, in degrees. */
    public StandInDigi1300 tilt(double xDegrees, double yDegrees) {
        x = (int) Math.round(xDegrees * 1e6);
        y = (int) Math.round(yDegrees * 1e6);
        frame();
        return this;
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!MainDigi1300Activity.UUID_1.equals(characteristic.getUuid())) return;
        switch (value[0] & 0xFF) {
            case 0x13:
            case 0x99:
                clock.removeCallbacks(second);
                seconds = 0;
                steps = 0;
                break;
            case 0x10:
                clock.removeCallbacks(second);
                seconds = 0;
                clock.postDelayed(second, 1000);
                break;
            default:
                return;
        }
        frame();
    }

    private void frame() {
        data.setValue(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x).putInt(y).put((byte) seconds).put((byte) steps).array());
    }
}
