// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-backend-cct),
// which sends events to Google's servers; nothing here sends anything. The body of one upload.
package com.google.android.datatransport.cct.internal;

public final class BatchedLogRequest {
}
