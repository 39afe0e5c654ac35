/*
 * Host side: a stand-in DWL1300 / DWL1500 / DWL1900 level in range over BLE (its protocol comes with the Digi1300 issue).
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brarelix.digipaslevelconsolidated.MainDigi1300Activity;

public class StandInDigi1300 extends StandInBleLevel {
    public StandInDigi1300(String name, String address) {
        super(name, address, MainDigi1300Activity.device_Service_UUID);
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
    }
}
