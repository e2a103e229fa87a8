// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework 22.1.0):
// the Cast framework's session settings, an internal class the SDK names zzl. Only its default,
// CastOptions.zzb, is used.
package com.google.android.gms.cast.framework;

public final class zzl {
    zzl() {
    }
}
