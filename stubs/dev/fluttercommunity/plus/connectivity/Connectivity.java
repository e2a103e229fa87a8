// Stand-in for the connectivity_plus Flutter plugin (dev.fluttercommunity.plus.connectivity), whose
// Android code no registry serves: names the active network's transports as Dart reads them.
package dev.fluttercommunity.plus.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the plugin's class, which also reads the active network through its manager, this stub
 * only maps capabilities handed to it into type names, and this class never reads the stored
 * manager.
 */
public class Connectivity {
    static final String CONNECTIVITY_NONE = "none";
    static final String CONNECTIVITY_WIFI = "wifi";
    static final String CONNECTIVITY_MOBILE = "mobile";
    static final String CONNECTIVITY_ETHERNET = "ethernet";
    static final String CONNECTIVITY_BLUETOOTH = "bluetooth";
    static final String CONNECTIVITY_VPN = "vpn";
    static final String CONNECTIVITY_OTHER = "other";

    public final ConnectivityManager connectivityManager;

    public Connectivity(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public static List<String> getCapabilitiesList(NetworkCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            types.add(CONNECTIVITY_NONE);
            return types;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            types.add(CONNECTIVITY_WIFI);
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add(CONNECTIVITY_ETHERNET);
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            types.add(CONNECTIVITY_VPN);
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add(CONNECTIVITY_MOBILE);
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add(CONNECTIVITY_BLUETOOTH);
        }
        if (types.isEmpty()) {
            types.add(CONNECTIVITY_OTHER);
        }
        return types;
    }
}
