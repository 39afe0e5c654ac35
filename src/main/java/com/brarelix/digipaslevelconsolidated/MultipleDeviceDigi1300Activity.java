/*
 * Shows a live two-inclinometer screen. Device 1's raw readings come from static fields of
 * MainDigi1300Activity. Device 2 is picked in DeviceListDigi1300Activity and connected here
 * through BluetoothLeService2. The connection path runs from btn_scan to onActivityResult (request
 * 5), which binds the service; mServiceConnection initializes it, connects and registers
 * mGattUpdateReceiver2; that receiver sets device2_connected and fetches the characteristics. The
 * Runnable r reposts itself every routine_PERIOD ms: it requests reads from device 2, applies the
 * reference and ABS offsets, zero-rounds and formats both devices' values in the current unit, and
 * fills the average, delta, max and min panels. Button handlers only flip the shared static flags,
 * which r and update_UI render on the next pass; DisconnectTask and onDestroy release the service
 * binding and the receiver.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

/**
 * Most state lives in static fields, which outlive each instance of this activity and are
 * reachable from other classes. onCreate resets only the device-2 connection fields, so the meter
 * flags and reference values carry over from one launch to the next.
 */
public class MultipleDeviceDigi1300Activity extends AppCompatActivity {

    /**
     * Delay between passes of r. At 200 ms the display refreshes about five times a second, and at
     * most one device-2 read is requested per pass.
     */
    final static int routine_PERIOD = 200; //Handler period in msec;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     * Because r touches views, that thread has to be the main thread.
     */
    static Handler mHandler_routine = new Handler();
    /**
     * Filled from the list result in onActivityResult. It is used for both the first connect and
     * the auto-reconnect after a drop.
     */
    static String device2_address = "";
    static String device2_name = "";
    /**
     * Set true by the receiver on connect and on service discovery, and by show_device2. Set false
     * on disconnect and in onCreate. It gates the device-2 half of r, the quit confirmation and
     * the device-2 icons in btn_hold.
     */
    static boolean device2_connected = false;
    /**
     * Looked up on service discovery and cleared in onCreate; this class only stores it.
     */
    static BluetoothGattCharacteristic characteristic_1 = null;
    /**
     * A non-null value means device 2's service was discovered. From then on, r requests a read of
     * this characteristic on every pass.
     */
    static BluetoothGattCharacteristic characteristic_3 = null;
    /**
     * Reference angles captured by btn_alt and btn_alt2 from the current display values. They are
     * subtracted while the matching alt flag is on and set back to 0 when it is turned off.
     */
    static float altvalue_x;
    static float altvalue_y;
    static float altvalue_x2;
    static float altvalue_y2;
    /**
     * Tells onActivityResult which device the shared ABS_Activity result (request 3) belongs to.
     * btn_abs2 sets it before launching, and the result handler clears it.
     */
    public static boolean abs_for_device2 = false;
    /**
     * Set in onServiceConnected. onDestroy treats a non-null value as a binding that is still held
     * and must be released.
     */
    private static BluetoothLeService2 bluetoothService; //Bluetooth service
    BluetoothGattService deviceService2;
    /**
     * These meter flags are static and onCreate does not reset them, so ABS, alt, hold and enlarge
     * states survive leaving and reopening the screen.
     */
    static boolean meter_abs_on = false;
    static boolean meter_abs2_on = false;
    static boolean meter_alt_on = false;
    static boolean meter_alt2_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;
    /**
     * Raw device-2 readings, divided by 1000000 for display: 1500000 shows as 1.5. This class
     * reads them and zeroes them in DisconnectTask but writes them nowhere else.
     */
    public static int x2_value;
    public static int y2_value;
    /**
     * Progress dialog created in onActivityResult just before binding. The receiver dismisses it
     * on service discovery, and r dismisses it on every pass while device 2 is connected.
     */
    public static SweetAlertDialog connecting_dialog = null;

    /**
     * Values from the latest pass after scaling, offsets and zero-rounding. btn_alt captures them
     * as references, and the average, delta, max and min panels combine them.
     */
    float display_value_x;
    float display_value_y;
    float display_value_x2;
    float display_value_y2;
    /**
     * Running extremes across both devices, kept per instance. They start at 0 labelled "Device
     * 1", so max only moves above 0 and min only below 0. If both devices read −2 and −3, max
     * stays at 0 with "Device 1".
     */
    float display_max_value_x = 0;
    float display_max_value_y = 0;
    String display_max_device_x = "Device 1";
    String display_max_device_y = "Device 1";
    float display_min_value_x = 0;
    float display_min_value_y = 0;
    String display_min_device_x = "Device 1";
    String display_min_device_y = "Device 1";
    /**
     * The device-2 views are looked up again by hide_device2, show_device2 and every pass of r.
     * The device-1 views are looked up once in onCreate.
     */
    TextView x2_display;
    TextView y2_display;
    TextView x_display;
    TextView y_display;


