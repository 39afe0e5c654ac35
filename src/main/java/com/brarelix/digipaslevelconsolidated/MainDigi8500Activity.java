/*
 * Connects to a Bluetooth LE level device and sends the user on to its screens. onCreate binds
 * BluetoothLeService8000, and when the bind completes, onServiceConnected initializes the service
 * and connects to the address passed in the launching intent. The service's broadcasts then reach
 * mGattUpdateReceiver, which is registered only between onResume and onPause. When services are
 * discovered and the expected GATT service is present, the status text changes and a 500 ms
 * logging loop starts. The buttons read the service's static connection state to choose between
 * opening ScanActivity and offering a disconnect, and also open the angle, bubble and information
 * screens.
 */
package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.UUID;

public class MainDigi8500Activity extends AppCompatActivity {

    //ROUTINE RUN AND RESTART
    static Handler mHandler_routine = new Handler();
    /**
     * Delay in milliseconds between runs of r, so the connection state is logged about twice a
     * second.
     */
    public static final int routine_PERIOD = 500;
    /**
     * Reads the service's static connection state, logs it, then reposts itself. The repost sits
     * inside the try, so any exception thrown by the check ends the loop until r is posted again.
     * A null service reference, after onServiceDisconnected or onDestroy, is one such case.
     */
    final Runnable r = new Runnable() {
        public void run() {
            try {
                if(!mBluetoothLeService8000.equals(null)) {
                    if (BluetoothLeService8000.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        System.out.println("HELLO Disconnect");
                    } else {
                        System.out.println("HELLO Connect");
                    }
                }
                mHandler_routine.postDelayed(this, routine_PERIOD);
            } catch (Exception e) {
                //Do Nothing
            }
        }
    };
    //END: ROUTINE RUN AND RESTART

    //GET DEVICE INFO
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static String address;
    public  String mDeviceAddress;
    private String mDeviceName;
    //END GET DEVICE INFO

    public final static UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final static UUID MY_UUID_INSECURE =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private TextView mConnectedText;

    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Bubble Level modes
    public static final int Single_mode = 1;
    public static final int Vibro_mode = 3;
    public static final int Dual_mode = 2;

    // Device models
    public static final int DWL3000 = 3000;
    public static final int DWL3500 = 3500;
    public static final int DWL8500 = 8500;

    public static final int dual = 2;
    public static final int single = 1;
    public static int state = 0;
    public static volatile int device_model = 0;
    public static Object sendMessage;

    public static int xvalue = 0;
    public static int yvalue = 0;
    public static int vibrovalue = 0;
    private static boolean vibro_first = false;
    public static int vibrovalue_first = 0;
    public static Boolean stand = false;
    public static boolean mExternalStorageAvailable = false;
    public static boolean mExternalStorageWriteable = false;
    private static int counter_graph = 0;
    public static int mode = 0;
    public static float abs_offset_single = 0.0F;
    public static float abs_offset_dual_x = 0.0F;
    public static float abs_offset_dual_y = 0.0F;
    public static boolean IOS_Device = false;
    private static boolean correct_data = false;
    public static boolean overange = false;

    private BluetoothAdapter mBluetoothAdapter = null;

    public BluetoothLeService8000 mBluetoothLeService8000;
    public int counter = 0;
    public int[] bytes = new int[15];

    SweetAlertDialog connectDialog;
    public BubbleView mBubbleView = null;
    private static final int MAX_SAMPLES = 640;
    private int[] ch1_data = new int[MAX_SAMPLES];
    private int[] ch2_data = new int[MAX_SAMPLES];
    BluetoothGattService deviceService;
    ProgressDialog pd;

    //============================================================================================
    //      BROADCAST RECEIVER   BROADCAST RECEIVER   BROADCAST RECEIVER   BROADCAST RECEIVER
    //============================================================================================

