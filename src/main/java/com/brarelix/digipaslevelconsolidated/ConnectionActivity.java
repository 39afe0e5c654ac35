/*
 * Connects to a Bluetooth device through BluetoothChatService, follows the link state to dim or
 * enable the mode buttons, and decodes the readings the device streams back. mHandler receives the
 * service's messages on the main thread. MESSAGE_READ delivers one byte per message; the bytes are
 * gathered into ten-byte frames and decoded into the static xvalue, yvalue, stand and IOS_Device
 * fields, using the current mode and device_model. The mode buttons set mode first and then send
 * the matching command value through the static sendMessage, which writes only while connected.
 * The service instance is static: it is created lazily in onStart or onResume, replaced when
 * Bluetooth is turned on, and stopped and cleared in onDestroy or when the user quits.
 */
package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ConnectionActivity extends AppCompatActivity {

    /**
     * Set by the frame decoder from flag bytes or from the frame header; a branch whose listed
     * cases all miss leaves it unchanged.
     */
    public static Boolean stand = false;
    /**
     * state mirrors the last connection state reported through mHandler, with STATE_LISTEN stored
     * as STATE_NONE.
     */
    public static int state = 0, vibrovalue = 0;
    /**
     * Chooses which byte layout the decoder applies (DWL3000, DWL3500 or DWL8500); being volatile,
     * a write from another thread is seen by the handler on its next frame.
     */
    public static volatile int device_model = 0;

    public static boolean mExternalStorageAvailable = false;
    public static boolean mExternalStorageWriteable = false;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request codes routed back through onActivityResult: 2 for the device list and 3 for the
     * enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Request code sent with the coarse-location permission request in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

    // Bluetooth Communication Related
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so it outlives one activity instance and the static sendMessage can reach it;
     * setupChat binds it to the mHandler of whichever instance created it last.
     */
    private static BluetoothChatService mChatService = null;

    public static final int single = 1;
    public static final int dual = 2;

    private static int counter_graph = 0;

    private static final int MAX_SAMPLES = 640;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Display modes
    public static final int Single_mode = 1;
    public static final int Dual_mode = 2;
    public static final int Vibro_mode = 3;

    // Model of Brarelix
    public static final int DWL3000 = 3000;
    public static final int DWL3500 = 3500;
    public static final int DWL8500 = 8500;


    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * counter is the next free slot in bytes, and bytes holds the frame being assembled; only
     * indices 0 to 9 are ever written or cleared.
     */
    public int counter = 0;
    public int[] bytes = new int[15];

    /**
     * Selects the frame layout in MESSAGE_READ; it starts at 0, which matches neither case, so
     * frames are dropped until a mode button sets Single_mode or Dual_mode.
     */
    public static int mode = 0;

    /**
     * Decoded readings after each model's offset is subtracted; yvalue is written only in dual
     * mode.
     */
    public static int xvalue, yvalue;

    private int[] ch1_data = new int[MAX_SAMPLES];
    private int[] ch2_data = new int[MAX_SAMPLES];

    public static int vibrovalue_first;
    private static boolean vibro_first;
    public static Object sendMessage;



    public static String address;
    /**
     * True only after a DWL3500 frame is decoded with the 32-bit layout under a 0x57 or 0x67
     * header; each 17-bit DWL3500 decode sets it back to false.
     */
    public static boolean IOS_Device = false;

    private static boolean correct_data = false;


    public static boolean overange = false;

    /**
     * Connecting dialog; a new one is built on each STATE_CONNECTING and dismissed when the state
     * moves on to connected or not connected.
     */
    ProgressDialog pd;


    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        // Runs on the main thread, because the Handler takes the Looper of the thread that
        // constructs the activity, so touching views here is allowed. msg.what picks the action:
        // state changes drive the dialog and buttons, MESSAGE_READ feeds the frame decoder, and
        // MESSAGE_TOAST shows the text stored under TOAST; device-name and write messages are
        // ignored.
        @Override
        public void handleMessage(Message msg) {
            System.out.println("Hello testing connection switch : " + msg.what);



            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // Connected
                            state = BluetoothChatService.STATE_CONNECTED;

                            // The null check covers a connection that reaches this state without
                            // this instance having shown a dialog first.
                            if (pd != null)
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                            // Connection successful
                            findViewById(R.id.ImageView01).setVisibility(View.VISIBLE);
                            // While connected, ImageView01 is dimmed and unclickable, and the
                            // three mode buttons are fully opaque and clickable.
                            findViewById(R.id.ImageView01).setAlpha(0.5f);
                            findViewById(R.id.ImageView01).setClickable(false);

                            findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImageView05).setAlpha(1f);
                            findViewById(R.id.ImageView05).setClickable(true);

                            findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImageView02).setAlpha(1f);
                            findViewById(R.id.ImageView02).setClickable(true);

                            findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
                            findViewById(R.id.imageView2).setAlpha(1f);
                            findViewById(R.id.imageView2).setClickable(true);

                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            // Connecting
                            state = BluetoothChatService.STATE_CONNECTING;

                            // Cancel only dismisses the dialog and leaves the connection attempt
                            // running; setCancelable(false) stops Back from closing it.
                            pd = new ProgressDialog(ConnectionActivity.this);
                            pd.setMessage(getString(R.string.connecting_to_device));
                            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pd.dismiss();
                                }

                            });
                            pd.setCancelable(false);
                            pd.show();

                            break;
                        case BluetoothChatService.STATE_LISTEN:
                            // Not connected
                        case BluetoothChatService.STATE_NONE:
                            // Disconnection
                            state = BluetoothChatService.STATE_NONE;

                            // Only alpha is lowered here: the clickable flags keep their previous
                            // values, and ImageView01 is left as it was.
                            findViewById(R.id.ImageView05).setAlpha(0.5f);
                            findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);

                            findViewById(R.id.ImageView02).setAlpha(0.5f);
                            findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);

                            findViewById(R.id.imageView2).setAlpha(0.5f);
                            findViewById(R.id.imageView2).setVisibility(View.VISIBLE);

                            if (pd != null)
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGE_DEVICE_NAME:

                    break;
                case MESSAGE_WRITE:

                    break;
                case MESSAGE_READ:

                    // Collect the bytes of one frame before decoding it
                    if (counter < 9) {
                        // Each MESSAGE_READ carries one byte in arg1. Bytes 0..8 are stored. The
                        // tenth message stores bytes[9] and triggers decoding.
                        bytes[counter] = msg.arg1;
                        counter += 1;


                    } else {
                        // counter is 9 here, so this stores the tenth byte; a frame is decoded
                        // only once all ten have arrived.
                        bytes[counter] = msg.arg1;


                        // Any mode other than single or dual, including the initial 0, skips
                        // decoding, and the frame is still cleared below.
                        switch (mode) {
                            case Single_mode:
                                // Headers accepted in single mode; any other first byte sends the
                                // single command 0x91 again and the frame is dropped.
                                if (bytes[0] == 0x37 || bytes[0] == 0x57
                                        || bytes[0] == 0x67 || bytes[0] == 0x91
                                        ) {
                                    // A device_model that matches none of the three branches
                                    // leaves xvalue and stand unchanged.
                                    if (device_model == DWL3000) {
                                        System.out.println("HEY device_model = 3000 single mode");
                                        // Little-endian 16-bit value from bytes 1 and 2. Example:
                                        // bytes[2]=0x23 (35) and bytes[1]=0x28 (40) give 35*256+40
                                        // = 9000, so xvalue becomes 0.
                                        xvalue = (bytes[2] << 8) + bytes[1];

                                        //for negative number like -3000
                                        if((xvalue >= 61536) && (xvalue <= 65536)){
                                            // Raw values from 61536 upward are treated as wrapped
                                            // negatives before the offset. Example: raw 64536
                                            // gives -(65536-64536)-9000 = -10000, while raw 12000
                                            // takes the else branch and gives 3000.
                                            xvalue = -(65536 - xvalue) -9000;
                                        }
                                        else {
                                            xvalue -= 9000;
                                        }
                                        // stand becomes true on any listed flag and false only
                                        // when bytes[4] is 0 and no flag holds. Otherwise it is
                                        // unchanged, for example with bytes[4]=2, bytes[3]=0 and
                                        // bytes[8]=0.
                                        if (bytes[4] == 1 || bytes[4] == 5
                                                || bytes[8] == 1 || bytes[3] >= 1) {
                                            System.out.println("HEY from ConnectionActivity bytes[8] is 1");
                                            stand = true;
                                        } else if (bytes[4] == 0) {
                                            stand = false;
                                        }
                                    } else if (device_model == DWL3500) {
                                        System.out.println("HEY device_model = 3500 single mode");
                                        // Cleared first, so it ends up true only when the 32-bit
                                        // branch below runs.
                                        IOS_Device = false;

                                        // 17-bit value in which bit 0 of bytes[3] adds 65536.
                                        // Example: bytes[3]=1, bytes[2]=0x5F (95) and
                                        // bytes[1]=0x90 (144) give 65536+24320+144 = 90000, so
                                        // xvalue is 0.
                                        xvalue = ((bytes[3] & 0x01) << 16) + (bytes[2] << 8) + bytes[1];
                                        xvalue -= 90000;
                                        if (bytes[4] == 1 || bytes[8] == 1) {
                                            stand = true;
                                        } else if (bytes[4] == 0) {
                                            stand = false;
                                        }
                                        // IOS Device exception handling
                                        else if (bytes[0] == 0x57 || bytes[0] == 0x67) {
                                            // Reached only when bytes[4] is neither 0 nor 1 and
                                            // bytes[8] is not 1. The 17-bit result above is then
                                            // replaced by a 32-bit little-endian value from bytes
                                            // 1 to 4, and stand comes from the header.
                                            IOS_Device = true;
                                            xvalue = (bytes[4] << 24) + (bytes[3] << 16) + (bytes[2] << 8) + bytes[1];
                                            // Example: bytes 4 down to 1 = 0x05, 0x5D, 0x4A, 0x80
                                            // form 0x055D4A80 = 90000000, giving 0.
                                            xvalue -= 90000000;
                                            if (bytes[0] == 0x57) {
                                                stand = true;
                                            } else if (bytes[0] == 0x67) {
                                                stand = false;
                                            }
                                        }
                                    } else if (device_model == DWL8500) {
                                        // DWL8500 always uses the 32-bit layout, whatever the
                                        // header.
                                        xvalue = (bytes[4] << 24) + (bytes[3] << 16) + (bytes[2] << 8) + bytes[1];
                                        xvalue -= 90000000;
                                        // Under header 0x91, stand follows bytes[5] (1 true, 0
                                        // false, any other value leaves it); 0x57 and 0x67 set it
                                        // directly; 0x37 leaves it unchanged.
                                        if (bytes[0] == 0x91) {
                                            if (bytes[5] == 1) {
                                                stand = true;
                                            } else {
                                                if (bytes[5] == 0) {
                                                    stand = false;
                                                }
                                            }
                                        } else if (bytes[0] == 0x57) {
                                            stand = true;
                                        } else if (bytes[0] == 0x67) {
                                            stand = false;
                                        }
                                    }
                                } else {
                                    // Header mismatch: the single command goes out again, and
                                    // since counter is reset below, the next ten bytes start a new
                                    // frame.
                                    ConnectionActivity.sendMessage(0x91);
                                }
                                break;
                            case Dual_mode:
                                // Dual mode accepts 0x37, 0x57 and 0x67 but not 0x91.
                                if (bytes[0] == 0x37 || bytes[0] == 0x57 || bytes[0] == 0x67) {
                                    if (device_model == DWL3000) {
                                        // x comes from bytes 1-2, y from bytes 3-4, and stand from
                                        // bytes[6]. Both values are offset by 9000 with no wrap
                                        // branch, so raw 8000 gives -1000 and raw 64536 gives
                                        // 55536.
                                        xvalue = (bytes[2] << 8) + bytes[1];
                                        yvalue = ((bytes[4] << 8) + bytes[3]);
                                        if (bytes[6] >= 1) {
                                            stand = true;
                                        } else {
                                            stand = false;
                                        }
                                        xvalue -= 9000;
                                        yvalue -= 9000;
                                    } else if (device_model == DWL3500) {
                                        System.out.println("HEY 3500 detected dual mode");
                                        // Header 0x37 gives two 17-bit values (x from bytes 1-3, y
                                        // from bytes 4-6) with stand from bytes[8]; 0x57 or 0x67
                                        // gives two 32-bit values (bytes 1-4 and 5-8) with stand
                                        // from the header.
                                        if(bytes[0] == 0x37) {
                                            IOS_Device = false;

                                            xvalue = ((bytes[3] & 0x01) << 16) + (bytes[2] << 8) + bytes[1];
                                            yvalue = ((bytes[6] & 0x01) << 16) + (bytes[5] << 8) + bytes[4];
                                            xvalue -= 90000;
                                            yvalue -= 90000;

                                            if (bytes[8] >= 1) {
                                                stand = true;
                                            } else {
                                                stand = false;
                                            }
                                        }
                                        else if (bytes[0] == 0x57 || bytes[0] == 0x67){
                                            IOS_Device = true;

                                            xvalue = (bytes[4] << 24) + (bytes[3] << 16) + (bytes[2] << 8) + bytes[1];
                                            yvalue = (bytes[8] << 24) + (bytes[7] << 16) + (bytes[6] << 8) + bytes[5];
                                            xvalue -= 90000000;
                                            yvalue -= 90000000;
                                            if (bytes[0] == 0x57) {
                                                stand = true;
                                            } else if (bytes[0] == 0x67) {
                                                stand = false;
                                            }
                                        }
                                    }
                                    else if (device_model == DWL8500) {
                                        // Both axes are 32-bit whatever the header, and bytes[9]
                                        // is read for stand only under 0x37. The offsets are
                                        // subtracted after stand is set, which does not change the
                                        // result.
                                        xvalue = (bytes[4] << 24) + (bytes[3] << 16) + (bytes[2] << 8) + bytes[1];
                                        yvalue  = (bytes[8] << 24) + (bytes[7] << 16) + (bytes[6] << 8) + bytes[5];

                                        if (bytes[0] == 0x37) {
                                            if (bytes[9] == 1) {
                                                stand = true;
                                            } else {
                                                if (bytes[9] == 0) {
                                                    stand = false;
                                                }
                                            }
                                        } else if (bytes[0] == 0x57) {
                                            stand = true;
                                        } else if (bytes[0] == 0x67) {
                                            stand = false;
                                        }
                                        xvalue -= 90000000;
                                        yvalue -= 90000000;
                                    }
                                } else {
                                    // The same command dual() sends.
                                    ConnectionActivity.sendMessage(0x37);

                                }
                                break;
                        }
                        // Runs after every tenth byte whether or not it was decoded, so the count
                        // restarts at zero for the next frame.
                        counter = 0;
                        for (int i = 0; i < 10; i++)
                        {
                            bytes[i] = 0;
                        }
                    }
                    break;
                case MESSAGE_TOAST:
                    // Shows the text carried under the TOAST key of the message's Bundle, and
                    // brings ImageView01 back to full opacity.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    // Connection unsuccessful
                    findViewById(R.id.ImageView01).setVisibility(View.VISIBLE);
                    findViewById(R.id.ImageView01).setAlpha(1f);
                    break;
            }
        }
    };


    /**
     * Sets up the window, asks for location access on Android 6 and later, quits when the device
     * has no Bluetooth adapter, shows the app version, and starts with the three mode buttons
     * dimmed and unclickable until a connection is reported.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_connection2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On Android 6 and later, coarse location is a runtime permission that Bluetooth device
        // discovery depends on, so it is requested here when not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Request location permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        }


        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // With no adapter, the activity finishes and returns before the rest of onCreate runs.
            Toast.makeText(this, getString(R.string.bluetooth_is_not_available), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        PackageManager pm = getPackageManager();
        PackageInfo info;
        // If the package is not found, only the stack trace is printed and the version text keeps
        // its layout value.
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
            TextView t = findViewById(R.id.textView_version);
            t.setText(getString(R.string.version) + ": " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
        findViewById(R.id.ImageView05).setAlpha(0.5f);
        findViewById(R.id.ImageView05).setClickable(false);

        findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
        findViewById(R.id.ImageView02).setAlpha(0.5f);
        findViewById(R.id.ImageView02).setClickable(false);

        findViewById(R.id.imageView2).setVisibility(View.VISIBLE);

        findViewById(R.id.imageView2).setAlpha(0.5f);
        findViewById(R.id.imageView2).setClickable(false);

    }

    /**
     * Asks the user to turn Bluetooth on if it is off, then makes sure a service exists and sets
     * the mode buttons from its state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives later in onActivityResult under REQUEST_ENABLE_BT; onStart
            // carries on meanwhile.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Set up the chat session if there is none yet
        if (mChatService == null)

            setupChat();
        // mChatService is static and only created when null; onDestroy stops and drops it, so a
        // screen made again builds one with its own handler.
        // Service states 1 and 2 leave the buttons as they are.
        switch (mChatService.getState()) {
            case BluetoothChatService.STATE_NONE:
                // Disable the mode buttons if Bluetooth is not connected

                findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView05).setAlpha(0.5f);
                findViewById(R.id.ImageView05).setClickable(false);

                findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView02).setAlpha(0.5f);
                findViewById(R.id.ImageView02).setClickable(false);

                findViewById(R.id.imageView2).setVisibility(View.VISIBLE);

                findViewById(R.id.imageView2).setAlpha(0.5f);
                findViewById(R.id.imageView2).setClickable(false);

                break;
            case BluetoothChatService.STATE_CONNECTED:
                // Enable the mode buttons when connected

                findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView05).setAlpha(1f);
                findViewById(R.id.ImageView05).setClickable(true);

                findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView02).setAlpha(1f);
                findViewById(R.id.ImageView02).setClickable(true);

                findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView2).setAlpha(1f);
                findViewById(R.id.imageView2).setClickable(true);

                break;
        }
    }

    /**
     * On a fresh screen, onStart has already created the service, so this start() call runs only
     * when mChatService is null at resume; otherwise BtConnect starts it. The buttons are set
     * again from the service state, which may have changed while the screen was paused.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (mChatService == null) {

            setupChat();
            mChatService.start();

        }
        switch (mChatService.getState()) {
            case BluetoothChatService.STATE_NONE:

                // Disable the mode buttons if Bluetooth is not connected

                findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView05).setAlpha(0.5f);
                findViewById(R.id.ImageView05).setClickable(false);

                findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView02).setAlpha(0.5f);
                findViewById(R.id.ImageView02).setClickable(false);

                findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView2).setAlpha(0.5f);
                findViewById(R.id.imageView2).setClickable(false);

                break;
            case BluetoothChatService.STATE_CONNECTED:
                // Enable the mode buttons when connected

                findViewById(R.id.ImageView05).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView05).setAlpha(1f);
                findViewById(R.id.ImageView05).setClickable(true);

                findViewById(R.id.ImageView02).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView02).setAlpha(1f);
                findViewById(R.id.ImageView02).setClickable(true);

                findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView2).setAlpha(1f);
                findViewById(R.id.imageView2).setClickable(true);
                break;
        }
    }

    /**
     * Each call builds a new service bound to this activity's mHandler and replaces the static
     * reference.
     */
    private void setupChat() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        mChatService = null;
    }

    /**
     * Static entry point that writes one command value; the mode buttons call it, and so does the
     * frame decoder to ask for a mode again. The value is dropped silently unless the service
     * reports STATE_CONNECTED, and values of 0 or below are never written.
     */
    public static void sendMessage(int message) {


        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return;
        }

        // Tell the BluetoothChatService to write the command
        if (message > 0) {
            mChatService.write(message);
        }

    }

    /**
     * Starts the service only from STATE_NONE, then opens DeviceListActivity; the chosen device
     * comes back to onActivityResult under REQUEST_CONNECT_DEVICE_INSECURE.
     */
    public void BtConnect(View view) {
        if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
            // Start the Bluetooth chat service
            mChatService.start();
        }

        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }

    public void Information(View view) {
        // Launch the Information Activity screen
        Intent informationIntent = new Intent(this, InformationActivity.class);
        startActivity(informationIntent);
    }

    public void Testing(View view) {

    }

    public void Testing2(View view) {

    }

    /**
     * Asks before quitting; "yes" sits on the negative button and "no" on the positive one. Yes
     * stops the service, finishes, and kills the process, which also resets every static field
     * such as mode and mChatService.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        alert_box.setMessage(getString(R.string.are_you_sure_you_want_to_quit));

        alert_box.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (mChatService != null) {
                    mChatService.stop();
                }
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });

        alert_box.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert_box.create().show();
    }

    /**
     * Same quit prompt as onBackPressed, reached from a view click.
     */
    public void close(View view) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        alert_box.setMessage(getString(R.string.are_you_sure_you_want_to_quit));

        alert_box.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (mChatService != null) {
                    mChatService.stop();
                }
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });

        alert_box.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert_box.create().show();
    }




    /**
     * Sets mode before sending, so the next frames decode with the single layout. Each of the five
     * 0x91 writes re-checks the connection, so nothing goes out while not connected.
     */
    public void single(View view) {
        mode = Single_mode;
        sendMessage(0x91);
        sendMessage(0x91);
        sendMessage(0x91);
        sendMessage(0x91);
        sendMessage(0x91);
        System.out.println("HELLO single pressed");
    }

    /**
     * Same pattern as single, using the dual command 0x37, which the decoder also resends when a
     * dual-mode frame has an unexpected header.
     */
    public void dual(View view) {
        mode = Dual_mode;
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);

        System.out.println("HELLO dual pressed");

    }

    /**
     * Same effect as dual: the same mode and the same five commands.
     */
    public void bubble(View view) {
        mode = Dual_mode;
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);
        sendMessage(0x37);

        System.out.println("HELLO bubble pressed");

    }


    /**
     * Switches to dual mode with one 0x37 write.
     */
    public void backtofunction(View view)
    {
        mode = Dual_mode;
        sendMessage(0x37);
    }

    public void Store(View view) {


    }

    public static float abs_offset_single = 0;
    public static float abs_offset_dual_x = 0;
    public static float abs_offset_dual_y = 0;


    /**
     * A device picked from the list is connected with secure set to false. An answer to the enable
     * prompt either builds a fresh service or finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {

                    connectDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Toast.makeText(this, getString(R.string.bluetooth_is_not_enabled), Toast.LENGTH_SHORT).show();
                    // Ends the screen when Bluetooth was not turned on.
                    finish();
                }
        }
    }


    /**
     * Stores the address from the DeviceListActivity result in the static address field, looks the
     * device up on the adapter, and hands it to the service; progress is reported back through
     * mHandler. secure is passed through unchanged.
     */
    private void connectDevice(Intent data, boolean secure) {
        System.out.println("Hello testing connection in connectDevice()!");

        // Get the device MAC address
        address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }
}
