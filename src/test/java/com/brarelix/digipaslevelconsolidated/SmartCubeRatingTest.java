/*
 * Exercises the app rater from two directions: three deliberate Smart Cube disconnects from the
 * hub, and direct calls to AppRaterClass.app_launched. Each launch raises a counter kept in the
 * "app_rater" preferences. The third launch shows a dialog holding a rating bar. Not now, Cancel
 * and a finished rating each leave the counter differently. A rating that passes the dialog's
 * checks is written under appRatingAndReviews/appVersionCode plus the version code, and the tests
 * read that record back from the database.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brarelix.digipaslevelconsolidated.host.Phone;
import com.brarelix.digipaslevelconsolidated.host.StandInSmartCube;
import com.brarelix.digipaslevelconsolidated.host.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The rating prompt that a user's disconnect from the Smart Cube runs. */
@RunWith(RobolectricTestRunner.class)
public class SmartCubeRatingTest {
    @Before
    public void phone() throws Exception {
        Phone.allowEverything();
    }

    /**
     * Reads 0 when the key was never written, which is also the value Not now leaves behind.
     */
    static long launches(Activity a) {
        return a.getSharedPreferences("app_rater", 0).getLong("launch_count", 0);
    }

    /**
     * Returns only a showing dialog that holds the rating bar. A disconnect prompt, or a rating
     * dialog already dismissed, reads as null, so callers can test for the prompt with a null
     * check.
     */
    static Dialog rating() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.ratingBar) != null ? d : null;
    }

    /**
     * Sets the stars and the review before clicking submit, because the dialog checks both. The 50
     * ms of frames let the toast, the field error or the database write land before the caller
     * asserts.
     */
    static void submit(Dialog d, float stars, String review) {
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) d.findViewById(R.id.ed_review)).setText(review);
        d.findViewById(R.id.button_submit).performClick();
        Phone.frames(50);
    }

    @Test
    public void thirdUserDisconnectAsksForARatingAndStoresItWithTheAccount() throws Exception {
        // Compared later with userEmail in the stored record.
        String email = "cube.rater@example.com";
        Activity scan = SmartCubeTest.redeemedUser(email);
        // Read after sign-in, so the record's redemption code can be checked as "CUBE" plus this
        // uid, the code redeemedUser wrote.
        String uid = FirebaseAuth.getInstance().getUid();
        StandInSmartCube cube = SmartCubeTest.cube("00:11:22:33:44:09");
        MainMiniCubeActivity hub = null;
        // Each pass comes back from the scan screen and connects afresh, so the handshake count
        // equals i.
        for (int i = 1; i <= 3; i++) {
            hub = SmartCubeTest.hub(scan);
            assertEquals(i, cube.handshakes());
            // btn_connection while connected asks; "Yes!" disconnects for good and counts a launch for the rater.
            User.tap(hub, "btn_connection");
            Dialog ask = ShadowDialog.getLatestDialog();
            // Confirms that the latest dialog is the disconnect question before clicking it.
            assertEquals(hub.getString(R.string.disconnect), ((TextView) ask.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
            // On this dialog the SweetAlert cancel_button carries the confirming choice.
            ask.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
            // One second is enough for the hub's 150 ms loop to act on the disconnect.
            SmartCubeTest.pass(1000);
            assertFalse(cube.isConnected());
            // The count is unchanged, so after a chosen disconnect the hub does not reconnect by
            // itself, unlike after an unexpected drop.
            assertEquals(i, cube.handshakes());
            assertEquals("No connection", SmartCubeTest.text(hub, R.id.textView_connection_status));
            // One rater launch is counted per deliberate disconnect: 1, 2, then 3.
            assertEquals(i, launches(hub));
            assertEquals(i == 3, rating() != null);
            if (i < 3) {
                // Disconnected, btn_connection goes back to the scan screen.
                User.tap(hub, "btn_connection");
                assertTrue(hub.isFinishing());
                // The hub is paused by hand so that Phone.follow picks up the scan screen it
                // started.
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
                scan = Phone.follow(hub);
                assertTrue(scan instanceof ScanActivity);
            }
        }
        // Four stars: the store page opens and the rating is stored with the signed-in account's data.
        submit(rating(), 4, "");
        // Four stars sends the user to the store page.
        assertEquals("market://details?id=com.brarelix.MachinistLevelSync", shadowOf(hub).getNextStartedActivity().getDataString());
        // The installed versionCode names the database node that the rater writes under.
        int code = hub.getPackageManager().getPackageInfo(hub.getPackageName(), 0).versionCode;
        // The records sit under generated keys, so only the count and the single value are
        // checked.
        Map<String, Object> records = (Map<String, Object>) FirebaseDatabase.getInstance().readNow("appRatingAndReviews/appVersionCode" + code);
        assertEquals(1, records.size());
        Map<String, Object> record = (Map<String, Object>) records.values().iterator().next();
        assertEquals(email, record.get("userEmail"));
        // The stored code is the one redeemedUser attached to this account.
        assertEquals("CUBE" + uid, record.get("redeemptionCode"));
        assertEquals("nil", record.get("userCompany"));
        assertEquals(4.0, ((Number) record.get("rating")).doubleValue(), 1e-9);
        // An empty review is accepted at four stars, while ratings below three need one.
        assertEquals("", record.get("review"));
    }

    @Test
    public void raterCountsLaunchesPerVersionAndNeedsAReviewBelowThreeStars() throws Exception {
        // The launched activity serves only as the context for the rater.
        Activity a = Phone.launch();
        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(a);
        // The rater reads currentVersionName from the default preferences. It stores the value as
        // appVersionName, and a new value restarts counting, as the end of this test shows.
        global.edit().putString("currentVersionName", "1.0").commit();
        for (int i = 1; i <= 3; i++) {
            // Version code 901 selects the node appVersionCode901.
            AppRaterClass.app_launched(a, 901, "rules@example.com", "CODE", "Co");
            assertEquals(i, launches(a));
            assertEquals(i == 3, rating() != null);
        }
        // Not now: counting starts again from 0.
        rating().findViewById(R.id.button_notNow).performClick();
        // Not now closes the prompt and sets the counter back to 0.
        assertNull(rating());
        assertEquals(0, launches(a));
        // Three more launches (1, 2, 3) bring the prompt back.
        for (int i = 0; i < 3; i++) AppRaterClass.app_launched(a, 901, "rules@example.com", "CODE", "Co");
        // Cancel: from 1, so the prompt is back two launches later.
        rating().findViewById(R.id.button_cancel).performClick();
        // Cancel leaves the counter at 1. The next launch makes it 2 with no prompt, and the one
        // after makes it 3 and prompts.
        assertEquals(1, launches(a));
        AppRaterClass.app_launched(a, 901, "rules@example.com", "CODE", "Co");
        assertNull(rating());
        AppRaterClass.app_launched(a, 901, "rules@example.com", "CODE", "Co");
        Dialog d = rating();
        // No stars: nothing happens. Two stars need a review.
        submit(d, 0, "");
        // Zero stars only raises a toast.
        assertEquals("Please Rate us !", ShadowToast.getTextOfLatestToast());
        // Two stars with no review keeps the dialog open and puts an error on the review field.
        submit(d, 2, "");
        assertTrue(d.isShowing());
        assertEquals("Please mention the issue!", ((EditText) d.findViewById(R.id.ed_review)).getError().toString());
        // Nothing has been written yet, so the node is still absent.
        assertNull(FirebaseDatabase.getInstance().readNow("appRatingAndReviews/appVersionCode901"));
        submit(d, 2, "Bubble lags");
        // A valid low rating closes the dialog and stores the review.
        assertFalse(d.isShowing());
        Map<String, Object> records = (Map<String, Object>) FirebaseDatabase.getInstance().readNow("appRatingAndReviews/appVersionCode901");
        Map<String, Object> record = (Map<String, Object>) records.values().iterator().next();
        assertEquals("Bubble lags", record.get("review"));
        assertEquals("1.0", record.get("appVersionName"));
        // Rated: no more counting for this version; a new version counts again.
        AppRaterClass.app_launched(a, 901, "rules@example.com", "CODE", "Co");
        // After a rating the counter stays at 3 for this version.
        assertEquals(3, launches(a));
        global.edit().putString("currentVersionName", "1.1").commit();
        // A new version name together with code 902 starts counting from 1 again.
        AppRaterClass.app_launched(a, 902, "rules@example.com", "CODE", "Co");
        assertEquals(1, launches(a));
    }
}
