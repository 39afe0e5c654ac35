/*
 * Runs a two-position calibration: each button press starts a 20-second countdown that fills a
 * progress bar, and when it ends the current tilt reading is taken from static fields of
 * MainDigi1300Activity, or from MultipleDeviceDigi1300Activity when abs_for_device2 is set, and
 * scaled down by one million. The first finished countdown stores that reading as the dual offset
 * and switches the picture and text to the second position. The second countdown averages its
 * reading with the stored one, returns RESULT_OK and closes. The step1_done flag and the timer_abs
 * field carry state between the two presses, and closing early returns RESULT_CANCELED.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ABS_Activity extends AppCompatActivity {

    private static int xvalue_abs_dual;
    private static int yvalue_abs_dual;
    /**
     * Set after the first countdown ends; it decides whether the next finish stores a fresh offset
     * or averages into the stored one.
     */
    private boolean step1_done = false;
    /**
     * Number of ticks in the running countdown; each tick adds 5 percent to the displayed
     * progress.
     */
    private int count = 0;

    private TextView tv_percentage;
    private TextView tv_instruction;
    private ImageView pic_position;
    private ProgressBar progressBar;
    private CountDownTimer timer_abs;


    /**
     * Keeps the pair in static fields, so the values are shared by every instance of this screen.
     */
    public static void xyvalue(int x_data,int y_data){
        xvalue_abs_dual = x_data;
        yvalue_abs_dual = y_data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abs);

        count=0;
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        progressBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.DST_IN);
        pic_position = findViewById(R.id.imageView_position);
        pic_position.setImageResource(R.mipmap.absfront);
        tv_percentage = findViewById(R.id.textView_percentage);
        tv_percentage.setText("" + 0 + "%");

    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public synchronized void  onResume()
    {
        super.onResume();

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
        // A countdown still running would write the offsets and finish after the screen is gone.
        if (timer_abs != null)
            timer_abs.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // If the first position already finished, its single reading stays in the offset
                // fields.
                count=0;
                setResult(RESULT_CANCELED, new Intent());
                finish();


                break;
        }

        return true;
    }

    public void btn_close(final View view){

        count=0;
        setResult(RESULT_CANCELED, new Intent());
        finish();

    }

    public void btn_abs_dual(final View view){

        tv_percentage = findViewById(R.id.textView_percentage);
        tv_instruction = findViewById(R.id.textView_abs_dual_instruction);

        final Button btn_on_abs = findViewById(R.id.button_abs_dual);
        btn_on_abs.setVisibility(View.INVISIBLE);

        // A countdown starts only when none exists; onFinish sets the field back to null so the
        // next press can start another.
        if (timer_abs == null) {

            // Runs 20000 ms with a tick every 1000 ms, so the percentage climbs in steps of 5
            // towards 100.
            timer_abs = new CountDownTimer(20000, 1000) {

                public void onTick(long millisUntilFinished) {

                    count = count + 1;
                    tv_instruction.setText("Please wait, do not move the device.");
                    tv_percentage.setText("" + count * 5 + "%");
                    progressBar.setProgress(count * 5);
                }

                public void onFinish() {


                    count = 0;
                    progressBar.setProgress(0);
                    tv_percentage.setText("" + 0 + "%");

                    // The button is shown again at every finish; on the second pass it is hidden
                    // again just before the screen closes.
                    btn_on_abs.setVisibility(View.VISIBLE);

                    if (step1_done){

                        if (MultipleDeviceDigi1300Activity.abs_for_device2){

                            // Averages the stored first reading with the second: a first x2_value
                            // of 1500000 gives 1.5, a second of 2500000 gives 2.5, and the saved
                            // offset becomes (1.5 + 2.5) / 2 = 2.0.
                            MainDigi1300Activity.abs_offset_dual_x2  = (MainDigi1300Activity.abs_offset_dual_x2+ ((float) MultipleDeviceDigi1300Activity.x2_value)/1000000f)/2 ;
                            MainDigi1300Activity.abs_offset_dual_y2 = (MainDigi1300Activity.abs_offset_dual_y2+ ((float) MultipleDeviceDigi1300Activity.y2_value)/1000000f)/2 ;
                        }
                        else {

                            MainDigi1300Activity.abs_offset_dual_x = (MainDigi1300Activity.abs_offset_dual_x + ((float) MainDigi1300Activity.x_value)/1000000f)/2;
                            MainDigi1300Activity.abs_offset_dual_y = (MainDigi1300Activity.abs_offset_dual_y + ((float) MainDigi1300Activity.y_value)/1000000f)/2;

                        }

                        btn_on_abs.setVisibility(View.INVISIBLE);
                        timer_abs.cancel();
                        timer_abs = null;

                        // The caller gets RESULT_OK only after both positions have been read.
                        setResult(RESULT_OK, new Intent());

                        finish();

                    }
                    else {

                        if (MultipleDeviceDigi1300Activity.abs_for_device2){

                            // First position: any earlier offset is overwritten with the raw
                            // reading scaled down by one million.
                            MainDigi1300Activity.abs_offset_dual_x2 = ((float) MultipleDeviceDigi1300Activity.x2_value)/1000000f;
                            MainDigi1300Activity.abs_offset_dual_y2 = ((float) MultipleDeviceDigi1300Activity.y2_value)/1000000f;
                        }
                        else {

                            MainDigi1300Activity.abs_offset_dual_x = ((float) MainDigi1300Activity.x_value)/1000000f;
                            MainDigi1300Activity.abs_offset_dual_y = ((float) MainDigi1300Activity.y_value)/1000000f;
                        }

                        step1_done = true;
                        btn_on_abs.setText("  Continue  ");
                        tv_instruction.setText("Position 2: Please place the device as shown in following picture. Press button to continue:");
                        pic_position = findViewById(R.id.imageView_position);
                        pic_position.setImageResource(R.mipmap.absback);

                        // Dropping the timer lets the same button, now labelled Continue, start
                        // the second countdown.
                        timer_abs.cancel();
                        timer_abs = null;
                    };

                }
            }.start();
        }
    }
}
