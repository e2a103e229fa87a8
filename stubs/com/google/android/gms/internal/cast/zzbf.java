// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): the Cast
// framework's proxy to the app's MediaRouter, an internal class the SDK names zzbf. zza is its
// logger, zzb the MediaRouter, zzc the CastOptions, zze the session-transfer controller and zzf
// whether a media transfer receiver is declared.
package com.google.android.gms.internal.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.internal.Logger;

public final class zzbf {
    public static final Logger zza = new Logger("MediaRouterProxy");

    public final MediaRouter zzb;
    public final CastOptions zzc;
    public final zzbn zze;
    public final boolean zzf;

    public zzbf(MediaRouter mediaRouter, CastOptions castOptions, zzbn transferController, boolean mediaTransferDeclared) {
        this.zzb = mediaRouter;
        this.zzc = castOptions;
        this.zze = transferController;
        this.zzf = mediaTransferDeclared;
    }
}
