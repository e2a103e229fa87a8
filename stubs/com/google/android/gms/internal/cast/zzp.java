// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the Cast analytics
// logger, an internal class the SDK names zzp. The SDK sends the events to Google; here they are
// only kept, in order, in this process.
package com.google.android.gms.internal.cast;

import java.util.ArrayList;
import java.util.List;

public final class zzp {
    public static final List<zzpb> zza = new ArrayList<>();

    private zzp() {
    }

    public static synchronized void zzd(zzpb event) {
        zza.add(event);
    }
}
