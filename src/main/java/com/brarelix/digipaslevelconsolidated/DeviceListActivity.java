/*
 * Fills two lists and returns one choice to the caller. Bonded devices are listed at once in the
 * first list; the second list fills while discovery runs, through mReceiver. A tap on a row in
 * either list stops discovery, cuts the address from the end of the row's text and finishes. The
 * receiver lives from onCreate to onDestroy, and onDestroy also cancels discovery if no row was
 * tapped.
 */
package com.brarelix.digipaslevelconsolidated;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list of classic Bluetooth levels that ConnectionActivity connects to: the paired devices, then the
 * devices that discovery finds. A tap returns RESULT_OK with the device's address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends AppCompatActivity {
    /**
     * The key under which the chosen address goes back in the result intent.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_classic);
        // Back without a choice returns RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registering before discovery starts means no ACTION_FOUND broadcast arrives unheard;
        // onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Rows are the name, a newline, then the address, the same form as discovered rows, so
            // the click listener can read either list's rows alike; no bonded devices leaves this
            // list empty.
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Discovery stops once a choice is made; BluetoothChatService's connect thread also
            // cancels it before opening its socket.
            mBtAdapter.cancelDiscovery();
            // The row ends with the 17 characters of the address
            String info = ((TextView) view).getText().toString();
            Intent intent = new Intent();
            // An address is six two-digit hex pairs and five colons, 6 * 2 + 5 = 17 characters, so
            // the last 17 characters are the address whatever the name is, even "null" for a
            // device with no name.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /** Adds each device that discovery finds and that is not paired already. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String row = device.getName() + "\n" + device.getAddress();
            // getPosition compares the whole row text, so a device reported more than once is
            // added once; bonded devices already sit in the paired list.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED && mNewDevicesArrayAdapter.getPosition(row) < 0) {
                mNewDevicesArrayAdapter.add(row);
            }
        }
    };
}
