/*
 * Host side (compiled with the tests, on Robolectric's shadows): the phone the app runs on. It gives the state a
 * user who allowed the app's requests has (Bluetooth on, location on, every permission of the manifest granted,
 * network up), runs the services of the manifest when the app binds them and plays its sounds, as the system
 * does; it starts the launcher activity through the manifest as a phone's home screen does, and writes PNG
 * pictures of what a screen shows.
 */
package com.brarelix.digipaslevelconsolidated.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

public final class Phone {
    private Phone() {
    }

    /** Bluetooth (LE) on, location on, the manifest's permissions granted, its services and the sound player running. */
    public static void allowEverything() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInBleLevel.clear();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // As on a phone: unbinding a service does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (ServiceInfo s : info.services) {
            Class<? extends Service> cls = Class.forName(s.name).asSubclass(Service.class);
            Intent bind = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), service.onBind(bind));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Screen frames come when the clock passes them (see frames()), not on their own: the measuring screens
        // start animations on every reading, which would otherwise keep the clock running for ever.
        ShadowChoreographer.setPaused(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Starts the activity that the manifest names for MAIN / LAUNCHER, as the home screen does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(home, 0);
        if (found.isEmpty()) throw new IllegalStateException("The manifest names no launcher activity");
        String name = found.get(0).activityInfo.name;
        Intent start = new Intent(home).setClassName(app.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, start).setup().get();
        frames(100);
        return activity;
    }

    /** Starts the activity that the given one asked for last (its intent as sent), as the system does. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, next).setup().get();
        frames(100);
        return activity;
    }

    /** Lets the given time pass on the main thread: what is due runs, screens lay out and draw their frames. */
    public static void frames(long millis) {
        StandInBleLevel.advertise();
        // One frame at a time: a single long idleFor jumps over work that re-posts itself while a layout is pending.
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** Writes what the activity's window shows (and a dialog over it, if one is given) as a PNG. */
    public static File screenshot(Activity activity, Dialog dialog, File png) throws IOException {
        frames(50);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
