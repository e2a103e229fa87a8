// Stand-in for play-services-base (com.google.android.gms:play-services-base), which needs Play
// services: a call that a Google API client runs against its remote service.
package com.google.android.gms.common.api.internal;

public interface RemoteCall<A, TCS> {
    void accept(A client, TCS completion);
}
