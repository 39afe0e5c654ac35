/*
 * Shows the app's version name next to a label.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/** The app's name and version. */
public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // The version name comes from the package manager's record of this app's own package.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.version) + ": " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Closes the screen and returns to the one beneath it.
     */
    public void btn_close(View v) {
        finish();
    }
}
