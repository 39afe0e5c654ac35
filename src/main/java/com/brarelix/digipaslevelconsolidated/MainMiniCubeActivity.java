/*
 * Serves as the home screen for a Bluetooth LE level device: it binds to
 * BluetoothLeServiceMinicube, connects to the address passed in its intent, and once the GATT
 * services are discovered it caches the device characteristics and starts the runnable r. Every
 * 150 ms, r writes a command frame or reads characteristic_3, depending on the shared static
 * Ble_Mode, and refreshes the connection and battery views. The feature buttons open other
 * activities only while connected, and most also need the "miniRedeemedStatus" flag in the
 * "MyPref" preferences; without it, redeem_msg offers redemption or an in-app purchase whose
 * success writes a Firebase record and sets the flags. At start-up, check_redemption_status
 * compares the Firebase owner of the stored redemption code with the signed-in user, and a
 * ViewPager photo slider advances every five seconds. The GATT receiver is registered in onResume
 * and unregistered in onPause, and onDestroy unbinds the service and clears both handlers' pending
 * runnables.
 */
package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class MainMiniCubeActivity extends AppCompatActivity {

    /**
     * Set when services are discovered; if the device does not expose device_Service_UUID this
     * stays null, so no characteristic is cached and the routine is not started from that
     * broadcast.
     */
    BluetoothGattService deviceService;
    public static final UUID device_Service_UUID = UUID.fromString("00000090-0000-1000-8000-00805f9b34fb");

    /**
     * characteristic_1 is the one the routine writes command frames to; characteristic_3 is the
     * one it reads on each read_value tick.
     */
    public static final UUID UUID_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); // read & Write
    public static final UUID UUID_3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"); // only read

    /**
     * Looked up from the same device service as the other characteristics when services are
     * discovered.
     */
    public static final UUID hardware_version_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID firmware_version_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so the cached characteristics are shared by every instance of this activity in the
     * process and outlive the instance that found them.
     */
    static BluetoothGattCharacteristic characteristic_1;
    static BluetoothGattCharacteristic characteristic_3;
    static BluetoothGattCharacteristic characteristic_firmwareVersion;
    static BluetoothGattCharacteristic characteristic_hardwareVersion;

    /**
     * Values of Ble_Mode that the switch in r acts on: read_value reads characteristic_3, while
     * receive_data, data_off and auto_off each write a 9-byte frame to characteristic_1.
     */
    public static final int read_value = 0x01;
    public static final int receive_data = 0x19;
    public static final int data_off = 0x20;
    public static final int auto_off = 0x25;

    public static final int sys_status = 0xff;
    /**
     * Delay in milliseconds between two runs of r, so roughly six to seven ticks happen each
     * second.
     */
    public static final int routine_PERIOD = 150;

    /**
     * String.format patterns; "%.2f" gives two decimals and "%.1f" one, e.g. 1.234 becomes "1.23"
     * or "1.2".
     */
    public static String decimal_type_1 = "%.2f";
    public static String decimal_type_3 = "%.1f";
    public static final String Decimal_2 = "%.2f";
    public static final String Decimal_1 = "%.1f";

    /**
     * Shared command state for the routine; set to receive_data on service discovery, to
     * read_value by the feature buttons and after each one-shot write, and read by r on every
     * tick.
     */
    static int Ble_Mode = 0;
    public static int x_value = 0;
    public static int y_value = 0;
    /**
     * Compared by r against 2.9, 2.7, 2.5 and 2.0 to choose the battery icon; reset to 0 on
     * disconnect, which hides the icon.
     */
    public static double battery = 0;

    /**
     * Of these three, only measurement_mode has a case in r's switch; any other Ble_Mode value
     * falls to default and sends nothing.
     */
    public static final int check_firmwareVersion = 0x64;
    public static final int check_hardwareVersion = 0x65;
    public static final int measurement_mode = 0x99;

    public static boolean unit_degree = true;
    public static boolean unit_mm = false;
    public static boolean unit_inch = false;

    /**
     * Intent extra keys read in onCreate for the device name and the address to connect to.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Tracks whether btn_menu last opened the drawer; it is only flipped by btn_menu, so it
     * decides whether the next tap opens or closes.
     */
    public static boolean navigation_drawer = false;
    public static String name = "";
    public static String email = "";
    public static String user_uid = "";

    /**
     * Seconds since the epoch as text, refreshed each time btn_menu opens the drawer and used for
     * the "Last Sync" label.
     */
    public static String currentTimestamp = "";
    public static double currentTimestampDouble = 0;
    public static String currentTimeStampFormatted = "";

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    public String mDeviceAddress;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected or onDestroy; r and
     * the receiver call into it directly.
     */
    public BluetoothLeServiceMinicube mBluetoothLeServiceMinicube;
    /**
     * Non-cancelable progress dialog shown in onCreate; dismissed only by the receiver, on
     * services discovered or on disconnect.
     */
    SweetAlertDialog connectDialog;

    private String mDeviceName;
    private DatabaseReference mDatabase;
    /**
     * Static so the slider runnable and setup_photo_slider share the same pager.
     */
    private static ViewPager viewPager;
    private LinearLayout mConnectLinear;
    private TextView mConnectText;

    private String redemptionCode;

    /**
     * userID stored in Firebase under the saved redemption code, filled by check_redemption_owner.
     */
    private String cpde;
    public static FirebaseAuth mAuth;
    public FirebaseAuth.AuthStateListener mAuthListener;
    private ImageView img_power;
    /**
     * Keeps the low-battery popup to one showing per activity instance; once set it is never
     * cleared here.
     */
    public boolean low_battery_popup = false;

    /**
     * Static handler that runs r; it outlives the activity, which is why onDestroy and the
     * disconnect branch remove r from it.
     */
    static Handler mHandler_routine = new Handler();
    /**
     * Set when the user confirms a disconnect so the receiver does not reconnect; cleared again
     * when services are discovered.
     */
    public static Boolean triggered_disconnection = false;

    /**
     * Set in btn_capture only when each permission is found already granted; as instance fields,
     * once true they stay true for this activity instance.
     */
    private boolean permission_granted2 = false;
    private boolean permission_granted3 = false;
    private boolean permission_granted4 = false;

    /**
     * Seconds since the epoch at construction time, also kept as a Double.
     */
    public long currentTimeStamp = System.currentTimeMillis() / 1000;
    public Double currentTimeStampDouble = (double) currentTimeStamp;

    /**
     * Replaced by a new client each time redeem_msg runs; pay, consume and acknowledge all use
     * whichever client was built last.
     */
    private BillingClient billingClient;

    private ImageView mConnectionState;
    /**
     * Main handler for the photo slider and the delayed consume retry; new_handler below carries
     * the post-purchase consume.
     */
    private Handler handler = new Handler();
    private static MyPagerAdapter adapter;
    int photo_position = 0;
    /**
     * Login count read during logout and written back one lower.
     */
    private Integer current;
    SweetAlertDialog logoutDialog;

    /**
     * growAnim scales the view from 100% to 110% about its centre and shrinkAnim scales it back;
     * highlight_conn_button chains them.
     */
    final ScaleAnimation growAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    final ScaleAnimation shrinkAnim = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Two-letter language code of the current configuration, e.g. "en".
     */
    public String language() {
        return getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * True only when there is an active network and it is connected or connecting; no active
     * network gives false.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * Toggles the navigation drawer; on opening it also fills the drawer header with the stored
     * user name and email, the current time as "Last Sync" and the installed version name.
     */
    public void btn_menu(View view) {
        if (!navigation_drawer) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            navigation_drawer = true;

            final TextView username_text = findViewById(R.id.TextView_user_name);
            final TextView email_text = findViewById(R.id.TextView_user_email);
            final TextView lastsync = findViewById(R.id.textView_currentDateTime);

            // Mode 0 is MODE_PRIVATE; "MyPref" is the store shared by the redemption flags, device
            // name and account fields throughout this class.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
            Map<String, ?> allEntries = sharedPref.getAll();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());
            }

            if (username_text != null) {
                username_text.setText(sharedPref.getString("username", ""));
                System.out.println("Hello check the username:" + sharedPref.getString("username", ""));

            }
            if (email_text != null) {
                email_text.setText(sharedPref.getString("email", ""));
                System.out.println("Hello check the email:" + sharedPref.getString("email", ""));

            }

            // Truncates to whole seconds and back, so milliseconds are dropped: 12,345 ms becomes
            // "12" and then 12,000 ms.
            currentTimestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            long dv = Long.valueOf(currentTimestamp);
            Calendar c = Calendar.getInstance(Locale.ENGLISH);
            c.setTimeInMillis(dv * 1000L);
            System.out.println("HEY currentTimestamp from onDrawerOpened " + currentTimestamp);
            // 24-hour clock pattern with abbreviated month, day and year, formatted from the
            // Calendar set just above.
            currentTimeStampFormatted = DateFormat.format("MMM dd yyyy, HH:mm", c).toString();
            if (lastsync != null) {
                lastsync.setText("Last Sync: " + currentTimeStampFormatted);
                System.out.println("Hello check the Last Sync:" + currentTimeStampFormatted);

            }

            /// Load current app version
            TextView textView_version = findViewById(R.id.textView_version);
            String check_versionName = "";
            // Any exception from the package lookup or the view leaves the version label
            // unchanged.
            try {
                System.out.println("Hello check the version commit:" + sharedPref.getString("currentVersionName", "2"));
                check_versionName = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
                textView_version.setText(getString(R.string.app_version) + " " + check_versionName);
            } catch (Exception e) {
            }

        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            navigation_drawer = false;
        }
    }

    /**
     * Picks the redemption screen from two flags: not redeemed opens RedemptionActivity, redeemed
     * and purchased opens RedemptionPurchasedActivity, and redeemed without purchase opens
     * RedemptionUnlinkActivity; all use request code 2.
     */
    public void btn_redeem(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        if (sharedPref.getBoolean("miniRedeemedStatus", false) == false) {

            Intent i = new Intent(this, RedemptionActivity.class);
            startActivityForResult(i, 2);
        } else {
            if (sharedPref.getBoolean("miniPurchaseStatus", false)) {
                Intent i = new Intent(this, RedemptionPurchasedActivity.class);
                startActivityForResult(i, 2);
            } else {
                Intent i = new Intent(this, RedemptionUnlinkActivity.class);
                startActivityForResult(i, 2);
            }
        }
    }

    /**
     * Binding callback; connecting starts here because the service object is only available once
     * the bind completes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeServiceMinicube = ((BluetoothLeServiceMinicube.LocalBinder) service).getService();
            // A false result from initialize() finishes the activity.
            if (!mBluetoothLeServiceMinicube.initialize()) {

                finish();
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBluetoothLeServiceMinicube.connect(mDeviceAddress);

            // Stores the device name under "device"; update_purchase_status later sends this value
            // to Firebase as the device serial number.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("device", mDeviceName);
            editor.commit();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeServiceMinicube = null;

            unregisterReceiver(mGattUpdateReceiver);
        }

    };

    /**
     * Reacts to the four GATT actions listed in makeGattUpdateIntentFilter; it only receives them
     * between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("HEY BroadcastReceiver gatt update");
            String action = intent.getAction();
            System.out.println("HEY Check Bluetooth Action:" + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                // Device Connect
                System.out.println("HEY connected");

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnect: stops the routine, disconnects the service, resets battery and the
                // connection views, closes the connecting dialog, and reconnects unless the user
                // asked for the disconnect; an exception at any step skips the remaining ones,
                // including the reconnect.
                System.out.println("HEY disconnected");
                try {
                    mHandler_routine.removeCallbacks(r);
                    mBluetoothLeServiceMinicube.disconnect();
                    // Device Disconnect
                    battery = 0;
                    img_power.setVisibility(View.GONE);
                    mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_pink));
                    mConnectText.setText(getResources().getString(R.string.no_connection));
                    if (language() == "zh") {
                        mConnectionState.setImageResource(R.mipmap.not_connect_zh);
                    } else if (language() == "ja") {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                    } else if (language() == "de") {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                    } else {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                    }

                    connectDialog.dismiss();
                    // Only a user-confirmed disconnect in btn_connection sets this flag, so any
                    // other drop leads to an automatic reconnect attempt.
                    if (triggered_disconnection != true) {
                        mBluetoothLeServiceMinicube.connect(mDeviceAddress);
                    }

                } catch (Exception e) {
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                System.out.println("HEY service discovered");

                // Reads the GATT object straight from the service; this branch needs the service
                // to be bound, since a null service would throw here.
                deviceService = mBluetoothLeServiceMinicube.mBluetoothGatt.getService(device_Service_UUID);
                if (deviceService != null) {
                    characteristic_1 = deviceService.getCharacteristic(UUID_1);
                    characteristic_3 = deviceService.getCharacteristic(UUID_3);
                    characteristic_firmwareVersion = deviceService.getCharacteristic(firmware_version_UUID);
                    characteristic_hardwareVersion = deviceService.getCharacteristic(hardware_version_UUID);
                    // The first tick then writes the receive_data frame and switches to
                    // read_value, so later ticks poll characteristic_3.
                    Ble_Mode = receive_data;
                    // Starts the loop; r reposts itself every routine_PERIOD ms until it is
                    // removed or throws.
                    mHandler_routine.post(r);// Run Routine Command
                    mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_green));
                    mConnectText.setText(getResources().getString(R.string.connect_to) + mDeviceName);
                    if (language() == "zh") {
                        mConnectionState.setImageResource(R.mipmap.connect_zh);
                    } else if (language() == "ja") {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                    } else if (language() == "de") {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                    } else {
                        mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                    }

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("device", mDeviceName);
                    editor.commit();
                    connectDialog.dismiss();
                    // Cleared so that a later unexpected drop triggers the automatic reconnect in
                    // the disconnect branch.
                    triggered_disconnection = false;

                    // Success popup whose confirm button also prompts redeem_msg when the device
                    // is not yet redeemed.
                    SweetAlertDialog info_popup = new SweetAlertDialog(MainMiniCubeActivity.this,
                            SweetAlertDialog.SUCCESS_TYPE);

                    info_popup.setTitleText(getResources().getString(R.string.connected))
                            .setContentText(getResources().getString(R.string.connected_info) + " " + mDeviceName)
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismiss();


                                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

                                    // Read from the preferences at click time, so a redemption
                                    // completed while the popup was open is seen.
                                    boolean miniCubeRedeemStatus = sharedPref.getBoolean("miniRedeemedStatus", false);
                                    // Redeem message
                                    if (miniCubeRedeemStatus == false) {
                                        redeem_msg();
                                    }
                                }
                            })
                            .show();

                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                System.out.println("HEY data available");

            }
        }
    };

    /**
     * Action strings must match the ones the service broadcasts exactly, or the receiver never
     * fires.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Sets up Firebase, the slider and the button images, starts the redemption check when online,
     * then binds the service that performs the connect while a blocking progress dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_minicube);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        setup_photo_slider();
        // The first slide change happens five seconds after creation; the runnable then keeps
        // rescheduling itself.
        handler.postDelayed(runnable_slide_photo, 5000);

        // Set the main button images for the device language
        set_main_button();

        // Check Redemption Status From Firebase
        boolean online_status = false;
        // The redemption ownership check needs the network, so offline starts skip it entirely
        // until the next onCreate.
        online_status = Helper_Network.haveNetworkConnection(MainMiniCubeActivity.this);
        if (online_status) {
            check_redemption_status();
        }


        // Both extras are null if the launching intent did not set them, in which case the name
        // shows as "null" in texts and connect gets a null address.
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        mConnectionState = findViewById(R.id.connection_state);
        mConnectText = findViewById(R.id.textView_connection_status);
        mConnectLinear = findViewById(R.id.linearlayout_conn_status);
        img_power = findViewById(R.id.img_power);

        Intent gattServiceIntent = new Intent(this, BluetoothLeServiceMinicube.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then initializes it
        // and connects.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        connectDialog = new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        connectDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        connectDialog.setTitleText(getResources().getString(R.string.connecting));
        connectDialog.setCancelable(false);
        connectDialog.show();

        // A standard user interface element that display the user's profile photo, cover
        // photo, and in some cases, the user's name and email address.
        mDrawerLayout = findViewById(R.id.activity_main);
        mNavigationView = findViewById(R.id.navigation_view);

        // Each link item opens a web page with ACTION_VIEW; info opens the account page and logout
        // signs the user out.
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Check to see which item was being clicked and perform appropriate action
                        switch (menuItem.getItemId()) {

                            case R.id.shop:
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://www.maker.example/sales-distribution/online-store.php"));
                                startActivity(intent);
                                break;
                            case R.id.instruction:
                                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                intent1.setData(Uri.parse("https://www.maker.example/documents/manual-dwl-90-en-jp.pdf"));
                                startActivity(intent1);
                                break;
                            case R.id.faq:
                                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                intent2.setData(Uri.parse("http://www.maker.example/support/faq.php"));
                                startActivity(intent2);
                                break;
                            case R.id.legal:
                                Intent intent3 = new Intent(Intent.ACTION_VIEW);
                                intent3.setData(Uri.parse("http://www.maker.example/support/warranty.php"));
                                startActivity(intent3);
                                break;
                            case R.id.about:
                                Intent intent4 = new Intent(Intent.ACTION_VIEW);
                                intent4.setData(Uri.parse("http://www.maker.example/about/company.php"));
                                startActivity(intent4);
                                break;
                            case R.id.info:
                                startInfoPage();
                                break;
                            // Logout needs the network: it reads the database once, lowers
                            // currentLogin for this user, signs out and returns to
                            // FirstPageActivity; offline it only shows a warning.
                            case R.id.logout:
                                if (isConnected()) {
                                    logoutDialog = new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                                    logoutDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                    logoutDialog.setTitleText("Logging Out ...");
                                    logoutDialog.setCancelable(false);
                                    logoutDialog.show();
                                    //get firebase instances
                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                    DatabaseReference myRef = database.getReference();
                                    mAuth = FirebaseAuth.getInstance();
                                    if (mAuth.getCurrentUser() != null) {
                                        myRef.addListenerForSingleValueEvent(new ValueEventListener() {


                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Firebase gives an integer as a Long, whose
                                                // hashCode equals the value for small non-negative
                                                // counts, so a stored 3 is written back as 2 and a
                                                // stored 0 stays 0.
                                                current = dataSnapshot.child("userData").child(mAuth.getUid()).child("currentLogin").getValue().hashCode();
                                                if (current ==  0 ) {
                                                    mDatabase.child("userData").child(mAuth.getUid()).child("currentLogin").setValue(0);
                                                }else
                                                    mDatabase.child("userData").child(mAuth.getUid()).child("currentLogin").setValue(current -1 );

                                                // Signs out only after the count is written, then
                                                // finishes this activity before opening the first
                                                // page so Back does not return here.
                                                mAuth.removeAuthStateListener(mAuthListener);
                                                mAuth.signOut();
                                                finish();
                                                logoutDialog.dismiss();
                                                Intent intent = new Intent(MainMiniCubeActivity.this, FirstPageActivity.class);
                                                startActivity(intent);
                                            }



                                            //Firebase Error Handling
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Log.e("TAG", "Failed to read app title value.", databaseError.toException());
                                                logoutDialog.dismiss();
                                            }
                                        });
                                    } else {
                                        logoutDialog.dismiss();
                                        Intent intent5 = new Intent(MainMiniCubeActivity.this, FirstPageActivity.class);
                                        startActivity(intent5);
                                    }
                                } else {
                                    SweetAlertDialog error_popup = new SweetAlertDialog(MainMiniCubeActivity.this,
                                            SweetAlertDialog.WARNING_TYPE);

                                    error_popup.setTitleText(getResources().getString(R.string.no_internet))
                                            .setContentText(getResources().getString(R.string.no_internet_des)).setConfirmText("OK")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {

                                                    sDialog.dismiss();


                                                }
                                            })
                                            .show();
                                }

                            // The logout case has no break and falls through to this empty
                            // default, which has no effect.
                            default:
                        }
                        // Returning true marks the tapped item as handled for every item,
                        // including unknown ids.
                        return true;
                    }

                });
    }


    /**
     * Sets the main button images according to the language of the device.
     */
    public void set_main_button() {
        // Language code of the current locale, compared below to choose between the "_zh" images
        // and the default ones.
        String languageToLoad = getResources().getConfiguration().locale.getLanguage();

        System.out.println("HELLO" + languageToLoad);

        ImageView single_axis_view = findViewById(R.id.single_axis);
        ImageView smart_bubble_view = findViewById(R.id.smart_bubble);
        ImageView bubble_view_view = findViewById(R.id.bubble_view);
        ImageView capture_view = findViewById(R.id.capture);
        ImageView setting_view = findViewById(R.id.setting);

        if (languageToLoad == "zh") {

            single_axis_view.setImageResource(R.mipmap.single_axis_zh);
            smart_bubble_view.setImageResource(R.mipmap.smart_bubble_zh);
            bubble_view_view.setImageResource(R.mipmap.bubble_view_zh);
            capture_view.setImageResource(R.mipmap.capture_zh);
            setting_view.setImageResource(R.mipmap.setting_zh);

        } else {

            single_axis_view.setImageResource(R.mipmap.imagebutton_single_axis);
            smart_bubble_view.setImageResource(R.mipmap.imagebutton_smart_bubble);
            bubble_view_view.setImageResource(R.mipmap.imagebutton_bubble);
            capture_view.setImageResource(R.drawable.capture_data);
            setting_view.setImageResource(R.mipmap.btn_setting);
        }
    }

    /**
     * Activity Code GoTo AccountInformation when click in hamburger
     */
    public void startInfoPage() {
        // Request code 2, the same one used for the redemption screens.
        Intent i = new Intent(this, AccountInformationActivity.class);
        startActivityForResult(i, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so broadcasts arriving while the
        // activity is paused are not handled here; r still polls the connection state on its own.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and removing both runnables is needed because the static handler and the
        // slider handler would otherwise keep running code against this destroyed activity.
        unbindService(mServiceConnection);
        mBluetoothLeServiceMinicube = null;
        handler.removeCallbacks(runnable_slide_photo);
        mHandler_routine.removeCallbacks(r);
    }

    /**
     * Disconnected: checks location permission on API levels above 21, then closes the service,
     * finishes and opens ScanActivity. Connected: asks for confirmation before disconnecting. Any
     * other connection state does nothing.
     */
    public void btn_connection(View view) {

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            if (Build.VERSION.SDK_INT > 21) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1; this tap only asks for the permission, so the user must tap
                    // again after granting it to reach the scan screen.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    mBluetoothLeServiceMinicube.close();
                    finish();
                    Intent intent = new Intent(this, ScanActivity
                            .class);
                    startActivity(intent);
                }
            } else {
                mBluetoothLeServiceMinicube.close();
                finish();
                Intent intent = new Intent(this, ScanActivity
                        .class);
                startActivity(intent);
            }

        } else if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            SweetAlertDialog warning_popup = new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.WARNING_TYPE);

            // The confirm button is labelled "No" and just dismisses; the cancel button, labelled
            // "Yes!", performs the disconnect.
            warning_popup.setTitleText(getResources().getString(R.string.disconnect)).setContentText(getResources().getString(R.string.disconnect_from) + mDeviceName)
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
                            // Must be set before disconnect() so the receiver's disconnect branch
                            // skips its automatic reconnect.
                            triggered_disconnection = true;
                            mBluetoothLeServiceMinicube.disconnect();
                            sDialog.dismissWithAnimation();

                            // When online, saves the version name to the default preferences and
                            // passes the version code plus the stored email, redemption code and
                            // company ("N.A" when absent) to AppRaterClass.
                            if (isConnected()) {
                                final SharedPreferences global = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                final SharedPreferences.Editor edit = global.edit();

                                String versionName = "";
                                int versionCode = 0;

                                try {
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    versionName = pInfo.versionName;
                                    edit.putString("currentVersionName", versionName.toString());
                                    edit.commit();
                                    versionCode = pInfo.versionCode;

                                    SharedPreferences myPref = getApplicationContext().getSharedPreferences("MyPref", 0);
                                    AppRaterClass.app_launched(MainMiniCubeActivity.this, versionCode, myPref.getString("email", "N.A"),
                                            myPref.getString("redemption_code", "N.A"),
                                            myPref.getString("company", "N.A"));
                                } catch (Exception e) {

                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Same gate as the other feature buttons: connected and redeemed opens the screen and sets
     * Ble_Mode to read_value, connected but not redeemed shows redeem_msg, and not connected shows
     * a toast and bounces the connection button.
     */
    public void btn_bubble(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            boolean miniCubeRedeemStatus = sharedPref.getBoolean("miniRedeemedStatus", false);
            // Redeem message
            if (miniCubeRedeemStatus == true) {
                Intent intent = new Intent(this, BubbleMiniCubeActivity.class);
                startActivity(intent);
                Ble_Mode = read_value;
            } else {
                redeem_msg();
            }
        } else {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            highlight_conn_button();
        }
    }

    public void btn_single_axis(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            boolean miniCubeRedeemStatus = sharedPref.getBoolean("miniRedeemedStatus", false);
            // Redeem message
            if (miniCubeRedeemStatus == true) {
                Intent intent = new Intent(this, AngleAxisMiniCubeActivity.class);
                startActivity(intent);
                Ble_Mode = read_value;
            } else {
                redeem_msg();
            }
        } else {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            highlight_conn_button();
        }
    }

    public void btn_smart_bubble(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            boolean miniCubeRedeemStatus = sharedPref.getBoolean("miniRedeemedStatus", false);
            // Redeem message
            if (miniCubeRedeemStatus == true) {
                Intent intent = new Intent(this, SmartBubbleMiniCubeActivity.class);
                startActivity(intent);
                Ble_Mode = read_value;
            } else {
                redeem_msg();
            }
        } else {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            highlight_conn_button();

        }
    }

    /**
     * Unlike the other feature buttons, settings only requires a connection, not redemption.
     */
    public void btn_setting(View view) {

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            Intent intent = new Intent(this, SettingMiniCubeActivity.class);
            startActivity(intent);
            Ble_Mode = read_value;
        } else {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            highlight_conn_button();

        }
    }

    /**
     * On API levels above 21 it checks camera, audio recording and storage permissions in that
     * order; the first missing one is requested and the chain stops for this tap, so the capture
     * screen opens only when all three flags are true.
     */
    public void btn_capture(View view) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

        if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            boolean miniCubeRedeemStatus = sharedPref.getBoolean("miniRedeemedStatus", false);
            // Redeem message
            if (miniCubeRedeemStatus == true) {
                // For example, a first tap with the camera permission missing requests it with
                // code 2, leaves all flags false and opens nothing; the user must tap again after
                // granting.
                if (Build.VERSION.SDK_INT > 21) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission not granted, request it.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                    } else {
                        permission_granted2 = true;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Permission not granted, request it.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                        } else {
                            permission_granted3 = true;
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Permission not granted, request it.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                            } else {
                                permission_granted4 = true;
                            }
                        }
                    }
                    if (permission_granted2 == true && permission_granted3 == true && permission_granted4 == true) {
                        Intent intent = new Intent(this, CaptureDataActivity.class);
                        startActivity(intent);
                        Ble_Mode = read_value;

                    }
                } else {
                    // API 21 and below grant these permissions at install time, so the screen
                    // opens without any checks.
                    Intent intent = new Intent(this, CaptureDataActivity.class);
                    startActivity(intent);
                    Ble_Mode = read_value;
                }
            } else {
                redeem_msg();
            }
        } else {
            Toasty.warning(this, "Please connect first", Toast.LENGTH_SHORT, true).show();
            highlight_conn_button();

        }

    }

    /**
     * Bounces the connection button to draw attention to it
     */
    public void highlight_conn_button() {
        // Runs the 200 ms bounce grow on the connection icon; its end listener starts the 200 ms
        // shrink, giving one pulse per call.
        growAnim.setInterpolator(new BounceInterpolator());
        growAnim.setDuration(200);
        shrinkAnim.setInterpolator(new BounceInterpolator());
        shrinkAnim.setDuration(200);

        findViewById(R.id.connection_state).startAnimation(growAnim);
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.connection_state).startAnimation(shrinkAnim);
            }
        });
    }

    /**
     * Run method for UI
     */
    final Runnable r = new Runnable() {
        public void run() {
            try {
                if (!mBluetoothLeServiceMinicube.equals(null)) {
                    // Disconnected ticks only reset the views and battery; no GATT call is made
                    // until the state changes.
                    if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {

                        battery = 0;
                        img_power.setVisibility(View.GONE);
                        mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_pink));
                        mConnectText.setText(getResources().getString(R.string.no_connection));
                        if (language() == "zh") {
                            mConnectionState.setImageResource(R.mipmap.not_connect_zh);
                        } else if (language() == "ja") {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                        } else if (language() == "de") {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                        } else {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_not_connect);
                        }
                    } else {
                        mConnectLinear.setBackgroundColor(getResources().getColor(R.color.color_green));
                        mConnectText.setText(getResources().getString(R.string.connect_to) + mDeviceName);
                        if (language() == "zh") {
                            mConnectionState.setImageResource(R.mipmap.connect_zh);
                        } else if (language() == "ja") {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                        } else if (language() == "de") {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                        } else {
                            mConnectionState.setImageResource(R.mipmap.imagebutton_connect);
                        }

                        // Rewrites the device name preference on every connected tick, i.e. about
                        // every 150 ms.
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("device", mDeviceName);
                        editor.commit();

                        switch (Ble_Mode) {

                            // Writes a fixed 9-byte frame; if characteristic_1 is null, Ble_Mode
                            // stays receive_data and the write is tried again on the next tick.
                            case receive_data:
                                if (characteristic_1 != null) {
                                    byte[] x = new byte[]{(byte) 0x19, (byte) 0x7D, (byte) 0xA5, (byte) 0xBD, (byte) 0x39,
                                            (byte) 0x55, (byte) 0x10, (byte) 0xCC, (byte) 0xAA};
                                    characteristic_1.setValue(x);
                                    mBluetoothLeServiceMinicube.mBluetoothGatt.writeCharacteristic(characteristic_1);
                                    Ble_Mode = read_value;
                                }
                                break;
                            // The frame starts with the same value as measurement_mode followed by
                            // eight zero bytes, and the mode then returns to read_value.
                            case measurement_mode:
                                if (characteristic_1 != null) {
                                    byte[] x = new byte[]{(byte) 0x99, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                                    characteristic_1.setValue(x);
                                    mBluetoothLeServiceMinicube.mBluetoothGatt.writeCharacteristic(characteristic_1);
                                    Ble_Mode = read_value;
                                }
                                break;
                            // Builds a 9-byte frame: byte 0 is 0x25 and byte 1 is minutes taken
                            // from SettingMiniCubeActivity.time ("OFF" and unknown values give 0,
                            // "3mins" 3, "5mins" 5, "10mins" 10), with the rest zero; e.g.
                            // "10mins" gives {0x25, 0x0a, 0, 0, 0, 0, 0, 0, 0}.
                            case auto_off:
                                if (characteristic_1 != null) {
                                    byte[] auto_off = new byte[9];
                                    auto_off[0] = 0x25;
                                    if (SettingMiniCubeActivity.time.equals("OFF")) {
                                        auto_off[1] = 0x00;
                                    } else if (SettingMiniCubeActivity.time.equals("3mins")) {
                                        auto_off[1] = 0x03;
                                    } else if (SettingMiniCubeActivity.time.equals("5mins")) {
                                        auto_off[1] = 0x05;
                                    } else if (SettingMiniCubeActivity.time.equals("10mins")) {
                                        auto_off[1] = 0x0a;
                                    } else {
                                        auto_off[1] = 0x00;
                                    }

                                    for (int i = 2; i < 9; i++) {
                                        auto_off[i] = 0;
                                    }

                                    characteristic_1.setValue(auto_off);
                                    mBluetoothLeServiceMinicube.mBluetoothGatt.writeCharacteristic(characteristic_1);

                                    //RESUME
                                    Ble_Mode = read_value;
                                }
                                break;
                            // Ble_Mode is not reset after this write, so the same frame is sent on
                            // every tick until something else changes the mode.
                            case data_off:
                                if (characteristic_1 != null) {
                                    byte[] x = new byte[]{(byte) 0x19, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                                    characteristic_1.setValue(x);
                                    mBluetoothLeServiceMinicube.mBluetoothGatt.writeCharacteristic(characteristic_1);
                                }
                                break;
                            // Only issues the read request; the value arrives later through the
                            // service's GATT callback, not here.
                            case read_value:
                                if (characteristic_3 != null) {
                                    try {
                                        mBluetoothLeServiceMinicube.mBluetoothGatt.readCharacteristic(characteristic_3);
                                    } catch (Exception e) {
                                        //Read Error
                                    }
                                }
                                break;
                            default:
                                break;
                        }//switch

                        // Icon bands: 2.9 and above shows 100, [2.7, 2.9) shows 75, [2.5, 2.7)
                        // shows 50, (2.0, 2.5) shows 25 and triggers the one-time warning, and 2.0
                        // or below hides the icon; e.g. 2.6 shows the 50 icon.
                        if (battery >= 2.9) {
                            img_power.setVisibility(View.VISIBLE);
                            img_power.setImageResource(R.mipmap.img_power_100);
                        } else if (battery >= 2.7 && battery < 2.9) {
                            img_power.setVisibility(View.VISIBLE);
                            img_power.setImageResource(R.mipmap.img_power_75);
                        } else if (battery >= 2.5 && battery < 2.7) {
                            img_power.setVisibility(View.VISIBLE);
                            img_power.setImageResource(R.mipmap.img_power_50);
                        } else if (battery < 2.5 && battery > 2.) {
                            img_power.setVisibility(View.VISIBLE);
                            img_power.setImageResource(R.mipmap.img_power_25);
                            if (low_battery_popup == false) {
                                low_battery_popup();
                                low_battery_popup = true;
                            }

                        } else {
                            img_power.setVisibility(View.GONE);
                        }

                    }
                }
                // Reposting at the end keeps the loop going; removing r from mHandler_routine is
                // the only other way it stops.
                mHandler_routine.postDelayed(this, routine_PERIOD);

            } catch (Exception e) {
            }

        }
    };


    /**
     * This runnable is to slide the photo at Main Menu
     */
    private Handler new_handler = new Handler();
    /**
     * Flags passed to consumePuchase: only consumeDelay allows the retry after a server error.
     */
    private final int consumeImmediately = 0;
    private final int consumeDelay = 1;
    /**
     * Cycles through pages 0 to 5 and wraps, e.g. 4 goes to 5 and 5 goes to 0; the limit matches
     * the adapter's six pages, and the first advance shows page 1 because the pager starts at 0.
     */
    private Runnable runnable_slide_photo = new Runnable() {
        @Override
        public void run() {
            if (photo_position >= 5) {
                photo_position = 0;
            } else {
                photo_position++;
            }
            viewPager.setCurrentItem(photo_position, true);

            handler.postDelayed(runnable_slide_photo, 5000);
        }
    };

    /**
     * Warning dialog with only a close button; r guards it with low_battery_popup so it appears
     * once.
     */
    public void low_battery_popup() {
        SweetAlertDialog info_popup = new SweetAlertDialog(MainMiniCubeActivity.this,
                SweetAlertDialog.WARNING_TYPE);

        info_popup.setTitleText(getResources().getString(R.string.low_battery))
                .setContentText(getResources().getString(R.string.low_battery_info)).setConfirmText(getResources().getString(R.string.close))
                .show();
    }

    /// PAY
    public void redeem_msg() {
        // Builds a fresh billing client each time; its connection, once set up, queries past
        // purchases and consumes them, while the dialog offers redeem, cancel or purchase.
        setupBillingClient();
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .create();

        dialog.setTitle(getResources().getString(R.string.feature_blocked));
        dialog.setMessage(getResources().getString(R.string.pls_redeem_or_purchase_for_full_features));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.redeem), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(MainMiniCubeActivity.this, RedemptionActivity.class);
                startActivity(i);
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.purchase), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Purchase needs the network; offline it shows a warning instead of starting the
                // billing flow.
                if (isConnected()) {
                    pay();
                } else {
                    SweetAlertDialog error_popup = new SweetAlertDialog(MainMiniCubeActivity.this,
                            SweetAlertDialog.WARNING_TYPE);

                    error_popup.setTitleText(getResources().getString(R.string.no_internet))
                            .setContentText(getResources().getString(R.string.no_internet_des)).setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismiss();


                                }
                            })
                            .show();
                }
            }
        });
        // The dialog must be shown before its message, title and buttons exist, so styling is
        // applied only after show().
        dialog.show();

        TextView textView = dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(14);
        }

        // The title TextView has no public id, so it is looked up by the framework resource name
        // "android:id/alertTitle".
        int alertTitle = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = dialog.findViewById(alertTitle);

        tv.setTextColor(getResources().getColor(R.color.blue_color)); // change title text color
        tv.setGravity(Gravity.CENTER);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_color));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_color));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.red));

    }

    /**
     * The listener handles results of the purchase flow: a purchased item is acknowledged if
     * needed, consumed two seconds later and recorded through update_purchase_status, a pending
     * one is only logged, and cancels and errors are logged.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (final Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    //Pay OK
                                    System.out.println("||Purchase success");
                                    if (!purchase.isAcknowledged()) {
                                        acknowledgePurchase(purchase);
                                    }
                                    // Consumes after 2 seconds with consumeDelay, so a server
                                    // error on this consume schedules a retry through
                                    // queryAndConsumePurchase.
                                    new_handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            consumePuchase(purchase, consumeDelay);
                                        }
                                    }, 2000);
                                    // Runs right away, without waiting for the acknowledge or
                                    // consume results.
                                    update_purchase_status();
                                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    //wait for pay ,please wait and reflash if needed
                                    System.out.println("||Purchase pending, need to check");
                                }
                            }
                        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            //purchase cancel
                            System.out.println("||Purchase cancel");
                        } else {  //other code
                            System.out.println("||Pay result error,code=" + result.getResponseCode() + "; errorMsg=" + result.getDebugMessage());
                        }
                    }
                }).build();

        // Setup is asynchronous; only an OK result leads to querying and consuming past purchases,
        // and other results are just logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                System.out.println("||billingResult Code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    System.out.println("||Init success,The BillingClient is ready");
                    queryAndConsumePurchase(); //query and consume
                } else { //other code
                    System.out.println("||Init failed,The BillingClient is not ready,code=" + billingResult.getResponseCode() + " Msg=" + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("||Init failed,Billing Service Disconnected,The BillingClient is not ready");
            }

        });

    }

    /**
     * Queries details for the single in-app SKU "purchase_90pro" and launches the purchase flow
     * for each returned entry; an empty list or a failed query is only logged.
     */
    private void pay() {
        List<String> skuList = new ArrayList<>();
        skuList.add("purchase_90pro");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        System.out.println("|| " + params);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        System.out.println("||querySkuDetailsAsync=getResponseCode==" + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            //SKU is available
                            if (skuDetailsList.size() > 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    System.out.println("Sku=" + sku + ",price=" + price);

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    BillingResult responseCode = billingClient.launchBillingFlow(MainMiniCubeActivity.this, billingFlowParams);
                                    int code = responseCode.getResponseCode();
                                    if (code == BillingClient.BillingResponseCode.OK) {
                                        System.out.println("||start google pay successful");
                                    } else {//other code
                                        System.out.println("||LaunchBillingFlow Fail,code=" + code);
                                    }
                                }
                            } else {
                                System.out.println("||skuDetailsList is empty.");
                            }
                        } else {
                            //this sku is not exist
                            System.out.println("||Get SkuDetails Failed,Msg=" + billingResult.getDebugMessage());
                        }

                    }
                });
    }

    /**
     * Rebuilds each in-app history record as a Purchase from its JSON and signature, consumes
     * every purchased one with consumeImmediately and acknowledges it if needed; a record whose
     * JSON fails to parse is skipped and the rest continue.
     */
    private void queryAndConsumePurchase() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                    for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                        Purchase purchase;
                        try {
                            purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                //hasPurchased OK
                                consumePuchase(purchase, consumeImmediately); // always 0

                                if (!purchase.isAcknowledged()) {
                                    acknowledgePurchase(purchase); //----acknowledgePurchase----
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Consumes by purchase token; a failure with state consumeDelay whose debug message contains
     * "Server error, please try again" reruns queryAndConsumePurchase after 5 seconds, and since
     * that path passes consumeImmediately, a retry is not itself retried.
     */
    private void consumePuchase(final Purchase purchase, final int state) {
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        consumeParams.setPurchaseToken(purchase.getPurchaseToken());

        billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                System.out.println("||onConsumeResponse, code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("||onConsumeResponse,code=BillingResponseCode.OK");
                } else {
                    System.out.println("||onConsumeResponse=getDebugMessage==" + billingResult.getDebugMessage());
                    if (state == consumeDelay) {
                        if (billingResult.getDebugMessage().contains("Server error, please try again")) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryAndConsumePurchase();  // Server error: wait and try again
                                }
                            }, 5000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Acknowledges the given purchase with Google Play.
     *
     * @param purchase the purchase to acknowledge
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Acknowledgement is keyed by the purchase token; the outcome is only logged.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    System.out.println("||Acknowledge purchase success");
                } else {
                    System.out.println("||Acknowledge purchase failed,code=" + code + ",\nerrorMsg=" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
    }

    /**
     * Shows a progress dialog, waits for one database read, then writes this user's Minicube
     * record with the fixed code text and the stored device name ("nil" if unset) and sets both
     * local flags before showing success.
     */
    public void update_purchase_status() {
        final SweetAlertDialog dialog_process = new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        dialog_process.setTitleText("Processing...").show();

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference myRef = firebaseDatabase.getReference();
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        final SharedPreferences.Editor editor = sharedPref.edit();
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {


            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The writes are not awaited, so the local flags below are set whatever the write
                // outcome.
                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").setValue("FROM IAP Android");

                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("deviceSerialNumber").setValue(sharedPref.getString("device", "nil"));

                // Reset and update flag to on both boolean
                editor.putBoolean("miniRedeemedStatus", true);
                editor.putBoolean("miniPurchaseStatus", true);
                editor.commit();

                dialog_process.dismiss();

                SweetAlertDialog popup_purchase_success = new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.SUCCESS_TYPE);

                popup_purchase_success.setTitleText(getResources().getString(R.string.purchase_success))
                        .setContentText(getResources().getString(R.string.purchase_info))
                        .setConfirmText("OK")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sDialog.dismiss();
                            }
                        })
                        .show();


            }

            //Firebase Error Handling
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.e("TAG", "Failed to read app title value.", databaseError.toException());
            }
        });

    }

    /**
     * Runs only while "codeTransferred" is false: reads the database once and, if the userID
     * stored under the saved code differs from the signed-in user, removes this user's Minicube
     * record, clears the redeemed flag, marks the code transferred and prompts redeem_msg.
     */
    private void check_redemption_owner() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference myRef = firebaseDatabase.getReference();
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        Boolean code_transferred = sharedPref.getBoolean("codeTransferred", false);
        System.out.println("Hey im at no here " + code_transferred);

        System.out.println("Hello checking the redemption code: " + sharedPref.getString("redemption_code", ""));
        if (code_transferred == false) {
            System.out.println("Hey im at no here code tranferred false");

            /// CHECKING userID under redemption Code
            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Path: redeemedPromoCode/Minicube/<saved redemption code>/userID.
                    cpde = (String) dataSnapshot.child("redeemedPromoCode").child("Minicube")
                            .child(sharedPref.getString("redemption_code", "")).child("userID").getValue();
                    String userId = mAuth.getUid();
                    System.out.println("Hey im at no here code tranferred " + cpde + " " + userId);

                    if (cpde.equals(userId)) {
                        System.out.println("Hey im at no " + cpde);
                        System.out.println("Hey im at no " + userId);
                    } else {
                        myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").removeValue();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("miniRedeemedStatus", false);
                        editor.putBoolean("codeTransferred", true);
                        editor.commit();

                        new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("CAUTION")
                                .setContentText("Someone has claimed your redemption code").setConfirmText(getResources().getString(R.string.ok))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        redeem_msg();
                                    }
                                })
                                .show();
                        System.out.println("Hey im at cleared" + cpde);

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failed to read value
                    System.out.println("Hey im at no here2");
                    Log.e("TAG", "Failed to read app title value.", databaseError.toException());
                }
            });

        } else {
            System.out.println("Hey im at no here code tranferred true");

        }
    }

    /**
     * Three steps: read the saved code's node; if it exists and its userID is not the signed-in
     * user, read this user's Minicube record; if that record's code equals the saved code, delete
     * it, warn the user and offer redeem_msg.
     */
    private void check_redemption_status() {

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference myRef = firebaseDatabase.getReference();
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", 0);
        Boolean code_transferred = sharedPref.getBoolean("codeTransferred", false);

        System.out.println("Hello checking the redemption !!1 ");
                /* STEP 1 */
        Query q1 = FirebaseDatabase.getInstance().getReference().child("redeemedPromoCode")
                .child("Minicube").child(sharedPref.getString("redemption_code", ""));

        q1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                                   /* STEP 2          */
                    HashMap<String, Object> td = (HashMap<String, Object>) dataSnapshot.getValue();
                    String userId = "";
                    // A node without userID leaves userId empty, which never equals a signed-in
                    // uid, so the check moves on to step 3.
                    if (td.containsKey("userID")) {
                        userId = td.get("userID").toString();
                    }
                    System.out.println("Hello checking the redemption userID : " + userId);

                    if (userId.equals(mAuth.getUid())) {

                    } else {
                        //STEP 3
                        myRef.child("userData").child(mAuth.getUid())
                                .child("redeemedDevices").child("Minicube").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                //SECOND CHECKING if the account has miniCube redeem code, then need to unlink the code then redeem again
                                if(dataSnapshot.exists()){
                                    HashMap<String, Object> dtSnap = (HashMap<String, Object>) dataSnapshot.getValue();
                                    // Default of a single space means a record without
                                    // redemptionCode never matches the saved code, so nothing is
                                    // removed.
                                    String past_rc_code = " ";

                                    if (dtSnap.containsKey("redemptionCode")) {
                                        past_rc_code = dtSnap.get("redemptionCode").toString();
                                    }

                                    if(past_rc_code.equals(sharedPref.getString("redemption_code", ""))){

                                        // The local flags are updated only after the delete
                                        // succeeds, while the warning below is shown at once
                                        // without waiting for that result.
                                        dataSnapshot.getRef().removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {

                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()){
                                                    //after successfully deleted the firebase
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("miniRedeemedStatus", false);
                                                    editor.putBoolean("codeTransferred", true);
                                                    editor.commit();
                                                }
                                            }
                                        });
                                        new SweetAlertDialog(MainMiniCubeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText("CAUTION")
                                                .setContentText("Someone has claimed your redemption code").setConfirmText(getResources().getString(R.string.ok))
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();
                                                        redeem_msg();
                                                    }
                                                })
                                                .show();
                                    }

                                }

                            }


                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Attaches the six-page adapter to the pager that runnable_slide_photo advances.
     */
    private void setup_photo_slider() {

        adapter = new MyPagerAdapter();
        viewPager = findViewById(R.id.myviewpager);
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds each page as a vertical LinearLayout holding one centred image that opens the product
     * web page when tapped; pages are added to and removed from the container as the pager needs
     * them.
     */
    class MyPagerAdapter extends PagerAdapter {

        /**
         * Must not exceed the length of res and backgroundcolor (six each), since instantiateItem
         * indexes both arrays by position.
         */
        int NumberOfPages = 6;
        /**
         * Page order: position 0 shows s5, positions 1 to 4 show s1 to s4, and position 5 shows
         * s6.
         */
        int[] res = {R.drawable.s5, R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s6};

        int[] backgroundcolor = {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
        };

        @Override
        public int getCount() {
            return NumberOfPages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // identifies the page.
            return (view == object);
        }

        @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = new ImageView(MainMiniCubeActivity.this);
        imageView.setImageResource(res[position]);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.maker.example/product/precision-measurement/"));
                startActivity(intent);
            }
        });
        LinearLayout layout = new LinearLayout(MainMiniCubeActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

        layout.setBackgroundColor(backgroundcolor[position]);
        layout.setLayoutParams(layoutParams);
        layout.addView(imageView);

        container.addView(layout);

        return layout;
    }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The cast matches the LinearLayout returned by instantiateItem.
            container.removeView((LinearLayout) object);
        }

    }


    @Override
    public void onBackPressed(){
        // Finishes through the superclass first, then drops the device link if it is still
        // connected; triggered_disconnection is not set on this path.
        super.onBackPressed();
        if(BluetoothLeServiceMinicube.mConnectionState==BluetoothProfile.STATE_CONNECTED){
            mBluetoothLeServiceMinicube.disconnect();
        }
    }
}
