/*
 * Lets a signed-in user type or scan a redemption code, checks it against the Firebase Realtime
 * Database, and records the redemption both in the database and in the "MyPref" shared
 * preferences. The redeem button reads the stored device model and hands off to one of two
 * near-identical flows. Each flow reads the database root once and sorts the code into one of four
 * cases: invalid, first redemption, renewal by an active holder, or reuse of an inactive one. It
 * then writes user and code records and shows a result dialog. The code and company sit in fields
 * because the asynchronous database callback and the dialog listeners read them after the button
 * handler has returned. A per-code transfer count starts at 3 on first redemption, drops by one on
 * each later accepted redemption, and blocks redemption once it is 0.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

/**
 * The static fields redemption_code, scan_redemption_code and company belong to the class and
 * outlive any single instance of this screen; all other fields are reset when the activity is
 * recreated.
 */
public class RedemptionActivity extends AppCompatActivity {
    private int redeemUsageHistory;
    private FirebaseAuth mAuth;
    public static String redemption_code;
    /**
     * Static, so a value placed here stays put until this class reads it in onResume. This class
     * only reads it, so the same value is copied into the input on each resume.
     */
    public static String scan_redemption_code;
    public EditText redemption_code_text;
    public EditText company_text;
    private DatabaseReference mDatabase;
    /**
     * Transfer count last read from the code's noOfUnlink node. It is a field rather than a local
     * so that the confirm listener of the transfer warning can still read it after onDataChange
     * has returned.
     */
    private int time;
    private static String company;
    /**
     * The count that gets written back to the database and to preferences: time minus one, floored
     * at 0. For a time of 3 it is 2; for a time of 0 it stays 0.
     */
    private int unlink_time;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every userData and redeemedPromoCode path written later is keyed by mAuth.getUid(), so
        // both redemption flows assume a user is already signed in.
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        setContentView(R.layout.activity_redemption);
        // The same EditText is read by both redemption flows and overwritten by onResume, so this
        // lookup must happen here, before onResume runs.
        redemption_code_text = findViewById(R.id.editText_redemption_code);

