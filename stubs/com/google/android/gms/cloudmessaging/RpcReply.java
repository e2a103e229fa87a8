// Stand-in for play-services-cloud-messaging: the continuation Rpc puts after a resent request,
// which hands the reply bundle on (or the request's failure).
package com.google.android.gms.cloudmessaging;

import android.os.Bundle;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class RpcReply implements Continuation<Bundle, Bundle> {
    public static final RpcReply INSTANCE = new RpcReply();

    private RpcReply() {
    }

    @Override
    public Bundle then(Task<Bundle> task) throws Exception {
        Exception e = task.getException();
        if (e != null) {
            throw e;
        }
        return task.getResult();
    }
}
