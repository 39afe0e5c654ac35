/*
 * Exercises the two camera screens under Robolectric: each test reaches a connected hub, opens its
 * camera screen, tilts the level and checks the overlay text, the still capture, the saved JPEG
 * and the screen's lifecycle. The setup resets the screens' static mode flags and gives
 * StandInCamera a scene, red on the left and blue on the right, which the captured photo is later
 * checked against. cameraAngle and captureData build a screen. turned, gone and
 * backWithoutTheCamera then put it through rotation, teardown and a resume without the CAMERA
 * permission. saved and showsTheScene inspect the written picture, and Phone.frames runs between
 * each tilt and the text check that follows it.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInCamera;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.database.FirebaseDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The camera screens: a photo with the live reading, from the Digi1300 hub (CameraAngle) and the Smart Cube hub (CaptureData). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInCamera.class)
public class CameraTest {
    /**
     * The level that the most recent cameraAngle call connected; tests tilt it after opening the
     * screen, so cameraAngle must run first.
     */
    private StandInDigi1300 level;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // The app's process starts afresh: the screens' static modes are at their start values.
        MainDigi1300Activity.unit_degree = true;
        MainDigi1300Activity.unit_mm = false;
        MainDigi1300Activity.unit_inch = false;
        // In these tests the DWL1500 degree readings show three decimals and the DWL1300 ones two,
        // e.g. 1.234567 shows as 1.235 on the DWL1500 and 1.1 shows as 1.10 on the DWL1300.
        MainDigi1300Activity.decimal_type_1 = "%.2f";
        MainDigi1300Activity.decimal_type_2 = "%.3f";
        MainMiniCubeActivity.unit_degree = true;
        MainMiniCubeActivity.unit_mm = false;
        MainMiniCubeActivity.unit_inch = false;
        CaptureDataActivity.meter_alt_on = false;
        CaptureDataActivity.meter_hold_on = false;
        CaptureDataActivity.meter_enlarge_on = false;
        CameraAngleActivity.meter_abs_on = false;
        CameraAngleActivity.meter_alt_on = false;
        CameraAngleActivity.meter_hold_on = false;
        CameraAngleActivity.meter_enlarge_on = false;
        // What the camera looks at: red on the left, blue on the right.
        Bitmap scene = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The 400×300 bitmap is first filled blue, then columns 0 to 199 are painted red, so the
        // left half is red and the right half blue.
        scene.eraseColor(Color.BLUE);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 300; y++) scene.setPixel(x, y, Color.RED);
        // The scene is given to StandInCamera before any screen opens, so that showsTheScene can
        // compare the captured photo with it.
        StandInCamera.sees(scene);
    }

    /** A redeemed user's Digi1300 hub, connected to a level of this name, and the camera screen its button opens. */
    private Activity cameraAngle(String name) throws Exception {
        // The address ends with the name's last two characters, e.g. "DWL1500-0091" gives
        // 00:11:22:33:44:91, so each test's level has its own address.
        level = new StandInDigi1300(name, "00:11:22:33:44:" + name.substring(name.length() - 2));
        MainDigi1300Activity hub = Digi1300FamilyTest.hub(Digi1300FamilyTest.scanScreen(true), level);
        User.tap(hub, "btn_camera_angle");
        // Phone.follow returns the screen the hub started; the 500 frames let the first readings
        // arrive before any text is checked.
        Activity camera = Phone.follow(hub);
        Phone.frames(500);
        return camera;
    }

    /** A new user's Smart Cube hub, connected, with a code redeemed on RedemptionActivity, and the capture screen it opens. */
    private Activity captureData(StandInSmartCube cube) throws Exception {
        // nanoTime in the address gives every test its own new account.
        Activity scan = User.signsUp("camera." + System.nanoTime() + "@example.com", SmartCubeTest.PASSWORD);
        // The cube is in range before the hub is reached, so the hub can connect to it.
        cube.putInRange();
        MainMiniCubeActivity hub = SmartCubeTest.hub(scan);
        // nanoTime modulo 10^13 always fits the 13-digit zero-padded field, giving a 16-character
        // code that differs from run to run.
        String code = String.format("CAM%013d", System.nanoTime() % 10000000000000L);
        // The code is stored under PromoCode before RedemptionActivity is filled in, so the
        // redemption can find it.
        FirebaseDatabase.getInstance().getReference().child("PromoCode").child(code).setValue(true);
        User.tap(hub, "btn_redeem");
        Activity redemption = Phone.follow(hub);
        User.type(redemption, R.id.editText_redemption_code, code);
        User.type(redemption, R.id.editText_company_name, "Workshop");
        User.tap(redemption, "btn_redeem");
        Phone.frames(500);
        // The dialog the redemption shows is confirmed before btn_capture is used on the hub.
        User.confirm(ShadowDialog.getLatestDialog());
        Activity camera = SmartCubeTest.open(hub, "btn_capture");
        Phone.frames(500);
        return camera;
    }

    private static File pictures() {
        // Tests that expect no capture assert that this directory lists zero entries, so that
        // check only holds if nothing was saved earlier in the same test.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static int icon(Activity a, int id) {
        // The drawable's Robolectric shadow gives the resource id it was created from, so icon
        // states such as bubble_abs and bubble_abs_red are compared by id rather than by pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The screen goes, as the system ends it: paused, stopped, destroyed. */
    private static void gone(Activity screen) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
    }

    /** The phone is turned: the screen saves its state, goes, and a new one is made from that state. */
    private static Activity turned(Activity screen) {
        Bundle state = new Bundle();
        // The state is saved before the screen goes, in the system's order, so the rebuilt screen
        // receives this Bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        gone(screen);
        // A new instance of the same class is built with the old intent and taken through create,
        // start and resume with the saved state.
        Activity again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state).get();
        // The surface callbacks are fired by hand, so the new screen's preview starts as it would
        // once the screen is shown.
        surfaceShows(again);
        Phone.frames(500);
        return again;
    }

    /** The phone makes the preview's surface, once the screen shows. */
    private static void surfaceShows(Activity screen) {
        SurfaceHolder holder = ((SurfaceView) screen.findViewById(R.id.preview_view)).getHolder();
        // Each callback registered on the preview's holder receives surfaceCreated with that
        // holder; the screen must have added its callback while being created.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) c.surfaceCreated(holder);
    }

    /** The screen comes back while the camera can't be opened (here CAMERA was taken back meanwhile); capture takes nothing. */
    private static void backWithoutTheCamera(Activity screen, Runnable capture) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // CAMERA is denied between pause and resume, so the camera open that follows fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        surfaceShows(screen);
        // The failed open must show exactly this toast text.
        assertEquals("Unable to open camera.", ShadowToast.getTextOfLatestToast());
        // capture is the screen's own capture action, a click or a named tap passed in by the
        // test; the 300 frames give it time to save anything it would save.
        capture.run();
        Phone.frames(300);
        assertEquals(0, pictures().list().length);
    }

    /** The picture saved under the date-time the still shows: a JPEG of the screen's camera_frame. */
    private static Bitmap saved(Activity camera) throws Exception {
        // The file name is "level_sync_" followed by the date-time text shown on the still, so the
        // test finds the file from that view.
        File file = new File(pictures(), "level_sync_" + text(camera, R.id.textView_datetime_screen_shot) + ".jpg");
        assertTrue(file.exists());
        // The path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The first three bytes, packed into one int, must be FF D8 FF: the JPEG start-of-image
        // marker followed by the next marker's lead byte.
        assertEquals(0xFFD8FF, ((jpeg[0] & 0xFF) << 16) | ((jpeg[1] & 0xFF) << 8) | (jpeg[2] & 0xFF));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View frame = camera.findViewById(R.id.camera_frame);
        // The picture has exactly the pixel size of the camera_frame view.
        assertEquals(frame.getWidth(), photo.getWidth());
        assertEquals(frame.getHeight(), photo.getHeight());
        // The reading is written on the picture: white text on its dark band, over the photo.
        View reading = camera.findViewById(R.id.textView_anglemeter_value_screen_shot);
        // Subtracting the frame's window location from the reading's turns the view's position
        // into pixel coordinates within the photo.
        int[] at = new int[2], origin = new int[2];
        reading.getLocationInWindow(at);
        frame.getLocationInWindow(origin);
        int white = 0;
        for (int x = at[0] - origin[0]; x < at[0] - origin[0] + reading.getWidth(); x++) {
            for (int y = at[1] - origin[1]; y < at[1] - origin[1] + reading.getHeight(); y++) {
                // Scene pixels are pure red or pure blue, so a pixel passes both thresholds only
                // where light text covers it; more than 50 such pixels must be found.
                if (Color.red(photo.getPixel(x, y)) > 200 && Color.blue(photo.getPixel(x, y)) > 200) white++;
            }
        }
        assertTrue("white pixels: " + white, white > 50);
        return photo;
    }

    /** The captured frame carries what the camera saw, turned upright (90°): its left part on top. */
    private static void showsTheScene(Bitmap photo) {
        // Both samples are taken at the horizontal centre, at 45% and at two thirds of the height,
        // on either side of the halfway row where red meets blue.
        int top = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 9 / 20);
        int bottom = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 2 / 3);
        // The pixel's hex value is the failure message; each colour must stay above 230 with the
        // other below 25, which leaves room for JPEG loss.
        assertTrue(Integer.toHexString(top), Color.red(top) > 230 && Color.blue(top) < 25);
        assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 230 && Color.red(bottom) < 25);
    }

    /** The live reading is dragged by the finger's travel; a move past an edge is dropped. */
    private static void dragsTheReading(Activity camera) {
        View reading = camera.findViewById(R.id.textView_anglemeter_value);
        float x = reading.getX(), y = reading.getY();
        // The down event is at (100,200) and the move at (130,260): a travel of (30,60), so the
        // view must end 30 right of and 60 below its start.
        reading.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        reading.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 260, 0));
        assertEquals(x + 30, reading.getX(), 0.01);
        assertEquals(y + 60, reading.getY(), 0.01);
        // A move to x = -500 would carry the view past the left edge, so the step is dropped and x
        // stays at start + 30.
        reading.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -500, 260, 0));
        assertEquals(x + 30, reading.getX(), 0.01);
    }

    @Test
    public void cameraAngleSavesTheStillWithTheReadingAndGoesBackToThePreview() throws Exception {
        Activity camera = cameraAngle("DWL1500-0091");
        assertTrue(StandInCamera.inUse().isPreviewing());
        level.tilt(1.234567, -0.5);
        Phone.frames(500);
        // 1.234567 formatted to three decimals gives 1.235, and -0.5 gives -0.500.
        assertEquals("X: 1.235\u00B0 Y: -0.500\u00B0", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_alt");
        level.tilt(-0.25, -0.5);
        Phone.frames(500);
        // ALT stores the shown reading as the reference. The next reading is -0.25 − 1.234567 =
        // -1.484567, shown as -1.485, and -0.5 − (-0.5) = 0.000. The reference line comes first,
        // followed by five spaces and a newline.
        assertEquals("(Ref. X: 1.235\u00B0 Ref. Y: -0.500\u00B0)     \nX: -1.485\u00B0 Y: 0.000\u00B0",
                text(camera, R.id.textView_anglemeter_value));

        camera.findViewById(R.id.imageView_capture).performClick();
        Phone.frames(300);
        // After a capture the preview is stopped and the still image stands in its place.
        assertFalse(StandInCamera.inUse().isPreviewing());
        assertEquals(View.VISIBLE, shown(camera, R.id.camera_image_view));
        assertEquals(View.INVISIBLE, shown(camera, R.id.preview_view));
        assertEquals(View.GONE, shown(camera, R.id.textView_anglemeter_value));
        // The still splits the overlay: the reading without the reference, and the reference line
        // in its own view.
        assertEquals("X: -1.485\u00B0 Y: 0.000\u00B0", text(camera, R.id.textView_anglemeter_value_screen_shot));
        assertEquals("(Ref. X: 1.235\u00B0 Ref. Y: -0.500\u00B0)", text(camera, R.id.textView_alt_zero_screen_shot));
        // The date-time is two digits, two digits, a four-digit year, then a 12-hour time with AM
        // or PM.
        assertTrue(text(camera, R.id.textView_datetime_screen_shot).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        showsTheScene(saved(camera));
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlertType());
        assertEquals("The picture has been saved to your device.", done.getContentText());
        User.confirm(done);

        // Close from the still: the live preview with working controls; close again: the screen ends.
        User.tap(camera, "btn_close");
        // The first close from the still returns to a running preview rather than finishing the
        // screen.
        assertTrue(StandInCamera.inUse().isPreviewing());
        assertEquals(View.VISIBLE, shown(camera, R.id.textView_anglemeter_value));
        assertEquals(View.INVISIBLE, shown(camera, R.id.camera_image_view));
        // Each view that belongs only to the still is GONE again.
        for (int id : new int[]{R.id.textView_anglemeter_value_screen_shot, R.id.textView_alt_zero_screen_shot,
                R.id.textView_datetime_screen_shot, R.id.textView_title}) {
            assertEquals(View.GONE, shown(camera, id));
        }
        // Every control is clickable again, so the modes can still be changed after a capture.
        for (int id : new int[]{R.id.imageView_capture, R.id.imageView_icon_abs, R.id.imageView_icon_alt_zero,
                R.id.imageView_icon_unit, R.id.imageView_icon_enlarge, R.id.imageView_icon_hold}) {
            assertTrue(camera.findViewById(id).isClickable());
        }
        assertFalse(camera.isFinishing());
        // A second close, now from the preview, finishes the screen.
        User.tap(camera, "btn_close");
        assertTrue(camera.isFinishing());
        // Once the screen is gone, its reading stops.
        gone(camera);
        // The views outlive the destroy, so the text can still be read; if it is unchanged after a
        // new tilt and 500 frames, updates have stopped.
        String last = text(camera, R.id.textView_anglemeter_value);
        level.tilt(0.75, 0.5);
        Phone.frames(500);
        assertEquals(last, text(camera, R.id.textView_anglemeter_value));
    }

    @Test
    public void cameraAngleGoesOnAfterTheTurnAndWithoutItsCamera() throws Exception {
        // The screen is rotated straight after it opens; the rebuilt screen must preview and read
        // on its own.
        Activity camera = turned(cameraAngle("DWL1500-0093"));
        assertTrue(StandInCamera.inUse().isPreviewing());
        level.tilt(0.5, -0.25);
        Phone.frames(500);
        assertEquals("X: 0.500\u00B0 Y: -0.250\u00B0", text(camera, R.id.textView_anglemeter_value));
        // The capture is triggered by clicking the capture image while the camera cannot be
        // opened.
        backWithoutTheCamera(camera, () -> camera.findViewById(R.id.imageView_capture).performClick());
        level.tilt(1, 0);
        Phone.frames(500);
        // Readings keep updating after the failed camera open.
        assertEquals("X: 1.000\u00B0 Y: 0.000\u00B0", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_close");
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraAngleOverlayFollowsAbsAltUnitEnlargeHoldRangeAndDrag() throws Exception {
        Activity camera = cameraAngle("DWL1300-0092");
        // ABS through ABS_Activity: the mean of two positions is taken off while ABS is on.
        level.tilt(0.3, -0.2);
        Phone.frames(300);
        User.tap(camera, "btn_abs");
        // The request is read before following it, so the ABS result can be delivered back to this
        // screen with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(camera).peekNextStartedActivityForResult();
        Activity abs = Phone.follow(camera);
        User.tap(abs, "btn_abs_dual");
        // Each of the two ABS taps is followed by a long run of frames before the level is moved
        // or the result is read.
        Phone.frames(20100);
        level.tilt(0.1, 0.4);
        Phone.frames(300);
        User.tap(abs, "btn_abs_dual");
        Phone.frames(20100);
        assertEquals(Activity.RESULT_OK, shadowOf(abs).getResultCode());
        // The result is delivered to the camera screen by hand, with the intent that the ABS
        // screen set.
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(abs).getResultIntent());
        Phone.frames(300);
        assertEquals(R.mipmap.bubble_abs_red, icon(camera, R.id.imageView_icon_abs));
        // The mean of (0.3,-0.2) and (0.1,0.4) is (0.2,0.1); the live (0.1,0.4) minus that mean
        // gives (-0.1,0.3), in two decimals on this DWL1300.
        assertEquals("X: -0.10\u00B0 Y: 0.30\u00B0", text(camera, R.id.textView_anglemeter_value));
        // A reference taken while ABS is on is the reading shown: from it, the reading is zero.
        User.tap(camera, "btn_alt");
        Phone.frames(300);
        // The reference taken is the ABS-adjusted (-0.10,0.30), so the difference is 0.00 on both
        // axes.
        assertEquals("(Ref. X: -0.10\u00B0 Ref. Y: 0.30\u00B0)     \nX: 0.00\u00B0 Y: 0.00\u00B0",
                text(camera, R.id.textView_anglemeter_value));
        // With ALT and then ABS switched off, the raw reading (0.1,0.4) returns and the icon goes
        // back to bubble_abs.
        User.tap(camera, "btn_alt");
        User.tap(camera, "btn_abs");
        Phone.frames(300);
        assertEquals(R.mipmap.bubble_abs, icon(camera, R.id.imageView_icon_abs));
        assertEquals("X: 0.10\u00B0 Y: 0.40\u00B0", text(camera, R.id.textView_anglemeter_value));

        // Units cycle through the hub's flags, In/ft with the finer format; a dead band of 0.009 on a DWL1300.
        level.tilt(1.1, 0.005);
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        // tan(1.1°) × 1000 = 19.20 mm/M, while Y = 0.005 lies inside the 0.009 dead band and shows
        // 0.00.
        assertEquals("X: 19.20mm/M Y: 0.00mm/M", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        // tan(1.1°) × 12 = 0.2304, shown as 0.230 with the three-decimal format.
        assertEquals("X: 0.230In/ft Y: 0.000In/ft", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        // The third tap returns to degrees.
        assertEquals("X: 1.10\u00B0 Y: 0.00\u00B0", text(camera, R.id.textView_anglemeter_value));

        // Enlarge: the big readout, and no capture while it shows.
        User.tap(camera, "btn_enlarge");
        Phone.frames(300);
        assertEquals(View.VISIBLE, shown(camera, R.id.LinearLayout_enlarge));
        // This screen's label is "Unit °" with a space; the CaptureData screen shows "Unit°".
        assertEquals("Unit \u00B0", text(camera, R.id.textView_unit));
        assertEquals("X: 1.10", text(camera, R.id.textView_anglemeter_x_enlarge));
        camera.findViewById(R.id.imageView_capture).performClick();
        Phone.frames(300);
        // While enlarged, a capture tap leaves the preview running and saves nothing.
        assertTrue(StandInCamera.inUse().isPreviewing());
        assertEquals(0, pictures().list().length);
        User.tap(camera, "btn_enlarge");
        assertEquals(View.GONE, shown(camera, R.id.LinearLayout_enlarge));

        // Hold freezes the reading and locks the mode icons; beyond max_spec the reading is over range.
        User.tap(camera, "btn_hold");
        level.tilt(2, 2);
        Phone.frames(300);
        // With hold on, the shown value stays at 1.10/0.00 although the level is at 2/2.
        assertEquals("X: 1.10\u00B0 Y: 0.00\u00B0", text(camera, R.id.textView_anglemeter_value));
        assertEquals(View.VISIBLE, shown(camera, R.id.imageView_onhold));
        assertFalse(camera.findViewById(R.id.imageView_icon_unit).isClickable());
        User.tap(camera, "btn_hold");
        Phone.frames(300);
        // Releasing hold shows the live 2.00/2.00 and makes the mode icons clickable again.
        assertEquals("X: 2.00\u00B0 Y: 2.00\u00B0", text(camera, R.id.textView_anglemeter_value));
        assertTrue(camera.findViewById(R.id.imageView_icon_unit).isClickable());
        level.tilt(10.5, 0);
        Phone.frames(300);
        // An X of 10.5 lies beyond the level's range, so the reading is replaced by this text.
        assertEquals("Over range", text(camera, R.id.textView_anglemeter_value));
        dragsTheReading(camera);
        // Close on the live preview ends the screen at the first tap.
        User.tap(camera, "btn_close");
        // On the live preview a single close tap is enough to finish.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void captureDataSavesTheStillWithTheReadingAndGoesOnAfterAPause() throws Exception {
        StandInSmartCube cube = SmartCubeTest.cube("00:C0:BE:00:09:01");
        Activity camera = captureData(cube);
        assertTrue(StandInCamera.inUse().isPreviewing());
        // The cube's reading before any tilt in this test is 12.34/-1.50.
        assertEquals("X: 12.34\u00B0 Y: -1.50\u00B0", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_alt");
        cube.tilt(13, -1);
        Phone.frames(500);
        // 13 − 12.34 = 0.66 and -1 − (-1.5) = 0.50, in two decimals.
        assertEquals("(Ref. X: 12.34\u00B0 Ref. Y: -1.50\u00B0)     \nX: 0.66\u00B0 Y: 0.50\u00B0",
                text(camera, R.id.textView_anglemeter_value));

        User.tap(camera, "btn_capture");
        Phone.frames(300);
        assertFalse(StandInCamera.inUse().isPreviewing());
        // The icon bar stays in the layout but is hidden, while the capture button is removed.
        assertEquals(View.INVISIBLE, shown(camera, R.id.LinearLayout_icons));
        assertEquals(View.GONE, shown(camera, R.id.imageView_capture));
        assertEquals(View.GONE, shown(camera, R.id.textView_anglemeter_value));
        assertEquals("X: 0.66\u00B0 Y: 0.50\u00B0", text(camera, R.id.textView_anglemeter_value_screen_shot));
        assertEquals("(Ref. X: 12.34\u00B0 Ref. Y: -1.50\u00B0)", text(camera, R.id.textView_alt_zero_screen_shot));
        showsTheScene(saved(camera));
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlertType());
        User.confirm(done);

        // Back from the still: the live preview; after a pause the camera is opened again and the reading goes on.
        camera.onBackPressed();
        assertTrue(StandInCamera.inUse().isPreviewing());
        assertEquals(View.VISIBLE, shown(camera, R.id.LinearLayout_icons));
        assertEquals(View.VISIBLE, shown(camera, R.id.textView_anglemeter_value));
        assertEquals(View.GONE, shown(camera, R.id.textView_alt_zero_screen_shot));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
        // A pause releases the camera, and the resume opens it and starts the preview again.
        assertTrue(StandInCamera.inUse().isReleased());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera);
        assertTrue(StandInCamera.inUse().isPreviewing());
        cube.tilt(12.84, -1.5);
        Phone.frames(500);
        // The reference survives the pause: 12.84 − 12.34 = 0.50 and -1.5 − (-1.5) = 0.00.
        assertEquals("(Ref. X: 12.34\u00B0 Ref. Y: -1.50\u00B0)     \nX: 0.50\u00B0 Y: 0.00\u00B0",
                text(camera, R.id.textView_anglemeter_value));

        // Close on the preview: the camera is released, the screen ends, its modes are cleared.
        User.tap(camera, "btn_close");
        assertTrue(StandInCamera.inUse().isReleased());
        assertTrue(camera.isFinishing());
        // Closing clears the static ALT flag, so the next screen starts without a reference.
        assertFalse(CaptureDataActivity.meter_alt_on);
    }

    @Test
    public void captureDataGoesOnAfterTheTurnAndWithoutItsCamera() throws Exception {
        StandInSmartCube cube = SmartCubeTest.cube("00:C0:BE:00:09:03");
        // The capture screen is rotated straight after it opens.
        Activity camera = turned(captureData(cube));
        assertTrue(StandInCamera.inUse().isPreviewing());
        cube.tilt(1.5, -0.5);
        Phone.frames(500);
        assertEquals("X: 1.50\u00B0 Y: -0.50\u00B0", text(camera, R.id.textView_anglemeter_value));
        // Here the capture is triggered by a tap on btn_capture.
        backWithoutTheCamera(camera, () -> User.tap(camera, "btn_capture"));
        cube.tilt(2, 0);
        Phone.frames(500);
        assertEquals("X: 2.00\u00B0 Y: 0.00\u00B0", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_close");
        assertTrue(camera.isFinishing());
    }

    @Test
    public void captureDataOverlayFollowsUnitEnlargeHoldRangeDragAndDisconnect() throws Exception {
        StandInSmartCube cube = SmartCubeTest.cube("00:C0:BE:00:09:02");
        Activity camera = captureData(cube);
        // X beyond 90 folds back by 180; mm/M with one decimal, In/ft with two.
        cube.tilt(170, 2);
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        assertEquals("X: -176.3 mm/M Y: 34.9 mm/M", text(camera, R.id.textView_anglemeter_value));
        // Past 45 the slope goes on growing, the same for both signs.
        cube.tilt(60, 2);
        Phone.frames(300);
        // tan(60°) × 1000 = 1732.05, shown as 1732.1, and -60 gives the same magnitude negated.
        assertEquals("X: 1732.1 mm/M Y: 34.9 mm/M", text(camera, R.id.textView_anglemeter_value));
        cube.tilt(-60, 2);
        Phone.frames(300);
        assertEquals("X: -1732.1 mm/M Y: 34.9 mm/M", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        // At -60, tan(60°) × 12 = 20.78 shown negative, and tan(2°) × 12 = 0.42.
        assertEquals("X: -20.78 In/ft Y: 0.42 In/ft", text(camera, R.id.textView_anglemeter_value));
        cube.tilt(60, 2);
        Phone.frames(300);
        assertEquals("X: 20.78 In/ft Y: 0.42 In/ft", text(camera, R.id.textView_anglemeter_value));
        cube.tilt(170, 2);
        Phone.frames(300);
        // 170 folds to -10, and tan(10°) × 12 = 2.116, shown as -2.12.
        assertEquals("X: -2.12 In/ft Y: 0.42 In/ft", text(camera, R.id.textView_anglemeter_value));
        User.tap(camera, "btn_unit");
        Phone.frames(300);
        // Back in degrees the folded X shows as -10.00.
        assertEquals("X: -10.00\u00B0 Y: 2.00\u00B0", text(camera, R.id.textView_anglemeter_value));

        // Enlarge: big X and Y; Y beyond 5 is over range near level, dashes otherwise; no capture while it shows.
        User.tap(camera, "btn_enlarge");
        cube.tilt(3, 6);
        Phone.frames(300);
        assertEquals(View.VISIBLE, shown(camera, R.id.LinearLayout_enlarge));
        assertEquals(R.mipmap.bubble_enlarge_red, icon(camera, R.id.imageView_icon_enlarge));
        assertEquals("Unit\u00B0", text(camera, R.id.textView_unit));
        assertEquals("X: 3.00", text(camera, R.id.textView_anglemeter_x_enlarge));
        // With X = 3, near level, a Y of 6 is past 5 and shows as over range.
        assertEquals("Over range", text(camera, R.id.textView_anglemeter_y_enlarge));
        cube.tilt(30, 6);
        Phone.frames(300);
        // With X = 30, far from level, the same Y shows dashes instead.
        assertEquals("Y: ------", text(camera, R.id.textView_anglemeter_y_enlarge));
        User.tap(camera, "btn_capture");
        Phone.frames(300);
        // While enlarged, the capture tap leaves the preview running and saves nothing.
        assertTrue(StandInCamera.inUse().isPreviewing());
        assertEquals(0, pictures().list().length);
        User.tap(camera, "btn_enlarge");
        assertEquals(View.GONE, shown(camera, R.id.LinearLayout_enlarge));

        // Hold freezes the reading and locks the mode icons.
        cube.tilt(1, 1);
        Phone.frames(300);
        User.tap(camera, "btn_hold");
        cube.tilt(2, 2);
        Phone.frames(300);
        // The value was held at 1/1, so the tilt to 2/2 does not show.
        assertEquals("X: 1.00\u00B0 Y: 1.00\u00B0", text(camera, R.id.textView_anglemeter_value));
        assertEquals(View.VISIBLE, shown(camera, R.id.imageView_onhold));
        assertFalse(camera.findViewById(R.id.imageView_icon_unit).isClickable());
        User.tap(camera, "btn_hold");
        Phone.frames(300);
        assertEquals("X: 2.00\u00B0 Y: 2.00\u00B0", text(camera, R.id.textView_anglemeter_value));
        dragsTheReading(camera);

        // The cube is lost: one "Disconnected..." alert.
        cube.goOutOfRange();
        Phone.frames(1000);
        // After 1000 frames exactly one dialog titled "Disconnected..." has appeared.
        assertEquals(1, SmartCubeTest.count(SmartCubeTest.sweetTitles(true), "Disconnected..."));
        SweetAlertDialog lost = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is an error with the reconnect prompt.
        assertEquals(SweetAlertDialog.ERROR_TYPE, lost.getAlertType());
        assertEquals("Please reconnect!", lost.getContentText());
        User.tap(camera, "btn_close");
        assertTrue(camera.isFinishing());
    }
}
