/*
 * Sends a password reset e-mail for the address typed in. An empty entry only shows a warning;
 * otherwise FirebaseAuth is asked to send the e-mail, and the outcome comes back asynchronously to
 * the listener.
 */
package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

/** Asks the sign-in service to send a password reset e-mail. */
public class FogotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fogot_password);
    }

    public void btn_reset(View v) {
        String email = ((EditText) findViewById(R.id.forgot_email)).getText().toString().trim();
        // Surrounding spaces are trimmed first, so an entry of only spaces also counts as empty
        // and sends no request.
        if (email.isEmpty()) {
            Toasty.warning(this, getResources().getString(R.string.input_fields), Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The listener is tied to this activity, so the callback's toasts and finish() act on this
        // screen.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toasty.success(FogotPasswordActivity.this, getResources().getString(R.string.reset_email_sent), Toast.LENGTH_SHORT, true).show();
                    // The screen closes only on success; after a failure it stays open so the
                    // address can be corrected and sent again.
                    finish();
                } else {
                    // Shows the service's own localized reason for the failure.
                    Toasty.error(FogotPasswordActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }
}
