// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the media control
// channel to a Cast receiver. Without a device it only keeps its state.
package com.google.android.gms.cast.internal;

public class zzar {
    /** Position of the seek still waiting for the receiver's answer, or null. */
    public Long zzx;
}
