// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. The backend and priority events go to.
package com.google.android.datatransport.runtime;

public final class TransportContext {
}
