/*
 * Runs a two-position calibration screen for a device: the user holds it in the front position,
 * then the back position, and then gets a result dialog. Button presses in btn_start set
 * press_to_start_next_step and write MainDigi1300Activity.Ble_Mode to request a step. The runnable
 * r re-reads the public static step flags every half second, along with
 * MainDigi1300Activity.cal_count_down. From these it shows a countdown on the button, moves the
 * progress bar and raises each popup once. The code here only ever clears the step flags, so r
 * reacts when they turn true. Every way out sets Ble_Mode back to measurement_mode and removes r
 * before finishing.
 */
package com.brarelix.digipaslevelconsolidated;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Its state lives in two places: static flags shared with other classes, and instance fields that
 * only this screen's UI uses.
 */
public class CalibrationDigi1300Activity extends AppCompatActivity {

    /**
     * Static, so the values outlive one instance of the screen; that is why onCreate clears them
     * before drawing anything.
     */
    public static boolean cal_step1_done = false;
    public static boolean cal_step2_done = false;
    public static boolean cal_step3_done = false;
    public static boolean cal_step4_done = false;

    /**
     * Set by btn_start and cleared when the popup for a finished step is shown. While it is true,
     * r replaces the button text with the remaining seconds.
     */
    public static boolean press_to_start_next_step =false;

    /**
     * Labels for the four progress-bar states; the code here only moves the bar between states ONE
     * and TWO.
     */
    String[] descriptionData = {"Front", "Back", "Verification","Result"};

    Handler update_UI = new Handler();

    /**
     * One-shot guards. r runs every 500 ms, and these stop it from opening the same popup on every
     * tick once a step flag is true.
     */
    boolean popup_cal_front_done = false;
    boolean popup_cal_back_done = false;

    boolean start_counter_5_sec = false;
    int counter_5_sec = 0;

    int front_value_x = 0;
    int front_value_y = 0;
    int back_value_x = 0;
    int back_value_y = 0;

    /**
     * Seconds the countdown starts from. The button shows countTime minus cal_count_down, so with
     * countTime 15 and cal_count_down 4 it reads "11".
     */
    int countTime = 0;
    int countDownTimer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Model 1 counts from 15 and models 2 and 3 from 25. For any other model both values stay
        // 0, and the button then shows 0 minus cal_count_down.
        if (MainDigi1300Activity.device_model == 1)
        {
            countTime=15;
            countDownTimer=5;
        }
        else if (MainDigi1300Activity.device_model == 2 || MainDigi1300Activity.device_model == 3)
        {
            countTime=25;
            countDownTimer=5;
        }


        // Runs before the layout is set, so leftover static flags from an earlier run cannot make
        // the first tick of r show a popup.
        reset_calibration_after_first_try();

        setContentView(R.layout.activity_calibration_digi1300);

        // Keeps the display awake during the timed steps, which need no touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StateProgressBar stateProgressBar = findViewById(R.id.progressBar_cal_step);
        stateProgressBar.setStateDescriptionData(descriptionData);

        Button button_cal_start = findViewById(R.id.button_cal_start);
        button_cal_start.setText(R.string.start);
        button_cal_start.setClickable(true);


