// Stand-in for Firebase (com.google.firebase:firebase-common), which needs Google's servers: the
// future of a task that Firebase's scheduled executor hands to another executor. The task reports
// its value or its failure through a Completer.
package com.google.firebase.concurrent;

import com.google.common.util.concurrent.AbstractFuture;

public class DelegatingScheduledFuture<V> extends AbstractFuture<V> {
    public interface Completer<T> {
        void set(T value);

        void setException(Throwable ex);
    }
}
