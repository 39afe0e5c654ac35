/*
 * Robolectric tests for the scan screen reached after signing up. Each test signs up a new account
 * through User, sets the phone's location permission, location providers, Bluetooth and LE feature
 * through shadows, then taps buttons or keys. It then checks the views, the intents started,
 * toasts, dialogs and the adapter's LE scan callbacks. The tests share one counter, accounts, so
 * every sign-up uses a new address and password, and the drawer test reads it back to know which
 * address to expect. Time moves only through Phone.frames, so each helper waits a fixed number of
 * frames before the test looks at the result.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.StandInDwl8500;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.skyfishjy.library.RippleBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** Issue 4: the scan screen after sign-up, with stand-in levels in range. A tall screen shows every row found. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ScanTest {
    /**
     * Raised before each sign-up, so the first account is number 1; it is never reset, and after a
     * sign-up it holds that account's number.
     */
    private static int accounts;

    /**
     * Runs before each test, so every test starts from the same phone setup and then changes only
     * what it needs, such as a denied permission or a provider turned off.
     */
    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // A fresh process starts with the drawer flag down (it is static and outlives the screens of other tests).
        ScanActivity.navigation_drawer = false;
    }

    /**
     * Pre-increment gives the first call the number 1 in both the address and the password, the
     * second call 2, and so on. The activity User.signsUp returns is the screen the tests treat as
     * the scan screen.
     */
    private static Activity signUp() throws Exception {
        return User.signsUp("scan" + (++accounts) + "@example.com", "secret" + accounts);
    }

    /**
     * Tests read this adapter's shadow for its LE scan callbacks; an empty list is how they check
     * that no scan is running.
     */
    private static BluetoothAdapter bluetooth() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Starts the scan and gives the levels in range time to be found and listed. */
    private static ListView scanAndList(Activity scan) {
        // The list view is looked up only after the wait, since the screen has no list_view until
        // a level is found; the stop-scan test asserts it is null.
        User.tap(scan, "btn_scan");
        Phone.frames(250);
        return scan.findViewById(R.id.list_view);
    }

    /**
     * Fails with a ClassCastException or NullPointerException if the row has no TextView with that
     * id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int picture(View row) {
        // Compares rows by the drawable resource id the picture was created from, not by its
        // pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.device_img)).getDrawable()).getCreatedFromResId();
    }

    private static void tapRow(ListView list, int position) {
        // Passes the row's view, position and id as a real tap would give them to the list's item
        // click listener. getChildAt counts visible children, so it matches the adapter position
        // only while the first row is at the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Phone.frames(50);
    }

    /** The user leaves the app (to the settings) and comes back to this screen. */
    private static void leaveAndComeBack(Activity activity) {
        android.app.Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The same order of callbacks as leaving for another app and coming back, so the checks
        // the screen makes on resume run again: permission, location, Bluetooth, LE support.
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnRestart(activity);
        system.callActivityOnStart(activity);
        system.callActivityOnResume(activity);
        Phone.frames(50);
    }

    /** Draws the screen frame by frame for half a second: the drawer slides as it is drawn (the host draws no frames). */
    private static void slide(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out window: a decor view of zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty steps of 16 frames each, with a draw after every step so the drawer's slide moves
        // on between them.
        for (int i = 0; i < 30; i++) {
            Phone.frames(16);
            screen.draw(canvas);
        }
    }

    private static String lastSync() {
        // English locale and the same pattern the drawer's sync line is expected to use; the
        // drawer test compares the shown text with this.
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        now.setTimeInMillis(System.currentTimeMillis());
        return "Last Sync: " + DateFormat.format("MMM dd yyyy, HH:mm", now);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void resumeAsksForLocationPermissionThenBluetoothAndLeavesWithoutBle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Denied before sign-up, so the first resume of the scan screen has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity scan = signUp();
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        // The request uses code 100 and names fine location as its first permission; another
        // activity is also started for result with code 100.
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(100, shadowOf(scan).getNextStartedActivityForResult().requestCode);

        // The user allows it; with location off nothing more is asked, not even for Bluetooth, which is off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(bluetooth()).setEnabled(false);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        leaveAndComeBack(scan);
        // Peek rather than get, so nothing is consumed; the check passes if nothing was started or
        // if what was started is not the Bluetooth enable request.
        ShadowActivity.IntentForResult none = shadowOf(scan).peekNextStartedActivityForResult();
        assertTrue(none == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(none.intent.getAction()));

        // Location on (the network provider alone is enough here): the screen asks to turn Bluetooth on.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        leaveAndComeBack(scan);
        ShadowActivity.IntentForResult enable = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The Bluetooth enable request uses code 1.
        assertEquals(1, enable.requestCode);

        // Bluetooth on: the list is made, and a scan finds a level.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(bluetooth()).setEnabled(true);
        leaveAndComeBack(scan);
        new StandInDigi1300("DWL1500-12345678", "00:11:22:33:44:01").putInRange();
        assertEquals(1, scanAndList(scan).getCount());

        // A phone without Bluetooth LE: the warning, and the screen closes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        leaveAndComeBack(scan);
        assertEquals("Bluetooth low energy is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanStartsStopsAndListsTheLevelFound() throws Exception {
        Activity scan = signUp();
        // First press: label, info text, ripple and hidden image show a running scan.
        User.tap(scan, "btn_scan");
        TextView button = scan.findViewById(R.id.btn_cancel);
        assertEquals(str(R.string.cancel_scan), button.getText().toString());
        assertEquals(str(R.string.scan_info), ((TextView) scan.findViewById(R.id.scan_info)).getText().toString());
        assertTrue(((RippleBackground) scan.findViewById(R.id.content)).isRippleAnimationRunning());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.scan_image).getVisibility());

        // The second press stops it: a level that comes in range now is not found.
        User.tap(scan, "btn_scan");
        assertEquals(str(R.string.start_scan), button.getText().toString());
        assertFalse(((RippleBackground) scan.findViewById(R.id.content)).isRippleAnimationRunning());
        // No LE callback is left registered after the second press.
        assertTrue(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        new StandInDigi1300("DWL1500-12345678", "00:11:22:33:44:01").putInRange();
        // 600 frames, longer than the 250 scanAndList waits, and still no list, so a stopped scan
        // finds nothing.
        Phone.frames(600);
        assertNull(scan.findViewById(R.id.list_view));

        // The third press starts again, and the level already in range is now listed.
        ListView list = scanAndList(scan);
        assertEquals(1, list.getCount());
        // The list is shown once and stays, while the scan goes on.
        Phone.frames(1500);
        // Same instance after 1500 more frames, so the running scan does not rebuild the list.
        assertTrue(list == scan.findViewById(R.id.list_view));
        View row = list.getChildAt(0);
        assertEquals("Machinist Level", text(row, R.id.device_name));
        // The model and serial come from splitting the name at the hyphen: DWL1500-12345678 gives
        // DWL1500 and S/N: 12345678, shown with the machinist name and the DWL1500 picture.
        assertEquals("DWL1500", text(row, R.id.device_model));
        assertEquals("S/N: 12345678", text(row, R.id.device_serial_number));
        assertEquals(R.drawable.dwl1500_model, picture(row));
    }

    @Test
    public void scanWithLocationOffAsksToTurnItOn() throws Exception {
        Activity scan = signUp();
        LocationManager location = (LocationManager) scan.getSystemService(Context.LOCATION_SERVICE);
        // Location by network alone is on: the scan runs.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        User.tap(scan, "btn_scan");
        assertFalse(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        // The second press stops that scan before the network provider is turned off, so the third
        // press starts from a stopped scan.
        User.tap(scan, "btn_scan");
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        User.tap(scan, "btn_scan");
        // With both providers off the press registers no callback and shows the Location dialog;
        // confirming it opens the location source settings.
        assertTrue(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Location?", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        User.confirm(dialog);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
    }

    @Test
    public void listingKeepsLevelNamesWithModelSerialAndPicture() throws Exception {
        Activity scan = signUp();
        new StandInSmartCube("Digi-ABCDEFGH", "00:11:22:33:44:01").putInRange();
        new StandInDigi1300("DWL1300-11111111", "00:11:22:33:44:02").putInRange();
        // Seven levels are put in range but six rows are expected: the Speaker-99999999 one is not
        // listed, and the rest keep the order they were put in range.
        new StandInDwl8500("Speaker-99999999", "00:11:22:33:44:03").putInRange();
        new StandInDigi1300("DWL1900-33333333", "00:11:22:33:44:04").putInRange();
        new StandInDigi1300("DWL1000-44444444", "00:11:22:33:44:05").putInRange();
        new StandInDwl8500("DWL8500-55555555", "00:11:22:33:44:06").putInRange();
        new StandInDwl8500("DWL9000-66666666", "00:11:22:33:44:07").putInRange();
        ListView list = scanAndList(scan);
        assertEquals(6, list.getCount());
        // Names map to labels: Digi-ABCDEFGH becomes Smart Cube with serial ABCDEFGH, DWL1000 is
        // shown as DWL1000 series, and DWL8500 as the three-model Level Sync label.
        String[][] rows = {
                {"Smart Cube", "Digital Level Cube", "S/N: ABCDEFGH"},
                {"Machinist Level", "DWL1300", "S/N: 11111111"},
                {"Machinist Level", "DWL1900", "S/N: 33333333"},
                {"Machinist Level", "DWL1000 series", "S/N: 44444444"},
                {"Level Sync", "DWL3000 / DWL3500 / DWL8500", "S/N: 55555555"},
                {"Level Sync", "DWL9000", "S/N: 66666666"}};
        int[] pictures = {R.drawable.dwl90_model, R.drawable.dwl1500_model, R.drawable.dwl1500_model,
                R.drawable.dwl1500_model, R.drawable.dwl8500_model, R.drawable.dwl8500_model};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.device_name));
            assertEquals(rows[i][1], text(row, R.id.device_model));
            assertEquals(rows[i][2], text(row, R.id.device_serial_number));
            assertEquals(pictures[i], picture(row));
        }
    }

    @Test
    public void rowTapOpensTheScreenOfThatLevel() throws Exception {
        Activity scan = signUp();
        SharedPreferences pref = scan.getSharedPreferences("MyPref", 0);
        new StandInSmartCube("Digi-ABCDEFGH", "00:11:22:33:44:01").putInRange();
        new StandInDigi1300("DWL1300-11111111", "00:11:22:33:44:02").putInRange();
        new StandInDigi1300("DWL1500-22222222", "00:11:22:33:44:03").putInRange();
        new StandInDigi1300("DWL1900-33333333", "00:11:22:33:44:04").putInRange();
        new StandInDwl8500("DWL8500-55555555", "00:11:22:33:44:05").putInRange();
        ListView list = scanAndList(scan);

        // The cube row stops the scan, opens MainMiniCubeActivity with that row's name and
        // address, and stores Minicube under deviceModel.
        tapRow(list, 0);
        assertTrue(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        Intent cube = shadowOf(scan).getNextStartedActivity();
        assertEquals(MainMiniCubeActivity.class.getName(), cube.getComponent().getClassName());
        assertEquals("Digi-ABCDEFGH", cube.getStringExtra("DEVICE_NAME"));
        assertEquals("00:11:22:33:44:01", cube.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("Minicube", pref.getString("deviceModel", ""));

        String[] names = {"DWL1300-11111111", "DWL1500-22222222", "DWL1900-33333333"};
        // Rows 1 to 3 set MainDigi1300Activity.device_model to 1, 2, 3. For model 2 that is row 2,
        // DWL1500-22222222, whose address ends in 03, the row number plus one.
        for (int model = 1; model <= 3; model++) {
            tapRow(list, model);
            Intent level = shadowOf(scan).getNextStartedActivity();
            assertEquals(MainDigi1300Activity.class.getName(), level.getComponent().getClassName());
            assertEquals(names[model - 1], level.getStringExtra("DEVICE_NAME"));
            assertEquals("00:11:22:33:44:0" + (model + 1), level.getStringExtra("DEVICE_ADDRESS"));
            assertEquals(model, MainDigi1300Activity.device_model);
            assertEquals("Brarelix", pref.getString("deviceModel", ""));
        }

        // The DWL8500 row at position 4 starts no activity.
        tapRow(list, 4);
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void scanAgainOpensAnEmptyScanScreen() throws Exception {
        Activity scan = signUp();
        new StandInDigi1300("DWL1500-12345678", "00:11:22:33:44:01").putInRange();
        ListView list = scanAndList(scan);
        User.tap(scan, "btn_scanagain");
        // Scan again empties the old adapter and stops the scan before the next screen is checked.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        // The screen Phone.follow returns is a ScanActivity with no list yet and the start label
        // on its button.
        Activity again = Phone.follow(scan);
        assertTrue(again instanceof ScanActivity);
        assertNull(again.findViewById(R.id.list_view));
        assertEquals(str(R.string.start_scan), ((TextView) again.findViewById(R.id.btn_cancel)).getText().toString());
    }

    @Test
    public void menuOpensTheDrawerWithTheAccountAndItsPages() throws Exception {
        Activity scan = signUp();
        // Taken before the drawer opens and compared again after, so a minute that turns over in
        // between does not fail the test.
        String before = lastSync();
        User.tap(scan, "btn_menu");
        slide(scan);
        DrawerLayout drawer = scan.findViewById(R.id.activity_main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // accounts still holds this test's sign-up number, so it rebuilds the address that was
        // just used.
        assertEquals("scan" + accounts + "@example.com", ((TextView) scan.findViewById(R.id.TextView_user_email)).getText().toString());
        String shown = ((TextView) scan.findViewById(R.id.textView_currentDateTime)).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(lastSync()));
        assertEquals(str(R.string.app_version) + " 1.0", ((TextView) scan.findViewById(R.id.textView_version)).getText().toString());
        // A second menu tap, followed by another slide, closes the drawer.
        User.tap(scan, "btn_menu");
        slide(scan);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        NavigationView menu = scan.findViewById(R.id.navigation_view);
        // Both arrays share one order: each item's position gives the page it must open with
        // ACTION_VIEW.
        int[] items = {R.id.shop, R.id.about, R.id.instruction, R.id.faq, R.id.legal};
        String[] pages = {"http://www.levelmaker.example/sales-distribution/online-store.php",
                "http://www.levelmaker.example/about/company.php", "http://www.levelmaker.example",
                "http://www.levelmaker.example/support/faq.php", "http://www.levelmaker.example/support/warranty.php"};
        for (int i = 0; i < items.length; i++) {
            // Runs the navigation menu's action for the item as a tap would, without the drawer
            // being open.
            menu.getMenu().performIdentifierAction(items[i], 0);
            Intent page = shadowOf(scan).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
        menu.getMenu().performIdentifierAction(R.id.info, 0);
        ShadowActivity.IntentForResult info = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(AccountInformationActivity.class.getName(), info.intent.getComponent().getClassName());
        // Account information opens for result with request code 2.
        assertEquals(2, info.requestCode);
    }

    @Test
    public void testButtonOpensTheClassicConnectionScreen() throws Exception {
        Activity scan = signUp();
        User.tap(scan, "btn_test");
        // The test button starts ConnectionActivity.
        assertEquals(ConnectionActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsTheScanAndGoesHome() throws Exception {
        Activity scan = signUp();
        new StandInDigi1300("DWL1500-12345678", "00:11:22:33:44:01").putInRange();
        ListView list = scanAndList(scan);
        // Only the key-down event is dispatched; it is enough to clear the list, stop the scan and
        // send the user home.
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(shadowOf(bluetooth()).getLeScanCallbacks().isEmpty());
        Intent home = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Going home does not finish the screen.
        assertFalse(scan.isFinishing());

        // With location off the screen never made its list; back still goes home.
        LocationManager location = (LocationManager) scan.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity off = signUp();
        off.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Intent.ACTION_MAIN, shadowOf(off).getNextStartedActivity().getAction());
    }
}
