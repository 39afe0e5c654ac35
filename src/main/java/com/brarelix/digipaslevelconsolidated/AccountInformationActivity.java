/*
 * Shows the signed-in account's details, all read from the "MyPref" shared preferences: the email,
 * the login counts and the redeem or purchase status of two products. onCreate fills the views
 * from the cached values straight away. If a network is available, it also reads the database
 * once, copies currentLogin and maxLogin for the current user id into the preferences, and calls
 * showInfo again so the screen picks up the fresh counts.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AccountInformationActivity extends AppCompatActivity {

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    private TextView email;
    private TextView smartCubeRedeemStatus;
    private TextView brarelixRedeemStatus;
    private TextView numberOfLogon;
    private TextView totalNoLogin;
    private LinearLayout logonLinear;
    private LinearLayout totalLinear;
    private Integer current;
    private Integer total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);

        email = findViewById(R.id.email);
        smartCubeRedeemStatus = findViewById(R.id.smartCubeRedeemStatus);
        brarelixRedeemStatus = findViewById(R.id.brarelixRedeemStatus);
        numberOfLogon = findViewById(R.id.current_number);
        totalNoLogin = findViewById(R.id.total_number);
        logonLinear = findViewById(R.id.logon_liner);
        totalLinear = findViewById(R.id.total_liner);

        DatabaseReference refApp = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode
        final SharedPreferences.Editor editor = pref.edit();

        // Without a connection the database read is skipped, and the screen keeps whatever the
        // preferences already hold.
        if (isConnected()) {
            // A single-value listener on the root reads the whole tree once; its callback arrives
            // later, after the showInfo call below has already drawn the cached values.
            refApp.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // For a whole number the database returns a Long, and its hashCode equals the
                    // value as an int when it fits, so 3 stays 3.
                    current = dataSnapshot.child("userData").child(mAuth.getUid()).child("currentLogin").getValue().hashCode();
                    total = dataSnapshot.child("userData").child(mAuth.getUid()).child("maxLogin").getValue().hashCode();

                    editor.putInt("current_login", current);
                    editor.putInt("max_login", total);
                    // The commit must come before showInfo, because showInfo reads the counts back
                    // from the preferences rather than from these fields.
                    editor.commit();

                    showInfo();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("TAG", "Failed to read app title value.", databaseError.toException());
                }
            });
        }

        showInfo();

    }

    /**
     * Returns true when an active network exists and is connected or still connecting; with no
     * active network it returns false.
     */
    public boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(this.getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            return true;

        return false;
    }

    public void btn_close(final View view) {

        finish();
    }

    public void showInfo() {

        final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode

        email.setText(pref.getString("email", ""));

        // Both counts default to 1, which hides the login rows until a larger maximum has been
        // stored.
        current = pref.getInt("current_login", 1);
        total = pref.getInt("max_login", 1);
        // For example, max_login 3 and current_login 2 show both rows with the values 2 and 3;
        // max_login 1 hides them.
        if (total > 1) {
            logonLinear.setVisibility(View.VISIBLE);
            totalLinear.setVisibility(View.VISIBLE);
            numberOfLogon.setText(current.toString());
            totalNoLogin.setText(total.toString());
        } else {
            logonLinear.setVisibility(View.GONE);
            totalLinear.setVisibility(View.GONE);
        }
        // Redeemed and purchased shows the purchased text, redeemed alone shows the redeemed text,
        // and anything else shows not redeemed; the second product below follows the same rule
        // with its own keys.
        if (pref.getBoolean("miniRedeemedStatus", false)) {
            if (pref.getBoolean("miniPurchaseStatus", false)) {
                smartCubeRedeemStatus.setText(getResources().getString(R.string.purchased));
            } else {
                smartCubeRedeemStatus.setText(getResources().getString(R.string.redeemed));
            }

        } else {
            smartCubeRedeemStatus.setText(getResources().getString(R.string.not_redeem));
        }

        if (pref.getBoolean("1300RedeemedStatus", false)) {
            if (pref.getBoolean("1300PurchaseStatus", false)) {
                brarelixRedeemStatus.setText(getResources().getString(R.string.purchased));
            } else {
                brarelixRedeemStatus.setText(getResources().getString(R.string.redeemed));
            }

        } else {
            brarelixRedeemStatus.setText(getResources().getString(R.string.not_redeem));
        }
    }
}
