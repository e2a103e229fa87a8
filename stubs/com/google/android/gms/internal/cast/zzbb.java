// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): the
// MediaRouter prepare-transfer listener that hands a transfer to the session-transfer controller
// (zzbn), an internal class the SDK names zzbb.
package com.google.android.gms.internal.cast;

import androidx.mediarouter.media.MediaRouter;

public final class zzbb implements MediaRouter.OnPrepareTransferListener {
    public zzbb(zzbn controller) {
    }
}
