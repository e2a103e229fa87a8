// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. The store of pending events.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.TransportContext;

public interface EventStore {
    /** Drops events older than the store keeps them; returns how many went. */
    int cleanUp();

    /** The contexts that have events waiting. */
    Iterable<TransportContext> loadActiveContexts();
}
