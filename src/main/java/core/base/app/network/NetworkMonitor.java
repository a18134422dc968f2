/*
 * Wraps a connectivity broadcast receiver that start registers and stop unregisters, guarded by a
 * flag so repeated calls do nothing. Each broadcast reports isConnected to the listener.
 */
package core.base.app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Watches connectivity and tells its listener each time the device goes online or offline. */
public class NetworkMonitor {

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean online);
    }

    private final Context context;
    private final NetworkStateListener listener;
    /**
     * Prevents double registration and unregistering a receiver that was never registered, which
     * throws.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null listener turns broadcasts into no-ops.
            if (listener != null) {
                listener.onNetworkStateChanged(isConnected());
            }
        }
    };

    public NetworkMonitor(Context context, NetworkStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No service or no active network counts as offline.
        return info != null && info.isConnected();
    }

    public void start() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
