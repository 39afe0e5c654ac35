/*
 * Host side: the app's start on this machine. It runs the app under Robolectric on a phone whose user allowed
 * the app's requests, launches the launcher activity through the manifest and writes a PNG of the screen it
 * shows (target/launcher.png, or the file named by -Dstart.png). Run: mvn -q test -Dtest=AppStart
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone.allowEverything();
        Activity launcher = Phone.launch();
        File png = Phone.screenshot(launcher, null, new File(System.getProperty("start.png", "target/launcher.png")));
        System.out.println("The app started " + launcher.getClass().getSimpleName() + "; its screen is in " + png.getAbsolutePath());
    }
}
