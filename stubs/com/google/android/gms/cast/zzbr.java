// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast), which needs Play
// services and a Cast device: the Cast client's connection state. No device is ever connected.
package com.google.android.gms.cast;

import com.google.android.gms.tasks.TaskCompletionSource;

public class zzbr {
    /** Guards {@link #zzc}. */
    public final Object zzo = new Object();

    /** The stop request still waiting for the receiver's answer, or null. */
    public TaskCompletionSource<Void> zzc;

    /** Fails unless a Cast device is connected; none is here. */
    public void zzR() {
        throw new IllegalStateException("Not connected to a device");
    }
}
