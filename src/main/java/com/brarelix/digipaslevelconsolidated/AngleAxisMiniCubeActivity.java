/*
 * Drives a live two-axis angle readout for a connected level. A Handler loop, started in onResume
 * and stopped in onPause, runs every 150 ms and reads the static x_value and y_value that
 * MainMiniCubeActivity keeps in hundredths of a degree. Each tick folds X readings beyond ±90
 * back, clamps Y to ±5 and, while the reference (alt) mode is on, subtracts the captured reference
 * angles. It then writes the result in degrees, mm/M or In/ft to the normal or enlarged text
 * views, swaps and rotates the cube icons, and beeps and vibrates when the watched axis sits at a
 * level point. The button handlers only flip the shared flags and views, each change shows on the
 * next tick, and hold freezes the display by skipping that whole step.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class AngleAxisMiniCubeActivity extends AppCompatActivity {
    /**
     * Set each tick to the negative of the raw X angle, in whole degrees.
     */
    ImageView mini_cube_icon;
    /**
     * Shows one of twelve cube images, chosen from the raw X band and the sign of the working Y
     * value.
     */
    ImageView mini_cube_icon_y;

    /**
     * The four readouts the tick writes to; they point at whichever set of text views the current
     * enlarge state uses.
     */
    TextView x_display;
    TextView y_display;
    TextView alt_x_display;
    TextView alt_y_display;

    /**
     * Reference angles captured by btn_alt and subtracted from every later reading while
     * meter_alt_on is set; they are kept in degrees and converted only for display.
     */
    static float alt_x_value;
    static float alt_y_value;
    boolean anim_is_finish = true;
    /**
     * Picks which axis the beeper watches when the enlarged view is off; btn_toggle_x and
     * btn_toggle_y set it.
     */
    boolean current_selection_is_x = true;
    /**
     * Set once the disconnect dialog has been shown, so it does not pop up again on every 150 ms
     * tick; nothing in this class clears it.
     */
    boolean disconnect = false;

    /**
     * Static, so they survive into the next instance. btn_close and onBackPressed clear them (and
     * the reference angles) so the next visit starts with alt, hold and enlarge off.
     */
    static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;

    /**
     * Created in onResume, replaced on every beep and released in onPause; no tick may run after
     * that release.
     */
    MediaPlayer mp;
    /**
     * Counts ticks spent at a level point and gates how often a beep repeats; see the beeper
     * below.
     */
    int sound_counter=0;
    Vibrator vibrator;

    /**
     * Raw readings copied from MainMiniCubeActivity, in hundredths of a degree, so 4500 is 45°.
     */
    int x_value;
    int y_value;
    /**
     * The working angles in degrees after rounding, folding, clamping and reference subtraction;
     * btn_alt reads these to capture a reference.
     */
    float xValueDouble;
    float yValueDouble;

    String xValueString;
    String yValueString;


    /**
     * Rotation applied to mini_cube_icon; its assignment truncates to whole degrees.
     */
    float this_display_value_x;

    static final int routine_PERIOD=150; // call the routine every 150ms
    /**
     * Static and recreated in onCreate; the same runnable r is posted and removed through it.
     */
    static Handler mHandler_routine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_angle_axis_minicube);
        mini_cube_icon=findViewById(R.id.mini_cube_icon);
        mini_cube_icon_y=findViewById(R.id.mini_cube_icon_y);

        // Created on the main thread, so the runnable and all its view updates run on that thread
        // too.
        mHandler_routine = new Handler();

    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Starts the polling loop, again after each pause. The runnable re-posts itself at its end,
        // so one post keeps it running.
        mHandler_routine.post(r);

        // The post above only runs after onResume has returned, so the player and vibrator set up
        // here already exist by the first tick.
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        mp = MediaPlayer.create(this, R.raw.beep3x);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback before the release means no tick touches the released player;
        // onResume creates a new one.
        mHandler_routine.removeCallbacks(r);
        mp.release();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores MainMiniCubeActivity's shared Ble_Mode to its read_value when this screen is
        // destroyed.
        MainMiniCubeActivity.Ble_Mode=MainMiniCubeActivity.read_value;
    }
    /**
     * Syncs only the alt and enlarge icons with their flags; btn_hold sets its own icon, and the
     * unit change shows through the readout text.
     */
    private void update_UI(){
        ImageView image_alt_zero= findViewById(R.id.imageView_icon_alt_zero);
        ImageView image_enlarge= findViewById(R.id.imageView_icon_enlarge);
        if (meter_alt_on){
            image_alt_zero.setImageResource(R.mipmap.bubble_alt_red);
        }
        else{
            image_alt_zero.setImageResource(R.mipmap.bubble_alt);
        }
        if (meter_enlarge_on){
            image_enlarge.setImageResource(R.mipmap.bubble_enlarge_red);
        }
        else{
            image_enlarge.setImageResource(R.mipmap.bubble_enlarge);
        }

    }
    /**
     * The polling tick. It re-posts itself at its end even while hold is on, so hold only freezes
     * what is shown; the readings and the disconnect check keep running.
     */
    final Runnable r = new Runnable() {
        @Override
        public void run() {
            System.out.println("Hello checking runnable!angle");
            // Shows the dialog only the first time this instance sees the disconnected state,
            // because disconnect stays set afterwards.
            if((BluetoothLeServiceMinicube.mConnectionState== BluetoothProfile.STATE_DISCONNECTED)&&(!disconnect)){
                new SweetAlertDialog(AngleAxisMiniCubeActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Disconnected...")
                        .setContentText("Please reconnect!")
                        .show();
                disconnect=true;
            }

            double xValueDouble_raw;
            double yValueDouble_raw;

            // Both shared readings are copied once, so this tick's text, icons and beeper all work
            // from the same sample.
            x_value=MainMiniCubeActivity.x_value;
            y_value=MainMiniCubeActivity.y_value;

            // Scales hundredths to degrees, e.g. 1234 gives 12.34.
            xValueDouble_raw = x_value*0.01 ;
            yValueDouble_raw = y_value*0.01 ;

            // Formatting with the shared pattern and parsing back rounds each angle to the
            // precision the screen shows, so the exact comparisons with 0 and 90 in the beeper
            // match whenever the displayed value does.
            xValueString = String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,xValueDouble_raw);
            yValueString = String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,yValueDouble_raw);



            xValueDouble=Float.parseFloat(xValueString);
            yValueDouble=Float.parseFloat(yValueString);

            // Values in (90, 180] drop by 180 and values in [-180, -90) rise by 180, e.g. 120
            // gives -60 and -120 gives 60; values within ±90 pass through, and anything beyond
            // ±180 is left as is.
            if ((xValueDouble >90)&&(xValueDouble <=180)){
                xValueDouble =xValueDouble -180;
            }
            else if((xValueDouble >=0)&&(xValueDouble <=90)){
                xValueDouble =xValueDouble ;
            }
            else if((xValueDouble <0)&&(xValueDouble >=-90)){
                xValueDouble =xValueDouble ;
            }
            else if((xValueDouble <90)&&(xValueDouble >=-180)){
                xValueDouble =xValueDouble +180;
            }

            // Clamps Y to ±5, e.g. 7.3 becomes 5. With alt off, a clamped value of exactly ±5 then
            // fails the strict (-5, 5) checks below, which is how an out-of-range Y reaches the
            // over-range or dashed text.
            if (yValueDouble >5){
                yValueDouble =5;
            }
            else if (yValueDouble <-5){
                yValueDouble =-5;
            }



            // Re-bound every tick, so btn_enlarge only has to flip the flag and the layout.
            if (meter_enlarge_on){
                x_display=findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display=findViewById(R.id.textView_anglemeter_y_enlarge);
                alt_x_display=findViewById(R.id.textView_anglemeter_alt_x_enlarge);
                alt_y_display=findViewById(R.id.textView_anglemeter_alt_y_enlarge);
            }
            else {
                x_display=findViewById(R.id.textView_anglemeter_x);
                y_display=findViewById(R.id.textView_anglemeter_y);
                alt_x_display=findViewById(R.id.textView_anglemeter_alt_x);
                alt_y_display=findViewById(R.id.textView_anglemeter_alt_y);
            }

            if (meter_alt_on){
                alt_x_display.setVisibility(View.VISIBLE);
                alt_y_display.setVisibility(View.VISIBLE);
                // Readings become relative to the captured reference, e.g. a reading of 3.50
                // against a reference of 1.25 shows 2.25.
                xValueDouble =xValueDouble -alt_x_value;
                yValueDouble =yValueDouble -alt_y_value;
            }
            else if (!meter_alt_on){
                alt_x_display.setVisibility(View.INVISIBLE);
                alt_y_display.setVisibility(View.INVISIBLE);
                xValueDouble =xValueDouble ;
                yValueDouble =yValueDouble ;
            }

            // With hold on, this whole block is skipped, so the text and icons keep their last
            // values and no new beep starts.
            if (!meter_hold_on) {
                // btn_unit keeps exactly one of the three unit flags set; if none were set, no
                // readout text would change.
                if (MainMiniCubeActivity.unit_degree) {
                    if (!meter_enlarge_on){
                        x_display.setText("X: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,xValueDouble)+"\u00B0");
                        // Y is shown only when both the current Y and the reference Y are strictly
                        // inside ±5. Otherwise the over-range text appears when X is within ±5 or
                        // beyond ±85, and only dashes at other X angles, e.g. Y clamped to 5 with
                        // X at 30 gives "Y: ------".
                        if(yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1,yValueDouble)+"\u00B0");
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }
                    } else {
                        // The enlarged layout shows bare numbers, and the unit goes once into
                        // textView_unit instead.
                        x_display.setText("X: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1, xValueDouble));
                        if(yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,yValueDouble));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }
                        ((TextView)findViewById(R.id.textView_unit)).setText(getString(R.string.unit)+ " °");
                    }


                    // The reference readout follows the same rule but tests only the reference Y
                    // against ±5; the fallback text still depends on the current X.
                    if (meter_alt_on){
                        if (meter_enlarge_on){
                            alt_x_display.setText("Ref. X: "+String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1,alt_x_value));
                            if(alt_y_value >-5 && alt_y_value <5) {
                                alt_y_display.setText("Ref. Y: "+String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1,alt_y_value));
                            } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                                alt_y_display.setText(R.string.y_over_range);
                            } else {
                                alt_y_display.setText("Y: ------");
                            }
                        } else {
                            alt_x_display.setText("Ref. X: "+String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1,alt_x_value)+"\u00B0");
                            if (alt_y_value >-5 && alt_y_value <5){
                                alt_y_display.setText("Ref. Y: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,alt_y_value)+"\u00B0");
                            }
                            else if ((xValueDouble >=-5 && xValueDouble <=5)||xValueDouble >=85 || xValueDouble <=-85){
                                alt_y_display.setText(R.string.y_over_range);
                            }
                            else {
                                alt_y_display.setText("Y: ------");
                            }
                        }
                    }
                } else if (MainMiniCubeActivity.unit_mm) {
                    if (!meter_enlarge_on) {
                        // Only the printed value is converted, here to rise per metre through
                        // conversion_mm_m, so every range test in this branch still works in
                        // degrees.
                        x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble)) + "mm/M");
                        if (yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble)) + "mm/M");
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }

                    } else {
                        ((TextView)findViewById(R.id.textView_unit)).setText(getString(R.string.unit)+ " mm/M");
                        x_display.setText("X: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_3,conversion_mm_m(xValueDouble)));
                        if(yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_3,conversion_mm_m(yValueDouble)));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }

                    }

                    // References stay stored in degrees, so switching units re-renders them
                    // without changing the captured values.
                    if (meter_alt_on) {
                        if (meter_enlarge_on){
                            alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_x_value)));
                            if (alt_y_value >-5 && alt_y_value <5){
                                alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_y_value)));
                            }
                            else if ((xValueDouble >=-5 && xValueDouble <=5)||xValueDouble >=85 || xValueDouble <=-85){
                                alt_y_display.setText(R.string.y_over_range);
                            }
                            else {
                                alt_y_display.setText("Y: ------");
                            }
                        } else{
                            alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_x_value))+"mm/M");
                            if (alt_y_value >-5 && alt_y_value <5){
                                alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_y_value))+"mm/M");
                            }
                            else if ((xValueDouble >=-5 && xValueDouble <=5)||xValueDouble >=85 || xValueDouble <=-85){
                                alt_y_display.setText(R.string.y_over_range);
                            }
                            else {
                                alt_y_display.setText("Y: ------");
                            }
                        }

                    }
                } else if (MainMiniCubeActivity.unit_inch) {
                    if (!meter_enlarge_on) {
                        // In/ft goes through conversion_in_ft, e.g. 1° prints as about 0.21.
                        x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble)) + "In/ft");
                        if (yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble)) + "In/ft");
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }
                    } else {
                        ((TextView)findViewById(R.id.textView_unit)).setText(getString(R.string.unit)+ " In/ft");
                        x_display.setText("X: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,conversion_in_ft(xValueDouble)));
                        if(yValueDouble >-5 && yValueDouble <5
                                && alt_y_value >-5 && alt_y_value <5) {
                            y_display.setText("Y: "+ String.format(Locale.ENGLISH,MainMiniCubeActivity.decimal_type_1,conversion_in_ft(yValueDouble)));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            y_display.setText(R.string.y_over_range);
                        } else {
                            y_display.setText("Y: ------");
                        }
                    }

                    if (meter_alt_on) {
                        if (meter_enlarge_on){
                            alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_x_value)));
                            if (alt_y_value >-5 && alt_y_value <5){
                                alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_y_value)));
                            }
                            else if ((xValueDouble >=-5 && xValueDouble <=5)||xValueDouble >=85 || xValueDouble <=-85){
                                alt_y_display.setText(R.string.y_over_range);
                            }
                            else {
                                alt_y_display.setText("Y: ------");
                            }
                        } else{
                            alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_x_value))+ "In/ft");
                            if (alt_y_value >-5 && alt_y_value <5){
                                alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_y_value)) + "In/ft");
                            }
                            else if ((xValueDouble >=-5 && xValueDouble <=5)||xValueDouble >=85 || xValueDouble <=-85){
                                alt_y_display.setText(R.string.y_over_range);
                            }
                            else {
                                alt_y_display.setText("Y: ------");
                            }
                        }

                    }
                }

                //rotate y cube icon

                if (yValueDouble >0){
                    // The bands use the raw, unfolded X in hundredths: (-4500, 4500] picks the up
                    // image, (4500, 13500] right, (-13500, -4500] left, and anything else, e.g.
                    // 15000 or -14000, down. The enclosing test on Y's sign picks the _up, _down
                    // or plain variant of each.
                    if (x_value >-4500 && x_value <=4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_up_up);
                    }
                    else if (x_value >4500 && x_value <=13500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_right_up);
                    }
                    else if (x_value >-13500 && x_value <=-4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_left_up);
                    }
                    else
                    {
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_down_up);
                    }

                }
                else if (yValueDouble <0){
                    if (x_value >-4500 && x_value <=4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_up_down);
                    }
                    else if (x_value >4500 && x_value <=13500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_right_down);
                    }
                    else if (x_value >-13500 && x_value <=-4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_left_down);
                    }
                    else{
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_down_down);
                    }
                }
                else if (yValueDouble ==0){
                    if (x_value >-4500 && x_value <=4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_y);
                    }
                    else if (x_value >4500 && x_value <=13500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_right);
                    }
                    else if (x_value >-13500 && x_value <=-4500){
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_left);
                    }
                    else
                    {
                        mini_cube_icon_y.setImageResource(R.mipmap.mini_cube_down);
                    }
                }

                //rotate x cube icon

                this_display_value_x=-x_value/100;
                // -x_value/100 is integer division done before the float store, so the angle
                // truncates toward zero, e.g. 1234 gives -12 and -1299 gives 12.
                mini_cube_icon.setRotation(this_display_value_x);
                System.out.println("HEY x value "+xValueDouble +"y value "+yValueDouble);



                //Beeper
                if (!meter_enlarge_on){
                    // Outside the enlarged view only the selected axis is watched: X at 0, ±90 or
                    // ±180, or Y at 0. Starting from 0, the counter reaches 11 after eleven
                    // matching ticks and the twelfth beeps, about 1.8 s at 150 ms, then it
                    // restarts. Leaving the level point does not clear it, so a count built up
                    // earlier carries over.
                    if(current_selection_is_x&&(xValueDouble ==0||xValueDouble ==90||xValueDouble ==-90||xValueDouble ==180||xValueDouble ==-180)) {
                        if (sound_counter>10){//delay time = t *0.15s

                            sound_counter=0;
                            // A new player is created for each beep, so the isPlaying check below
                            // only sees the most recent one. The previous one is released first.
                            mp.release();
                            mp = MediaPlayer.create(AngleAxisMiniCubeActivity.this, R.raw.beep3x);
                            mp.start();
                            vibrator.vibrate(500);//0.5s
                        }
                        else sound_counter++;
                    }
                    else if (!current_selection_is_x&&yValueDouble ==0) {

                        if (sound_counter>10){//delay time = t *0.15s

                            sound_counter=0;
                            mp.release();
                            mp = MediaPlayer.create(AngleAxisMiniCubeActivity.this, R.raw.beep3x);
                            mp.start();
                            vibrator.vibrate(500);//0.5s
                        }
                        else sound_counter++;
                    }
                    else{
                        // Away from a level point, any beep still playing and any vibration is cut
                        // short.
                        if(mp.isPlaying()) {
                            mp.stop();

                        }
                        if (vibrator.hasVibrator()){
                            vibrator.cancel();
                        }
                    }
                }
                else{
                    // In the enlarged view both axes must be level together, with X at one of the
                    // listed angles and Y at 0; anything else silences the player and the
                    // vibrator.
                    if(!(xValueDouble ==0||xValueDouble ==90||xValueDouble ==-90||xValueDouble ==180||xValueDouble ==-180 )|| yValueDouble !=0 ) {
                        if(mp.isPlaying()) {
                            mp.stop();

                        }
                        if (vibrator.hasVibrator()){
                            vibrator.cancel();
                        }
                    }
                    else{
                        if (sound_counter>10){//delay time = t *0.15s

                            sound_counter=0;
                            mp.release();
                            mp = MediaPlayer.create(AngleAxisMiniCubeActivity.this, R.raw.beep3x);
                            mp.start();
                            vibrator.vibrate(500);//0.5s
                        }
                        else sound_counter++;
                    }
                }
            }
            // Re-posting here keeps the 150 ms loop alive; removeCallbacks in onPause is what
            // stops it.
            mHandler_routine.postDelayed(this,routine_PERIOD);
        }
    };

    /**
     * Switches the beeper to Y and swaps the X and Y layouts; the readout text is not affected.
     */
    public void btn_toggle_y (View v){
        anim_is_finish = true;
        current_selection_is_x = false;
        findViewById(R.id.LinearLayout_x).setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_y).setVisibility(View.VISIBLE);
    }
    public void btn_toggle_x (View v){
        anim_is_finish = true;
        current_selection_is_x = true;
        findViewById(R.id.LinearLayout_x).setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayout_y).setVisibility(View.GONE);

    }

    /**
     * Rise in millimetres per metre for an angle in degrees, 1000·tan(θ), e.g. 1° gives about
     * 17.46 and 45° gives 1000.
     */
    private float conversion_mm_m(float degree_value){
        return (float)(1000*Math.tan(degree_value*Math.PI/180));
    }
    /**
     * Rise in inches per foot, 12·tan(θ), e.g. 1° gives about 0.209 and 45° gives 12.
     */
    private float conversion_in_ft(float degree_value){
        return (float)(12*Math.tan(degree_value*Math.PI/180));
    }

    /**
     * Close is ignored while the enlarged view is up; otherwise the static modes and references
     * are reset before finishing, so the next visit starts with every mode off and zero
     * references.
     */
    public void btn_close(View v){
        if (!meter_enlarge_on){
            meter_alt_on =false;
            meter_hold_on=false;
            meter_enlarge_on=false;
            alt_x_value=0;
            alt_y_value=0;
            finish();
        }

    }

    /**
     * Saves a JPEG of the whole window to the root of external storage, named from the current
     * time.
     */
    public void btn_screenshot(View v){
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January gives 0. HOUR_OF_DAY is on a 24-hour clock, and
        // the seconds keep two shots in the same minute apart.
        String dateTime = String.valueOf(now.get(Calendar.YEAR)) + "_" + String.valueOf(now.get(Calendar.MONTH)) + "_" + String.valueOf(now.get(Calendar.DATE)) + "_" + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + "_" + String.valueOf(now.get(Calendar.MINUTE)) + "_" + String.valueOf(now.get(Calendar.SECOND));
        System.out.println("current time : " + dateTime);

        try {
            // image naming and path
            String mPath = Environment.getExternalStorageDirectory().toString() + "/level_sync_" + dateTime + ".jpg";

            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            // The bitmap is taken from the drawing cache while it is enabled, and the cache is
            // switched off again right after.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);
            // try-with-resources closes the stream even when compress or flush throws; quality 100
            // is the highest JPEG setting.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }

            Toast.makeText(this, getString(R.string.save_picture),Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            // Any failure only prints the stack trace, and the toast is skipped because it sits
            // inside the try.
            e.printStackTrace();
        }
    }

    /**
     * Turning alt on captures the current working angles as the reference; since alt is still off
     * at that moment, these are the plain folded and clamped readings. Turning it off zeroes the
     * reference.
     */
    public void btn_alt(View v){

        if (!meter_alt_on){
            meter_alt_on =true;
            alt_x_value=xValueDouble;
            alt_y_value=yValueDouble;
        }
        else{
            meter_alt_on =false;
            alt_x_value=0;
            alt_y_value=0;
        }
        update_UI();

    }
    /**
     * Cycles degree, then mm/M, then In/ft, then back to degree through MainMiniCubeActivity's
     * static flags, so the choice outlives this activity; the new unit appears on the next tick.
     */
    public void btn_unit(View v){
        if (MainMiniCubeActivity.unit_degree){
            MainMiniCubeActivity.unit_degree =false;
            MainMiniCubeActivity.unit_mm =true;
            MainMiniCubeActivity.unit_inch =false;
        }
        else if (MainMiniCubeActivity.unit_mm){
            MainMiniCubeActivity.unit_degree =false;
            MainMiniCubeActivity.unit_mm =false;
            MainMiniCubeActivity.unit_inch =true;
        }
        else if (MainMiniCubeActivity.unit_inch){
            MainMiniCubeActivity.unit_degree =true;
            MainMiniCubeActivity.unit_mm =false;
            MainMiniCubeActivity.unit_inch =false;
        }
        update_UI();
    }
    /**
     * Shows or hides the enlarged overlay. The tick picks the matching text views from the flag,
     * and the beeper then requires both axes to be level.
     */
    public void btn_enlarge(View v){
        if (!meter_enlarge_on){
            meter_enlarge_on =true;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.VISIBLE);


        }
        else{
            meter_enlarge_on =false;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.GONE);

        }
        update_UI();
    }
    /**
     * Hold freezes the readout and marks the alt, unit and enlarge icons not clickable while it is
     * on; a second press undoes both.
     */
    public void btn_hold(View v){
        ImageView img_hold=findViewById(R.id.image_hold);
        ImageView image_alt_zero= findViewById(R.id.imageView_icon_alt_zero);
        ImageView image_unit= findViewById(R.id.imageView_icon_unit);
        ImageView image_enlarge= findViewById(R.id.imageView_icon_enlarge);
        ImageView image_hold= findViewById(R.id.imageView_icon_hold);
        if (!meter_hold_on) {
            meter_hold_on =true;
            img_hold.setVisibility(View.VISIBLE);
            image_hold.setImageResource(R.mipmap.bubble_hold_red);
            image_alt_zero.setClickable(false);
            image_unit.setClickable(false);
            image_enlarge.setClickable(false);
        }
        else{
            meter_hold_on =false;
            img_hold.setVisibility(View.INVISIBLE);
            image_hold.setImageResource(R.mipmap.bubble_hold);
            image_alt_zero.setClickable(true);
            image_unit.setClickable(true);
            image_enlarge.setClickable(true);
        }

    }

    /**
     * Back resets the same static state as btn_close, but it also works while the enlarged view is
     * up.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        meter_alt_on =false;
        meter_hold_on=false;
        meter_enlarge_on=false;
        alt_x_value=0;
        alt_y_value=0;
    }
}
