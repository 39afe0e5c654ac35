/*
 * Shows the redemption-purchased layout and closes itself when btn_close is invoked, returning to
 * the screen that started it.
 */
package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class RedemptionPurchasedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption_purchased);
    }

    public void btn_close(View view) {
        finish();
    }

}
