/*
 * Shows a two-axis tilt reading as numbers and as a bubble that moves inside a round gauge,
 * refreshing on a 300 ms timer. The raw readings, unit choice, number formats and device model are
 * read from static fields of MainDigi1300Activity. This activity keeps its own mode flags (ABS,
 * ALT, hold, enlarge) and bubble positions in static fields, so they outlast one instance.
 * onResume posts routine_runnable on the shared Handler, and each run reposts itself until onPause
 * removes it. Each tick updates the connection icon, offsets and formats the reading, and animates
 * the bubble; update_UI then redraws the mode icons and the ALT reference that the button handlers
 * switch.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.abs_offset_dual_x;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.abs_offset_dual_y;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.decimal_type_1;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.decimal_type_2;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.device_model;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.unit_degree;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.unit_inch;
import static com.brarelix.digipaslevelconsolidated.MainDigi1300Activity.unit_mm;

/**
 * Screen for one level: the reading refresh is driven by routine_runnable, and the button handlers
 * below are bound to views by name.
 */
public class BubbleDigi1300Activity extends AppCompatActivity {
    // -----------------------------------------------------
    // 使用 static 變數儲存以下資料,
    // 不會隨著 Activity 的生命週期結束就消逝
    // -----------------------------------------------------
    final static int routine_PERIOD = 300;   // 更新頻率的週期時間 (毫秒)
    /**
     * One Handler is shared by every instance of this screen, so onPause must remove
     * routine_runnable from it. Otherwise the runnable keeps rescheduling itself against a screen
     * that is no longer shown.
     */
    static Handler mHandler_routine = new Handler();
    static boolean meter_abs_on = false;     // 角度計的狀態: ABS
    static boolean meter_alt_on = false;     // 角度計的狀態: Relative. 以按下時的數值為參考
    static boolean meter_hold_on = false;    // 角度計的狀態: Hold on. 保持當下顯示
    static boolean meter_enlarge_on = false; // 角度計的狀態: 放大顯示
    /**
     * Degrees, taken from the raw reading by btn_alt and subtracted from every later reading while
     * ALT is on. Both values are set back to 0 when ALT is switched off.
     */
    static float altvalue_x = 0;    // 儲存按下ALT的時刻的X數值
    static float altvalue_y = 0;    // 儲存按下ALT的時刻的Y數值
    /**
     * Pixel offsets of the bubble from its place in the layout. TranslateAnimation takes deltas
     * from that place, so last_position holds where the previous animation ended, and the next
     * animation starts there to keep the bubble moving without a jump.
     */
    static float destination_position_hor = 0;   // 氣泡動畫目標位置 (水平)
    static float last_position_hor = 0;          // 氣泡目前位置 (水平)
    static float destination_position_ver = 0;   // 氣泡動畫目標位置 (垂直)
    static float last_position_ver = 0;          // 氣泡目前位置 (垂直)
    /**
     * Set once a blink animation for the current connection state has been started, so
     * sync_icon_alpha does not restart it on every tick. onResume clears both flags because
     * onPause cleared the icon's animation.
     */
    static boolean anim_is_running;              // 為了顯示同步狀態圖案的動畫
    static boolean anim_is_running_disconnect;

    // -----------------------------------------------------
    // 使用 Activity 變數儲存以下資料,
    // Activity 的生命週期結束就消逝
    // -----------------------------------------------------
    boolean anim_is_finish = true;         // 上個動畫是否已結束
    /**
     * Counts 300 ms ticks spent at a zeroed reading; the beep fires only once it has passed 20.
     * The counter is not reset when the reading leaves zero, so separate zero periods add up
     * toward the next beep.
     */
    int sound_counter = 0;                 // 發聲的間隔計數
    /**
     * In degrees: the raw reading after the ALT or ABS offset and the zero dead band. In the
     * over-range branch it holds the raw reading, clamped to the gauge edge.
     */
    float display_value_x;                 // 目前顯示的數值
    float display_value_y;
    ImageView bubble;                      // 氣泡水準儀
    ImageView bubble_base;
    ImageView sync_icon;                   // 同步狀態圖
    TextView x_display;                    // 文字顯示
    TextView y_display;
    /**
     * One animation object is shared by the red and green blink. Each state change resets its
     * duration (1000 ms red, 1500 ms green), restarts it and attaches it to the icon.
     */
    AlphaAnimation transparency = new AlphaAnimation(1, 0); // 同步圖示閃爍特效 (不透明->透明)

