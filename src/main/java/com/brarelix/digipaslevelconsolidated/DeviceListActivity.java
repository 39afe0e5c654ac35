package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The list of classic Bluetooth levels that ConnectionActivity connects to. (Its behaviour comes with the classic Bluetooth issue.)
 */
public class DeviceListActivity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
