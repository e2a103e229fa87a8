// Stand-in for the connectivity_plus Flutter plugin (dev.fluttercommunity.plus.connectivity), whose
// Android code no registry serves: streams the network types to Dart whenever the default network
// changes, through Android's default-network callback.
package dev.fluttercommunity.plus.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.List;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver implements EventChannel.StreamHandler {
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private final Context context;
    public final Connectivity connectivity;
    public EventChannel.EventSink events;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;

    public ConnectivityBroadcastReceiver(Context context, Connectivity connectivity) {
        this.context = context;
        this.connectivity = connectivity;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.events = events;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                sendEvent(Connectivity.getCapabilitiesList(capabilities));
            }

            @Override
            public void onLost(Network network) {
                sendEvent(connectivity.getNetworkTypes());
            }
        };
        connectivity.connectivityManager.registerDefaultNetworkCallback(networkCallback);
        sendEvent(connectivity.getNetworkTypes());
    }

    @Override
    public void onCancel(Object arguments) {
        if (networkCallback != null) {
            connectivity.connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        events = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (events != null) {
            events.success(connectivity.getNetworkTypes());
        }
    }

    private void sendEvent(List<String> networkTypes) {
        mainHandler.post(() -> {
            if (events != null) {
                events.success(networkTypes);
            }
        });
    }
}
