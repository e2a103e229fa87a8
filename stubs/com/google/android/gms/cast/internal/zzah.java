// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the remote Cast
// device controller. Without Play services nothing receives the calls.
package com.google.android.gms.cast.internal;

import android.os.Parcel;

public class zzah {
    /** A parcel for one call, headed by the controller's interface token. */
    public Parcel zza() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken("com.google.android.gms.cast.internal.ICastDeviceController");
        return parcel;
    }

    /** Sends a one-way call; here it is only recycled. */
    public void zzd(Parcel parcel, int code) {
        parcel.recycle();
    }
}
