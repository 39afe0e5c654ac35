/*
 * Shows a Bluetooth cube's tilt as an on-screen bubble level. A Handler runs `routine` every 150
 * ms; each tick reads the raw X/Y angles from MainMiniCubeActivity, folds and clamps them, and
 * subtracts an optional reference. It then writes the values as degrees, mm/M or In/ft, rotates
 * the X dial and slides the centre bubble for Y. When the rounded reading is exactly level it also
 * beeps and vibrates. onResume starts the loop and creates the media player, and onPause stops the
 * loop and releases the player. The button handlers toggle the static reference, hold, enlarge and
 * unit modes that the loop reads on its next tick.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

/**
 * Activity whose polling loop, animations and button handlers all share the fields below, which
 * every tick rewrites.
 */
public class BubbleMiniCubeActivity extends AppCompatActivity {
    /**
     * x_bubble is rotated for X. The y_bubble image is swapped between a fine and a coarse scale.
     * center_bubble is moved vertically for Y.
     */
    ImageView x_bubble, y_bubble, center_bubble;
    /**
     * Copied each tick from MainMiniCubeActivity in hundredths of a degree (they are scaled by
     * 0.01). The animation step also changes x_value in place when it unwraps it.
     */
    int x_value, y_value;
    /**
     * Last dial angle in whole degrees, kept between -360 and 360 by the % 360 at the end of the
     * animation step.
     */
    float last_display_value_x;

    /**
     * Gate for new animations: it is cleared when an animation pair starts and set again only by
     * the translate's onAnimationEnd. Ticks in between update the text but start no motion.
     */
    boolean anim_is_finish = true ;
    /**
     * Vertical pixel offsets of the centre bubble. Because they are static, a later instance
     * starts its first slide from where the previous one stopped.
     */
    static float last_position_ver, destination_position_ver;
    /**
     * Both are obtained in onResume. mp is released in onPause and replaced on every beep.
     */
    Vibrator vibrator;     MediaPlayer mp;

    /**
     * Looked up again on every tick, because the enlarge mode switches to a different set of
     * views.
     */
    TextView x_display, y_display, alt_x_display, alt_y_display ;

    /**
     * Static, so these modes outlive a single instance; btn_close and onBackPressed clear them and
     * the reference angles.
     */
    static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;

    /**
     * Reference angles captured by btn_alt. They are subtracted from the readings while
     * meter_alt_on is set.
     */
    static float alt_x_value = 0, alt_y_value = 0;
    /**
     * Makes the disconnect dialog appear once per instance instead of every 150 ms.
     */
    boolean disconnect = false;

    String xValueString, yValueString;
    /**
     * Floats despite the name: the folded, clamped and reference-adjusted readings of the current
     * tick.
     */
    float xValueDouble, yValueDouble;
    /**
     * Counts level ticks; the sound fires on the 12th (0→11 takes 11 ticks, then 11 > 10 triggers
     * it). Non-level ticks do not reset it, so the level ticks need not be consecutive.
     */
    int sound_counter = 0;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Created in onCreate. The same handler posts the routine and removes it.
     */
    static Handler mHandler_routine;
    static final int routine_PERIOD = 150;

    /**
     * One polling tick. It reposts itself at the end, so it runs until onPause removes it.
     */
    final Runnable routine = new Runnable(){
        @Override
        public void run(){
            // Reads the connection state kept statically by the BLE service.
            if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_DISCONNECTED && !disconnect) {
                new SweetAlertDialog(BubbleMiniCubeActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Disconnected...")
                        .setContentText("Please reconnect!")
                        .show();
                disconnect = true ;
            }

            x_value = MainMiniCubeActivity.x_value;
            y_value = MainMiniCubeActivity.y_value;

            // Scales hundredths to degrees and formats with decimal_type_1, then parses back, so
            // later comparisons such as the == 0 level test use the rounded value. Locale.ENGLISH
            // keeps '.' as the separator so parseFloat accepts it.
            xValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, x_value * 0.01);
            yValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, y_value * 0.01);
            xValueDouble = Float.parseFloat(xValueString);
            yValueDouble = Float.parseFloat(yValueString);
            System.out.println("Ha after format x value is : " + xValueDouble);
            System.out.println("Ha after format y value is : " + yValueDouble);