        // Inserts a dash after every group of four characters while typing
        redemption_code_text.addTextChangedListener(new TextWatcher() {
            // Length of the text just before the current edit. afterTextChanged compares against
            // it to tell typing from deleting.
            int prevL = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before the edit is applied, so prevL holds the old length even when the
                // edit inserts or removes several characters at once.
                prevL = redemption_code_text.getText().toString().length();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // A dash is added only when the text has grown and now has exactly 4, 9 or 14
                // characters. Typing "ABCD" moves the length from 3 to 4, giving "ABCD-".
                // Backspacing from "ABCD-" to "ABCD" makes prevL (5) greater than length (4), so
                // the dash is not re-added and deletion can get past it. A paste that jumps
                // straight past 4, 9 or 14 gets no dash at all.
                if ((prevL < length)&&(length==4 || length==9||length==14)) {
                    String s1 = redemption_code_text.getText().toString();
                    // setText fires this watcher again, but the new length is 5, 10 or 15, none of
                    // which matches, so the recursion stops after one extra pass.
                    redemption_code_text.setText(s1 + "-");
                    // setText puts the cursor at the start. Moving it to length+1 places it just
                    // after the new dash so typing continues at the end.
                    redemption_code_text.setSelection(length+1);
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate. Whenever the static scan field holds a value,
        // it replaces whatever is in the input, and the dash watcher sees that text as a normal
        // change.
        if(this.scan_redemption_code!=null) {
            redemption_code_text.setText(this.scan_redemption_code);
        }
    }

    public void btn_close(View view) {
        finish();
    }


    public void btn_redeem(View view) {
        // The preference file is opened in mode 0, which is Context.MODE_PRIVATE. Both redemption
        // flows open the same file to store their results.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0);
        System.out.println("the device model is "+pref.getString("deviceModel", ""));
        // The deviceModel preference picks the flow. If it is missing it reads as "", and neither
        // branch runs, nor does any other value, so the button then does nothing.
        if(pref.getString("deviceModel", "").equals("Minicube")){
            minicube_perform_redemption();
        }
        else if(pref.getString("deviceModel", "").equals("Brarelix")){
            digi1300_redemption();
        }
    }

    public void btn_noCard(View view) {
        // A two-button information dialog explaining what to do without a redemption card. Both
        // buttons dismiss it first, and one of them also opens an email draft.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String information = getString(R.string.no_redemption_card);
        builder.setTitle("Information").setMessage(information).setNeutralButton("Send Email", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // ACTION_SEND with a recipient and empty subject and body. The chooser lets the
                // user pick which installed app composes the message.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // Wrapping the intent in a chooser shows the app picker every time, rather than
                // going straight to a default app.
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * First of the two redemption flows; it uses the PromoCode node and preference keys with no
     * prefix. Order: check connectivity, show a progress dialog, normalise the input, and only
     * then start one asynchronous read. Every later outcome happens inside onDataChange, and each
     * outcome that shows a result dialog dismisses dialog_process first.
     */
    public void minicube_perform_redemption() {
        final Double date;
        if (isConnected()) {
            final SweetAlertDialog dialog_process = new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog_process.setTitleText("Processing...").show();
            company_text = findViewById(R.id.editText_company_name);
            // Dashes from the watcher are stripped and letters uppercased before any lookup, so
            // "abcd-efgh-ijkl-mnop" is looked up as "ABCDEFGHIJKLMNOP". Database keys are
            // therefore always dash-free and uppercase.
            redemption_code = redemption_code_text.getText().toString().replace("-","").toUpperCase();
            company = company_text.getText().toString();
            // Seconds since the epoch. The integer division drops the milliseconds before the
            // cast, so 12345 ms becomes 12.0. The value is stored as dateRedeemed and as the
            // usage-history timestamp.
            date = (double)(System.currentTimeMillis()/1000);
            final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            // Final locals so the anonymous listeners below can capture the preference file and
            // its single shared editor.
            final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0);
            final SharedPreferences.Editor editor = pref.edit();
            // Both the code and the company must be non-empty after normalisation. An input of
            // only dashes normalises to "" and falls to the warning toast.
            if(!redemption_code.equals("") && !company.equals("")){
                // A one-time read of the whole database root. Both the promo-code table and the
                // redeemed table are checked against this single snapshot, and the listener is
                // removed after it fires.
                myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The code must exist as a key under PromoCode. Otherwise it goes to the
                        // invalid-code error at the end of this callback.
                        if(dataSnapshot.child("PromoCode").hasChild(redemption_code)){
                            // A code already present under redeemedPromoCode has been redeemed
                            // before. Its currentActive flag then decides between the renewal path
                            // and the transfer-warning path.
                            if(dataSnapshot.child("redeemedPromoCode").child("Minicube").hasChild(redemption_code)){
                                //perform user has redeemed first step.
                                if(dataSnapshot.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("currentActive").getValue().equals("true")){
                                    // Whole numbers read from Firebase come back as Long, and a
                                    // Long's hashCode equals its value for small non-negative
                                    // numbers. A stored 3 therefore gives time = 3.
                                    time = dataSnapshot.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                    if(time > 0){
                                        unlink_time = time - 1;
                                    }
                                    else{
                                        unlink_time = 0;
                                    }
                                    // Committed before the time check, so even when redemption is
                                    // refused with time 0, the local unlink_time preference is set
                                    // to 0.
                                    editor.putInt("unlink_time", unlink_time);
                                    editor.commit();

                                    // A positive count lets the current user take over the code.
                                    // The user record and the code record are both rewritten with
                                    // the decremented count.
                                    if(time > 0) {
                                        // These setValue calls are not awaited. The preferences
                                        // are written and the success dialog shown right after
                                        // they are issued, whatever their outcome.
                                        myRef.child("userData").child(mAuth.getUid()).child("company").setValue(company);
                                        myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").setValue(redemption_code);
                                        myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("deviceSerialNumber").setValue(pref.getString("device", "nil"));
                                        // Every successful path stores currentActive as the string
                                        // "false", while the checks compare the read value against
                                        // the string "true". The flag is kept as text, not as a
                                        // boolean.
                                        myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("currentActive").setValue("false");
                                        myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("userID").setValue(mAuth.getUid());
                                        myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").setValue(unlink_time);
                                        myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("dateRedeemed").setValue(date);
                                        //get all the value and store into shared preference
                                        editor.putString("redemption_code", redemption_code);
                                        editor.putInt("unlink_time", unlink_time);
                                        editor.putBoolean("miniRedeemedStatus", true);
                                        editor.commit();
                                        dialog_process.dismiss();

                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.redeem_suc))
                                                .setContentText(getString(R.string.you_have_full_access_to_the_app))
                                                .setConfirmText("OK")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();
                                                        // Confirming the success dialog also closes this
                                                        // activity, returning to whatever started it.
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    }
                                    else{
                                        // A count of 0 means no transfers remain. Nothing is
                                        // written to the database on this path.
                                        dialog_process.dismiss();
                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.redeem_err))
                                                .setContentText(getString(R.string.redemption_code_has_been_used_more_than_three_times))
                                                .setConfirmText("OK")
                                                .show();
                                    }
                                }
                                else{
                                    dialog_process.dismiss();
                                    // Reached when the code was redeemed before and currentActive
                                    // is anything other than "true". The count is read again here
                                    // because this branch did not take the one above.
                                    time = dataSnapshot.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                    if(time > 0) {
                                        // The warning shows the current count; for time 3 it reads
                                        // "3 chances". Nothing is written unless the user
                                        // confirms.
                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText("Warning")
                                                .setContentText("Your redemption code has been used by another account. You have "+time+" chances to transfer. Do you want to transfer your redemption code to this account?")
                                                .setConfirmText("Yes")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();

                                                        // Runs later, on the confirm tap, using the time
                                                        // field captured from the snapshot. For time 2,
                                                        // unlink_time becomes 2 - 1 = 1.
                                                        if(time > 0){
                                                            unlink_time = time - 1;
                                                        }
                                                        else{
                                                            unlink_time = 0;
                                                        }
                                                        editor.putInt("unlink_time", unlink_time);
                                                        editor.commit();

                                                        if(time > 0) {
                                                            myRef.child("userData").child(mAuth.getUid()).child("company").setValue(company);
                                                            myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").setValue(redemption_code);
                                                            myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("deviceSerialNumber").setValue(pref.getString("device", "nil"));
                                                            //change the current active to false and the userID to the new one.
                                                            myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("currentActive").setValue("false");
                                                            myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("userID").setValue(mAuth.getUid());
                                                            myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").setValue(unlink_time);
                                                            myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("dateRedeemed").setValue(date);
                                                            // Only the transfer path adds a usage-history
                                                            // record, keyed by the code and then the new user's
                                                            // id, with the email from preferences ("nil" if
                                                            // absent), the user id and the timestamp.
                                                            myRef.child("redeemptionUsageHistory").child("Minicube").child(redemption_code).child(mAuth.getUid()).child("email").setValue(pref.getString("email", "nil"));
                                                            myRef.child("redeemptionUsageHistory").child("Minicube").child(redemption_code).child(mAuth.getUid()).child("userID").setValue(mAuth.getUid());
                                                            myRef.child("redeemptionUsageHistory").child("Minicube").child(redemption_code).child(mAuth.getUid()).child("timestamp").setValue(date);
                                                            //get all the value and store into shared preference
                                                            editor.putString("redemption_code", redemption_code);
                                                            editor.putInt("unlink_time", unlink_time);
                                                            editor.putBoolean("miniRedeemedStatus", true);
                                                            editor.commit();

                                                            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                                    .setTitleText(getString(R.string.redeem_suc))
                                                                    .setContentText(getString(R.string.you_have_full_access_to_the_app))
                                                                    .setConfirmText("OK")
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.dismiss();
                                                                            finish();
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                        else{
                                                            dialog_process.dismiss();
                                                            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getString(R.string.redeem_err))
                                                                    .setContentText(getString(R.string.redemption_code_has_been_used_more_than_three_times))
                                                                    .setConfirmText("OK")
                                                                    .show();
                                                        }
                                                    }
                                                })
                                                .show();
                                    }
                                    else{
                                        dialog_process.dismiss();
                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.redeem_err))
                                                .setContentText(getString(R.string.redemption_code_has_been_used_more_than_three_times))
                                                .setConfirmText("OK")
                                                .show();
                                    }
                                }
                            }
                            else{
                                // First redemption of a valid code: the same user and code records
                                // as the renewal path, but noOfUnlink starts at 3.
                                myRef.child("userData").child(mAuth.getUid()).child("company").setValue(company);
                                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").setValue(redemption_code);
                                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("deviceSerialNumber").setValue(pref.getString("device", "nil"));
                                myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("currentActive").setValue("false");
                                myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("userID").setValue(mAuth.getUid());
                                // 3 is the starting transfer count. Each later accepted redemption
                                // stores one less, so after three more redemptions the stored
                                // value reaches 0 and the next attempt is refused.
                                myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").setValue(3);
                                myRef.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("dateRedeemed").setValue(date);
                                //get all the value and store into shared preference
                                editor.putString("redemption_code", redemption_code);
                                editor.putBoolean("miniRedeemedStatus", true);
                                // The preference count matches the database value of 3 written
                                // just above.
                                editor.putInt("unlink_time", 3);
                                editor.commit();

                                dialog_process.dismiss();
                                new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getString(R.string.redeem_suc))
                                        .setContentText(getString(R.string.you_have_full_access_to_the_app))
                                        .setConfirmText("OK")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else{
                            // The code is not a key under PromoCode, so nothing is written and
                            // only an error dialog is shown.
                            dialog_process.dismiss();
                            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.redeem_err))
                                    .setContentText(getString(R.string.redemption_code_is_invalid_details))
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }
                    // Called if the one-time read is denied or fails. It only logs the failure
                    // with its exception.
                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Failed to read value
                        Log.e("TAG", "Failed to read app title value.", error.toException());
                    }
                });

            }
            else{
                // Empty code or company: the progress dialog just shown is dismissed and no
                // database read starts.
                dialog_process.dismiss();
                Toasty.warning(RedemptionActivity.this, "Please input fields.", Toast.LENGTH_SHORT, true).show();
            }
        } else {
            // Shown when isConnected() is false. No input is read and no progress dialog is
            // created on this path.
            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(R.string.no_internet)
                    .setContentText(getString(R.string.no_internet_des))
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Second redemption flow, selected by the other deviceModel value. It follows the same
     * structure against Digi1300PromoCode and the Digi1300 nodes, and its preference keys carry a
     * "1300" prefix. It differs in one branch: a code already redeemed whose currentActive is not
     * "true" is refused outright, with no transfer offer and no usage-history record.
     */
    public void digi1300_redemption(){
        final Double date;
        if (isConnected()) {
            final SweetAlertDialog dialog_process = new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog_process.setTitleText("Processing...").show();
            company_text = findViewById(R.id.editText_company_name);
            // Same normalisation as the first flow, writing into the same static redemption_code
            // field.
            redemption_code = redemption_code_text.getText().toString().replace("-","").toUpperCase();
            company = company_text.getText().toString();
            date = (double)(System.currentTimeMillis()/1000);
            final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0);
            final SharedPreferences.Editor editor = pref.edit();
            if(!redemption_code.equals("") && !company.equals("")){
                myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Validity is checked against this flow's own promo-code node, so a code
                        // listed only under PromoCode is treated as invalid here.
                        if(dataSnapshot.child("Digi1300PromoCode").hasChild(redemption_code)){
                            if(dataSnapshot.child("redeemedPromoCode").child("Digi1300").hasChild(redemption_code)){
                                //perform user has redeemed first step.
                                if(dataSnapshot.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("currentActive").getValue().equals("true")){
                                    // Same Long-to-int reading as in the first flow. A stored 2
                                    // gives time = 2 and unlink_time = 1.
                                    time = dataSnapshot.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                    if(time > 0){
                                        unlink_time = time - 1;
                                    }
                                    else{
                                        unlink_time = 0;
                                    }
                                    // Like the first flow, this commits the count before the
                                    // check. A refused redemption with time 0 still leaves
                                    // 1300_unlink_time at 0.
                                    editor.putInt("1300_unlink_time", unlink_time);
                                    editor.commit();

                                    if(time > 0) {
                                        myRef.child("userData").child(mAuth.getUid()).child("company").setValue(company);
                                        myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("redemptionCode").setValue(redemption_code);
                                        myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("deviceSerialNumber").setValue(pref.getString("device", "nil"));
                                        myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("currentActive").setValue("false");
                                        myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("userID").setValue(mAuth.getUid());
                                        myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("noOfUnlink").setValue(unlink_time);
                                        myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("dateRedeemed").setValue(date);
                                        //get all the value and store into shared preference
                                        editor.putString("1300redemption_code", redemption_code);
                                        editor.putInt("1300_unlink_time", unlink_time);
                                        editor.putBoolean("1300RedeemedStatus", true);
                                        editor.commit();
                                        dialog_process.dismiss();

                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.redeem_suc))
                                                .setContentText(getString(R.string.you_have_full_access_to_the_app))
                                                .setConfirmText("OK")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    }
                                    else{
                                        dialog_process.dismiss();
                                        new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.redeem_err))
                                                .setContentText(getString(R.string.redemption_code_has_been_used_more_than_three_times))
                                                .setConfirmText("OK")
                                                .show();
                                    }
                                }
                                else{
                                    // Unlike the first flow, an inactive existing redemption gets
                                    // an "already used" error. Nothing is written and the count is
                                    // left unchanged.
                                    dialog_process.dismiss();
                                    new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText(getString(R.string.redeem_err))
                                            .setContentText(getString(R.string.redemption_code_is_used))
                                            .setConfirmText("OK")
                                            .show();
                                }
                            }
                            else{
                                // First redemption in this flow: writes under the Digi1300
                                // children and starts noOfUnlink at 3.
                                myRef.child("userData").child(mAuth.getUid()).child("company").setValue(company);
                                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("redemptionCode").setValue(redemption_code);
                                myRef.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("deviceSerialNumber").setValue(pref.getString("device", "nil"));
                                myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("currentActive").setValue("false");
                                myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("userID").setValue(mAuth.getUid());
                                myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("noOfUnlink").setValue(3);
                                myRef.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("dateRedeemed").setValue(date);
                                //get all the value and store into shared preference
                                editor.putString("1300redemption_code", redemption_code);
                                editor.putBoolean("1300RedeemedStatus", true);
                                editor.putInt("1300_unlink_time", 3);
                                editor.commit();

                                dialog_process.dismiss();
                                new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getString(R.string.redeem_suc))
                                        .setContentText(getString(R.string.you_have_full_access_to_the_app))
                                        .setConfirmText("OK")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else{
                            dialog_process.dismiss();
                            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.redeem_err))
                                    .setContentText(getString(R.string.redemption_code_is_invalid_details))
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }

                    // Same handling as the first flow: the read failure is only logged.
                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Failed to read value
                        Log.e("TAG", "Failed to read app title value.", error.toException());
                    }
                });

            }
            else{
                dialog_process.dismiss();
                Toasty.warning(RedemptionActivity.this, "Please input fields.", Toast.LENGTH_SHORT, true).show();
            }
        } else {
            new SweetAlertDialog(RedemptionActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(R.string.no_internet)
                    .setContentText(getString(R.string.no_internet_des))
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns true for a network that is still connecting as well as one that is connected. With
     * no active network it returns false.
     */
    public boolean isConnected(){
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Opens a fixed privacy-policy page in whatever app handles ACTION_VIEW for web addresses.
     */
    public void btn_policy(final View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy-policy.php"));
        startActivity(browserIntent);
    }

    /**
     * Same as btn_policy, but for a fixed terms-and-conditions page.
     */
    public void btn_terms(final View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/terms-and-conditions.php"));
        startActivity(browserIntent);
    }

    /**
     * Starts the scanner screen. When this activity comes back to the front, onResume copies any
     * value in scan_redemption_code into the input.
     */
    public void btn_scan_qr_code(View view) {
        startActivity(new Intent(this, QrCodeScannerActivity.class));
    }
}
