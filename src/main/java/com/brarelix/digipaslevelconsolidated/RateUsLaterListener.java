/*
 * Handles a "later" choice by stepping the reviewLater preference according to the value captured
 * at construction: 0 becomes 1, 1 becomes 2, and any other value resets reviewCounter to 0. In
 * every case hasDoneReview is then cleared.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateUsLaterListener implements DialogInterface.OnClickListener {
    final int reviewLater;
    final SharedPreferences.Editor editor;
    RateUsLaterListener(final int reviewLater, final SharedPreferences.Editor editor) {
        this.reviewLater = reviewLater;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // reviewLater is a snapshot, so pressing twice on the same listener writes the same step
        // again instead of advancing.
        if (reviewLater == 0) {
            editor.putInt("reviewLater", 1);
            System.out.println("Setting Review Later to One");
            editor.commit();
        } else if (reviewLater == 1) {
            editor.putInt("reviewLater", 2);
            System.out.println("Setting Review Later to Two");
            editor.commit();
        } else {
            editor.putInt("reviewCounter", 0);
            System.out.println("Setting Review Counter to 0");
            editor.commit();
        }
        System.out.println("PINEAPPLE reviewLater: " + reviewLater);
        System.out.println("Later button pressed");
        editor.putBoolean("hasDoneReview", false);
        editor.commit();
    }
}
