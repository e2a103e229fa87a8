// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-runtime),
// which sends events to Google's servers; nothing here sends anything. A value computed on first use.
package com.google.android.datatransport.runtime.dagger;

public interface Lazy<T> {
}
