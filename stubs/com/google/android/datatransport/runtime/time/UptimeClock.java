// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. Time since boot.
package com.google.android.datatransport.runtime.time;

import android.os.SystemClock;

public class UptimeClock implements Clock {
    @Override
    public long getTime() {
        return SystemClock.elapsedRealtime();
    }
}
