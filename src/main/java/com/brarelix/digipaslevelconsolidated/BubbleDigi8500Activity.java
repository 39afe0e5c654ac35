package com.brarelix.digipaslevelconsolidated;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The DWL8500's two-axis bubble screen, drawn by BubbleView. The view is made in code (its one-argument
 * constructor sets the scale it draws with) and gets the level's X/Y each time BluetoothLeService8000 has
 * decoded a frame; it reads the three flags below.
 */
public class BubbleDigi8500Activity extends AppCompatActivity {
    public static boolean bubble_alt_on = false;
    public static boolean bubble_enlarge_on = false;
    public static boolean bubble_abs_on = false;

    BubbleView mBubbleView;

    // Registered while the screen is in the foreground.
    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBubbleView.xyvalue(MainDigi8500Activity.xvalue, MainDigi8500Activity.yvalue);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BubbleView draws for a landscape screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mBubbleView = new BubbleView(this);
        setContentView(mBubbleView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mDataReceiver, new IntentFilter(LevelGattService.ACTION_DATA_AVAILABLE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mDataReceiver);
    }
}
