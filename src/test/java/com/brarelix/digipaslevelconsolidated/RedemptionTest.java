/*
 * Tests redeeming, transferring and unlinking promotion codes for the Smart Cube and DWL1300
 * levels against the Firebase database, the preferences and the dialogs the app uses. Each test
 * signs up a new user, puts both levels in range and opens the Smart Cube screen through hub, then
 * reaches the redemption screens from its buttons. issue and claimed write the server-side records
 * a case needs, and read checks the records afterward. Dialogs are found through Robolectric's
 * shadows: sweet takes the latest one, and shown looks one up by title. The scan field ties hub,
 * openCube and tapRow together, and phone clears the code a QR scan leaves in a static field.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInCamera;
import com.brarelix.digipaslevelconsolidated.host.StandInDigi1300;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Native graphics lets the drawn QR card keep real pixels. The StandInCamera shadow supplies the
 * image the scanner's camera gets, set through StandInCamera.sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInCamera.class)
public class RedemptionTest {
    private static final String CUBE = "Digi-Cube R1";
    /**
     * users makes each sign-up address unique, and codes numbers issued codes so no two cases
     * share one.
     */
    private static int users, codes;
    /**
     * Scan screen of the current test, kept so tapRow and openCube can return to its device list.
     */
    private Activity scan;

    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
        // The scanned code lives in a static field that would otherwise carry into the next test's
        // redemption screen.
        RedemptionActivity.scan_redemption_code = null;
    }

    /** Signs up as a new user, scans for the Smart Cube in range and taps its row: the Smart Cube's screen. */
    private MainMiniCubeActivity hub() throws Exception {
        scan = User.signsUp("redeemer." + (++users) + "@example.com", "secret123");
        // Both levels are in range so the list has two rows; redemptionRules later taps the
        // DWL1300 row to switch the code family.
        new StandInSmartCube(CUBE, "00:C0:BE:00:00:06").putInRange();
        new StandInDigi1300("DWL1300 R1", "00:13:00:00:00:06").putInRange();
        User.tap(scan, "btn_scan");
        // Gives the scan time to list both levels before a row is tapped.
        Phone.frames(1000);
        return openCube();
    }

    private MainMiniCubeActivity openCube() throws Exception {
        tapRow(CUBE);
        MainMiniCubeActivity hub = (MainMiniCubeActivity) Phone.follow(scan);
        Phone.frames(500);
        return hub;
    }

    private void tapRow(String name) {
        ListView list = scan.findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose device name matches, passing the position as the id; a name
            // absent from the list clicks nothing.
            if (name.equals(((BluetoothDevice) list.getItemAtPosition(i)).getName())) list.performItemClick(null, i, i);
        }
    }

    /** A code the server has issued under PromoCode (Smart Cube) or Digi1300PromoCode. */
    private static String issue(String list) {
        // Example: the first call gives RDM followed by thirteen zero-padded digits,
        // RDM0000000000001, sixteen characters in all.
        String code = String.format("RDM%013d", ++codes);
        // Writing true under the list name marks the code as issued; a code missing from the level
        // family's list is rejected as invalid.
        db().child(list).child(code).setValue(true);
        return code;
    }

    /** The server's record of a code claimed before. */
    private static String claimed(String family, String currentActive, String userID, int noOfUnlink) {
        // Only "Minicube" maps to PromoCode; any other family name, here Digi1300, maps to
        // Digi1300PromoCode.
        String code = issue(family.equals("Minicube") ? "PromoCode" : "Digi1300PromoCode");
        Map<String, Object> node = new HashMap<>();
        // currentActive and userID are strings as the app stores them. "true" with userID "nil" is
        // a freed code, and "false" with an account id is a held one; noOfUnlink is the transfers
        // left.
        node.put("currentActive", currentActive);
        node.put("userID", userID);
        node.put("noOfUnlink", noOfUnlink);
        // dateRedeemed is in seconds, like the value checked in typedCodeRedeemsTheSmartCube.
        node.put("dateRedeemed", 1.6e9);
        db().child("redeemedPromoCode").child(family).child(code).setValue(node);
        return code;
    }

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    private static Object read(String path) {
        return FirebaseDatabase.getInstance().readNow(path);
    }

    private static String uid() {
        // The signed-in user's id, which the app writes as userID and as the key under userData.
        return FirebaseAuth.getInstance().getUid();
    }

    private static SharedPreferences pref() {
        // Mode 0 is MODE_PRIVATE; MyPref holds the redeemed flags and codes the tests check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
    }

    private static void redeem(Activity screen, String code, String company) {
        User.type(screen, R.id.editText_redemption_code, code);
        User.type(screen, R.id.editText_company_name, company);
        User.tap(screen, "btn_redeem");
        Phone.frames(200);
    }

    private static SweetAlertDialog sweet() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    private static String content(Dialog d) {
        return ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    /** The last SweetAlert dialog showing with this title. */
    private static SweetAlertDialog shown(String title) {
        SweetAlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The loop keeps going so the last matching dialog wins. It returns null when none is
            // showing, which purchaseAnswersUnpaidAndUnlocksNothing relies on.
            if (d instanceof SweetAlertDialog && d.isShowing() && title(d).equals(title)) found = (SweetAlertDialog) d;
        }
        return found;
    }

    /** Presses a dialog button: the dialog hands the click on through the main thread. */
    private static void press(Button button) {
        button.performClick();
        Phone.frames(100);
    }

    /** Confirms the Smart Cube's "Connected" popup: a user who has not redeemed gets the redeem-or-purchase dialog. */
    private static AlertDialog redeemOrPurchase(Activity hub) {
        User.confirm(shown(hub.getString(R.string.connected)));
        // Once the popup closes, the latest AlertDialog must be the feature-blocked one offering
        // redeem or purchase.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(hub.getString(R.string.feature_blocked), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void typedCodeRedeemsTheSmartCube() throws Exception {
        MainMiniCubeActivity hub = hub();
        User.tap(hub, "btn_redeem");
        Activity screen = Phone.follow(hub);
        assertTrue(screen instanceof RedemptionActivity);

        String code = issue("PromoCode");
        EditText field = screen.findViewById(R.id.editText_redemption_code);
        // Typing one character at a time lets the field's formatting run on each keystroke, as a
        // user's typing would.
        for (char c : code.toLowerCase().toCharArray()) field.append(String.valueOf(c));
        // Expected format: lower case with a dash after every four characters except at the end,
        // so rdm0000000000001 shows as rdm0-0000-0000-0001.
        assertEquals(code.toLowerCase().replaceAll("(.{4})(?=.)", "$1-"), field.getText().toString());
        // Without a company name the redeem is refused with a toast.
        User.tap(screen, "btn_redeem");
        Phone.frames(200);
        assertEquals("Please input fields.", ShadowToast.getTextOfLatestToast());

        User.type(screen, R.id.editText_company_name, "Acme Surveying");
        User.tap(screen, "btn_redeem");
        Phone.frames(200);
        assertEquals(screen.getString(R.string.redeem_suc), title(sweet()));
        // A successful claim writes the company and the device under userData, and a code record
        // that starts with three transfers left.
        assertEquals("Acme Surveying", read("userData/" + uid() + "/company"));
        assertEquals(code, read("userData/" + uid() + "/redeemedDevices/Minicube/redemptionCode"));
        assertEquals(CUBE, read("userData/" + uid() + "/redeemedDevices/Minicube/deviceSerialNumber"));
        String node = "redeemedPromoCode/Minicube/" + code;
        assertEquals("false", read(node + "/currentActive"));
        assertEquals(uid(), read(node + "/userID"));
        assertEquals(3L, read(node + "/noOfUnlink"));
        // dateRedeemed is seconds since the epoch, within a minute of now.
        assertEquals(System.currentTimeMillis() / 1000.0, ((Number) read(node + "/dateRedeemed")).doubleValue(), 60);
        assertTrue(pref().getBoolean("miniRedeemedStatus", false));
        assertEquals(code, pref().getString("redemption_code", ""));
        User.confirm(sweet());
        // Confirming the success dialog closes the redemption screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedQrCodeFillsTheCodeField() throws Exception {
        MainMiniCubeActivity hub = hub();
        // The neutral button of the feature-blocked dialog opens the redemption screen.
        press(redeemOrPurchase(hub).getButton(DialogInterface.BUTTON_NEUTRAL));
        Activity screen = Phone.follow(hub);
        assertTrue(screen instanceof RedemptionActivity);

        String code = issue("PromoCode");
        // The QR matrix is copied pixel by pixel onto a white card with black modules, the image
        // the camera will deliver.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap card = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) card.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
        StandInCamera.sees(card);
        // The user has not allowed the camera yet: the scanner asks, and holds no camera while it waits.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        User.tap(screen, "btn_scan_qr_code");
        Activity scanner = Phone.follow(screen);
        assertTrue(scanner instanceof QrCodeScannerActivity);
        // The scanner must have asked for the camera permission.
        assertTrue(Arrays.asList(shadowOf(scanner).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        // The fake surface holder never creates a surface on its own, so each callback is told the
        // surface exists, as a real preview would.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(preview.getHolder());
        Phone.frames(300);
        // Still open: without permission it has not read the card.
        assertFalse(scanner.isFinishing());

        // Allowed: the screen resumes as the permission dialog closes, and reads the code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scanner);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scanner);
        Phone.frames(300);
        assertTrue(scanner.isFinishing());
        // The code read is left in RedemptionActivity's static field.
        assertEquals(code, RedemptionActivity.scan_redemption_code);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Resuming the redemption screen is when it copies the static code into its field.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        assertEquals(code, ((EditText) screen.findViewById(R.id.editText_redemption_code)).getText().toString());
        User.type(screen, R.id.editText_company_name, "Acme Surveying");
        User.tap(screen, "btn_redeem");
        Phone.frames(200);
        assertEquals(screen.getString(R.string.redeem_suc), title(sweet()));
        assertEquals(uid(), read("redeemedPromoCode/Minicube/" + code + "/userID"));
    }

    @Test
    public void noCardPolicyTermsAndClose() throws Exception {
        MainMiniCubeActivity hub = hub();
        User.tap(hub, "btn_redeem");
        Activity screen = Phone.follow(hub);

        User.tap(screen, "btn_noCard");
        // The no-card info uses the support-library AlertDialog, not a SweetAlert dialog.
        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_redemption_card),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // Its neutral button starts a chooser wrapping an ACTION_SEND mail to the company's
        // address, and closes the dialog.
        press(info.getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(info.isShowing());

        User.tap(screen, "btn_policy");
        // Policy and terms each start a view of the matching company page.
        assertEquals("http://www.company.example/privacy-policy.php", shadowOf(screen).getNextStartedActivity().getDataString());
        User.tap(screen, "btn_terms");
        assertEquals("http://www.company.example/terms-and-conditions.php", shadowOf(screen).getNextStartedActivity().getDataString());
        User.tap(screen, "btn_close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unlinkFreesTheCodeForTheNextClaim() throws Exception {
        MainMiniCubeActivity hub = hub();
        String code = issue("PromoCode");
        User.tap(hub, "btn_redeem");
        redeem(Phone.follow(hub), code, "Acme Surveying");
        User.confirm(sweet());

        User.tap(hub, "btn_redeem");
        // With a code redeemed, btn_redeem opens the unlink screen instead, which shows that code.
        Activity unlink = Phone.follow(hub);
        assertTrue(unlink instanceof RedemptionUnlinkActivity);
        assertEquals(code, ((TextView) unlink.findViewById(R.id.redemption_code)).getText().toString());
        User.tap(unlink, "btn_unlink");
        Phone.frames(200);
        assertEquals(unlink.getString(R.string.reminder), title(sweet()));
        // The dialog's cancel button is the one that goes on with the unlink.
        sweet().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(500);
        String node = "redeemedPromoCode/Minicube/" + code;
        // Unlinking frees the code: currentActive becomes "true" and userID "nil", the user's
        // redeemedDevices node is removed and the local flag is cleared.
        assertEquals("true", read(node + "/currentActive"));
        assertEquals("nil", read(node + "/userID"));
        assertNull(read("userData/" + uid() + "/redeemedDevices"));
        assertFalse(pref().getBoolean("miniRedeemedStatus", true));
        assertTrue(unlink.isFinishing());

        // Freed, the code can be claimed again, with one transfer fewer.
        User.tap(hub, "btn_redeem");
        Activity again = Phone.follow(hub);
        assertTrue(again instanceof RedemptionActivity);
        redeem(again, code, "Acme Surveying");
        assertEquals(again.getString(R.string.redeem_suc), title(sweet()));
        assertEquals("false", read(node + "/currentActive"));
        assertEquals(uid(), read(node + "/userID"));
        // noOfUnlink goes from 3 to 2 on this second claim.
        assertEquals(2L, read(node + "/noOfUnlink"));
        assertTrue(pref().getBoolean("miniRedeemedStatus", false));
    }

    @Test
    public void unlinkBeforeAnyLevelIsChosenCloses() throws Exception {
        scan = User.signsUp("redeemer." + (++users) + "@example.com", "secret123");
        // Started straight after sign-up with no level tapped, so the screen has no family to
        // unlink.
        scan.startActivity(new Intent(scan, RedemptionUnlinkActivity.class));
        Activity unlink = Phone.follow(scan);
        assertTrue(unlink.isFinishing());
        // It closes without sending the user anywhere.
        assertNull(shadowOf(unlink).getNextStartedActivity());
    }

    @Test
    public void purchasedScreenCloses() throws Exception {
        MainMiniCubeActivity hub = hub();
        // btn_redeem opens it for a user who bought the full features; nothing can be bought here.
        hub.startActivityForResult(new Intent(hub, RedemptionPurchasedActivity.class), 2);
        Activity purchased = Phone.follow(hub);
        ArrayList<View> texts = new ArrayList<>();
        purchased.getWindow().getDecorView().findViewsWithText(texts, purchased.getString(R.string.purchase_success), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(texts.get(0).isShown());
        User.tap(purchased, "btn_close");
        assertTrue(purchased.isFinishing());
    }

    @Test
    public void startUpRecheckRevokesACodeClaimedElsewhere() throws Exception {
        MainMiniCubeActivity hub = hub();
        String code = issue("PromoCode");
        User.tap(hub, "btn_redeem");
        redeem(Phone.follow(hub), code, "Acme Surveying");
        User.confirm(sweet());
        // Another account takes the code over on its own phone.
        db().child("redeemedPromoCode").child("Minicube").child(code).child("userID").setValue("another-account");

        // Leaving and reopening the Smart Cube screen runs its start-up check against the server
        // record.
        hub.onBackPressed();
        Phone.frames(300);
        MainMiniCubeActivity next = openCube();
        SweetAlertDialog caution = shown("CAUTION");
        assertEquals("Someone has claimed your redemption code", content(caution));
        // The check drops the local claim: the userData record is removed, the redeemed flag is
        // cleared and codeTransferred is set.
        assertNull(read("userData/" + uid() + "/redeemedDevices"));
        assertFalse(pref().getBoolean("miniRedeemedStatus", true));
        assertTrue(pref().getBoolean("codeTransferred", false));
        User.confirm(caution);
        // With the claim gone, the feature-blocked dialog comes back.
        assertEquals(next.getString(R.string.feature_blocked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void purchaseAnswersUnpaidAndUnlocksNothing() throws Exception {
        MainMiniCubeActivity hub = hub();
        press(redeemOrPurchase(hub).getButton(DialogInterface.BUTTON_POSITIVE));
        // Long enough for the purchase answer to arrive. It reports unpaid, so no status flag is
        // set and no success dialog shows.
        Phone.frames(3000);
        assertFalse(pref().getBoolean("miniPurchaseStatus", false));
        assertFalse(pref().getBoolean("miniRedeemedStatus", false));
        assertNull(read("userData/" + uid() + "/redeemedDevices"));
        assertNull(shown(hub.getString(R.string.purchase_success)));
        User.tap(hub, "btn_redeem");
        // The user still goes to the redemption screen, not the purchased one.
        assertTrue(Phone.follow(hub) instanceof RedemptionActivity);
    }

    @Test
    public void redemptionRules() throws Exception {
        MainMiniCubeActivity hub = hub();
        User.tap(hub, "btn_redeem");
        Activity screen = Phone.follow(hub);
        String me = uid();

        // A code never issued under PromoCode is invalid.
        redeem(screen, "NOTISSUED0000001", "Acme");
        assertEquals(screen.getString(R.string.redemption_code_is_invalid_details), content(sweet()));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the redeem stops at the no-internet dialog; the network is put
        // back for the cases after.
        shadowOf(cm).setActiveNetworkInfo(null);
        redeem(screen, issue("PromoCode"), "Acme");
        assertEquals(screen.getString(R.string.no_internet), title(sweet()));
        shadowOf(cm).setActiveNetworkInfo(network);

        // A freed code is claimed again with one transfer fewer; at none left it is refused.
        String freed = claimed("Minicube", "true", "nil", 1);
        // Freed with one transfer left: the claim succeeds and the count goes from 1 to 0.
        redeem(screen, freed, "Acme");
        assertEquals(me, read("redeemedPromoCode/Minicube/" + freed + "/userID"));
        assertEquals(0L, read("redeemedPromoCode/Minicube/" + freed + "/noOfUnlink"));
        // Freed with none left: the claim is refused and the record still shows userID "nil".
        String spent = claimed("Minicube", "true", "nil", 0);
        redeem(screen, spent, "Acme");
        assertEquals(screen.getString(R.string.redemption_code_has_been_used_more_than_three_times), content(sweet()));
        assertEquals("nil", read("redeemedPromoCode/Minicube/" + spent + "/userID"));

        // A Smart Cube code held by another account can be transferred while transfers are left.
        String held = claimed("Minicube", "false", "another-account", 2);
        // Held elsewhere with 2 left, the app offers a transfer naming the chances left.
        // Confirming moves the code to this user, counts 2 down to 1 and logs the user's id and
        // stored email under redeemptionUsageHistory.
        redeem(screen, held, "Acme");
        assertTrue(content(sweet()).contains("You have 2 chances to transfer"));
        User.confirm(sweet());
        assertEquals(me, read("redeemedPromoCode/Minicube/" + held + "/userID"));
        assertEquals(1L, read("redeemedPromoCode/Minicube/" + held + "/noOfUnlink"));
        assertEquals(me, read("redeemptionUsageHistory/Minicube/" + held + "/" + me + "/userID"));
        assertEquals(pref().getString("email", ""), read("redeemptionUsageHistory/Minicube/" + held + "/" + me + "/email"));
        assertEquals(held, read("userData/" + me + "/redeemedDevices/Minicube/redemptionCode"));
        // Held elsewhere with none left is refused like a spent freed code.
        String heldSpent = claimed("Minicube", "false", "another-account", 0);
        redeem(screen, heldSpent, "Acme");
        assertEquals(screen.getString(R.string.redemption_code_has_been_used_more_than_three_times), content(sweet()));

        // The family is the one of the level tapped last: a DWL1300 makes codes Digi1300 codes.
        String cubeCode = issue("PromoCode");
        // Tapping the DWL1300 row starts MainDigi1300Activity; instead of following it, the test
        // opens RedemptionActivity straight from the scan screen.
        tapRow("DWL1300 R1");
        assertEquals(MainDigi1300Activity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        scan.startActivity(new Intent(scan, RedemptionActivity.class));
        Activity digi = Phone.follow(scan);
        // A PromoCode issued for the Smart Cube is invalid for the Digi1300 family.
        redeem(digi, cubeCode, "Acme");
        assertEquals(digi.getString(R.string.redemption_code_is_invalid_details), content(sweet()));
        String digiCode = issue("Digi1300PromoCode");
        redeem(digi, digiCode, "Acme");
        assertEquals(digi.getString(R.string.redeem_suc), title(sweet()));
        // A Digi1300 claim fills the Digi1300 branches and its own preference keys, starting with
        // three transfers.
        assertEquals("false", read("redeemedPromoCode/Digi1300/" + digiCode + "/currentActive"));
        assertEquals(me, read("redeemedPromoCode/Digi1300/" + digiCode + "/userID"));
        assertEquals(3L, read("redeemedPromoCode/Digi1300/" + digiCode + "/noOfUnlink"));
        assertEquals(digiCode, read("userData/" + me + "/redeemedDevices/Digi1300/redemptionCode"));
        assertTrue(pref().getBoolean("1300RedeemedStatus", false));
        assertEquals(digiCode, pref().getString("1300redemption_code", ""));
        String digiHeld = claimed("Digi1300", "false", "another-account", 3);
        // A Digi1300 code held by another account is reported used and stays with that account,
        // even with three transfers left.
        redeem(digi, digiHeld, "Acme");
        assertEquals(digi.getString(R.string.redemption_code_is_used), content(sweet()));
        assertEquals("another-account", read("redeemedPromoCode/Digi1300/" + digiHeld + "/userID"));

        scan.startActivity(new Intent(scan, RedemptionUnlinkActivity.class));
        Activity unlink = Phone.follow(scan);
        // The unlink screen shows the Digi1300 code, the family of the level tapped last.
        assertEquals(digiCode, ((TextView) unlink.findViewById(R.id.redemption_code)).getText().toString());
        User.tap(unlink, "btn_unlink");
        Phone.frames(200);
        sweet().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Phone.frames(500);
        assertEquals("true", read("redeemedPromoCode/Digi1300/" + digiCode + "/currentActive"));
        assertEquals("nil", read("redeemedPromoCode/Digi1300/" + digiCode + "/userID"));
        assertNull(read("userData/" + me + "/redeemedDevices/Digi1300"));
        assertFalse(pref().getBoolean("1300RedeemedStatus", true));
        // Unlinking the Digi1300 code leaves this user's Smart Cube claim from earlier in the test
        // in place.
        assertEquals(held, read("userData/" + me + "/redeemedDevices/Minicube/redemptionCode"));
    }
}
