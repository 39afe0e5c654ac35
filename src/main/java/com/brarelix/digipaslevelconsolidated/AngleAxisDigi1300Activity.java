/*
 * Drives a two-axis bubble-level screen from readings kept in static fields of
 * MainDigi1300Activity. onResume posts routine_runnable on a static Handler, and each pass
 * re-posts itself about every 300 ms until onPause removes it. Each pass does the following: it
 * blinks the sync icon by Bluetooth state, scales each shown axis, subtracts the alt or abs
 * reference unless hold is on, and zeroes a small dead zone. It then prints the value in degrees,
 * mm/M or In/ft, and in normal mode slides a bubble image, tints the background and beeps at
 * level. The button handlers flip static mode flags and panel visibility that the next pass and
 * update_UI read, and onCreate binds the views and chains five spotlight tutorial steps.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * The mode flags, the alt reference, the handler, the blink guards and the bubble pixel offsets
 * are static, so they outlast one instance of this screen; the widgets, the counter, the selected
 * axis and anim_is_finish belong to the instance.
 */
public class AngleAxisDigi1300Activity extends AppCompatActivity {

    /*
     * Widget
     */

    TextView x_display;
    /**
     * onCreate points both text fields at the normal views; every tick re-points them to the
     * enlarged pair while meter_enlarge_on is set, so one block of formatting code serves both
     * layouts.
     */
    TextView y_display;

    /**
     * Counts ticks at which a shown axis reads exactly zero in normal mode; one counter serves
     * both axes and is reset only when a beep fires, so level ticks add up across separate moments
     * at zero.
     */
    int sound_counter = 0;

    /**
     * The bubbles are moved only by TranslateAnimation, and fillAfter keeps each one at its last
     * target between animations.
     */
    ImageView x_bubble;
    ImageView y_bubble;
    ImageView sync_icon;

    /**
     * Swapped each tick between the level picture and the left/right (X) or down/up (Y) picture,
     * chosen by the sign of the reading after offsets and dead zone.
     */
    ImageView x_device;
    ImageView y_device;

    /**
     * One static handler serves every instance; routine_runnable re-posts itself through it, and
     * onPause removes only this instance's runnable.
     */
    static Handler mHandler_routine = new Handler();


    /*
     * Global Variable
     */

    static boolean meter_abs_on = false;
    /**
     * onCreate clears enlarge and hold, but abs and alt, together with altvalue_x/y, carry over
     * into the next instance of this screen.
     */
    static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;

    /**
     * When set, the tick formats both axes into the enlarged views, writes the unit once into
     * textView_unit instead of a suffix, and skips the bubble, background and beep.
     */
    static boolean meter_enlarge_on = false;

    /**
     * Picks which axis panel shows in normal mode; the tick processes only that axis unless
     * enlarge is on.
     */
    boolean current_selection_is_x = true;

    /**
     * A single fade from fully opaque to clear, shared by the red and green blinks;
     * sync_icon_alpha only changes its duration and repeat settings before restarting it.
     */
    AlphaAnimation transparency = new AlphaAnimation(1, 0);
    /**
     * Static guards that keep sync_icon_alpha from restarting the blink on every tick; onResume
     * clears them, and starting one colour clears the other's.
     */
    static boolean anim_is_running;
    static boolean anim_is_running_disconnect;

    /**
     * The last tick's readings, after offsets, the dead zone and any bubble clamp were applied.
     */
    float display_value_x;
    float display_value_y;

    /**
     * Reference captured by btn_alt in the scaled reading unit; the loop subtracts it from live
     * readings while alt is on, and update_UI shows it as Ref. X/Y in the chosen unit.
     */
    static float altvalue_x = 0;
    static float altvalue_y = 0;

    /**
     * Pixel offsets for the bubble TranslateAnimation; one pair is shared by the X and Y bubbles,
     * and last_position_hor holds the target of the most recently started move.
     */
    static float destination_position_hor = 0;
    static float last_position_hor = 0;

    /**
     * Lets one bubble move run at a time: it goes false when a move starts and true in its
     * onAnimationEnd or on an axis toggle, so ticks that arrive during a move leave the bubble
     * alone.
     */
    boolean anim_is_finish = true;

    /*
     * Routine
     */

