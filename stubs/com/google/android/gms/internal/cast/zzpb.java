// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the Cast analytics
// event kinds, an internal enum the SDK names zzpb. Only the one logged here: zzK, the
// "transfer to local enabled" event (CAST_TRANSFER_TO_LOCAL_ENABLED, number 36).
package com.google.android.gms.internal.cast;

public enum zzpb {
    zzK
}
