/*
 * Starts the app the way its launcher entry would, through Phone.launch, and checks that
 * FirstPageActivity opens. It then clicks the screen's visible button and checks that the next
 * activity started is LoginActivity.
 */
package com.brarelix.digipaslevelconsolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.brarelix.digipaslevelconsolidated.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsThroughTheManifestAndLeadsToLogin() throws Exception {
        Phone.allowEverything();
        Activity launcher = Phone.launch();
        assertTrue(launcher instanceof FirstPageActivity);
        Button login = null;
        // Keeps the last Button among the touchable views; the screen is expected to offer exactly
        // that one login button.
        for (android.view.View v : launcher.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button) login = (Button) v;
        }
        assertTrue(login.isShown());
        login.performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
