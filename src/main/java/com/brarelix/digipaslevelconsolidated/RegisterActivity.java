/*
 * Registers a new email-and-password account. btn_register reads the three fields and toggles a
 * loading spinner. It then checks that no field is empty, that the email passes emailValidator and
 * that the passwords match, before asking FirebaseAuth to create the user. On success, the
 * completion callback writes a profile map under userData/<uid> and seeds the MyPref preferences.
 * It then shows a dialog that cannot be cancelled, whose OK button opens ScanActivity. Each
 * failure branch hides the spinner and shows a Toasty message or the auth error. The remaining
 * handlers hide the keyboard and open the policy and terms pages through ACTION_VIEW intents.
 */
package com.brarelix.digipaslevelconsolidated;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity {


    /**
     * Static fields, so they outlive any single activity instance. btn_register overwrites all
     * three on every press, and the async auth callback reads email after the press has returned.
     */
    private static String email, password, confirm_password;

    //Store our instance variable
    private FirebaseAuth mAuth;
    /**
     * Used to build the userData/<uid> path where the new profile is stored.
     */
    private FirebaseDatabase mDatabase;
    private DatabaseReference Database;
    /**
     * The spinner and image_bck are shown and hidden together as one loading overlay.
     */
    private SpinKitView spinKitView;
    private ImageView image_bck;
    /**
     * Kept as a field so the confirm listener can dismiss the same dialog it belongs to.
     */
    SweetAlertDialog signupDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        spinKitView = findViewById(R.id.spin_kit_reg);
        image_bck = findViewById(R.id.image_background_reg);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        Database = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void btn_register(View v) {

        hideKeyboard(v);

        EditText register_email = findViewById(R.id.register_email); // get id from xml layout
        EditText register_password = findViewById(R.id.register_password); // get id from xml layout
        EditText register_cpassword = findViewById(R.id.register_cpassword); // get id from xml layout

        email = register_email.getText().toString();
        password = register_password.getText().toString();
        confirm_password = register_cpassword.getText().toString();

        // Toggles rather than only showing: a second press while the spinner is visible hides it.
        // Each validation failure below hides it again, and the auth callback hides it on both
        // success and error.
        if (spinKitView.getVisibility() == View.GONE) {
            spinKitView.setVisibility(View.VISIBLE);
            image_bck.setVisibility(View.VISIBLE);
        } else{
            spinKitView.setVisibility(View.GONE);
            image_bck.setVisibility(View.GONE);
        }


        // check if any of the required fields is empty
        if (!email.equals("") && !confirm_password.equals("") && !password.equals("")) {

            if (emailValidator(email)) {

                // check if the password and confirm password is matching
                if (password.equals(confirm_password)) {


                    //start the process
                    mAuth.createUserWithEmailAndPassword(email, password)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {

                                        //when the registration succeeds
                                        FirebaseUser user = mAuth.getCurrentUser();
                                        //get the current system unix timestamp
                                        Double dateRegistered = (double) (System.currentTimeMillis() / 1000L);

                                        Map<String, Object> userData = new HashMap<>();
                                        userData.put("email", email); //user Email
                                        userData.put("userId", user.getUid()); // unique user ID
                                        userData.put("dateRegistered", dateRegistered);
                                        userData.put("company", "nil");
                                        userData.put("lastLoggedInPlatform", "Android");

                                        // The counter starts at 1 because registration leaves the
                                        // new user signed in on this device.
                                        userData.put("currentLogin", 1); // User has logged in

                                        userData.put("maxLogin", 1); // User is allowed to only login on 1 device

                                        // The reset counter starts at zero for a new account.
                                        userData.put("currentResetAccount", 0);

                                        // setValue replaces the whole userData/<uid> node with
                                        // this map. It is not awaited, so the dialog below can
                                        // appear before the write reaches the server.
                                        mDatabase.getReference("userData").child(user.getUid()).setValue(userData);

                                        spinKitView.setVisibility(View.GONE);
                                        image_bck.setVisibility(View.GONE);

                                        // save the shared preference for max login
                                        // get the preferences variable
                                        SharedPreferences sp = getApplicationContext()
                                                .getSharedPreferences("MyPref", 0);

                                        SharedPreferences.Editor editor = sp.edit();

                                        editor.putBoolean("access", true);
                                        editor.putString("email", email);
                                        // Removes any password saved by an earlier sign-in instead
                                        // of storing the new one.
                                        editor.remove("password");
                                        // Keeps the local limit equal to the maxLogin value
                                        // written to the database.
                                        editor.putInt("max_login", 1);

                                        // All four purchase and redemption flags are set to false,
                                        // so status kept from an earlier account on this device
                                        // does not carry over.
                                        editor.putBoolean("miniRedeemedStatus", false);
                                        editor.putBoolean("miniPurchaseStatus", false);
                                        editor.putBoolean("1300RedeemedStatus", false);
                                        editor.putBoolean("1300PurchaseStatus", false);

                                        // commit writes synchronously, so the flags are saved
                                        // before the dialog can lead the user to ScanActivity.
                                        editor.commit();



                                        // display the dialog
                                        signupDialog = new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.WARNING_TYPE);

                                        signupDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                        signupDialog.setTitleText(getResources().getString(R.string.caution));
                                        signupDialog.setContentText(getResources().getString(R.string.caution_info));
                                        signupDialog.setConfirmText(getResources().getString(R.string.ok));


                                        signupDialog.setConfirmClickListener(

                                                new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {

                                                        Toasty.success(RegisterActivity.this, getResources().getString(R.string.sign_up_success), Toast.LENGTH_SHORT, true).show();

                                                        // ScanActivity is started without finishing this
                                                        // activity, which stays on the back stack.
                                                        Intent intent = new Intent(RegisterActivity.this, ScanActivity.class);
                                                        startActivity(intent);

                                                        // dismiss the dialog
                                                        signupDialog.dismiss();

                                                    }
                                                });

                                        // Back and outside taps cannot close the dialog, so OK,
                                        // which opens ScanActivity, is its only way out.
                                        signupDialog.setCancelable(false);
                                        signupDialog.show();

                                    } else {

                                        //show the firebase error to the user

                                        spinKitView.setVisibility(View.GONE);
                                        image_bck.setVisibility(View.GONE);
                                        // The task failed here, so the message comes from its
                                        // exception, e.g. an email already in use, and is shown in
                                        // the auth service's wording.
                                        Toasty.error(getApplicationContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();

                                    }
                                }
                            });
                } else {
                    spinKitView.setVisibility(View.GONE);
                    image_bck.setVisibility(View.GONE);
                    Toasty.warning(this, getResources().getString(R.string.password_match), Toast.LENGTH_SHORT, true).show();
                }
            } else {
                spinKitView.setVisibility(View.GONE);
                image_bck.setVisibility(View.GONE);
                Toasty.warning(this, getResources().getString(R.string.input_email), Toast.LENGTH_SHORT, true).show();
            }
        } else {
            spinKitView.setVisibility(View.GONE);
            image_bck.setVisibility(View.GONE);
            Toasty.warning(this, getResources().getString(R.string.input_fields), Toast.LENGTH_SHORT, true).show();
        }

    }


    public boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        // The pattern is compiled again on each call, and matches() must cover the whole string.
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // Hide virtual keyboard
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the pressed view's window token; flag 0 hides the keyboard without extra
        // conditions.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the privacy policy page in whichever app handles ACTION_VIEW for that web address.
     */
    public void btn_policy(final View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.levelvendor.example/privacy-policy.php"));
        startActivity(intent);
    }

    /**
     * Opens the terms page the same way as btn_policy.
     */
    public void btn_terms(final View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.levelvendor.example/terms-and-conditions.php"));
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, closing this screen.
        super.onBackPressed();
    }
}
