package com.brarelix.digipaslevelconsolidated;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Reads a redemption code from a QR code through the camera. Each preview frame (NV21, the camera's default
 * preview format, whose first width x height bytes are the luminance) is decoded as a QR code; the text goes to
 * RedemptionActivity.scan_redemption_code, which RedemptionActivity shows in its code field when it resumes,
 * and the screen closes.
 */
public class QrCodeScannerActivity extends AppCompatActivity
        implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceView mCameraPreview;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        mCameraPreview = (SurfaceView) findViewById(R.id.preview_view);
        mCameraPreview.getHolder().addCallback(this);
        // The camera opens once it is allowed: the screen resumes when the permission dialog closes.
        if (!cameraAllowed()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean cameraAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCamera == null && cameraAllowed()) {
            try {
                mCamera = Camera.open();
                mPreviewSize = mCamera.getParameters().getPreviewSize();
                mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
            } catch (Exception e) {
                Toast.makeText(this, "Unable to open camera.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
                0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            RedemptionActivity.scan_redemption_code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            camera.setPreviewCallback(null);
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: the next one is read.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
