// Stand-in for Firebase (com.google.firebase:firebase-common), which needs Google's servers: the
// thread factory behind Firebase's executors, here only the priority and, when one is set, the
// StrictMode thread policy its threads run with.
package com.google.firebase.concurrent;

import android.os.StrictMode;

public class CustomThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public CustomThreadFactory(String namePrefix, int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }
}
