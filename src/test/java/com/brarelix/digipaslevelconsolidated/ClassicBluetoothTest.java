/*
 * Drives ConnectionActivity end to end under Robolectric. connectionScreen signs a new user up and
 * opens the screen from the scan screen. connect walks through BtConnect, DeviceListActivity and
 * the returned result until ConnectionActivity.state reaches 3. Each test then tilts the
 * StandInLevelSync level, taps a mode, waits with settle and reads the decoded static fields. The
 * state, model, readings and stand flag are statics that outlive a test in this JVM, so
 * connectionScreen resets them, and the chat service field, before every test. until and settle
 * mix real sleeps, which let the chat service's and the level's threads run, with Phone.frames
 * calls.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInLevelSync;
import com.brarelix.digipaslevelconsolidated.host.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** ConnectionActivity with BluetoothChatService, DeviceListActivity and InformationActivity, from the scan screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInLevelSync.Radio.class, StandInLevelSync.Link.class})
public class ClassicBluetoothTest {

    // Covers both device lists and a found DWL3500 made for iOS. Each row reads as the name, a
    // newline and the address, and the chosen row's address comes back in the result. This model
    // scales readings by a million: a tilt of -12.345678 arrives as xvalue -12345678.
    @Test
    public void theDeviceListShowsPairedAndFoundLevelsAndConnectsToTheChosenOne() throws Exception {
        ConnectionActivity screen = connectionScreen();
        StandInLevelSync paired = new StandInLevelSync("DWL3000-00031001", "00:11:22:33:30:01").pair();
        StandInLevelSync found = new StandInLevelSync("DWL3500-00035001", "00:11:22:33:35:01").madeForIos().putInRange();
        found.tilt(-12.345678, 4.5, true);

        User.tap(screen, "BtConnect");
        // Phone.follow gives the activity the screen started; the cast fails here if BtConnect
        // opened anything other than the device list.
        DeviceListActivity list = (DeviceListActivity) Phone.follow(screen);
        assertEquals(Collections.singletonList("DWL3000-00031001\n00:11:22:33:30:01"), rows(list, R.id.paired_devices));
        assertEquals(Collections.singletonList("DWL3500-00035001\n00:11:22:33:35:01"), rows(list, R.id.new_devices));
        // Choosing a row finishes the list with RESULT_OK and the address in EXTRA_DEVICE_ADDRESS.
        // The screen sees none of it until returnResult passes it on.
        choose(list, R.id.new_devices, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:35:01", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        returnResult(screen, list);
        // until does not fail when time runs out, so a connection that never reaches state 3 shows
        // up as a failure of the model check below.
        until(() -> ConnectionActivity.state == 3);
        assertEquals(3500, ConnectionActivity.device_model);

        // A 3500 made for iOS: 32-bit values, the stand flag in the header (0x57 stands, 0x67 does not)
        User.tap(screen, "single");
        // Reading the statics before settle returns could see a reading from before the tap.
        settle(found);
        assertEquals(-12345678, ConnectionActivity.xvalue);
        assertTrue(ConnectionActivity.IOS_Device);
        assertTrue(ConnectionActivity.stand);
        // 0.25 and -89.5 become 250000 and -89500000 at the same million scale, and stand false
        // must clear the flag that the first reading set.
        found.tilt(0.25, -89.5, false);
        User.tap(screen, "dual");
        settle(found);
        assertEquals(250000, ConnectionActivity.xvalue);
        assertEquals(-89500000, ConnectionActivity.yvalue);
        assertFalse(ConnectionActivity.stand);
    }

    // A paired DWL8500 in range. The progress dialog carries the connecting text and is closed
    // once connected. The three mode buttons lose their dimming, and ImageView01 drops to half
    // alpha and stops taking clicks.
    @Test
    public void connectsToAPaired8500AndReadsItInEveryModeUntilItIsSwitchedOff() throws Exception {
        ConnectionActivity screen = connectionScreen();
        assertDimmed(screen, true);
        StandInLevelSync level = new StandInLevelSync("DWL8500-00085001", "00:11:22:33:85:01").pair().putInRange();
        level.tilt(1.5, -2.25, true);

        connect(screen, R.id.paired_devices);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.connecting_to_device), shadowOf(connecting).getMessage().toString());
        assertFalse(connecting.isShowing());
        assertEquals(8500, ConnectionActivity.device_model);
        assertDimmed(screen, false);
        assertEquals(0.5f, screen.findViewById(R.id.ImageView01).getAlpha(), 0);
        assertFalse(screen.findViewById(R.id.ImageView01).isClickable());

        User.tap(screen, "single");
        settle(level);
        // Five single reads are the five 0x91 commands the level reports hearing at this point.
        assertEquals(commands(0x91, 5), level.heard());
        // 1.5 degrees arrives as 1500000: the 8500 also scales by a million.
        assertEquals(1500000, ConnectionActivity.xvalue);
        assertTrue(ConnectionActivity.stand);

        level.tilt(-0.5, 3.125, true);
        User.tap(screen, "dual");
        settle(level);
        assertEquals(-500000, ConnectionActivity.xvalue);
        assertEquals(3125000, ConnectionActivity.yvalue);
        assertTrue(ConnectionActivity.stand); // the tenth byte

        level.tilt(-0.5, 3.125, false);
        User.tap(screen, "backtofunction");
        settle(level);
        assertFalse(ConnectionActivity.stand);
        User.tap(screen, "bubble");
        settle(level);
        // The full record after single, dual, backtofunction and bubble is five 0x91 followed by
        // eleven 0x37, and bubble leaves mode at 2.
        List<Integer> sent = commands(0x91, 5);
        sent.addAll(commands(0x37, 11));
        assertEquals(sent, level.heard());
        assertEquals(2, ConnectionActivity.mode);

        // Losing the level drops state to 0 with the lost-connection toast. ImageView01 returns to
        // full alpha, and ImageView05 is dimmed again.
        level.goOutOfRange();
        until(() -> ConnectionActivity.state == 0);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, screen.findViewById(R.id.ImageView01).getAlpha(), 0);
        assertEquals(0.5f, screen.findViewById(R.id.ImageView05).getAlpha(), 0);
    }

    // The chat service sits in a static field, so a screen the system rebuilds in the same process
    // must still connect and read. The new screen is built from the old one's intent after pause,
    // stop and destroy, in the system's order.
    @Test
    public void aScreenMadeAgainByThePhoneConnectsAndReads() throws Exception {
        ConnectionActivity old = connectionScreen();
        StandInLevelSync level = new StandInLevelSync("DWL8500-00085002", "00:11:22:33:85:02").pair().putInRange();
        level.tilt(2.5, 0, false);
        // The phone destroys the screen and makes it again (e.g. on rotation), in the same process.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(old);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(old);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(old);
        ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class, old.getIntent()).setup().get();

        connect(screen, R.id.paired_devices);
        // The new screen's connecting dialog must be closed too, and its mode buttons usable.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertDimmed(screen, false);
        User.tap(screen, "single");
        settle(level);
        assertEquals(2500000, ConnectionActivity.xvalue);
    }

    // A paired DWL3000 that is out of range first fails: the test expects a toast, and ImageView01
    // stays clickable so the user can try again. Once the level is in range, readings scale by a
    // hundred, so -12.34 arrives as -1234.
    @Test
    public void a3000ThatIsOffFailsThenDecodesOffsetsNegativesAndStandFlags() throws Exception {
        ConnectionActivity screen = connectionScreen();
        StandInLevelSync level = new StandInLevelSync("DWL3000-00030002", "00:11:22:33:30:02").pair();

        User.tap(screen, "BtConnect");
        DeviceListActivity list = (DeviceListActivity) Phone.follow(screen);
        choose(list, R.id.paired_devices, 0);
        returnResult(screen, list);
        until(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        // This is checked again because until returns quietly on timeout.
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.ImageView01).isClickable());

        level.putInRange();
        connect(screen, R.id.paired_devices);
        assertEquals(3000, ConnectionActivity.device_model);
        level.tilt(-12.34, 0, false);
        User.tap(screen, "single");
        settle(level);
        assertEquals(-1234, ConnectionActivity.xvalue);
        assertFalse(ConnectionActivity.stand);
        level.tilt(-100.5, 0, true); // below -90 degrees: 16-bit two's complement
        User.tap(screen, "single");
        settle(level);
        // -100.5 times a hundred gives -10050, and stand true sets the flag again.
        assertEquals(-10050, ConnectionActivity.xvalue);
        assertTrue(ConnectionActivity.stand);
        level.tilt(10.5, -20.25, false);
        User.tap(screen, "dual");
        settle(level);
        // Dual on the 3000 uses the same scale: 10.5 and -20.25 become 1050 and -2025.
        assertEquals(1050, ConnectionActivity.xvalue);
        assertEquals(-2025, ConnectionActivity.yvalue);
        assertFalse(ConnectionActivity.stand);
    }

    // A DWL3500 that was never paired is listed under new devices. Without the iOS marking it
    // scales by a thousand, so 12.345 arrives as 12345, and IOS_Device stays false.
    @Test
    public void a3500DecodesSeventeenBitValuesAndResyncsOnABadHeader() throws Exception {
        ConnectionActivity screen = connectionScreen();
        StandInLevelSync level = new StandInLevelSync("DWL3500-00035002", "00:11:22:33:35:02").putInRange();
        level.tilt(12.345, 0, true);
        connect(screen, R.id.new_devices);
        assertEquals(3500, ConnectionActivity.device_model);
        User.tap(screen, "single");
        settle(level);
        assertEquals(12345, ConnectionActivity.xvalue);
        assertTrue(ConnectionActivity.stand);
        assertFalse(ConnectionActivity.IOS_Device);

        // Dual pressed before the single frames are read: in dual mode each 0x91 header is refused and 0x37 sent again
        level.tilt(-7.5, 40.125, true);
        // The two mode buttons are clicked back to back, with no settle between them, so dual
        // starts while single's frames are still due.
        screen.findViewById(R.id.ImageView05).performClick();
        screen.findViewById(R.id.ImageView02).performClick();
        settle(level);
        // The level hears ten 0x91 and then ten 0x37. The dual reading still lands: -7.5 and
        // 40.125 arrive as -7500 and 40125.
        List<Integer> sent = commands(0x91, 10);
        sent.addAll(commands(0x37, 10));
        assertEquals(sent, level.heard());
        assertEquals(-7500, ConnectionActivity.xvalue);
        assertEquals(40125, ConnectionActivity.yvalue);
        assertTrue(ConnectionActivity.stand);
    }

    // Information shows the version and the app name and closes on btn_close. Both close and back
    // ask before quitting. The positive button is No and keeps the screen; the negative button is
    // Yes, which finishes the screen and kills the process.
    @Test
    public void informationShowsTheVersionAndCloseOrBackAsksBeforeQuitting() throws Exception {
        ConnectionActivity screen = connectionScreen();
        User.tap(screen, "Information");
        Activity info = Phone.follow(screen);
        assertTrue(info instanceof InformationActivity);
        assertEquals("Version: 1.0", ((TextView) info.findViewById(R.id.textView_version)).getText().toString());
        assertTrue(texts(info.getWindow().getDecorView()).contains(info.getString(R.string.app_name)));
        User.tap(info, "btn_close");
        assertTrue(info.isFinishing());

        User.tap(screen, "close");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.are_you_sure_you_want_to_quit), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        // The dialog's click runs its work through the looper, so frames pass before checking that
        // it closed.
        Phone.frames(50);
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.yes), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        Phone.frames(50);
        assertTrue(screen.isFinishing());
        // ShadowProcess keeps a record of kills; connectionScreen clears it so a kill from an
        // earlier test cannot satisfy this check.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * From a new user's sign-up to the connection screen. A phone runs the app in a new process, where
     * ConnectionActivity's statics (its chat service among them) start unset; this JVM keeps them between tests.
     */
    private static ConnectionActivity connectionScreen() throws Exception {
        // Reflection reaches the static mChatService. set(null, null) is allowed because the field
        // is static, and the screen then starts without a service left by an earlier test.
        java.lang.reflect.Field service = ConnectionActivity.class.getDeclaredField("mChatService");
        service.setAccessible(true);
        service.set(null, null);
        ConnectionActivity.mode = 0;
        ConnectionActivity.state = 0;
        ConnectionActivity.device_model = 0;
        ConnectionActivity.xvalue = 0;
        ConnectionActivity.yvalue = 0;
        ConnectionActivity.stand = false;
        ConnectionActivity.IOS_Device = false;
        ShadowProcess.clearKilledProcesses();
        Phone.allowEverything();
        // nanoTime in the address gives each test its own new account.
        Activity scan = User.signsUp("classic" + System.nanoTime() + "@example.com", "secret12");
        // btn_test on the scan screen is what opens ConnectionActivity; the cast fails if another
        // screen opens.
        User.tap(scan, "btn_test");
        return (ConnectionActivity) Phone.follow(scan);
    }

    /** Connect -> the device list -> the first row of the given list -> connected. */
    private static void connect(ConnectionActivity screen, int listId) throws Exception {
        User.tap(screen, "BtConnect");
        DeviceListActivity list = (DeviceListActivity) Phone.follow(screen);
        choose(list, listId, 0);
        returnResult(screen, list);
        // The assert after until turns a connection that never completes into a failure here
        // instead of later.
        until(() -> ConnectionActivity.state == 3);
        assertEquals(3, ConnectionActivity.state);
    }

    /** Taps a row of the device list. */
    private static void choose(DeviceListActivity list, int listId, int row) {
        ListView view = list.findViewById(listId);
        // The adapter's own view for the row is passed, with the row as both position and id, the
        // same arguments a real tap gives the list's item listener.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
    }

    /** Hands the device list's result back to the screen that asked for it, as the system does. */
    private static void returnResult(ConnectionActivity screen, DeviceListActivity list) {
        // receiveResult needs the request intent; the list's launch intent serves, with the code
        // and data the list set before finishing.
        shadowOf(screen).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    // Collects each adapter item through String.valueOf, in adapter order; an empty list gives an
    // empty result.
    private static List<String> rows(DeviceListActivity list, int listId) {
        ListView view = list.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) rows.add(String.valueOf(view.getAdapter().getItem(i)));
        return rows;
    }

    // Walks the view tree depth first and collects the text of every TextView, Button subclasses
    // included, so a label anywhere in the window is found.
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    // Checks the three mode buttons. Dimmed means alpha 0.5 and not clickable, undimmed means
    // alpha 1 and clickable, compared with zero tolerance.
    private static void assertDimmed(ConnectionActivity screen, boolean dimmed) {
        for (int id : new int[]{R.id.ImageView05, R.id.ImageView02, R.id.imageView2}) {
            assertEquals(dimmed ? 0.5f : 1f, screen.findViewById(id).getAlpha(), 0);
            assertEquals(!dimmed, screen.findViewById(id).isClickable());
        }
    }

    private static List<Integer> commands(int command, int times) {
        // Copied into an ArrayList because Collections.nCopies returns an immutable list and
        // callers append to the result with addAll.
        return new ArrayList<>(Collections.nCopies(times, command));
    }

    /** Lets time pass (the chat service's and the level's threads run meanwhile) until done, for 5 s at most. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep plus 10 frames, about five seconds, then
        // returns without failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Phone.frames(10);
        }
    }

    /** Until the level has answered every command and the screen has taken in every answer. */
    private static void settle(StandInLevelSync level) throws Exception {
        // Runs up to 20 rounds. Each round waits until the level is quiet, gives 10 ms and 10
        // frames more, and stops only if it is still quiet, so an answer sent in that gap starts
        // another round. After the last round it returns without failing.
        for (int i = 0; i < 20; i++) {
            until(() -> quiet(level));
            Thread.sleep(10);
            Phone.frames(10);
            if (quiet(level)) return;
        }
    }

    // Wraps the IOException in an unchecked exception so the check can sit inside a
    // BooleanSupplier lambda, which cannot throw checked exceptions.
    private static boolean quiet(StandInLevelSync level) {
        try {
            return level.quiet();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
