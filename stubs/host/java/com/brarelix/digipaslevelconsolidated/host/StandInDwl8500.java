/*
 * Host side: a stand-in DWL8500 level in range over BLE (its protocol comes with the DWL8500 issue).
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brarelix.digipaslevelconsolidated.MainDigi8500Activity;

public class StandInDwl8500 extends StandInBleLevel {
    public StandInDwl8500(String name, String address) {
        super(name, address, MainDigi8500Activity.MY_UUID_SECURE);
    }

    @Override
    protected void onCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
    }
}
