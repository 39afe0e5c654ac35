/*
 * A settings screen that saves an auto-off choice from a spinner and warns when the Bluetooth
 * connection drops while the screen is visible. Each selection is stored as text in the static
 * time field. btn_submit sets MainMiniCubeActivity.Ble_Mode to auto_off. A Runnable on
 * mHandler_routine checks BluetoothLeServiceMinicube.mConnectionState every
 * MainMiniCubeActivity.routine_PERIOD and shows an error dialog on disconnection. onResume starts
 * this loop; onPause, btn_close and back remove it.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SettingMiniCubeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Static, so the last selected text stays readable by other classes after this screen closes;
     * it holds OFF until the spinner reports a selection.
     */
    public static String time = "OFF";
    static Handler mHandler_routine;
    TextView app_version;
    /**
     * Set after the first dialog and never cleared in this class, so the disconnect dialog shows
     * at most once per activity instance.
     */
    boolean disconnect = false;

    final Runnable routine = new Runnable() {
        @Override
        public void run() {
            System.out.println("Hello checking runnable!!");
            if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                if(!disconnect) {
                    new SweetAlertDialog(SettingMiniCubeActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Disconnected...")
                            .setContentText("Please reconnect!").show();
                    disconnect = true;
                }
            }
            // Reposts itself unconditionally; only removeCallbacks stops the loop.
            mHandler_routine.postDelayed(this, MainMiniCubeActivity.routine_PERIOD);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_minicube);

        //create spinner
        Spinner spinner = findViewById(R.id.mins_spinner);
        spinner.setOnItemSelectedListener(this);
        mHandler_routine = new Handler();

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.mins_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);


        System.out.println("////////version code "+37+" and "+"2.44.2");
        app_version = findViewById(R.id.app_version);
        String version = "2.44.2";
        app_version.setText( getResources().getString(R.string.app_version) + version);

    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler_routine.postDelayed(routine, MainMiniCubeActivity.routine_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front, so no dialog is raised for a hidden
        // activity.
        mHandler_routine.removeCallbacks(routine);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Stores the item's display text, not its position.
        time = parent.getItemAtPosition(position).toString();
    }


    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    public void btn_submit(View v) {
        MainMiniCubeActivity.Ble_Mode = MainMiniCubeActivity.auto_off;
    }


    public void btn_close(View v) {
        mHandler_routine.removeCallbacks(routine);
        finish();
    }

    @Override
    public void onBackPressed() {
        mHandler_routine.removeCallbacks(routine);
        finish();
    }
}
