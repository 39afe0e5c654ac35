/*
 * Counts launches in the "apprater" preferences and, from the third launch on, shows a
 * three-button rating dialog until the user rates or declines. app_launched does the counting and
 * passes its still-open editor to showAmazonAlertDialog, whose buttons write the stop flag through
 * that editor. showAmazonPopupDialog works separately, on the default preferences, and sets a
 * reviewCounter value from the reviewLater and dontShowAgain keys.
 */
package com.brarelix.digipaslevelconsolidated;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateUsClass extends AppCompatActivity {

    /**
     * Multiplied in int arithmetic at the check below, so a value of 25 or more would overflow
     * before the sum becomes long: 25 × 86,400,000 = 2,160,000,000, above the int maximum.
     */
    private static final int DAYS_UNTIL_PROMPT = 0;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
    private static final String APP_TITLE = "Brarelix Consolidate App";
    private static final String APP_PNAME = "com.brarelix.digipaslevelconsolidated";

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once this flag is set, the launch counter also stops being updated.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored, so the current time is saved once and kept
        // from then on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showAmazonAlertDialog(mContext, editor);
            }
        }

        // The same editor goes to the dialog, so "Rate" or "No, thanks" later commits through it again.
        editor.commit();
    }

    public static void showAmazonAlertDialog(final Context mContext, final SharedPreferences.Editor editor) {
        System.out.println("HEY showAmazonAlertDialog Called");
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(mContext.getResources().getString(R.string.rate_us));

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + APP_TITLE);
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText( "If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(10,10,10,10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Rate " + APP_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The market URI needs an app that handles it. Without one, the store's web page opens.
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                }
                // The stop flag is written only when an editor was passed in. With null, the
                // choice is not saved and app_launched prompts again on the next launch.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves nothing, so launch_count stays at or above the threshold and the dialog
                // comes back on the next launch.
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();

    }

    public static void showAmazonPopupDialog(Activity context) {

        // Uses the default preferences rather than "apprater". The key dontShowAgain here is
        // separate from the dontshowagain key used above.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        int reviewLater = preferences.getInt("reviewLater", 0);
        boolean dontShowAgain = preferences.getBoolean("dontShowAgain", false);
        int reviewCounter =  preferences.getInt("reviewCounter", 0);
        // reviewCounter was read before this synchronous reset and is only logged. The branch
        // below may then overwrite the reset with 1 through apply. Net result: 0 when reviewLater
        // is 2 or dontShowAgain is true, otherwise 1.
        editor.putInt("reviewCounter", 0).commit();
        System.out.println("PINEAPPLE reviewCounter IntValue: " + 0);
        System.out.println("PINEAPPLE reviewCounter PrefsValue: " + reviewCounter);
        System.out.println("PINEAPPLE dontShowAgain" + dontShowAgain);

        if(reviewLater == 2 || dontShowAgain) {

        } else {

            System.out.println("PINEAPPLE: ELSE GETTING CALLED");
            editor.putInt("reviewCounter", 1).apply();
            System.out.println("reviewCounter PINEAPPLE" + 1);
        }

    }
}
