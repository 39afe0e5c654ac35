/*
 * Signs a user in with Firebase email/password authentication, enforces a per-account login quota
 * stored in the Realtime Database, and copies account and device-redemption state into the
 * "MyPref" shared preferences before opening ScanActivity. The login button handler saves the
 * typed email, shows a spinner, authenticates, reads the database root once, and then either
 * counts the login or, if the quota is used up, signs out and offers a reset through two warning
 * dialogs. Confirming both dialogs calls resetAccount, which signs in again with the email and
 * password that the last login attempt kept in static fields, and which applies its own limit on
 * resets. Both paths write the same Minicube and Digi1300 redemption flags into the preferences.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

/**
 * The fields that carry values from a login attempt into its nested callbacks and into
 * resetAccount are static, so all instances of this activity share them and they outlive any one
 * instance.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Firebase authentication entry point; onBackPressed fetches the instance again before signing
     * out.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    /**
     * Loading indicator and its backdrop image; spinAnimation and stopSpinAnimation always change
     * the visibility of both together.
     */
    private SpinKitView spinKitView;
    private ImageView image_bck;
    private static String company;
    /**
     * Counters and limits read from the database snapshot through hashCode(); for a non-negative
     * Long that fits in an int this is the number itself, so a stored 3 becomes 3. They are boxed,
     * so any comparison or addition unboxes them.
     */
    private static Integer current_login, max_login, logon, unlink_time, reset_account_number;
    private static String redemption_code;
    private EditText login_email, login_password;
    /**
     * Set by btn_login and read again by resetAccount, so resetAccount must only run after a login
     * attempt has stored both.
     */
    private static String email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // initialize for spin_kit view
        setContentView(R.layout.activity_login);
        // Both views must be found here before any button handler calls spinAnimation or
        // stopSpinAnimation, which read and change their visibility.
        spinKitView = findViewById(R.id.spin_kit_log);
        image_bck = findViewById(R.id.image_background_log);

        login_email = findViewById(R.id.login_email);
        login_password = findViewById(R.id.login_password);


        // retrieve data from sharedPref
        // shared pref is a data storage inside android that saved as XML Data
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        // An absent key gives an empty field. Because btn_login removes the "password" key on
        // every press, the password field comes back empty here after any login attempt.
        login_email.setText(pref.getString("email",""));
        login_password.setText(pref.getString("password",""));


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Click handler for the forgotten-password control; opens FogotPasswordActivity with request
     * code 1.
     */
    public void btn_forgetpassword(View v) {
        Intent fg = new Intent(this, FogotPasswordActivity.class);
        startActivityForResult(fg, 1);
    }


    /**
     * Click handler for the sign-up control; opens RegisterActivity with the same request code 1.
     */
    public void btn_signup(View v) {
        Intent su = new Intent(this, RegisterActivity.class);
        startActivityForResult(su, 1);
    }

    /**
     * Click handler for the login button. It only starts the sign-in and then returns; all later
     * work runs in the completion listener and in the single database read nested inside it.
     */
    public void btn_login(View v) {
        // The keyboard is hidden first so that it does not cover the spinner or the toast shown
        // later.
        hideKeyboard(v);
        // Stored in the static fields so that a later resetAccount can sign in again with the same
        // credentials.
        email = login_email.getText().toString();
        password = login_password.getText().toString();


        // save inputted email and password into sharedPref
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode
        // The callbacks below capture this editor and reuse it for several commits; each commit
        // writes the changes queued since the previous one.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("access", true);
        editor.putString("email", email);
        // Only the email is kept for prefilling. The stored password is deleted on every attempt,
        // including empty or failed ones.
        editor.remove("password");
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is not checked.
        editor.commit();


        // spinAnimation toggles rather than just shows, so if the spinner is already visible this
        // call hides it.
        spinAnimation(); // activate the spin kit animation

        // root reference of the Realtime Database
        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();

        // Both fields must be non-empty. Otherwise no network call is made, and the else branch
        // turns the spinner off and shows a warning.
        if (!email.equals("") && !password.equals("")) {
            // The listener is bound to this activity, so the Tasks library removes it if the
            // activity stops before sign-in completes.
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {

                                // Reads the whole database root once instead of only this user's
                                // node, because the promo-code branches also need the
                                // redeemedPromoCode subtree.
                                myRef.addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                // If a node is missing, getValue() returns null and
                                                // hashCode() then throws inside this callback. A
                                                // stored number such as 2 comes back as a Long, and
                                                // hashCode gives 2.
                                                current_login = dataSnapshot.child("userData").child( mAuth.getUid()).child("currentLogin").getValue().hashCode();
                                                max_login = dataSnapshot.child("userData").child( mAuth.getUid()).child("maxLogin").getValue().hashCode();

                                                // Quota check. With maxLogin 3 and currentLogin 2,
                                                // the difference 1 admits the login and currentLogin
                                                // becomes 3. With currentLogin 3, the difference 0
                                                // leads to the reset dialogs instead.
                                                if ((max_login - current_login) > 0) {
                                                    stopSpinAnimation(); // stop the spin kit animation
                                                    Toasty.success(LoginActivity.this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT, true).show();

                                                    // ScanActivity is started before the counter and the
                                                    // preferences are written; those writes still run
                                                    // later in this same callback.
                                                    Intent intent = new Intent(LoginActivity.this, ScanActivity.class);
                                                    startActivity(intent);

                                                    // setValue is asynchronous, and its completion is
                                                    // not observed here.
                                                    myRef.child("userData").child(mAuth.getUid()).child("currentLogin").setValue(current_login + 1);
                                                    myRef.child("userData").child(mAuth.getUid()).child("lastLoggedInPlatform").setValue("Android");

                                                    // logon holds the new count so that the preferences
                                                    // match the value written to the database; for
                                                    // example, 2 read becomes 3 stored.
                                                    logon = current_login + 1;
                                                    // toString() throws if the company node is missing,
                                                    // because getValue() then returns null.
                                                    company = dataSnapshot.child("userData").child( mAuth.getUid()).child("company").getValue().toString();

                                                    editor.putInt("max_login", max_login);
                                                    editor.putInt("current_login", logon);
                                                    editor.putString("company", company);
                                                    // codeTransferred is reset to false on every
                                                    // successful login, and again inside the Minicube
                                                    // branches below.
                                                    editor.putBoolean("codeTransferred",false);
                                                    editor.commit();



                                                    // save the status of miniCube Redemption
                                                    if (dataSnapshot.child("userData").child(mAuth.getUid()).hasChild("redeemedDevices")) {

                                                        // For each device key, the stored redemptionCode
                                                        // decides the source. Either of the two IAP marker
                                                        // strings means an in-app purchase; any other value
                                                        // is treated as a promo code.
                                                        if (dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").hasChild("Minicube")) {

                                                            redemption_code = dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").getValue().toString();

                                                            // check if the purchase from IAP or promo code
                                                            if (redemption_code.equals("FROM IAP Android") || redemption_code.equals("FROM IAP IOS")) {
                                                                // For an in-app purchase only the purchase flag is
                                                                // set; the unlink count and code keys keep whatever
                                                                // they held before.
                                                                editor.putBoolean("miniPurchaseStatus",true);

                                                            } else  {
                                                                // The promo code itself is used as a key under
                                                                // redeemedPromoCode/Minicube. If that code or its
                                                                // noOfUnlink child is absent, getValue() is null and
                                                                // hashCode() throws.
                                                                unlink_time = dataSnapshot.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                                                editor.putInt("unlink_time", unlink_time);
                                                                editor.putString("redemption_code", redemption_code);
                                                                editor.putBoolean("miniPurchaseStatus",false);
                                                            }

                                                            // save shared pref
                                                            editor.putBoolean("miniRedeemedStatus", true);
                                                            editor.putBoolean("codeTransferred",false);
                                                            editor.commit();


                                                        } else {
                                                            // The user has redeemed devices but no Minicube, so
                                                            // both Minicube flags are cleared.
                                                            editor.putBoolean("miniRedeemedStatus", false);
                                                            editor.putBoolean("miniPurchaseStatus",false);
                                                            editor.putBoolean("codeTransferred",false);
                                                            editor.commit();
                                                        }



                                                        // save the status of 1300 Redemption
                                                        if (dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").hasChild("Digi1300")) {

                                                            // Mirrors the Minicube branch but writes prefixed
                                                            // keys (1300PurchaseStatus, 1300_unlink_time,
                                                            // 1300redemption_code), so the two devices never
                                                            // overwrite each other's entries.
                                                            redemption_code = dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("redemptionCode").getValue().toString();

                                                            // check if the purchase from IAP or promo code
                                                            if (redemption_code.equals("FROM IAP Android") || redemption_code.equals("FROM IAP IOS")) {
                                                                editor.putBoolean("1300PurchaseStatus",true);

                                                            } else  {
                                                                // Same promo lookup as for Minicube, but under the
                                                                // Digi1300 subtree.
                                                                unlink_time = dataSnapshot.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                                                editor.putInt("1300_unlink_time", unlink_time);
                                                                editor.putString("1300redemption_code", redemption_code);
                                                                editor.putBoolean("1300PurchaseStatus",false);
                                                            }

                                                            // save shared pref
                                                            editor.putBoolean("1300RedeemedStatus", true);
                                                            editor.commit();


                                                        } else {
                                                            // No Digi1300 entry under redeemedDevices, so both
                                                            // Digi1300 flags are cleared.
                                                            editor.putBoolean("1300RedeemedStatus", false);
                                                            editor.putBoolean("1300PurchaseStatus",false);
                                                            editor.commit();
                                                        }


                                                    } else {
                                                        // There is no redeemedDevices node at all, so all
                                                        // four device flags are set to false in one commit.
                                                        editor.putBoolean("miniRedeemedStatus", false);
                                                        editor.putBoolean("miniPurchaseStatus",false);

                                                        editor.putBoolean("1300RedeemedStatus", false);
                                                        editor.putBoolean("1300PurchaseStatus",false);
                                                        editor.commit();
                                                    }

                                                } else {
                                                    // Quota used up. The new session is signed out so
                                                    // that the user is not left logged in while choosing
                                                    // whether to reset.
                                                    stopSpinAnimation();
                                                    // Signing out here is why resetAccount has to
                                                    // authenticate again with the stored credentials.
                                                    mAuth.signOut();

                                                    // The first dialog asks whether to reset, and
                                                    // "later" just closes it. Confirming opens a second
                                                    // confirmation dialog, and only that dialog's
                                                    // confirm button calls resetAccount.
                                                    new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                            .setTitleText(getResources().getString(R.string.logged_in))
                                                            .setContentText(getResources().getString(R.string.want_to_reset))
                                                            .setCancelButton(getResources().getString(R.string.later), new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sDialog) {
                                                                    sDialog.dismissWithAnimation();
                                                                }
                                                            })

                                                            .setConfirmText(getResources().getString(R.string.yes))
                                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sDialog) {
                                                                    sDialog.dismissWithAnimation();

                                                                    // ask for confirmation before resetting; resetAccount() only allows it within 3 times

                                                                    new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                                            .setTitleText(getResources().getString(R.string.sure))
                                                                            .setContentText(getResources().getString(R.string.reset_info))
                                                                            .setCancelButton(getResources().getString(R.string.later), new SweetAlertDialog.OnSweetClickListener() {
                                                                                @Override
                                                                                public void onClick(SweetAlertDialog sDialog) {
                                                                                    sDialog.dismissWithAnimation();
                                                                                }
                                                                            })

                                                                            .setConfirmText(getResources().getString(R.string.yes))
                                                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                                @Override
                                                                                public void onClick(SweetAlertDialog sDialog) {
                                                                                    sDialog.dismissWithAnimation();
                                                                                    // Runs after both dialogs are dismissed; it uses the
                                                                                    // static email and password set at the start of this
                                                                                    // login attempt.
                                                                                    resetAccount();
                                                                                }
                                                                            })


                                                                            .show();
                                                                }
                                                            })


                                                            .show();
                                                }

                                            }

                                            @Override
                                            public void onCancelled(DatabaseError error) {
                                                // Failed to read value
                                                Log.e("TAG", "Failed to read app title value.", error.toException());
                                                // A failed or denied read also signs the user out,
                                                // so a session never stays active without the quota
                                                // having been checked.
                                                stopSpinAnimation();
                                                mAuth.signOut();
                                                Toasty.error(getApplicationContext(), error.toException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                                            }
                                        });

                            } else {
                                // Sign in fails
                                stopSpinAnimation();
                                // getException() is non-null for an unsuccessful task, and its
                                // localized message is shown unchanged.
                                Toasty.error(getApplicationContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                            }
                        }
                    });
        } else {
            // Empty input: the spinner turned on above is turned off again.
            stopSpinAnimation();
            Toasty.warning(this, getResources().getString(R.string.input_fields), Toast.LENGTH_SHORT, true).show();
        }
    }


    /**
     * Repeats the login flow but checks currentResetAccount instead of the login quota. With the
     * limit of three, stored counts 0, 1 and 2 pass and each success adds one, so the fourth
     * request is refused.
     */
    public void resetAccount() {

        // Uses its own editor, separate from the one in btn_login, and commits its own changes.
        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();


        // btn_login turned the spinner off before showing the dialogs, so this toggle shows it
        // again.
        spinAnimation();
        // Authenticates with the static credentials because the earlier session was signed out
        // when the quota was reached.
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            myRef.addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            // Uses the same hashCode conversion as the login
                                            // counters; a missing currentResetAccount node makes
                                            // this line throw.
                                            reset_account_number = dataSnapshot.child("userData").child( mAuth.getUid()).child("currentResetAccount").getValue().hashCode();
                                            max_login = dataSnapshot.child("userData").child( mAuth.getUid()).child("maxLogin").getValue().hashCode();


                                            // For example, a count of 2 passes and is written back
                                            // as 3; at 3 the else branch refuses and signs out.
                                            if (reset_account_number < 3) {
                                                stopSpinAnimation(); // stop the spin kit animation
                                                Toasty.success(LoginActivity.this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT, true).show();

                                                Intent intent = new Intent(LoginActivity.this, ScanActivity.class);
                                                startActivity(intent);

                                                // Only the reset count is written back; currentLogin
                                                // in the database keeps its value.
                                                myRef.child("userData").child(mAuth.getUid()).child("currentResetAccount").setValue(reset_account_number + 1);

                                                myRef.child("userData").child(mAuth.getUid()).child("lastLoggedInPlatform").setValue("Android");

                                                company = dataSnapshot.child("userData").child( mAuth.getUid()).child("company").getValue().toString();
                                                editor.putInt("max_login", max_login);
                                                // current_login in the preferences is set to
                                                // max_login, so the stored count equals the limit,
                                                // for example 3 and 3.
                                                editor.putInt("current_login", max_login);
                                                editor.putString("company", company);
                                                editor.commit();


                                                // save the status of miniCube Redemption
                                                if (dataSnapshot.child("userData").child(mAuth.getUid()).hasChild("redeemedDevices")) {

                                                    // Applies the same redemption rules as btn_login,
                                                    // but codeTransferred is not written on this path.
                                                    if (dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").hasChild("Minicube")) {

                                                        redemption_code = dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Minicube").child("redemptionCode").getValue().toString();

                                                        // check if the purchase from IAP or promo code
                                                        if (redemption_code.equals("FROM IAP Android") || redemption_code.equals("FROM IAP IOS")) {
                                                            editor.putBoolean("miniPurchaseStatus",true);

                                                        } else  {
                                                            // Same promo-code lookup as in btn_login; an unknown
                                                            // code or a missing noOfUnlink child throws here.
                                                            unlink_time = dataSnapshot.child("redeemedPromoCode").child("Minicube").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                                            editor.putInt("unlink_time", unlink_time);
                                                            editor.putString("redemption_code", redemption_code);
                                                            editor.putBoolean("miniPurchaseStatus",false);
                                                        }

                                                        // save shared pref
                                                        editor.putBoolean("miniRedeemedStatus", true);
                                                        editor.commit();


                                                    } else {
                                                        editor.putBoolean("miniRedeemedStatus", false);
                                                        editor.putBoolean("miniPurchaseStatus",false);
                                                        editor.commit();
                                                    }


                                                    // save the status of 1300 Redemption
                                                    if (dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").hasChild("Digi1300")) {

                                                        // The Digi1300 branch again writes its own prefixed
                                                        // keys, separate from the Minicube ones.
                                                        redemption_code = dataSnapshot.child("userData").child(mAuth.getUid()).child("redeemedDevices").child("Digi1300").child("redemptionCode").getValue().toString();

                                                        // check if the purchase from IAP or promo code
                                                        if (redemption_code.equals("FROM IAP Android") || redemption_code.equals("FROM IAP IOS")) {
                                                            editor.putBoolean("1300PurchaseStatus",true);

                                                        } else  {
                                                            unlink_time = dataSnapshot.child("redeemedPromoCode").child("Digi1300").child(redemption_code).child("noOfUnlink").getValue().hashCode();
                                                            editor.putInt("1300_unlink_time", unlink_time);
                                                            editor.putString("1300redemption_code", redemption_code);
                                                            editor.putBoolean("1300PurchaseStatus",false);
                                                        }

                                                        // save shared pref
                                                        editor.putBoolean("1300RedeemedStatus", true);
                                                        editor.commit();


                                                    } else {
                                                        editor.putBoolean("1300RedeemedStatus", false);
                                                        editor.putBoolean("1300PurchaseStatus",false);
                                                        editor.commit();
                                                    }


                                                } else {
                                                    // No redeemedDevices node: all four device flags are
                                                    // cleared in a single commit.
                                                    editor.putBoolean("miniRedeemedStatus", false);
                                                    editor.putBoolean("miniPurchaseStatus",false);

                                                    editor.putBoolean("1300RedeemedStatus", false);
                                                    editor.putBoolean("1300PurchaseStatus",false);
                                                    editor.commit();
                                                }

                                            } else {
                                                // Reset limit reached. The user is signed out and
                                                // shown a dialog whose only button is OK, so no
                                                // further action follows from it.
                                                stopSpinAnimation();
                                                mAuth.signOut();

                                                new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                        .setTitleText(getResources().getString(R.string.reset_too_many_times))
                                                        .setContentText(getResources().getString(R.string.contact_us))

                                                        .setConfirmText(getResources().getString(R.string.ok))
                                                        .show();



                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {
                                            // Failed to read value
                                            Log.e("TAG", "Failed to read app title value.", error.toException());
                                            // A failed read ends the session exactly as on the
                                            // login path, and the error text is shown as a toast.
                                            stopSpinAnimation();
                                            mAuth.signOut();
                                            Toasty.error(getApplicationContext(), error.toException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                                        }
                                    });

                        } else {
                            // Sign in fails
                            stopSpinAnimation();
                            Toasty.error(getApplicationContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
    }

    /**
     * Hides the soft keyboard using the window token of the tapped view; flag 0 sets no extra
     * conditions for hiding.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Works only if the view is still attached, since a detached view has no window token.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * Toggles rather than shows: it flips both views between GONE and VISIBLE based on the
     * spinner's current state. A spinner that is INVISIBLE counts as not GONE, so both views would
     * be set to GONE.
     */
    public void spinAnimation() {
        if (spinKitView.getVisibility() == View.GONE) {
            spinKitView.setVisibility(View.VISIBLE);
            image_bck.setVisibility(View.VISIBLE);
        } else {
            spinKitView.setVisibility(View.GONE);
            image_bck.setVisibility(View.GONE);
        }
    }

    /**
     * Only hides. If the spinner is already GONE or INVISIBLE nothing changes, so every exit path
     * can call it.
     */
    public void stopSpinAnimation(){
        if (spinKitView.getVisibility() == View.VISIBLE) {
            spinKitView.setVisibility(View.GONE);
            image_bck.setVisibility(View.GONE);
        }
    }


    // user presses the back button
    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first. The sign-out below then ends any
        // session that a login here opened.
        super.onBackPressed();
        mAuth = FirebaseAuth.getInstance();

        // sign out user
        if (mAuth.getCurrentUser() != null) {
            // This runs only when a user is signed in; finish() is called again on the already
            // finishing activity.
            mAuth.signOut();
            finish();
        }


    }
}