    // -----------------------------------------------------
    // 定時更新的 Runnable
    // 以下 Runnable 會被 mHandler_routine 持續執行
    // -----------------------------------------------------
    final Runnable routine_runnable = new Runnable() {
        // One refresh tick. The steps run in order: the connection icon, then the numbers and
        // bubble, then update_UI, and last the reschedule, which runs on every tick that reaches
        // the end.
        public void run() {
            // ------------------------------------
            // 狀態燈號同步: 連線中 (綠燈閃爍) 連線結束 (紅燈閃爍)
            // ------------------------------------
            sync_icon_alpha();

            // ------------------------------------
            // 角度計顯示內容
            // ------------------------------------
            // 依放大模式選擇要使用的 TextView
            if (meter_enlarge_on) {
                // The text views are looked up again on every tick, so a change of enlarge mode
                // takes effect on the next tick without the button handlers having to swap them.
                x_display = findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = findViewById(R.id.textView_anglemeter_y_enlarge);
            } else {
                x_display = findViewById(R.id.textView_anglemeter_x);
                y_display = findViewById(R.id.textView_anglemeter_y);
            }

            // The level reports millionths of a degree, e.g. x_value 1234567 gives 1.234567°.
            display_value_x = MainDigi1300Activity.x_value / 1000000.0f; // 單位: 角度
            display_value_y = MainDigi1300Activity.y_value / 1000000.0f; // 單位: 角度

            // 如果目前數值在規格範圍內
            if (display_value_x >= -(MainDigi1300Activity.max_spec) && display_value_x <= MainDigi1300Activity.max_spec &&
                    display_value_y >= -(MainDigi1300Activity.max_spec) && display_value_y <= MainDigi1300Activity.max_spec) {
                // While hold is on, this whole branch is skipped: the text and the bubble keep
                // their last state, and only the hold icon is shown.
                if (meter_hold_on == false) {
                    ImageView hold_icon = findViewById(R.id.image_hold);
                    hold_icon.setVisibility(View.INVISIBLE);
                    // ALT alone subtracts the captured reference, and ABS alone subtracts the ABS
                    // offset from MainDigi1300Activity.
                    if (!meter_abs_on && meter_alt_on) {
                        display_value_x -= altvalue_x;
                        display_value_y -= altvalue_y;
                    } else if (meter_abs_on && !meter_alt_on) {
                        display_value_x -= abs_offset_dual_x;
                        display_value_y -= abs_offset_dual_y;
                    } else if (meter_abs_on && meter_alt_on) {
                        // With both ABS and ALT on, only the ALT reference is subtracted; the ABS
                        // offset is not applied on top of it.
                        display_value_x -= altvalue_x;
                        display_value_y -= altvalue_y;
                    } else if (!meter_abs_on && !meter_alt_on) {
                        // With neither mode on, the raw reading is shown as it is.
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    }

                    // Dead band: readings this close to zero are forced to exactly 0. That turns
                    // the background green and lets the beep counter run. Models 2 and 3 use a
                    // band ten times narrower than the other models.
                    if (device_model == 2 || device_model == 3) { // 0.1度
                        if (display_value_x < 0.0009 && display_value_x > -0.0009)
                            display_value_x = 0;
                        if (display_value_y < 0.0009 && display_value_y > -0.0009)
                            display_value_y = 0;
                    } else { // 1度 或 5度
                        // For example, 0.005° on model 1 is inside ±0.009 and becomes 0, while
                        // 0.012° stays as it is.
                        if (display_value_x < 0.009 && display_value_x > -0.009)
                            display_value_x = 0;
                        if (display_value_y < 0.009 && display_value_y > -0.009)
                            display_value_y = 0;
                    }

                    // Exactly one unit flag is expected to be true; if none is, the text views are
                    // left as they were. Degrees and mm/M use format decimal_type_1, and In/ft
                    // uses decimal_type_2.
                    if (MainDigi1300Activity.unit_degree) {
                        if (meter_enlarge_on == false) {
                            // The normal view sets a font size per unit (30 for degrees, 19 for
                            // mm/M, 20 for In/ft) and writes the unit after each number. The
                            // enlarged view leaves the size alone and puts the unit in the
                            // separate title instead.
                            x_display.setTextSize(30);
                            y_display.setTextSize(30);
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_1, display_value_x) + "°");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_1, display_value_y) + "°");
                        } else {
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_1, display_value_x));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_1, display_value_y));
                            TextView unit_title = findViewById(R.id.textView_unit);
                            unit_title.setText(getString(R.string.unit) + " °");
                        }
                    } else if (MainDigi1300Activity.unit_mm) {
                        if (meter_enlarge_on == false) {
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                            // mm/M is tan(angle) × 1000; see conversion_mm_m.
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
                        } else {
                            TextView unit_title = findViewById(R.id.textView_unit);
                            unit_title.setText(getString(R.string.unit) + " mm/M");
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_x)));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_y)));
                        }
                    } else if (MainDigi1300Activity.unit_inch) {
                        if (meter_enlarge_on == false) {
                            x_display.setTextSize(20);
                            y_display.setTextSize(20);
                            // In/ft is tan(angle) × 12; see conversion_in_ft.
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
                        } else {
                            TextView unit_title = findViewById(R.id.textView_unit);
                            unit_title.setText(getString(R.string.unit) + " In/ft");
                            x_display.setText("X: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_x)));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_y)));
                        }
                    }
                    // ------------------------------------
                    // 氣泡水準儀動畫效果
                    // ------------------------------------
                    if (meter_enlarge_on == false) {
                        // Any exception thrown inside this block is dropped, so the tick still
                        // reaches update_UI and the reschedule.
                        try {
                            bubble.setVisibility(View.VISIBLE);
                            // 0.0 是在吸收範圍內
                            if (display_value_x == 0 && display_value_y == 0) {
                                // The background turns green only on an exact 0 on both axes,
                                // which the dead band above produces.
                                LinearLayout bkground = findViewById(R.id.LinearLayout_bg);
                                // The counter starts at 0 and needs 21 zero ticks to pass 20, so
                                // the 22nd zero tick beeps (about 6.6 s at 300 ms per tick) and
                                // the counter starts again from 0.
                                if (sound_counter > 20) { // 計數超過 20 次才響一聲
                                    sound_counter = 0;
                                    // A new player is created for each beep, and the completion
                                    // listener releases it once the sound ends.
                                    MediaPlayer player = MediaPlayer.create(BubbleDigi1300Activity.this, R.raw.beep3x);
                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    player.start();

                                    //啟動震動
                                    Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    // The phone vibrates together with each beep.
                                    myVibrator.vibrate(500); //單位毫秒
                                } else
                                    sound_counter++;
                                // 如果在吸收範圍內顯示背景為綠色
                                bkground.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
                            } else {
                                // Any reading that is not zero on both axes sets the background
                                // back to white.
                                LinearLayout bk = findViewById(R.id.LinearLayout_bg);
                                bk.setBackgroundColor(getResources().getColor(android.R.color.white));
                            }

                            // A new animation starts only after the last one has ended. With 800
                            // ms animations and 300 ms ticks, the ticks in between leave the
                            // bubble alone.
                            if (anim_is_finish == true) { // 上個動畫已經結束時才進行動畫
                                anim_is_finish = false;

                                // ------------------------------------
                                // 注意! 氣泡的座標原點在螢幕左上角 第四象限在右下方
                                // ------------------------------------
                                if (device_model == 1) {
                                    // 儀器為1度或5度時進行動畫
                                    if (display_value_x >= -1 && display_value_x <= 1 && display_value_y >= -1 && display_value_y <= 1) {
                                        // The inner gauge image and scale are used while both axes
                                        // are within ±1°. Beyond that, up to ±5°, the outer gauge
                                        // is used. If neither range holds, the destination keeps
                                        // its last value and the bubble does not move.
                                        bubble_base.setImageResource(R.mipmap.bubble_circle);
                                        destination_position_hor = different_screen_1300_1(display_value_x);
                                        // Y is negated because screen y grows downward, so a
                                        // positive Y reading moves the bubble up.
                                        destination_position_ver = different_screen_1300_1(-display_value_y);
                                    } else if (display_value_x >= -5 && display_value_x <= 5 && display_value_y >= -5 && display_value_y <= 5) {
                                        bubble_base.setImageResource(R.mipmap.bubble_circle_5);
                                        destination_position_hor = different_screen_1300_5(display_value_x);
                                        destination_position_ver = different_screen_1300_5(-display_value_y);
                                    }
                                } else if (device_model == 2 || device_model == 3) {
                                    // Models 2 and 3 use a ±0.1° inner gauge and a ±2° outer
                                    // gauge, chosen the same way as for model 1.
                                    if (display_value_x >= -0.1 && display_value_x <= 0.1 && display_value_y >= -0.1 && display_value_y <= 0.1) {
                                        bubble_base.setImageResource(R.mipmap.bubble_circle_0_1);
                                        destination_position_hor = different_screen_1500_01(display_value_x);
                                        destination_position_ver = different_screen_1500_01(-display_value_y);
                                    } else if (display_value_x >= -2 && display_value_x <= 2 && display_value_y >= -2 && display_value_y <= 2) {
                                        bubble_base.setImageResource(R.mipmap.bubble_circle_2);
                                        destination_position_hor = different_screen_1500_2(display_value_x);
                                        destination_position_ver = different_screen_1500_2(-display_value_y);
                                    }
                                }
                                TranslateAnimation animation;
                                // Each animation runs from the last end point to the new
                                // destination, both in pixels.
                                animation = new TranslateAnimation(
                                        last_position_hor,
                                        destination_position_hor,
                                        last_position_ver,
                                        destination_position_ver
                                );
                                animation.setDuration(800);
                                // Without fill-after, the bubble would snap back to its layout
                                // place when the animation ends, and the next animation, which
                                // starts from last_position, would jump.
                                animation.setFillAfter(true);          // 此動畫結束後保持動畫結果
                                animation.setFillEnabled(true);        // apply FillAfter
                                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // This is the only place the gate reopens, so an animation
                                        // that never ends blocks all later bubble moves.
                                        anim_is_finish = true; // 此次動畫已結束
                                    }
                                });

                                // The bubble is shown in the normal view only; in the enlarged
                                // view this whole block is skipped.
                                bubble.startAnimation(animation);

                                // The stored position moves to the destination when the animation
                                // starts, not when it ends, so the next animation begins from
                                // where this one will stop.
                                last_position_hor = destination_position_hor;
                                last_position_ver = destination_position_ver;
                            }
                        } catch (Exception e) {
                            // 忽略
                        }
                    }
                } else {
                    // While hold is on, the hold marker is shown each tick; the text and bubble
                    // keep the values drawn before hold.
                    ImageView hold_icon = findViewById(R.id.image_hold);
                    hold_icon.setVisibility(View.VISIBLE);
                }
            }
            // ------------------------------------
            // 如果數值超過規格
            // ------------------------------------
            else {
                // Over range: both axes show the over-range text, and the bubble is pinned to the
                // edge of the outer gauge.
                try { // 超過規格的數字
                    if (!meter_enlarge_on) {
                        // The enlarged view keeps its own size; only the normal view shrinks the
                        // text to 25.
                        x_display.setTextSize(25);
                        y_display.setTextSize(25);
                    }
                    x_display.setText(getString(R.string.over_range));
                    y_display.setText(getString(R.string.over_range));

                    // 讓氣泡符號固定在動畫範圍的最邊上
                    if (device_model == 1) {
                        bubble_base.setImageResource(R.mipmap.bubble_circle_5);
                    } else if (device_model == 2 || device_model == 3) {
                        bubble_base.setImageResource(R.mipmap.bubble_circle_2);
                    }

                    // The same gate applies here, but with a 200 ms animation, so the bubble
                    // reaches the edge faster.
                    if (anim_is_finish == true) { // 上個動畫已經結束時才進行動畫
                        anim_is_finish = false;

                        // 控制範圍，不會跑到oval外
                        if (device_model == 1) {
                            // Each axis is clamped separately to the outer gauge edge. For
                            // example, model 1 with x = 7.3 gives 5, and
                            // different_screen_1300_5(5) gives 5 × 24 × density, which is 240 px
                            // at density 2.
                            if (display_value_x > 5)
                                display_value_x = 5;
                            else if (display_value_x < -5)
                                display_value_x = -5;
                            if (display_value_y > 5)
                                display_value_y = 5;
                            else if (display_value_y < -5)
                                display_value_y = -5;

                            bubble_base.setImageResource(R.mipmap.bubble_circle_5);
                            destination_position_hor = different_screen_1300_5(display_value_x);
                            destination_position_ver = different_screen_1300_5(-display_value_y);

                        } else if (device_model == 2 || device_model == 3) {
                            // Models 2 and 3 clamp to ±2°, the edge of their outer gauge.
                            if (display_value_x > 2) //正數
                                display_value_x = 2;
                            else if (display_value_x < -2) //負數
                                display_value_x = -2;
                            if (display_value_y > 2)
                                display_value_y = 2;
                            else if (display_value_y < -2)
                                display_value_y = -2;

                            bubble_base.setImageResource(R.mipmap.bubble_circle_2);
                            destination_position_hor = different_screen_1500_2(display_value_x);
                            destination_position_ver = different_screen_1500_2(-display_value_y);
                        }
                        TranslateAnimation animation;
                        animation = new TranslateAnimation(
                                last_position_hor,
                                destination_position_hor,
                                last_position_ver,
                                destination_position_ver
                        );
                        // The shorter duration lets the bubble settle at the edge within the 300
                        // ms period, so the gate is open again on the next tick.
                        animation.setDuration(200);
                        animation.setFillAfter(true);           // 此動畫結束後保持動畫結果
                        animation.setFillEnabled(true);         // apply FillAfter
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                anim_is_finish = true; // 此次動畫已結束
                            }
                        });

                        bubble.startAnimation(animation);

                        // As in the in-range path, the stored position becomes the new start point
                        // at once.
                        last_position_hor = destination_position_hor;
                        last_position_ver = destination_position_ver;

                    }
                } catch (Exception e) {
                    // 忽略
                }
            }

            // ------------------------------------
            // 角度計其它內容顯示
            // ------------------------------------
            update_UI();

            // 設定更新畫面的時間間隔
            mHandler_routine.postDelayed(this, routine_PERIOD);
        }
    };

    /**
     * Only builds the views; the refresh loop starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble_digi1300);

        // The fresh layout shows the normal, live mode; enlarge and hold left on by an earlier
        // visit (back always finishes) would send the readings to hidden views or freeze them.
        meter_enlarge_on = false;
        meter_hold_on = false;

        // These are the normal-view text fields; each tick looks them up again according to the
        // enlarge flag.
        x_display = findViewById(R.id.textView_anglemeter_x);
        y_display = findViewById(R.id.textView_anglemeter_y);
        bubble = findViewById(R.id.imageView_bubble_center);
        bubble_base = findViewById(R.id.imageView_bubble_2D_base);
        sync_icon = findViewById(R.id.imageView_sync);
    }

    @Override
    public void onStart() {
        super.onStart();
    }//onStart

    @Override
    public void onResume() {
        super.onResume();

        // The first tick runs right away; after that, each tick posts the next one itself.
        mHandler_routine.post(routine_runnable);//定時更新的Handler

        // ------------------------------------
        // 狀態燈號同步: 重設動畫旗標, 讓圖示動畫重新啟動
        // ------------------------------------
        anim_is_running_disconnect = false;
        anim_is_running = false;
    }//onResume

    @Override
    protected void onPause() {
        super.onPause();
        // The Handler is static and shared, so the loop must be removed here or it would go on
        // running while the screen is hidden.
        mHandler_routine.removeCallbacks(routine_runnable);//停止定時更新

        // 狀態: 同步 切換功能
        if (sync_icon != null)
            sync_icon.clearAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving this screen sets the BLE mode in MainDigi1300Activity back to 0.
        MainDigi1300Activity.Ble_Mode = 0; //reset the op. mode of BLE
    }


//------------------------------------------------------------customized------------------------------------------------------------------------------------
    private void sync_icon_alpha() {
        // 連線狀態: 連線結束 = 紅燈
        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            // The red blink starts once per drop of the connection. States other than connected or
            // disconnected leave the icon and flags unchanged.
            if (anim_is_running_disconnect == false) {
                anim_is_running_disconnect = true;
                // A later reconnection starts the green blink again.
                anim_is_running = false;

                // The icon is looked up again rather than taken from sync_icon, and nothing
                // happens if it is missing.
                ImageView image = findViewById(R.id.imageView_sync);
                if (image != null) {
                    image.setImageResource(R.drawable.sync_red);

                    // The blink is a fade from opaque to transparent and back, 1 s each way,
                    // repeated until the animation is cleared.
                    transparency.setDuration(1000);             // 執行一個動畫花的時間
                    transparency.setRepeatMode(Animation.REVERSE);         // 重複模式
                    transparency.setRepeatCount(Animation.INFINITE);       // 重複次數 = 無限次
                    transparency.start();
                    image.startAnimation(transparency);
                }
            }
        }
        // 連線狀態: 連線中 = 綠燈
        else if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            // The green blink starts once per connection and is slower, at 1.5 s each way.
            if (anim_is_running == false) {
                anim_is_running = true;
                // A later drop starts the red blink again.
                anim_is_running_disconnect = false;

                ImageView image = findViewById(R.id.imageView_sync);
                if (image != null) {
                    image.setImageResource(R.drawable.sync_green);

                    transparency.setDuration(1500);             // 執行一個動畫花的時間
                    transparency.setRepeatMode(Animation.REVERSE);         // 重複模式
                    transparency.setRepeatCount(Animation.INFINITE);       // 重複次數 = 無限次
                    transparency.start();
                    image.startAnimation(transparency);
                }
            }
        }
    }

    //角度計其它內容顯示 update the all display
    private void update_UI() {
        // Shows the mode icons and the ALT reference. It is called at the end of each tick and
        // after every button change, so a new mode appears at once instead of waiting up to 300
        // ms.
        TextView x_display_alt;
        TextView y_display_alt;

        if (meter_enlarge_on) {
            x_display_alt = findViewById(R.id.textView_anglemeter_alt_x_enlarge);
            y_display_alt = findViewById(R.id.textView_anglemeter_alt_y_enlarge);
        } else {
            x_display_alt = findViewById(R.id.textView_anglemeter_alt_x);
            y_display_alt = findViewById(R.id.textView_anglemeter_alt_y);
        }

        // The ABS and ALT icons are red while their mode is on.
        ImageView icon_abs = findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt = findViewById(R.id.imageView_icon_alt_zero);

        // 顯示已測量角度及狀態圖案
        if (meter_abs_on)
            icon_abs.setImageResource(R.mipmap.bubble_abs_red);
        else
            icon_abs.setImageResource(R.mipmap.bubble_abs);

        // The reference values are shown only while ALT is on, converted to the current unit the
        // same way as the live reading.
        if (meter_alt_on) {
            icon_alt.setImageResource(R.mipmap.bubble_alt_red);
            x_display_alt.setVisibility(View.VISIBLE);
            y_display_alt.setVisibility(View.VISIBLE);
            // 更新 ALT 數值
            if (meter_enlarge_on) {
                // In the enlarged view the unit goes in the title, as with the live reading, so
                // the reference lines carry no unit.
                TextView unit_title = findViewById(R.id.textView_unit);
                if (unit_degree) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_1, altvalue_x));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_1, altvalue_y));

                    unit_title.setText(getString(R.string.unit) + " °");
                } else if (unit_mm) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_x)));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_y)));

                    unit_title.setText(getString(R.string.unit) + " mm/M");
                } else if (unit_inch) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_x)));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_y)));

                    unit_title.setText(getString(R.string.unit) + " In/ft");
                }
            } else if (unit_degree) {
                // In the normal view the unit is written after each reference value.
                x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_1, altvalue_x) + "°");
                y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_1, altvalue_y) + "°");
            } else if (unit_mm) {
                x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_x)) + "mm/M");
                y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_y)) + "mm/M");
            } else if (unit_inch) {
                x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_x)) + "In/ft");
                y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_y)) + "In/ft");
            }
        } else {
            // With ALT off, the reference lines are hidden but keep their old text.
            icon_alt.setImageResource(R.mipmap.bubble_alt);
            x_display_alt.setVisibility(View.INVISIBLE);
            y_display_alt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns an angle in degrees into a slope in mm per metre, as tan(angle) × 1000. Works on the
     * magnitude and restores the sign at the end.
     */
    private float conversion_mm_m(float x) {
        float result = 0;

        float fTemp = 0.0f;
        float fValue = 0.0f;

        if (x < 0.0f) fTemp = -x;
        else fTemp = x;

        // Exactly +45 returns 1 without calling tan, giving 1000. −45 goes through tan.
        if (x == 45.0f) fValue = 1.0f;
        else {
            // A magnitude above 90 has 90 taken off first; for example, 100 becomes 10, tan is
            // about 0.1763, and the result is about 176.3.
            if (fTemp > 90.0f) fTemp -= 90;

            // Degrees to radians, then tan. For example, 1° is 0.017453 rad, tan is 0.017455, and
            // the result is about 17.455 mm/M.
            fValue = (float)Math.tan( fTemp/180*Math.PI );

            if (x < 0.0f) fValue = -fValue;
        }

        result = fValue*1000.0f;

        return result;
    }

    /**
     * Same steps as conversion_mm_m, but scaled by 12 to give inches per foot. For example, 1°
     * gives 0.017455 × 12 ≈ 0.2095.
     */
    private float conversion_in_ft(float x) {
        float result = 0;

        float fTemp = 0.0f;
        float fValue = 0.0f;

        if (x < 0.0f) fTemp = -x;
        else fTemp = x;

        if (x == 45.0f) fValue = 1.0f;
        else {
            if (fTemp > 90.0f) fTemp -= 90;

            fValue = (float)Math.tan( fTemp/180*Math.PI );//tan of 45 = 1

            if (x < 0.0f) fValue = -fValue;
        }

        result = fValue*12.0f;

        return result;
    }

    // 依螢幕密度換算氣泡位移的像素
    private float different_screen_1300_1(float value) {
        // Converts degrees on the ±1° gauge into a bubble offset in pixels: value × 111 × density
        // for densities from 1.5 up to 2, and value × 120 × density otherwise. For example, 0.5°
        // at density 3 gives 180 px, and 0.5° at density 1.5 gives 83.25 px.
        float fpixel_1 = 0;
        if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2.0) {
            fpixel_1 = (value * 111) * (getResources().getDisplayMetrics().density);
        } else {
            fpixel_1 = (value * 120) * (getResources().getDisplayMetrics().density);
        }
        return fpixel_1;
    }

    /**
     * Scale for the ±5° gauge: 24 per degree (22.2 for densities from 1.5 up to 2). Since 5 × 24 =
     * 120 and 5 × 22.2 = 111, the gauge edge lands at the same pixel as 1° on the inner gauge.
     */
    private float different_screen_1300_5(float value) {
        float fpixel_5 = 0;
        if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2.0)
            fpixel_5 = (float) ((value * 22.2) * (getResources().getDisplayMetrics().density));
        else
            fpixel_5 = (value * 24) * (getResources().getDisplayMetrics().density);
        return fpixel_5;
    }

    /**
     * Scale for the ±0.1° gauge: 1200 per degree (1110 in the 1.5–2 density band). So 0.1° reaches
     * 120 × density, the same edge as the other gauges.
     */
    private float different_screen_1500_01(float value) {
        float fpixel_01 = 0;
        if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2.0)
            fpixel_01 = (value * 1110) * (getResources().getDisplayMetrics().density);
        else
            fpixel_01 = (value * 1200) * (getResources().getDisplayMetrics().density);
        return fpixel_01;
    }

    /**
     * Scale for the ±2° gauge: 60 per degree (55.5 in the 1.5–2 density band). So 2° also reaches
     * 120 × density (111 × density in that band).
     */
    private float different_screen_1500_2(float value) {
        float fpixel_2 = 0;
        if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2.0)
            fpixel_2 = (float) ((value * 55.5) * (getResources().getDisplayMetrics().density));
        else
            fpixel_2 = (value * 60) * (getResources().getDisplayMetrics().density);
        return fpixel_2;
    }

