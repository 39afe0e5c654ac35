/*
 * Walks a user through the Smart Cube screens with Robolectric. The user signs up, or has a code
 * redeemed, then scans, taps the cube's row, and lets MainMiniCubeActivity connect and poll the
 * cube. The hub copies tilt and battery into static fields (x_value, y_value, battery) that the
 * tests and the measuring screens read. Helpers advance the clock in 150 ms steps to match the
 * hub's loop, follow each started activity with Phone.follow, and drive pause, resume, stop and
 * destroy by hand through Instrumentation. Dialog checks read SweetAlert titles from every shown
 * dialog. Each test uses its own email and its own cube address.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Smart Cube jobs, from the scan screen's "Digi…" row with a stand-in Smart Cube in range. */
@RunWith(RobolectricTestRunner.class)
public class SmartCubeTest {
    /**
     * Used both for sign-up and for the later sign-in in redeemedUser, so the two must stay equal.
     */
    static final String PASSWORD = "secret12";
    /**
     * The hub's status line shows "Connected to " followed by this name.
     */
    static final String CUBE = "Digi90-12345678";

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
    }

    /**
     * Every cube starts level-ish at X 12.34°, Y -1.5° and 3.0 V, and in range. The hub reports
     * the tilt in hundredths: 12.34 becomes 1234 and -1.5 becomes -150.
     */
    static StandInSmartCube cube(String address) {
        StandInSmartCube cube = new StandInSmartCube(CUBE, address);
        cube.tilt(12.34, -1.5).battery(3.0).putInRange();
        return cube;
    }

    /** Scans, taps the cube's row and lets the hub connect. */
    static MainMiniCubeActivity hub(Activity scan) throws Exception {
        // The scan runs for one second. Row 0 is then tapped, so the cube has to be the first
        // device listed.
        User.tap(scan, "btn_scan");
        Phone.frames(1000);
        ListView list = scan.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MainMiniCubeActivity hub = (MainMiniCubeActivity) Phone.follow(scan);
        // 1.5 s gives the hub ten loop ticks to connect and handshake before the caller asserts.
        pass(1500);
        return hub;
    }

    /** Lets time pass in steps of 150 ms, as the hub's loop ticks. */
    static void pass(long millis) {
        // Rounds up to whole 150 ms steps: pass(1000) runs seven steps, 1050 ms in all.
        for (long t = 0; t < millis; t += 150) Phone.frames(150);
    }

    /** Signs up, has a Smart Cube code redeemed on the account (server data), and signs in again on the login screen. */
    static Activity redeemedUser(String email) throws Exception {
        // signsUp returns the scan screen already signed in.
        Activity scan = User.signsUp(email, PASSWORD);
        String uid = FirebaseAuth.getInstance().getUid();
        ((NavigationView) scan.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        // Signs out first, so that the redemption written below is loaded on the next sign-in.
        Phone.frames(500);
        String code = "CUBE" + uid;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // Writes both sides of the redemption: the code on the user's record, and the code's owner
        // with noOfUnlink 0.
        db.child("userData").child(uid).child("redeemedDevices").child("Minicube").child("redemptionCode").setValue(code);
        db.child("redeemedPromoCode").child("Minicube").child(code).child("userID").setValue(uid);
        db.child("redeemedPromoCode").child("Minicube").child(code).child("noOfUnlink").setValue(0);
        // After logout the app shows the screen with btn_start, which leads to the login form.
        Activity first = Phone.follow(scan);
        User.tap(first, "btn_start");
        Activity login = Phone.follow(first);
        User.type(login, R.id.login_email, email);
        User.type(login, R.id.login_password, PASSWORD);
        User.tap(login, "btn_login");
        Phone.frames(500);
        // The screen reached after login is the one callers use as the scan screen.
        return Phone.follow(login);
    }

    /**
     * With showingOnly false, dismissed dialogs count too, so a popup that was shown once and then
     * closed is still found. Dialogs without a SweetAlert title view are skipped.
     */
    static List<String> sweetTitles(boolean showingOnly) {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(cn.pedant.SweetAlert.R.id.title_text);
            if (title != null && (d.isShowing() || !showingOnly)) titles.add(title.getText().toString());
        }
        return titles;
    }

    static int count(List<String> list, String item) {
        int n = 0;
        // Counts exact matches only, so titles that merely share a prefix are not counted.
        for (String s : list) if (s.equals(item)) n++;
        return n;
    }

    /** Taps a hub button that opens a screen, and brings that screen to the front (the hub pauses behind it). */
    static Activity open(Activity hub, String button) throws Exception {
        // The next line pauses the hub, because starting an activity here does not move the
        // earlier screen through its lifecycle.
        User.tap(hub, button);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        return Phone.follow(hub);
    }

    /** Lets up to 3 s pass and tells whether the screen's level beep (with its vibration) starts. */
    static boolean beeps(AngleAxisMiniCubeActivity screen) {
        // Each level beep brings a new player into mp. A changed reference that is playing
        // therefore marks a fresh beep; a player left over from before does not count. Twenty
        // steps of 150 ms cover 3 s.
        Object before = screen.mp;
        for (int i = 0; i < 20; i++) {
            Phone.frames(150);
            // Vibration is checked at the moment the new player is seen playing.
            if (screen.mp != before && screen.mp.isPlaying()) return shadowOf(screen.vibrator).isVibrating();
        }
        return false;
    }

    /** A screen that was left (after its finish, or the home button) goes away: paused, stopped and destroyed. */
    static void gone(Activity screen) {
        // Runs pause, stop and destroy in Android's order, because finish alone does not run them
        // here.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    static MediaPlayer player(Activity screen) {
        // Only these three screens hold an mp field. Any other activity reaches the last cast and
        // throws ClassCastException.
        if (screen instanceof AngleAxisMiniCubeActivity) return ((AngleAxisMiniCubeActivity) screen).mp;
        if (screen instanceof BubbleMiniCubeActivity) return ((BubbleMiniCubeActivity) screen).mp;
        return ((SmartBubbleMiniCubeActivity) screen).mp;
    }

    /** Holds the cube level for 4 s (two beeps at least) and tells whether each player the screen had before the current one is released. */
    static boolean beepsReleaseTheirPlayers(StandInSmartCube cube, Activity screen) {
        // Level tilt makes the screen beep again and again, each beep with a new player.
        cube.tilt(0, 0);
        Set<MediaPlayer> players = new HashSet<>();
        // 27 steps of 150 ms is 4050 ms.
        for (int i = 0; i < 27; i++) {
            Phone.frames(150);
            players.add(player(screen));
        }
        // The current player may still be playing, so only the earlier players are judged.
        players.remove(player(screen));
        // At least two earlier players are required, so a screen that never replaced its player
        // fails instead of passing with an empty set.
        boolean released = players.size() >= 2;
        // ShadowMediaPlayer reaches END after release, so any player not released makes the result
        // false.
        for (MediaPlayer p : players) released &= shadowOf(p).getState() == ShadowMediaPlayer.State.END;
        return released;
    }

    /** Records the broadcasts of this action as they arrive. */
    static List<String> listen(Context context, String action) {
        final List<String> heard = new ArrayList<>();
        // Registered on the application context and never unregistered. The returned list keeps
        // growing as later frames deliver broadcasts.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return heard;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int imageOf(Activity a, int id) {
        // Compared with R.mipmap ids, because the shadow records which resource the drawable was
        // made from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int barColor(Activity a) {
        // Assumes the status bar's background is a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(R.id.linearlayout_conn_status).getBackground()).getColor();
    }

    @Test
    public void hubConnectsHandshakesAndShowsTheCube() throws Exception {
        Activity scan = User.signsUp("cube.connect@example.com", PASSWORD);
        StandInSmartCube cube = cube("00:11:22:33:44:01");
        // 2.4 V is low enough for the 25% icon and the low-battery popup.
        cube.battery(2.4);
        MainMiniCubeActivity hub = hub(scan);
        // Dismissed dialogs are counted, because "Connecting..." is already closed by now.
        assertTrue(sweetTitles(false).contains("Connecting..."));
        assertFalse(hub.connectDialog.isShowing());
        assertEquals(1, cube.handshakes());
        assertEquals(2, BluetoothLeServiceMinicube.mConnectionState);
        assertEquals("Connected to " + CUBE, text(hub, R.id.textView_connection_status));
        assertEquals(hub.getResources().getColor(R.color.color_green), barColor(hub));
        // The cube's frames, read every 150 ms, reach the statics the screens read.
        assertEquals(1234, MainMiniCubeActivity.x_value);
        // 12.34° and -1.5° arrive as hundredths of a degree.
        assertEquals(-150, MainMiniCubeActivity.y_value);
        assertEquals(2.4, MainMiniCubeActivity.battery, 1e-9);
        // One "Connected" dialog (the receiver is registered once) and one low-battery popup.
        assertEquals(1, count(sweetTitles(true), "Connected"));
        // The low-battery popup needs a further second to appear.
        Phone.frames(1000);
        assertEquals(1, count(sweetTitles(false), "Low battery"));
        assertEquals(R.mipmap.img_power_25, imageOf(hub, R.id.img_power));
        // Raising the voltage to 3.0 brings the full icon back.
        cube.battery(3.0);
        Phone.frames(500);
        assertEquals(R.mipmap.img_power_100, imageOf(hub, R.id.img_power));

        // Confirming "Connected" with no redeemed code brings the redeem prompt.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            // The loop walks a copy of the shown-dialog list, because confirming "Connected" shows
            // the redeem prompt while the loop is still running.
            TextView title = d.findViewById(cn.pedant.SweetAlert.R.id.title_text);
            if (d.isShowing() && title != null && title.getText().toString().equals("Connected")) User.confirm(d);
        }
        AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(redeem.isShowing());
        assertEquals(hub.getString(R.string.feature_blocked), shadowOf(redeem).getTitle().toString());
        // The negative button closes the prompt and stays on the hub.
        redeem.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The gate: not redeemed -> the redeem prompt (Redeem opens the redemption screen); the settings need only the connection.
        for (String button : new String[]{"btn_single_axis", "btn_bubble", "btn_smart_bubble"}) {
            // Each gated button shows a fresh AlertDialog and starts no screen.
            User.tap(hub, button);
            AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(gate != redeem && gate.isShowing());
            assertNull(shadowOf(hub).getNextStartedActivity());
            redeem = gate;
            gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // The neutral button of the last gate is Redeem.
        redeem.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.frames(50);
        assertEquals(RedemptionActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Settings open without a redemption, with the connection alone.
        User.tap(hub, "btn_setting");
        assertEquals(SettingMiniCubeActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSliderAndBack() throws Exception {
        Activity scan = User.signsUp("cube.drawer@example.com", PASSWORD);
        StandInSmartCube cube = cube("00:11:22:33:44:02");
        MainMiniCubeActivity hub = hub(scan);

        User.tap(hub, "btn_menu");
        // The hub tracks whether the drawer is open in this static flag.
        assertTrue(MainMiniCubeActivity.navigation_drawer);
        assertTrue(text(hub, R.id.textView_currentDateTime).startsWith("Last Sync: "));
        assertTrue(text(hub, R.id.textView_version).startsWith("App version "));
        NavigationView nav = hub.findViewById(R.id.navigation_view);
        // Shop opens a web page, while info starts AccountInformationActivity for a result.
        nav.getMenu().performIdentifierAction(R.id.shop, 0);
        assertEquals("http://www.maker.example/sales-distribution/online-store.php", shadowOf(hub).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.info, 0);
        assertEquals(AccountInformationActivity.class.getName(), shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
        User.tap(hub, "btn_menu");
        assertFalse(MainMiniCubeActivity.navigation_drawer);

        // The photos slide on their own every 5 s; a tap opens the product page.
        ViewPager pager = hub.findViewById(R.id.myviewpager);
        int shown = pager.getCurrentItem();
        // Five seconds advance the pager by exactly one page.
        Phone.frames(5000);
        assertEquals(shown + 1, pager.getCurrentItem());
        ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("http://www.maker.example/product/precision-measurement/", shadowOf(hub).getNextStartedActivity().getDataString());

        // Back leaves the hub and disconnects the cube.
        List<String> heard = listen(hub, "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        // The listener is registered before Back so that the disconnect broadcast is caught.
        hub.onBackPressed();
        Phone.frames(50);
        assertTrue(hub.isFinishing());
        // Exactly one disconnect broadcast is heard.
        assertEquals(1, heard.size());
        // Gone, the hub slides its photos no more.
        gone(hub);
        // After destroy, ten seconds of frames leave the page unchanged, so the slide timer has
        // stopped.
        shown = pager.getCurrentItem();
        Phone.frames(10000);
        assertEquals(shown, pager.getCurrentItem());
    }

    @Test
    public void unexpectedDropShowsNoConnectionAndReconnects() throws Exception {
        Activity scan = User.signsUp("cube.drop@example.com", PASSWORD);
        StandInSmartCube cube = cube("00:11:22:33:44:03");
        final MainMiniCubeActivity hub = hub(scan);
        final List<String> atDrop = new ArrayList<>();
        // Captures what the hub shows at the moment each disconnect broadcast arrives. The
        // expected pairs show the status already at "No connection" and the bar already pink.
        hub.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                atDrop.add(text(hub, R.id.textView_connection_status));
                atDrop.add(String.valueOf(barColor(hub) == hub.getResources().getColor(R.color.color_pink)));
            }
        }, new IntentFilter("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));

        // The cube is away for longer than the phone's connect timeout: the bar turns pink, the hub's attempt
        // fails and it tries again; when the cube is back the hub connects by itself.
        cube.goOutOfRange();
        // 35 s is longer than the phone's connect timeout, so a reconnect attempt fails while the
        // cube is away.
        pass(35000);
        assertEquals("No connection", text(hub, R.id.textView_connection_status));
        cube.tilt(-3.5, 0.25);
        cube.putInRange();
        pass(3000);
        // Two pairs mean two disconnect broadcasts: the drop itself and the failed attempt.
        assertEquals("[No connection, true, No connection, true]", atDrop.toString());
        // The second handshake is the automatic reconnect.
        assertEquals(2, cube.handshakes());
        assertTrue(cube.isConnected());
        assertEquals("Connected to " + CUBE, text(hub, R.id.textView_connection_status));
        // The new tilt of -3.5° and 0.25° reads as -350 and 25, so frames flow again after the
        // reconnect.
        assertEquals(-350, MainMiniCubeActivity.x_value);
        assertEquals(25, MainMiniCubeActivity.y_value);

        // Gone for good: no connection, and the measuring buttons ask to connect first.
        cube.goOutOfRange();
        Phone.frames(1000);
        assertEquals("No connection", text(hub, R.id.textView_connection_status));
        // The battery icon is hidden while there is no connection.
        assertEquals(View.GONE, hub.findViewById(R.id.img_power).getVisibility());
        for (String button : new String[]{"btn_single_axis", "btn_bubble", "btn_smart_bubble", "btn_setting"}) {
            // The toast record is cleared so that each button's own toast is checked.
            ShadowToast.reset();
            User.tap(hub, button);
            assertEquals("Please connect first", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(hub).getNextStartedActivity());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void redeemedUserMeasuresOnTheAngleScreen() throws Exception {
        Activity scan = redeemedUser("cube.angle@example.com");
        StandInSmartCube cube = cube("00:11:22:33:44:04");
        MainMiniCubeActivity hub = hub(scan);
        // A redeemed account sees no feature_blocked prompt.
        assertEquals(0, count(sweetTitles(true), hub.getString(R.string.feature_blocked)));
        Activity angle = open(hub, "btn_single_axis");
        assertTrue(angle instanceof AngleAxisMiniCubeActivity);
        // 300 ms is two loop ticks, enough for the screen to refresh.
        Phone.frames(300);
        assertEquals("X: 12.34°", text(angle, R.id.textView_anglemeter_x));
        assertEquals("Y: -1.50°", text(angle, R.id.textView_anglemeter_y));

        User.tap(angle, "btn_unit");
        Phone.frames(300);
        // mm/M is tan(angle)×1000. tan(12.34°) is about 0.2188, which gives 218.8. tan(-1.5°)
        // gives -26.2.
        assertEquals("X: 218.8mm/M", text(angle, R.id.textView_anglemeter_x));
        assertEquals("Y: -26.2mm/M", text(angle, R.id.textView_anglemeter_y));
        User.tap(angle, "btn_unit");
        Phone.frames(300);
        // In/ft is tan(angle)×12: 0.2188×12 is about 2.63.
        assertEquals("X: 2.63In/ft", text(angle, R.id.textView_anglemeter_x));
        User.tap(angle, "btn_unit");
        Phone.frames(300);
        // Three taps cycle the units back to degrees.
        assertEquals("X: 12.34°", text(angle, R.id.textView_anglemeter_x));

        // Alt: the current reading becomes the reference.
        User.tap(angle, "btn_alt");
        Phone.frames(300);
        // The reference is taken from the current reading, so 12.34 − 12.34 shows as 0.00.
        assertEquals("Ref. X: 12.34°", text(angle, R.id.textView_anglemeter_alt_x));
        assertEquals("X: 0.00°", text(angle, R.id.textView_anglemeter_x));
        // The second tap clears the reference; the held value below is the raw 12.34° again.
        User.tap(angle, "btn_alt");
        Phone.frames(300);
        // Hold freezes the readout.
        User.tap(angle, "btn_hold");
        // The tilt changes while hold is on, yet the readout stays.
        cube.tilt(20, 1);
        Phone.frames(300);
        assertEquals("X: 12.34°", text(angle, R.id.textView_anglemeter_x));
        User.tap(angle, "btn_hold");
        Phone.frames(300);
        assertEquals("X: 20.00°", text(angle, R.id.textView_anglemeter_x));
        // After pause and resume the screen still follows the cube, reading 21°.
        pauseAndResume(angle);
        cube.tilt(21, 1);
        Phone.frames(300);
        assertEquals("X: 21.00°", text(angle, R.id.textView_anglemeter_x));
        cube.tilt(20, 1);
        // Enlarge: its own readout with the unit apart; close does nothing while enlarged.
        User.tap(angle, "btn_enlarge");
        Phone.frames(300);
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_enlarge).getVisibility());
        // The enlarged readout leaves out the unit, which textView_unit shows on its own.
        assertEquals("X: 20.00", text(angle, R.id.textView_anglemeter_x_enlarge));
        assertEquals("Unit °", text(angle, R.id.textView_unit));
        User.tap(angle, "btn_close");
        // The screen stays open; the second enlarge tap below returns to normal size.
        assertFalse(angle.isFinishing());
        User.tap(angle, "btn_enlarge");
        // The axis toggles.
        User.tap(angle, "btn_toggle_y");
        assertEquals(View.GONE, angle.findViewById(R.id.LinearLayout_x).getVisibility());
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_y).getVisibility());
        User.tap(angle, "btn_toggle_x");
        assertEquals(View.VISIBLE, angle.findViewById(R.id.LinearLayout_x).getVisibility());

        // Level: after about 1.8 s it beeps and vibrates.
        cube.tilt(0, 0);
        // The cube is held at 0°, which counts as level.
        assertTrue(beeps((AngleAxisMiniCubeActivity) angle));

        // The screenshot is saved as a JPEG, with a toast.
        User.tap(angle, "btn_screenshot");
        assertEquals(angle.getString(R.string.save_picture), ShadowToast.getTextOfLatestToast());
        // Exactly one non-empty level_sync_*.jpg is expected in external storage.
        File[] shots = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("level_sync_") && name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);

        // The cube goes away: one "Disconnected..." alert.
        cube.goOutOfRange();
        Phone.frames(1000);
        // Only one alert appears, not one per tick while the cube is away.
        assertEquals(1, count(sweetTitles(true), "Disconnected..."));
        User.tap(angle, "btn_close");
        assertTrue(angle.isFinishing());
    }

    private static void pauseAndResume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    @Test
    public void bubbleScreensShowTheTilt() throws Exception {
        Activity scan = redeemedUser("cube.bubble@example.com");
        StandInSmartCube cube = cube("00:11:22:33:44:05");
        MainMiniCubeActivity hub = hub(scan);
        // Both bubble screens go through the same checks.
        for (String button : new String[]{"btn_bubble", "btn_smart_bubble"}) {
            Activity screen = open(hub, button);
            Phone.frames(300);
            // Bubble readouts carry no degree sign; the unit sits apart in R.id.unit.
            assertEquals(button, "X: 12.34", text(screen, R.id.textView_anglemeter_x));
            assertEquals(button, "Y: -1.50", text(screen, R.id.textView_anglemeter_y));
            assertEquals(button, "Unit °", text(screen, R.id.unit));
            User.tap(screen, "btn_unit");
            Phone.frames(300);
            assertEquals(button, "X: 218.8", text(screen, R.id.textView_anglemeter_x));
            assertEquals(button, "Unit mm/M", text(screen, R.id.unit));
            // Two more taps go through In/ft and back to degrees, which is why 3.00 below is in
            // degrees.
            User.tap(screen, "btn_unit");
            User.tap(screen, "btn_unit");
            // After a pause (screen off and on) the readings go on.
            pauseAndResume(screen);
            cube.tilt(3, -1.5);
            Phone.frames(300);
            assertEquals(button, "X: 3.00", text(screen, R.id.textView_anglemeter_x));
            // beepsReleaseTheirPlayers levels the cube itself.
            assertTrue(button, beepsReleaseTheirPlayers(cube, screen));
            cube.tilt(12.34, -1.5);
            User.tap(screen, "btn_close");
            assertTrue(screen.isFinishing());
            // The screen is paused and the hub resumed by hand, so the next button is tapped on a
            // resumed hub.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(hub);
        }
        // The smart bubble screen is open when the cube leaves, and it raises the single
        // "Disconnected..." alert.
        open(hub, "btn_smart_bubble");
        cube.goOutOfRange();
        Phone.frames(1000);
        assertEquals(1, count(sweetTitles(true), "Disconnected..."));
    }

    @Test
    public void settingsSendTheAutoOffTime() throws Exception {
        Activity scan = User.signsUp("cube.setting@example.com", PASSWORD);
        StandInSmartCube cube = cube("00:11:22:33:44:06");
        MainMiniCubeActivity hub = hub(scan);
        Activity setting = open(hub, "btn_setting");
        // The settings screen shows the app's version name directly after "App version", with no
        // space.
        assertEquals("App version2.44.2", text(setting, R.id.app_version));
        Spinner spinner = setting.findViewById(R.id.mins_spinner);
        // Spinner positions map to {0, 3, 5, 10} minutes. The order 2, 1, 3, 0 changes the value
        // at each submit; for example position 2 sends 5 minutes.
        int[] minutes = {0, 3, 5, 10};
        for (int item : new int[]{2, 1, 3, 0}) {
            spinner.setSelection(item);
            Phone.frames(100);
            User.tap(setting, "btn_submit");
            Phone.frames(500);
            assertEquals(minutes[item], cube.autoOffMinutes());
        }
        // Home: the screen's check stops while it is away (no alert then) and runs again, once, on return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(setting);
        // Pausing removes the screen's routine from the static handler.
        assertFalse(SettingMiniCubeActivity.mHandler_routine.hasCallbacks(((SettingMiniCubeActivity) setting).routine));
        cube.goOutOfRange();
        Phone.frames(1000);
        // No alert appears while paused, even though the cube is gone.
        assertEquals(0, count(sweetTitles(true), "Disconnected..."));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(setting);
        Phone.frames(1000);
        // Exactly one alert appears after resume, not one per missed tick.
        assertEquals(1, count(sweetTitles(true), "Disconnected..."));
        User.tap(setting, "btn_close");
        assertTrue(setting.isFinishing());
    }

    @Test
    public void rulesOfTheHubAndTheAngleScreen() throws Exception {
        Activity scan = redeemedUser("cube.rules@example.com");
        StandInSmartCube cube = cube("00:11:22:33:44:08");
        MainMiniCubeActivity hub = hub(scan);
        // Battery icon by voltage; the low-battery popup comes once.
        double[] volts = {2.95, 2.8, 2.6, 2.4, 3.0, 2.4};
        // Icons pair with the volts by index: 2.95 → 100, 2.8 → 75, 2.6 → 50, 2.4 → 25. Dropping
        // to 2.4 a second time does not bring a second popup.
        int[] icons = {R.mipmap.img_power_100, R.mipmap.img_power_75, R.mipmap.img_power_50, R.mipmap.img_power_25,
                R.mipmap.img_power_100, R.mipmap.img_power_25};
        for (int i = 0; i < volts.length; i++) {
            cube.battery(volts[i]);
            // 450 ms is three loop ticks.
            pass(450);
            assertEquals(String.valueOf(volts[i]), icons[i], imageOf(hub, R.id.img_power));
        }
        assertEquals(1, count(sweetTitles(false), "Low battery"));
        // At 1.9 V the icon is hidden entirely.
        cube.battery(1.9);
        pass(450);
        assertEquals(View.GONE, hub.findViewById(R.id.img_power).getVisibility());

        AngleAxisMiniCubeActivity angle = (AngleAxisMiniCubeActivity) open(hub, "btn_single_axis");
        // X folds into -90..90; Y is clamped to 5, shown as over range near level or as dashes elsewhere.
        Object[][] shown = {{135.0, 0.0, "X: -45.00°", "Y: 0.00°"}, {-135.0, 0.0, "X: 45.00°", "Y: 0.00°"},
                {-90.0, 4.99, "X: -90.00°", "Y: 4.99°"}, {2.0, 7.0, "X: 2.00°", angle.getString(R.string.y_over_range)},
                {30.0, -7.0, "X: 30.00°", "Y: ------"}};
        // X folds by ±180: 135 → -45 and -135 → 45. Y 4.99 is still shown. Y 7 shows the
        // over-range text when X is 2 and dashes when X is 30.
        for (Object[] row : shown) {
            cube.tilt((Double) row[0], (Double) row[1]);
            pass(450);
            assertEquals(row[2], text(angle, R.id.textView_anglemeter_x));
            assertEquals(row[3], text(angle, R.id.textView_anglemeter_y));
        }
        // Level is X at 0 or ±90 (after folding ±180 too); a hundredth off is not level.
        cube.tilt(90, 0);
        // 90° is level, 180° folds to 0° and is level, and 0.01° is not level.
        assertTrue(beeps(angle));
        cube.tilt(180, 0);
        assertTrue(beeps(angle));
        cube.tilt(0.01, 0);
        assertFalse(beeps(angle));
        // Enlarged, both axes must be level.
        User.tap(angle, "btn_enlarge");
        // With both axes needed while enlarged, Y at 0.5° blocks the beep.
        cube.tilt(0, 0.5);
        assertFalse(beeps(angle));
        // Choosing Y and then tapping enlarge again returns to normal size with Y alone judged.
        User.tap(angle, "btn_toggle_y");
        User.tap(angle, "btn_enlarge");
        // Normal size with Y chosen: only Y must be level.
        assertFalse(beeps(angle));
        assertEquals("Y: 0.50°", text(angle, R.id.textView_anglemeter_y));
        cube.tilt(30, 0);
        assertTrue(beeps(angle));
        // Y is 0 while X is 30, so the beep comes from Y alone.
        assertTrue(beepsReleaseTheirPlayers(cube, angle));

        // Closed and gone, the screen leaves the hub reading the cube: the battery icon follows it.
        User.tap(angle, "btn_close");
        // The hub is resumed before the angle screen is destroyed. The 2.6 V reading then shows
        // the hub still polling, with the 50% icon.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(hub);
        gone(angle);
        cube.battery(2.6);
        pass(450);
        assertEquals(R.mipmap.img_power_50, imageOf(hub, R.id.img_power));
    }
}
