// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-backend-cct),
// which sends events to Google's servers; nothing here sends anything. The body of one upload.
package com.google.android.datatransport.cct.internal;

import java.util.List;

public final class BatchedLogRequest {
    private final List<Object> logRequests;

    public BatchedLogRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }

    public List<Object> getLogRequests() {
        return logRequests;
    }
}
