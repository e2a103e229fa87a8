// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. A source of time.
package com.google.android.datatransport.runtime.time;

public interface Clock {
}
