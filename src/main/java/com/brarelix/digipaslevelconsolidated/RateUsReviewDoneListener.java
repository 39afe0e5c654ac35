/*
 * Records a finished review by setting hasDoneReview to true. apply writes it asynchronously,
 * unlike the commit calls in the other listeners.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateUsReviewDoneListener implements DialogInterface.OnClickListener{
    final SharedPreferences.Editor editor;
    RateUsReviewDoneListener(final SharedPreferences.Editor editor) {
        this.editor = editor;
    }
    public void onClick(DialogInterface dialog, int id) {
        editor.putBoolean("hasDoneReview", true);
        editor.apply();
    }
}
