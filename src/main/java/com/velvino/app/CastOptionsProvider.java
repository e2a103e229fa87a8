/*
 * Supplies the Cast framework's configuration. getCastOptions builds one CastOptions around a
 * fixed receiver application id and reuses the three default option objects that CastOptions
 * exposes as static fields. getAdditionalSessionProviders adds nothing. Each default is
 * null-checked before construction, so a missing one fails fast with a NullPointerException before
 * the constructor runs.
 */
package com.velvino.app;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.zzj;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.zzl;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        String APP_ID = "CC1AD845";
        CastMediaOptions mediaOptions = CastOptions.zzc;
        // checkNotNull throws a NullPointerException carrying this message when the static default
        // is null; the message is only exception text and says nothing about Cast.
        Preconditions.checkNotNull(mediaOptions, "use Optional.orNull() instead of Optional.or(null)");
        zzj featureSettings = CastOptions.zza;
        Preconditions.checkNotNull(featureSettings, "use Optional.orNull() instead of Optional.or(null)");
        zzl sessionSettings = CastOptions.zzb;
        Preconditions.checkNotNull(sessionSettings, "use Optional.orNull() instead of Optional.or(null)");
        // The arguments are positional, so reordering the literals (the two empty lists, the
        // flags, the 0.05 double) changes which option each value sets.
        return new CastOptions(
            APP_ID,
            new ArrayList(),
            false,
            new LaunchOptions(),
            true,
            mediaOptions,
            true,
            0.05000000074505806d,
            false,
            false,
            false,
            new ArrayList(),
            true,
            false,
            featureSettings,
            sessionSettings
        );
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null, so this provider names no extra session providers.
        return null;
    }
}
