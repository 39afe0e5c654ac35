/*
 * Displays the activity_angle_axis_digi8500 layout and does nothing more; no views are looked up
 * or given handlers.
 */
package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AngleAxisDigi8500Activity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angle_axis_digi8500);


    }
}
