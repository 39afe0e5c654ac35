/*
 * The start screen; its one button opens the login screen.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The launcher screen: it leads to the login. */
public class FirstPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page);
    }

    /**
     * Opens the login on top of this screen, which stays on the back stack because nothing here
     * finishes it.
     */
    public void btn_start(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }
}
