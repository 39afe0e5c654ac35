/*
 * Tests the measuring screens of the DWL1300, DWL1500 and DWL1900 hub. open uses
 * Digi1300FamilyTest to build a redeemed user's hub connected to a level of the given name, taps
 * one hub button and follows to the screen it opened. Each test tilts the level, lets frames pass
 * and checks the screen's texts, image resource ids, background colours and vibration, or the
 * bytes last written to the level. The screens' unit and mode flags are statics that outlive a
 * test, so the setup resets them. Results of ABS_Activity and calibration reach the screens that
 * asked only through receiveResult, as the system would deliver them.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.wooplr.spotlight.SpotlightView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The measuring screens of the DWL1300 / DWL1500 / DWL1900 hub: angle, bubble, ABS and calibration. */
@RunWith(RobolectricTestRunner.class)
public class Digi1300ScreensTest {
    /**
     * Set by open; the abs helper tilts this level, and written reads the GATT writes of this
     * hub's service.
     */
    private StandInDigi1300 level;
    private MainDigi1300Activity hub;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // The app's process starts afresh: the screens' static modes are at their start values.
        MainDigi1300Activity.unit_degree = true;
        MainDigi1300Activity.unit_mm = false;
        MainDigi1300Activity.unit_inch = false;
        AngleAxisDigi1300Activity.meter_abs_on = false;
        AngleAxisDigi1300Activity.meter_alt_on = false;
        AngleAxisDigi1300Activity.meter_hold_on = false;
        AngleAxisDigi1300Activity.meter_enlarge_on = false;
        BubbleDigi1300Activity.meter_abs_on = false;
        BubbleDigi1300Activity.meter_alt_on = false;
        BubbleDigi1300Activity.meter_hold_on = false;
        BubbleDigi1300Activity.meter_enlarge_on = false;
    }

    /** A redeemed user's hub, connected to the level of this name, and the screen its button opens. */
    private Activity open(String name, String button) throws Exception {
        // The address ends with the name's last two characters, for example "DWL1300-0301" gives
        // "00:11:22:33:44:01", so each test's level has its own address.
        level = new StandInDigi1300(name, "00:11:22:33:44:" + name.substring(name.length() - 2));
        hub = Digi1300FamilyTest.hub(Digi1300FamilyTest.scanScreen(true), level);
        User.tap(hub, button);
        Activity screen = Phone.follow(hub);
        // Frames pass after opening so the screen has run before the test tilts or taps.
        Phone.frames(1000);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int picture(Activity a, int id) {
        // Returns the resource id the drawable was created from, to compare with R.mipmap or
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(Activity a, int id) {
        // The cast fails if the background is not a plain colour.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    private static String heading(SpotlightView hint) {
        // The tutorial's heading is the first TextView inside the SpotlightView's first child.
        return ((TextView) ((ViewGroup) hint.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static long vibration(Activity a) {
        // The length in milliseconds the vibrator's shadow recorded for the last vibration.
        return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * On a DWL1300 (range 10, two decimals) 1.5 reads "X: 1.50°" with the right-tilt picture on
     * white.
     */
    @Test
    public void angleAxisShowsTheSelectedAxisInEachUnitWithDeadBandOverRangeAndLevel() throws Exception {
        Activity angle = open("DWL1300-0301", "btn_single_axis");
        level.tilt(1.5, -0.004);
        Phone.frames(700);
        assertEquals("X: 1.50\u00B0", text(angle, R.id.textView_anglemeter_x));
        assertEquals(R.mipmap.x_right, picture(angle, R.id.imageView_x_device_display));
        int white = angle.getResources().getColor(R.color.white);
        assertEquals(white, background(angle, R.id.LinearLayout_background));

        // The Y axis, 0.004 degree: inside a DWL1300's dead band, so level: green, then a beep and a vibration.
        User.tap(angle, "btn_toggle_y");
        assertEquals(View.GONE, angle.findViewById(R.id.LinearLayout_x).getVisibility());
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_y).getVisibility());
        Phone.frames(700);
        // -0.004 falls inside the DWL1300's dead band, so the display reads 0.00 with the level
        // picture on green.
        assertEquals("Y: 0.00\u00B0", text(angle, R.id.textView_anglemeter_y));
        assertEquals(R.mipmap.y, picture(angle, R.id.imageView_y_device_display));
        assertEquals(angle.getResources().getColor(R.color.green), background(angle, R.id.LinearLayout_background));
        // Nothing vibrates at first; after 7000 more frames a 500 ms vibration is recorded.
        assertEquals(0, vibration(angle));
        Phone.frames(7000);
        assertEquals(500, vibration(angle));

        level.tilt(1.5, -1);
        // For a tilt of -1, unit taps cycle degrees, mm/M, In/ft and back. mm/M shows tan(1°)×1000
        // = 17.455 as -17.46 at two decimals, and In/ft shows tan(1°)×12 ≈ 0.2094 as -0.209.
        User.tap(angle, "btn_unit");
        Phone.frames(700);
        assertEquals("Y: -17.46mm/M", text(angle, R.id.textView_anglemeter_y));
        assertEquals(R.mipmap.y_down, picture(angle, R.id.imageView_y_device_display));
        User.tap(angle, "btn_unit");
        Phone.frames(700);
        assertEquals("Y: -0.209In/ft", text(angle, R.id.textView_anglemeter_y));
        User.tap(angle, "btn_unit");
        Phone.frames(700);
        assertEquals("Y: -1.00\u00B0", text(angle, R.id.textView_anglemeter_y));

        // Past the DWL1300's range of 10 degrees.
        level.tilt(10.5, -1);
        User.tap(angle, "btn_toggle_x");
        Phone.frames(700);
        // 10.5 is past the DWL1300's range of 10.
        assertEquals("Over range", text(angle, R.id.textView_anglemeter_x));

        User.tap(angle, "btn_close");
        assertTrue(angle.isFinishing());
    }

    @Test
    public void angleAxisButtonsTutorialSyncIconAndScreenshot() throws Exception {
        // A DWL1500 shows three decimals.
        Activity angle = open("DWL1500-0302", "btn_single_axis");
        // First run: the tutorial shows the ABS icon, then the ALT one when touched.
        ViewGroup decor = (ViewGroup) angle.getWindow().getDecorView();
        // The newest tutorial hint is the last child of the decor view.
        SpotlightView hint = (SpotlightView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("ABS", heading(hint));
        // A touch-up on a hint moves the tutorial to its next icon.
        hint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("ALT ZERO", heading((SpotlightView) decor.getChildAt(decor.getChildCount() - 1)));
        assertEquals(R.drawable.sync_green, picture(angle, R.id.imageView_sync));

        level.tilt(1.25, 0);
        Phone.frames(700);
        assertEquals("X: 1.250\u00B0", text(angle, R.id.textView_anglemeter_x));
        // ALT sets zero at 1.25, so a tilt of 1.5 reads 0.250, with the ALT icon red. The second
        // tap turns ALT off.
        User.tap(angle, "btn_alt");
        level.tilt(1.5, 0);
        Phone.frames(700);
        assertEquals("X: 0.250\u00B0", text(angle, R.id.textView_anglemeter_x));
        assertEquals(R.mipmap.bubble_alt_red, picture(angle, R.id.imageView_icon_alt_zero));
        User.tap(angle, "btn_alt");

        // Hold freezes the display at 0.250 while the tilt moves to 0.5. The unit icon stops
        // taking taps meanwhile, and releasing hold shows 0.500.
        User.tap(angle, "btn_hold");
        level.tilt(0.5, 0);
        Phone.frames(700);
        assertEquals("X: 0.250\u00B0", text(angle, R.id.textView_anglemeter_x));
        assertEquals(View.VISIBLE, angle.findViewById(R.id.image_hold).getVisibility());
        assertFalse(angle.findViewById(R.id.imageView_icon_unit).isClickable());
        User.tap(angle, "btn_hold");
        Phone.frames(700);
        assertEquals("X: 0.500\u00B0", text(angle, R.id.textView_anglemeter_x));

        User.tap(angle, "btn_enlarge");
        Phone.frames(700);
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_enlarge).getVisibility());
        // The enlarged panel shows the number alone, and the unit goes to its own label.
        assertEquals("X: 0.500", text(angle, R.id.textView_anglemeter_x_enlarge));
        assertEquals("Unit \u00B0", text(angle, R.id.textView_unit));
        // Enlarge goes off here and on again with the next tap, so close is tried while enlarged.
        User.tap(angle, "btn_enlarge");
        // Close in enlarge mode leaves it: the X panel is back and shows the live reading.
        User.tap(angle, "btn_enlarge");
        User.tap(angle, "btn_close");
        assertFalse(angle.isFinishing());
        assertEquals(View.GONE, angle.findViewById(R.id.LinearLayout_enlarge).getVisibility());
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_x).getVisibility());
        assertEquals(R.mipmap.bubble_enlarge, picture(angle, R.id.imageView_icon_enlarge));
        level.tilt(0.75, 0);
        Phone.frames(700);
        assertEquals("X: 0.750\u00B0", text(angle, R.id.textView_anglemeter_x));

        User.tap(angle, "btn_screenshot");
        assertEquals("The picture is saved", ShadowToast.getTextOfLatestToast());
        // The save must leave exactly one level_sync_*.jpg in external storage.
        File[] shots = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("level_sync_") && n.endsWith(".jpg"));
        assertEquals(1, shots.length);

        // The level is lost while the hub is behind this screen (paused, as the system leaves it): red.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        level.goOutOfRange();
        Phone.frames(700);
        // With the hub paused, the screen's sync icon turns red when the level is lost.
        assertEquals(R.drawable.sync_red, picture(angle, R.id.imageView_sync));
    }

    /**
     * Two positions give the ABS offset. (0.3, -0.2) and (0.1, 0.4) average to (0.2, 0.1), and the
     * angle screen then subtracts it.
     */
    @Test
    public void absAveragesTwoPositionsIntoTheOffsetAndTurnsAbsOnOrCancels() throws Exception {
        Activity angle = open("DWL1300-0303", "btn_single_axis");
        level.tilt(0.3, -0.2);
        Phone.frames(700);
        User.tap(angle, "btn_abs");
        // Peeking leaves the request for Phone.follow to open; its intent is kept to hand the
        // result back.
        ShadowActivity.IntentForResult request = shadowOf(angle).peekNextStartedActivityForResult();
        Activity abs = Phone.follow(angle);
        assertEquals(R.mipmap.absfront, picture(abs, R.id.imageView_position));
        assertEquals("0%", text(abs, R.id.textView_percentage));

        // Starting hides the button. After 9900 frames the first position is at 50%, and 10200
        // more frames end it, with the back-position picture and "Continue" on the button.
        User.tap(abs, "btn_abs_dual");
        assertEquals(View.INVISIBLE, abs.findViewById(R.id.button_abs_dual).getVisibility());
        Phone.frames(9900);
        assertEquals("50%", text(abs, R.id.textView_percentage));
        assertEquals("Please wait, do not move the device.", text(abs, R.id.textView_abs_dual_instruction));
        Phone.frames(10200);
        assertEquals("  Continue  ", ((Button) abs.findViewById(R.id.button_abs_dual)).getText().toString());
        assertEquals(R.mipmap.absback, picture(abs, R.id.imageView_position));

        level.tilt(0.1, 0.4);
        Phone.frames(300);
        User.tap(abs, "btn_abs_dual");
        Phone.frames(20100);
        assertTrue(abs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(abs).getResultCode());
        // x is (0.3 + 0.1) / 2 = 0.2 and y is (-0.2 + 0.4) / 2 = 0.1, saved in the hub's statics.
        assertEquals(0.2f, MainDigi1300Activity.abs_offset_dual_x, 1e-6);
        assertEquals(0.1f, MainDigi1300Activity.abs_offset_dual_y, 1e-6);

        shadowOf(angle).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(abs).getResultIntent());
        Phone.frames(700);
        assertEquals(R.mipmap.bubble_abs_red, picture(angle, R.id.imageView_icon_abs));
        // ABS on: the icon turns red, and the tilt of 0.1 reads 0.1 - 0.2 = -0.10.
        assertEquals("X: -0.10\u00B0", text(angle, R.id.textView_anglemeter_x));
        // ALT with ABS on: the relative zero reads zero, and follows the tilt from there.
        User.tap(angle, "btn_alt");
        Phone.frames(700);
        assertEquals("X: 0.00\u00B0", text(angle, R.id.textView_anglemeter_x));
        // The ALT zero was taken at -0.10. At 0.6 the ABS reading is 0.6 - 0.2 = 0.4, which is
        // 0.50 above that zero.
        level.tilt(0.6, 0.4);
        Phone.frames(700);
        assertEquals("X: 0.50\u00B0", text(angle, R.id.textView_anglemeter_x));
        User.tap(angle, "btn_alt");
        level.tilt(0.1, 0.4);
        Phone.frames(700);

        // ABS off at once; on again only through a run, which btn_close cancels.
        User.tap(angle, "btn_abs");
        Phone.frames(700);
        assertEquals("X: 0.10\u00B0", text(angle, R.id.textView_anglemeter_x));
        // The second tap starts a run, which close cancels with RESULT_CANCELED; ABS stays off,
        // with the plain icon and the raw 0.10.
        User.tap(angle, "btn_abs");
        request = shadowOf(angle).peekNextStartedActivityForResult();
        abs = Phone.follow(angle);
        User.tap(abs, "btn_close");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(abs).getResultCode());
        shadowOf(angle).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(abs).getResultIntent());
        Phone.frames(700);
        assertEquals(R.mipmap.bubble_abs, picture(angle, R.id.imageView_icon_abs));
        assertEquals("X: 0.10\u00B0", text(angle, R.id.textView_anglemeter_x));
    }

    /**
     * On a DWL1500 (range 5, three decimals) the bubble's base picture follows the size of the
     * tilt: 0.05 and -0.03 use circle_0_1, and 1.5 uses circle_2.
     */
    @Test
    public void bubbleScalesByModelAndRangeWithDeadBandAndButtons() throws Exception {
        Activity bubble = open("DWL1500-0304", "btn_bubble");
        level.tilt(0.05, -0.03);
        Phone.frames(1000);
        assertEquals("X: 0.050\u00B0", text(bubble, R.id.textView_anglemeter_x));
        assertEquals("Y: -0.030\u00B0", text(bubble, R.id.textView_anglemeter_y));
        assertEquals(R.mipmap.bubble_circle_0_1, picture(bubble, R.id.imageView_bubble_2D_base));
        level.tilt(1.5, 0.5);
        Phone.frames(1000);
        assertEquals(R.mipmap.bubble_circle_2, picture(bubble, R.id.imageView_bubble_2D_base));

        // 0.004 degree is outside a DWL1500's dead band; 0.0005 is inside it: level, green, beep.
        level.tilt(0.004, 0.0005);
        Phone.frames(1000);
        // X at 0.004 is outside the dead band, so the background stays white, though Y at 0.0005
        // shows 0.000.
        assertEquals("X: 0.004\u00B0", text(bubble, R.id.textView_anglemeter_x));
        assertEquals("Y: 0.000\u00B0", text(bubble, R.id.textView_anglemeter_y));
        int white = bubble.getResources().getColor(android.R.color.white);
        assertEquals(white, background(bubble, R.id.LinearLayout_bg));
        // With both axes inside the dead band, the background turns green after 7000 frames, with
        // a 500 ms vibration.
        level.tilt(-0.0005, 0.0008);
        Phone.frames(7000);
        assertEquals(bubble.getResources().getColor(android.R.color.holo_green_light), background(bubble, R.id.LinearLayout_bg));
        assertEquals(500, vibration(bubble));

        // A Y of 5.5 is past the range of 5. Both axes then read "Over range", and the base stays
        // circle_2.
        level.tilt(0.5, 5.5);
        Phone.frames(1000);
        assertEquals("Over range", text(bubble, R.id.textView_anglemeter_x));
        assertEquals("Over range", text(bubble, R.id.textView_anglemeter_y));
        assertEquals(R.mipmap.bubble_circle_2, picture(bubble, R.id.imageView_bubble_2D_base));

        level.tilt(1, -0.5);
        // mm/M at 1 degree with three decimals gives tan(1°)×1000 = 17.455. Hold keeps that text
        // while the tilt goes to zero.
        User.tap(bubble, "btn_unit");
        Phone.frames(1000);
        assertEquals("X: 17.455mm/M", text(bubble, R.id.textView_anglemeter_x));
        User.tap(bubble, "btn_hold");
        level.tilt(0, 0);
        Phone.frames(1000);
        assertEquals("X: 17.455mm/M", text(bubble, R.id.textView_anglemeter_x));
        User.tap(bubble, "btn_hold");
        User.tap(bubble, "btn_enlarge");
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.LinearLayout_enlarge).getVisibility());
        User.tap(bubble, "btn_enlarge");
        User.tap(bubble, "btn_abs");
        // ABS is started for a result with request code 1.
        ShadowActivity.IntentForResult abs = shadowOf(bubble).getNextStartedActivityForResult();
        assertEquals(ABS_Activity.class.getName(), abs.intent.getComponent().getClassName());
        assertEquals(1, abs.requestCode);
        User.tap(bubble, "btn_close");
        assertTrue(bubble.isFinishing());
    }

    @Test
    public void calibrationRunsBothStepsOnTheLevelWithTheCountdownOnTheButton() throws Exception {
        Activity calibration = open("DWL1300-0305", "btn_calibration");
        // The hub's for-result request is kept so the calibration's result can be handed back
        // later.
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        // Confirming the first dialog writes the nine-byte command starting 0x13; pressing start
        // writes one starting 0x10.
        User.confirm(ShadowDialog.getLatestDialog());
        Phone.frames(300);
        assertArrayEquals(new byte[]{0x13, 0, 0, 0, 0, 0, 0, 0, 0}, written());

        Button start = calibration.findViewById(R.id.button_cal_start);
        User.tap(calibration, "btn_start");
        Phone.frames(300);
        assertArrayEquals(new byte[]{0x10, 0, 0, 0, 0, 0, 0, 0, 0}, written());
        // Five seconds into step one, the button shows the countdown "11" and takes no clicks.
        // 10500 frames later, the turn dialog appears, the button is back to "Start", and the
        // position text shows position 2.
        Phone.frames(5000);
        assertEquals("11", start.getText().toString());
        assertFalse(start.isClickable());
        Phone.frames(10500);
        Dialog turn = ShadowDialog.getLatestDialog();
        assertEquals("Turn the level 180 degrees to position 2.", ((TextView) turn.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertEquals("Start", start.getText().toString());
        assertTrue(start.isClickable());
        assertEquals(calibration.getString(R.string.abs_position2), text(calibration, R.id.textView_position));
        User.confirm(turn);

        User.tap(calibration, "btn_start");
        // After step two, the done dialog appears and Ble_Mode is back at read_value. Its
        // cancel_button finishes with RESULT_OK, and the screen's update loop has stopped.
        Phone.frames(16000);
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Calibration done", ((TextView) done.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertEquals(MainDigi1300Activity.read_value, MainDigi1300Activity.Ble_Mode);
        done.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(calibration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calibration).getResultCode());
        assertFalse(polling((CalibrationDigi1300Activity) calibration));

        // Back on the hub, the level leaves calibration.
        shadowOf(hub).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(calibration).getResultIntent());
        Phone.frames(500);
        assertArrayEquals(new byte[]{(byte) 0x99, 0, 0, 0, 0, 0, 0, 0, 0}, written());
        assertFalse(CalibrationDigi1300Activity.cal_step1_done || CalibrationDigi1300Activity.cal_step2_done);

        // Closed half way: the level leaves calibration too.
        User.tap(hub, "btn_calibration");
        calibration = Phone.follow(hub);
        User.confirm(ShadowDialog.getLatestDialog());
        User.tap(calibration, "btn_start");
        Phone.frames(2000);
        // Closing two seconds into step one also writes 0x99. Even 20000 frames later step one is
        // not done, so its timer stopped with the screen.
        User.tap(calibration, "btn_close");
        Phone.frames(300);
        assertTrue(calibration.isFinishing());
        assertArrayEquals(new byte[]{(byte) 0x99, 0, 0, 0, 0, 0, 0, 0, 0}, written());
        Phone.frames(20000);
        assertFalse(CalibrationDigi1300Activity.cal_step1_done);

        // Destroyed by the system (e.g. a rotation): its loop stops too.
        User.tap(hub, "btn_calibration");
        calibration = Phone.follow(hub);
        User.confirm(ShadowDialog.getLatestDialog());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(calibration);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(calibration);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(calibration);
        // Destroying the screen through the system calls also stops its loop.
        assertFalse(polling((CalibrationDigi1300Activity) calibration));
    }

    private static boolean polling(CalibrationDigi1300Activity calibration) {
        // Lets 1000 frames pass, then reports whether update_UI still has r queued; false means
        // the screen's loop has stopped.
        Phone.frames(1000);
        return calibration.update_UI.hasCallbacks(calibration.r);
    }

    /** Runs ABS_Activity, started by the screen's ABS button, through both positions with these tilts; gives its result back. */
    private void abs(Activity screen, double x1, double y1, double x2, double y2) throws Exception {
        User.tap(screen, "btn_abs");
        ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
        Activity abs = Phone.follow(screen);
        level.tilt(x1, y1);
        Phone.frames(500);
        User.tap(abs, "btn_abs_dual");
        Phone.frames(20100);
        level.tilt(x2, y2);
        Phone.frames(500);
        User.tap(abs, "btn_abs_dual");
        Phone.frames(20100);
        shadowOf(screen).receiveResult(request.intent, shadowOf(abs).getResultCode(), shadowOf(abs).getResultIntent());
    }

    @Test
    public void bubbleAltWithAbsReadsZeroOpensLiveAfterEnlargeOrHoldAndSyncIconFollowsTheLink() throws Exception {
        Activity bubble = open("DWL1300-0306", "btn_bubble");
        // ABS offset (0.2, 0.1) from two positions; at (0.5, 0.4) it reads (0.3, 0.3); ALT there reads zero.
        abs(bubble, 0.3, -0.2, 0.1, 0.4);
        level.tilt(0.5, 0.4);
        Phone.frames(1000);
        // With offset (0.2, 0.1), a tilt of (0.5, 0.4) reads 0.3 on both axes, and ALT taken there
        // reads zero.
        assertEquals("X: 0.30\u00B0", text(bubble, R.id.textView_anglemeter_x));
        User.tap(bubble, "btn_alt");
        Phone.frames(1000);
        assertEquals("X: 0.00\u00B0", text(bubble, R.id.textView_anglemeter_x));
        assertEquals("Y: 0.00\u00B0", text(bubble, R.id.textView_anglemeter_y));
        User.tap(bubble, "btn_alt");
        // ALT goes off first; then this tap turns ABS off at once.
        User.tap(bubble, "btn_abs");

        // Left with back while enlarged and held: the screen opens again live, in normal mode.
        User.tap(bubble, "btn_enlarge");
        User.tap(bubble, "btn_hold");
        // Back finishes the screen. The pause follows, as the system would run it before the hub
        // opens a new bubble screen.
        bubble.onBackPressed();
        assertTrue(bubble.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(bubble);
        User.tap(hub, "btn_bubble");
        bubble = Phone.follow(hub);
        level.tilt(0.25, -0.5);
        Phone.frames(1000);
        assertEquals("X: 0.25\u00B0", text(bubble, R.id.textView_anglemeter_x));
        assertEquals("Y: -0.50\u00B0", text(bubble, R.id.textView_anglemeter_y));
        // The new screen reads live values in degrees and shows no hold mark: neither hold nor
        // enlarge carries over.
        assertEquals(View.INVISIBLE, bubble.findViewById(R.id.image_hold).getVisibility());

        // The level drops and comes back while the screen stays open: red, then green again.
        assertEquals(R.drawable.sync_green, picture(bubble, R.id.imageView_sync));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        level.goOutOfRange();
        Phone.frames(1000);
        assertEquals(R.drawable.sync_red, picture(bubble, R.id.imageView_sync));
        level.putInRange();
        // The hub is paused, so the test reconnects through the hub's own service and address.
        // Once state is 2 again, the icon is green.
        hub.mBluetoothLeService.connect(hub.mDeviceAddress);
        Phone.frames(1000);
        assertEquals(2, BluetoothLeService.mConnectionState);
        assertEquals(R.drawable.sync_green, picture(bubble, R.id.imageView_sync));
    }

    private byte[] written() {
        // Returns the bytes most recently written through the service's BluetoothGatt, as its
        // shadow recorded them.
        return shadowOf(hub.mBluetoothLeService.mBluetoothGatt).getLatestWrittenBytes();
    }
}