    /**
     * Builds the screen, labels device 1 with the name held by MainDigi1300Activity, starts the
     * refresh loop and puts the device-2 card in its unconnected state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

            System.out.println("HEY MultipleDeviceActivity onCreateCalled!");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_multiple_device_digi1300);
            // Keeps the display on while the readings are live.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            TextView t = findViewById(R.id.TextView_device1_name);
            t.setText("Device 1:\n" + MainDigi1300Activity.device_name);
            System.out.println("Hey test " + MainDigi1300Activity.device_name);
            // r writes to these two views on every pass, so they must be assigned before the first
            // pass runs.
            x_display = findViewById(R.id.textView_anglemeter_x1);
            y_display = findViewById(R.id.textView_anglemeter_y1);

            System.out.println("HEY characteristic_1" + characteristic_1);
            System.out.println("HEY characteristic_3" + characteristic_3);

            //start the handler that repeatedly refreshes the readings
            mHandler_routine.post(r);

            //hide card 2
            hide_device2();
            //initialize the value of device2_connected
            device2_connected = false;
            // Blocks device-2 reads until a new connection sets the flag again.
            MainDigi1300Activity.ready_to_read2 = false;

            //static fields keep their values between launches, so reset them
            characteristic_1 = null;
            // These resets follow the post of r in the source, but the posted runnable runs only
            // after onCreate returns on the same looper. The first pass therefore sees the hidden
            // card and the cleared fields.
            characteristic_3 = null;

        }


    //the process of exiting
    private void DisconnectTask() {
        // Tears down device 2 only if it is connected, then always finishes. The order is: stop
        // the service, unbind, unregister the receiver, disconnect, close. An exception anywhere
        // in the try skips the remaining steps and the flag resets, but finish still runs.
        System.out.println("HEY DisconnectTask getting pressed");
        if(device2_connected)
        {
            try {
                stopService(new Intent(MultipleDeviceDigi1300Activity.this, BluetoothLeService2.class));
                unbindService(mServiceConnection);
                bluetoothService = null;
                unregisterReceiver(mGattUpdateReceiver2);
                // Disconnect and close are static calls on BluetoothLeService2, so they still run
                // after the bluetoothService reference has been cleared.
                BluetoothLeService2.disconnect();
                BluetoothLeService2.close();
                System.out.println("HEY DisconnectTask getting RUN");
                x2_value = 0;
                y2_value = 0;
                device2_connected = false;
                MainDigi1300Activity.ready_to_read2 = false;
                // The receiver's reconnect branch checks this flag, so a disconnect asked for by
                // the user is not followed by an automatic reconnect.
                MainDigi1300Activity.triggered_disconnection = true;

            } catch (Exception e) {
                Log.e("Tag", "DisconnectTask error:" + e);
            }
        }
        finish();
    }

    /**
     * The action-bar home item asks for confirmation while device 2 is connected and otherwise
     * just finishes. The method returns true for every item, so it consumes all menu selections.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if(device2_connected){
                try{showQuitConfirmationMessage();}
                catch (Exception e) { Log.e("Tag", "error: " + e );}
            }else{
                finish();
            }
        }
        return true;
    }

    /**
     * super is not called: with device 2 connected, back only opens the confirmation dialog, and
     * finish happens from its confirm button through DisconnectTask.
     */
    public void onBackPressed() {
        if(device2_connected){
            try{showQuitConfirmationMessage();}
            catch (Exception e) { Log.e("Tag", "error: " + e );}
        }else{
            finish();
        }
    }


