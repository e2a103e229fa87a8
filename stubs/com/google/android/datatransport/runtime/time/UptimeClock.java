// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. Time since boot.
package com.google.android.datatransport.runtime.time;

public class UptimeClock implements Clock {
}