    static final int routine_PERIOD = 300;
    /**
     * One pass of the display loop; it touches views, so the handler has to deliver it on the UI
     * thread, and its last step re-posts it.
     */
    final Runnable routine_runnable = new Runnable() {
        @Override
        public void run() {

            // Runs first and outside the hold check, so the connection icon keeps up even while
            // hold freezes the readings.
            sync_icon_alpha();

            // Chosen every tick because enlarge can be toggled between ticks and the enlarged and
            // normal readouts are separate widgets.
            if (meter_enlarge_on) {
                x_display = findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = findViewById(R.id.textView_anglemeter_y_enlarge);
            } else {
                x_display = findViewById(R.id.textView_anglemeter_x);
                y_display = findViewById(R.id.textView_anglemeter_y);
            }

            //value display
            display_value_x = (float) MainDigi1300Activity.x_value / 1000000.0f;
            // Readings arrive as integers scaled by one million; for example 1250000 becomes 1.25
            // and -300000 becomes -0.3.
            display_value_y = (float) MainDigi1300Activity.y_value / 1000000.0f;

            //------------------------X----------------------------

            //Display data
            if (current_selection_is_x || meter_enlarge_on) {

                // A raw reading beyond ±max_spec skips offsets and formatting; the text shows
                // over_range and the bubble is pinned at its edge. The check uses the scaled value
                // before any alt or abs offset.
                if (display_value_x >= -MainDigi1300Activity.max_spec && display_value_x <= MainDigi1300Activity.max_spec) {

                    // While hold is on, the text keeps whatever the last live tick wrote and only
                    // the hold marker is shown.
                    if (meter_hold_on == false) {

                        findViewById(R.id.image_hold).setVisibility(View.INVISIBLE);

                        // Alt takes precedence over abs: with both on only altvalue_x is
                        // subtracted. Example: a raw 1.25 with an alt reference of 1.20 prints
                        // 0.05.
                        if (meter_abs_on == false && meter_alt_on == true)
                            display_value_x = (display_value_x - altvalue_x);
                        else if (meter_abs_on == true && meter_alt_on == false)
                            display_value_x = (display_value_x - MainDigi1300Activity.abs_offset_dual_x);
                        else if (meter_abs_on == true && meter_alt_on == true)
                            display_value_x = (display_value_x - altvalue_x);
                        else if (meter_abs_on == false && meter_alt_on == false)
                            display_value_x = display_value_x;


                        // Models 2 and 3 get a dead zone ten times narrower; within it small
                        // readings become exactly zero, which the level feedback below needs.
                        if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3)
                        {

                            // For models 2 or 3, 0.0005 becomes 0 but 0.001 stays; for the other
                            // models 0.005 becomes 0 and 0.010 stays.
                            if (display_value_x < 0.0009 && display_value_x > -0.0009)
                                display_value_x = 0;
                        } else {

                            if (display_value_x < 0.009 && display_value_x > -0.009)
                                display_value_x = 0;

                        }
                        //*******************Check bubble level (degree)
                        if (MainDigi1300Activity.unit_degree) {

                            // Normal mode appends the unit to each value; enlarge mode puts the
                            // unit once into textView_unit and leaves the value bare.
                            if (!meter_enlarge_on) {

                                // Set each tick in normal mode only; the enlarge branches never
                                // call setTextSize.
                                x_display.setTextSize(30);

                                // decimal_type_1 is a format pattern held by MainDigi1300Activity;
                                // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                                // device locale.
                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x) + "\u00B0");
                            } else {

                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " \u00B0");

                                // textView_unit is rewritten every tick from the current unit
                                // flag, so a press of btn_unit shows there within one tick.
                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_x));

                            }

                        }

                        //********************Check bubble level (mm)
                        else if (MainDigi1300Activity.unit_mm) {
                            if (!meter_enlarge_on) {

                                x_display.setTextSize(30);

                                // conversion_mm_m turns degrees into millimetres per metre; for
                                // example 0.5 gives about 8.727 before formatting.
                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M");
                            } else {
                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " mm/M");

                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)));

                            }
                        }

                        //*******************Check bubble level (Inch)

                        else if (MainDigi1300Activity.unit_inch) {
                            if (!meter_enlarge_on) {

                                x_display.setTextSize(30);

                                // Inches per foot use decimal_type_2, a pattern separate from the
                                // degree and mm one; 0.5 gives about 0.105 before formatting.
                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft");
                            } else {
                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " In/ft");

                                x_display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)));

                            }
                        }


                        // The device picture, background colour, beep and bubble belong to the
                        // normal layout; enlarge mode stops after the text.
                        if (!meter_enlarge_on)
                        {

                            // An exception anywhere in this block ends this axis's drawing for the
                            // tick, but the Y pass, update_UI and the re-post still run, so the
                            // loop keeps going.
                            try {

                                // An exact zero can be reached because the dead zone above forces
                                // small readings to 0.
                                if (display_value_x == 0) {

                                    x_device.setImageResource(R.mipmap.x);

                                    // At one tick about every 300 ms, a beep needs 22 level ticks
                                    // after a reset, about 6.6 seconds: the counter climbs from 0
                                    // to 21, and the next level tick fires.
                                    if (sound_counter > 20) {

                                        sound_counter = 0;

                                        // A new player is created for each beep and released by
                                        // its completion listener once the sound has played.
                                        final MediaPlayer mp = MediaPlayer.create(AngleAxisDigi1300Activity.this, R.raw.beep3x);
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                            }
                                        });
                                        mp.start();

                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        v.vibrate(500);

                                    } else
                                        sound_counter++;

                                    // Green marks level; the left and right branches set white
                                    // again, so the colour follows the latest shown reading.
                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(AngleAxisDigi1300Activity.this.getResources().getColor(R.color.green));

                                } else if (display_value_x < 0) {

                                    // The sign is taken after offsets and dead zone, so on a model
                                    // other than 2 or 3 a value such as -0.004 already counts as
                                    // level and never reaches here.
                                    x_device.setImageResource(R.mipmap.x_left);
                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(getResources().getColor(R.color.white));
                                } else if (display_value_x > 0) {

                                    x_device.setImageResource(R.mipmap.x_right);
                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(getResources().getColor(R.color.white));
                                }


                                // A new move starts only after the previous one ends; the next
                                // free tick then aims at the reading of that moment.
                                if(anim_is_finish) {

                                    anim_is_finish = false;

                                    x_bubble.setVisibility(View.VISIBLE);

                                    if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3) {

                                        // The clamp applies to the bubble only and comes after the
                                        // text was written, so the text still shows the real
                                        // value. Example: 3.4 within max_spec moves the bubble to
                                        // +2 while the text reads 3.4.
                                        if(Math.abs(display_value_x)>2&&Math.abs(display_value_x)<MainDigi1300Activity.max_spec)
                                        {
                                            if(display_value_x>0)
                                               display_value_x=2;
                                            else
                                                display_value_x=-2;
                                        }

                                        // Example: at density 3.0 different_screen_1500 gives 136
                                        // × 3 / 2 = 204 px per unit, so +2 lands 408 px to the
                                        // right.
                                        destination_position_hor = different_screen_1500(display_value_x);

                                    }
                                    else {

                                        // Other models allow up to ±5 on the bubble; for example,
                                        // -7 within max_spec moves it to -5.
                                        if(Math.abs(display_value_x)>5&&Math.abs(display_value_x)<MainDigi1300Activity.max_spec)
                                        {
                                            if(display_value_x>0)
                                               display_value_x=5;
                                            else
                                                display_value_x=-5;
                                        }

                                        // Example: at density 2.0 different_screen_1300 gives 46.8
                                        // px per unit, so +5 lands 234 px to the right.
                                        destination_position_hor = different_screen_1300(display_value_x);

                                    }

                                    // Starts from the last target rather than the view's live
                                    // position, so consecutive moves join without a jump.
                                    Animation anim = new TranslateAnimation(last_position_hor, destination_position_hor, x_bubble.getTop(), x_bubble.getTop());

                                    // 800 ms is longer than the 300 ms tick, so the ticks that
                                    // fall inside the move skip it, usually two.
                                    anim.setDuration(800);
                                    // fillAfter with fillEnabled keeps the bubble at the end
                                    // position instead of snapping back to its layout place.
                                    anim.setFillAfter(true);
                                    anim.setFillEnabled(true);
                                    anim.setInterpolator(new AccelerateDecelerateInterpolator());

                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Reopens the gate for the next tick; btn_toggle_x and
                                            // btn_toggle_y also reopen it.
                                            anim_is_finish = true;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    x_bubble.startAnimation(anim);

                                    // Recorded as soon as the move starts, because that target is
                                    // where the next move begins.
                                    last_position_hor = destination_position_hor;
                                }



                            }
                            catch (Exception e)
                            {

                            }

                        }

                    } else {

                        // Only the marker changes; the text and the bubble keep their last state.
                        findViewById(R.id.image_hold).setVisibility(View.VISIBLE);

                    }

                } else {

                    x_display.setText(getString(R.string.over_range));

                    // The pinned move waits on the same gate, so an over-range reading does not
                    // interrupt a running move.
                    if(anim_is_finish)
                    {
                        anim_is_finish=false;

                        x_bubble.setVisibility(View.VISIBLE);

                        if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3)
                        {

                            // Pinned to the edge on the reading's side; for example, -12 goes to
                            // -2.
                            if(display_value_x>0)
                                display_value_x=2;
                            else
                                display_value_x=-2;

                            destination_position_hor = different_screen_1500(display_value_x);

                        }
                        else {

                            if(display_value_x>0)
                                display_value_x=5;
                            else
                                display_value_x=-5;

                            destination_position_hor = different_screen_1300(display_value_x);
                        }


                        Animation anim = new TranslateAnimation(last_position_hor, destination_position_hor, x_bubble.getTop(), x_bubble.getTop());

                        // 200 ms, so the pinned bubble reaches the edge faster than a normal 800
                        // ms move.
                        anim.setDuration(200);
                        anim.setFillAfter(true);
                        anim.setFillEnabled(true);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                anim_is_finish = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        x_bubble.startAnimation(anim);

                        last_position_hor = destination_position_hor;

                    }

                }
            }

            //---------------------------Y---------------------------------------

            //Display data
            if (!current_selection_is_x || meter_enlarge_on) {



                // Y repeats the X steps with its own alt reference and abs_offset_dual_y and the
                // down/up pictures, and shares the counter, gate and pixel offsets with X.
                if (display_value_y >= -MainDigi1300Activity.max_spec && display_value_y <= MainDigi1300Activity.max_spec) {

                    if (meter_hold_on == false) {

                        findViewById(R.id.image_hold).setVisibility(View.INVISIBLE);

                        if (meter_abs_on == false && meter_alt_on == true)
                            display_value_y = (display_value_y - altvalue_y);
                        else if (meter_abs_on == true && meter_alt_on == false)
                            display_value_y = (display_value_y - MainDigi1300Activity.abs_offset_dual_y);
                        else if (meter_abs_on == true && meter_alt_on == true)
                            display_value_y = (display_value_y - altvalue_y);
                        else if (meter_abs_on == false && meter_alt_on == false)
                            display_value_y = display_value_y;

                        if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3) {
                            if (display_value_y < 0.0009 && display_value_y > -0.0009)
                                display_value_y = 0;

                        } else {

                            if (display_value_y < 0.009 && display_value_y > -0.009)
                                display_value_y = 0;


                        }
                        //*******************Check bubble level (degree)
                        if (MainDigi1300Activity.unit_degree) {

                            if (!meter_enlarge_on) {

                                y_display.setTextSize(30);

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y) + "\u00B0");
                            } else {
                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " \u00B0");

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, display_value_y));

                            }

                        }

                        //********************Check bubble level (mm)
                        else if (MainDigi1300Activity.unit_mm) {
                            if (!meter_enlarge_on) {

                                y_display.setTextSize(30);

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
                            } else {

                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " mm/M");

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)));

                            }
                        }

                        //*******************Check bubble level (Inch)

                        else if (MainDigi1300Activity.unit_inch) {
                            if (!meter_enlarge_on) {

                                y_display.setTextSize(30);

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
                            } else {

                                ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " In/ft");

                                y_display.setText("Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)));

                            }
                        }


                        if (!meter_enlarge_on)
                        {

                            try {

                                // Only one axis is shown in normal mode, so the shared
                                // sound_counter advances for whichever axis is on screen.
                                if (display_value_y == 0) {

                                    y_device.setImageResource(R.mipmap.y);

                                    if (sound_counter > 20) {

                                        sound_counter = 0;

                                        final MediaPlayer mp = MediaPlayer.create(AngleAxisDigi1300Activity.this, R.raw.beep3x);
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                            }
                                        });
                                        mp.start();

                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        v.vibrate(500);

                                    } else
                                        sound_counter++;

                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(AngleAxisDigi1300Activity.this.getResources().getColor(R.color.green));

                                } else if (display_value_y < 0) {

                                    y_device.setImageResource(R.mipmap.y_down);
                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(getResources().getColor(R.color.white));

                                } else if (display_value_y > 0) {

                                    y_device.setImageResource(R.mipmap.y_up);
                                    findViewById(R.id.LinearLayout_background).setBackgroundColor(getResources().getColor(R.color.white));

                                }


                                if(anim_is_finish) {

                                    anim_is_finish = false;

                                    y_bubble.setVisibility(View.VISIBLE);

                                    if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3) {

                                        // The same ±2 and ±5 bubble limits as on X, again applied
                                        // after the text was written.
                                        if(Math.abs(display_value_y)>2&&Math.abs(display_value_y)<MainDigi1300Activity.max_spec)
                                        {
                                            if(display_value_y>0)
                                               display_value_y=2;
                                            else
                                                display_value_y=-2;
                                        }

                                        destination_position_hor = different_screen_1500(display_value_y);

                                    }
                                    else {

                                        if(Math.abs(display_value_y)>5&&Math.abs(display_value_y)<MainDigi1300Activity.max_spec)
                                        {
                                            if(display_value_y>0)
                                                display_value_y=5;
                                            else
                                                display_value_y=-5;

                                        }

                                        destination_position_hor = different_screen_1300(display_value_y);

                                    }


                                    Animation anim = new TranslateAnimation(last_position_hor, destination_position_hor, y_bubble.getTop(), y_bubble.getTop());

                                    anim.setDuration(800);
                                    anim.setFillAfter(true);
                                    anim.setFillEnabled(true);
                                    anim.setInterpolator(new AccelerateDecelerateInterpolator());

                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            anim_is_finish = true;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    y_bubble.startAnimation(anim);

                                    last_position_hor = destination_position_hor;
                                }


                            }
                            catch (Exception e)
                            {

                            }


                        }

                    } else {

                        findViewById(R.id.image_hold).setVisibility(View.VISIBLE);
                    }

                } else {

                    y_display.setText(getString(R.string.over_range));

                    if(anim_is_finish)
                    {
                        anim_is_finish=false;

                        y_bubble.setVisibility(View.VISIBLE);

                        if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3)
                        {

                            if(display_value_y>0)
                                display_value_y=2;
                            else
                                display_value_y=-2;

                            destination_position_hor = different_screen_1500(display_value_y);

                        }
                        else {

                            if(display_value_y>0)
                               display_value_y=5;
                            else
                                display_value_y=-5;

                            destination_position_hor = different_screen_1300(display_value_y);
                        }


                        Animation anim = new TranslateAnimation(last_position_hor, destination_position_hor, y_bubble.getTop(), y_bubble.getTop());

                        anim.setDuration(200);
                        anim.setFillAfter(true);
                        anim.setFillEnabled(true);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                anim_is_finish = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        y_bubble.startAnimation(anim);

                        last_position_hor = destination_position_hor;

                    }

                }

            }

            // Runs after both axes so icons and reference labels match this tick's mode flags and
            // unit.
            update_UI();

            // The period is 300 ms plus the time this pass took, because the re-post is the last
            // step; onPause ends the chain by removing the pending post.
            mHandler_routine.postDelayed(this, routine_PERIOD);


        }


    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angle_axis_digi1300);

        // The fresh layout shows the normal, live mode; enlarge and hold left on by an earlier
        // visit (back always finishes) would send the readings to hidden views or freeze them.
        meter_enlarge_on = false;
        meter_hold_on = false;

        ///No Sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Bound here so the first pass posted by onResume finds them; the runnable re-points the
        // text views later, but the bubble and device fields keep these bindings.
        x_display = findViewById(R.id.textView_anglemeter_x);
        y_display = findViewById(R.id.textView_anglemeter_y);

        x_device = findViewById(R.id.imageView_x_device_display);
        y_device = findViewById(R.id.imageView_y_device_display);

        x_bubble = findViewById(R.id.imageView_x_bubble);
        y_bubble = findViewById(R.id.imageView_y_bubble);

        sync_icon = findViewById(R.id.imageView_sync);

        //tutorial
        new SpotlightView.Builder(this)
                .introAnimationDuration(400)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#ffffff"))
                .headingTvSize(32)
                .headingTvText(getString(R.string.abs))
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText(getString(R.string.abs_description))
                .maskColor(Color.parseColor("#dc000000"))
                .target(findViewById(R.id.imageView_icon_abs))
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#135fae"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId("6") //UNIQUE ID
                .setListener(new SpotlightListener() {
                    // Each tutorial step is built and shown from the previous step's click
                    // callback, so the spotlight walks abs, alt, unit, enlarge and hold in that
                    // order.
                    @Override
                    public void onUserClicked(String usage_id) {

                        new SpotlightView.Builder(AngleAxisDigi1300Activity.this)
                                .introAnimationDuration(400)
                                .enableRevealAnimation(true)
                                .performClick(true)
                                .fadeinTextDuration(400)
                                .headingTvColor(Color.parseColor("#ffffff"))
                                .headingTvSize(32)
                                .headingTvText(getString(R.string.alt_zero))
                                .subHeadingTvColor(Color.parseColor("#ffffff"))
                                .subHeadingTvSize(16)
                                .subHeadingTvText(getString(R.string.alt_description))
                                .maskColor(Color.parseColor("#dc000000"))
                                .target(findViewById(R.id.imageView_icon_alt_zero))
                                .lineAnimDuration(400)
                                .lineAndArcColor(Color.parseColor("#135fae"))
                                .dismissOnTouch(true)
                                .dismissOnBackPress(true)
                                .enableDismissAfterShown(true)
                                .usageId("7") //UNIQUE ID
                                .setListener(new SpotlightListener() {
                                    @Override
                                    public void onUserClicked(String usage_id) {

                                        new SpotlightView.Builder(AngleAxisDigi1300Activity.this)
                                                .introAnimationDuration(400)
                                                .enableRevealAnimation(true)
                                                .performClick(true)
                                                .fadeinTextDuration(400)
                                                .headingTvColor(Color.parseColor("#ffffff"))
                                                .headingTvSize(32)
                                                .headingTvText(getString(R.string.unit_change))
                                                .subHeadingTvColor(Color.parseColor("#ffffff"))
                                                .subHeadingTvSize(16)
                                                .subHeadingTvText(getString(R.string.unit_description))
                                                .maskColor(Color.parseColor("#dc000000"))
                                                .target(findViewById(R.id.imageView_icon_unit))
                                                .lineAnimDuration(400)
                                                .lineAndArcColor(Color.parseColor("#135fae"))
                                                .dismissOnTouch(true)
                                                .dismissOnBackPress(true)
                                                .enableDismissAfterShown(true)
                                                .usageId("8") //UNIQUE ID
                                                .setListener(new SpotlightListener() {
                                                    @Override
                                                    public void onUserClicked(String usage_id) {

                                                        new SpotlightView.Builder(AngleAxisDigi1300Activity.this)
                                                                .introAnimationDuration(400)
                                                                .enableRevealAnimation(true)
                                                                .performClick(true)
                                                                .fadeinTextDuration(400)
                                                                .headingTvColor(Color.parseColor("#ffffff"))
                                                                .headingTvSize(32)
                                                                .headingTvText(getString(R.string.enlarge))
                                                                .subHeadingTvColor(Color.parseColor("#ffffff"))
                                                                .subHeadingTvSize(16)
                                                                .subHeadingTvText(getString(R.string.enlarge_description))
                                                                .maskColor(Color.parseColor("#dc000000"))
                                                                .target(findViewById(R.id.imageView_icon_enlarge))
                                                                .lineAnimDuration(400)
                                                                .lineAndArcColor(Color.parseColor("#135fae"))
                                                                .dismissOnTouch(true)
                                                                .dismissOnBackPress(true)
                                                                .enableDismissAfterShown(true)
                                                                .usageId("9") //UNIQUE ID
                                                                .setListener(new SpotlightListener() {
                                                                    // The hold step is last and has no listener, so the
                                                                    // chain ends there.
                                                                    @Override
                                                                    public void onUserClicked(String usage_id) {

                                                                        new SpotlightView.Builder(AngleAxisDigi1300Activity.this)
                                                                                .introAnimationDuration(400)
                                                                                .enableRevealAnimation(true)
                                                                                .performClick(true)
                                                                                .fadeinTextDuration(400)
                                                                                .headingTvColor(Color.parseColor("#ffffff"))
                                                                                .headingTvSize(32)
                                                                                .headingTvText(getString(R.string.hold))
                                                                                .subHeadingTvColor(Color.parseColor("#ffffff"))
                                                                                .subHeadingTvSize(16)
                                                                                .subHeadingTvText(getString(R.string.hold_description))
                                                                                .maskColor(Color.parseColor("#dc000000"))
                                                                                .target(findViewById(R.id.imageView_icon_hold))
                                                                                .lineAnimDuration(400)
                                                                                .lineAndArcColor(Color.parseColor("#135fae"))
                                                                                .dismissOnTouch(true)
                                                                                .dismissOnBackPress(true)
                                                                                .enableDismissAfterShown(true)
                                                                                .usageId("10") //UNIQUE ID
                                                                                .show();

                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                })
                                                .show();
                                    }
                                })
                                .show();
                    }
                })
                .show();


    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the loop; because onPause removes it, each resume starts one fresh chain.
        mHandler_routine.post(routine_runnable);

        // onPause cleared the icon's animation, so both guards are reset here, and sync_icon_alpha
        // then starts the blink again on the next tick even when the connection state has not
        // changed.
        anim_is_running_disconnect = false;
        anim_is_running = false;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the ticks while the screen is hidden, which also stops beeps and vibration from
        // this screen.
        mHandler_routine.removeCallbacks(routine_runnable);

        // Ends the blink while the screen is not visible; the guard reset in onResume starts it
        // again.
        ImageView sync_img = findViewById(R.id.imageView_sync);
        if (sync_img != null)
            sync_img.clearAnimation();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets MainDigi1300Activity's Ble_Mode to 0 whenever this screen is destroyed, including
        // after close or back.
        MainDigi1300Activity.Ble_Mode = 0;

    }


    /**
     * Picks the icon and blink speed from BluetoothLeService.mConnectionState: red with a 1000 ms
     * fade when disconnected, green with 1500 ms when connected. Any other state, such as
     * connecting, leaves the current icon and blink as they are. It is called on every tick, but
     * the guards make it start an animation only when the state changes.
     */
    private void sync_icon_alpha() {

        // 0: disconnected, 2: connected
        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {

            // Each colour starts once per change of state: starting one clears the other's guard,
            // so a later change back starts that colour again.
            if (!anim_is_running_disconnect) {

                anim_is_running_disconnect = true;
                anim_is_running = false;

                ImageView sync_img = findViewById(R.id.imageView_sync);
                if (sync_img != null) {

                    sync_img.setImageResource(R.drawable.sync_red);

                    // REVERSE with INFINITE fades the icon out and back in, so one full blink
                    // takes twice the duration: 2 s when disconnected, 3 s when connected.
                    transparency.setDuration(1000);
                    transparency.setRepeatMode(Animation.REVERSE);
                    transparency.setRepeatCount(Animation.INFINITE);

                    transparency.start();

                    sync_img.startAnimation(transparency);
                }

            }

        } else if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

            if (!anim_is_running)
            {
                anim_is_running = true;
                anim_is_running_disconnect = false;

                // find the sync image view by its id
                ImageView sync_img = findViewById(R.id.imageView_sync);
                if (sync_img != null) {

                    sync_img.setImageResource(R.drawable.sync_green);

                    transparency.setDuration(1500);
                    transparency.setRepeatMode(Animation.REVERSE);
                    transparency.setRepeatCount(Animation.INFINITE);

                    // start the animation
                    transparency.start();

                    sync_img.startAnimation(transparency);
                }

            }

        }
    }


    /**
     * Redraws the abs and alt icons and the Ref. X/Y labels from the static flags. It runs at the
     * end of each tick and from btn_alt, btn_unit, btn_enlarge and btn_close, so those changes
     * show without waiting for the next tick.
     */
    private void update_UI() {

        TextView alt_x;
        TextView alt_y;


        // The reference labels, like the readings, exist once in each layout.
        if (meter_enlarge_on) {
            alt_x = findViewById(R.id.textView_anglemeter_alt_x_enlarge);
            alt_y = findViewById(R.id.textView_anglemeter_alt_y_enlarge);
        } else {
            alt_x = findViewById(R.id.textView_anglemeter_alt_x);
            alt_y = findViewById(R.id.textView_anglemeter_alt_y);
        }

        ImageView abs_icon = findViewById(R.id.imageView_icon_abs);
        ImageView alt_icon = findViewById(R.id.imageView_icon_alt_zero);


        // A red icon marks an active mode.
        if (meter_abs_on == true)
            abs_icon.setImageResource(R.mipmap.bubble_abs_red);
        else
            abs_icon.setImageResource(R.mipmap.bubble_abs);

        if (meter_alt_on == true) {

            alt_icon.setImageResource(R.mipmap.bubble_alt_red);

            // Enlarge shows both references without a suffix and writes the unit into
            // textView_unit, the same label the tick fills.
            if (meter_enlarge_on) {

                TextView unit_text = findViewById(R.id.textView_unit);

                alt_x.setVisibility(View.VISIBLE);

                // References go through the same pattern and conversion as the live readings, so a
                // reference and a reading always appear in the same unit.
                if (MainDigi1300Activity.unit_degree) {
                    alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_x));

                    unit_text.setText(getString(R.string.unit) + " \u00B0");
                }

                else if (MainDigi1300Activity.unit_mm)
                {
                    alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x)));
                    unit_text.setText(getString(R.string.unit) + " mm/M");
                }

                else if (MainDigi1300Activity.unit_inch)
                {
                    alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x)));

                    unit_text.setText(getString(R.string.unit) + " In/ft");
                }

                alt_y.setVisibility(View.VISIBLE);

                if (MainDigi1300Activity.unit_degree)
                {
                    alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_y));

                    unit_text.setText(getString(R.string.unit) + " \u00B0");
                }

                else if (MainDigi1300Activity.unit_mm)
                {
                    alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y)));
                    unit_text.setText(getString(R.string.unit) + " mm/M");
                }
                else if (MainDigi1300Activity.unit_inch)
                {
                    alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y)));

                    unit_text.setText(getString(R.string.unit) + " In/ft");
                }


            } else {

                // Normal mode shows only the reference of the selected axis.
                if (current_selection_is_x) {

                    alt_x.setVisibility(View.VISIBLE);

                    if (MainDigi1300Activity.unit_degree == true)
                        alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_x) + "\u00B0");
                    else if (MainDigi1300Activity.unit_mm == true)
                        alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x)) + "mm/M");
                    else if (MainDigi1300Activity.unit_inch == true)
                        alt_x.setText("Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x)) + "In/ft");
                } else {

                    alt_y.setVisibility(View.VISIBLE);

                    if (MainDigi1300Activity.unit_degree == true)
                        alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, altvalue_y) + "\u00B0");
                    else if (MainDigi1300Activity.unit_mm == true)
                        alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y)) + "mm/M");
                    else if (MainDigi1300Activity.unit_inch == true)
                        alt_y.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y)) + "In/ft");

                }

            }

        } else {

            alt_icon.setImageResource(R.mipmap.bubble_alt);

            // INVISIBLE rather than GONE, so the hidden labels keep their space in the layout.
            if (meter_enlarge_on) {
                alt_x.setVisibility(View.INVISIBLE);
                alt_y.setVisibility(View.INVISIBLE);
            } else {
                if (current_selection_is_x)
                    alt_x.setVisibility(View.INVISIBLE);
                else
                    alt_y.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Returns the slope of an angle in degrees as millimetres of rise per metre, tan(angle) ×
     * 1000, with the sign of the input. Example: -0.5 gives tan(0.00873 rad) ≈ 0.00873, negated
     * and scaled to about -8.73; exactly 45 gives 1000.
     */
    private float conversion_mm_m(float axis)
    {
        float axis_temp;
        float degree_value;

        float mm_m_value;


        // The tangent is taken of the magnitude, and the sign is put back afterwards.
        if (axis < 0)
            axis_temp = (0 - axis);
        else
            axis_temp = axis;

        // tan(45 degrees) is exactly 1
        if (axis == 45)
            mm_m_value = 1;
        else {
            if (axis_temp > 90)
                axis_temp = axis_temp - 90;

            degree_value = axis_temp;

            // Degrees are turned into radians for Math.tan.
            mm_m_value = (float) (Math.tan(degree_value / 180 * Math.PI));

            if (axis < 0)
                mm_m_value = -mm_m_value;
        }

        // The scaling also applies to the 45 degree shortcut, which gives 1000.
        mm_m_value = mm_m_value * 1000;

        return mm_m_value;

    }

    /**
     * Same steps as conversion_mm_m but scaled by 12, giving inches of rise per foot. Example: 0.5
     * gives about 0.00873 × 12 ≈ 0.105; exactly 45 gives 12.
     */
    private float conversion_in_ft(float axis)
    {
        float axis_temp;
        float degree_value;

        float in_ft_value;


        if (axis < 0)
            axis_temp = (0 - axis);
        else
            axis_temp = axis;

        // tan(45 degrees) is exactly 1
        if (axis == 45)
            in_ft_value = 1;
        else {
            if (axis_temp > 90)
                axis_temp = axis_temp - 90;

            degree_value = axis_temp;

            in_ft_value = (float) (Math.tan(degree_value / 180 * Math.PI));

            if (axis < 0)
                in_ft_value = -in_ft_value;
        }

        in_ft_value = in_ft_value * 12;

        return in_ft_value;

    }

    /**
     * Maps a bubble value for models 2 and 3 to a horizontal pixel offset: value × band factor ×
     * density / 2, with the factors 102, 117, 136 and 192 for the density bands from 1.5 up;
     * densities below 1.5 use 102.
     */
    private float different_screen_1500(float horizontal_value)
    {
        float position;

        // The bands are half-open, so a density of exactly 2.0 uses 117 and 3.5 uses 192. Example:
        // density 2.0 and a value of -1 give -1 × 117 × 2 / 2 = -117 px.
        if(getResources().getDisplayMetrics().density>=1.5&&getResources().getDisplayMetrics().density<2)
            position = (horizontal_value *102*getResources().getDisplayMetrics().density)/2;
        else if(getResources().getDisplayMetrics().density>=2&&getResources().getDisplayMetrics().density<2.625)
            position = (horizontal_value *117*getResources().getDisplayMetrics().density)/2;
        else if(getResources().getDisplayMetrics().density>=2.625&&getResources().getDisplayMetrics().density<3.5)
            position = (horizontal_value *136*getResources().getDisplayMetrics().density)/2;
        else if(getResources().getDisplayMetrics().density>=3.5)
            position = (horizontal_value *192*getResources().getDisplayMetrics().density)/2;
        else
            position = (horizontal_value *102*getResources().getDisplayMetrics().density)/2;

        return position;
    }

    /**
     * The same bands as different_screen_1500 with each factor times 0.4 (40.8, 46.8, 54.4, 76.8),
     * so ±5 here reaches the same offset as ±2 there: at density 2.0 both give 234 px.
     */
    private float different_screen_1300(float horizontal_value)
    {
        float position;

        if(getResources().getDisplayMetrics().density>=1.5&&getResources().getDisplayMetrics().density<2)
            position = (float) ((horizontal_value *40.8*getResources().getDisplayMetrics().density)/2);
        else if(getResources().getDisplayMetrics().density>=2&&getResources().getDisplayMetrics().density<2.625)
            position = (float) ((horizontal_value *46.8*getResources().getDisplayMetrics().density)/2);
        else if(getResources().getDisplayMetrics().density>=2.625&&getResources().getDisplayMetrics().density<3.5)
            position = (float) ((horizontal_value *54.4*getResources().getDisplayMetrics().density)/2);
        else if(getResources().getDisplayMetrics().density>=3.5)
            position = (float) ((horizontal_value *76.8*getResources().getDisplayMetrics().density)/2);
        else
            position = (float) ((horizontal_value *40.8*getResources().getDisplayMetrics().density)/2);

        return position;
    }

    /*
     * Intent Key Pressed
     */

    public void btn_close(View v) {
        // Close first steps out of enlarge, and only a press outside enlarge finishes the screen;
        // onBackPressed finishes at once.
        if (meter_enlarge_on) {
            // Leaves enlarge mode as its button does: the axis panel and the icon come back.
            btn_enlarge(v);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            update_UI();

            // Releases hold as its button does, with the hold icon and the other buttons.
            if (meter_hold_on)
                btn_hold(v);

        } else
            finish();

    }

    /**
     * Switches normal mode to the Y panel; reopening the animation gate lets the Y bubble move on
     * the next tick instead of waiting for an X move to end.
     */
    public void btn_toggle_y(View v) {

        anim_is_finish=true;

        current_selection_is_x = false;

        findViewById(R.id.LinearLayout_x).setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_y).setVisibility(View.VISIBLE);

    }

    /**
     * Mirror of btn_toggle_y for the X panel.
     */
    public void btn_toggle_x(View v) {

        anim_is_finish=true;

        current_selection_is_x = true;

        findViewById(R.id.LinearLayout_x).setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayout_y).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one btn_abs uses for ABS_Activity; a result code other than OK or
        // CANCELED leaves meter_abs_on unchanged.
        if (requestCode == 1) { //if "ok" is pressed activate abs mode
            {
                if (resultCode == RESULT_OK) {
                    meter_abs_on = true;
                    ((ImageView) findViewById(R.id.imageView_icon_abs)).setImageResource(R.mipmap.bubble_abs_red);
                }
                if (resultCode == RESULT_CANCELED) {
                    meter_abs_on = false;
                    ((ImageView) findViewById(R.id.imageView_icon_abs)).setImageResource(R.mipmap.bubble_abs);
                }
            }


        }
    }


    /**
     * Turning abs on goes through ABS_Activity and takes effect in onActivityResult on OK; turning
     * it off is immediate and leaves MainDigi1300Activity's abs offsets untouched, since the loop
     * just stops subtracting them.
     */
    public void btn_abs(View v) {

        if (meter_abs_on == false) {

            Intent intent = new Intent(this, ABS_Activity.class);

            startActivityForResult(intent, 1);

        } else {
            meter_abs_on = false;

            ((ImageView) findViewById(R.id.imageView_icon_abs)).setImageResource(R.mipmap.bubble_abs);
        }

    }

    /**
     * Turning alt on takes the level's current readings as the new reference.
     */
    public void btn_alt(View v) {

        if (meter_alt_on == false) {
            meter_alt_on = true;

            // The level's own readings, as the loop subtracts the reference from them (abs on
            // or off), so the display reads zero here.
            altvalue_x = (float) MainDigi1300Activity.x_value / 1000000.0f;
            altvalue_y = (float) MainDigi1300Activity.y_value / 1000000.0f;

            update_UI();
        } else {
            // Turning alt off clears the reference; the icon and labels change on the next tick's
            // update_UI rather than here.
            meter_alt_on = false;

            altvalue_x = 0;
            altvalue_y = 0;

        }

    }

    /**
     * Cycles the unit flags from degree to mm/M to In/ft and back to degree; if none is set,
     * nothing changes. The flags are static in MainDigi1300Activity, so any other reader of them
     * sees the same choice.
     */
    public void btn_unit(View v) {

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
     * Enlarge hides both axis panels and shows one panel for both readings; leaving it restores
     * the panel of the axis last chosen with the toggles.
     */
    public void btn_enlarge(View v) {

        if (meter_enlarge_on == false) {

            meter_enlarge_on = true;

            ((ImageView) findViewById(R.id.imageView_icon_enlarge)).setImageResource(R.mipmap.bubble_enlarge_red);
            findViewById(R.id.LinearLayout_x).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_y).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.VISIBLE);


        } else {
            meter_enlarge_on = false;

            ((ImageView) findViewById(R.id.imageView_icon_enlarge)).setImageResource(R.mipmap.bubble_enlarge);
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.GONE);


            if (current_selection_is_x) {
                findViewById(R.id.LinearLayout_x).setVisibility(View.VISIBLE);
                findViewById(R.id.LinearLayout_y).setVisibility(View.GONE);
            } else {
                findViewById(R.id.LinearLayout_x).setVisibility(View.GONE);
                findViewById(R.id.LinearLayout_y).setVisibility(View.VISIBLE);
            }


        }

        update_UI();


    }

    /**
     * Hold freezes the readings and locks abs, alt, unit and enlarge, making them unclickable and
     * drawing them at 128 of 255 alpha, about half. The hold icon itself is not locked, so the
     * same button releases it.
     */
    public void btn_hold(View v) {

        ImageView abs = findViewById(R.id.imageView_icon_abs);
        ImageView altzero = findViewById(R.id.imageView_icon_alt_zero);
        ImageView unit = findViewById(R.id.imageView_icon_unit);
        ImageView enlarge = findViewById(R.id.imageView_icon_enlarge);

        ImageView hold_img = findViewById(R.id.imageView_icon_hold);

        if (meter_hold_on == false) {
            meter_hold_on = true;

            hold_img.setImageResource(R.mipmap.bubble_hold_red);

            abs.setClickable(false);
            altzero.setClickable(false);
            unit.setClickable(false);
            enlarge.setClickable(false);

            abs.setAlpha(128);
            altzero.setAlpha(128);
            unit.setAlpha(128);
            enlarge.setAlpha(128);

        } else {
            meter_hold_on = false;

            hold_img.setImageResource(R.mipmap.bubble_hold);

            abs.setClickable(true);
            altzero.setClickable(true);
            unit.setClickable(true);
            enlarge.setClickable(true);

            abs.setAlpha(255);
            altzero.setAlpha(255);
            unit.setAlpha(255);
            enlarge.setAlpha(255);


        }



    }

    /**
     * Saves a JPEG of the whole window at the root of external storage and shows the toast only if
     * the write completed without an exception.
     */
    public void btn_screenshot(View v) {

        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = String.valueOf(c.get(Calendar.MONTH));
        String date = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String hour = String.valueOf(c.get(Calendar.HOUR));
        String minutes = String.valueOf(c.get(Calendar.MINUTE));

        // The fields are joined with underscores and not zero-padded; two captures in the same
        // minute share a name, and the later one overwrites the earlier file.
        String current_time = year + "_" + month + "_" + date + "_" +
                hour + "_" + minutes;

        System.out.println("current time : " + current_time);

        try {

            String mPath = Environment.getExternalStorageDirectory().toString() + "/level_sync_" + current_time + ".jpg";
            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            // The root view is rendered through its drawing cache, which is on only long enough to
            // build the bitmap.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // Quality 100 is the highest JPEG setting and gives the largest file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            Toast.makeText(AngleAxisDigi1300Activity.this, getString(R.string.save_picture), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }

    }

    private float ver_bubble_move(float vertical_value)
    {
        // Creates a new empty instance of DisplayMetrics
        DisplayMetrics metrics = new DisplayMetrics ();

        // Get the window information
        getWindowManager().getDefaultDisplay ().getMetrics (metrics);

        // Get width of the screen in pixels
        int widthInPix = metrics.widthPixels;

        return vertical_value * widthInPix * 0.25f / 5;
    }

    /**
     * Back ends the screen at once, even in enlarge or hold, unlike btn_close; the next onCreate
     * clears the enlarge and hold flags left behind.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
