package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.UUID;

/**
 * The hub of the DWL1300 / DWL1500 / DWL1900 family. (Its behaviour comes with the Digi1300 issue.)
 */
public class MainDigi1300Activity extends AppCompatActivity {

    public static final UUID device_Service_UUID = UUID.fromString("00000090-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); // commands (write)
    public static final UUID UUID_3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"); // data (read)

    public static int device_model = 0;
    public static String device_name = "";
    public static int x_value = 0;
    public static int y_value = 0;
    public static float max_spec = 5;
    public static String decimal_type_1 = "%.2f";
    public static String decimal_type_2 = "%.3f";
    public static boolean unit_degree = true;
    public static boolean unit_mm = false;
    public static boolean unit_inch = false;
    public static float abs_offset_dual_x = 0;
    public static float abs_offset_dual_y = 0;
    public static float abs_offset_dual_x2 = 0;
    public static float abs_offset_dual_y2 = 0;
    public static int Ble_Mode = 0;
    public static int cal_count_down = 0;
    public static boolean ready_to_read2 = false;
    public static Boolean triggered_disconnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
