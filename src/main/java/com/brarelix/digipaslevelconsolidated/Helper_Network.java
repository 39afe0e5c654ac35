/*
 * Tells whether the device has a network that is up or coming up.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, as the activities' own isConnected() reads it. */
public class Helper_Network {
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null and the answer is false; a network still
        // connecting already counts as true.
        return info != null && info.isConnectedOrConnecting();
    }
}
