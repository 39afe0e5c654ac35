/*
 * Host side: a stand-in Smart Cube level in range over BLE. Its service 0x0090 takes commands on fff1 (write) and
 * gives its reading on fff3 (read). Once the app has sent the handshake (0x19 ...) it keeps its current frame as
 * fff3's value, built from the tilt and battery a run sets, in the layout BluetoothLeServiceMinicube states:
 * X and Y as int16 in 0.01 degree, the battery as uint16 in millivolts, little-endian. It takes the auto-off
 * command (0x25 NN) and keeps the last minutes NN where a run can read them.
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brarelix.digipaslevelconsolidated.MainMiniCubeActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInSmartCube extends StandInBleLevel {
    private static final int HANDSHAKE = 0x19;
    private static final int AUTO_OFF = 0x25;

    private final BluetoothGattCharacteristic commands;
    private final BluetoothGattCharacteristic data;
    private double x;
    private double y;
    private double volts = 3.0;
    private int handshakes;
    private int autoOffMinutes = -1;

    public StandInSmartCube(String name, String address) {
        super(name, address, MainMiniCubeActivity.device_Service_UUID);
        commands = characteristic(MainMiniCubeActivity.UUID_1, BluetoothGattCharacteristic.PROPERTY_WRITE);
        data = characteristic(MainMiniCubeActivity.UUID_3, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /** Tilts the cube: X and Y in degrees. */
    public StandInSmartCube tilt(double xDegrees, double yDegrees) {
        x = xDegrees;
        y = yDegrees;
        frame();
        return this;
    }

    /** Sets the cube's battery voltage. */
    public StandInSmartCube battery(double volts) {
        this.volts = volts;
        frame();
        return this;
    }

    /** How many handshakes the cube has taken (one per connection the app set up). */
    public int handshakes() {
        return handshakes;
    }

    /** The minutes of the last auto-off command the cube took (0 = off), or -1 if none came. */
    public int autoOffMinutes() {
        return autoOffMinutes;
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!commands.getUuid().equals(characteristic.getUuid())) return;
        if ((value[0] & 0xFF) == HANDSHAKE) {
            handshakes++;
            frame();
        } else if ((value[0] & 0xFF) == AUTO_OFF) {
            autoOffMinutes = value[1] & 0xFF;
        }
    }

    private void frame() {
        if (handshakes == 0) return;
        data.setValue(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) Math.round(x * 100))
                .putShort((short) Math.round(y * 100))
                .putShort((short) Math.round(volts * 1000))
                .array());
    }
}
