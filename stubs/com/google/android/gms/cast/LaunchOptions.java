// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): options for
// launching the receiver application (the defaults: no relaunch, the device's language).
package com.google.android.gms.cast;

public class LaunchOptions {
    public LaunchOptions() {
    }
}