    /**
     * One refresh pass: request a device-2 read, render device 1, render device 2 and the combined
     * panels, update the icons, then repost. Everything runs on the handler's thread, so it never
     * overlaps with the button handlers.
     */
    final Runnable r = new Runnable() {
        @Override
        public void run() {
//Here to write code that will be repetitively executed

            if (device2_connected == true) {
                //if we are here, we should definitely dismiss connecting_dialog
                System.out.println("HEY device2_connected is TRUE from runnable of MultipleDeviceActivity");
                // device2_connected turns true only through GATT broadcasts that follow the bind
                // done in onActivityResult, which creates this dialog first.
                connecting_dialog.dismiss();
                // The flag is set here and then tested and cleared just below. In effect, every
                // connected pass with a known characteristic_3 issues exactly one read.
                MainDigi1300Activity.ready_to_read2 = true;
                //check if "READ" is done
                if (characteristic_3 != null) {
                    System.out.println("HEY characteristic_3 IS NOT NULL");
                    if (MainDigi1300Activity.ready_to_read2) {

                        System.out.println("HEY ready_to_read2 IS TRUE");
                        MainDigi1300Activity.ready_to_read2 = false;
                        System.out.println("HEY device 2 getting reconnected");
                        //to read characteristic_3
                        try {
                            System.out.println("HEY BLE2 Reading characteristic_3 " + characteristic_3);
                            // The boolean result of readCharacteristic is ignored. Any exception,
                            // such as a missing GATT object, is printed and the pass carries on to
                            // render.
                            BluetoothLeService2.mBluetoothGatt2.readCharacteristic(characteristic_3);
                        } catch (Exception e) {
                            System.out.println("HEY device2 having some ERROR!!!" + e);
                        }
                    }
                }
            }


            // Raw device-1 counts to display units: 2500000 becomes 2.5. The value is computed
            // before the range check, so it holds even when the display shows over-range.
            display_value_x = MainDigi1300Activity.x_value / 1000000f; //scale the value;
            display_value_y = MainDigi1300Activity.y_value / 1000000f;

            // Both axes must lie within ±max_spec. If either one is outside, both labels show
            // over-range and no offsets are applied.
            if(display_value_x >= -MainDigi1300Activity.max_spec && display_value_x <= MainDigi1300Activity.max_spec && display_value_y >= -MainDigi1300Activity.max_spec && display_value_y <= MainDigi1300Activity.max_spec) {
                // While hold is on, the labels are not rewritten, so they keep the last values
                // shown; only the on-hold marker is made visible.
                if (!meter_hold_on) {
                    ImageView img;
                    img = findViewById(R.id.imageView_onhold);
                    img.setVisibility(View.INVISIBLE);

                    //check status of bubbles and offset the value if needed
                    if (!meter_abs_on && meter_alt_on) {
                        display_value_x -= altvalue_x;
                        display_value_y -= altvalue_y;
                    } else if (meter_abs_on && !meter_alt_on) {
                        display_value_x -= MainDigi1300Activity.abs_offset_dual_x;
                        display_value_y -= MainDigi1300Activity.abs_offset_dual_y;
                    } else if (meter_abs_on && meter_alt_on) {
                        display_value_x = display_value_x - altvalue_x - MainDigi1300Activity.abs_offset_dual_x;
                        display_value_y = display_value_y - altvalue_y - MainDigi1300Activity.abs_offset_dual_y;
                    } else if (!meter_abs_on && !meter_alt_on) {
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    }

                    // to round number to zero
                    if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3) {
                        if (display_value_x < 0.0009 && display_value_x > -0.0009) {
                            display_value_x = 0;
                        }
                        if (display_value_y < 0.0009 && display_value_y > -0.0009) {
                            display_value_y = 0;
                        }
                    } else {
                        if (display_value_x < 0.009 && display_value_x > -0.009) {
                            display_value_x = 0;
                        }
                        if (display_value_y < 0.009 && display_value_y > -0.009) {
                            display_value_y = 0;
                        }
                    }

                    //unit
                    if (MainDigi1300Activity.unit_degree) {

                        // Size 19 is reapplied on every pass unless enlarge is on. This class sets
                        // no other size, so with enlarge on the text keeps whatever size it
                        // already had.
                        if (!meter_enlarge_on) {
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }

                        // Locale.ENGLISH fixes '.' as the decimal separator whatever the device
                        // locale is.
                        x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x) + "°");
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y) + "°");
                    } else if (MainDigi1300Activity.unit_mm) {

                        if (!meter_enlarge_on) {
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }

                        // Formatting and parsing back rounds the angle to decimal_type_1 precision
                        // before the tangent is taken. The English locale guarantees that
                        // Float.valueOf can parse the text. If the format keeps two decimals,
                        // 0.456 becomes 0.46 first, and that stored value is also what the
                        // combined panels use.
                        display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x));
                        display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y));

                        // conversion_mm_m gives tan(angle) × 1000, so 1° shows as about 17.455
                        // mm/M.
                        x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M");
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
                    } else if (MainDigi1300Activity.unit_inch) {

                        if (!meter_enlarge_on) {
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }

                        display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x));
                        display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y));

                        // Inch per foot uses the decimal_type_2 format instead of decimal_type_1.
                        x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft");
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
                    }
                } else {
                    ImageView img;
                    img = findViewById(R.id.imageView_onhold);
                    img.setVisibility(View.VISIBLE);
                }
            }
            else{
                // The over-range branch is reached only when the range check fails for at least
                // one axis.
                if(x_display != null){
                    x_display.setText(getString(R.string.over_range));
                }
                if(x_display != null) {
                    y_display.setText(getString(R.string.over_range));
                }
            }


            // Device-2 half of the pass. show_device2 runs on every connected pass, which keeps
            // the card visible and the connection flags set.
            if (device2_connected == true) {
                System.out.println("HEY calling show show_device2");
                System.out.println("HEY x2_display: " + x2_value);
                show_device2();

                TextView device;
                device = findViewById(R.id.TextView_device2_name);
                // Re-applied on every pass, so a name received after the first connected pass
                // still appears.
                device.setText("Device 2:\n" + device2_name);

                x2_display = findViewById(R.id.textView_anglemeter_x2);
                y2_display = findViewById(R.id.textView_anglemeter_y2);

                // Same scaling as device 1, applied to x2_value and y2_value.
                display_value_x2 = x2_value / 1000000f;
                display_value_y2 = y2_value / 1000000f;

                // Same ±max_spec rule as device 1. An over-range device 2 also skips the average,
                // delta, max and min updates on that pass.
                if(display_value_x2 >= -MainDigi1300Activity.max_spec && display_value_x2 <= MainDigi1300Activity.max_spec && display_value_y2 >= -MainDigi1300Activity.max_spec && display_value_y2 <= MainDigi1300Activity.max_spec) {
                    if (!meter_hold_on) {

                        ImageView img;
                        img = findViewById(R.id.imageView_onhold);
                        img.setVisibility(View.INVISIBLE);

                        //check status of bubbles and offset the value if needed
                        System.out.println("HEY showing abs_offset_dual_x2" + String.valueOf(MainDigi1300Activity.abs_offset_dual_x2));
                        // Uses device 2's own alt and ABS flags, its own references and the second
                        // pair of ABS offsets.
                        if (!meter_abs2_on && meter_alt2_on) {
                            display_value_x2 -= altvalue_x2;
                            display_value_y2 -= altvalue_y2;
                        } else if (meter_abs2_on && !meter_alt2_on) {
                            display_value_x2 -= MainDigi1300Activity.abs_offset_dual_x2;
                            display_value_y2 -= MainDigi1300Activity.abs_offset_dual_y2;
                        } else if (meter_abs2_on && meter_alt2_on) {
                            // With both ABS and Alt on, device 2 subtracts both the reference and
                            // the ABS offset, as device 1 does.
                            display_value_x2 = display_value_x2 - altvalue_x2 - MainDigi1300Activity.abs_offset_dual_x2;
                            display_value_y2 = display_value_y2 - altvalue_y2 - MainDigi1300Activity.abs_offset_dual_y2;
                        } else if (!meter_abs2_on && !meter_alt2_on) {
                            display_value_x2 = display_value_x2;
                            display_value_y2 = display_value_y2;
                        }

                        //to round the number
                        if (display_value_x2 < 0.009 && display_value_x2 > -0.009) {
                            display_value_x2 = 0;
                        }

                        if (display_value_y2 < 0.009 && display_value_y2 > -0.009) {
                            display_value_y2 = 0;
                        }

                        if (MainDigi1300Activity.unit_degree) {
                            // In degree mode the value views are also made visible explicitly; in
                            // the other units, show_device2 has already done that.
                            x2_display.setVisibility(View.VISIBLE);
                            y2_display.setVisibility(View.VISIBLE);

                            if (!meter_enlarge_on) {
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }

                            x2_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x2) + "°");
                            y2_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y2) + "°");
                        } else if (MainDigi1300Activity.unit_mm) {

                            if (!meter_enlarge_on) {
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }

                            display_value_x2 = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x2));
                            display_value_y2 = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y2));

                            x2_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x2)) + "mm/M");
                            y2_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y2)) + "mm/M");
                        } else if (MainDigi1300Activity.unit_inch) {

                            if (!meter_enlarge_on) {
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }

                            display_value_x2 = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x2));
                            display_value_y2 = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y2));

                            x2_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x2)) + "In/ft");
                            y2_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y2)) + "In/ft");
                        }

                        // These use display_value_x and display_value_y as left by the device-1
                        // block: offset and rounded when that block ran fully, only scaled when
                        // device 1 was over range.
                        show_average();
                        show_delta();
                        show_max();
                        show_min();
                    } else {
                        ImageView img;
                        img = findViewById(R.id.imageView_onhold);
                        img.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(x2_display != null){
                        x2_display.setText(getString(R.string.over_range));
                    }
                    if(x2_display != null) {
                        y2_display.setText(getString(R.string.over_range));
                    }
                }
            }
            //icon management
            update_UI();
            // Reposting last means each pass starts one period after the previous pass finished.
            // onDestroy stops the loop by removing this callback.
            mHandler_routine.postDelayed(this, routine_PERIOD);
        }
    };

    /**
     * Sets the ABS and alt icons and the reference labels for device 1, and for device 2 when it
     * is connected. r calls it on every pass, and button handlers call it for an immediate update.
     */
    private void update_UI(){

        TextView int_value_x;
        TextView int_value_y;
        ImageView img_abs;
        ImageView img_alt;

        int_value_x = findViewById(R.id.textView_anglemeter_alt_x1);
        int_value_y = findViewById(R.id.textView_anglemeter_alt_y1);
        img_abs = findViewById(R.id.imageView_icon_abs);
        img_alt = findViewById(R.id.imageView_icon_alt_zero);

        // A red icon marks an active mode; the plain icon marks an inactive one.
        if (meter_abs_on) {
            img_abs.setImageResource(R.mipmap.bubble_abs_red);

        } else {
            img_abs.setImageResource(R.mipmap.bubble_abs);
        }

        if (meter_alt_on) {
            img_alt.setImageResource(R.mipmap.bubble_alt_red);

            //to shown the value stored
            int_value_x.setVisibility(View.VISIBLE);
            int_value_y.setVisibility(View.VISIBLE);

            //unit
            if (MainDigi1300Activity.unit_degree) {

                // References are shown in the current unit, but unlike the live values they are
                // converted without first being rounded through the format.
                int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_x) + "°");
                int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_y) + "°");
            } else if (MainDigi1300Activity.unit_mm) {

                int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x)) + "mm/M");
                int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y)) + "mm/M");
            } else if (MainDigi1300Activity.unit_inch) {

                int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x)) + "In/ft");
                int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y)) + "In/ft");
            }

        } else {
            img_alt.setImageResource(R.mipmap.bubble_alt);

            //to make invisible the value stored
            int_value_x.setVisibility(View.INVISIBLE);
            int_value_y.setVisibility(View.INVISIBLE);
        }

        //process device 2 meas....
        if (device2_connected) {

            System.out.println("HEY from MultipleDevice device2_connected : " + device2_connected);

            int_value_x = findViewById(R.id.textView_anglemeter_alt_x2);
            int_value_y = findViewById(R.id.textView_anglemeter_alt_y2);
            img_abs = findViewById(R.id.imageView_icon_abs2);
            img_alt = findViewById(R.id.imageView_icon_alt_zero2);

            if (meter_abs2_on) {
                img_abs.setImageResource(R.mipmap.bubble_abs_red);
            } else {
                img_abs.setImageResource(R.mipmap.bubble_abs);
            }

            if (meter_alt2_on) {
                img_alt.setImageResource(R.mipmap.bubble_alt_red);

                //to shown the value stored
                int_value_x.setVisibility(View.VISIBLE);
                int_value_y.setVisibility(View.VISIBLE);

                //unit
                if (MainDigi1300Activity.unit_degree) {

                    int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_x2) + "°");
                    int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_y2) + "°");
                } else if (MainDigi1300Activity.unit_mm) {

                    int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x2)) + "mm/M");
                    int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y2)) + "mm/M");
                } else if (MainDigi1300Activity.unit_inch) {

                    int_value_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x2)) + "In/ft");
                    int_value_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y2)) + "In/ft");
                }

            } else {
                img_alt.setImageResource(R.mipmap.bubble_alt);

                //to make invisible the value stored
                int_value_x.setVisibility(View.INVISIBLE);
                int_value_y.setVisibility(View.INVISIBLE);
            }
        }
    }



    /**
     * Links the bound BluetoothLeService2 to this screen. It is bound in onActivityResult and
     * unbound in DisconnectTask or onDestroy.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            System.out.println("HEY onServiceConnected for Device2 getting called");

            // If initialize() fails the screen closes without connecting.
            bluetoothService = ((BluetoothLeService2.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                finish();
                return;
            }
            // Connecting is asynchronous; the outcome comes back as the broadcasts handled by
            // mGattUpdateReceiver2.
            bluetoothService.connect(device2_address);

            // The receiver is registered only once a binding exists. A second unregisterReceiver
            // on the same receiver throws IllegalArgumentException, which the try blocks in
            // DisconnectTask and onDestroy catch.
            registerReceiver(mGattUpdateReceiver2, makeGattUpdateIntentFilter());
            Log.i("1234", "onServiceConnected: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost, not after unbindService; the
            // reference is cleared so onDestroy skips the unbind.
            bluetoothService = null;

            unregisterReceiver(mGattUpdateReceiver2);
        }

    };


    //From BluetoothLeService
    private final BroadcastReceiver mGattUpdateReceiver2 = new BroadcastReceiver() {

        // Turns BluetoothLeService2 broadcasts into the connection state that r and the buttons
        // read.
        @Override

        public void onReceive(Context context, Intent intent) {

            System.out.println("HEY MainDeviceActivity onReceive getting called device2_connected : " + device2_connected + " ready_to_read2 " + MainDigi1300Activity.ready_to_read2);
            final String action = intent.getAction();
            if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
                System.out.println("HEY MainDeviceActivity BluetoothLeService2 ACTION_GATT_CONNECTED getting called! : CONNECTED " + action);
                // Connected, but characteristic_3 stays null until services are discovered, so r
                // does not request reads yet.
                device2_connected = true;
                MainDigi1300Activity.ready_to_read2 = true;
            } else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED.equals(action)) {
                System.out.println("HEY MainDeviceActivity BluetoothLeService2 ACTION_GATT_DISCONNECTED getting called! : DISCONNECTED " + action);
                try {

                    // Marks device 2 as gone and tells the user. The auto-reconnect then uses the
                    // same address unless the user asked to disconnect. If bluetoothService is
                    // null, the reconnect call throws and the empty catch ends the handling.
                    device2_connected = false;
                    Log.i("1234", "device2_connected: " + device2_connected);
                    Log.i("1234", "ACTION_GATT_DISCONNECTED");
                    showDisconnectedMessage();

                    BluetoothLeService2.disconnect();

                    //auto reconnect device 2
                    if (!MainDigi1300Activity.triggered_disconnection) {
                        bluetoothService.connect(device2_address);
                    }
                } catch (Exception e) {
                }
            } else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                System.out.println("HEY MainDeviceActivity BluetoothLeService2 ACTION_GATT_SERVICES_DISCOVERED getting called! : DISCOVERED " + action);

                // A null service means the device lacks the expected service: the flags stay
                // unchanged and the connecting dialog stays open.
                deviceService2 = BluetoothLeService2.mBluetoothGatt2.getService(MainDigi1300Activity.device_Service_UUID);
                if (deviceService2 != null) {

                    device2_connected = true;
                    MainDigi1300Activity.ready_to_read2 = true;

                    //create the characteristic object of device 2
                    System.out.println("HEY MainDeviceActivity BluetoothLeService2 ACTION_GATT_SERVICES_DISCOVERED setting UUID_1 " + MainDigi1300Activity.UUID_1);
                    System.out.println("HEY MainDeviceActivity BluetoothLeService2 ACTION_GATT_SERVICES_DISCOVERED setting UUID_3 " + MainDigi1300Activity.UUID_3);
                    // Once characteristic_3 is set, r starts requesting reads on its next pass.
                    characteristic_1 = deviceService2.getCharacteristic(MainDigi1300Activity.UUID_1);
                    characteristic_3 = deviceService2.getCharacteristic(MainDigi1300Activity.UUID_3);

                    connecting_dialog.dismiss();

                }


            } else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {
            }
        }
    };


    /**
     * Request 3 is the ABS setup for either device, and request 5 is the device picker. super is
     * called after both cases.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("HEY onActivityResult getting called from MultipleDeviceActivity with code " + requestCode);
        switch (requestCode) {

            case 3:
                if (resultCode == RESULT_OK) {
                    System.out.println("HEY onActivityResult returned RESULT_OK case 3");

                    // The same request code serves both devices, so the flag set by btn_abs2
                    // decides which ABS state and icon change. The flag is cleared once used.
                    if (abs_for_device2 == true) {
                        abs_for_device2 = false;
                        meter_abs2_on = true;
                        ImageView img = findViewById(R.id.imageView_icon_abs2);
                        img.setImageResource(R.mipmap.bubble_abs_red);
                    } else {
                        meter_abs_on = true;
                        ImageView img = findViewById(R.id.imageView_icon_abs);
                        img.setImageResource(R.mipmap.bubble_abs_red);
                    }
                }
                // Cancelling turns ABS off for that device. Result codes other than OK and
                // CANCELED change nothing.
                if (resultCode == RESULT_CANCELED) {
                    System.out.println("HEY onActivityResult returned RESULT CANCELLED case 3");
                    if (abs_for_device2 == true) {
                        abs_for_device2 = false;
                        meter_abs2_on = false;
                        ImageView img = findViewById(R.id.imageView_icon_abs2);
                        img.setImageResource(R.mipmap.bubble_abs);
                    } else {
                        meter_abs_on = false;
                        ImageView img = findViewById(R.id.imageView_icon_abs);
                        img.setImageResource(R.mipmap.bubble_abs);
                    }
                }
                break;

            case 5:
                if (resultCode == RESULT_OK) { //Refers to 5
                    System.out.println("HEY onActivityResult returned RESULT_OK case 5");
                    Log.i("ContentValues", "RESULT_OK");
                    if (data != null) {
                        Log.i("ContentValues", "data != null");
                        // The dialog is created before binding, so it exists by the time the
                        // connection broadcasts reach the receiver and r.
                        connecting_dialog = new SweetAlertDialog(MultipleDeviceDigi1300Activity.this, SweetAlertDialog.PROGRESS_TYPE);
                        connecting_dialog.setTitleText(getResources().getString(R.string.connecting)).show();
                        // The name and address come from the picker's extras. The address is used
                        // by onServiceConnected and by the reconnect on disconnect.
                        device2_name = data.getExtras().getString(DeviceListDigi1300Activity.EXTRA_DEVICE_NAME);
                        device2_address = data.getExtras().getString(DeviceListDigi1300Activity.EXTRA_DEVICE_ADDRESS);
                        Intent gattServiceIntent2 = new Intent(MultipleDeviceDigi1300Activity.this, BluetoothLeService2.class);
                        // BIND_AUTO_CREATE starts the service if it is not running. The connection
                        // callback then carries on the setup.
                        bindService(gattServiceIntent2, mServiceConnection, BIND_AUTO_CREATE);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.i("TAG", "RESULT_CANCELED");
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the refresh loop that onCreate posted. Device 2 is released in DisconnectTask once
     * connected; a binding still held here (its link never came up, or dropped) is released now.
     */
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("HEY onDestroy getting called");
        // r reposts itself, so removing its pending callback is what stops the loop.
        mHandler_routine.removeCallbacks(r);
        if (bluetoothService != null) {
            try {
                unbindService(mServiceConnection);
                bluetoothService = null;
                // The static close is called after the unbind, and unregisterReceiver comes last
                // inside the same try.
                BluetoothLeService2.close();
                unregisterReceiver(mGattUpdateReceiver2);
            } catch (Exception e) {
                Log.e("Tag", "onDestroy error:" + e);
            }
        }
    }


    /**
     * Covers the four actions the receiver tests. Data broadcasts are received but ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService2.ACTION_DATA_AVAILABLE);
        return intentFilter;

    }



    /**
     * Toggles the alt reference for device 1. When turned on, it captures the current display
     * value, which already includes any ABS offset, so the display reads 0 at capture. For
     * example, raw 1.2 with an ABS offset of 0.1 captures 1.1, then shows 1.2 − 1.1 − 0.1 = 0.
     */
    public void btn_alt(View v) {
        if (meter_alt_on == false) {
            meter_alt_on = true;

            altvalue_x = display_value_x;
            altvalue_y = display_value_y;

            update_UI();

        } else {
            // Turning alt off does not call update_UI; the next pass of r resets the icon within
            // one period.
            meter_alt_on = false;
            altvalue_x = 0;
            altvalue_y = 0;
        }
    }

    /**
     * Does nothing until device 2 is connected. Otherwise it works like btn_alt, using device 2's
     * values and flags.
     */
    public void btn_alt2(View v){
        if (device2_connected) {
            if (meter_alt2_on == false) {
                meter_alt2_on = true;

                altvalue_x2 = display_value_x2;
                altvalue_y2 = display_value_y2;

                update_UI();
            } else {
                meter_alt2_on = false;
                altvalue_x2 = 0;
                altvalue_y2 = 0;
            }
        }

    }

    /**
     * ABS turns on only after ABS_Activity returns RESULT_OK to request 3; turning it off takes
     * effect at once.
     */
    public void btn_abs(View v) {
        if(meter_abs_on == false){

            startActivityForResult(new Intent(MultipleDeviceDigi1300Activity.this, ABS_Activity.class), 3);

        }else {

            meter_abs_on = false;
            ImageView img = findViewById(R.id.imageView_icon_abs);
            img.setImageResource(R.mipmap.bubble_abs);
        }
    }

    /**
     * Sets abs_for_device2 before launching so the result is applied to device 2.
     */
    public void btn_abs2(View v) {
        if(meter_abs2_on == false){

            abs_for_device2 = true;
            startActivityForResult(new Intent(MultipleDeviceDigi1300Activity.this, ABS_Activity.class), 3);

        }else {

            abs_for_device2 = false;
            meter_abs2_on = false;
            ImageView img = findViewById(R.id.imageView_icon_abs2);
            img.setImageResource(R.mipmap.bubble_abs);
        }
    }


    /**
     * Cycles degree → mm/M → In/ft → degree through MainDigi1300Activity's shared flags. If none
     * is set, nothing changes.
     */
    public void btn_unit(View v) {
        //check current unit
        if (MainDigi1300Activity.unit_degree) {
            MainDigi1300Activity.unit_mm = true;
            MainDigi1300Activity.unit_inch = false;
            MainDigi1300Activity.unit_degree = false;
        } else if (MainDigi1300Activity.unit_mm) {
            MainDigi1300Activity.unit_mm = false;
            MainDigi1300Activity.unit_inch = true;
            MainDigi1300Activity.unit_degree = false;
        } else if (MainDigi1300Activity.unit_inch) {
            MainDigi1300Activity.unit_mm = false;
            MainDigi1300Activity.unit_inch = false;
            MainDigi1300Activity.unit_degree = true;
        }

        update_UI();
    }

    /**
     * Only toggles the flag. r stops resetting the text size while it is on, and this class sets
     * no enlarged size itself.
     */
    public void btn_enlarge(View v) {
        if (!meter_enlarge_on) {
            meter_enlarge_on = true;


        } else {
            meter_enlarge_on = false;

        }

        update_UI();
    }

    /**
     * Toggles hold. While held, the ABS, alt, unit and enlarge icons are dimmed to half alpha and
     * stop taking clicks. Device 2's icons change only if it is connected at the moment of the
     * toggle.
     */
    public void btn_hold(View v) {
        ImageView img;
        img = findViewById(R.id.imageView_icon_abs);
        ImageView img_alt;
        img_alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView img_unit;
        img_unit = findViewById(R.id.imageView_icon_unit);
        ImageView img_enlarge;
        img_enlarge = findViewById(R.id.imageView_icon_enlarge);
        ImageView img_hold;
        img_hold = findViewById(R.id.imageView_icon_hold);

        if(meter_hold_on == false){
            meter_hold_on = true;

            img_hold.setImageResource(R.mipmap.bubble_hold_red);

            img.setClickable(false);
            img_alt.setClickable(false);
            img_unit.setClickable(false);
            img_enlarge.setClickable(false);
            // ImageView.setAlpha(int) takes 0–255, so 128 is about half-transparent and 255 is
            // fully opaque.
            img.setAlpha(128);
            img_alt.setAlpha(128);
            img_unit.setAlpha(128);
            img_enlarge.setAlpha(128);

            if (device2_connected) {
                ImageView img2;
                img2 = findViewById(R.id.imageView_icon_abs2);
                ImageView img_alt2;
                img_alt2 = findViewById(R.id.imageView_icon_alt_zero2);

                img2.setClickable(false);
                img_alt2.setClickable(false);
                img2.setAlpha(128);
                img_alt2.setAlpha(128);
            }
        }else {
            meter_hold_on = false;

            img_hold.setImageResource(R.mipmap.bubble_hold);

            img.setClickable(true);
            img_alt.setClickable(true);
            img_unit.setClickable(true);
            img_enlarge.setClickable(true);
            img.setAlpha(255);
            img_alt.setAlpha(255);
            img_unit.setAlpha(255);
            img_enlarge.setAlpha(255);

            if (device2_connected) {
                ImageView img2;
                img2 = findViewById(R.id.imageView_icon_abs2);
                ImageView img_alt2;
                img_alt2 = findViewById(R.id.imageView_icon_alt_zero2);

                img2.setClickable(true);
                img_alt2.setClickable(true);
                img2.setAlpha(255);
                img_alt2.setAlpha(255);
            }
        }
    }


    /**
     * Converts an angle in degrees to a slope in mm per metre: the tangent of the angle's
     * magnitude, with the sign restored, times 1000. For example, −2 gives tan(2°) ≈ 0.034921,
     * which becomes −34.921.
     */
    private float conversion_mm_m(float x){

        //calculate degAngle and ignore positive/negative sign of Angle

        float angle;
        float tan_value;
        if(x < 0){
            angle = x * -1;
        }else{
            angle = x;
        }

        // Only +45 takes the exact value 1 (giving 1000). −45 goes through Math.tan in float,
        // which returns a value near 1.
        if(x == 45){
            tan_value = 1;
        } else {
            // Magnitudes above 90 are reduced by 90 before the tangent is taken.
            if (angle > 90f) {
                angle -= 90f;
            }

            // Degrees to radians: angle / 180 × π.
            tan_value = (float) Math.tan(angle / 180f * Math.PI);

            //take absolute value, then use if statement to assign negative sign
            if(x < 0){
                tan_value = tan_value * -1;
            }
        }

        return tan_value * 1000;

    }

    /**
     * Same as conversion_mm_m, scaled by 12 inches per foot. Example: 1° gives about
     * 0.2095 In/ft, and 45 gives exactly 12.
     */
    private float conversion_in_ft(float x){

        //calculate degAngle and ignore positive/negative sign of Angle

        float angle;
        if(x < 0){
            angle = x * -1;
        }else{
            angle = x;
        }

        // Only +45 returns exactly 12; every other input goes through the tangent.
        if(x == 45){
            return 1 * 12;
        } else {
            if (angle > 90f) {
                angle -= 90f;
            }

            // Same tangent step as conversion_mm_m, with 12 in place of 1000 as the multiplier.
            float tan_value = (float) Math.tan(angle / 180f * Math.PI);

            //take absolute value, then use if statement to assign negative sign
            if(x < 0){
                tan_value = tan_value * -1;
            }

            return tan_value * 12;
        }
    }



    /**
     * Puts the device-2 card in its unconnected state: values, references and icons are hidden and
     * the connect button is shown. Null checks let a missing view be skipped.
     */
    private void hide_device2() {
        System.out.println("HEY hide_device2 getting called!!");
        TextView x_alt;
        TextView y_alt;
        LinearLayout ll;
        Button btn;

        x2_display = findViewById(R.id.textView_anglemeter_x2);
        y2_display = findViewById(R.id.textView_anglemeter_y2);
        x_alt = findViewById(R.id.textView_anglemeter_alt_x2);
        y_alt = findViewById(R.id.textView_anglemeter_alt_y2);
        ll = findViewById(R.id.LinearLayout_device2_icons);
        // This button is the one that starts the device scan.
        btn = findViewById(R.id.button_create_connection_multiple_device);

        //hide x2 and y2
        if (x2_display != null) {
            x2_display.setVisibility(View.INVISIBLE);
        }

        if (y2_display != null) {
            y2_display.setVisibility(View.INVISIBLE);
        }

        if (x_alt != null) {
            x_alt.setVisibility(View.INVISIBLE);
        }

        if (y_alt != null) {
            y_alt.setVisibility(View.INVISIBLE);
        }

        if (ll != null) {
            ll.setVisibility(View.INVISIBLE);
        }

        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses hide_device2 apart from the reference labels, which update_UI shows when alt is on.
     * It also sets both connection flags, so calling it marks device 2 as connected.
     */
    private void show_device2() {
        System.out.println("HEY show_device2 is getting called");

        LinearLayout ll;
        Button btn;

        x2_display = findViewById(R.id.textView_anglemeter_x2);
        y2_display = findViewById(R.id.textView_anglemeter_y2);
        ll = findViewById(R.id.LinearLayout_device2_icons);
        btn = findViewById(R.id.button_create_connection_multiple_device);

        if (x2_display != null) {
            x2_display.setVisibility(View.VISIBLE);
        }

        if (y2_display != null) {
            y2_display.setVisibility(View.VISIBLE);
        }

        if (ll != null) {
            ll.setVisibility(View.VISIBLE);
        }

        if (btn != null) {
            btn.setVisibility(View.INVISIBLE);
        }

        MainDigi1300Activity.ready_to_read2 = true;
        device2_connected = true;
    }

    /**
     * Shows the mean of the two devices' latest values: 1.0 and 3.0 give 2.0. The combined value
     * gets its own ±max_spec check.
     */
    private void show_average(){

        float sum_x_value = (display_value_x + display_value_x2)/2;
        float sum_y_value = (display_value_y + display_value_y2)/2;
        float x = 0;
        float y = 0;

        if(sum_x_value >= -MainDigi1300Activity.max_spec && sum_x_value <= MainDigi1300Activity.max_spec && sum_y_value >= -MainDigi1300Activity.max_spec && sum_y_value <= MainDigi1300Activity.max_spec) {
            TextView x_value = findViewById(R.id.textView_average_x_value);
            TextView y_value = findViewById(R.id.textView_average_y_value);

            //unit
            if (MainDigi1300Activity.unit_degree) {
                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_x_value) + "°");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_y_value) + "°");
            } else if (MainDigi1300Activity.unit_mm) {

                // Same format round-trip as the live values, so the tangent is taken of the
                // rounded mean.
                x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_x_value));
                y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_y_value));

                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(x)) + "mm/M");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(y)) + "mm/M");
            } else if (MainDigi1300Activity.unit_inch) {
                x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_x_value));
                y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, sum_y_value));

                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(x)) + "In/ft");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(y)) + "In/ft");
            }
        }
        else{
            TextView x_value = findViewById(R.id.textView_average_x_value);
            TextView y_value = findViewById(R.id.textView_average_y_value);
            x_value.setText(getString(R.string.over_range));
            y_value.setText(getString(R.string.over_range));
        }
    }

    /**
     * Shows device 1 minus device 2, so 1.0 and 3.0 give −2.0. The sign shows which device reads
     * higher.
     */
    private void show_delta(){

        float delta_x_value = display_value_x - display_value_x2;
        float delta_y_value = display_value_y - display_value_y2;
        float x = 0;
        float y = 0;

        if(delta_x_value >= -MainDigi1300Activity.max_spec && delta_x_value <= MainDigi1300Activity.max_spec && delta_y_value >= -MainDigi1300Activity.max_spec && delta_y_value <= MainDigi1300Activity.max_spec) {
            TextView x_value = findViewById(R.id.TextView_delta_x_value);
            TextView y_value = findViewById(R.id.TextView_delta_y_value);

            //unit
            if (MainDigi1300Activity.unit_degree) {
                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_x_value) + "°");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_y_value) + "°");
            } else if (MainDigi1300Activity.unit_mm) {
                x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_x_value));
                y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_y_value));

                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(x)) + "mm/M");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(y)) + "mm/M");
            } else if (MainDigi1300Activity.unit_inch) {

                x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_x_value));
                y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, delta_y_value));

                x_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(x)) + "In/ft");
                y_value.setText(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(y)) + "In/ft");
            }
        }
        else{
            TextView x_value = findViewById(R.id.TextView_delta_x_value);
            TextView y_value = findViewById(R.id.TextView_delta_y_value);
            x_value.setText(getString(R.string.over_range));
            y_value.setText(getString(R.string.over_range));
        }
    }

    /**
     * Updates the running maximum per axis from whichever device reads higher. Equal readings
     * leave it unchanged. With readings of 1.5 and 0.8 and a stored 1.2, the maximum becomes 1.5
     * labelled "Device 1".
     */
    private void show_max(){


        if(display_value_x > display_value_x2){
            if(display_value_x > display_max_value_x){
                display_max_value_x = display_value_x;
                display_max_device_x = "Device 1";
            }
        }
        else if(display_value_x < display_value_x2){
            if(display_value_x2 > display_max_value_x){
                display_max_value_x = display_value_x2;
                display_max_device_x = "Device 2";
            }
        }

        if(display_value_y > display_value_y2){
            if(display_value_y > display_max_value_y){
                display_max_value_y = display_value_y;
                display_max_device_y = "Device 1";
            }
        }
        else if(display_value_y < display_value_y2){
            if(display_value_y2 > display_max_value_y){
                display_max_value_y = display_value_y2;
                display_max_device_y = "Device 2";
            }
        }

        // The range check is on the stored extremes, so one over-range extreme keeps both labels
        // over-range until a new instance starts.
        if(display_max_value_x >= -MainDigi1300Activity.max_spec && display_max_value_x <= MainDigi1300Activity.max_spec && display_max_value_y >= -MainDigi1300Activity.max_spec && display_max_value_y <= MainDigi1300Activity.max_spec) {
            TextView x_value = findViewById(R.id.TextView_max_x_value);
            TextView y_value = findViewById(R.id.TextView_max_y_value);

            //unit
            if (MainDigi1300Activity.unit_degree) {
                x_value.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_x) + "°");
                y_value.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_y) + "°");
            } else if (MainDigi1300Activity.unit_mm) {
                // In mm and inch modes the stored maximum itself is replaced by its rounded value,
                // so later comparisons use the rounded number.
                display_max_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_x));
                display_max_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_y));

                x_value.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_max_value_x)) + "mm/M");
                y_value.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_max_value_y)) + "mm/M");
            } else if (MainDigi1300Activity.unit_inch) {
                display_max_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_x));
                display_max_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_max_value_y));

                x_value.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_max_value_x)) + "In/ft");
                y_value.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_max_value_y)) + "In/ft");
            }
        }
        else{
            TextView x_value = findViewById(R.id.TextView_max_x_value);
            TextView y_value = findViewById(R.id.TextView_max_y_value);
            x_value.setText(getString(R.string.over_range));
            y_value.setText(getString(R.string.over_range));
        }

    }

    /**
     * Mirror of show_max for the running minimum. Starting from 0, it keeps showing 0 labelled
     * "Device 1" until one device reads below 0.
     */
    private void show_min(){

        if(display_value_x < display_value_x2){
            if(display_value_x < display_min_value_x){
                display_min_value_x = display_value_x;
                display_min_device_x = "Device 1";
            }
        }
        else if(display_value_x > display_value_x2){
            if(display_value_x2 < display_min_value_x){
                display_min_value_x = display_value_x2;
                display_min_device_x = "Device 2";
            }
        }

        if(display_value_y < display_value_y2){
            if(display_value_y < display_min_value_y){
                display_min_value_y = display_value_y;
                display_min_device_y = "Device 1";
            }
        }
        else if(display_value_y > display_value_y2){
            if(display_value_y2 < display_min_value_y){
                display_min_value_y = display_value_y2;
                display_min_device_y = "Device 2";
            }
        }

        if(display_min_value_x >= -MainDigi1300Activity.max_spec && display_min_value_x <= MainDigi1300Activity.max_spec && display_min_value_y >= -MainDigi1300Activity.max_spec && display_min_value_y <= MainDigi1300Activity.max_spec){
           TextView x_value = findViewById(R.id.TextView_min_x_value);
           TextView y_value = findViewById(R.id.TextView_min_y_value);

           //unit
           if (MainDigi1300Activity.unit_degree) {
               x_value.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_x) + "°");
               y_value.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_y) + "°");
           } else if (MainDigi1300Activity.unit_mm) {
               // As in show_max, the stored minimum is overwritten with its rounded value.
               display_min_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_x));
               display_min_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_y));

               x_value.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_min_value_x)) + "mm/M");
               y_value.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_min_value_y)) + "mm/M");
           } else if (MainDigi1300Activity.unit_inch) {
               display_min_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_x));
               display_min_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_min_value_y));

               x_value.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_min_value_x)) + "In/ft");
               y_value.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_min_value_y)) + "In/ft");
           }
        }
        else{
            TextView x_value = findViewById(R.id.TextView_min_x_value);
            TextView y_value = findViewById(R.id.TextView_min_y_value);

            x_value.setText(getString(R.string.over_range));
            y_value.setText(getString(R.string.over_range));
        }
    }


    /**
     * The close button follows the same rule as back: it asks while device 2 is connected and
     * otherwise finishes.
     */
    public void btn_close(View v){
        if(device2_connected) {
            try {
                showQuitConfirmationMessage();
            } catch (Exception e) {
                Log.e("Tag", "error: " + e);
            }
        }else{
            finish();
        }
    }

    /**
     * Opens the device picker. Its result arrives in onActivityResult under request 5.
     */
    public void btn_scan(View v){
        Intent intent = new Intent(MultipleDeviceDigi1300Activity.this, DeviceListDigi1300Activity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * Confirm runs DisconnectTask, which finishes the activity before the dialog is dismissed.
     * Closing the dialog any other way keeps the screen and the connection.
     */
    private void showQuitConfirmationMessage() {
        new SweetAlertDialog(MultipleDeviceDigi1300Activity.this,SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.disconnected))
                .setContentText(getString(R.string.are_you_sure_you_want_to_disconnect))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            //process the action and any further dialogs
                            MultipleDeviceDigi1300Activity.this.DisconnectTask();
                            sDialog.dismiss();
                            Log.i("1234", "device2_connected: " + device2_connected);
                            Log.i("Tag", "Pressed");
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }
    /**
     * Informational only: confirming just closes it. The reconnect attempt has already been made
     * by the receiver.
     */
    private void showDisconnectedMessage() {
        new SweetAlertDialog(MultipleDeviceDigi1300Activity.this,SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.disconnected))
                .setContentText(getString(R.string.device_disconnected))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            sDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }    //showDisconnectedMessage
}
