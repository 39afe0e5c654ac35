/*
 * Shows the redemption code saved for the user's device model and lets the user release it.
 * onCreate reads deviceModel from the MyPref preferences and picks one of two show methods. Each
 * show method sets a layout and loads redemptionCode from a preference key for that model. Any
 * other value closes the screen at once. btn_unlink checks the same preference and calls the
 * matching unlink method. That method checks connectivity, waits for one read of the database
 * root, then shows a warning dialog whose unlink button clears the user's redeemed-device entry,
 * reopens the code's record, clears the local redeemed flag and closes the activity. Both unlink
 * paths depend on redemptionCode having been loaded by the show method that onCreate chose.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class RedemptionUnlinkActivity extends AppCompatActivity {
    /**
     * Bound by whichever show method onCreate runs; the unlink methods only read the
     * redemptionCode string, not this view.
     */
    private TextView redemption_code, unlink_time;
    /**
     * Holds the value read from preferences by the show method, or the getString default when the
     * key is absent. The unlink methods use it as the child key of the database record they
     * reopen.
     */
    private String redemptionCode;
    /**
     * Used only inside the unlink dialogs, where getUid() names the current user's node under
     * userData.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private Integer unlinkTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        // The unlink methods build their own root reference with
        // FirebaseDatabase.getInstance().getReference() and write through that.
        mDatabase = FirebaseDatabase.getInstance().getReference();



        // get the preferences variable
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("MyPref", 0);

        System.out.println("The deviceModel is " + sharedPref.getString("deviceModel", ""));

        // Matches are exact and case-sensitive. The same key decides the unlink path in
        // btn_unlink, so both places must accept the same model strings.
        if (sharedPref.getString("deviceModel", "").equals("Minicube")){
             show_minicube();
        } else if (sharedPref.getString("deviceModel", "").equals("Brarelix")){
            show_digi1300();
        } else {
            // An unrecognised or missing deviceModel ends the activity before any layout is set,
            // so no button handler can run.
            finish();
        }

    }

    public void show_minicube(){
        // The layout must be set before findViewById; without it redemption_code would be null and
        // setText would throw.
        setContentView(R.layout.activity_redemption_unlink);

        redemption_code = findViewById(R.id.redemption_code);

        // get the preferences variable
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("MyPref", 0);
        // This model's code is stored under redemption_code, while the other model uses
        // 1300redemption_code; a wrong key would show and later unlink an empty code.
        redemptionCode = sharedPref.getString("redemption_code", "");

        redemption_code.setText(redemptionCode);


    }

    public void show_digi1300(){
        setContentView(R.layout.activity_redemption_unlink_digi1300);

        redemption_code = findViewById(R.id.redemption_code);

        // get the preferences variable
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("MyPref", 0);
        // Reads the second model's key. The layout differs from show_minicube, but both layouts
        // must contain a view with id redemption_code.
        redemptionCode = sharedPref.getString("1300redemption_code", "");

        redemption_code.setText(redemptionCode);

    }


    public void btn_close(final View v) {
        finish();
    }


    public void btn_unlink(final View v) {
        // get the preferences variable
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("MyPref", 0);

        // An unknown model does nothing here. onCreate has already finished the activity in that
        // case, so this branch is not reached from the screen.
        if (sharedPref.getString("deviceModel", "").equals("Minicube")){
            minicube_unlink_redemption();
        } else if (sharedPref.getString("deviceModel", "").equals("Brarelix")) {
            brarelix_unlink_redemption();
        }

    }

    /**
     * Only runs the database step when isConnected() is true. The confirm dialog opens inside the
     * read callback, so it appears only after the database has answered. Offline, a warning dialog
     * is shown and nothing is written.
     */
    public void minicube_unlink_redemption() {
        if (isConnected()) { // if there is an internet connection
            final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();

            // Unix time in whole seconds, taken when the button is pressed rather than when unlink
            // is confirmed. Integer division drops the milliseconds before the cast, e.g. 12345678
            // ms becomes 12345.0.
            final Double date = (double) (System.currentTimeMillis() / 1000L);


            // The snapshot itself is never read. The one-shot read only delays the dialog until
            // the database responds.
            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The confirm button carries the cancel text and only dismisses. The
                    // cancel-side button carries the unlink text and does the writes, so button
                    // labels and roles are crossed on purpose.
                    new SweetAlertDialog(RedemptionUnlinkActivity.this, SweetAlertDialog.WARNING_TYPE)

                            .setTitleText(getResources().getString(R.string.reminder))

                            .setContentText(getResources().getString(R.string.reminder_info))

                            .setConfirmText(getResources().getString(R.string.cancel))

                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override

                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismissWithAnimation();

                                }

                            })

                            .setCancelButton(getResources().getString(R.string.unlink), new SweetAlertDialog.OnSweetClickListener() {

                                // The four database calls are sent without completion listeners
                                // and are not awaited. The activity finishes straight after
                                // queuing them, so the user sees no success or failure of the
                                // writes.
                                @Override

                                public void onClick(SweetAlertDialog sDialog) {

                                    // setUp current userdata device redeemed to disconnected
                                    myRef.child("userData")
                                            .child(mAuth.getUid())
                                            .child("redeemedDevices")
                                            .child("Minicube").removeValue();

                                    // setup redemption status back to active
                                    myRef.child("redeemedPromoCode")
                                            .child("Minicube")
                                            .child(redemptionCode)
                                            .child("currentActive").setValue("true");

                                    // setup user ID to nil
                                    myRef.child("redeemedPromoCode")
                                            .child("Minicube")
                                            .child(redemptionCode)
                                            .child("userID").setValue("nil");

                                    // setup current time
                                    myRef.child("redeemedPromoCode")
                                            .child("Minicube")
                                            .child(redemptionCode)
                                            .child("dateRedeemed").setValue(date);

                                    // clear the redeemed status inside the application sharedPreference
                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", 0).edit();


                                    // save the data to the sharedpreference
                                    editor.putBoolean("miniRedeemedStatus", false);
                                    // commit writes the preference synchronously, so the false
                                    // flag is stored before finish closes the screen.
                                    editor.commit();

                                    // finish is requested before the dialog's dismissal; the
                                    // dismissal still targets the dialog object passed to this
                                    // listener.
                                    finish();

                                    sDialog.dismissWithAnimation();

                                }

                            })

                            .show();

                }

                @Override

                public void onCancelled(DatabaseError databaseError) {

                    // A failed read is only logged; no dialog appears, so pressing unlink
                    // seemingly does nothing.
                    Log.e("TAG", "Failed to read app title value.", databaseError.toException());

                }

            });


        } else {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.no_internet))
                    .setContentText(getResources().getString(R.string.no_internet_des))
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
     * Follows the same steps as minicube_unlink_redemption, with three differences: its dialog
     * texts are hard-coded literals instead of string resources, its database writes go under this
     * model's own node, and it clears the 1300RedeemedStatus flag.
     */
    public void brarelix_unlink_redemption() {
        if (isConnected()) { // if there is an internet connection
            final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();

            // Seconds since the epoch with milliseconds dropped by integer division, as in the
            // other unlink path.
            final Double date = (double) (System.currentTimeMillis() / 1000L);


            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    new SweetAlertDialog(RedemptionUnlinkActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Reminder")
                            .setContentText("Please record your redemption code!")
                            .setConfirmText("Cancel")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .setCancelButton("Unlink!", new SweetAlertDialog.OnSweetClickListener() {
                                // Same order as the other path: remove the user's device entry,
                                // mark the code active, reset its userID and stamp the time, all
                                // without waiting for the server.
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    // setUp current userdata device redeemed to disconnected
                                    myRef.child("userData")
                                            .child(mAuth.getUid())
                                            .child("redeemedDevices")
                                            .child("Digi1300").removeValue();

                                    // setup redemption status back to active
                                    myRef.child("redeemedPromoCode")
                                            .child("Digi1300")
                                            .child(redemptionCode)
                                            .child("currentActive").setValue("true");

                                    // setup user ID to nil
                                    myRef.child("redeemedPromoCode")
                                            .child("Digi1300")
                                            .child(redemptionCode)
                                            .child("userID").setValue("nil");

                                    // setup current time
                                    myRef.child("redeemedPromoCode")
                                            .child("Digi1300")
                                            .child(redemptionCode)
                                            .child("dateRedeemed").setValue(date);

                                    // clear the redeemed status inside the application sharedPreference
                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", 0).edit();


                                    // save the data to the sharedpreference
                                    editor.putBoolean("1300RedeemedStatus", false);
                                    // Synchronous commit so the cleared flag survives the finish
                                    // below.
                                    editor.commit();

                                    finish();

                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();

                }

                @Override

                public void onCancelled(DatabaseError databaseError) {

                    // Errors are only logged, with the same message as the other unlink path.
                    Log.e("TAG", "Failed to read app title value.", databaseError.toException());

                }

            });


        } else {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.no_internet))
                    .setContentText(getResources().getString(R.string.no_internet_des))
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
     * Returns true only when an active network exists and is connected or still connecting. A null
     * active network, e.g. airplane mode, gives false.
     */
    public boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