//------------------------------------------------------------------------------------------------------------------------------------------


//------------------------------------------------------------------------------------------------------------------------------------------
    // 關閉角度計
    public void btn_close(View v) {
        // In the enlarged view, close first leaves enlarge (and hold, if it is on) and stays on
        // this screen. Only a close from the normal view finishes the activity.
        if (meter_enlarge_on) {
            btn_enlarge(v); // hides the enlarged panel and resets its icon

            // The screen is forced back to portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            update_UI(); // 直接更新整個畫面
            x_display = findViewById(R.id.textView_anglemeter_x);
            y_display = findViewById(R.id.textView_anglemeter_y);
            // Hold is switched off here because btn_hold toggles it, which makes the dimmed
            // buttons clickable again.
            if (meter_hold_on)
                btn_hold(v); // gives back the hold icon and the other buttons
        } else {
            finish();
        }
    }

    /**
     * Request code 1 is the ABS screen started by btn_abs. RESULT_OK turns ABS on and
     * RESULT_CANCELED turns it off; any other result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                meter_abs_on = true;
                ImageView icon_abs = findViewById(R.id.imageView_icon_abs);
                icon_abs.setImageResource(R.mipmap.bubble_abs_red);
            }
            if (resultCode == RESULT_CANCELED) {
                meter_abs_on = false;
                ImageView icon_abs = findViewById(R.id.imageView_icon_abs);
                icon_abs.setImageResource(R.mipmap.bubble_abs);
            }
        }
    }

    // 顯示已測量角度及狀態圖案
    public void btn_abs(View v) {
        // Turning ABS on goes through the ABS screen, and the mode is set only when its result
        // comes back. Turning it off happens here at once.
        if (meter_abs_on == false) { // 如果目前是關閉的
            Intent intent = new Intent(BubbleDigi1300Activity.this, ABS_Activity.class);
            // The request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);//要有回傳值 intent, requestcode決定
        } else { // 如果目前是開啟的
            meter_abs_on = false;
            ImageView icon_abs = findViewById(R.id.imageView_icon_abs);
            icon_abs.setImageResource(R.mipmap.bubble_abs);
        }
    }

    // 本次 ALT 起始動作
    public void btn_alt(View v) {
        // The reference is the level's current raw reading, as it is subtracted from the raw
        // reading from then on (ABS on or off), so the display reads zero here.
        if (meter_alt_on == false) { // 如果目前是關閉的
            meter_alt_on = true;
            // Stored in degrees, the same scale the tick uses before subtracting.
            altvalue_x = MainDigi1300Activity.x_value / 1000000.0f;
            altvalue_y = MainDigi1300Activity.y_value / 1000000.0f;
            update_UI();
        } else { // 如果目前是開啟的
            meter_alt_on = false;
            // Zeroing here keeps update_UI and any other reader of these fields from seeing a
            // stale reference.
            altvalue_x = 0;
            altvalue_y = 0;
        }
    }

    /**
     * Cycles the unit from degrees to mm/M to In/ft and back to degrees. If no unit flag is set,
     * nothing changes.
     */
    public void btn_unit(View v) {
        if (unit_degree) {
            unit_mm = true;
            unit_inch = false;
            unit_degree = false;
        } else if (unit_mm) {
            unit_mm = false;
            unit_inch = true;
            unit_degree = false;
        } else if (unit_inch) {
            unit_mm = false;
            unit_inch = false;
            unit_degree = true;
        }
        update_UI();
    }

    // 放大顯示
    public void btn_enlarge(View v) {
        // Shows or hides the enlarged panel and recolours its icon; the tick picks the matching
        // text views from the flag.
        if (meter_enlarge_on == false) { // 目前未開啟 -> 將要開啟
            meter_enlarge_on = true;
            ImageView icon_enlarge = findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.mipmap.bubble_enlarge_red);
            LinearLayout linear_enlarge = findViewById(R.id.LinearLayout_enlarge);
            linear_enlarge.setVisibility(View.VISIBLE);
        } else { // 目前已開啟 -> 將要關閉
            meter_enlarge_on = false;
            ImageView icon_enlarge = findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.mipmap.bubble_enlarge);
            LinearLayout linear_enlarge = findViewById(R.id.LinearLayout_enlarge);
            linear_enlarge.setVisibility(View.GONE);
        }
        // Redraws at once so the ALT views of the panel now shown are filled in.
        update_UI();
    }

    // 停留在相同顯示
    public void btn_hold(View v) {
        // Hold toggles itself, and while it is on it dims the other four mode icons to half alpha
        // (128 of 255) and makes them unclickable. This keeps ABS, ALT, unit and enlarge from
        // changing while the display is frozen.
        ImageView icon_abs = findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView icon_unit = findViewById(R.id.imageView_icon_unit);
        ImageView icon_enlarge = findViewById(R.id.imageView_icon_enlarge);
        ImageView icon_hold = findViewById(R.id.imageView_icon_hold);

        if (meter_hold_on == false) { // 目前未開啟 -> 將要開啟
            meter_hold_on = true;

            icon_hold.setImageResource(R.mipmap.bubble_hold_red);

            // Only these four icons are locked; close and hold itself stay usable, so btn_close
            // can still leave hold.
            icon_abs.setClickable(false);
            icon_alt.setClickable(false);
            icon_unit.setClickable(false);
            icon_enlarge.setClickable(false);

            icon_abs.setAlpha(128);
            icon_alt.setAlpha(128);
            icon_unit.setAlpha(128);
            icon_enlarge.setAlpha(128);
        } else { // 目前已開啟 -> 將要關閉
            meter_hold_on = false;
            icon_hold.setImageResource(R.mipmap.bubble_hold);

            icon_abs.setClickable(true);
            icon_alt.setClickable(true);
            icon_unit.setClickable(true);
            icon_enlarge.setClickable(true);

            // Full alpha, 255, restores the normal look.
            icon_abs.setAlpha(255);
            icon_alt.setAlpha(255);
            icon_unit.setAlpha(255);
            icon_enlarge.setAlpha(255);
        }
    }
//------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back always finishes the screen, even from the enlarged view, unlike btn_close.
        finish();
    }

}
