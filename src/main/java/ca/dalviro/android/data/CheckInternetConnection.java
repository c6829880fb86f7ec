package ca.dalviro.android.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity test shared by the screens that need the network.
 */
public final class CheckInternetConnection {

    private CheckInternetConnection() {
    }

    /**
     * True when the device has an active network of any type (Wi-Fi or mobile). It does not
     * check that the server can be reached.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }
}
