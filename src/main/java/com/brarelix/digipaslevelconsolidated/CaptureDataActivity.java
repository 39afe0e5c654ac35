/*
 * Shows a camera preview with live two-axis tilt readings laid over it, and saves annotated
 * pictures. While the activity is resumed, a Handler re-runs routine every 150 ms. Each tick
 * copies the raw readings held in static fields of MainMiniCubeActivity, folds X, clamps Y,
 * subtracts an optional reference and writes the text in degrees, mm/M or In/ft. The capture
 * button asks the camera for a picture; onPictureTaken keeps the JPEG bytes, and setupImageDisplay
 * shows them with the reading and time, then renders the camera frame view into a JPEG in the
 * public Pictures folder. onResume opens the camera and onPause releases it, with the
 * SurfaceHolder callbacks attaching and starting the preview in between. Reference, enlarge and
 * hold modes live in static flags, so they outlast a recreated activity until close or back clears
 * them.
 */
package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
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
import android.view.Display;
import android.view.LayoutInflater;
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
 * Acts as its own picture callback and preview-surface callback, so onPictureTaken and the surface
 * methods below run on this instance.
 */
public class CaptureDataActivity extends AppCompatActivity
        implements Camera.PictureCallback, SurfaceHolder.Callback {
    public final static String EXTRA_CAMERA_DATA = "camera_data";

    /**
     * Bundle key under which onSaveInstanceState keeps mIsCapturing across recreation.
     */
    private final static String KEY_IS_CAPTURING = "is_capturing";
    private SurfaceView mCameraPreview;
    private ImageView mCameraImage;
    private ImageView mCaptureImageButton;

    /**
     * JPEG bytes of the last picture, set only in onPictureTaken. It is null until a picture
     * arrives and is not saved in the Bundle, so a recreated activity starts with null.
     */
    private byte[] mCameraData;

    /**
     * Gates startPreview in onResume and surfaceChanged; set true in onCreate and restored from
     * the Bundle after recreation.
     */
    private boolean mIsCapturing;
    /**
     * Camera held between onResume and onPause or btn_close; null when none is held or when
     * Camera.open failed.
     */
    private Camera mCamera;

    /**
     * Reference reading stored by btn_alt and subtracted from each tick's values while
     * meter_alt_on is set. Both are reset to 0 when the reference is turned off, which keeps the Y
     * range tests in routine passing on the reference part.
     */
    static float alt_x_value, alt_y_value;
    /**
     * The mode flags are static, so they survive activity recreation; btn_close and onBackPressed
     * clear all three when the activity finishes.
     */
    static boolean meter_alt_on = false;
    static boolean meter_enlarge_on = false;
    /**
     * While set, routine still computes the values on each tick but leaves the on-screen texts as
     * they were.
     */
    static boolean meter_hold_on = false;
    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    /**
     * Created in onCreate; routine posts itself back onto it every routine_PERIOD milliseconds.
     */
    static Handler mHandler_routine;
    /**
     * Tick interval of routine, in milliseconds.
     */
    static final int routine_PERIOD = 150;

    TextView x_display, y_display, alt_x_display, alt_y_display, display, unit;
    /**
     * Intermediate strings from routine, formatted from the raw readings and then parsed back into
     * xValueDouble and yValueDouble.
     */
    static String xValueString, yValueString;
    /**
     * Current readings after folding, clamping and reference subtraction; read by
     * setupImageDisplay for the saved text and by btn_alt as the new reference.
     */
    float xValueDouble, yValueDouble;
    /**
     * Offset from finger to view origin, recorded on ACTION_DOWN so the dragged reading follows
     * the finger without jumping.
     */
    float dX = 0, dY = 0;
    /**
     * Set once the disconnect dialog has been shown, so routine does not open another on each tick
     * while the state stays disconnected.
     */
    boolean disconnect = false;
    /**
     * Raw integer readings copied from MainMiniCubeActivity; routine scales them by 0.01.
     */
    int x_value, y_value;
    LayoutInflater controlInflater = null;
    /**
     * True while the still picture is on screen; btn_close and onBackPressed then return to the
     * preview instead of finishing.
     */
    private boolean screenshot_on = false;
    /**
     * Screen size in pixels taken in onCreate, used by onResume for the preview size.
     */
    int width = 0;
    int height = 0;

    /**
     * Returns from the still picture to the live preview. The preview has to be restarted here
     * because taking a picture leaves it stopped. After a restore, which comes before onResume
     * opens the camera, onResume starts it instead.
     */
    private void setupImageCapture() {
        System.out.println("HELLO capture image set up");
        screenshot_on = false;

        mCameraImage.setVisibility(View.INVISIBLE);
        mCameraPreview.setVisibility(View.VISIBLE);
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }


    /**
     * Shows the picture in mCameraData with the reading overlaid, then saves the framed view as a
     * JPEG. It needs mCameraData set and mCamera open, as when onPictureTaken calls it. The texts
     * use xValueDouble and yValueDouble from the last routine tick, with any reference already
     * subtracted.
     */
    private void setupImageDisplay() {
        System.out.println("HELLO display image set up " + mCameraData);

        screenshot_on = true;

        hideItems();

        // The same timestamp string appears on screen and in the file name, so two captures within
        // one second get the same path and the second FileOutputStream replaces the first file.
        String currentDateTimeString = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa").format(new Date());
        TextView textView_screenshot_time = findViewById(R.id.textView_datetime_screen_shot);
        textView_screenshot_time.setText(currentDateTimeString);
        textView_screenshot_time.setVisibility(View.VISIBLE);

        TextView textView_anglemeter_value_screen_shot = findViewById(R.id.textView_anglemeter_value_screen_shot);
        textView_anglemeter_value_screen_shot.setVisibility(View.VISIBLE);

        TextView textView_title = findViewById(R.id.textView_title);
        textView_title.setVisibility(View.VISIBLE);

        // Made visible only when a reference is active; btn_close and onBackPressed hide it again.
        TextView textView_alt_zero_screen_shot = findViewById(R.id.textView_alt_zero_screen_shot);


        // One branch per unit flag; if none is set, the reading text keeps whatever it held
        // before.
        if (MainMiniCubeActivity.unit_degree) {
            textView_anglemeter_value_screen_shot.setTextSize(25);

            if (meter_alt_on) {
                textView_alt_zero_screen_shot.setVisibility(View.VISIBLE);
                textView_alt_zero_screen_shot.setText("(Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, alt_x_value)
                        + "\u00B0" + " Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, alt_y_value) + "\u00B0" + ")");

            }

            textView_anglemeter_value_screen_shot.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, xValueDouble) + "\u00B0" +
                    " Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, yValueDouble) + "\u00B0");
        } else if (MainMiniCubeActivity.unit_mm) {
            // Reference values use MainDigi1300Activity's format and the readings use
            // decimal_type_3, as in the live mm/M display in routine.
            textView_anglemeter_value_screen_shot.setTextSize(19);

            if (meter_alt_on) {
                textView_alt_zero_screen_shot.setVisibility(View.VISIBLE);
                textView_alt_zero_screen_shot.setText("(Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(alt_x_value))
                        + " mm/M Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(alt_y_value)) + " mm/M" + ")");

            }

            textView_anglemeter_value_screen_shot.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble)) + " mm/M" +
                    " Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble)) + " mm/M");
        } else if (MainMiniCubeActivity.unit_inch) {
            textView_anglemeter_value_screen_shot.setTextSize(19);
            if (meter_alt_on) {
                textView_alt_zero_screen_shot.setVisibility(View.VISIBLE);
                textView_alt_zero_screen_shot.setText("(Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_in_ft(alt_x_value))
                        + " In/ft Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_in_ft(alt_y_value)) + " In/ft" + ")");

            }

            // Example: a reading of 30 gives conversion_in_ft(30) ≈ 6.93, written after X: with
            // the decimal_type_1 format and the In/ft suffix.
            textView_anglemeter_value_screen_shot.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble)) + " In/ft" +
                    " Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble)) + " In/ft");
        }

        // Decodes the JPEG bytes handed to onPictureTaken into the bitmap shown in place of the
        // preview.
        Bitmap bitmap = BitmapFactory.decodeByteArray(mCameraData, 0, mCameraData.length);

        mCameraImage.setRotation(90);
        mCameraImage.setImageBitmap(bitmap);

        // The preview stays stopped while the still picture is shown; setupImageCapture restarts
        // it.
        mCamera.stopPreview();

        mCameraPreview.setVisibility(View.INVISIBLE);
        mCameraImage.setVisibility(View.VISIBLE);

        try {
            // The file goes to the public Pictures directory; its name joins a fixed prefix with
            // the timestamp shown on screen.
            String mPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString() + "/level_sync_" + currentDateTimeString + ".jpg";

            // create bitmap screen capture
            File imageFile = new File(mPath);

            // camera_frame is the view rendered into the file, so whatever it shows at this
            // moment, still picture and overlay texts alike, ends up in the JPEG.
            View rootView = findViewById(R.id.camera_frame);
            // The texts were made visible just now: lay them out before the frame is drawn.
            rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
            rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
            // The cache bitmap is copied while the cache is on, and the cache is turned off after
            // the copy, so the file is written from the copy.
            rootView.setDrawingCacheEnabled(true);

            Bitmap bm = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false); // clear drawing cache

            // Writes the copy as JPEG at quality 100; flush and close are done before the media
            // scan is requested, so the scanner reads the finished file.
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            // Asks the media scanner to index the new file as image/jpeg so gallery apps can list
            // it; no completion callback is passed.
            MediaScannerConnection.scanFile(this, new String[]{imageFile.getPath()}, new String[]{"image/jpeg"}, null);


            // Reached only when every step above succeeded.
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getResources().getString(R.string.success))
                    .setContentText(getResources().getString(R.string.picture_has_saved_to_your_device))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .show();
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
            // Any Throwable, such as an out-of-memory error from the bitmaps or a file error, is
            // only logged. No dialog appears and the still picture stays on screen.
            Log.e("TAG", e.toString());
        }
    }

    /**
     * Hides the capture button, icon bar and live reading while the still picture is shown;
     * btn_close and onBackPressed make them visible again. The capture icon is also made
     * unclickable, so another picture cannot be requested over the still.
     */
    private void hideItems() {
        ImageView icon_capture = findViewById(R.id.imageView_capture);
        icon_capture.setClickable(false);
        icon_capture.setVisibility(View.GONE);

        LinearLayout linearLayout_icons = findViewById(R.id.LinearLayout_icons);
        linearLayout_icons.setVisibility(View.INVISIBLE);

        display = findViewById(R.id.textView_anglemeter_value);
        display.setVisibility(View.GONE);

    }


    /**
     * The picture arrives later through onPictureTaken on this activity. Nothing else happens
     * here, nor at all when onResume could not open the camera.
     */
    private void captureImage() {
        System.out.println("HELLO capture image");

        if (mCamera != null) {
            // Only the JPEG callback, this activity, is set; no shutter or raw callbacks are
            // passed.
            mCamera.takePicture(null, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only this flag is saved. mCameraData is not, so after a restore it is null.
        outState.putBoolean(KEY_IS_CAPTURING, mIsCapturing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // mCameraData is null in a new instance, so the default is true when the key is absent,
        // and the else branch below runs.
        mIsCapturing = savedInstanceState.getBoolean(KEY_IS_CAPTURING, mCameraData
                == null);

        if (mCameraData != null) {
            setupImageDisplay();
        } else {
            setupImageCapture();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        System.out.println("HELLO image taken");

        // Stored first because setupImageDisplay decodes mCameraData rather than the argument.
        mCameraData = data;
        setupImageDisplay();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            try {
                if (mIsCapturing) {
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Unable to start camera preview.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Attaches the preview to the new surface, when onResume could open mCamera.
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Not implemented
    }

    /**
     * Per-tick work: warn once on disconnect, read and normalize the two axes and apply the
     * reference. Then, unless hold is on, it writes the reading in the chosen unit to the live
     * text and the enlarged texts.
     */
    final Runnable routine = new Runnable() {
        public void run() {

            // The connection state comes from a static field of BluetoothLeServiceMinicube. After
            // the warning the tick goes on, reading whatever values MainMiniCubeActivity holds.
            if (BluetoothLeServiceMinicube.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {

                if (disconnect == false) {
                    new SweetAlertDialog(CaptureDataActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Disconnected...").setContentText("Please reconnect!").show();
                    disconnect = true;
                }

            }

            x_value = MainMiniCubeActivity.x_value;
            y_value = MainMiniCubeActivity.y_value;
            // The raw integers are hundredths: x_value 4523 becomes 45.23 before formatting.
            // Locale.ENGLISH keeps a dot as the decimal separator, which Float.parseFloat needs,
            // and the round trip leaves only the digits decimal_type_1 keeps.
            xValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, x_value * 0.01);
            yValueString = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, y_value * 0.01);
            xValueDouble = Float.parseFloat(xValueString);
            yValueDouble = Float.parseFloat(yValueString);

            System.out.println("Ha after format x value is : " + xValueDouble);
            System.out.println("Ha after format y value is : " + yValueDouble);

            // Folds X into -90..90: 135 becomes -45, -135 becomes 45, 180 and -180 become 0, and
            // anything from -90 to 90 stays. Values outside -180..180 pass through unchanged.
            if ((xValueDouble > 90.0) && (xValueDouble <= 180.0)) {
                xValueDouble = xValueDouble - 180;
            } else if ((xValueDouble >= 0.0) && (xValueDouble <= 90.0)) {
                xValueDouble = xValueDouble;
            } else if ((xValueDouble < 0.0) && (xValueDouble >= -90.0)) {
                xValueDouble = xValueDouble;
            } else if ((xValueDouble < 90.0) && (xValueDouble >= -180.0)) {
                xValueDouble = xValueDouble + 180;
            }

            // Y is clamped to -5..5, so a reading of 7.3 becomes 5. The strict range tests below
            // then treat exactly ±5 as out of range.
            if ((yValueDouble) > 5) {
                yValueDouble = 5;
            } else if ((yValueDouble) < -5) {
                yValueDouble = -5;
            }

            x_display = findViewById(R.id.textView_anglemeter_x_enlarge);
            y_display = findViewById(R.id.textView_anglemeter_y_enlarge);
            alt_x_display = findViewById(R.id.textView_anglemeter_alt_x_enlarge);
            alt_y_display = findViewById(R.id.textView_anglemeter_alt_y_enlarge);
            display = findViewById(R.id.textView_anglemeter_value);
            unit = findViewById(R.id.textView_unit);

            // With a reference on, both axes become differences from the stored values: X 12.0
            // with reference 10.5 gives 1.5. The reference fields are 0 when off, so the else
            // branch leaves the values as they are.
            if (meter_alt_on == true) {

                alt_x_display.setVisibility(View.VISIBLE);
                alt_y_display.setVisibility(View.VISIBLE);

                xValueDouble = xValueDouble - alt_x_value;
                yValueDouble = yValueDouble - alt_y_value;

            } else if (meter_alt_on != true) {

                alt_x_display.setVisibility(View.INVISIBLE);
                alt_y_display.setVisibility(View.INVISIBLE);

                xValueDouble = xValueDouble;
                yValueDouble = yValueDouble;
            }

            // Hold freezes only the texts; the values above are still recomputed, so
            // setupImageDisplay saves the live numbers even while the screen is held.
            if (meter_hold_on == false) {
                if (MainMiniCubeActivity.unit_degree == true) {
                    display.setTextSize(25);

                    if (meter_alt_on == true) {
                        String reading = "(Ref. X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, alt_x_value)
                                + "\u00B0" + " Ref. Y: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, alt_y_value) + "\u00B0" + ")     " + "\n"
                                + "X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, xValueDouble) + "\u00B0" + " Y: "
                                + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, yValueDouble) + "\u00B0";
                        // The reference line and the reading go into one TextView. The span draws
                        // a fixed count of 33 characters, the start of the reference line, at half
                        // size.
                        SpannableString spannable = new SpannableString(reading);
                        spannable.setSpan(new RelativeSizeSpan(0.5f), 0, 33, 0);
                        display.setText(spannable);
                    } else {
                        display.setText("X: " + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, xValueDouble) + "\u00B0" + " Y: "
                                + String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, yValueDouble) + "\u00B0");
                    }
                    // The unit name goes to its own TextView, which is why the enlarged X text
                    // below carries no unit sign.
                    unit.setText(getString(R.string.unit) + "\u00B0");


                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, xValueDouble));

                    // Y is shown only when both the reading and the reference are strictly within
                    // ±5; otherwise X picks the message. X within ±5, or at least 85 in size,
                    // gives the over-range string, and anything between gives dashes. Example: Y
                    // clamped to 5 with X 2.0 gives over range; with X 30 it gives dashes.
                    if (((yValueDouble > -5) && (yValueDouble < 5) && (alt_y_value > -5) && (alt_y_value < 5))) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, yValueDouble));
                    } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                        y_display.setText(getResources().getString(R.string.over_range));
                    } else {
                        y_display.setText("Y: ------");
                    }


                    if (meter_alt_on == true) {

                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_x_value));

                        // The reference Y is checked on its own here, with the same X-based
                        // fallback.
                        if ((alt_y_value > -5) && (alt_y_value < 5)) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, alt_y_value));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            alt_y_display.setText(getResources().getString(R.string.y_over_range));
                        } else {
                            alt_y_display.setText("Y: ------");
                        }
                    }

                } else if (MainMiniCubeActivity.unit_mm == true) {
                    // mm/M mode: every value goes through conversion_mm_m first; reference parts
                    // use MainDigi1300Activity's format and readings use decimal_type_3.
                    display.setTextSize(19);

                    if (meter_alt_on == true) {
                        String s_alt_x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(alt_x_value));
                        String s_alt_y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_mm_m(alt_y_value));

                        String s_x = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble));
                        String s_y = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble));

                        String reading = "(Ref. X: " + s_alt_x + " mm/M Ref. Y: " + s_alt_y + " mm/M)     " + "\n"
                                + "X: " + s_x + " mm/M Y: " + s_y + " mm/M";
                        SpannableString spannable = new SpannableString(reading);
                        spannable.setSpan(new RelativeSizeSpan(0.5f), 0, 33, 0);
                        display.setText(spannable);
                    } else {
                        String s_x = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble));
                        String s_y = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble));

                        display.setText("X: " + s_x + " mm/M" + " Y: "
                                + s_y + " mm/M");
                    }
                    unit.setText(getString(R.string.unit) + " mm/M");

                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(xValueDouble)));

                    // The range tests still use the degree values, before conversion, so the ±5
                    // limit is in degrees for every unit.
                    if (((yValueDouble > -5) && (yValueDouble < 5)
                            && (alt_y_value > -5) && (alt_y_value < 5))) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(yValueDouble)));
                    } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                        y_display.setText(getResources().getString(R.string.over_range));
                    } else {
                        y_display.setText("Y: ------");
                    }


                    if (meter_alt_on == true) {
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_x_value)));

                        if ((alt_y_value > -5) && (alt_y_value < 5)) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_3, conversion_mm_m(alt_y_value)));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            alt_y_display.setText(getResources().getString(R.string.y_over_range));
                        } else {
                            alt_y_display.setText("Y: ------");
                        }
                    }

                } else if (MainMiniCubeActivity.unit_inch == true) {
                    // In/ft mode mirrors the mm/M branch, using conversion_in_ft and
                    // MainMiniCubeActivity.decimal_type_1 for the readings.
                    display.setTextSize(19);
                    if (meter_alt_on == true) {
                        String s_alt_x = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_in_ft(alt_x_value));
                        String s_alt_y = String.format(Locale.ENGLISH, MainDigi1300Activity.decimal_type_1, conversion_in_ft(alt_y_value));

                        String s_x = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble));
                        String s_y = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble));

                        String reading = "(Ref. X: " + s_alt_x + " In/ft Ref. Y: " + s_alt_y + " In/ft)     " + "\n"
                                + "X: " + s_x + " In/ft Y: " + s_y + " In/ft";
                        SpannableString spannable = new SpannableString(reading);
                        spannable.setSpan(new RelativeSizeSpan(0.5f), 0, 33, 0);
                        display.setText(spannable);
                    } else {
                        String s_x = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble));
                        String s_y = String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble));
                        display.setText("X: " + s_x + " In/ft" + " Y: "
                                + s_y + " In/ft");
                    }
                    unit.setText(getString(R.string.unit) + " In/ft");

                    x_display.setText("X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(xValueDouble)));

                    if ((yValueDouble > -5) && (yValueDouble < 5)
                            && (alt_y_value > -5) && (alt_y_value < 5)) {
                        y_display.setText("Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(yValueDouble)));
                    } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                        y_display.setText(getResources().getString(R.string.over_range));
                    } else {
                        y_display.setText("Y: ------");
                    }

                    if (meter_alt_on == true) {
                        alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_x_value)));

                        if ((alt_y_value > -5) && (alt_y_value < 5)) {
                            alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainMiniCubeActivity.decimal_type_1, conversion_in_ft(alt_y_value)));
                        } else if ((xValueDouble >= -5 && xValueDouble <= 5) || xValueDouble >= 85 || xValueDouble <= -85) {
                            alt_y_display.setText(getResources().getString(R.string.y_over_range));
                        } else {
                            alt_y_display.setText("Y: ------");
                        }
                    }

                }

            }

            // Refreshes the alt and enlarge icons on each tick, held or not.
            update_UI();

            // Reposting at the end keeps a single pending copy of the routine. removeCallbacks in
            // onPause cancels it and onResume posts it again.
            mHandler_routine.postDelayed(this, routine_PERIOD);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the view, hooks this activity to the preview surface and creates the Handler; the
        // camera and the routine start later, in onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture_data);

        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mCaptureImageButton = findViewById(R.id.imageView_capture);
        mCameraImage = findViewById(R.id.camera_image_view);
        // The still-picture view starts hidden; it covers the preview only after a capture.
        mCameraImage.setVisibility(View.INVISIBLE);

        mCameraPreview = findViewById(R.id.preview_view);
        // Registers the surface callbacks, which attach the camera to the surface once the surface
        // exists.
        mCameraPreview.getHolder().addCallback(this);

        // Starts in capture mode; a restore may replace this value from the Bundle.
        mIsCapturing = true;

        // Pixel size of the screen, passed later to setPreviewSize in onResume, in an order chosen
        // by rotation.
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        final TextView textView_anglemeter_value = findViewById(R.id.textView_anglemeter_value);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Drag bounds are taken once here and are not refreshed if the screen size changes later.
        final float screenHight = metrics.heightPixels;
        final float screenWidth = metrics.widthPixels;

        // Lets the reading be dragged around inside the screen, above the icon bar
        textView_anglemeter_value.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) textView_anglemeter_value.getLayoutParams();
                // Height of the icon bar, read on each event, so the reading cannot be dragged
                // onto the bar.
                float height_px = findViewById(R.id.LinearLayout_icons).getHeight();
                Log.i("TAG", String.valueOf(height_px));

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the distance from finger to view corner, so the view moves
                        // with the finger rather than snapping to it.
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;

                        // A move that would put the left or top edge at or past 0, the right edge
                        // past the screen, or the bottom edge into the icon bar is dropped, and
                        // the view stays put. Example: on a 1080-wide screen, a 300-wide view
                        // accepts newX only above 0 and below 780.
                        if ((newX <= 0 || newX >= screenWidth - v.getWidth() || newY <= 0 || newY >= screenHight - v.getHeight() - height_px)) {

                        } else {

                            v.setX(newX);
                            v.setY(newY);

                        }
                        break;

                }
                // Every event is consumed, so the view keeps the whole gesture.
                return true;
            }
        });


        display = findViewById(R.id.textView_anglemeter_value);

        // Created on the main thread in onCreate, so routine's view updates run on that thread.
        mHandler_routine = new Handler();



    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first tick also waits routine_PERIOD; onPause removes the routine.
        mHandler_routine.postDelayed(routine, routine_PERIOD);

        // Opens the back-facing camera only if none is held. onPause sets mCamera to null, so each
        // resume opens it again.
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
                // The holder may not have a surface yet on the first resume; surfaceCreated
                // attaches the camera again once it does.
                mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                if (mIsCapturing) {
                    mCamera.startPreview();
                }
                Camera.Parameters parameters = mCamera.getParameters();

                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // Rotation decides the order of width and height for the preview size. ROTATION_0
                // also sets orientation 90 and ROTATION_270 sets 180. Example: a 1080 by 1920
                // portrait screen at ROTATION_0 passes 1920 by 1080.
                if (display.getRotation() == Surface.ROTATION_0) {
                    parameters.setPreviewSize(height, width);
                    mCamera.setDisplayOrientation(90);
                } else if (display.getRotation() == Surface.ROTATION_90) {
                    parameters.setPreviewSize(width, height);
                } else if (display.getRotation() == Surface.ROTATION_180) {
                    parameters.setPreviewSize(height, width);
                } else if (display.getRotation() == Surface.ROTATION_270) {
                    parameters.setPreviewSize(width, height);
                    mCamera.setDisplayOrientation(180);
                }

            } catch (Exception e) {
                // Any failure here, whether opening, attaching or setting up, ends with a toast.
                // If the open itself succeeded, mCamera stays set and onPause releases it.
                Toast.makeText(this, "Unable to open camera.",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Released on each pause so the camera is free while this activity is not in front;
        // onResume reopens it.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // Stops routine while the activity is paused.
        mHandler_routine.removeCallbacks(routine);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The hub goes on reading the cube, whether the screen was closed or made anew (turned).
        MainMiniCubeActivity.Ble_Mode = MainMiniCubeActivity.read_value;
    }

    public void btn_capture(View view) {
        System.out.println("HELLO capture tapped");
        // Capture is ignored while the enlarged view is on.
        if (meter_enlarge_on == false)
            captureImage();
    }

    public void btn_close(View view) {

        // With a still picture shown, close returns to the live preview, undoing hideItems and the
        // texts that setupImageDisplay showed. Without one, it releases the camera, clears the
        // three static modes so the next opening starts plain, and finishes.
        if (screenshot_on == true) {
            screenshot_on = false;
            ImageView icon_capture = findViewById(R.id.imageView_capture);
            icon_capture.setClickable(true);
            icon_capture.setVisibility(View.VISIBLE);
            LinearLayout linearLayout_icons = findViewById(R.id.LinearLayout_icons);
            linearLayout_icons.setVisibility(View.VISIBLE);
            display = findViewById(R.id.textView_anglemeter_value);
            display.setVisibility(View.VISIBLE);
            TextView textView_anglemeter_value_screen_shot = findViewById(R.id.textView_anglemeter_value_screen_shot);
            textView_anglemeter_value_screen_shot.setVisibility(View.GONE);
            TextView textView_datetime_screen_shot = findViewById(R.id.textView_datetime_screen_shot);
            textView_datetime_screen_shot.setVisibility(View.GONE);

            setupImageCapture();
            mCameraPreview.setVisibility(View.VISIBLE);
            mCameraImage.setVisibility(View.INVISIBLE);

            TextView textView_title = findViewById(R.id.textView_title);
            textView_title.setVisibility(View.GONE);

            TextView textView_alt_zero_screen_shot = findViewById(R.id.textView_alt_zero_screen_shot);
            textView_alt_zero_screen_shot.setVisibility(View.GONE);

        } else if (screenshot_on == false) {

            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }

            meter_alt_on = false;
            meter_hold_on = false;
            meter_enlarge_on = false;

            finish();
        }

    }

    public void btn_alt(View view) {

        // Toggles the reference. Turning it on stores the current values as the new zero; turning
        // it off resets the stored values to 0. Example: switched on at X 3.2, the next ticks show
        // X relative to 3.2.
        if (meter_alt_on == false) {
            meter_alt_on = true;
            alt_x_value = xValueDouble;
            alt_y_value = yValueDouble;


        } else if (meter_alt_on == true) {
            meter_alt_on = false;
            alt_x_value = 0;
            alt_y_value = 0;

        }

        update_UI();
    }

    public void btn_unit(View view) {


        // Cycles the unit degree → mm/M → In/ft → degree through static flags of
        // MainMiniCubeActivity; if none is set, nothing changes. The new unit appears on the next
        // routine tick.
        if (MainMiniCubeActivity.unit_degree == true) {
            MainMiniCubeActivity.unit_mm = true;
            MainMiniCubeActivity.unit_inch = false;
            MainMiniCubeActivity.unit_degree = false;
        } else if (MainMiniCubeActivity.unit_mm == true) {
            MainMiniCubeActivity.unit_mm = false;
            MainMiniCubeActivity.unit_inch = true;
            MainMiniCubeActivity.unit_degree = false;
        } else if (MainMiniCubeActivity.unit_inch == true) {
            MainMiniCubeActivity.unit_mm = false;
            MainMiniCubeActivity.unit_inch = false;
            MainMiniCubeActivity.unit_degree = true;
        }


        update_UI();
    }

    public void btn_enlarge(View view) {

        // Toggles the enlarged reading panel; while it is on, btn_capture does nothing.
        if (meter_enlarge_on == false) {

            meter_enlarge_on = true;
            LinearLayout enlarge = findViewById(R.id.LinearLayout_enlarge);
            enlarge.setVisibility(View.VISIBLE);

        } else if (meter_enlarge_on == true) {
            meter_enlarge_on = false;
            LinearLayout enlarge = findViewById(R.id.LinearLayout_enlarge);
            enlarge.setVisibility(View.GONE);
        }
        update_UI();
    }

    public void btn_hold(View view) {


        ImageView hold = findViewById(R.id.imageView_onhold);
        ImageView alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView unit_change = findViewById(R.id.imageView_icon_unit);
        ImageView enlarge = findViewById(R.id.imageView_icon_enlarge);
        ImageView icon = findViewById(R.id.imageView_icon_hold);

        // Toggles hold: the on-hold marker and red icon appear, and the reference, unit and
        // enlarge icons stop taking clicks until hold is turned off. routine skips its text
        // updates while hold is on.
        if (meter_hold_on == false) {
            meter_hold_on = true;
            hold.setVisibility(View.VISIBLE);
            icon.setImageResource(R.mipmap.bubble_hold_red);

            alt.setClickable(false);
            unit_change.setClickable(false);
            enlarge.setClickable(false);
        } else if (meter_hold_on == true) {
            meter_hold_on = false;
            hold.setVisibility(View.INVISIBLE);
            icon.setImageResource(R.mipmap.bubble_hold);

            alt.setClickable(true);
            unit_change.setClickable(true);
            enlarge.setClickable(true);
        }

    }

    /**
     * Turns a tilt in degrees into a slope in millimetres per metre, tan(angle) × 1000, keeping
     * the sign of the input. The parameter hides the field of the same name, so only the argument
     * is used. Exactly 45 returns 1000 at once; -45 goes through the tangent and gives about
     * -1000. Example: 30 gives tan(30°) × 1000 ≈ 577.4.
     */
    private float conversion_mm_m(float xValueDouble) {
        float value;
        float degree_mm;
        float in_degree_mm = xValueDouble;
        float new_degree_mm = 0;

        if (in_degree_mm == 45) {

            value = 1000;

            return value;
        } else {
            // Works on the magnitude; the sign is put back after the tangent.
            if (xValueDouble < 0) {
                in_degree_mm = -xValueDouble;
            }

            // Magnitudes above 90 lose 90 first. For 100 this leaves 10, and the complement step
            // below then gives tan(80°) × 1000 ≈ 5671, the size of tan(100°) × 1000.
            if (in_degree_mm > 90) {
                in_degree_mm = in_degree_mm - 90;
            }

            // Only magnitudes above 90 use the complement; up to 90 the slope is the tangent
            // itself, of the same size for both signs: 60 gives 1732 and -60 gives -1732.
            if (xValueDouble > 90.0 || xValueDouble < -90.0) {
                new_degree_mm = 90 - in_degree_mm;
            } else {
                new_degree_mm = in_degree_mm;
            }

            // Degrees become radians for Math.tan. At exactly 90, the double tangent of π/2 is a
            // very large finite number, so the result is huge rather than infinite.
            degree_mm = (float) ((Math.tan((new_degree_mm / 180) * Math.PI)));
            if (xValueDouble < 0) {
                degree_mm = -degree_mm;
            }
            value = degree_mm * 1000;
            return value;
        }

    }

    /**
     * Same steps as conversion_mm_m, scaled by 12 to give inches per foot. 30 gives tan(30°) × 12
     * ≈ 6.93, exactly 45 returns 12 at once, and 100 gives about 68.1.
     */
    private float conversion_in_ft(float xValueDouble) {
        float value;
        float degree_ft;
        float in_degree_ft = xValueDouble;
        float new_degree_ft = 0;

        if (in_degree_ft == 45) {

            value = 12;

            return value;
        } else {
            if (xValueDouble < 0) {
                in_degree_ft = -xValueDouble;
            }

            if (in_degree_ft > 90) {
                in_degree_ft = in_degree_ft - 90;
            }

            if (xValueDouble > 90.0 || xValueDouble < -90.0) {
                new_degree_ft = 90 - in_degree_ft;
            } else {
                new_degree_ft = in_degree_ft;
            }

            degree_ft = (float) ((Math.tan((new_degree_ft / 180) * Math.PI)));
            if (xValueDouble < 0) {
                degree_ft = -degree_ft;
            }
            value = degree_ft * 12;
            return value;
        }

    }

    private void update_UI() {

        // Only the alt and enlarge icon images follow their flags here, red when on; the hold icon
        // is set in btn_hold.
        ImageView alt = findViewById(R.id.imageView_icon_alt_zero);
        ImageView enlarge = findViewById(R.id.imageView_icon_enlarge);

        if (meter_alt_on == true) {
            alt.setImageResource(R.mipmap.bubble_alt_red);
        } else if (meter_alt_on == false) {
            alt.setImageResource(R.mipmap.bubble_alt);
        }

        if (meter_enlarge_on == true) {
            enlarge.setImageResource(R.mipmap.bubble_enlarge_red);
        } else if (meter_enlarge_on == false) {
            enlarge.setImageResource(R.mipmap.bubble_enlarge);
        }

    }

    @Override
    public void onBackPressed() {
        System.out.println("HELLO screenshot_on is " + screenshot_on);
        // Back behaves like btn_close, except that finishing does not release the camera here;
        // onPause does that as the activity goes.
        if (screenshot_on == true) {
            screenshot_on = false;
            ImageView icon_capture = findViewById(R.id.imageView_capture);
            icon_capture.setClickable(true);
            icon_capture.setVisibility(View.VISIBLE);
            LinearLayout linearLayout_icons = findViewById(R.id.LinearLayout_icons);
            linearLayout_icons.setVisibility(View.VISIBLE);
            display = findViewById(R.id.textView_anglemeter_value);
            display.setVisibility(View.VISIBLE);
            TextView textView_anglemeter_value_screen_shot = findViewById(R.id.textView_anglemeter_value_screen_shot);
            textView_anglemeter_value_screen_shot.setVisibility(View.GONE);
            TextView textView_datetime_screen_shot = findViewById(R.id.textView_datetime_screen_shot);
            textView_datetime_screen_shot.setVisibility(View.GONE);

            setupImageCapture();
            mCameraPreview.setVisibility(View.VISIBLE);
            mCameraImage.setVisibility(View.INVISIBLE);

            TextView textView_title = findViewById(R.id.textView_title);
            textView_title.setVisibility(View.GONE);

            TextView textView_alt_zero_screen_shot = findViewById(R.id.textView_alt_zero_screen_shot);
            textView_alt_zero_screen_shot.setVisibility(View.GONE);

        } else if (screenshot_on == false) {
            meter_alt_on = false;
            meter_hold_on = false;
            meter_enlarge_on = false;

            finish();
        }

    }


}
