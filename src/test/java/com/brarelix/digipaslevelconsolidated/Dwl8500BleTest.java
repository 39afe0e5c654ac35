/*
 * Drives the DWL8500 screens end to end under Robolectric. Each test builds a StandInDwl8500 with
 * a tilt, signs up a fresh user, puts the level in range and opens MainDigi8500Activity through
 * hub and open. It then taps buttons by id name and follows the started activities through Phone.
 * The bubble checks render BubbleView into a Drawn canvas, which keeps both the pixels and every
 * string passed to drawText. bubbleCentre finds the ball by its colour, so assertBubbleAt can
 * compare it with the spot expected from tilt and scale. BubbleView's unit flags are static and
 * shared by every test, so the @After method puts degrees back.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInDwl8500;
import com.brarelix.digipaslevelconsolidated.host.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The fixed xhdpi window gives a density of 2, which the pixel arithmetic in assertBubbleAt uses.
 * Native graphics mode makes drawn frames hold real pixels for bubbleCentre to scan.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Dwl8500BleTest {
    private static final String ADDRESS = "00:85:00:00:00:01";
    /**
     * Counter that gives each sign-up its own email address, so no test tries to register an
     * account another test already made.
     */
    private static int users;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
    }

    @After
    public void degrees() {
        // The unit flags are static, so the switch to mm/M in the bubble test would carry into
        // later tests without this reset to degrees.
        BubbleView.unit_mm = false;
        BubbleView.unit_degree = true;
    }

    /** Signs up, puts the level in range and opens the level's main screen as an explicit intent does. */
    private static MainDigi8500Activity hub(StandInDwl8500 level) throws Exception {
        Activity scan = User.signsUp("dwl8500." + (++users) + "@example.com", "secret123");
        level.putInRange();
        return open(scan);
    }

    private static MainDigi8500Activity open(Activity scan) throws Exception {
        // The extras carry the name and address the screen connects to; the name reappears in the
        // disconnect prompt checked below.
        scan.startActivity(new Intent(scan, MainDigi8500Activity.class)
                .putExtra(MainDigi8500Activity.EXTRAS_DEVICE_NAME, "DWL8500 T1")
                .putExtra(MainDigi8500Activity.EXTRAS_DEVICE_ADDRESS, ADDRESS));
        // Phone.follow returns the activity the scan screen started, and frames(300) lets the
        // connection's queued work run before the caller checks it.
        MainDigi8500Activity hub = (MainDigi8500Activity) Phone.follow(scan);
        Phone.frames(300);
        return hub;
    }

    private static String status(Activity hub) {
        // Reads the connection status line, which these tests expect to be "Connected" or the
        // no_connection string.
        return ((TextView) hub.findViewById(R.id.textView_connection_status)).getText().toString();
    }

    @Test
    public void levelConnectsOnceAndTheHubOpensItsScreens() throws Exception {
        StandInDwl8500 level = new StandInDwl8500("DWL8500 T1", ADDRESS);
        MainDigi8500Activity hub = hub(level);

        assertTrue(level.isConnected());
        assertEquals("Connected", status(hub));
        // Counts only showing SweetAlert dialogs titled Connected, so a second connection popup
        // would make the count 2 and fail the once-only check.
        int connected = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SweetAlertDialog && d.isShowing()
                    && "Connected".equals(((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString())) {
                connected++;
            }
        }
        assertEquals(1, connected);
        // Dismisses the popup so the taps below reach the hub's buttons.
        User.confirm(ShadowDialog.getLatestDialog());

        User.tap(hub, "btn_info");
        assertTrue(Phone.follow(hub) instanceof InformationActivity);
        User.tap(hub, "btn_single_axis");
        assertTrue(Phone.follow(hub) instanceof AngleAxisDigi8500Activity);
    }

    @Test
    public void dualAxisShowsTheLevelsTiltAsABubble() throws Exception {
        StandInDwl8500 level = new StandInDwl8500("DWL8500 T1", ADDRESS).tilt(0.05, -0.03, false);
        MainDigi8500Activity hub = hub(level);
        User.confirm(ShadowDialog.getLatestDialog());

        User.tap(hub, "btn_dual_axis");
        // Peeks at the intent before following it, so the same intent can rebuild the screen after
        // the turn to landscape.
        Intent open = shadowOf(hub).peekNextStartedActivity();
        Activity asked = Phone.follow(hub);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, asked.getRequestedOrientation());
        // The phone turns to landscape as the screen asks, and makes the screen again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(asked);
        RuntimeEnvironment.setQualifiers("+land");
        // A fresh activity built from the kept intent plays the one the system would recreate in
        // landscape; this is the one measured from here on.
        BubbleDigi8500Activity bubble = Robolectric.buildActivity(BubbleDigi8500Activity.class, open).setup().get();
        // Worked example: 0.05 on the 0.1 scale is half the span, so 51 dp or 102 px right at
        // density 2, and -0.03 is 31.5 dp below the centre line, each then times k.
        assertBubbleAt(draw(bubble), 0.05, -0.03, 0.1);

        // Near the ends of both scales the bubble is still on the whole dial.
        level.tilt(-0.9, 0.25, false);
        // The larger tilt picks the scale: |-0.9| still fits the 1-degree scale, while -1.9 below
        // needs the 2-degree one.
        assertBubbleAt(draw(bubble), -0.9, 0.25, 1);
        level.tilt(-1.9, -0.5, false);
        assertBubbleAt(draw(bubble), -1.9, -0.5, 2);
    }

    @Test
    public void connectionButtonAndBackDropTheLink() throws Exception {
        StandInDwl8500 level = new StandInDwl8500("DWL8500 T1", ADDRESS);
        MainDigi8500Activity hub = hub(level);
        User.confirm(ShadowDialog.getLatestDialog());

        User.tap(hub, "btn_connection");
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disconnect from: DWL8500 T1", ((TextView) ask.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        ask.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(500);
        assertFalse(level.isConnected());
        assertEquals(hub.getString(R.string.no_connection), status(hub));

        User.tap(hub, "btn_connection");
        Activity scan = Phone.follow(hub);
        assertTrue(scan instanceof ScanActivity);

        MainDigi8500Activity again = open(scan);
        assertTrue(level.isConnected());
        again.onBackPressed();
        Phone.frames(300);
        assertFalse(level.isConnected());
        assertTrue(again.isFinishing());
    }

    @Test
    public void bubbleViewRangesUnitsOverRangeStandAndLoss() throws Exception {
        StandInDwl8500 level = new StandInDwl8500("DWL8500 T1", ADDRESS).tilt(1.5, -1.2, false);
        MainDigi8500Activity hub = hub(level);
        User.confirm(ShadowDialog.getLatestDialog());
        User.tap(hub, "btn_dual_axis");
        BubbleDigi8500Activity bubble = (BubbleDigi8500Activity) Phone.follow(hub);

        // Past 1 degree the bubble moves on the 2-degree scale; the readings are in arc-seconds.
        Drawn frame = draw(bubble);
        assertBubbleAt(frame, 1.5, -1.2, 2);
        // Arc-seconds are degrees times 3600: 1.5 × 3600 = 5400 and -1.2 × 3600 = -4320.
        assertTrue(frame.texts.contains("X: 5400\""));
        assertTrue(frame.texts.contains("Y: -4320\""));

        BubbleView.unit_degree = false;
        BubbleView.unit_mm = true;
        frame = draw(bubble);
        // The expected values equal 1000 × tan of the tilt at three decimals: tan 1.5° ≈ 0.026186
        // and tan(-1.2°) ≈ -0.020947.
        assertTrue(frame.texts.contains("X: 26.186mm/M"));
        assertTrue(frame.texts.contains("Y: -20.947mm/M"));

        // A Y tilt of 2.0 counts as over range. No bubble is drawn, the shared overange flag is
        // set and the over-range text appears twice.
        level.tilt(0.3, 2.0, false);
        frame = draw(bubble);
        assertNull(bubbleCentre(frame));
        assertTrue(MainDigi8500Activity.overange);
        assertEquals(2, count(frame.texts, bubble.getString(R.string.over_range)));

        // With the third tilt argument true, the screen draws no bubble and shows the place-device
        // and dual-axis-position texts twice each.
        level.tilt(0.3, 0.2, true);
        frame = draw(bubble);
        assertNull(bubbleCentre(frame));
        assertEquals(2, count(frame.texts, bubble.getString(R.string.place_device)));
        assertEquals(2, count(frame.texts, bubble.getString(R.string.to_dual_axis_position)));

        // Once the level leaves range, the bluetooth-not-available text is drawn and the bubble is
        // not.
        level.goOutOfRange();
        frame = draw(bubble);
        assertNull(bubbleCentre(frame));
        assertTrue(frame.texts.contains(bubble.getString(R.string.bluetooth_is_not_available)));
    }

    /** A frame of the screen's BubbleView, with the texts drawn on it. */
    private static class Drawn extends Canvas {
        /**
         * Target of the canvas, read back pixel by pixel by bubbleCentre.
         */
        final Bitmap bitmap;
        /**
         * Every string drawn, in order and with repeats kept, so count can check how often a
         * message appears.
         */
        final List<String> texts = new ArrayList<>();
        final BubbleView view;

        /**
         * Sized to the view's laid-out width and height, so the view must already be measured; a
         * zero size would make createBitmap throw.
         */
        Drawn(BubbleView view) {
            this(view, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        /**
         * Takes the bitmap as a parameter because Java allows no statement before super(), and the
         * one bitmap must both back the canvas and be kept in a field.
         */
        private Drawn(BubbleView view, Bitmap bitmap) {
            super(bitmap);
            this.view = view;
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the text and still draws it, so the pixels match an ordinary draw.
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * Draws on demand instead of waiting for the screen's own redraw, so each call sees the view's
     * state after Phone.frames(300).
     */
    private static Drawn draw(BubbleDigi8500Activity screen) {
        Phone.frames(300);
        Drawn frame = new Drawn(screen.mBubbleView);
        screen.mBubbleView.draw(frame);
        return frame;
    }

    /** The centre of the bubble's pixels, or null when no bubble is drawn. */
    private static float[] bubbleCentre(Drawn frame) {
        // The reference colour is the centre pixel of the ball drawable, so only pixels of exactly
        // that ARGB value count; blended edge pixels of the scaled ball are left out.
        Bitmap ball = BitmapFactory.decodeResource(frame.view.getResources(), R.drawable.centerballv5);
        int colour = ball.getPixel(ball.getWidth() / 2, ball.getHeight() / 2);
        // The sums are long because coordinate totals over a large frame can pass the int range.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < frame.bitmap.getHeight(); y++) {
            for (int x = 0; x < frame.bitmap.getWidth(); x++) {
                if (frame.bitmap.getPixel(x, y) == colour) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        // Fewer than 50 matching pixels counts as no bubble, so a few stray pixels of that colour
        // elsewhere yield no centre.
        return n < 50 ? null : new float[]{(float) sx / n, (float) sy / n};
    }

    /** The bubble sits off the background's centre by tilt/range of the scale's full span (102 x 105 dp, drawn at
     *  the view's width over 550 dp), to within 3 px: the view places it in whole design pixels, then scales. */
    private static void assertBubbleAt(Drawn frame, double x, double y, double range) {
        float[] centre = bubbleCentre(frame);
        assertNotNull("no bubble drawn", centre);
        float density = frame.view.getResources().getDisplayMetrics().density;
        // k scales design positions from a 550 dp width to the view's actual width; a view exactly
        // 550 dp wide gives k = 1.
        float k = frame.view.getWidth() / (550 * density);
        // The background's centre sits a quarter of the view's width across and at half its
        // height. X grows to the right and Y grows upward, hence the minus below.
        float ex = k * (frame.view.getWidth() / 4f + (float) (x / range * 102 * density));
        float ey = frame.view.getHeight() / 2f - k * (float) (y / range * 105 * density);
        // The 3 px tolerance covers the rounding to whole design pixels described above.
        assertEquals(ex, centre[0], 3);
        assertEquals(ey, centre[1], 3);
    }

    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) if (t.equals(text)) n++;
        return n;
    }
}
