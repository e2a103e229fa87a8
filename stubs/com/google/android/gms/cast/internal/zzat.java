// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the callback of a
// media request tracker.
package com.google.android.gms.cast.internal;

public interface zzat {
    /** The request was answered. */
    void zza(String message, long requestId, int statusCode, Object customData, long startMs, long durationMs);

    /** The request was replaced by a newer one. */
    void zzb(String message, long requestId, long startMs, long durationMs);
}
