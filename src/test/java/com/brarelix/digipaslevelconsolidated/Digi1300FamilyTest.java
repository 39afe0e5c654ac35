/*
 * Tests the hub for the DWL1300, DWL1500 and DWL1900 levels. scanScreen signs a new user up. For
 * the redeemed case it also writes redemption data to the Firebase database and logs in again so
 * the app reads that data. hub puts the StandInDigi1300 level in range, scans, taps the first row
 * and returns the MainDigi1300Activity it opens. The hub's model, name, range, number formats,
 * readings and mode are static fields the tests read directly. scanScreen, hub and status are
 * package visible because Digi1300ScreensTest builds its screens with them.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The DWL1300 / DWL1500 / DWL1900 hub: reached from the scan screen, its connection, its gate, its redemption. */
@RunWith(RobolectricTestRunner.class)
public class Digi1300FamilyTest {
    /**
     * Counts sign-ups; together with nanoTime it gives every call its own email address.
     */
    private static int users;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
    }

    /** A new user's scan screen; with a redeemed Digi1300 code in the server data, logged in again to get it. */
    static Activity scanScreen(boolean redeemed) throws Exception {
        String email = "digi1300." + (++users) + "." + System.nanoTime() + "@example.com";
        Activity scan = User.signsUp(email, "secret1");
        if (!redeemed) return scan;
        // The uid is the user just signed up, and the three writes below go under it before the
        // login that reads them.
        String uid = FirebaseAuth.getInstance().getUid();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // The redemption code is "C" plus the uid, stored both on the user's record and as a promo
        // code with noOfUnlink 3; maxLogin 2 is set on the user.
        db.child("userData").child(uid).child("redeemedDevices").child("Digi1300").child("redemptionCode").setValue("C" + uid);
        db.child("redeemedPromoCode").child("Digi1300").child("C" + uid).child("noOfUnlink").setValue(3);
        db.child("userData").child(uid).child("maxLogin").setValue(2);
        // The app is launched again from its first screen and logged in, and 500 frames pass so
        // the login finishes before follow picks up the scan screen.
        Activity first = Phone.launch();
        User.tap(first, "btn_start");
        Activity login = Phone.follow(first);
        User.type(login, R.id.login_email, email);
        User.type(login, R.id.login_password, "secret1");
        User.tap(login, "btn_login");
        Phone.frames(500);
        return Phone.follow(login);
    }

    /** Scans with the level in range, taps its row and returns the hub once it is connected. */
    static MainDigi1300Activity hub(Activity scan, StandInDigi1300 level) throws Exception {
        level.putInRange();
        User.tap(scan, "btn_scan");
        // Gives the scan time to list the level before a row is tapped.
        Phone.frames(1000);
        ListView list = scan.findViewById(R.id.list_view);
        // Clicks the first visible row; with one level in range, that row is the level's.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MainDigi1300Activity hub = (MainDigi1300Activity) Phone.follow(scan);
        // Gives the hub frames to connect and take a first reading before the tests check it.
        Phone.frames(500);
        return hub;
    }

    static String status(Activity hub) {
        return ((TextView) hub.findViewById(R.id.textView_connection_status)).getText().toString();
    }

    /**
     * A DWL1500 sets model 2, range 5 and three and four decimals. Readings are scaled by a
     * million, so 1.234567 arrives as 1234567 and -0.000321 as -321. The level's name is stored in
     * MyPref under "device".
     */
    @Test
    public void tappedRowOpensTheHubWhichConnectsAndPollsTheLevelsTilt() throws Exception {
        StandInDigi1300 level = new StandInDigi1300("DWL1500-0042", "00:11:22:33:15:00");
        MainDigi1300Activity hub = hub(scanScreen(false), level.tilt(1.234567, -0.5));

        assertTrue(level.isConnected());
        assertEquals(2, MainDigi1300Activity.device_model);
        assertEquals("DWL1500-0042", MainDigi1300Activity.device_name);
        assertEquals(5f, MainDigi1300Activity.max_spec, 0);
        assertEquals("%.3f", MainDigi1300Activity.decimal_type_1);
        assertEquals("%.4f", MainDigi1300Activity.decimal_type_2);
        assertEquals("Connected to DWL1500-0042", status(hub));
        assertEquals(1234567, MainDigi1300Activity.x_value);
        assertEquals(-500000, MainDigi1300Activity.y_value);
        assertEquals("DWL1500-0042", hub.getSharedPreferences("MyPref", 0).getString("device", ""));

        level.tilt(-0.000321, 2.5);
        // The new tilt appears without any tap, so the hub keeps asking the level for readings
        // while connected.
        Phone.frames(300);
        assertEquals(-321, MainDigi1300Activity.x_value);
        assertEquals(2500000, MainDigi1300Activity.y_value);
    }

    /**
     * A DWL1300 gives model 1, range 10 and two decimals.
     */
    @Test
    public void hubReconnectsAfterADropButNotAfterTheUserDisconnects() throws Exception {
        StandInDigi1300 level = new StandInDigi1300("DWL1300-0007", "00:11:22:33:13:00");
        MainDigi1300Activity hub = hub(scanScreen(false), level);
        assertEquals(1, MainDigi1300Activity.device_model);
        assertEquals(10f, MainDigi1300Activity.max_spec, 0);
        assertEquals("%.2f", MainDigi1300Activity.decimal_type_1);

        // Away for a few seconds: the hub's attempt waits for the level and connects when it is back.
        level.goOutOfRange();
        Phone.frames(3000);
        assertEquals("No connection", status(hub));
        level.tilt(0.75, -0.125);
        level.putInRange();
        Phone.frames(500);
        assertTrue(level.isConnected());
        assertEquals(2, BluetoothLeService.mConnectionState);
        assertEquals("Connected to DWL1300-0007", status(hub));
        assertEquals(750000, MainDigi1300Activity.x_value);
        assertEquals(-125000, MainDigi1300Activity.y_value);

        // While connected, btn_connection asks with a SweetAlertDialog whose cancel_button is the
        // one that disconnects. After it the level stays disconnected with state 0, and the hub
        // does not retry within 1000 frames.
        User.tap(hub, "btn_connection");
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(1000);
        assertFalse(level.isConnected());
        assertEquals(0, BluetoothLeService.mConnectionState);
        assertEquals("No connection", status(hub));

        // While disconnected, the same button finishes the hub and goes back to ScanActivity.
        User.tap(hub, "btn_connection");
        assertTrue(hub.isFinishing());
        assertEquals(ScanActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void measuringScreensOpenOnlyConnectedAndRedeemed() throws Exception {
        // A DWL1900 gives model 3; the redeemed user lets every measuring screen open.
        MainDigi1300Activity hub = hub(scanScreen(true), new StandInDigi1300("DWL1900-0101", "00:11:22:33:19:01"));
        assertEquals(3, MainDigi1300Activity.device_model);
        ShadowActivity shadow = shadowOf(hub);
        Object[][] screens = {{"btn_single_axis", AngleAxisDigi1300Activity.class}, {"btn_bubble", BubbleDigi1300Activity.class},
                {"btn_multiple_device", MultipleDeviceDigi1300Activity.class}, {"btn_camera_angle", CameraAngleActivity.class}};
        for (Object[] screen : screens) {
            // Ble_Mode goes back to 0 before each tap, so its matching read_value afterwards shows
            // the tap itself set it.
            MainDigi1300Activity.Ble_Mode = 0;
            User.tap(hub, (String) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            assertEquals(MainDigi1300Activity.read_value, MainDigi1300Activity.Ble_Mode);
        }
        User.tap(hub, "btn_calibration");
        // Calibration is started for a result, so it is found among the for-result starts. The
        // clear makes the next check see only later starts.
        assertEquals(CalibrationDigi1300Activity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadow.clearNextStartedActivities();

        // Not connected: the user is told to connect first.
        User.tap(hub, "btn_connection");
        // cancel_button confirms the disconnect. Once disconnected, a measuring button starts
        // nothing and asks for a connection with a toast.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(500);
        User.tap(hub, "btn_single_axis");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Please connect first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redemptionFromTheHubTakesTheDigi1300Path() throws Exception {
        MainDigi1300Activity hub = hub(scanScreen(false), new StandInDigi1300("DWL1300-0200", "00:11:22:33:13:02"));
        String uid = FirebaseAuth.getInstance().getUid();
        // The code is "D1300" plus the uid's first eight characters in upper case. It is marked
        // issued under Digi1300PromoCode so the redemption below has a code to accept.
        String code = "D1300" + uid.substring(0, 8).toUpperCase();
        FirebaseDatabase.getInstance().getReference().child("Digi1300PromoCode").child(code).child("issued").setValue(true);

        // Not redeemed: the "connected" popup and every measuring button ask to redeem.
        User.confirm(ShadowDialog.getLatestDialog());
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Feature blocked", shadowOf(blocked).getTitle().toString());
        blocked.dismiss();
        // Each of the five measuring buttons starts nothing and shows a blocking alert, dismissed
        // before the next tap so each check sees a new one.
        for (String button : new String[]{"btn_single_axis", "btn_bubble", "btn_calibration", "btn_multiple_device", "btn_camera_angle"}) {
            User.tap(hub, button);
            assertNull(shadowOf(hub).getNextStartedActivity());
            blocked = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(blocked.isShowing());
            blocked.dismiss();
        }
        User.tap(hub, "btn_bubble");
        // The blocking alert's neutral button is the one that leads to RedemptionActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.frames(50);
        assertEquals(RedemptionActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        User.tap(hub, "btn_redeem");
        Activity redemption = Phone.follow(hub);
        assertTrue(redemption instanceof RedemptionActivity);
        User.type(redemption, R.id.editText_redemption_code, code);
        User.type(redemption, R.id.editText_company_name, "Workshop");
        User.tap(redemption, "btn_redeem");
        Phone.frames(500);
        // Confirming the success dialog finishes the redemption screen. The database then holds
        // the code, the connected level's name as serial number, and the uid on the promo code.
        // MyPref marks the 1300 redemption and not the mini one.
        User.confirm(ShadowDialog.getLatestDialog());
        assertTrue(redemption.isFinishing());
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        assertEquals(code, db.readNow("userData/" + uid + "/redeemedDevices/Digi1300/redemptionCode"));
        assertEquals("DWL1300-0200", db.readNow("userData/" + uid + "/redeemedDevices/Digi1300/deviceSerialNumber"));
        assertEquals(uid, db.readNow("redeemedPromoCode/Digi1300/" + code + "/userID"));
        SharedPreferences pref = hub.getSharedPreferences("MyPref", 0);
        assertTrue(pref.getBoolean("1300RedeemedStatus", false));
        assertFalse(pref.getBoolean("miniRedeemedStatus", false));

        User.tap(hub, "btn_single_axis");
        assertEquals(AngleAxisDigi1300Activity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // Once redeemed, btn_redeem opens the unlink screen with the code on it.
        User.tap(hub, "btn_redeem");
        Activity unlink = Phone.follow(hub);
        assertTrue(unlink instanceof RedemptionUnlinkActivity);
        assertEquals(code, ((TextView) unlink.findViewById(R.id.redemption_code)).getText().toString());
        User.tap(unlink, "btn_unlink");
        Phone.frames(500);
        // cancel_button confirms the unlink. It removes the user's Digi1300 entry, sets
        // currentActive to the string "true" on the promo code and clears the preference, so the
        // measuring buttons are blocked again.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(500);
        assertNull(db.readNow("userData/" + uid + "/redeemedDevices/Digi1300"));
        assertEquals("true", db.readNow("redeemedPromoCode/Digi1300/" + code + "/currentActive"));
        assertFalse(pref.getBoolean("1300RedeemedStatus", false));
        User.tap(hub, "btn_single_axis");
        assertNull(shadowOf(hub).getNextStartedActivity());
    }
}