    // Handles GATT events broadcast by the BLE service
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The actions compared here are the same four strings listed in
            // makeGattUpdateIntentFilter. A new action has to be added in both places, or it is
            // never delivered to this receiver.
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                // Connecting alone changes nothing visible; the label and the dialog wait for
                // service discovery further down.
                System.out.println("HELLO BroadcastReceiver connected");

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    //disconnect bluetoothLE service
                try {
                    // The three calls share one try block, so an exception in any of them is
                    // swallowed and skips the calls after it.
                    mBluetoothLeService8000.disconnect();
                    mConnectedText.setText(R.string.no_connection);
                    connectDialog.dismiss();
                } catch (Exception e) {
                    //do nothing
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {



                System.out.println("HELLO BroadcastReceiver discovered");
                // Looks up the expected service on the service's current GATT handle. If the
                // device does not offer it, getService returns null, and the label, the loop and
                // the dialog are all skipped.
                deviceService = mBluetoothLeService8000.mBluetoothGatt.getService(MY_UUID_SECURE);
                if (deviceService != null) {
                    mConnectedText.setText("Connected");
                    // Each discovery event posts r again, and nothing removes earlier posts, so a
                    // second event would leave two loops running side by side.
                    mHandler_routine.post(r);

                    new SweetAlertDialog(MainDigi8500Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Connected")
                            .setContentText("You have connect to : ")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            })
                            .show();
                }


            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            }
        }

    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //============================================================================================
    //       SERVICE CONNECTION   SERVICE CONNECTION   SERVICE CONNECTION    SERVICE CONNECTION
    //============================================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works only while the service
            // runs in this same process.
            mBluetoothLeService8000 = ((BluetoothLeService8000.LocalBinder) service).getService();

            // finish() only schedules closing. The connect call below still runs in this callback.
            if (!mBluetoothLeService8000.initialize()) {
                finish();
            }
            // Automatically connects to the device upon start-up initialization.
            mBluetoothLeService8000.connect(mDeviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // From here on, the buttons, the receiver and r all see a null service until the
            // activity binds again.
            mBluetoothLeService8000 = null;

        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_digi8500);

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        // Read before the asynchronous bind completes, so the address is already set when
        // onServiceConnected connects with it. Without the extra it stays null.
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        mConnectedText = findViewById(R.id.textView_connection_status);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService8000.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
        // onDestroy unbinds it.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground. GATT events that happen while
        // another screen, such as ScanActivity, is on top are never seen here.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbind from the service
        unbindService(mServiceConnection);
        // Cleared by hand, because onServiceDisconnected is not called for a normal unbind.
        mBluetoothLeService8000 = null;

    }


    //============================================================================================
    //          BTN FUNCTION        BTN FUNCTION      BTN FUNCTION       BTN FUNCTION
    //============================================================================================

    //    Connection Button Pressed
    public void btn_connection(View view) {
        // state 0 = no connection
        if (BluetoothLeService8000.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {

            //check runtime permission granted?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // From API 22 up, scanning needs fine location permission. Without it, only the
                // permission request (code 1) is made and nothing else happens, so the user must
                // press the button again after granting.
                if (ContextCompat.checkSelfPermission(MainDigi8500Activity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainDigi8500Activity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    // close the current connection before scanning
                    mBluetoothLeService8000.close();
                    Intent bleServiceIntent = new Intent(this, ScanActivity.class);
                    startActivity(bleServiceIntent);

                }
            } else {
                mBluetoothLeService8000.close();
                Intent bleServiceIntent = new Intent(this, ScanActivity.class);
                startActivity(bleServiceIntent);

            }

        //if state 2 = connected states
        } else if (BluetoothLeService8000.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

            // Only the disconnected and connected states act; any other state, such as connecting,
            // ignores the press. In this dialog the confirm button is labelled No and only
            // dismisses, while the cancel button labelled Yes! performs the disconnect.
            new SweetAlertDialog(MainDigi8500Activity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Disconnect?")
                    .setContentText("Disconnect from: " + mDeviceName)
                    .setConfirmText("No")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelButton("Yes!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Only asks the service to disconnect. The label is reset later, when
                            // the disconnected broadcast reaches the receiver.
                            mBluetoothLeService8000.disconnect();
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();

        }
    }
    //    Information Button Pressed
    public void btn_info(View view) {
        Intent infoIntent = new Intent(this, InformationActivity.class);
        startActivity(infoIntent);
    }
    //    Smart Bubble Button Pressed
    public void btn_smart_bubble(View view) {

    }
    //    Single Axis Button Pressed
    public void btn_single_axis(View view) {
        startActivity(new Intent(this, AngleAxisDigi8500Activity.class));

    }
    //    Dual Axis Button Pressed
    public void btn_dual_axis(View view) {
        startActivity(new Intent(this, BubbleDigi8500Activity.class));

    }
    //    Menu Button Pressed
    public void btn_menu(View view) {

    }

    //============================================================================================
    // BACK PRESS BACK PRESS BACK PRESS BACK PRESS BACK PRESS BACK PRESS BACK PRESS BACK PRESS
    //============================================================================================
    @Override
    public void onBackPressed() {
        // super.onBackPressed only schedules the activity to finish, so the disconnect below still
        // runs.
        super.onBackPressed();

        if (BluetoothLeService8000.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothLeService8000.disconnect();
        }

    }

    public static void sendMessage(int model) {
    }
}
