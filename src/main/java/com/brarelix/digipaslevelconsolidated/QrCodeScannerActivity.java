package com.brarelix.digipaslevelconsolidated;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Reads a redemption code from a QR code through the camera. (Its behaviour comes with the redemption issue.)
 */
public class QrCodeScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
