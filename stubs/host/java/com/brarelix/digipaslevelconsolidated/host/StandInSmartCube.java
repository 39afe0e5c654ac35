/*
 * Host side: a stand-in Smart Cube level in range over BLE (its protocol comes with the Smart Cube issue).
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brarelix.digipaslevelconsolidated.MainMiniCubeActivity;

public class StandInSmartCube extends StandInBleLevel {
    public StandInSmartCube(String name, String address) {
        super(name, address, MainMiniCubeActivity.device_Service_UUID);
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
    }
}
