/*
 * Connectivity broadcast receiver that reports the current online state to one static listener on
 * every change. isConnected also serves callers outside broadcasts.
 */
package com.ralvimex.drive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells the screen in front (set through MyApplication) when the device goes online or offline. */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static and single: setting it replaces any earlier listener, and null makes broadcasts a
     * no-op.
     */
    public static ConnectivityListener connectivityListener;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityListener != null) {
            connectivityListener.onConnectivityChanged(isConnected(context));
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
