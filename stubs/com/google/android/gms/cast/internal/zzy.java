// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the client bound to
// Play services' Cast service. This host has no Play services, so there is no service.
package com.google.android.gms.cast.internal;

public class zzy {
    public zzah getService() {
        throw new IllegalStateException("Play services are not available");
    }
}