            // Folds X into -90..90: 123.45 becomes -56.55 and -100 becomes 80. Values between -90
            // and 90 pass unchanged, and values beyond ±180 match no branch.
            if ( (xValueDouble > 90) && (xValueDouble <= 180) ){
                xValueDouble = xValueDouble - 180 ;
            }
            else if ( (xValueDouble >= 0) && (xValueDouble <= 90) ) {
                xValueDouble = xValueDouble ;
            }
            else if ( (xValueDouble < 0) && (xValueDouble >= -90) ) {
                xValueDouble = xValueDouble ;
            }
            else if ( (xValueDouble < 90) && (xValueDouble >= -180) ) {
                xValueDouble = xValueDouble + 180 ;
            }

            // Y is clamped to the ±5° span of the bubble vial.
            if (yValueDouble > 5){
                yValueDouble = 5 ;
            }
            else if (yValueDouble < -5){
                yValueDouble = -5 ;
            }

            // The enlarged overlay has its own text views, so the views used below depend on the
            // mode.
            if (meter_enlarge_on){
                x_display = findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = findViewById(R.id.textView_anglemeter_y_enlarge);
                alt_x_display = findViewById(R.id.textView_anglemeter_alt_x_enlarge);
                alt_y_display = findViewById(R.id.textView_anglemeter_alt_y_enlarge);
            }
            else {
                x_display = findViewById(R.id.textView_anglemeter_x);
                y_display = findViewById(R.id.textView_anglemeter_y);
                alt_x_display = findViewById(R.id.textView_anglemeter_alt_x);
                alt_y_display = findViewById(R.id.textView_anglemeter_alt_y);
            }

            // Reference mode shows the reference row and reports the readings relative to the
            // captured values.
            if (meter_alt_on) {
                alt_x_display.setVisibility(View.VISIBLE);
                alt_y_display.setVisibility(View.VISIBLE);

                xValueDouble = xValueDouble - alt_x_value ;
                yValueDouble = yValueDouble - alt_y_value ;
            }
            else if (!meter_alt_on) {
                alt_x_display.setVisibility(View.INVISIBLE);
                alt_y_display.setVisibility(View.INVISIBLE);

                xValueDouble = xValueDouble ;
                yValueDouble = yValueDouble ;
            }

