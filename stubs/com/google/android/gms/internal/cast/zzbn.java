// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): the
// controller of Cast session transfers, an internal class the SDK names zzbn. No Cast session
// exists here, so there is nothing to transfer.
package com.google.android.gms.internal.cast;

public class zzbn {
}
