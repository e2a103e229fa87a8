// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): media
// options of a Cast session (the defaults: media session and notification on).
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    CastMediaOptions() {
    }

    public static final class Builder {
        public Builder() {
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
