// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework 22.1.0):
// the Cast framework's feature settings, an internal class the SDK names zzj. Only its default,
// CastOptions.zza, is used.
package com.google.android.gms.cast.framework;

public final class zzj {
    zzj() {
    }
}