            // Hold freezes text, animation and sound, but the tick still reposts itself, so
            // updates resume as soon as hold is released.
            if ( (!meter_hold_on) ){

                if (MainMiniCubeActivity.unit_degree) {
                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, xValueDouble));
                    // Y is shown only when both it and the reference lie strictly inside ±5, so a
                    // value clamped to exactly ±5 is out of range. Otherwise "over range" appears
                    // when X is near 0 or near ±90 (within 5°), and dashes appear for any other X.
                    if ( (yValueDouble > -5) && (yValueDouble < 5) && (alt_y_value > -5) && (alt_y_value < 5) ) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, yValueDouble));
                    }
                    else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                        y_display.setText(R.string.over_range);
                    }
                    else {
                        y_display.setText("Y: ------");
                    }

                    // The unit label has different view ids in the normal and enlarged layouts.
                    if (!meter_enlarge_on){
                        ((TextView) findViewById(R.id.unit)).setText(getString(R.string.unit) + " °");
                    }
                    else {
                        ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " °");
                    }
                    // The reference row applies the same ±5 range rule to the captured Y.
                    if (meter_alt_on) {
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_x_value));
                        if ( (alt_y_value > -5) && (alt_y_value < 5) ) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_y_value));
                        }
                        else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                            alt_y_display.setText(R.string.y_over_range);
                        }
                        else {
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }
                else if (MainMiniCubeActivity.unit_mm) {
                    // Same layout as the degree branch, with every value converted to mm per metre
                    // and formatted with decimal_type_3.
                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble)));
                    if ( (yValueDouble > -5) && (yValueDouble < 5) && (alt_y_value > -5) && (alt_y_value < 5) ) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble)));
                    }
                    else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                        y_display.setText(R.string.over_range);
                    }
                    else {
                        y_display.setText("Y: ------");
                    }

                    if (!meter_enlarge_on){
                        ((TextView) findViewById(R.id.unit)).setText(getString(R.string.unit) + " mm/M");
                    }
                    else {
                        ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " mm/M");
                    }
                    if (meter_alt_on) {
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_x_value)));
                        if ( (alt_y_value > -5) && (alt_y_value < 5) ) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_y_value)));
                        }
                        else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                            alt_y_display.setText(R.string.y_over_range);
                        }
                        else {
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }
                else if (MainMiniCubeActivity.unit_inch) {
                    // Same layout again, converted to inches per foot and formatted with
                    // decimal_type_1.
                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble)));
                    if ( (yValueDouble > -5) && (yValueDouble < 5) && (alt_y_value > -5) && (alt_y_value < 5) ) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble)));
                    }
                    else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                        y_display.setText(R.string.over_range);
                    }
                    else {
                        y_display.setText("Y: ------");
                    }

                    if (!meter_enlarge_on){
                        ((TextView) findViewById(R.id.unit)).setText(getString(R.string.unit) + " In/ft");
                    }
                    else {
                        ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " In/ft");
                    }
                    if (meter_alt_on) {
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_x_value)));
                        if ( (alt_y_value > -5) && (alt_y_value < 5) ) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_y_value)));
                        }
                        else if ( (xValueDouble >= -5 && xValueDouble <= 5 ) || (xValueDouble >= 85 || xValueDouble <= -85 ) ) {
                            alt_y_display.setText(R.string.y_over_range);
                        }
                        else {
                            alt_y_display.setText("Y: ------");
                        }
                    }
                }


                if (anim_is_finish) {
                    anim_is_finish = false ;

                    // Unwrap the raw angle so the dial turns the short way across the 360° boundary
                    if ( ( last_display_value_x - x_value/100 ) > 340 ) {
                        x_value = x_value + 36000;
                    }
                    else if (( last_display_value_x - x_value/100 ) < -340 ) {
                        x_value = x_value - 36000;
                    }
                    else {
                        x_value = x_value;
                    }

                    // x_value / 100 is integer division, so the dial moves in
                    // whole degrees: 12345 rotates to -123, not -123.45. Both angles are negated,
                    // so the view turns opposite to the reading.
                    RotateAnimation rotate = new RotateAnimation(-last_display_value_x, -x_value / 100, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setFillAfter(true);
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(0);
                    x_bubble.startAnimation(rotate);
                    // The unwrapped angle is stored modulo 360 (the same dial position), so one
                    // 360 step on the next tick is always enough, however far the cube turns.
                    last_display_value_x = (float)(x_value/100) % 360;

                    // Within ±1° the fine scale image is used with the larger pixels-per-degree
                    // factor; beyond that the coarse image and factor are used. Y is negated, so
                    // the bubble moves opposite to the tilt.
                    if ( (yValueDouble > -5) && (yValueDouble < 5) ) {
                        if ( (yValueDouble >= -1) &&  (yValueDouble <= 1) ) {
                            y_bubble.setImageResource(R.mipmap.y_value_1);
                            destination_position_ver = different_screen_1(-yValueDouble);
                        }
                        else {
                            y_bubble.setImageResource(R.mipmap.y_value_5);
                            destination_position_ver = different_screen_5(-yValueDouble);
                        }
                    }
                    else {
                        y_bubble.setImageResource(R.mipmap.y_value_5);
                        destination_position_ver = different_screen_5(-yValueDouble);
                    }

                    // Moves only vertically, from the last stored offset to the new one.
                    TranslateAnimation translate = new TranslateAnimation(0f, 0f, last_position_ver, destination_position_ver);
                    translate.setDuration(800);
                    translate.setFillAfter(true);
                    translate.setFillEnabled(true);
                    translate.setInterpolator(new AccelerateDecelerateInterpolator());
                    // The listener only reopens the gate when the slide ends, which paces new
                    // animations to the 800 ms translate.
                    translate.setAnimationListener(new Animation.AnimationListener() {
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
                    center_bubble.startAnimation(translate);
                    // Stored so the next slide starts where this one ended, since setFillAfter
                    // keeps the bubble at the end position.
                    last_position_ver = destination_position_ver;
                }

                // Level means the rounded X is exactly 0, ±90 or ±180 and the rounded Y is exactly
                // 0.
                if (
                        ( (xValueDouble == 0) || (xValueDouble == 90) || (xValueDouble == -90) || (xValueDouble == 180) || (xValueDouble == -180) ) &&
                                (yValueDouble == 0)
                        ) {
                    if (sound_counter > 10) {
                        sound_counter = 0 ;
                        // Each beep builds a fresh player and replaces mp, so the stop in the else
                        // branch acts on the latest beep. The previous player is released first.
                        mp.release();
                        mp = MediaPlayer.create(BubbleMiniCubeActivity.this, R.raw.beep3x);
                        mp.start();
                        vibrator.vibrate(500);
                    }
                    else {
                        sound_counter ++ ;
                    }
                }
                else {
                    // Any tick that is not level cuts off the sound and the vibration at once.
                    if (mp.isPlaying()) {
                        mp.stop() ;
                    }
                    if (vibrator.hasVibrator()) {
                        vibrator.cancel();
                    }
                }
            }

            // Keeps the loop running at 150 ms. The loop stops only through removeCallbacks in
            // onPause.
            mHandler_routine.postDelayed(routine, routine_PERIOD);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble_minicube);
        x_bubble = findViewById(R.id.imageView_x_value);
        y_bubble = findViewById(R.id.imageView_y_value);
        center_bubble = findViewById(R.id.imageView_bubble_center);

        // Replaced on every create; because the field is static, the newest instance's handler is
        // the one onResume and onPause use.
        mHandler_routine = new Handler() ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting before mp is created is harmless: the first tick runs on the main thread 150 ms
        // later, after onResume has returned.
        mHandler_routine.postDelayed(routine, routine_PERIOD);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mp = MediaPlayer.create(BubbleMiniCubeActivity.this, R.raw.beep3x);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler_routine.removeCallbacks(routine) ;
        // The routine is removed first, so no tick uses the released player; onResume creates a
        // new one.
        mp.release() ;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves MainMiniCubeActivity reading the cube when this screen is destroyed.
        MainMiniCubeActivity.Ble_Mode = MainMiniCubeActivity.read_value ;
    }

    /**
     * Red icons mark the reference and enlarge modes that are active.
     */
    private void update_UI(){
        ImageView altImg = findViewById(R.id.imageView_icon_alt_zero);
        ImageView enlargeImg = findViewById(R.id.imageView_icon_enlarge);

        if (meter_alt_on){
            altImg.setImageResource(R.mipmap.bubble_alt_red);
        }
        else {
            altImg.setImageResource(R.mipmap.bubble_alt);
        }

        if (meter_enlarge_on){
            enlargeImg.setImageResource(R.mipmap.bubble_enlarge_red);
        }
        else {
            enlargeImg.setImageResource(R.mipmap.bubble_enlarge);
        }
    }

    /**
     * Only works outside enlarge mode. It clears the static modes and reference so the next
     * opening starts fresh.
     */
    public void btn_close(View v){
        if (!meter_enlarge_on){
            meter_alt_on = false ;
            meter_hold_on = false ;
            meter_enlarge_on = false ;
            alt_x_value = 0 ;
            alt_y_value = 0 ;
            finish() ;
        }
    }

    /**
     * Converts degrees to slope in mm per metre: tan(1°)·1000 ≈ 17.46, and 45° gives 1000.
     */
    private float conversion_mm_m (float deg){
        return ( (float) Math.tan(deg / 180 * Math.PI) )*1000;
    }
    /**
     * Converts degrees to inches per foot: tan(1°)·12 ≈ 0.209.
     */
    private float conversion_in_ft (float deg){
        return ( (float) Math.tan(deg / 180 * Math.PI) )*12;
    }


    /**
     * Turning reference mode on captures the last tick's readings. Reference mode was off, so
     * these are folded and clamped but not yet adjusted. Turning it off zeroes the reference.
     */
    public void btn_alt(View v){
        if (!meter_alt_on){
            meter_alt_on = true ;
            alt_x_value = xValueDouble ;
            alt_y_value = yValueDouble ;
        }
        else {
            meter_alt_on = false ;
            alt_x_value = 0 ;
            alt_y_value = 0 ;
        }
        update_UI();
    }

    /**
     * Cycles the shared unit flags from degree to mm to inch and back to degree. If no flag is
     * set, nothing changes. The unit label updates on the next tick.
     */
    public void btn_unit(View v){
        if (MainMiniCubeActivity.unit_degree){
            MainMiniCubeActivity.unit_mm = true ;
            MainMiniCubeActivity.unit_inch = false ;
            MainMiniCubeActivity.unit_degree = false ;
        }
        else if (MainMiniCubeActivity.unit_mm){
            MainMiniCubeActivity.unit_mm = false ;
            MainMiniCubeActivity.unit_inch = true ;
            MainMiniCubeActivity.unit_degree = false ;
        }
        else if (MainMiniCubeActivity.unit_inch){
            MainMiniCubeActivity.unit_mm = false ;
            MainMiniCubeActivity.unit_inch = false ;
            MainMiniCubeActivity.unit_degree = true ;
        }
        update_UI();
    }

    /**
     * Shows or hides the enlarged overlay; the next tick switches its writes to the overlay's
     * views.
     */
    public void btn_enlarge(View v){
        if (!meter_enlarge_on){
            meter_enlarge_on = true ;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.VISIBLE);
        }
        else {
            meter_enlarge_on = false ;
            findViewById(R.id.LinearLayout_enlarge).setVisibility(View.GONE);
        }
        update_UI();
    }

    /**
     * Hold disables the reference, unit and enlarge icons so the frozen display cannot be changed;
     * the hold icon itself stays clickable.
     */
    public void btn_hold(View v){
        ImageView hold_mode = findViewById(R.id.image_hold) ;
        ImageView hold_icon = findViewById(R.id.imageView_icon_hold) ;
        ImageView alt_img = findViewById(R.id.imageView_icon_alt_zero);
        ImageView unit_img = findViewById(R.id.imageView_icon_unit);
        ImageView enlarge_img = findViewById(R.id.imageView_icon_enlarge);
        if (!meter_hold_on){
            meter_hold_on = true ;
            hold_mode.setVisibility(View.VISIBLE);
            hold_icon.setImageResource(R.mipmap.bubble_hold_red);
            alt_img.setClickable(false);
            unit_img.setClickable(false);
            enlarge_img.setClickable(false);
        }
        else {
            meter_hold_on = false ;
            hold_mode.setVisibility(View.INVISIBLE);
            hold_icon.setImageResource(R.mipmap.bubble_hold);
            alt_img.setClickable(true);
            unit_img.setClickable(true);
            enlarge_img.setClickable(true);
        }
    }

    public void btn_screenshot(View v){
    }

    /**
     * Pixels per degree for the fine scale: 83.3 × density when density is between 1.5 and 2.0,
     * otherwise 90 × density. Example: density 2.0, phase -0.5 → -90 px.
     */
    private float different_screen_1 (float phase){
        if ((getResources().getDisplayMetrics().density >= 1.5) && (getResources().getDisplayMetrics().density < 2.0) ) {
            return (float) (phase * 83.3 * getResources().getDisplayMetrics().density);
        }
        else {
            return (float) (phase * 90 * getResources().getDisplayMetrics().density);
        }
    }
    /**
     * The factors are one fifth of the fine ones, so 5° on the coarse scale moves the bubble as
     * far as 1° on the fine scale.
     */
    private float different_screen_5 (float phase){
        if ((getResources().getDisplayMetrics().density >= 1.5) && (getResources().getDisplayMetrics().density < 2.0) ) {
            return (float) (phase * 16.7 * getResources().getDisplayMetrics().density);
        }
        else {
            return (float) (phase * 18 * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Clears the same static modes and reference as btn_close, but regardless of enlarge mode.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        meter_alt_on = false ;
        meter_hold_on = false ;
        meter_enlarge_on = false ;
        alt_x_value = 0 ;
        alt_y_value = 0 ;
    }


}
