/*
 * Shows live X/Y tilt from a MiniCube device as numbers and as moving bubble images, in degrees,
 * mm/M or in/ft. A Runnable reposted on a Handler every 150 ms does the work on each tick. It
 * reads the raw values held by MainMiniCubeActivity, folds X into ±90, clamps Y to ±5 and
 * subtracts a stored reference when alt is on. It then updates text views, animates the bubbles
 * and sounds an alarm at level points. onResume starts that loop and creates the player and
 * vibrator, and onPause removes the loop and releases the player; the button handlers flip flags
 * that the next tick reads.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

public class SmartBubbleMiniCubeActivity extends  AppCompatActivity{

    /**
     * Delay in milliseconds between ticks of r, and also the first delay after onResume; at 150 ms
     * a tick runs about six to seven times a second.
     */
    static final int routine_PERIOD = 150;
    /**
     * Replaced in onCreate; r uses it to repost itself and onPause uses it to remove r.
     */
    static Handler mHandler_routine = new Handler();

    // animation display
    static boolean meter_enlarge_on = false;
    /**
     * These flags, the reference values and the bubble positions are static, so they outlive one
     * instance and carry into the next unless btn_close or onBackPressed clears them.
     */
    static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;
    /**
     * btn_alt sets this to the X shown at press time, after the ±90 fold, so later X values in the
     * same folded range are shown relative to it.
     */
    static float alt_x_value = 0f;  // alt_x_value of zero button
    static float alt_y_value = 0f;  // alt_y_value of zero button

    // animation
    static float destination_position_ver = 0;
    /**
     * Pixel offsets of the bubbles from their layout position. last_* is where the previous
     * animation ended, and setFillAfter keeps the view there, so each new TranslateAnimation
     * starts from that spot instead of jumping back to zero.
     */
    static float last_position_ver = 0;
    static float destination_position_hor = 0;
    static float last_position_hor = 0;
    /**
     * Gate for the bubble animations: cleared when a set starts and set again by whichever started
     * animation ends first. With an 800 ms duration and 150 ms ticks, new bubble moves start only
     * about every sixth tick.
     */
    boolean anim_is_finish = true;
    ImageView hor_bubble;
    ImageView ver_bubble;
    ImageView blue_bubble;
    ImageView circle_bubble;


    // get value from MiniCube
    TextView x_display;
    TextView y_display;
    TextView alt_x_display;  // alt_x_display  : if alt on
    TextView alt_y_display;  // alt_y_display  : if alt on
    /**
     * Raw integer readings copied from MainMiniCubeActivity each tick and scaled by 0.01 below, so
     * 4512 reads as 45.12.
     */
    int x_value;
    int y_value;
    String xValueString;
    String yValueString;
    /**
     * Working X/Y for the current tick; after folding, clamping and the alt offset they drive the
     * text, bubbles and alarm, and btn_alt reads them as the new reference.
     */
    float xValueDouble;
    float yValueDouble;

    // disconnect alert already shown
    boolean disconnect = false;

    // vibration and audio
    Vibrator vibrator;
    /**
     * Created in onResume and again for every alarm, released in onPause; onPause removes r first
     * so no tick calls isPlaying or release on a player that was already released.
     */
    MediaPlayer mp;
    /**
     * Counts matching alarm ticks between sounds; a non-matching tick does not reset it, so
     * matches add up across gaps.
     */
    int sound_counter = 0;

    /**
     * The disconnect check, reading, conversion, choice of view set and alt offset run on every
     * tick. Text, bubbles and alarm are updated only while hold is off, so hold freezes what is
     * shown while X/Y keep following the device.
     */
    final Runnable r = new Runnable()
    {
        public void run()
        {
            System.out.println("Hello checking runnable!Smart Bubble");

            // check Disconnected or connected
            if((BluetoothLeServiceMinicube.mConnectionState==BluetoothProfile.STATE_DISCONNECTED) && (disconnect==false)) {
                // Shown at most once per activity instance, because disconnect is never cleared in
                // this class; the loop keeps running and reading the shared values while
                // disconnected.
                new SweetAlertDialog(SmartBubbleMiniCubeActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Disconnected...")
                        .setContentText("Please reconnect!")
                        .show();
                disconnect=true;
            }

            // Assign x_value & y_value
            x_value=MainMiniCubeActivity.x_value;
            y_value=MainMiniCubeActivity.y_value;

            // Change to xValue xValueDouble
            xValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, (x_value*0.01) );    // X value with string type
            yValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, (y_value*0.01) );    // Y value with string type
            xValueDouble = Float.parseFloat(xValueString);  // X value with float type
            yValueDouble = Float.parseFloat(yValueString);  // Y value with float type

            System.out.println("Ha after format x value is : "+xValueDouble);
            System.out.println("Ha after format y value is : "+yValueDouble);

            // 0~90 , 90~180 , -90~0 , -180~-90
            // x_value  0~180 : sensor information ( 90~180 : same as -90~0 )
            // x_value -180~0 : sensor information (-180~-90 : same as 0~90)
            //      Convert[0~90 & 90~180] to [0~90 & -90~0]
            //      Convert[-180~-90] to [0~90]
            if( (xValueDouble >90f) && (xValueDouble <=180) ) {
                   // Folds X into -90..90: 135 becomes -45. The last branch is reached only for
                   // -180 ≤ X < -90, since the earlier branches cover -90..180, so -135 becomes
                   // 45. Values outside ±180 match no branch and pass unchanged.
                   xValueDouble = xValueDouble -180f;
            }else if(( xValueDouble >=0f) && (xValueDouble <=90f) ) {
                   xValueDouble = xValueDouble;
            }else if((xValueDouble <0f) && (xValueDouble >=-90f) ) {
                    xValueDouble = xValueDouble;
            }else if( (xValueDouble <90f) && (xValueDouble >=-180f) ){
                    xValueDouble = xValueDouble +180f;
            }



            // change to (0~5) (-5~0) for the limit Y value
            if(yValueDouble > 5f){
                // Clamps Y to ±5, so 7.3 becomes 5. The alt offset is applied after this, so the Y
                // used below can reach ±10, e.g. 5 minus a reference of -3 gives 8.
                yValueDouble = 5f;
            }else if(yValueDouble < -5f){
                yValueDouble =-5f;
            }



            // Get x_display & y_display
            if(meter_enlarge_on==true) {    //if enlarge on
                // The text views are looked up again on every tick, so a change of enlarge takes
                // effect on the next tick with no other bookkeeping.
                x_display = findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = findViewById(R.id.textView_anglemeter_y_enlarge);
                alt_x_display = findViewById(R.id.textView_anglemeter_alt_x_enlarge);
                alt_y_display = findViewById(R.id.textView_anglemeter_alt_y_enlarge);
            }else{
                x_display = findViewById(R.id.textView_anglemeter_x);
                y_display = findViewById(R.id.textView_anglemeter_y);
                alt_x_display = findViewById(R.id.textView_anglemeter_alt_x);
                alt_y_display = findViewById(R.id.textView_anglemeter_alt_y);
            }


            // ALT On
            if(meter_alt_on==true) {
                alt_x_display.setVisibility(View.VISIBLE);    // alt_x on
                alt_y_display.setVisibility(View.VISIBLE);    // alt_y on

                // Calculate x,y value
                xValueDouble = xValueDouble - alt_x_value; // x value
                // A reading of 3.2 with a stored reference of 1.0 is shown as 2.2.
                yValueDouble = yValueDouble - alt_y_value; // y value
            }


            // ALT OFF
            if(meter_alt_on==false) {
                alt_x_display.setVisibility(View.INVISIBLE);    // alt_x off
                alt_y_display.setVisibility(View.INVISIBLE);    // alt_y off

                // Calculate x,y value
                xValueDouble = xValueDouble; // x value
                yValueDouble = yValueDouble; // y value
            }

            // Hold OFF
            if(meter_hold_on==false) {  // hold on false

                // DEGREE
                if(MainMiniCubeActivity.unit_degree==true) {
                    // X:
                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, xValueDouble));

                    // Y:
                    if((yValueDouble > -5f) && (yValueDouble < 5f) && ((alt_y_value> -5f) && (alt_y_value < 5f)) ){ //  Y & (zero button Y) =   -5 ~ 5
                        // Y shows a number only when both the current Y and the reference Y lie
                        // strictly inside ±5, so a clamped ±5 counts as out. Otherwise, X within
                        // ±5 or beyond ±85 gives the over-range text and any other X gives dashes;
                        // && binds tighter than ||, so the else-if reads (X in ±5) or X ≥ 85 or X
                        // ≤ -85.
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, yValueDouble));
                    }else if( (xValueDouble >= -5f) && (xValueDouble <= 5f) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){ //  Y = X:-5~5  or  Y =  over range
                        y_display.setText(R.string.over_range);
                    }else{
                        y_display.setText("Y: ------");
                    }

                    // Unit:
                    if(meter_enlarge_on==false) {
                        // The unit label is written to whichever view the current enlarge layout
                        // uses, on every tick.
                        TextView tv_unit = findViewById(R.id.unit);
                        tv_unit.setText(getString(R.string.unit) + " °");
                    }else if(meter_enlarge_on==true) {
                        TextView tv_unit = findViewById(R.id.textView_unit);
                        tv_unit.setText(getString(R.string.unit) + " °");
                    }

                    // ALT On
                    if(meter_alt_on==true){
                        // X:
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_x_value));

                        // Y:
                        if((alt_y_value> -5f) && (alt_y_value < 5f)){ // alt_y_value = zero button Y
                            // The reference Y is shown only when strictly inside ±5; otherwise the
                            // same X-range test used for the reading picks the Y over-range text
                            // or dashes.
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_y_value));
                        }else if( ((xValueDouble >= -5f) && (xValueDouble <= 5f)) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){
                            alt_y_display.setText(R.string.y_over_range);
                        }else{
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }



                // mm/M
                else if(MainMiniCubeActivity.unit_mm==true){
                    // X:
                    x_display.setText("X: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble) ));

                    // Y:
                    if((yValueDouble > -5f) && (yValueDouble < 5f) && ((alt_y_value> -5f) && (alt_y_value < 5f)) ){ //  Y & (zero button Y) =   -5 ~ 5
                        // The mm/M branch passes values through conversion_mm_m and uses
                        // decimal_type_3 instead of decimal_type_1; the rules for when Y is shown
                        // match the degree branch.
                        y_display.setText("Y: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3,conversion_mm_m(yValueDouble) ));
                    }else if( (xValueDouble >= -5f) && (xValueDouble <=5f) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){ //  Y = X:-5~5  or  Y =  over range
                        y_display.setText(R.string.over_range);
                    }else{
                        y_display.setText("Y: ------");
                    }

                    // Unit
                    if(meter_enlarge_on==false) {
                        TextView tv_unit = findViewById(R.id.unit);
                        tv_unit.setText(getString(R.string.unit) + " mm/M");
                    }else if(meter_enlarge_on==true) {
                        TextView tv_unit = findViewById(R.id.textView_unit);
                        tv_unit.setText(getString(R.string.unit) + " mm/M");
                    }

                    // ALT On
                    if(meter_alt_on==true){
                        // X:
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3,conversion_mm_m(alt_x_value) ));

                        // Y:
                        if((alt_y_value> -5f) && (alt_y_value < 5f)){ // alt_y_value = zero button Y
                            alt_y_display.setText("Ref. Y: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_y_value) ));
                        }else if( ((xValueDouble >= -5f) && (xValueDouble <= 5f)) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){
                            alt_y_display.setText(R.string.y_over_range);
                        }else{
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }

                // in/ft
                else if(MainMiniCubeActivity.unit_inch==true){
                    // X:
                    x_display.setText("X: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1,conversion_in_ft(xValueDouble) ));

                    // Y:
                    if((yValueDouble > -5f) && (yValueDouble < 5f) && ((alt_y_value> -5f) && (alt_y_value < 5f)) ){ //  Y & (zero button Y) =   -5 ~ 5
                        // The in/ft branch converts with conversion_in_ft but keeps
                        // decimal_type_1.
                        y_display.setText("Y: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble) ));
                    }else if( (xValueDouble >= -5f) && (xValueDouble <=5f) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){ //  Y = X:-5~5  or  Y =  over range
                        y_display.setText(R.string.over_range);
                    }else{
                        y_display.setText("Y: ------");
                    }

                    // Unit
                    if(meter_enlarge_on==false) {
                        TextView tv_unit = findViewById(R.id.unit);
                        tv_unit.setText(getString(R.string.unit) + " In/ft");
                    }else if(meter_enlarge_on==true) {
                        TextView tv_unit = findViewById(R.id.textView_unit);
                        tv_unit.setText(getString(R.string.unit) + " In/ft");
                    }

                    // ALT On
                    if(meter_alt_on==true){
                        // X:
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_x_value) ));

                        // Y:
                        if((alt_y_value> -5f) && (alt_y_value < 5f)){ // alt_y_value = zero button Y
                            alt_y_display.setText("Ref. Y: "+ String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_y_value) ));
                        }else if( ((xValueDouble >= -5f) && (xValueDouble <= 5f)) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){
                            alt_y_display.setText(R.string.y_over_range);
                        }else{
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }


                // Bubble animation I: enter(X): -85~85 (Y):-5~5
                // Bubble animation II: enter(X):-180~-85, 85 ~ 180   (Y):-5~5  Circle_bubble = circle_bubble_85_90
                if(anim_is_finish==true) {

                    // Cleared before the animations start, so ticks that arrive while they run
                    // skip this whole block.
                    anim_is_finish = false;




                    // Vertical bubble animation
                    if( ((xValueDouble >= -5f) && (xValueDouble <= 5f)) || (xValueDouble >= 85f) || (xValueDouble <= -85f) ){
                        // The vertical bubble moves only when X is within ±5 or beyond ±85. For
                        // other X, destination_position_ver keeps its last value, so the big
                        // bubble then moves only sideways. Passing -Y makes a positive Y give a
                        // negative, upward offset.
                        destination_position_ver = ver_bubble_move(-yValueDouble);  // posy = (-yValueDouble)
                        Animation anim_ver = new TranslateAnimation(0, 0, last_position_ver, destination_position_ver);
                        anim_ver.setDuration(800);  // animation duration
                        anim_ver.setFillAfter(true);    // animation to end state
                        anim_ver.setFillEnabled(true);  // FillEnable
                        anim_ver.setInterpolator(new AccelerateDecelerateInterpolator());   // Animation interpolation
                        anim_ver.setAnimationListener(new Animation.AnimationListener() {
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
                        ver_bubble.startAnimation(anim_ver);
                    }






                    // Horizontal bubble animation
                    destination_position_hor = hor_bubble_move(-xValueDouble);  // posx = (-xValueDouble)
                    // hor_bubble_move receives -X, maps it to an offset and also swaps the circle
                    // image by range.
                    Animation anim_hor = new TranslateAnimation(last_position_hor,destination_position_hor,0,0);
                    anim_hor.setDuration(800);  // animation duration
                    anim_hor.setFillAfter(true);    // animation to end state
                    anim_hor.setFillEnabled(true);  // FillEnable
                    anim_hor.setInterpolator(new AccelerateDecelerateInterpolator());   // Animation interpolation
                    anim_hor.setAnimationListener(new Animation.AnimationListener() {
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
                    hor_bubble.startAnimation(anim_hor);







                    // Big bubble animation
                    Animation anim_blue = new TranslateAnimation(last_position_hor,destination_position_hor, last_position_ver,destination_position_ver); // Blue bubble posx,posy
                    // Uses the same start and end offsets as the two single-axis bubbles, so the
                    // big bubble follows both of them at once.
                    anim_blue.setDuration(800);  // animation duration
                    anim_blue.setFillAfter(true);    // animation to end state
                    anim_blue.setFillEnabled(true);  // FillEnable
                    anim_blue.setInterpolator(new AccelerateDecelerateInterpolator());   // Animation interpolation
                    anim_blue.setAnimationListener(new Animation.AnimationListener() {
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
                    blue_bubble.startAnimation(anim_blue);  // Blue bubble moves in x and y





                    //animation record
                    last_position_hor = destination_position_hor;
                    // Recorded as the animations start; since all three share one duration and
                    // start on the same tick, the next set begins where these end.
                    last_position_ver = destination_position_ver;

                }//Bubble animation

                // Alarm : x value at 0° ±90° ±180° and y value at 0°, repeated every 11 routine cycles
                if (((xValueDouble == 0f) || (xValueDouble == 90f) || (xValueDouble == -90f) || (xValueDouble == 180f) || (xValueDouble == -180f)) && (yValueDouble == 0f)) {
                    // Alarm : vibration & audio
                    if(sound_counter > 10){
                        // The test above uses exact equality; it can hold because the
                        // format-and-parse step rounded the values. After folding, ±180 can appear
                        // only through the alt offset, e.g. 90 minus a reference of -90.
                        sound_counter = 0;
                        mp.release();   // the previous alarm's player
                        // A new player is created for each alarm because the previous one was
                        // released just above.
                        mp = MediaPlayer.create(SmartBubbleMiniCubeActivity.this, R.raw.beep3x);
                        mp.start(); // Audio on
                        vibrator.vibrate(500);  //vibrator on for 0.5 sec
                    }else{
                        // Starting from 0, the alarm fires on the 12th matching tick (11
                        // increments, then 11 > 10), about 1.8 s at 150 ms, and the count starts
                        // over.
                        sound_counter++;
                    }
                }
                else{
                    // mp and vibrator are set in onResume, before the delayed post made there can
                    // fire, so both are set on the first tick.
                    if(mp.isPlaying()){
                        mp.stop();  // Audio off
                    }
                    // The cancel is sent on every non-matching tick while hold is off, whether or
                    // not a vibration is running.
                    if(vibrator.hasVibrator()){
                        vibrator.cancel();  // vibrator off
                    }
                }


            }










            // The routine reschedules itself, so it keeps running until onPause removes r. onResume
            // starts it.
            mHandler_routine.postDelayed(this, routine_PERIOD);
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views found below come from this layout, so setContentView must run first.
        setContentView(R.layout.activity_smart_bubble_minicube);

        hor_bubble = findViewById(R.id.imageView_hor_bubble);
        ver_bubble = findViewById(R.id.imageView_ver_bubble);
        blue_bubble = findViewById(R.id.imageView_blue_bubble);
        circle_bubble=findViewById(R.id.imageView_circle_bubble);


        // onCreate runs on the main thread and Handler() binds to the current thread, so r runs on
        // the main thread and can update views directly.
        mHandler_routine = new Handler();

    }


    @Override
    public void onStart() {
        super.onStart();




    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler_routine.postDelayed(r, routine_PERIOD);    // run(Runnable r) Routine


        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);  // vibrator start
        mp = MediaPlayer.create(this, R.raw.beep3x);  // Audio start

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removing r before releasing mp keeps ticks from touching the released player.
        mHandler_routine.removeCallbacks(r);    // remove(Runnable r) Routine
        mp.release();   // Audio end
    }




    @Override
    protected void onStop() {
        super.onStop();




    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes read_value into MainMiniCubeActivity.Ble_Mode when this screen is destroyed.
        MainMiniCubeActivity.Ble_Mode=MainMiniCubeActivity.read_value;
    }


    // Change button display
    private void update_UI() {
        // Only the alt and enlarge icons change here; the routine rewrites the unit label on its
        // next tick.
        ImageView iv_alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView iv_enlarge = findViewById(R.id.imageView_icon_enlarge);

        if(meter_alt_on==true) {    // alt
            iv_alt.setImageResource(R.mipmap.bubble_alt_red);
        }else{
            iv_alt.setImageResource(R.mipmap.bubble_alt);
        }

        if(meter_enlarge_on==true) {    //enlarge
            iv_enlarge.setImageResource(R.mipmap.bubble_enlarge_red);
        }else{
            iv_enlarge.setImageResource(R.mipmap.bubble_enlarge);
        }

    }


    // Convert mm/M
    private float conversion_mm_m(float value) {
        // Turns degrees into slope in mm per metre as tan(angle)*1000, so 1° gives about 17.455
        // and 0.5° about 8.727. Near ±90° the tangent grows without bound.
        return (float) Math.tan(value/180 * Math.PI)*1000;
    }


    // Convert in/ft
    private float conversion_in_ft(float value) {
        // Inches per foot is tan(angle)*12, so 1° gives about 0.209.
        return (float) Math.tan(value/180 * Math.PI)*12;
    }


    // Close button
    public void btn_close(View view) {

        // Close does nothing while enlarge is on. Otherwise it clears the static flags and
        // reference so the next opening starts plain, then finishes.
        if (meter_enlarge_on==false) {

            meter_alt_on = false;
            meter_hold_on = false;
            meter_enlarge_on = false;
            alt_x_value = 0f;
            alt_y_value = 0f;

            finish();
        }
    }


    // Alt zero button
    public void btn_alt(View view) {

        // Turning alt on stores the current folded and clamped X/Y, so later readings show
        // relative to that pose; turning it off sets the reference back to 0.
        if(meter_alt_on == false){
            meter_alt_on = true;
            alt_x_value = xValueDouble;     // alt_x_value is equal to x_value
            alt_y_value = yValueDouble;     // alt_y_value is equal to y_value
        }else{
            meter_alt_on = false;
            alt_x_value = 0f;
            alt_y_value = 0f;
        }
        update_UI();
    }


    // Unit change button
    public void btn_unit(View view) {

        // Cycles degree → mm/M → in/ft → degree. The flags live on MainMiniCubeActivity, so the
        // choice is shared outside this screen; if none of them is set, nothing changes.
        if(MainMiniCubeActivity.unit_degree  == true){
            // degree need to change
            MainMiniCubeActivity.unit_mm = true;
            MainMiniCubeActivity.unit_inch = false;
            MainMiniCubeActivity.unit_degree = false;
        }else if(MainMiniCubeActivity.unit_mm  == true){
            // mm/M need to change
            MainMiniCubeActivity.unit_mm = false;
            MainMiniCubeActivity.unit_inch = true;
            MainMiniCubeActivity.unit_degree = false;
        }else if(MainMiniCubeActivity.unit_inch  == true){
            // in/ft need to change
            MainMiniCubeActivity.unit_mm = false;
            MainMiniCubeActivity.unit_inch = false;
            MainMiniCubeActivity.unit_degree = true;
        }
        update_UI();

    }


    // Enlarge button
    public void btn_enlarge(View view) {

        // Shows or hides the enlarge layout; the routine switches to that layout's text views on
        // the next tick.
        if(meter_enlarge_on == false){
            meter_enlarge_on = true;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.VISIBLE);
        }else{
            meter_enlarge_on = false;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.GONE);
        }
        update_UI();

    }


    // Hold button
    public void btn_hold(View view) {

        ImageView hold = findViewById(R.id.image_hold);
        ImageView iv_alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView iv_unit = findViewById(R.id.imageView_icon_unit);
        ImageView iv_enlarge = findViewById(R.id.imageView_icon_enlarge);
        ImageView iv_hold = findViewById(R.id.imageView_icon_hold);

        // Hold turns off clicks on the alt, unit and enlarge icons, and its flag makes the routine
        // skip its display, animation and alarm block.
        if(meter_hold_on == false){
            meter_hold_on = true;
            hold.setVisibility(View.VISIBLE);
            iv_hold.setImageResource(R.mipmap.bubble_hold_red);
            iv_alt.setClickable(false);
            iv_unit.setClickable(false);
            iv_enlarge.setClickable(false);

        }else{
            meter_hold_on = false;
            hold.setVisibility(View.INVISIBLE);
            iv_hold.setImageResource(R.mipmap.bubble_hold);
            iv_alt.setClickable(true);
            iv_unit.setClickable(true);
            iv_enlarge.setClickable(true);
        }

    }



    // Convert y value to pos_y ( 5~-5 ⇄ width/4 ~ -width/4 )
    private float ver_bubble_move(float posy) {
        DisplayMetrics displayMetrics = new DisplayMetrics();   // window.metrics
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  //metrics
        // A quarter of the screen width in pixels is the travel for a full 5 units.
        float width = displayMetrics.widthPixels*0.25f;    // bubble moving area = width / 4

        // On a 1080 px wide screen width is 270, so posy 2.5 gives 135 px and posy -5 gives -270
        // px.
        return (posy*width)/5;
    }




    private float hor_bubble_move(float posx) {
        // Stays 0 if posx is NaN, since no branch below matches.
        float pos_x_value = 0;

        // set the circle bubble image by the x range
        if( (posx >= -5f) && (posx <= 5f) ){
            // Maps posx (that is, -X) to a -5..5 offset. Within ±5 it is negated back to X. Past
            // ±85 it is measured from ±90, so posx 88 gives -2 and -88 gives 2. Between 5 and 85
            // it pins to -5 or 5. Only the first three branches change the circle image, so in the
            // pinned ranges the previous image stays.
            pos_x_value = -posx;
            circle_bubble.setImageResource(R.mipmap.circle_bubble_0_5);
        }else if(posx >= 85f){
            pos_x_value = posx -90f;
            circle_bubble.setImageResource(R.mipmap.circle_bubble_85_90);
        }else if(posx <= -85f){
            pos_x_value = posx +90f;
            circle_bubble.setImageResource(R.mipmap.circle_bubble_85_90);
        }else if((posx > 5f) && (posx < 85f)) {
            pos_x_value = -5f;
        }else if((posx < -5f) && (posx > -85f)) {
            pos_x_value = 5f;
        }


        DisplayMetrics displayMetrics = new DisplayMetrics();   // window.metrics
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  //metrics
        float width = displayMetrics.widthPixels*0.25f;    // bubble moving area = width / 4

        // Scaled the same way as ver_bubble_move: on a 1080 px wide screen an offset of 2 gives
        // 108 px.
        return (pos_x_value*width)/5;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back clears the same static state as btn_close, but does so whether or not enlarge is
        // on.
        meter_alt_on = false;
        meter_hold_on = false;
        meter_enlarge_on = false;
        alt_x_value = 0f;
        alt_y_value = 0f;

    }

}
