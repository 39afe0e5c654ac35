package com.brarelix.digipaslevelconsolidated;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of DWL1300 / DWL1500 / DWL1900 levels in range (names containing "DWL1"), for the second device of
 * MultipleDeviceDigi1300Activity. It scans over LE while it is open; a tap returns RESULT_OK with the level's
 * name in EXTRA_DEVICE_NAME and its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListDigi1300Activity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBluetoothAdapter;
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_digi1300);
        // Back without a choice returns RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView levelsListView = (ListView) findViewById(R.id.levels);
        levelsListView.setAdapter(mDevicesArrayAdapter);
        levelsListView.setOnItemClickListener(mDeviceClickListener);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            BluetoothDevice device = mDevices.get(position);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /** Adds each level of the family that the scan finds, once. */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread; the list is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    if (name != null && name.contains("DWL1") && !mDevices.contains(device)) {
                        mDevices.add(device);
                        mDevicesArrayAdapter.add(name + "\n" + device.getAddress());
                    }
                }
            });
        }
    };
}
