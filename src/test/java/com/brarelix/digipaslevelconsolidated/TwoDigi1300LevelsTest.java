/*
 * Robolectric tests of MultipleDeviceDigi1300Activity, the screen that shows two levels side by
 * side. Each test builds a hub connected to level1 through Digi1300FamilyTest's helpers and opens
 * the dual screen from the hub's button. Where a test needs a second level, it opens the device
 * list with request code 5 and picks level2 from it. Results of the screens the dual screen starts
 * are handed back by hand with receiveResult. Phone.frames is called between steps so that queued
 * readings, dialogs and reconnections take effect before the asserts. Many checks read static
 * fields of MultipleDeviceDigi1300Activity, so the static modes are set back to their start values
 * before each test.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.StandInDwl8500;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Two DWL1300 / DWL1500 / DWL1900 levels at once: the dual-device screen, its device list and its second service. */
@RunWith(RobolectricTestRunner.class)
public class TwoDigi1300LevelsTest {
    /**
     * The hub connects to this level in dualScreen; the device list shows its row as
     * "DWL1500-0801\n00:11:22:33:15:81".
     */
    private final StandInDigi1300 level1 = new StandInDigi1300("DWL1500-0801", "00:11:22:33:15:81");
    /**
     * Becomes device 2 of the dual screen; the tests call putInRange on it before the list is
     * opened, so that it can be listed and connected.
     */
    private final StandInDigi1300 level2 = new StandInDigi1300("DWL1300-0802", "00:11:22:33:13:82");
    /**
     * Set by dualScreen and used again by the test that opens a second dual screen from the same
     * hub.
     */
    private MainDigi1300Activity hub;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // The app's process starts afresh: the screens' static modes are at their start values.
        MainDigi1300Activity.unit_degree = true;
        MainDigi1300Activity.unit_mm = false;
        MainDigi1300Activity.unit_inch = false;
        MultipleDeviceDigi1300Activity.meter_abs_on = false;
        MultipleDeviceDigi1300Activity.meter_abs2_on = false;
        MultipleDeviceDigi1300Activity.meter_alt_on = false;
        MultipleDeviceDigi1300Activity.meter_alt2_on = false;
        MultipleDeviceDigi1300Activity.meter_hold_on = false;
    }

    /** A redeemed user's hub connected to level 1, behind the dual-device screen its button opens. */
    private MultipleDeviceDigi1300Activity dualScreen() throws Exception {
        // The dual screen opens with level 1 already connected as its device 1, because the hub is
        // built through the single-device test's helpers.
        hub = Digi1300FamilyTest.hub(Digi1300FamilyTest.scanScreen(true), level1);
        User.tap(hub, "btn_multiple_device");
        // The hub is paused behind the new screen, as the system leaves it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        // The cast fails if the button started any other screen.
        MultipleDeviceDigi1300Activity dual = (MultipleDeviceDigi1300Activity) Phone.follow(hub);
        Phone.frames(500);
        return dual;
    }

    /** Opens the device list from the dual screen; the scan runs for a while. */
    private static DeviceListDigi1300Activity list(MultipleDeviceDigi1300Activity dual) throws Exception {
        User.tap(dual, "btn_scan");
        // Request code 5 is the one the dual screen uses for its device list; returnResult depends
        // on this request being recorded, so that the result comes back under the same code.
        assertEquals(5, shadowOf(dual).peekNextStartedActivityForResult().requestCode);
        DeviceListDigi1300Activity list = (DeviceListDigi1300Activity) Phone.follow(dual);
        Phone.frames(500);
        return list;
    }

    /**
     * Each adapter item as text, the name and the address joined by a newline; an empty list gives
     * an empty result.
     */
    private static List<String> rows(DeviceListDigi1300Activity list) {
        ListView view = list.findViewById(R.id.levels);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) rows.add(String.valueOf(view.getAdapter().getItem(i)));
        return rows;
    }

    /** Hands the device list's result back to the dual screen, as the system does. */
    private static void returnResult(MultipleDeviceDigi1300Activity dual, DeviceListDigi1300Activity list) {
        // Robolectric finds the request code from the intent the list was started with, so the
        // list's own intent is passed; the wait after it lets the dual screen act on the result.
        shadowOf(dual).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Phone.frames(1000);
    }

    /** The dual screen with level 2 picked from its list and connected as device 2. */
    private MultipleDeviceDigi1300Activity bothConnected() throws Exception {
        MultipleDeviceDigi1300Activity dual = dualScreen();
        level2.putInRange();
        DeviceListDigi1300Activity list = list(dual);
        ListView view = list.findViewById(R.id.levels);
        // If level 2 were not listed, indexOf would give -1 and getView would fail before any
        // click.
        int row = rows(list).indexOf("DWL1300-0802\n00:11:22:33:13:82");
        // Calls the list's click listener with the row as both position and id, as a tap on that
        // row would.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        returnResult(dual, list);
        return dual;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int picture(Activity a, int id) {
        // getCreatedFromResId gives the mipmap the icon was last set from, so icon states compare
        // against ids such as R.mipmap.bubble_abs_red.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String content(Dialog d) {
        // Looks up SweetAlert's content_text view, so it works only on dialogs whose layout has
        // that view; any other dialog gives a NullPointerException.
        return ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    /** Runs ABS_Activity, started by the dual screen's button, through both positions with these tilts of the level. */
    private static void abs(MultipleDeviceDigi1300Activity dual, String button, StandInDigi1300 level,
                            double x1, double y1, double x2, double y2) throws Exception {
        User.tap(dual, button);
        ShadowActivity.IntentForResult request = shadowOf(dual).peekNextStartedActivityForResult();
        // Request code 3 marks the ABS screen; passing request.intent to receiveResult at the end
        // delivers the result under that code.
        assertEquals(3, request.requestCode);
        Activity abs = Phone.follow(dual);
        level.tilt(x1, y1);
        Phone.frames(500);
        User.tap(abs, "btn_abs_dual");
        // The second tilt is applied only after this wait, which is far longer than the usual 500,
        // so the screen sees each position's tilt on its own.
        Phone.frames(20100);
        level.tilt(x2, y2);
        Phone.frames(500);
        User.tap(abs, "btn_abs_dual");
        Phone.frames(20100);
        shadowOf(dual).receiveResult(request.intent, shadowOf(abs).getResultCode(), shadowOf(abs).getResultIntent());
        Phone.frames(500);
    }

    @Test
    public void deviceListShowsOnlyTheFamilysLevelsInRangeAndBackCancels() throws Exception {
        MultipleDeviceDigi1300Activity dual = dualScreen();
        level2.putInRange();
        new StandInSmartCube("Digi-Cube-0803", "00:11:22:33:00:83").putInRange();
        new StandInDwl8500("DWL8500-0804", "00:11:22:33:85:84").putInRange();
        DeviceListDigi1300Activity list = list(dual);
        // The whole list is compared, so order counts: level 1 first, then level 2; the two levels
        // of other classes, though in range, are not listed, and level 1 is listed even while the
        // hub holds it.
        assertEquals(Arrays.asList("DWL1500-0801\n00:11:22:33:15:81", "DWL1300-0802\n00:11:22:33:13:82"), rows(list));

        list.onBackPressed();
        assertTrue(list.isFinishing());
        // Back counts as a cancel, so the dual screen connects nothing and keeps showing its
        // connect button.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        returnResult(dual, list);
        assertFalse(MultipleDeviceDigi1300Activity.device2_connected);
        assertFalse(level2.isConnected());
        assertEquals(View.VISIBLE, dual.findViewById(R.id.button_create_connection_multiple_device).getVisibility());
    }

    @Test
    public void pickedLevelConnectsAsDevice2AndBothCardsShowTheirLiveTilt() throws Exception {
        level1.tilt(1.2, -0.4);
        level2.tilt(0.8, 0.6);
        MultipleDeviceDigi1300Activity dual = bothConnected();
        assertEquals("Device 1:\nDWL1500-0801", text(dual, R.id.TextView_device1_name));
        // Cards show degrees to three decimals, so a tilt of 1.2 shows as 1.200.
        assertEquals("X: 1.200\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("Y: -0.400\u00B0", text(dual, R.id.textView_anglemeter_y1));

        assertTrue(level2.isConnected());
        assertFalse(MultipleDeviceDigi1300Activity.connecting_dialog.isShowing());
        assertEquals("Device 2:\nDWL1300-0802", text(dual, R.id.TextView_device2_name));
        assertEquals(View.INVISIBLE, dual.findViewById(R.id.button_create_connection_multiple_device).getVisibility());
        assertEquals(View.VISIBLE, dual.findViewById(R.id.LinearLayout_device2_icons).getVisibility());
        assertEquals("X: 0.800\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 0.600\u00B0", text(dual, R.id.textView_anglemeter_y2));

        level1.tilt(-2.5, 0.25);
        level2.tilt(-0.123456, 3.5);
        Phone.frames(500);
        // x2_value keeps device 2's reading as an integer in millionths of a degree: -0.123456
        // gives -123456 and 3.5 gives 3500000, while the card rounds -0.123456 to -0.123.
        assertEquals(-123456, MultipleDeviceDigi1300Activity.x2_value);
        assertEquals(3500000, MultipleDeviceDigi1300Activity.y2_value);
        assertEquals("X: -2.500\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("Y: 0.250\u00B0", text(dual, R.id.textView_anglemeter_y1));
        assertEquals("X: -0.123\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 3.500\u00B0", text(dual, R.id.textView_anglemeter_y2));
    }

    @Test
    public void comparisonAverageDeltaRunningMaxMinWithHolderAndOffsetsPerDevice() throws Exception {
        level1.tilt(1.2, -0.4);
        level2.tilt(0.8, 0.6);
        MultipleDeviceDigi1300Activity dual = bothConnected();
        // The average is (device 1 + device 2) / 2, so X is (1.2 + 0.8) / 2 = 1.000 and Y is (-0.4
        // + 0.6) / 2 = 0.100; the delta is device 1 minus device 2, so X is 1.2 - 0.8 = 0.400 and
        // Y is -0.4 - 0.6 = -1.000.
        assertEquals("1.000\u00B0", text(dual, R.id.textView_average_x_value));
        assertEquals("0.100\u00B0", text(dual, R.id.textView_average_y_value));
        assertEquals("0.400\u00B0", text(dual, R.id.TextView_delta_x_value));
        assertEquals("-1.000\u00B0", text(dual, R.id.TextView_delta_y_value));
        // Max and min name the device that holds them; min X shows 0.000 from device 1 though both
        // X tilts are positive, so the running minimum holds a reading from before these tilts.
        assertEquals("Device 1, 1.200\u00B0", text(dual, R.id.TextView_max_x_value));
        assertEquals("Device 2, 0.600\u00B0", text(dual, R.id.TextView_max_y_value));
        assertEquals("Device 1, 0.000\u00B0", text(dual, R.id.TextView_min_x_value));
        assertEquals("Device 1, -0.400\u00B0", text(dual, R.id.TextView_min_y_value));

        // Running: the maximum stays, the minimum moves to device 2.
        level1.tilt(0.1, -0.4);
        level2.tilt(-0.5, 0.6);
        Phone.frames(500);
        assertEquals("Device 1, 1.200\u00B0", text(dual, R.id.TextView_max_x_value));
        assertEquals("Device 2, -0.500\u00B0", text(dual, R.id.TextView_min_x_value));

        // Device 2's reference leaves device 1 alone.
        User.tap(dual, "btn_alt2");
        level2.tilt(-0.3, 0.6);
        Phone.frames(500);
        // The reference was taken with device 2 at X -0.5 and Y 0.6, so the tilt of -0.3 reads
        // -0.3 - (-0.5) = 0.200 and Y reads 0.000; device 1 stays raw at 0.100.
        assertEquals("X: 0.200\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 0.000\u00B0", text(dual, R.id.textView_anglemeter_y2));
        assertEquals("Ref. X: -0.500\u00B0", text(dual, R.id.textView_anglemeter_alt_x2));
        assertEquals("X: 0.100\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals(View.INVISIBLE, dual.findViewById(R.id.textView_anglemeter_alt_x1).getVisibility());
        // Device 2's reference is turned off and device 1's is taken at X 0.1, so the tilt of 0.35
        // reads 0.250 and device 2 is back to its raw -0.300.
        User.tap(dual, "btn_alt2");
        User.tap(dual, "btn_alt");
        level1.tilt(0.35, -0.4);
        Phone.frames(500);
        assertEquals("X: 0.250\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("X: -0.300\u00B0", text(dual, R.id.textView_anglemeter_x2));
        User.tap(dual, "btn_alt");

        // ABS of device 2 from its two positions: (0.3 + 0.1) / 2 and (0.2 + 0.4) / 2; device 1 keeps its reading.
        abs(dual, "btn_abs2", level2, 0.3, 0.2, 0.1, 0.4);
        assertEquals(R.mipmap.bubble_abs_red, picture(dual, R.id.imageView_icon_abs2));
        assertEquals(R.mipmap.bubble_abs, picture(dual, R.id.imageView_icon_abs));
        level2.tilt(1, 1);
        Phone.frames(500);
        // With device 2's offsets of 0.2 in X and 0.3 in Y, the tilt (1, 1) reads 0.800 and 0.700;
        // device 1's reference is off again, so it shows its raw 0.350.
        assertEquals("X: 0.800\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 0.700\u00B0", text(dual, R.id.textView_anglemeter_y2));
        assertEquals("X: 0.350\u00B0", text(dual, R.id.textView_anglemeter_x1));
        // Device 2's reference taken with its ABS on reads zero there, as device 1's does.
        User.tap(dual, "btn_alt2");
        Phone.frames(500);
        assertEquals("X: 0.000\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 0.000\u00B0", text(dual, R.id.textView_anglemeter_y2));
        User.tap(dual, "btn_alt2");

        // Then ABS of device 1.
        abs(dual, "btn_abs", level1, 0.5, -0.1, 0.3, 0.1);
        assertEquals(R.mipmap.bubble_abs_red, picture(dual, R.id.imageView_icon_abs));
        level1.tilt(1, 1);
        Phone.frames(500);
        // Device 1's offsets are (0.5 + 0.3) / 2 = 0.4 and (-0.1 + 0.1) / 2 = 0, so the tilt (1,
        // 1) reads 0.600 and 1.000; the average takes the corrected readings, (0.6 + 0.8) / 2 =
        // 0.700.
        assertEquals("X: 0.600\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("Y: 1.000\u00B0", text(dual, R.id.textView_anglemeter_y1));
        assertEquals("X: 0.800\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("0.700\u00B0", text(dual, R.id.textView_average_x_value));
    }

    @Test
    public void unitHoldAndCloseBackOrHomeConfirmThenDisconnectDevice2() throws Exception {
        level1.tilt(1, -0.5);
        level2.tilt(0.5, 1);
        MultipleDeviceDigi1300Activity dual = bothConnected();

        // The unit button cycles through degrees, mm/M and In/ft, then back to degrees; mm/M is
        // 1000 × tan(angle), so 1° gives 17.455 and 0.5° gives 8.727.
        User.tap(dual, "btn_unit");
        Phone.frames(500);
        assertEquals("X: 17.455mm/M", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("X: 8.727mm/M", text(dual, R.id.textView_anglemeter_x2));
        User.tap(dual, "btn_unit");
        Phone.frames(500);
        // In/ft is shown to four decimals: 12 × tan(1°) gives 0.2095 for device 2's Y, and the X
        // average shows 0.1571, about 12 × tan(0.75°).
        assertEquals("Y: 0.2095In/ft", text(dual, R.id.textView_anglemeter_y2));
        assertEquals("0.1571In/ft", text(dual, R.id.textView_average_x_value));
        User.tap(dual, "btn_unit");
        // The third tap returns to degrees, so the later readings in this test are in degrees
        // again.
        assertTrue(MainDigi1300Activity.unit_degree);

        // Hold keeps both cards at the readings from before the tilts to zero and makes the unit
        // icon and device 2's reference icon unclickable; releasing hold shows live values again
        // and makes device 2's ABS icon clickable.
        User.tap(dual, "btn_hold");
        level1.tilt(0, 0);
        level2.tilt(0, 0);
        Phone.frames(500);
        assertEquals("X: 1.000\u00B0", text(dual, R.id.textView_anglemeter_x1));
        assertEquals("X: 0.500\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals(View.VISIBLE, dual.findViewById(R.id.imageView_onhold).getVisibility());
        assertEquals(R.mipmap.bubble_hold_red, picture(dual, R.id.imageView_icon_hold));
        assertFalse(dual.findViewById(R.id.imageView_icon_unit).isClickable());
        assertFalse(dual.findViewById(R.id.imageView_icon_alt_zero2).isClickable());
        User.tap(dual, "btn_hold");
        Phone.frames(500);
        assertEquals("X: 0.000\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertTrue(dual.findViewById(R.id.imageView_icon_abs2).isClickable());

        // Back and home ask first, as the close button does.
        dual.onBackPressed();
        // Dismissing the confirmation, rather than confirming it, leaves the screen and both
        // connections as they were.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(dual.getString(R.string.are_you_sure_you_want_to_disconnect), content(ask));
        ask.dismiss();
        dual.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(dual.isFinishing());
        User.tap(dual, "btn_close");
        // Confirming closes the screen and disconnects device 2 alone: level 1 stays with the hub
        // and x2_value is cleared to 0.
        User.confirm(ShadowDialog.getLatestDialog());
        assertTrue(dual.isFinishing());
        assertFalse(level2.isConnected());
        assertFalse(MultipleDeviceDigi1300Activity.device2_connected);
        assertEquals(0, MultipleDeviceDigi1300Activity.x2_value);
        assertTrue(level1.isConnected());
        // Gone, the screen leaves no refresh loop behind.
        destroy(dual);
        // mHandler_routine is static and shared, so the check looks only for the destroyed
        // screen's own runnable r among its callbacks.
        assertFalse(MultipleDeviceDigi1300Activity.mHandler_routine.hasCallbacks(dual.r));

        // Without device 2 the screen closes at once.
        User.tap(hub, "btn_multiple_device");
        Activity alone = Phone.follow(hub);
        User.tap(alone, "btn_close");
        assertTrue(alone.isFinishing());
    }

    /** The system destroys a finished screen. */
    private static void destroy(Activity a) {
        // Pause, stop and destroy run in the order the system uses, and the wait lets whatever
        // onDestroy cancels or releases take effect before the checks.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        Phone.frames(500);
    }

    @Test
    public void closedAfterDevice2DroppedTheScreenLetsItGo() throws Exception {
        MultipleDeviceDigi1300Activity dual = bothConnected();
        // The drop of device 2 brings up a dialog, which is confirmed; with device2_connected
        // false, back then finishes without asking.
        level2.goOutOfRange();
        Phone.frames(1000);
        User.confirm(ShadowDialog.getLatestDialog());
        assertFalse(MultipleDeviceDigi1300Activity.device2_connected);
        dual.onBackPressed();
        assertTrue(dual.isFinishing());
        destroy(dual);
        // Back in range later, the level is not taken by a screen that is gone.
        level2.putInRange();
        Phone.frames(3000);
        assertFalse(level2.isConnected());
    }

    @Test
    public void level1LostLeavesDevice2AloneAndDevice2LostShowsOneDialogThenReconnects() throws Exception {
        MultipleDeviceDigi1300Activity dual = bothConnected();
        // The number of dialogs shown so far is the baseline: losing level 1 must add none, and
        // losing device 2 must add exactly one.
        int shown = ShadowDialog.getShownDialogs().size();
        // Level 1 (the hub's) drops: device 2 is not touched.
        level1.goOutOfRange();
        level2.tilt(0.5, -0.25);
        Phone.frames(3000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(level2.isConnected());
        assertTrue(MultipleDeviceDigi1300Activity.device2_connected);
        assertEquals("X: 0.500\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: -0.250\u00B0", text(dual, R.id.textView_anglemeter_y2));

        level2.goOutOfRange();
        // Device 2 goes out of range and comes back before any time passes, yet the drop still
        // gives one "device disconnected" dialog, at index shown; once it is confirmed, device 2
        // is connected again and shows live readings.
        level2.putInRange();
        Phone.frames(1000);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(shown + 1, dialogs.size());
        assertEquals(dual.getString(R.string.device_disconnected), content(dialogs.get(shown)));
        User.confirm(dialogs.get(shown));

        assertTrue(level2.isConnected());
        assertTrue(MultipleDeviceDigi1300Activity.device2_connected);
        level2.tilt(-1.5, 0.75);
        Phone.frames(500);
        assertEquals("X: -1.500\u00B0", text(dual, R.id.textView_anglemeter_x2));
        assertEquals("Y: 0.750\u00B0", text(dual, R.id.textView_anglemeter_y2));
    }
}
