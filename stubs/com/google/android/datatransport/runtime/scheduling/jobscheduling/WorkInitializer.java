// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. At start-up it schedules an
// upload for every context that has events waiting.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

public class WorkInitializer {
    /** Private in the real library, as is scheduler. */
    public final EventStore store;
    public final WorkScheduler scheduler;

    public WorkInitializer(EventStore store, WorkScheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
