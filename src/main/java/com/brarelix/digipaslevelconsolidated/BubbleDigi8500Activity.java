package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The DWL8500's two-axis bubble screen, drawn by BubbleView. (Its behaviour comes with the DWL8500 issue.)
 */
public class BubbleDigi8500Activity extends AppCompatActivity {
    public static boolean bubble_alt_on = false;
    public static boolean bubble_enlarge_on = false;
    public static boolean bubble_abs_on = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
