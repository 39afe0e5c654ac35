/*
 * Shows a live camera preview with the X and Y readings from MainDigi1300Activity laid over it,
 * refreshed by a 200 ms handler loop, and saves a screenshot of the frame when a picture is taken.
 * Each loop run scales both raw values, checks them against the range, applies the abs offsets and
 * the alt reference, zeroes a small dead band, rounds, and writes text in degrees, mm/M or In/ft;
 * update_UI then repaints the icons. Static flags for abs, alt, hold and enlarge, plus the unit
 * flags on MainDigi1300Activity, are the shared state that the button handlers toggle and the loop
 * reads. A picture ends in onPictureTaken, whose setupImageDisplay freezes the reading, shows the
 * still, locks the icons and writes a JPEG; back, home or close return to the live view through
 * setupImageCapture. The camera is opened in onResume, attached to the surface in the surface
 * callbacks and released in onPause.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own JPEG picture callback, which receives the bytes from takePicture, and as the
 * holder callback for the preview surface.
 */
public class CameraAngleActivity extends AppCompatActivity implements Camera.PictureCallback,
        SurfaceHolder.Callback {

    /**
     * Intent extra key under which mDoneButtonClickListener returns the JPEG bytes with RESULT_OK.
     */
    public static final String EXTRA_CAMERA_DATA = "camera_data";

    /**
     * Bundle key that carries mIsCapturing across recreation of the activity.
     */
    private static final String KEY_IS_CAPTURING = "is_capturing";

    /**
     * Open camera or null; set in onResume, released and cleared in onPause, and checked for null
     * before most uses.
     */
    private Camera mCamera;
    /**
     * Shows the decoded still after a capture; kept invisible while the live preview is up.
     */
    private ImageView mCameraImage;
    private SurfaceView mCameraPreview;
    private ImageView mCaptureImageButton;
    /**
     * JPEG bytes of the last picture, set in onPictureTaken; null until a picture is taken, which
     * onRestoreInstanceState uses to pick the live view.
     */
    private byte[] mCameraData;
    /**
     * Whether the preview should run; set true in onCreate and otherwise changed only from the
     * saved bundle.
     */
    private boolean mIsCapturing;

    /**
     * Delay in milliseconds between runs of the refresh loop.
     */
    static final int    routine_PERIOD = 200;
    /**
     * Static, so one handler serves every instance of the activity; the self-posting runnable must
     * be removed from it in onDestroy.
     */
    static Handler mHandler_routine = new Handler();

    /**
     * display is the normal reading box; x_display and y_display are the enlarge-mode boxes,
     * looked up on each refresh while enlarge is on.
     */
    TextView display,x_display,y_display;
    /**
     * Last reading after scaling, offsets, dead band and rounding; btn_alt copies it as the
     * reference and setupImageDisplay prints it.
     */
    float display_value_x, display_value_y;
    /**
     * Static mode flags, so they outlive the activity instance and keep their values when it is
     * opened again in the same process.
     */
    static boolean meter_abs_on = false, meter_alt_on = false, meter_hold_on = false, meter_enlarge_on = false;
    /**
     * Reference that alt mode subtracts from each axis; starts at zero and is set back to zero
     * when btn_alt turns alt off.
     */
    static float altvalue_x = 0 , altvalue_y = 0;
    /**
     * Offset from the touch point to the value box's corner, set on ACTION_DOWN so the box keeps
     * the same spot under the finger while dragged.
     */
    float dX = 0, dY = 0;
    LayoutInflater controlInflater = null;

    /**
     * True while the saved still and screenshot texts are shown; back, home and close check it to
     * return to the live view instead of finishing.
     */
    private boolean screenshot_on = false;

    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    /**
     * Screen size in pixels taken in onCreate, used by onResume as the preview dimensions.
     */
    int             width = 0,
            height = 0;

    /**
     * Builds the view, registers for surface events, makes the value box draggable and starts the
     * refresh loop; opening the camera is left to onResume.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_camera_angle );

        // Keeps the screen from turning off while this activity's window is shown.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCameraImage = ( ImageView )findViewById( R.id.camera_image_view );
        // Hidden until a picture has been taken; the live preview fills that area meanwhile.
        mCameraImage.setVisibility( View.INVISIBLE );

        mCameraPreview = ( SurfaceView )findViewById( R.id.preview_view );
        SurfaceHolder surfaceHolder = mCameraPreview.getHolder();

        // Registering here makes surfaceCreated and surfaceChanged run once the preview surface
        // exists, which can be after onResume has opened the camera.
        surfaceHolder.addCallback( this );

        mCaptureImageButton = ( ImageView )findViewById( R.id.imageView_capture );
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

        mIsCapturing = true;

        // These values feed the preview size chosen in onResume.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

// ### dragable text box===============================================
        final TextView textView_anglemeter_value = findViewById(R.id.textView_anglemeter_value);

        // A separate reading of the display size, used only for the drag bounds below.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float screenHight = metrics.heightPixels;
        final float screenWidth = metrics.widthPixels;

        textView_anglemeter_value.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)
                        textView_anglemeter_value.getLayoutParams();
                // The icon strip's height is read on every touch event, so the bottom bound
                // follows the current layout; it is 0 before that view has been laid out.
                final float icon_size = findViewById(R.id.LinearLayout_icons).getHeight();
                Log.i("TAG",String.valueOf(icon_size));
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: a box at x = 100 touched at raw x = 150 gives dX = -50; a move
                        // to raw x = 300 then places the box at 250.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;

                        // A move that would put the box on or past any edge is dropped entirely
                        // rather than clamped. The bottom limit also leaves room for the icon
                        // strip's height, in pixels like the screen size.
                        if ((newX <= 0                                  // left edge.
                                || newX >= screenWidth - view.getWidth())    // right edge.
                                || (newY <= 0                                // top edge.
                                || newY >= screenHight - view.getHeight() - icon_size)) // bottom edge.
                            break;

                        view.setX(newX);
                        view.setY(newY);
                        break;
                    default:
                        break;
                }
                // Returning true for every event, ACTION_DOWN included, keeps the following MOVE
                // events coming to this listener.
                return true;
            }
        });
//=========================================================================================

        display = findViewById( R.id.textView_anglemeter_value );
        // Starts the refresh loop at once; from then on the runnable posts itself again after each
        // run.
        mHandler_routine.post( routineRunnable );
    }

    /**
     * One refresh: reads the raw readings, turns them into the shown values, writes the text for
     * the current unit and mode, repaints the icons and schedules the next run.
     */
    final Runnable routineRunnable = new Runnable() {
        public void run() {
            // The target views are looked up on each run, so turning enlarge on or off takes
            // effect at the next refresh.
            if(meter_enlarge_on){
                x_display = findViewById( R.id.textView_anglemeter_x_enlarge);
                y_display = findViewById( R.id.textView_anglemeter_y_enlarge);
            }else {
                display = findViewById( R.id.textView_anglemeter_value );
            }

            // The static readings are divided by one million; for example 1500000 becomes 1.5.
            display_value_x = MainDigi1300Activity.x_value / 1000000f;
            display_value_y = MainDigi1300Activity.y_value / 1000000f;

            // Both axes must lie within plus or minus max_spec, bounds included; if either falls
            // outside, only the over-range text is written and the hold, offset and unit logic is
            // skipped for this run.
            if (display_value_x >= -MainDigi1300Activity.max_spec && display_value_x <= MainDigi1300Activity.max_spec &&
                    display_value_y >= -MainDigi1300Activity.max_spec && display_value_y <= MainDigi1300Activity.max_spec) {
                // Under hold the reading text is left as last written and only the hold marker is
                // shown, so the value freezes while the loop keeps running.
                if (!meter_hold_on) {
                    findViewById(R.id.imageView_onhold).setVisibility(View.INVISIBLE);
                    // The reference from btn_alt is subtracted whenever alt is on, and the abs
                    // offsets whenever abs is on: a reference taken while abs is on is a shown,
                    // abs-corrected reading. With neither on, the raw value is shown.
                    if (!meter_abs_on && meter_alt_on) {
                        display_value_x = display_value_x - altvalue_x;
                        display_value_y = display_value_y - altvalue_y;
                    } else if (meter_abs_on && !meter_alt_on) {
                        display_value_x = display_value_x - MainDigi1300Activity.abs_offset_dual_x;
                        display_value_y = display_value_y - MainDigi1300Activity.abs_offset_dual_y;
                    } else if (meter_abs_on && meter_alt_on) {
                        // Example of the combined case: a raw 2.0 with abs offset 0.5 and
                        // reference 1.0 is shown as 0.5.
                        display_value_x = display_value_x - MainDigi1300Activity.abs_offset_dual_x - altvalue_x;
                        display_value_y = display_value_y - MainDigi1300Activity.abs_offset_dual_y - altvalue_y;
                    } else if (!meter_abs_on && !meter_alt_on) {
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    }
                    // Readings nearer to zero than the band are shown as exactly 0: models 2 and 3
                    // use 0.0009, all others 0.009. For example -0.005 becomes 0 on other models
                    // but stays -0.005 on models 2 and 3.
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
                    // Each value is formatted and parsed back, so the stored number equals the
                    // text shown; btn_alt therefore captures the shown reading, and the reference
                    // is rounded the same way on every run.
                    altvalue_x = Float.valueOf(String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, altvalue_x));
                    altvalue_y = Float.valueOf(String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, altvalue_y));
                    display_value_x = Float.valueOf(String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, display_value_x));
                    display_value_y = Float.valueOf(String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, display_value_y));

                    // btn_unit keeps one of the three unit flags set; if none is true, no reading
                    // text is written on this run.
                    if (MainDigi1300Activity.unit_degree) {
                        if (meter_enlarge_on) {
                            ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " °");
                            x_display.setText("X: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_1, display_value_x));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_1, display_value_y));
                        } else {
                            // TextView.setTextSize(float) takes sp; degree text is drawn at 25,
                            // larger than the mm/M and In/ft text at 19.
                            display.setTextSize(25);
                            if (meter_alt_on) {
                                String line1 = "(Ref. X: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, altvalue_x) + "°" +
                                        " Ref. Y: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, altvalue_y) + "°)     \n" +
                                        "X: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, display_value_x) + "°" +
                                        " Y: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, display_value_y) + "°";
                                SpannableString ss = new SpannableString(line1);
                                // Characters 0 to 33, the start of the string where the reference
                                // line sits, are drawn at half size; the mm/M and In/ft branches
                                // use 39 and 41 for their longer labels.
                                ss.setSpan(new RelativeSizeSpan(0.50f), 0, 33, 0); // set size
                                display.setText(ss);
                            } else {
                                display.setText("X: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, display_value_x) + "°"
                                        + " Y: " + String.format(Locale.ENGLISH,
                                        MainDigi1300Activity.decimal_type_1, display_value_y) + "°");
                            }
                        }
                    } else if (MainDigi1300Activity.unit_mm) {
                        if (meter_enlarge_on) {
                            ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " mm/M");
                            // display_value holds degrees in every unit; mm/M and In/ft values are
                            // derived from it only when the text is built.
                            x_display.setText("X: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)));
                        } else {
                            display.setTextSize(19);
                            if (meter_alt_on) {
                                String ref_x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(altvalue_x));
                                String ref_y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(altvalue_y));
                                String x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(display_value_x));
                                String y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(display_value_y));
                                String line1 = "(" + "Ref. X: " + ref_x + "mm/M" + " Ref. Y: " + ref_y + "mm/M)     \n" +
                                        "X: " + x + "mm/M" + " Y: " + y + "mm/M";
                                SpannableString ss = new SpannableString(line1);
                                ss.setSpan(new RelativeSizeSpan(0.50f), 0, 39, 0); // set size
                                display.setText(ss);
                            } else {
                                display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(display_value_x)) + "mm/M"
                                        + " Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1,
                                        conversion_mm_m(display_value_y)) + "mm/M");
                            }
                        }
                    } else if (MainDigi1300Activity.unit_inch) {
                        if (meter_enlarge_on) {
                            ((TextView) findViewById(R.id.textView_unit)).setText(getString(R.string.unit) + " In/ft");
                            // In/ft values use decimal_type_2 where degrees and mm/M use
                            // decimal_type_1.
                            x_display.setText("X: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH,
                                    MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)));
                        } else {
                            display.setTextSize(19);
                            if (meter_alt_on) {
                                String ref_x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(altvalue_x));
                                String ref_y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(altvalue_y));
                                String x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(display_value_x));
                                String y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(display_value_y));
                                String line1 = "(" + "Ref. X: " + ref_x + "In/ft" + " Ref. Y: "
                                        + ref_y + "In/ft)     \n" + "X: " + x + "In/ft" + " Y: " + y + "In/ft";
                                SpannableString ss = new SpannableString(line1);
                                ss.setSpan(new RelativeSizeSpan(0.50f), 0, 41, 0); // set size
                                display.setText(ss);
                            } else {
                                display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(display_value_x)) + "In/ft"
                                        + " Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_2,
                                        conversion_in_ft(display_value_y)) + "In/ft");
                            }
                        }
                    }
                } else {
                    findViewById(R.id.imageView_onhold).setVisibility(View.VISIBLE);
                }
            } else {
                // Any exception from writing the over-range text is swallowed, so the run still
                // reaches its rescheduling below.
                try{
                    display.setText(getString(R.string.over_range));
                }catch (Exception e){}
            }

            // Icons and enlarge reference boxes are repainted on every run, so handlers that only
            // change a flag, such as btn_alt turning alt off, show the change within one period.
            update_UI();
            // The runnable reschedules itself for one refresh every 200 ms, which is five per
            // second. It is posted once from onCreate and removed in onDestroy.
            mHandler_routine.postDelayed( this, routine_PERIOD );
        }
    };

    /**
     * Opens the camera only when none is held, so an onResume without a preceding onPause keeps
     * the existing one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if ( mCamera == null ) {
            try {
                // Camera.open takes the first back-facing camera and returns null when there is
                // none; that case, or any exception in this block, ends in the toast.
                mCamera = Camera.open();
                // Attaching the holder here covers the case where the surface already exists and
                // surfaceCreated has already run.
                mCamera.setPreviewDisplay( mCameraPreview.getHolder() );
                if ( mIsCapturing ) {
                    mCamera.startPreview();
                }
                Camera.Parameters parameters = mCamera.getParameters();
                WindowManager wmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
                // For rotations 0 and 180 the screen width and height are swapped in the preview
                // size; rotation 0 also turns the display by 90 degrees and rotation 270 by 180.
                if(wmanager.getDefaultDisplay().getRotation()==Surface.ROTATION_0){
                    parameters.setPreviewSize(height, width);
                    mCamera.setDisplayOrientation(90);
                }else if(wmanager.getDefaultDisplay().getRotation()==Surface.ROTATION_90){
                    parameters.setPreviewSize(width, height);
                } else if(wmanager.getDefaultDisplay().getRotation()==Surface.ROTATION_180){
                    parameters.setPreviewSize(height, width);
                } else if(wmanager.getDefaultDisplay().getRotation()==Surface.ROTATION_270){
                    parameters.setPreviewSize(width, height);
                    mCamera.setDisplayOrientation(180);
                }

            } catch ( Exception exception ) {
                Toast.makeText( this, "Unable to open camera.", Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Releasing the camera frees it for other apps; clearing the field makes the next onResume
     * open it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ( mCamera != null ) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-posting loop; because the handler is static, the runnable would otherwise
        // keep running and keep this activity referenced.
        mHandler_routine.removeCallbacks( routineRunnable );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Request code 1 comes from btn_abs: ABS_Activity's OK turns abs on, anything else off.
        if ( requestCode == 1 ) {
            meter_abs_on = resultCode == RESULT_OK;
            // Repaints the abs icon at once instead of waiting for the next refresh.
            update_UI();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Only the capture flag is saved; the picture bytes are not written to the bundle.
        outState.putBoolean( KEY_IS_CAPTURING, mIsCapturing );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );

        // With no saved flag the default is true exactly when no picture is held; in a recreated
        // instance mCameraData is still null here, so the live-view branch runs.
        mIsCapturing = savedInstanceState.getBoolean( KEY_IS_CAPTURING, mCameraData == null );

        if ( mCameraData != null ) {
            setupImageDisplay();
        } else {
            setupImageCapture();
        }
    }

    /**
     * Receives the JPEG bytes from takePicture, after which the camera's preview has stopped;
     * setupImageDisplay shows and saves the result.
     */
    @Override
    public void onPictureTaken( byte[] data, Camera camera ) {
        mCameraData = data;

        setupImageDisplay();
    }

    /**
     * Restarts the preview after each change of the surface's size or format while capturing; the
     * holder was attached in surfaceCreated or onResume.
     */
    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        if ( mCamera != null ) {
            try {
                if ( mIsCapturing ) {
                    mCamera.startPreview();
                }
            } catch ( Exception exception ) {
                Toast.makeText( this, "Unable to start camera preview.", Toast.LENGTH_LONG ).show();
            }
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        try {
            // mCamera stays null when onResume could not open the camera.
            if ( mCamera != null ) {
                mCamera.setPreviewDisplay( holder );
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is released here; onPause releases the camera.
     */
    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
    }

    /**
     * In screenshot mode the home button re-enables every icon, hides the screenshot texts and
     * returns to the live preview; otherwise it finishes. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {

            if(screenshot_on){
                screenshot_on = false;

                findViewById(R.id.imageView_capture).setClickable(true);
                findViewById(R.id.imageView_icon_abs).setClickable(true);
                findViewById(R.id.imageView_icon_alt_zero).setClickable(true);
                findViewById(R.id.imageView_icon_unit).setClickable(true);
                findViewById(R.id.imageView_icon_enlarge).setClickable(true);
                findViewById(R.id.imageView_icon_hold).setClickable(true);

                findViewById(R.id.textView_anglemeter_value).setVisibility(View.VISIBLE);
                findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility(View.GONE);
                findViewById(R.id.textView_datetime_screen_shot).setVisibility(View.GONE);
                setupImageCapture();
                findViewById(R.id.imageView_capture).setVisibility(View.VISIBLE);
                mCameraPreview.setVisibility(View.VISIBLE);
                mCameraImage.setVisibility(View.INVISIBLE);
                findViewById(R.id.textView_title).setVisibility(View.GONE);
                findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.GONE);
            }else {
                finish();
            }
        }

        return true;
    }

    /**
     * Taking a picture is ignored while enlarge mode is on.
     */
    private View.OnClickListener mCaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if(!meter_enlarge_on) {
                captureImage();
            }
        }
    };

    /**
     * Installed on the capture icon while a still is shown; it returns to the live preview.
     */
    private View.OnClickListener mRecaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            setupImageCapture();
        }
    };

    /**
     * Returns the last picture's bytes under EXTRA_CAMERA_DATA with RESULT_OK, or RESULT_CANCELED
     * when none was taken, then finishes.
     */
    private View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( mCameraData != null ) {
                Intent intent = new Intent();

                intent.putExtra( EXTRA_CAMERA_DATA, mCameraData );
                setResult( RESULT_OK, intent );
            } else {
                setResult( RESULT_CANCELED );
            }

            finish();
        }
    };

    /**
     * Clears the screenshot state and shows the live preview again. The preview starts here only
     * if mCamera is open; after a restore, which comes before onResume, onResume starts it.
     */
    private void setupImageCapture() {
        screenshot_on = false;
        mCameraImage.setVisibility( View.INVISIBLE );
        mCameraPreview.setVisibility( View.VISIBLE );
        if ( mCamera != null ) {
            mCamera.startPreview();
        }
        // Puts the capture action back on the icon, replacing the recapture listener that
        // setupImageDisplay installed.
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);
    }

    /**
     * Switches to screenshot mode: locks the icons, writes the current reading into the screenshot
     * texts, shows the still in place of the preview, then renders the frame to a JPEG in the
     * public Pictures directory. It needs mCameraData and an open mCamera.
     */
    private void setupImageDisplay() {
        screenshot_on = true;

        findViewById(R.id.imageView_capture).setClickable(false);
        findViewById(R.id.imageView_icon_abs).setClickable(false);
        findViewById(R.id.imageView_icon_alt_zero).setClickable(false);
        findViewById(R.id.imageView_icon_unit).setClickable(false);
        findViewById(R.id.imageView_icon_enlarge).setClickable(false);
        findViewById(R.id.imageView_icon_hold).setClickable(false);

        // Uses the default locale; the same text is shown on screen and built into the file name.
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa").format( new Date());
        Log.d("MainActivity", "Current Timestamp: " + timeStamp);

        findViewById(R.id.textView_anglemeter_value).setVisibility( View.GONE);
        final TextView ss_display = findViewById(R.id.textView_anglemeter_value_screen_shot);
        ss_display.setVisibility( View.VISIBLE);
        findViewById(R.id.textView_title).setVisibility( View.VISIBLE);

        // Rounded again through the display format, so the screenshot shows values at the
        // displayed precision.
        altvalue_x = Float.valueOf(String.format(Locale.ENGLISH,
                MainDigi1300Activity.decimal_type_1, altvalue_x));
        altvalue_y = Float.valueOf(String.format(Locale.ENGLISH,
                MainDigi1300Activity.decimal_type_1, altvalue_y));
        display_value_x = Float.valueOf(String.format(Locale.ENGLISH,
                MainDigi1300Activity.decimal_type_1, display_value_x));
        display_value_y = Float.valueOf(String.format(Locale.ENGLISH,
                MainDigi1300Activity.decimal_type_1, display_value_y));

        // Screenshot text is 30 sp for degrees and 25 sp otherwise; with alt on, the reference
        // goes into its own view instead of a size span.
        if (MainDigi1300Activity.unit_degree) {
            ss_display.setTextSize(30);
            if (meter_alt_on) {
                TextView ss_display_alt = findViewById(R.id.textView_alt_zero_screen_shot);
                ss_display_alt.setVisibility( View.VISIBLE);
                ss_display_alt.setText("(Ref. X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, altvalue_x) + "°" +
                        " Ref. Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, altvalue_y) + "°)");

                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, display_value_x) + "°"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, display_value_y) + "°");
            } else {
                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, display_value_x) + "°"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, display_value_y) + "°");
            }
        } else if (MainDigi1300Activity.unit_mm) {
            ss_display.setTextSize(25);
            if (meter_alt_on) {
                TextView ss_display_alt = findViewById(R.id.textView_alt_zero_screen_shot);
                ss_display_alt.setVisibility( View.VISIBLE);
                ss_display_alt.setText("(Ref. X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x))  + "mm/M"
                        + " Ref. Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y)) + "mm/M)");
                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
            } else {
                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
            }
        } else if (MainDigi1300Activity.unit_inch) {
            ss_display.setTextSize(25);
            if (meter_alt_on) {
                TextView ss_display_alt = findViewById(R.id.textView_alt_zero_screen_shot);
                ss_display_alt.setVisibility( View.VISIBLE);
                ss_display_alt.setText("(Ref. X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x)) + "In/ft"
                        + " Ref. Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y)) + "In/ft)");
                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
            } else {
                ss_display.setText("X: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft"
                        + " Y: " + String.format(Locale.ENGLISH,
                        MainDigi1300Activity.decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
            }
        }

        findViewById(R.id.imageView_capture).setVisibility( View.GONE);
        final TextView date_display_screenshot = findViewById(R.id.textView_datetime_screen_shot);
        date_display_screenshot.setText(timeStamp);
        date_display_screenshot.setVisibility( View.VISIBLE);

        // Decodes the JPEG bytes from onPictureTaken; decodeByteArray returns null if they cannot
        // be decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray( mCameraData, 0, mCameraData.length );

        // Rotates the view, not the bitmap, by 90 degrees, so only the still on screen is turned.
        mCameraImage.setRotation(90.f);
        mCameraImage.setImageBitmap(bitmap);

        mCamera.stopPreview();

        mCameraPreview.setVisibility( View.INVISIBLE );
        mCameraImage.setVisibility( View.VISIBLE );

        mCaptureImageButton.setOnClickListener(mRecaptureImageButtonClickListener);

        try {
            // Files are named level_sync_ plus the timestamp plus .jpg; a second capture within
            // the same second writes to the same name, and FileOutputStream replaces the earlier
            // file.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/level_sync_" + timeStamp + ".jpg";
            File imageFile = new File(path);
            // Everything drawn inside camera_frame, texts included, ends up in the saved image.
            View rootView = findViewById(R.id.camera_frame);
            // The texts were made visible just now: lay them out before the frame is drawn.
            rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
            rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
            rootView.setDrawingCacheEnabled(true);
            Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            FileOutputStream fout = new FileOutputStream(imageFile);
            // JPEG at quality 100, the highest setting.
            screenshot.compress(Bitmap.CompressFormat.JPEG,100,fout);
            fout.flush();
            fout.close();
            // The media scanner is told about the new file so that gallery apps list it; no
            // completion callback is used.
            MediaScannerConnection.scanFile( this, new String[] { imageFile.getPath() },
                    new String[] { "image/jpeg" }, null);

            // popup alert dialog success
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getResources().getString(R.string.success))
                    .setContentText(getResources().getString(R.string.picture_has_saved_to_your_device))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .show();

        } catch (Throwable throwable) {
            // Any failure, such as a write error, is only logged, and the success dialog is not
            // shown.
            throwable.printStackTrace();
            Log.e("TAG",throwable.toString());
        }
    }

    private void captureImage() {
        // Only the JPEG callback is registered, and it is this activity, which leads to
        // onPictureTaken. No shutter callback or raw callback is set. With no camera open there
        // is nothing to take.
        if ( mCamera != null ) {
            mCamera.takePicture( null, null, this );
        }
    }

    public void btn_close(View v){
        // Behaves like back.
        if(screenshot_on){
            screenshot_on = false;
            findViewById(R.id.imageView_icon_abs).setClickable(true);
            findViewById(R.id.imageView_icon_alt_zero).setClickable(true);
            findViewById(R.id.imageView_icon_unit).setClickable(true);
            findViewById(R.id.imageView_icon_enlarge).setClickable(true);
            findViewById(R.id.imageView_icon_hold).setClickable(true);

            findViewById(R.id.textView_anglemeter_value).setVisibility( View.VISIBLE);
            findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility( View.GONE);
            findViewById(R.id.textView_datetime_screen_shot).setVisibility( View.GONE);
            setupImageCapture();
            findViewById(R.id.imageView_capture).setVisibility( View.VISIBLE);
            mCameraPreview.setVisibility( View.VISIBLE );
            mCameraImage.setVisibility( View.INVISIBLE );
            findViewById(R.id.textView_title).setVisibility( View.GONE);
            findViewById(R.id.textView_alt_zero_screen_shot).setVisibility( View.GONE);
        }else {
            finish();
        }

    }

    /**
     * Turning abs on goes through ABS_Activity with request code 1, and the flag is set only when
     * it returns OK; turning it off happens at once, with no other activity.
     */
    public void btn_abs(View v){
        if(!meter_abs_on){
            Intent intent = new Intent(this, ABS_Activity.class);
            startActivityForResult(intent, 1);
        }else {
            meter_abs_on = false;
            ((ImageView)findViewById(R.id.imageView_icon_abs)).setImageResource(R.mipmap.bubble_abs);
        }
    }

    /**
     * Turning alt on takes the reading on screen, already abs-corrected and rounded, as the
     * reference; turning it off zeroes it. Example: with 1.2 shown when alt goes on, a later
     * reading of 1.5 shows as 0.3 with a reference of 1.2.
     */
    public void btn_alt(View v){
        if(!meter_alt_on){
            meter_alt_on = true;
            altvalue_x = display_value_x;
            altvalue_y = display_value_y;
            update_UI();
        }else {
            meter_alt_on = false;
            altvalue_x = 0;
            altvalue_y = 0;
        }
    }

    /**
     * Cycles degree, mm/M, In/ft and back to degree by rewriting the three static flags on
     * MainDigi1300Activity, so the choice is shared with that activity; if none is set, nothing
     * changes.
     */
    public void btn_unit(View v){
        if(MainDigi1300Activity.unit_degree){
            MainDigi1300Activity.unit_mm = true;
            MainDigi1300Activity.unit_inch = false;
            MainDigi1300Activity.unit_degree = false;
        }else if(MainDigi1300Activity.unit_mm){
            MainDigi1300Activity.unit_mm = false;
            MainDigi1300Activity.unit_inch = true;
            MainDigi1300Activity.unit_degree = false;
        }else if(MainDigi1300Activity.unit_inch){
            MainDigi1300Activity.unit_mm = false;
            MainDigi1300Activity.unit_inch = false;
            MainDigi1300Activity.unit_degree = true;
        }
        update_UI();
    }

    /**
     * Toggles the large X/Y panel; from the next refresh the runnable writes to its views instead
     * of the normal box.
     */
    public void btn_enlarge(View v){
        if(!meter_enlarge_on){
            meter_enlarge_on = true;
            ((ImageView)findViewById(R.id.imageView_icon_enlarge)).setImageResource(R.mipmap.bubble_enlarge_red);
            findViewById( R.id.LinearLayout_enlarge ).setVisibility(View.VISIBLE);
        }else {
            meter_enlarge_on = false;
            ((ImageView)findViewById(R.id.imageView_icon_enlarge)).setImageResource(R.mipmap.bubble_enlarge);
            findViewById( R.id.LinearLayout_enlarge ).setVisibility(View.GONE);
        }
        update_UI();
    }

    /**
     * Hold freezes the shown value and locks the abs, alt, unit and enlarge icons, dimmed to alpha
     * 128 of 255; the hold icon itself stays clickable so hold can be released.
     */
    public void btn_hold(View v){
        ImageView imageView_icon_abs = findViewById( R.id.imageView_icon_abs );
        ImageView imageView_icon_alt_zero = findViewById( R.id.imageView_icon_alt_zero );
        ImageView imageView_icon_unit = findViewById( R.id.imageView_icon_unit );
        ImageView imageView_icon_enlarge = findViewById( R.id.imageView_icon_enlarge );
        ImageView imageView_icon_hold = findViewById(R.id.imageView_icon_hold);
        if(!meter_hold_on){
            meter_hold_on = true;
            imageView_icon_hold.setImageResource(R.mipmap.bubble_hold_red);
            imageView_icon_abs.setClickable(false);
            imageView_icon_alt_zero.setClickable(false);
            imageView_icon_unit.setClickable(false);
            imageView_icon_enlarge.setClickable(false);
            imageView_icon_abs.setAlpha(128);
            imageView_icon_alt_zero.setAlpha(128);
            imageView_icon_unit.setAlpha(128);
            imageView_icon_enlarge.setAlpha(128);
        }else {
            meter_hold_on = false;
            imageView_icon_hold.setImageResource(R.mipmap.bubble_hold);
            imageView_icon_abs.setClickable(true);
            imageView_icon_alt_zero.setClickable(true);
            imageView_icon_unit.setClickable(true);
            imageView_icon_enlarge.setClickable(true);
            imageView_icon_abs.setAlpha(255);
            imageView_icon_alt_zero.setAlpha(255);
            imageView_icon_unit.setAlpha(255);
            imageView_icon_enlarge.setAlpha(255);
        }
    }

    /**
     * Turns an angle in degrees into a slope in millimetres per metre: 1000 times its tangent,
     * keeping the sign. Example: 1° gives tan(1°) ≈ 0.017455, about 17.46; -30 gives about
     * -577.35.
     */
    private float conversion_mm_m(float deg_value){
        float tan,deg_origin;
        deg_origin = deg_value<0 ? -deg_value:deg_value;

        // Exactly 45 sets tan to 1 directly, so 45° shows exactly 1000; -45 still goes through
        // Math.tan.
        if(deg_value == 45){
            tan = 1;
        }else {
            // Magnitudes above 90 are reduced by 90 and then taken from 90, so 100 gives tan(80°),
            // the size of tan(100°).
            if(deg_origin > 90){
                deg_origin = deg_origin - 90;
            }
            // For magnitudes up to 90 this is the tangent of the magnitude itself; 90 gives a very
            // large finite value rather than infinity.
            tan = (float)(Math.tan((deg_value > 90 || deg_value < -90 ? 90 - deg_origin : deg_origin)/180*Math.PI));
            if(deg_value < 0){
                tan = -tan;
            }
        }
        return 1000*tan;
    }

    /**
     * The same slope as conversion_mm_m, expressed in inches per foot as 12 times the tangent.
     * Example: 1° gives about 0.2095, -2° about -0.419, and exactly 45 returns 12 directly.
     */
    private float conversion_in_ft(float deg_value){
        float tan,deg_origin;
        deg_origin = deg_value<0 ? -deg_value:deg_value;

        if(deg_value == 45){
            return 12;
        }
        if(deg_origin > 90){
            deg_origin = deg_origin - 90;
        }
        tan = (float)(Math.tan((deg_value > 90 || deg_value < -90 ? 90 - deg_origin : deg_origin)/180*Math.PI));
        return 12*(deg_value<0 ? (-tan) : tan);
    }

    /**
     * Repaints the abs and alt icons from their flags and, in enlarge mode, the reference boxes
     * and unit label; it runs on every refresh and after each mode change.
     */
    private void update_UI(){
        ImageView imageView_icon_abs = findViewById( R.id.imageView_icon_abs );
        ImageView imageView_icon_alt_zero = findViewById( R.id.imageView_icon_alt_zero );
        if(meter_abs_on){
            imageView_icon_abs.setImageResource(R.mipmap.bubble_abs_red);
        }else {
            imageView_icon_abs.setImageResource(R.mipmap.bubble_abs);
        }
        if(meter_alt_on){
            imageView_icon_alt_zero.setImageResource(R.mipmap.bubble_alt_red);
            // The reference boxes are only touched while enlarge is on; in the normal box the
            // reference is part of the runnable's two-line text.
            if(meter_enlarge_on){
                TextView textView_alt_x_enlarge = findViewById( R.id.textView_anglemeter_alt_x_enlarge);
                TextView textView_alt_y_enlarge = findViewById( R.id.textView_anglemeter_alt_y_enlarge);
                textView_alt_x_enlarge.setVisibility(View.VISIBLE);
                textView_alt_y_enlarge.setVisibility(View.VISIBLE);
                if(MainDigi1300Activity.unit_degree){
                    ((TextView) findViewById( R.id.textView_unit )).setText(getString(R.string.unit)+" °");
                    textView_alt_x_enlarge.setText("Ref. X: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, altvalue_x));
                    textView_alt_y_enlarge.setText("Ref. Y: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, altvalue_y));
                }else if(MainDigi1300Activity.unit_mm){
                    ((TextView) findViewById( R.id.textView_unit )).setText(getString(R.string.unit)+" mm/M");
                    textView_alt_x_enlarge.setText("Ref. X: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_x)));
                    textView_alt_y_enlarge.setText("Ref. Y: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_1, conversion_mm_m(altvalue_y)));
                }else if(MainDigi1300Activity.unit_inch){
                    ((TextView) findViewById( R.id.textView_unit )).setText(getString(R.string.unit)+" In/ft");
                    textView_alt_x_enlarge.setText("Ref. X: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_x)));
                    textView_alt_y_enlarge.setText("Ref. Y: "+String.format(Locale.ENGLISH,
                            MainDigi1300Activity.decimal_type_2, conversion_in_ft(altvalue_y)));
                }
            }
        }else {
            imageView_icon_alt_zero.setImageResource(R.mipmap.bubble_alt);
            if(meter_enlarge_on){
                TextView textView_alt_x_enlarge = findViewById( R.id.textView_anglemeter_alt_x_enlarge);
                TextView textView_alt_y_enlarge = findViewById( R.id.textView_anglemeter_alt_y_enlarge);
                textView_alt_x_enlarge.setVisibility(View.INVISIBLE);
                textView_alt_y_enlarge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * In screenshot mode, back returns to the live preview just as home does; otherwise it
     * finishes without calling super.
     */
    @Override
    public void onBackPressed(){
        if(screenshot_on){
            screenshot_on = false;
            findViewById(R.id.imageView_capture).setClickable(true);
            findViewById(R.id.imageView_icon_abs).setClickable(true);
            findViewById(R.id.imageView_icon_alt_zero).setClickable(true);
            findViewById(R.id.imageView_icon_unit).setClickable(true);
            findViewById(R.id.imageView_icon_enlarge).setClickable(true);
            findViewById(R.id.imageView_icon_hold).setClickable(true);

            findViewById(R.id.textView_anglemeter_value).setVisibility( View.VISIBLE);
            findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility( View.GONE);
            findViewById(R.id.textView_datetime_screen_shot).setVisibility( View.GONE);
            setupImageCapture();
            findViewById(R.id.imageView_capture).setVisibility( View.VISIBLE);
            mCameraPreview.setVisibility( View.VISIBLE );
            mCameraImage.setVisibility( View.INVISIBLE );
            findViewById(R.id.textView_title).setVisibility( View.GONE);
            findViewById(R.id.textView_alt_zero_screen_shot).setVisibility( View.GONE);
        }else {
            finish();
        }
    }
}
