// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): a
// provider of extra session kinds, returned by an OptionsProvider.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
