/*
 * Decides when to ask for an app rating and collects it. app_launched is meant to be called on
 * each launch: it keeps a per-version launch counter and a don't-show-again flag in the app_rater
 * preferences, and from the third counted launch it opens a dialog through showRateDialog. The
 * dialog shares that preferences editor, so its buttons can reset the counter or stop future
 * prompts. A submitted rating is sent by sendAppRatingReview to the realtime database, and ratings
 * of 3 or more also open the store page.
 */
package com.brarelix.digipaslevelconsolidated;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AppRaterClass {
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
    private static final String APP_TITLE = "Machinist Level Sync";//App Name
    private static final String APP_PNAME = "com.brarelix.MachinistLevelSync";//Package Name

    public static void app_launched(Context mContext, int appVersionCode, String userEmail, String redeemptionCode, String userCompany) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = null;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // When the version name in the default preferences differs from the one stored with the
        // rater state, the flag and counter are reset, so each new version is counted from zero
        // again.
        if (!prefs.getString("currentVersionName", "").equals(sharedPreferences.getString("appRaterVersion", "1"))) {

            editor.putString("appRaterVersion", prefs.getString("currentVersionName", ""));
            editor.putBoolean("dontshowagain", false);
            editor.putLong("launch_count", 0);
            editor.commit();
        }
        //Skip if the user asked not to be prompted again
        if (sharedPreferences.getBoolean("dontshowagain", false)) {
            return;
        }

        //Increment launch counter
        long launch_count = sharedPreferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        //Get date of first launch
        Long date_firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        //Prompt once enough launches have been counted
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {

            // For example, a stored count of 2 becomes 3 here, which meets LAUNCHES_UNTIL_PROMPT,
            // so the dialog opens.
            showRateDialog(mContext, editor, appVersionCode, userEmail, redeemptionCode, userCompany, prefs.getString("currentVersionName", "N.A"));

        }

        // The dialog does not block, so this commit saves the new count and first-launch date
        // right after it opens; button presses later overwrite them with their own commits.
        editor.commit();
    }

    /**
     * Builds and shows the rating dialog and wires its buttons; each outcome is saved through the
     * editor handed in by app_launched.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final int appVersionCode, final String userEmail, final String redeemptionCode, final String userCompany, String appVersionName) {
        final String versionName = appVersionName;
        final Dialog appRatingDialod = new Dialog(mContext);
        final Dialog ff = new Dialog(mContext);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        appRatingDialod.setContentView(R.layout.app_rating_pop_up);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        appRatingDialod.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        appRatingDialod.show();
        final LinearLayout ll_review_button = appRatingDialod.findViewById(R.id.ll_review);
        final Button submitBtn = appRatingDialod.findViewById(R.id.button_submit);
        final Button notNowBtn = appRatingDialod.findViewById(R.id.button_notNow);
        final Button reviewBtn = appRatingDialod.findViewById(R.id.button_review);
        final EditText ed_review = appRatingDialod.findViewById(R.id.ed_review);


        final RatingBar ratingBar = appRatingDialod.findViewById(R.id.ratingBar);
        Button ok = appRatingDialod.findViewById(R.id.button_cancel);
        TextView titleTv = appRatingDialod.findViewById(R.id.titleTv);

        // The button_cancel button sets the counter to 1, so two more launches (2, then 3) bring
        // the prompt back.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", false);
                    editor.putLong("launch_count", 1);
                    editor.commit();
                }
                appRatingDialod.dismiss();
            }
        });

        // Not now sets the counter to 0, so the prompt returns after three more launches.
        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putLong("launch_count", 0);
                editor.putBoolean("dontshowagain", false);
                editor.commit();
                appRatingDialod.dismiss();
            }
        });
        // Swaps the review button row for the text field, so a written review can be added before
        // submitting.
        reviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_review_button.setVisibility(View.GONE);
                ed_review.setVisibility(View.VISIBLE);

            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String rating = "Rating " + ratingBar.getRating();
                // A rating of 0 means no stars were chosen; only a toast is shown and the dialog
                // stays open.
                if (ratingBar.getRating() > 0) {
                    if (ratingBar.getRating() >= 3) {
                        Toast.makeText(mContext, "Please Rate us in Google Play Store", Toast.LENGTH_LONG).show();
                        // The market URI opens the store app; if no app can handle it, the web
                        // page for the same package is opened instead.
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                        }
                        appRatingDialod.dismiss();
                        // A rating of 3 or more stops future prompts for this version and is sent
                        // even with an empty review.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        String review = "";
                        if (ed_review != null && !ed_review.getText().toString().equals("")) {
                            review = ed_review.getText().toString();
                            appRatingDialod.dismiss();
                        }
                        sendAppRatingReview(appVersionCode, userEmail, redeemptionCode, userCompany, ratingBar.getRating(), review, versionName);
                    } else {
                        // Ratings below 3 stop future prompts at once, before the review check, so
                        // later launches of this version skip the prompt even if no review is ever
                        // submitted.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        if (ed_review != null && !ed_review.getText().toString().equals("")) {
                            String review = ed_review.getText().toString();
                            appRatingDialod.dismiss();
                            Toast.makeText(mContext, rating, Toast.LENGTH_SHORT).show();
                            sendAppRatingReview(appVersionCode, userEmail, redeemptionCode, userCompany, ratingBar.getRating(), review, versionName);
                        } else {
                            // Without a review the dialog stays open, shows the text field and
                            // flags it with an error until the user describes the issue.
                            ll_review_button.setVisibility(View.GONE);
                            ed_review.setVisibility(View.VISIBLE);
                            ed_review.setError("Please mention the issue!");
                        }

                    }
                } else {
                    Toast.makeText(mContext, "Please Rate us !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Stores one rating under appRatingAndReviews/appVersionCode<code> at a new push key, so
     * earlier entries are never overwritten; code 12 writes under appVersionCode12.
     */
    public static void sendAppRatingReview(int appVersionCode, String userEmail, String redeemptionCode, String userCompany, Float rating, String userReview, String appVersionName) {

        // The time is recorded in whole seconds since the epoch and stored as text.
        long epochSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        final String updateTime = String.valueOf(epochSec);
        DatabaseReference databaseReference;
        databaseReference = FirebaseDatabase.getInstance().getReference("appRatingAndReviews")

                .child("appVersionCode" + appVersionCode)
                .push();

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("rating", rating);
        hashMap.put("review", userReview);
        hashMap.put("userEmail", userEmail);
        hashMap.put("redeemptionCode", redeemptionCode);
        hashMap.put("appVersionCode", appVersionCode);
        hashMap.put("appVersionName", appVersionName);
        hashMap.put("appPlatform", "Android");
        hashMap.put("userCompany", userCompany);
        hashMap.put("updateTime", updateTime);
        // The write is started without a completion listener, so this method returns before the
        // database confirms it.
        databaseReference.setValue(hashMap);
    }

}
