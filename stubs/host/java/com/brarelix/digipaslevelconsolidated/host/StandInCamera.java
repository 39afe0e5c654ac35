/*
 * Host side (compiled with the tests, on Robolectric's camera shadow): the phone's camera looking at a picture a
 * run gives it (sees). While the app's preview runs it delivers that picture to the app's preview callback as
 * preview frames every 100 ms, in the camera's default preview format (NV21 at the parameters' preview size, the
 * picture fitted in the middle of a white frame); takePicture answers with the picture as a JPEG. inUse() is the
 * camera whose preview the app started last (isPreviewing, isReleased). As a phone's camera service, it opens only
 * for an app that holds the CAMERA permission. A test class turns it on with
 * @Config(shadows = StandInCamera.class).
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    private static final long FRAME_MS = 100;
    private static Bitmap picture;
    private static StandInCamera inUse;

    @RealObject
    private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean streaming;

    /** What the camera looks at from now on. */
    public static void sees(Bitmap bitmap) {
        picture = bitmap;
    }

    /** The camera whose preview the app started last. */
    public static StandInCamera inUse() {
        return inUse;
    }

    @Implementation
    protected static Camera open() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        inUse = this;
        if (!streaming) {
            streaming = true;
            main.postDelayed(this::frame, FRAME_MS);
        }
    }

    private void frame() {
        if (!isPreviewing() || isReleased()) {
            streaming = false;
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (picture != null) invokePreviewCallback(nv21(size.width, size.height));
        main.postDelayed(this::frame, FRAME_MS);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        main.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        });
    }

    /** The picture fitted into a width x height frame, as NV21: the luminance plane, then V/U pairs at half size. */
    private static byte[] nv21(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
        float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
        canvas.drawBitmap(picture, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = width * height + (y / 2) * width + x;
                    yuv[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
