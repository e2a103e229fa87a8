// Stand-in for play-services-base (com.google.android.gms:play-services-base), which needs Play
// services: the table of calls still waiting for their result.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class zaad {
    public final Map<TaskCompletionSource<?>, Boolean> pending =
            Collections.synchronizedMap(new WeakHashMap<TaskCompletionSource<?>, Boolean>());
}
