package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The list of DWL1300 / DWL1500 / DWL1900 levels in range, for the second device of MultipleDeviceDigi1300Activity. (Its behaviour comes with the dual-device issue.)
 */
public class DeviceListDigi1300Activity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
