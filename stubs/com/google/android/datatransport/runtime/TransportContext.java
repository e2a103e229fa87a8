// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. The backend and priority events go to.
package com.google.android.datatransport.runtime;

public final class TransportContext {
    private final String backendName;
    private final int priority;

    public TransportContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }

    public String getBackendName() {
        return backendName;
    }

    public int getPriority() {
        return priority;
    }
}
