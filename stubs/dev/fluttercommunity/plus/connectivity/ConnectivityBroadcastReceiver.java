// Stand-in for the connectivity_plus Flutter plugin (dev.fluttercommunity.plus.connectivity), whose
// Android code no registry serves: the network monitor's connectivity and the sink that streams
// the network types to Dart.
package dev.fluttercommunity.plus.connectivity;

import android.content.Context;

import io.flutter.plugin.common.EventChannel;

public class ConnectivityBroadcastReceiver {
    public final Connectivity connectivity;
    public EventChannel.EventSink events;

    public ConnectivityBroadcastReceiver(Context context, Connectivity connectivity) {
        this.connectivity = connectivity;
    }
}
