package com.velvino.app;

import android.content.Context;

import cast.LaunchConfig;

import castframework.CastConfig;
import castframework.CastFeatureSettings;
import castframework.CastOptionsSupplier;
import castframework.CastSessionProvider;
import castframework.CastSessionSettings;

import castmedia.MediaConfig;

import com.google.android.gms.internal.cast.J_2;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider implements CastOptionsSupplier {
    @Override
    public CastConfig getCastOptions(Context context) {
        String APP_ID = "CC1AD845";
        MediaConfig mediaOptions = CastConfig.DEFAULT_MEDIA_OPTIONS;
        J_2.c(mediaOptions, "use Optional.orNull() instead of Optional.or(null)");
        CastFeatureSettings featureSettings = CastConfig.DEFAULT_FEATURE_SETTINGS;
        J_2.c(featureSettings, "use Optional.orNull() instead of Optional.or(null)");
        CastSessionSettings sessionSettings = CastConfig.DEFAULT_SESSION_SETTINGS;
        J_2.c(sessionSettings, "use Optional.orNull() instead of Optional.or(null)");
        return new CastConfig(
            APP_ID,
            new ArrayList(),
            false,
            new LaunchConfig(),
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
    public List<CastSessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
