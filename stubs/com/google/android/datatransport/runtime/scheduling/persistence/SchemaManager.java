// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. The database the event store keeps its events in.
package com.google.android.datatransport.runtime.scheduling.persistence;

public class SchemaManager {
}