        // Ble_Mode stays unchanged until the user confirms. Confirming switches it to
        // calibration_mode and clears the four step flags once more before the first press of
        // Start.
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getResources().getString(R.string.important))
                .setContentText(getResources().getString(R.string.pls_read_and_follow_instruction))
                .setConfirmText(getResources().getString(R.string.ok))
                .setCustomImage(R.drawable.absback)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.calibration_mode;
                        System.out.println("HEY calibration started 0x13 from OK btn");

                        CalibrationDigi1300Activity.cal_step1_done = false;
                        CalibrationDigi1300Activity.cal_step2_done = false;
                        CalibrationDigi1300Activity.cal_step3_done = false;
                        CalibrationDigi1300Activity.cal_step4_done = false;

                        sweetAlertDialog.dismiss();
                    }
                })
                .show();

        // This starts the polling loop. Every exit path (home, close button, back, cancel on the
        // done dialog) removes the callback before finish(), and onDestroy removes it too, so the
        // loop stops ticking.
        update_UI.post(r);


    }

    /**
     * The toolbar home arrow leaves the same way as btn_close and onBackPressed: measurement_mode,
     * stop the loop, finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.measurement_mode;
                update_UI.removeCallbacks(r);
                finish();
                break;
        }
        // Returns true for every item, so no menu item is passed on to the default handling.
        return true;
    }

    /**
     * Puts the screen back at its first step. It clears the press flag, both popup guards and all
     * four step flags, and leaves Ble_Mode and the 5-second counter to the caller.
     */
    void reset_calibration_after_first_try()
    {
         press_to_start_next_step =false;

         popup_cal_front_done = false;
         popup_cal_back_done = false;

         cal_step1_done = false;
         cal_step2_done = false;
         cal_step3_done = false;
         cal_step4_done = false;
    }

    /**
     * Takes a View so it can serve as a click handler. It must remove r before finish(), or the
     * pending post would still hold this activity.
     */
    public void btn_close(View v)
    {
        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.measurement_mode;
        update_UI.removeCallbacks(r);
        finish();
    }

    /**
     * Handles both kinds of press: a measurement request before the steps are done, and arming the
     * counter once they are.
     */
    public void btn_start(View v)
    {

        press_to_start_next_step = true;

        Button button_cal_start = findViewById(R.id.button_cal_start);
        // Made unclickable so a second press cannot resend the request. Only a popup method or a
        // dialog button turns it back on.
        button_cal_start.setClickable(false);

        // Once both steps are done, a press only arms the 5-second counter and leaves Ble_Mode
        // untouched. Before that, a press requests a measurement with calibration_step.
        if (cal_step1_done && cal_step2_done)
        {
            counter_5_sec = 0;
            start_counter_5_sec = true;

        }
        else MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.calibration_step;

    }

    /**
     * Called once, right after step 1 is reported done. It restores "Start" and clickability so
     * the user can begin the back-position measurement.
     */
    private void popup_turn_device_back() {
        new SweetAlertDialog(CalibrationDigi1300Activity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getResources().getString(R.string.abs_position2))
                .setContentText(getResources().getString(R.string.pop_up_turn_device_back))
                .setConfirmText(getResources().getString(R.string.ok))
                .setCustomImage(R.drawable.absback)
                .show();

        Button button_cal_start = findViewById(R.id.button_cal_start);
        button_cal_start.setText(R.string.start);
        button_cal_start.setClickable(true);
    }

    /**
     * Same pattern as popup_turn_device_back, but it shows the front image and labels the button
     * "Verify".
     */
    private void popup_turn_device_front_verify() {
        new SweetAlertDialog(CalibrationDigi1300Activity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getResources().getString(R.string.abs_position3))
                .setContentText(getResources().getString(R.string.pop_up_turn_device_verify_front))
                .setConfirmText(getResources().getString(R.string.ok))
                .setCustomImage(R.drawable.absfront)
                .show();

        Button button_cal_start = findViewById(R.id.button_cal_start);
        button_cal_start.setText(R.string.verify);
        button_cal_start.setClickable(true);
    }

    /**
     * Back-position counterpart of the front verify popup, with the back image and the "Verify"
     * label.
     */
    private void popup_turn_device_back_verify() {
        new SweetAlertDialog(CalibrationDigi1300Activity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getResources().getString(R.string.abs_position4))
                .setContentText(getResources().getString(R.string.pop_up_turn_device_verify_front))
                .setConfirmText(getResources().getString(R.string.ok))
                .setCustomImage(R.drawable.absback)
                .show();

        Button button_cal_start = findViewById(R.id.button_cal_start);
        button_cal_start.setText(R.string.verify);
        button_cal_start.setClickable(true);
    }

    /**
     * Both buttons bring the screen back to step one. They reset the flags, set Ble_Mode to
     * calibration_mode, put the bar at ONE and restore the front text and image. Only the confirm
     * button also opens the video link.
     */
    private void popup_calibration_failed() {

        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getResources().getString(R.string.calibration_failed))
                .setContentText("See video on how to Calibrate?")
                .setConfirmText(getResources().getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        reset_calibration_after_first_try();
                        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.calibration_mode;

                        StateProgressBar stateProgressBar = findViewById(R.id.progressBar_cal_step);
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);

                        TextView textView_position = findViewById(R.id.textView_position);
                        textView_position.setText(R.string.abs_position1);
                        ((ImageView) findViewById(R.id.imageView_position)).setImageResource(R.mipmap.absfront);

                        Button button_cal_start = findViewById(R.id.button_cal_start);
                        button_cal_start.setText(R.string.start);
                        button_cal_start.setClickable(true);
                        // ACTION_VIEW with a web URI passes the link to whichever app on the phone
                        // handles it. The reset above has already run, so returning shows a fresh
                        // step one.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.youtube.com/embed/3Me8C0YhnAs"));
                        startActivity(i);

                    }
                })
                .setCancelButton("RETRY", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();

                        // Same reset as the confirm button, without leaving the screen.
                        reset_calibration_after_first_try();
                        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.calibration_mode;

                        StateProgressBar stateProgressBar = findViewById(R.id.progressBar_cal_step);
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);

                        TextView textView_position = findViewById(R.id.textView_position);
                        textView_position.setText(R.string.abs_position1);
                        ((ImageView) findViewById(R.id.imageView_position)).setImageResource(R.mipmap.absfront);

                        Button button_cal_start = findViewById(R.id.button_cal_start);
                        button_cal_start.setText(R.string.start);
                        button_cal_start.setClickable(true);


                    }
                })
                .show();
    }

    /**
     * Raised once by r when both steps are done. By then r has already set Ble_Mode to read_value.
     */
    private void popup_calibration_done() {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getResources().getString(R.string.calibration_done))
                .setContentText(getResources().getString(R.string.calibration_done_check))
                .setConfirmText(getResources().getString(R.string.watch))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    // The "watch" button resets the screen to step one like the failure dialog and
                    // then opens the same link.
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        reset_calibration_after_first_try();
                        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.calibration_mode;

                        StateProgressBar stateProgressBar = findViewById(R.id.progressBar_cal_step);
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);

                        TextView textView_position = findViewById(R.id.textView_position);
                        textView_position.setText(R.string.abs_position1);
                        ((ImageView) findViewById(R.id.imageView_position)).setImageResource(R.mipmap.absfront);

                        Button button_cal_start = findViewById(R.id.button_cal_start);
                        button_cal_start.setText(R.string.start);
                        button_cal_start.setClickable(true);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.youtube.com/embed/3Me8C0YhnAs"));
                        startActivity(i);
                    }
                })
                .setCancelButton(getString (R.string.cancel),  new SweetAlertDialog.OnSweetClickListener() {
                    // Cancel clears only the press flag and steps 1 and 2. It does not touch
                    // Ble_Mode, so read_value is still set when the screen closes.
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();

                        press_to_start_next_step =false;

                        cal_step1_done = false;
                        cal_step2_done = false;

                        // An empty intent: the caller gets only the RESULT_OK code.
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK,returnIntent);

                        update_UI.removeCallbacks(r);

                        finish();


                    }
                })
                .show();
    }

    /**
     * Back does the same as btn_close rather than the default finish. This way Ble_Mode is
     * restored and the loop is stopped.
     */
    @Override
    public void onBackPressed() {
        MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.measurement_mode;
        update_UI.removeCallbacks(r);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the system destroys the screen (e.g. on rotation), the loop is not left ticking.
        update_UI.removeCallbacks(r);
    }

    // Polls the calibration step flags every 500 ms and updates the UI accordingly
    Runnable r = new Runnable() {
        @Override
        public void run() {

            // Step 1 is still running. After a press the button shows the countdown, for example
            // 25 - 10 = "15" on model 2.
            if (cal_step1_done==false)
            {
                if (press_to_start_next_step)
                {
                    Button button_cal_start = findViewById(R.id.button_cal_start);
                    button_cal_start.setClickable(false);
                    button_cal_start.setText(String.valueOf(countTime-MainDigi1300Activity.cal_count_down));
                }
            }
            else
            {
                // First tick after step 1 is done: the press flag is cleared and the back-position
                // popup opens, and the guard keeps it from opening again.
                if ((cal_step1_done == true) && (popup_cal_front_done == false))
                {
                    press_to_start_next_step =false;
                    popup_cal_front_done = true;
                    popup_turn_device_back();
                }
            }

            // Step 2 is running. The countdown is shown only after the user has pressed Start
            // again for the back position.
            if (cal_step1_done && (cal_step2_done==false))
            {
                if (press_to_start_next_step)
                {
                    Button button_cal_start = findViewById(R.id.button_cal_start);
                    button_cal_start.setClickable(false);
                    button_cal_start.setText(String.valueOf(countTime-MainDigi1300Activity.cal_count_down));
                }

            }
            else
            {
                // This else branch also runs when step 1 is not yet done. The three-part test lets
                // the done dialog open only when both steps are true, and only once.
                if ((cal_step1_done == true) && (cal_step2_done == true) && (popup_cal_back_done == false))
                {

                    press_to_start_next_step =false;
                    popup_cal_back_done = true;
                    // Sets read_value before the dialog opens, so the mode change does not depend
                    // on which dialog button is pressed.
                    MainDigi1300Activity.Ble_Mode = MainDigi1300Activity.read_value;

                    popup_calibration_done();
                }
            }


            // Repeated on every tick while the screen waits for step 2, so the bar, text and image
            // stay on the back position. The dialog handlers put them back to state ONE.
            if (cal_step1_done && (cal_step2_done==false)) {
                StateProgressBar stateProgressBar = findViewById(R.id.progressBar_cal_step);
                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);

                TextView textView_position = findViewById(R.id.textView_position);
                textView_position.setText(R.string.abs_position2);

                ImageView imageView_position = findViewById(R.id.imageView_position);
                imageView_position.setImageResource(R.mipmap.absback);
            }

            // Posting itself again keeps the loop going; removeCallbacks(r) drops the pending post
            // and ends it.
            update_UI.postDelayed(this, 500);
        }
    };


}
