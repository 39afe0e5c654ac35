/*
 * Scans for Bluetooth Low Energy devices, lists the ones whose names match, and opens a control
 * screen for the one the user taps. onResume checks location permission and services, sets up the
 * Bluetooth adapter and the list adapter, binds the views and wires the navigation drawer,
 * including a logout backed by Firebase. btn_scan calls scanLeDevice, whose callback adds matching
 * devices to LeDeviceListAdapter on the UI thread while routine polls that adapter every
 * SCAN_PERIOD milliseconds. Once the adapter holds a device, routine calls showDevice, which swaps
 * in the list layout; a tap stops the scan, stores the model in preferences and starts the
 * matching activity. onStop and the back key stop any running scan and empty the list.
 */
package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.skyfishjy.library.RippleBackground;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ScanActivity extends AppCompatActivity {


    /**
     * Request code sent with the enable-Bluetooth intent; startInfoPage uses 2, so the results of
     * the two can be told apart.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Polling interval in milliseconds for routine, not a scan timeout: a started scan runs until
     * something stops it.
     */
    private static final long SCAN_PERIOD = 500;


    /**
     * Static, so it is shared by all instances; the logout fills it with
     * FirebaseAuth.getInstance() before using it.
     */
    public static FirebaseAuth mAuth;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while a scan runs; btn_scan, btn_scanagain, onStop, onKeyDown and the list's click
     * handler branch on it.
     */
    private boolean mScanning = false;
    private Handler mHandler;
    /**
     * Button whose label flips between the start and cancel texts in scanLeDevice.
     */
    private Button mScanText;
    private TextView mScanInfo;
    private RippleBackground rippleBackground;
    private ImageView scanImage;
    /**
     * Created in onResume only when the Bluetooth adapter exists and is on; the scan callback,
     * routine, showDevice and every stop path read it.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;

    //navigation drawer
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Kept as a field so the asynchronous database callbacks of the logout can dismiss it.
     */
    SweetAlertDialog logoutDialog;
    private DatabaseReference mDatabase;
    /**
     * Login count read during logout and used to compute the value written back.
     */
    private Integer current;





    /**
     * Static strings shared by all instances; btn_menu rewrites currentTimestamp and
     * currentTimeStampFormatted for the drawer's sync line.
     */
    public static String name = "";
    public static String email = "";
    public static String user_uid = "";
    public static String currentTimestamp ="";
    public static double currentTimestampDouble=0.0;
    public static String currentTimeStampFormatted="";
    public FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Seconds since the epoch, taken once when the activity object is built.
     */
    public long currentTimeStamp = (System.currentTimeMillis()/1000);
    public Double currentTimeStampDouble = Double.valueOf(currentTimeStamp);







    /**
     * Set by btn_menu when it opens or closes the drawer; a swipe does not change it.
     */
    public static boolean navigation_drawer = false;

    /**
     * Static, so one handler serves every instance; removeCallbacks(routine) drops only the
     * calling instance's runnable, since routine is an instance field.
     */
    static Handler mHandler_routine = new Handler();

    /**
     * Request code for the location permission prompt made in onResume.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;


    // routine to automatically check if device found during Bluetooth scanning
    final Runnable routine = new Runnable() {
        public void run() {
            // An exception here ends the polling, because the repost below is then skipped.
            try {
                // Stops the ripple and shows the image again before switching to the list.
                if ( mLeDeviceListAdapter.getCount() > 0 ) {
                    rippleBackground.stopRippleAnimation();
                    scanImage.setVisibility(View.VISIBLE);
                    // Shown once: the list then follows the adapter as more levels are found.
                    showDevice();
                    return;
                }
                // No device yet, so check again after SCAN_PERIOD: with 500 this runs twice a
                // second until a device is listed or scanLeDevice(false) removes the pending post.
                mHandler_routine.postDelayed(this, SCAN_PERIOD);
            }
            catch (Exception e) {
            }
        }
    };


    /**
     * Opens ConnectionActivity directly, without any scan.
     */
    public void btn_test(View v) {
        Intent intent = new Intent(ScanActivity.this, ConnectionActivity.class);
        startActivity(intent);
    }


    /**
     * Button handler that toggles the drawer; opening it also refreshes the user name, email, sync
     * time and version shown there.
     */
    public void btn_menu(View v) {


        // The drawer itself tells whether it is open, also after a swipe closed it.
        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            navigation_drawer = true;



            // Local views that shadow the static name and email strings.
            TextView name = findViewById(R.id.TextView_user_name);
            TextView email = findViewById(R.id.TextView_user_email);
            TextView currentDateTime = findViewById(R.id.textView_currentDateTime);



            // Opens "MyPref" in private mode (0), the same file the device list writes deviceModel
            // into.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPref", 0);
            // Logs each stored key and value.
            Map<String, ?> allEntries = preferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());

            }

            // findViewById yields null when the current layout holds no such view, and each check
            // then skips that field.
            if (name != null) {
                name.setText(preferences.getString("username", ""));
                System.out.println("Hello check the username:" + preferences.getString("username", ""));
            }

            if (email != null) {
                email.setText(preferences.getString("email", ""));
                System.out.println("Hello check the email:" + preferences.getString("email", ""));
            }

            //Last Sync

            // Current timestamp
            currentTimestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            // The seconds string is turned back into milliseconds, so the shown time drops its
            // sub-second part; it is the time the drawer opened.
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(Long.parseLong(currentTimestamp)*1000);
            System.out.println("HEY currentTimestamp from onDrawerOpened "+ currentTimestamp);
            // The pattern gives an abbreviated month, a two-digit day, a four-digit year and a
            // 24-hour time.
            currentTimeStampFormatted = DateFormat.format("MMM dd yyyy, HH:mm", cal).toString();



            if (currentDateTime != null) {
                currentDateTime.setText("Last Sync: "+ currentTimeStampFormatted);
                System.out.println("Hello check the Last Sync:" + currentTimeStampFormatted);
            }


            // The version line is the app_version string followed by the package's versionName.
            TextView version = findViewById(R.id.textView_version);
            try {
                System.out.println("Hello check the version commit:" + preferences.getString("currentVersionName", "2"));
                String version_code = getString(R.string.app_version);
                // getPackageInfo throws NameNotFoundException for an unknown package; the catch
                // then leaves the text as it was.
                version.setText(version_code + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {

            }


        } else {
            // Closing resets the flag that opening set.
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            navigation_drawer = false;
        }
    }


    /**
     * Button handler that toggles scanning; stopping also empties the list.
     */
    public void btn_scan(View v){
        // Either location provider is enough, as for the Bluetooth set-up in onResume.
        isLocationEnabled();
        // location_enabled is current only because isLocationEnabled ran just above.
        if (location_enabled){
            // Not scanning yet, so start; scanLeDevice(true) also sets mScanning.
            if (!mScanning) {
                System.out.println("HEY mScanning false");
                scanLeDevice(true);
                mScanning = true;
            }
            else {
                // Stopping removes the polling and clears the found devices, so the next start
                // begins with an empty list.
                System.out.println("HEY mScanning true");
                scanLeDevice(false);
                mScanning = false;
                if ( mLeDeviceListAdapter.getCount() > 0 ) {
                    mLeDeviceListAdapter.clear();
                }
            }
        }
        else {
            // Location is off: show a warning and start no scan.
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Location?")
                    .setContentText("Please turn on location for bluetooth scanning.")
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Opens the system location settings screen.
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(myIntent);
                        }
                    });
            pDialog.show();
        }
    }

    /**
     * Button handler that stops any scan, empties the list and starts this activity again with the
     * intent that launched it.
     */
    public void btn_scanagain(View v){
        if (mScanning) {
            scanLeDevice(false);
            if ( mLeDeviceListAdapter.getCount() > 0 ) {
                mLeDeviceListAdapter.clear();
            }
            // The two branches differ only in that this one stops the scan first.
            startActivity(getIntent());
        }
        else {
            if ( mLeDeviceListAdapter.getCount() > 0 ) {
                mLeDeviceListAdapter.clear();
            }
            startActivity(getIntent());
        }

    }

    /**
     * True for a network that is connected or still connecting; false when there is no active
     * network at all.
     */
    public boolean isConnected(){ ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());}


    /**
     * Written by isLocationEnabled and read by btn_scan right after.
     */
    private boolean location_enabled = false;
    /**
     * Stores its result in location_enabled instead of returning it: true if GPS or network
     * location is on.
     */
    public void isLocationEnabled(){
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        location_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views, Bluetooth and the drawer are bound in onResume so
        // they are set up again on every return.
        setContentView(R.layout.activity_scan);






    }


    /**
     * Opens the account screen with request code 2.
     */
    public void startInfoPage(){
        Intent myIntent = new Intent(ScanActivity.this, AccountInformationActivity.class);
        startActivityForResult(myIntent, 2);
    }

    @Override
    public void onStart() {
        super.onStart();


    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // showDevice replaces the content with the device list, so restarting restores the scan
        // layout, and onResume then rebinds the views to it.
        setContentView(R.layout.activity_scan);


    }


    /**
     * Runs on every return to the screen, so what it sets up is rebuilt each time, including a
     * fresh list adapter when Bluetooth is on and a new drawer listener.
     */
    @Override
    protected void onResume() {
        super.onResume();







        // INITIALIZE LOCATION
        //Check for location services
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        } else {

            //IF FINE LOCATION PERMISSION IS ALLOWED CHECK FOR LOCATIONS SERVICES
            boolean locationServicesEnabled = areLocationServicesEnabled(this);

            // Without fine location permission this pass only asks for it and skips the Bluetooth
            // set-up; with it, the set-up also needs a location provider switched on.
            if (locationServicesEnabled){

                // START BLUETOOTH INITIALIZATION
                mHandler = new Handler();


                // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // getAdapter can return null on hardware without Bluetooth, and the check below
                // covers that case.
                mBluetoothAdapter = bluetoothManager.getAdapter();

                // Checks if BLE is supported on the device.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toasty.warning(this, "Bluetooth low energy is not supported", Toast.LENGTH_SHORT, true).show();
                    finish();
                }
                else {

                    // The list adapter is created only on this path; when Bluetooth is off the
                    // user is asked to turn it on instead.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mLeDeviceListAdapter = new LeDeviceListAdapter();
                    }
                    else {
                        // Ensures Bluetooth is available on the device and it is enabled. If not,
                        // displays a dialog requesting user permission to enable Bluetooth.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The user's answer returns to onActivityResult under this request code.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }


            }
        }
        // Root reference of the Firebase database, used by the logout to write the login count.
        mDatabase= FirebaseDatabase.getInstance().getReference();



        // Looked up after any setContentView in onRestart, so the fields point at the layout on
        // screen.
        mScanText = findViewById(R.id.btn_cancel);
        mScanInfo = findViewById(R.id.scan_info);
        rippleBackground = findViewById(R.id.content);
        scanImage = findViewById(R.id.scan_image);


        mDrawerLayout = findViewById(R.id.activity_main);
        mNavigationView = findViewById(R.id.navigation_view);



        // Each drawer item either logs out, opens the account page or opens a web page; returning
        // true marks the item as handled.
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.logout:
                        // Logout needs a network; without one a warning dialog appears and nothing
                        // else changes.
                        if (isConnected()){
                            logoutDialog=new SweetAlertDialog(ScanActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                            logoutDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                            logoutDialog.setTitleText("Logging Out ...");
                            logoutDialog.setCancelable(false);
                            logoutDialog.show();


                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();



                            // Filled here so the static field holds the auth instance the callback
                            // below uses.
                            mAuth = FirebaseAuth.getInstance();

                            // With a signed-in user, read the database root once, lower this
                            // user's currentLogin count, then sign out; with no user, just go to
                            // the first page.
                            if(mAuth.getCurrentUser() != null)
                            {
                                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The user's node sits under userData, keyed by the
                                        // Firebase user id.
                                        DataSnapshot snapshot= dataSnapshot.child("userData").child(mAuth.getUid());
                                        // The stored number comes back as a Long, whose hashCode
                                        // equals its value for small non-negative counts, so 3
                                        // gives 3.
                                        current = snapshot.child("currentLogin").getValue().hashCode();
                                        // The count never goes below zero: 0 is written back as 0,
                                        // while 3 becomes 2.
                                        if(current==0)
                                        {
                                            Integer update=0;
                                            mDatabase.child("userData").child(mAuth.getUid()).child("currentLogin").setValue(update);

                                        }

                                        else
                                        {
                                            Integer update = current - 1;
                                            mDatabase.child("userData").child(mAuth.getUid()).child("currentLogin").setValue(update);

                                        }
                                        // The auth listener is removed before signOut; then this
                                        // screen finishes and the first page opens.
                                        mAuth.removeAuthStateListener(mAuthListener);
                                        mAuth.signOut();
                                        finish();
                                        logoutDialog.dismiss();
                                        Intent loginPage = new Intent(ScanActivity.this, FirstPageActivity.class);
                                        startActivity(loginPage);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        Log.e("TAG", "Failed to read app title value.", databaseError.toException());
                                        // The read failed: the dialog closes, the error shows as a
                                        // toast and the user stays signed in.
                                        logoutDialog.dismiss();
                                        Toasty.error(getApplicationContext(), databaseError.toException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                                    }
                                });

                            }
                            else
                            {
                                logoutDialog.dismiss();
                                Intent loginPage = new Intent(ScanActivity.this, FirstPageActivity.class);
                                startActivity(loginPage);

                            }


                        }
                        else
                        {
                            // Offline: a warning whose button only closes it.
                            SweetAlertDialog pDialog = new SweetAlertDialog(ScanActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(R.string.no_internet)
                                    .setContentText(getResources().getString(R.string.no_internet_des))
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                        }
                                    });
                            pDialog.show();
                        }
                        break;

                    // Account page; its result comes back under request code 2.
                    case R.id.info:
                        startInfoPage();
                        break;

                    // Each link item opens its page with an ACTION_VIEW intent, so the system
                    // picks the app that shows it.
                    case R.id.shop:
                        Intent shop = new Intent(Intent.ACTION_VIEW);
                        shop.setData(Uri.parse("http://www.levelmaker.example/sales-distribution/online-store.php"));
                        startActivity(shop);
                        break;

                    case R.id.about:
                        Intent about = new Intent(Intent.ACTION_VIEW);
                        about.setData(Uri.parse("http://www.levelmaker.example/about/company.php"));
                        startActivity(about);
                        break;

                    case R.id.instruction:
                        Intent instruction = new Intent(Intent.ACTION_VIEW);
                        instruction.setData(Uri.parse("http://www.levelmaker.example"));
                        startActivity(instruction);
                        break;

                    case R.id.faq:
                        Intent faq = new Intent(Intent.ACTION_VIEW);
                        faq.setData(Uri.parse("http://www.levelmaker.example/support/faq.php"));
                        startActivity(faq);
                        break;

                    case R.id.legal:
                        Intent legal = new Intent(Intent.ACTION_VIEW);
                        legal.setData(Uri.parse("http://www.levelmaker.example/support/warranty.php"));
                        startActivity(legal);
                        break;
                }
                return true;
            }
        });









    }




    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Leaving the screen stops the scan and its polling and empties the list.
     */
    @Override
    protected void onStop() {
        super.onStop();


        // Both branches empty the list; only a running scan is stopped first.
        if (mScanning) {
            scanLeDevice(false);
            if ( mLeDeviceListAdapter.getCount() > 0 ) {
                mLeDeviceListAdapter.clear();
            }
        }
        else {
            // The try covers an adapter that onResume never created, for example when Bluetooth
            // was off.
            try {
                if ( mLeDeviceListAdapter.getCount() > 0 ) {
                    mLeDeviceListAdapter.clear();
                }
            }
            catch (Exception e) {

            }
        }



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();



    }










    /**
     * Same test as isLocationEnabled, but the result is returned; if the provider query throws,
     * both flags stay false and so does the result.
     */
    public boolean areLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Either provider being on is enough.
        if (!gps_enabled && !network_enabled) {
            return false;
        }
        else{
            return true;
        }

    }






    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Called for each advertisement received, so the same device can arrive many
                // times; addDevice keeps only one entry per device.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The scan callback arrives off the main thread, so adding and notifying run
                    // on the UI thread, where the ListView reads the adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // custom scanning
                            String name = device.getName();
                            // A device with no name is treated as an empty name, which matches no
                            // marker and is skipped.
                            if ( name == null )
                                name = "";


                            // Only names holding one of the two markers are listed.
                            if ( name.contains("DWL") ||  name.contains("Digi") ) {
                                mLeDeviceListAdapter.addDevice(device);
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }


                        }
                    });
                }
            };

    /**
     * Both branches keep mScanning, the button labels, the animation and the polling in step.
     * Starting posts routine at once, so the first check runs right away and then every 500 ms until a level is listed.
     */
    private void scanLeDevice(final boolean enable) {
        // startLeScan sets no time limit; the scan runs until scanLeDevice(false), a tap on the
        // list or onStop ends it.
        if (enable) {
            System.out.println("HEY start scanning");
            // Results of this scan arrive in mLeScanCallback.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mScanText.setText(R.string.cancel_scan);
            mScanInfo.setText(R.string.scan_info);

            rippleBackground.startRippleAnimation();
            scanImage.setVisibility(View.INVISIBLE);

            mHandler_routine.post(routine);

            mScanning = true;
        } else {
            System.out.println("HEY stop scanning");
            // Needs the same callback object that started the scan.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanText.setText(R.string.start_scan);
            mScanInfo.setText(R.string.start_scan_info);

            // The image hidden during the scan is shown again.
            rippleBackground.stopRippleAnimation();
            scanImage.setVisibility(View.VISIBLE);

            // Drops a pending poll so routine cannot open the list after the scan has stopped.
            mHandler_routine.removeCallbacks(routine);

            mScanning = false;

        }

    }


    /**
     * Called by routine once the adapter holds a device; the list keeps the shared adapter, so
     * later finds appear through notifyDataSetChanged.
     */
    private void showDevice() {


        if ( mLeDeviceListAdapter.getCount() > 0 ) {
            // From here the scan layout's views held in the fields are off screen until onRestart
            // restores that layout.
            setContentView(R.layout.activity_device);

            ListView listView = findViewById(R.id.list_view);
            listView.setAdapter(mLeDeviceListAdapter);
            // A tap picks the device at that row and routes it by name.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes straight into the adapter's list, because rows and list
                    // entries match one to one.
                    String mDeviceAddress=mLeDeviceListAdapter.getDevice(position).getAddress();
                    String mDeviceName = mLeDeviceListAdapter.getDevice(position).getName();
                    System.out.println("Hello checking name : "+mDeviceName +" address : "+mDeviceAddress);

                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPref",0);
                    SharedPreferences.Editor editor = preferences.edit();

                    // Stops the scan and the polling before leaving.
                    if (mScanning) {
                        // The scan layout's views are not touched here, since showDevice has
                        // already replaced that layout.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning = false;
                        mHandler_routine.removeCallbacks(routine);
                    }

                    // A device with no name opens nothing, though the scan has already stopped.
                    if ( mDeviceName == null )
                        return;


                    // Markers are tested in this order and the first match wins, so a name holding
                    // two markers goes to the earlier branch.
                    if ( mDeviceName.contains("Digi") ) {
                        editor.putString("deviceModel", "Minicube");
                        // commit writes synchronously, so the stored model is in place before the
                        // next screen starts.
                        editor.commit();
                        Intent miniCube = new Intent(ScanActivity.this, MainMiniCubeActivity.class);
                        miniCube.putExtra("DEVICE_NAME", mDeviceName);
                        miniCube.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                        startActivity(miniCube);
                    }
                    else if ( mDeviceName.contains("DWL1300") ) {
                        // device_model is a static field of the target activity, set before
                        // starting it: 1 here, then 2 and 3 in the later launching branches.
                        editor.putString("deviceModel", "Brarelix");
                        editor.commit();
                        MainDigi1300Activity.device_model = 1;
                        Intent brarelixActivity = new Intent(ScanActivity.this, MainDigi1300Activity.class);
                        brarelixActivity.putExtra("DEVICE_NAME", mDeviceName);
                        brarelixActivity.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                        startActivity(brarelixActivity);
                    }
                    else if ( mDeviceName.contains("DWL1500") ) {
                        editor.putString("deviceModel", "Brarelix");
                        editor.commit();
                        // Model code 2 for this marker.
                        MainDigi1300Activity.device_model = 2;
                        Intent brarelixActivity = new Intent(ScanActivity.this, MainDigi1300Activity.class);
                        brarelixActivity.putExtra("DEVICE_NAME", mDeviceName);
                        brarelixActivity.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                        startActivity(brarelixActivity);
                    }
                    else if ( mDeviceName.contains("DWL8500") ) {
                        // DWL8500 devices are not opened from this list
                    }
                    else if ( mDeviceName.contains("DWL1900") ) {
                        System.out.println("Hello checking the DWL1900 ");

                        editor.putString("deviceModel", "Brarelix");
                        editor.commit();
                        // Model code 3; a name that matched none of the tests in this chain opens
                        // nothing.
                        MainDigi1300Activity.device_model = 3;
                        Intent brarelixActivity = new Intent(ScanActivity.this, MainDigi1300Activity.class);
                        brarelixActivity.putExtra("DEVICE_NAME", mDeviceName);
                        brarelixActivity.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                        startActivity(brarelixActivity);
                    }

                }
            });

        }


    }





    // Adapter for holding devices found through scanning.
    public class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Devices in the order they were found; the index in this list is both the row position
         * and the item id.
         */
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        /**
         * An inner class, so it can use the activity's layout inflater.
         */
        public LeDeviceListAdapter() {
            super();
            // Starts empty; only addDevice adds to it.
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflater = getLayoutInflater();
        }

        /**
         * Empties the list without notifying the ListView.
         */
        public void clear() {
            mLeDevices.clear();
        }


        /**
         * BluetoothDevice equality compares hardware addresses, so a device seen again is kept
         * once.
         */
        public void addDevice(BluetoothDevice device) {
            if(!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        /**
         * A position past the end, for example after clear(), throws IndexOutOfBoundsException.
         */
        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Returns 0 when no list exists.
         */
        @Override
        public int getCount() {
            if ( mLeDevices == null )
                return 0;
            else
                return mLeDevices.size();
        }

        /**
         * Returns null only when no list exists.
         */
        @Override
        public Object getItem(int i) {
            if ( mLeDevices == null )
                return null;
            else
                return mLeDevices.get(i);
        }

        /**
         * Rows have no stable ids, so the position serves as the id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is passed in, and inflates a new row
         * only otherwise.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Inflated without a parent, so layout parameters from the row's root element are not
            // applied.
            if (view == null) {
                view = mInflater.inflate(R.layout.activity_device_list, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.deviceModel = view.findViewById(R.id.device_model);
                viewHolder.deviceSerialNumber = view.findViewById(R.id.device_serial_number);
                viewHolder.deviceImage = view.findViewById(R.id.device_img);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The row's name, model text, image and serial number are all chosen from markers in
            // the device name.
            BluetoothDevice device = mLeDevices.get(i);
            System.out.println("Hello check Name: "+device.getName());
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                // serial number is the last 8 characters of the device name
                String SerialNumber = String.valueOf(deviceName);
                // Keeps the last eight characters: a 12-character name keeps characters 5 to 12,
                // while a 5-character name stays whole because the start is clamped at 0.
                SerialNumber = SerialNumber.substring(Math.max(0, SerialNumber.length() - 8), SerialNumber.length());


                // The three numbered model checks come before the general "DWL1" check; in the
                // reverse order those names would all get the general model text.
                if ( deviceName.contains("Digi") ) {
                    viewHolder.deviceName.setText(R.string.smart_cube_name);
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl90_model);
                    viewHolder.deviceModel.setText(R.string.smart_cube_model);
                    // The serial number is shown in red after "S/N: " through HTML font markup.
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));

                }
                else if ( deviceName.contains("DWL1500") ) {
                    viewHolder.deviceName.setText(R.string.machinist_name);
                    viewHolder.deviceModel.setText(R.string.machinist_model_1500);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl1500_model);
                }
                else if ( deviceName.contains("DWL1300") ) {
                    viewHolder.deviceName.setText(R.string.machinist_name);
                    viewHolder.deviceModel.setText(R.string.machinist_model_1300);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl1500_model);
                }
                else if ( deviceName.contains("DWL1900") ) {
                    viewHolder.deviceName.setText(R.string.machinist_name);
                    viewHolder.deviceModel.setText(R.string.machinist_model_1900);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl1500_model);
                }
                else if ( deviceName.contains("DWL1") ) {
                    // Reached only by names holding "DWL1" that matched none of the three numbered
                    // checks above.
                    viewHolder.deviceName.setText(R.string.machinist_name);
                    viewHolder.deviceModel.setText(R.string.machinist_model);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl1500_model);
                }
                else if ( deviceName.contains("DWL3") || deviceName.contains("DWL8") ) {
                    // The two markers here share one name, one model text and one image.
                    viewHolder.deviceName.setText(R.string.level_sync_name);
                    viewHolder.deviceModel.setText(R.string.level_sync_model);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl8500_model);
                }
                else if ( deviceName.contains("DWL9") ) {
                    viewHolder.deviceName.setText(R.string.level_sync_name);
                    viewHolder.deviceModel.setText(R.string.level_sync_model_9000);
                    viewHolder.deviceSerialNumber.setText(Html.fromHtml("S/N: <font color=red>" + SerialNumber + "</font>"));
                    viewHolder.deviceImage.setImageResource(R.drawable.dwl8500_model);
                }

            }
            else {
                // For a device with no name or an empty one, only the name field is set.
                viewHolder.deviceName.setText("Unknown Device");
            }

            return view;
        }
    }

    /**
     * Holds the four views of a row so getView looks them up once per inflated row.
     */
    public static class ViewHolder {
        TextView deviceName;
        TextView deviceModel;
        TextView deviceSerialNumber;
        ImageView deviceImage;
    }


    /**
     * Shows a dialog with a device image; both buttons close this screen, and the neutral one
     * first opens a store page.
     */
    public void pop_up_alert(){

        final ImageView img = new ImageView(this);

        img.setImageResource(R.drawable.dwl90_model_small);


        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("InCorrect App!!!")
                .setMessage("Sorry, this app is only available for 2-AXIS SMART CUBE LEVEL device" )
                .setNeutralButton("Tap Here to Download Correct App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.brarelix.MachinistLevelSync");
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(myAppLinkToMarket);
                        finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                })
                .setView(img)
                .create();
        alertDialog.show();


    }





    /**
     * Back key: stop any scan, empty the list and bring up the home screen; the activity itself is
     * not finished.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( mScanning ) {
                scanLeDevice(false);
                if ( mLeDeviceListAdapter != null && mLeDeviceListAdapter.getCount() > 0 ) {
                    mLeDeviceListAdapter.clear();
                }
            }
            else {
                if ( mLeDeviceListAdapter != null && mLeDeviceListAdapter.getCount() > 0 ) {
                    mLeDeviceListAdapter.clear();
                }
            }

            // ACTION_MAIN with CATEGORY_HOME brings up the launcher; FLAG_ACTIVITY_CLEAR_TOP is
            // set on the intent.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            // Returning true consumes the key, so the default back handling and onBackPressed are
            // not reached for it.
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }












    /**
     * Keeps the default behaviour; the back key itself is already handled in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
