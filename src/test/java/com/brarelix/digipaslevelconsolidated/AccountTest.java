/*
 * Robolectric tests of the account flow, run from the launcher screen. The tests sign up, log in
 * and out, reset passwords and open account information. After each step they check what the app
 * shows or stores: the latest toast, dialog titles, the next started screen, the userData record
 * in the Firebase database and the MyPref shared preferences. Each test makes its own account with
 * a fresh address from newEmail, so records from earlier tests in the same run never collide.
 * Phone and User drive the screens, and the small private helpers read results back.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Issue 3: the account screens, from the app's start, on the replacement sign-in service and database. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Static, so it keeps counting across test methods even though JUnit makes a new instance for
     * each test. The first address uses number 1, the next number 2, and so on.
     */
    private static int accounts;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // A fresh process starts with the drawer flag down (it is static and outlives the screens of other tests).
        ScanActivity.navigation_drawer = false;
    }

    private static String newEmail() {
        return "account" + (++accounts) + "@example.com";
    }

    /**
     * Taps btn_start on the first screen; Phone.follow returns the screen that tap started.
     */
    private static Activity loginScreen() throws Exception {
        Activity first = Phone.launch();
        User.tap(first, "btn_start");
        return Phone.follow(first);
    }

    /**
     * The cast is unchecked: the test takes the record under userData/<uid> to be a map of field
     * names to values.
     */
    private static Map<String, Object> userData(String uid) {
        return (Map<String, Object>) FirebaseDatabase.getInstance().readNow("userData/" + uid);
    }

    /**
     * Goes through Number, so the check holds whatever numeric type the database hands back.
     */
    private static long currentLogin(String uid) {
        return ((Number) userData(uid).get("currentLogin")).longValue();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the SweetAlert title view, so it works only on SweetAlertDialog dialogs.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    /** Opens the scan screen's drawer and picks an item of it. */
    private static void drawerItem(Activity scan, int item) {
        User.tap(scan, "btn_menu");
        ((NavigationView) scan.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Sets the active network that the screens see: up is a connected Wi-Fi network, down a
     * disconnected one.
     */
    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void launcherLeadsToLoginThenSignUpAndForgotPassword() throws Exception {
        Activity login = loginScreen();
        assertTrue(login instanceof LoginActivity);
        User.tap(login, "btn_signup");
        assertTrue(Phone.follow(login) instanceof RegisterActivity);
        User.tap(login, "btn_forgetpassword");
        assertTrue(Phone.follow(login) instanceof FogotPasswordActivity);
    }

    @Test
    public void registerCreatesTheAccountRecordAndOpensScan() throws Exception {
        String email = newEmail();
        Activity scan = User.signsUp(email, "secret1");
        assertEquals(str(R.string.caution), title(ShadowDialog.getLatestDialog()));
        assertEquals(str(R.string.sign_up_success), toast());
        assertTrue(scan instanceof ScanActivity);
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> record = userData(uid);
        assertEquals(email, record.get("email"));
        assertEquals(uid, record.get("userId"));
        // dateRegistered is in seconds and must be within 5 of now; if now is 1000.0 s, anything
        // from 995 to 1005 passes.
        assertEquals(System.currentTimeMillis() / 1000.0, ((Number) record.get("dateRegistered")).doubleValue(), 5);
        assertEquals("nil", record.get("company"));
        assertEquals("Android", record.get("lastLoggedInPlatform"));
        // The sign-up itself uses the account's one allowed login, so currentLogin and maxLogin
        // are both 1.
        assertEquals(1L, record.get("currentLogin"));
        assertEquals(1L, record.get("maxLogin"));
        assertEquals(0L, record.get("currentResetAccount"));
    }

    @Test
    public void registerRefusesEmptyFieldsBadEmailDifferentPasswordsAndATakenEmail() throws Exception {
        String taken = newEmail();
        User.signsUp(taken, "secret1");
        Activity login = loginScreen();
        User.tap(login, "btn_signup");
        Activity register = Phone.follow(login);
        // inputs[i] pairs with answers[i]: an empty email, a malformed email, two passwords that
        // differ, and an address already taken.
        String[][] inputs = {{"", "secret1", "secret1"}, {"someone@example", "secret1", "secret1"},
                {newEmail(), "secret1", "secret2"}, {taken, "secret1", "secret1"}};
        String[] answers = {str(R.string.input_fields), str(R.string.input_email), str(R.string.password_match),
                "An account with this email address exists already."};
        // Read once and checked again after every refused attempt, so a later refusal cannot
        // overwrite what the earlier sign-up stored.
        SharedPreferences pref = register.getSharedPreferences("MyPref", 0);
        for (int i = 0; i < inputs.length; i++) {
            User.type(register, R.id.register_email, inputs[i][0]);
            User.type(register, R.id.register_password, inputs[i][1]);
            User.type(register, R.id.register_cpassword, inputs[i][2]);
            User.tap(register, "btn_register");
            Phone.frames(200);
            assertEquals(answers[i], toast());
            assertNull(shadowOf(register).getNextStartedActivity());
            // A refused sign-up keeps what the last account saved, and no password is ever kept.
            assertEquals(taken, pref.getString("email", ""));
            assertFalse(pref.contains("password"));
        }
    }

    @Test
    public void registerLinksOpenPolicyAndTerms() throws Exception {
        Activity login = loginScreen();
        User.tap(login, "btn_signup");
        Activity register = Phone.follow(login);
        User.tap(register, "btn_policy");
        Intent policy = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.levelvendor.example/privacy-policy.php", policy.getDataString());
        User.tap(register, "btn_terms");
        Intent terms = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.levelvendor.example/terms-and-conditions.php", terms.getDataString());
    }

    @Test
    public void forgotPasswordRecordsTheResetRequest() throws Exception {
        String email = newEmail();
        User.signsUp(email, "secret1");
        Activity login = loginScreen();
        User.tap(login, "btn_forgetpassword");
        Activity forgot = Phone.follow(login);
        User.tap(forgot, "btn_reset");
        assertEquals(str(R.string.input_fields), toast());
        User.type(forgot, R.id.forgot_email, "nobody@example.com");
        User.tap(forgot, "btn_reset");
        assertEquals("No account is registered with this email address.", toast());
        assertFalse(forgot.isFinishing());
        User.type(forgot, R.id.forgot_email, email);
        User.tap(forgot, "btn_reset");
        assertEquals(str(R.string.reset_email_sent), toast());
        assertTrue(forgot.isFinishing());
        boolean recorded = false;
        // Looks through every reset request because their keys are not known in advance; the OR
        // keeps recorded true once any entry matches.
        for (Object request : ((Map<String, Object>) FirebaseDatabase.getInstance().readNow("authPasswordResets")).values()) {
            recorded |= email.equals(((Map<String, Object>) request).get("email"));
        }
        assertTrue(recorded);
    }

    @Test
    public void logoutThenLoginCountsTheLoginAndBackSignsOut() throws Exception {
        String email = newEmail();
        Activity scan = User.signsUp(email, "secret1");
        String uid = FirebaseAuth.getInstance().getUid();

        drawerItem(scan, R.id.logout);
        assertEquals("Logging Out ...", title(ShadowDialog.getLatestDialog()));
        Phone.frames(200);
        // Logging out brings the login count from 1 down to 0.
        assertEquals(0, currentLogin(uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(scan.isFinishing());
        Activity first = Phone.follow(scan);
        assertTrue(first instanceof FirstPageActivity);

        User.tap(first, "btn_start");
        Activity login = Phone.follow(first);
        // The login screen fills in the last email but never the password.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        User.type(login, R.id.login_password, "secret1");
        User.tap(login, "btn_login");
        Phone.frames(200);
        assertEquals(str(R.string.login_success), toast());
        assertTrue(Phone.follow(login) instanceof ScanActivity);
        assertEquals(1, currentLogin(uid));
        assertEquals("Android", userData(uid).get("lastLoggedInPlatform"));
        SharedPreferences pref = login.getSharedPreferences("MyPref", 0);
        assertEquals(1, pref.getInt("max_login", 0));
        assertEquals(1, pref.getInt("current_login", 0));
        assertEquals("nil", pref.getString("company", ""));
        assertFalse(pref.contains("password"));
        for (String status : new String[]{"miniRedeemedStatus", "miniPurchaseStatus", "1300RedeemedStatus", "1300PurchaseStatus"}) {
            assertTrue(pref.contains(status));
            // getBoolean is given a default of true, so false here proves each flag was stored as
            // false, not left out.
            assertFalse(pref.getBoolean(status, true));
        }

        // Back on the login screen also signs the user out.
        login.onBackPressed();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        String email = newEmail();
        User.signsUp(email, "secret1");
        Activity login = loginScreen();
        User.type(login, R.id.login_email, "");
        User.tap(login, "btn_login");
        assertEquals(str(R.string.input_fields), toast());
        User.type(login, R.id.login_email, email);
        User.type(login, R.id.login_password, "wrong");
        User.tap(login, "btn_login");
        Phone.frames(200);
        assertEquals("The password is wrong.", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void usedUpLoginOffersAResetThreeTimesOnly() throws Exception {
        User.signsUp(newEmail(), "secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        Activity login = loginScreen();
        User.type(login, R.id.login_password, "secret1");
        // Four rounds: the first three resets are granted, and the fourth must be refused.
        for (int reset = 1; reset <= 4; reset++) {
            User.tap(login, "btn_login");
            Phone.frames(200);
            Dialog loggedIn = ShadowDialog.getLatestDialog();
            assertEquals(str(R.string.logged_in), title(loggedIn));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertNull(shadowOf(login).getNextStartedActivity());
            User.confirm(loggedIn);
            Dialog sure = ShadowDialog.getLatestDialog();
            assertEquals(str(R.string.sure), title(sure));
            User.confirm(sure);
            if (reset <= 3) {
                assertEquals(str(R.string.login_success), toast());
                assertTrue(Phone.follow(login) instanceof ScanActivity);
                assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
                // The reset counter follows the round; after the second round it reads 2.
                assertEquals((long) reset, userData(uid).get("currentResetAccount"));
            } else {
                assertEquals(str(R.string.reset_too_many_times), title(ShadowDialog.getLatestDialog()));
                assertNull(shadowOf(login).getNextStartedActivity());
                assertNull(FirebaseAuth.getInstance().getCurrentUser());
                // The refused fourth reset leaves the counter at 3 and nobody signed in.
                assertEquals(3L, userData(uid).get("currentResetAccount"));
            }
            // The login count stays 1 after every round, whether the reset was granted or refused.
            assertEquals(1, currentLogin(uid));
        }
    }

    @Test
    public void accountInformationShowsTheAccountAndRefreshesItsCountsOnline() throws Exception {
        String email = newEmail();
        Activity scan = User.signsUp(email, "secret1");
        SharedPreferences pref = scan.getSharedPreferences("MyPref", 0);

        // Offline, account information hides the login count rows and stores no counts.
        network(false);
        drawerItem(scan, R.id.info);
        Activity info = Phone.follow(scan);
        assertEquals(email, ((TextView) info.findViewById(R.id.email)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.logon_liner).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.total_liner).getVisibility());
        assertEquals(str(R.string.not_redeem), ((TextView) info.findViewById(R.id.smartCubeRedeemStatus)).getText().toString());
        assertEquals(str(R.string.not_redeem), ((TextView) info.findViewById(R.id.brarelixRedeemStatus)).getText().toString());
        assertFalse(pref.contains("current_login"));
        User.tap(info, "btn_close");
        assertTrue(info.isFinishing());

        // Back online, opening the screen again fetches the counts into the preferences.
        network(true);
        drawerItem(scan, R.id.info);
        Phone.follow(scan);
        assertEquals(1, pref.getInt("current_login", 0));
        assertEquals(1, pref.getInt("max_login", 0));
    }

    @Test
    public void logoutOfflineWarnsAndOnlineNeverCountsBelowZero() throws Exception {
        Activity scan = User.signsUp(newEmail(), "secret1");
        String uid = FirebaseAuth.getInstance().getUid();

        network(false);
        drawerItem(scan, R.id.logout);
        Phone.frames(200);
        // Offline logout only warns: the user stays signed in, the count stays 1 and no screen
        // opens.
        assertEquals(str(R.string.no_internet), title(ShadowDialog.getLatestDialog()));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(1, currentLogin(uid));
        assertNull(shadowOf(scan).getNextStartedActivity());

        // The account's other phone logs out meanwhile: the server count is already 0.
        FirebaseDatabase.getInstance().getReference("userData").child(uid).child("currentLogin").setValue(0);
        network(true);
        drawerItem(scan, R.id.logout);
        Phone.frames(200);
        // Logging out with the server count already at 0 leaves it at 0, not -1.
        assertEquals(0, currentLogin(uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Phone.follow(scan) instanceof FirstPageActivity);
    }

    @Test
    public void logoutFromTheSmartCubeDrawerToo() throws Exception {
        Activity scan = User.signsUp(newEmail(), "secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        // A smart cube is put in range, so the scan list gets one entry.
        new StandInSmartCube("Digi-ABCDEFGH", "00:11:22:33:44:01").putInRange();
        User.tap(scan, "btn_scan");
        Phone.frames(250);
        ListView list = scan.findViewById(R.id.list_view);
        // Tapping the first entry opens the cube's own screen, whose drawer also offers logout.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity cube = Phone.follow(scan);
        ((NavigationView) cube.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        Phone.frames(200);
        // Logging out there updates the count and sign-in just as it does from the scan drawer.
        assertEquals(0, currentLogin(uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Phone.follow(cube) instanceof FirstPageActivity);
    }
}
