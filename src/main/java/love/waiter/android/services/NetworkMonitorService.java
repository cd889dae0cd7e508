/*
 * Logs changes in network availability. The constructor takes the ConnectivityManager from the
 * context, and registerNetworkCallbackEvents subscribes a callback that writes an info line each
 * time a network becomes available or is lost.
 */
package love.waiter.android.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.util.Log;

/** Watches the device's network and logs when it becomes available or is lost. */
public class NetworkMonitorService {

    private static final String TAG = "NetworkMonitorService";

    private final ConnectivityManager connectivityManager;

    public NetworkMonitorService(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void registerNetworkCallbackEvents() {
        // The callback is not kept anywhere, so each call registers one more callback and the log
        // lines repeat once per call.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "Network available");
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "Network lost");
            }
        });
    }
}
