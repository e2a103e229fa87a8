// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast): the SDK's tagged
// logger. zza is its tag; zza(format, args) formats a message; d logs it at debug level.
package com.google.android.gms.cast.internal;

import android.util.Log;

import java.util.Locale;

public class Logger {
    public final String zza;

    public Logger(String tag) {
        this.zza = tag;
    }

    public void d(String format, Object... args) {
        if (Log.isLoggable(zza, Log.DEBUG)) {
            Log.d(zza, zza(format, args));
        }
    }

    public String zza(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.ROOT, format, args);
    }
}
