/*
 * A dialog click listener that only logs the press and the stored dontShowAgain flag, read with a
 * default of false; it writes no preference.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateUsDontShowAgainListener implements DialogInterface.OnClickListener {

    final SharedPreferences sharedPref;
    RateUsDontShowAgainListener(final SharedPreferences sharedPref) {
        this.sharedPref = sharedPref;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        System.out.println("Don't Show Again Pressed");
        System.out.println("Dont show again PINEAPPLE" + sharedPref.getBoolean("dontShowAgain", false));
    }
}
