/*
 * Connects to one level over Bluetooth LE and keeps talking to it while the user moves between its
 * measuring screens. Binding to BluetoothLeService in onCreate starts the connection, and the GATT
 * broadcasts then drive this screen. Service discovery picks up the two characteristics and starts
 * the routine r. A disconnect stops the routine and, unless the user asked for it, connects again.
 * Every routine_PERIOD ms on the shared static handler, the routine either reads the data
 * characteristic or writes the single command held in Ble_Mode, so a command is requested just by
 * setting Ble_Mode. onCreate fills the model-dependent statics before any measuring screen can
 * open.
 */
package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import es.dmoral.toasty.Toasty;

import java.util.UUID;

/**
 * The hub of the DWL1300 / DWL1500 / DWL1900 family. It connects the level through BluetoothLeService and
 * runs a routine that, by Ble_Mode, reads the level's data characteristic or writes a command to it; the
 * service decodes each read into the statics below, which the measuring screens read. The measuring screens
 * open only while the level is connected and the Digi1300 code is redeemed.
 */
public class MainDigi1300Activity extends AppCompatActivity {

    /**
     * Null until services are discovered; the receiver then sets it to the level's service with
     * device_Service_UUID.
     */
    BluetoothGattService deviceService;
    public static final UUID device_Service_UUID = UUID.fromString("00000090-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); // commands (write)
    public static final UUID UUID_3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"); // data (read)

    /**
     * Static, so the routine and other screens share them. Both stay null until the level's
     * service is discovered, and each new discovery replaces them.
     */
    static BluetoothGattCharacteristic characteristic_1;
    static BluetoothGattCharacteristic characteristic_3;

    /** Ble_Mode values: 0 idles, read_value reads the data; the others are written to the level as commands. */
    public static final int read_value = 0x01;
    /**
     * Each command goes out as the first byte of the write, so it must fit in one byte: the (byte)
     * cast turns 0x99 into -103, which is still the bit pattern 0x99 on the wire.
     */
    public static final int calibration_step = 0x10;
    public static final int calibration_mode = 0x13;
    public static final int measurement_mode = 0x99;

    /**
     * Milliseconds between routine runs. With one GATT read or write per run, that is at most
     * about 6.7 operations a second (1000 / 150).
     */
    public static final int routine_PERIOD = 150;
    /**
     * Request code for the calibration screen. onActivityResult matches it, so only that screen's
     * OK result switches the level back to measuring.
     */
    static final int request_calibration = 1;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Set before this screen opens, and read once in onCreate. Values other than 1, 2 or 3 leave
     * max_spec and both formats as the last model set them, because the statics outlive this
     * activity.
     */
    public static int device_model = 0;
    public static String device_name = "";
    public static int x_value = 0;
    public static int y_value = 0;
    /**
     * Full-scale range and the two String.format patterns for angles, chosen per model in
     * onCreate; for example, "%.3f" shows 1.23456 as 1.235.
     */
    public static float max_spec = 5;
    public static String decimal_type_1 = "%.2f";
    public static String decimal_type_2 = "%.3f";
    public static boolean unit_degree = true;
    public static boolean unit_mm = false;
    public static boolean unit_inch = false;
    public static float abs_offset_dual_x = 0;
    public static float abs_offset_dual_y = 0;
    public static float abs_offset_dual_x2 = 0;
    public static float abs_offset_dual_y2 = 0;
    /**
     * The receiver, may_open, onActivityResult and the routine all change this. A command stays
     * here only until the next routine run writes it.
     */
    public static int Ble_Mode = 0;
    public static int cal_count_down = 0;
    public static boolean ready_to_read2 = false;
    /**
     * Set true only when the user confirms a disconnect, so the disconnect broadcast that follows
     * is not answered with a reconnect. The next service discovery clears it.
     */
    public static Boolean triggered_disconnection = false;

    /**
     * Static, so it outlives this activity. Every post and removal of r goes through it, which is
     * why onDestroy must remove r, or the routine keeps running against a destroyed screen.
     */
    static Handler mHandler_routine = new Handler();

    public String mDeviceAddress;
    public BluetoothLeService mBluetoothLeService;
    SweetAlertDialog connectDialog;

    private String mDeviceName;
    private LinearLayout mConnectLinear;
    private TextView mConnectText;
    private ImageView mConnectionState;

    /**
     * Once bound, this takes the service from the binder, starts connecting to the address from
     * the intent and saves the device name under "device" in MyPref.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            mBluetoothLeService.connect(mDeviceAddress);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("device", mDeviceName);
            // commit writes the preference synchronously, before the callback returns.
            editor.commit();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Registered only between onResume and onPause, so it hears connection changes only while this
     * screen is in front.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Stops the routine, so no read or write is issued on the dropped link until a new
                // service discovery restarts it.
                mHandler_routine.removeCallbacks(r);
                show_connection(false);
                connectDialog.dismiss();
                // The link dropped: connect again, unless the user asked to disconnect.
                if (triggered_disconnection != true) {
                    mBluetoothLeService.connect(mDeviceAddress);
                }

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Looks up the level's own service among the discovered ones; a device without it
                // leaves the characteristics untouched.
                deviceService = mBluetoothLeService.mBluetoothGatt.getService(device_Service_UUID);
                if (deviceService != null) {
                    characteristic_1 = deviceService.getCharacteristic(UUID_1);
                    characteristic_3 = deviceService.getCharacteristic(UUID_3);
                    triggered_disconnection = false;
                    // Each connection starts in read mode, so a command left in Ble_Mode from an
                    // earlier connection is never sent on the new one.
                    Ble_Mode = read_value;
                    // Removing before posting keeps a repeated discovery from leaving two copies
                    // of the routine on the handler, which would double the rate of GATT calls.
                    mHandler_routine.removeCallbacks(r);
                    mHandler_routine.post(r);
                    show_connection(true);
                    connectDialog.dismiss();

                    new SweetAlertDialog(MainDigi1300Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getResources().getString(R.string.connected))
                            .setContentText(getResources().getString(R.string.connected_info) + " " + mDeviceName)
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // Users who have not redeemed the code are prompted as soon as
                                    // they close the connected message.
                                    if (!redeemed()) {
                                        redeem_msg();
                                    }
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * Listens for four GATT actions, though this screen acts only on disconnection and service
     * discovery.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_digi1300);

        // Range and formats of the model ScanActivity chose: DWL1300 reads to 0.01 degree, DWL1500 and
        // DWL1900 to 0.001 degree.
        if (device_model == 1) {
            max_spec = 10;
            decimal_type_1 = "%.2f";
            decimal_type_2 = "%.3f";
        } else if (device_model == 2 || device_model == 3) {
            // For device_model 2, a value of 0.12345 shows as 0.123 with decimal_type_1 and as
            // 0.1235 with decimal_type_2.
            max_spec = 5;
            decimal_type_1 = "%.3f";
            decimal_type_2 = "%.4f";
        }

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        // Copied into the static so other screens can show which level is connected.
        device_name = mDeviceName;

        mConnectionState = (ImageView) findViewById(R.id.connection_state);
        mConnectText = (TextView) findViewById(R.id.textView_connection_status);
        mConnectLinear = (LinearLayout) findViewById(R.id.linearlayout_conn_status);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection itself starts only when
        // onServiceConnected runs after the binding completes.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // This dialog cannot be cancelled and blocks the screen until the receiver dismisses it on
        // service discovery or disconnection.
        connectDialog = new SweetAlertDialog(MainDigi1300Activity.this, SweetAlertDialog.PROGRESS_TYPE);
        connectDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        connectDialog.setTitleText(getResources().getString(R.string.connecting));
        connectDialog.setCancelable(false);
        connectDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause; registering twice without that pairing would
        // deliver each broadcast twice.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // r holds this activity, and the handler is static, so the routine must be removed before
        // the screen goes away.
        mHandler_routine.removeCallbacks(r);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished calibration returns here with the level still in calibration mode.
        if (requestCode == request_calibration && resultCode == RESULT_OK) {
            // The next routine run writes measurement_mode once and then falls back to reading.
            Ble_Mode = measurement_mode;
        }
    }

    /**
     * Paints the status strip green with the device name when connected, pink otherwise. The
     * receiver calls it, and so does every routine run.
     */
    private void show_connection(boolean connected) {
        if (connected) {
            mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_green));
            mConnectText.setText(getResources().getString(R.string.connect_to) + mDeviceName);
            mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
        } else {
            mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_pink));
            mConnectText.setText(getResources().getString(R.string.no_connection));
            mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
        }
    }

    private boolean redeemed() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        // Returns false when the flag was never stored.
        return sharedPref.getBoolean("1300RedeemedStatus", false);
    }

    /**
     * A measuring screen opens only with the level connected and the Digi1300 code redeemed; otherwise the
     * user is told to connect, or asked to redeem.
     */
    private boolean may_open() {
        // Only state 2, the connected state, passes; any other state refuses with a toast.
        if (BluetoothLeService.mConnectionState != 2) {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            return false;
        }
        if (!redeemed()) {
            redeem_msg();
            return false;
        }
        // Puts the routine in reading mode before a screen opens; a command still waiting in
        // Ble_Mode is dropped.
        Ble_Mode = read_value;
        return true;
    }

    public void btn_single_axis(View view) {
        if (may_open()) {
            startActivity(new Intent(this, AngleAxisDigi1300Activity.class));
        }
    }

    public void btn_bubble(View view) {
        if (may_open()) {
            startActivity(new Intent(this, BubbleDigi1300Activity.class));
        }
    }

    public void btn_calibration(View view) {
        if (may_open()) {
            // Started for a result, so onActivityResult can switch the level back to measuring
            // once calibration ends with OK.
            startActivityForResult(new Intent(this, CalibrationDigi1300Activity.class), request_calibration);
        }
    }

    public void btn_multiple_device(View view) {
        if (may_open()) {
            startActivity(new Intent(this, MultipleDeviceDigi1300Activity.class));
        }
    }

    /** The camera screen needs the camera and the storage: one permission is asked per tap. */
    public void btn_camera_angle(View view) {
        if (may_open()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            } else {
                startActivity(new Intent(this, CameraAngleActivity.class));
            }
        }
    }

    /**
     * Picks one of three screens from the stored flags: not redeemed opens redemption, redeemed
     * and purchased opens the purchased screen, and redeemed but not purchased opens the unlink
     * screen.
     */
    public void btn_redeem(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        if (!redeemed()) {
            startActivityForResult(new Intent(this, RedemptionActivity.class), 2);
        } else if (sharedPref.getBoolean("1300PurchaseStatus", false)) {
            startActivityForResult(new Intent(this, RedemptionPurchasedActivity.class), 2);
        } else {
            startActivityForResult(new Intent(this, RedemptionUnlinkActivity.class), 2);
        }
    }

    /**
     * A blocking dialog whose neutral button opens RedemptionActivity and whose negative button
     * only closes it.
     */
    public void redeem_msg() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.feature_blocked));
        dialog.setMessage(getResources().getString(R.string.pls_redeem_or_purchase_for_full_features));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.redeem), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(MainDigi1300Activity.this, RedemptionActivity.class));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void btn_connection(View view) {
        // State 0 means no link. Without location permission, the tap only asks for it; with it,
        // the service's link is closed, this screen finishes and a new scan starts. Other states
        // do nothing here.
        if (BluetoothLeService.mConnectionState == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                mBluetoothLeService.close();
                finish();
                startActivity(new Intent(this, ScanActivity.class));
            }
        } else if (BluetoothLeService.mConnectionState == 2) {
            // The confirm button, labelled no, only closes the dialog; the cancel button, "Yes!",
            // does the disconnect.
            new SweetAlertDialog(MainDigi1300Activity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.disconnect))
                    .setContentText(getResources().getString(R.string.disconnect_from) + mDeviceName)
                    .setConfirmText(getResources().getString(R.string.no))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelButton("Yes!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Set before disconnect so the receiver already sees it when the
                            // disconnect broadcast arrives and does not reconnect.
                            triggered_disconnection = true;
                            mBluetoothLeService.disconnect();
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }

    /**
     * The routine: shows the connection and, while connected, reads the level's data (Ble_Mode read_value)
     * or writes the command that Ble_Mode names, [opcode, 0 x 8], and goes back to reading. It keeps running
     * while a measuring screen is in front.
     */
    final Runnable r = new Runnable() {
        public void run() {
            // The connection state is checked on every run, so the routine survives drops and
            // reports them through show_connection.
            if (BluetoothLeService.mConnectionState == 2) {
                show_connection(true);
                switch (Ble_Mode) {
                    case calibration_step:
                        // The level counts the seconds of this step from 0 again.
                        cal_count_down = 0;
                    // calibration_step falls through to here after resetting the counter, so it is
                    // written exactly like the other two commands.
                    case calibration_mode:
                    case measurement_mode:
                        characteristic_1.setValue(new byte[]{(byte) Ble_Mode, 0, 0, 0, 0, 0, 0, 0, 0});
                        mBluetoothLeService.mBluetoothGatt.writeCharacteristic(characteristic_1);
                        // Reset right after the write, so each command goes out once; the next
                        // run, 150 ms later, reads again.
                        Ble_Mode = read_value;
                        break;
                    case read_value:
                        // One read per run; the value arrives later through the service, not here.
                        mBluetoothLeService.mBluetoothGatt.readCharacteristic(characteristic_3);
                        break;
                    // Mode 0 and any unknown mode issue nothing but keep the loop alive.
                    default:
                        break;
                }
            } else {
                show_connection(false);
            }
            // Reschedules itself in every state, so only removeCallbacks stops the loop.
            mHandler_routine.postDelayed(this, routine_PERIOD);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already started finishing the screen; a level still connected is then
        // disconnected.
        if (BluetoothLeService.mConnectionState == 2) {
            mBluetoothLeService.disconnect();
        }
    }
}
