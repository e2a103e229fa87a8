// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework): the
// Cast framework's configuration, built with CastOptions.Builder. No Cast framework reads it here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptions {
    private final String receiverApplicationId;
    private final List<String> supportedNamespaces;
    private final boolean stopReceiverApplicationWhenEndingSession;
    private final LaunchOptions launchOptions;
    private final boolean resumeSavedSession;
    private final CastMediaOptions castMediaOptions;
    private final boolean enableReconnectionService;
    private final double volumeDeltaBeforeIceCreamSandwich;

    CastOptions(Builder builder) {
        this.receiverApplicationId = builder.receiverApplicationId;
        this.supportedNamespaces = new ArrayList<>(builder.supportedNamespaces);
        this.stopReceiverApplicationWhenEndingSession = builder.stopReceiverApplicationWhenEndingSession;
        this.launchOptions = builder.launchOptions;
        this.resumeSavedSession = builder.resumeSavedSession;
        this.castMediaOptions = builder.castMediaOptions;
        this.enableReconnectionService = builder.enableReconnectionService;
        this.volumeDeltaBeforeIceCreamSandwich = builder.volumeDeltaBeforeIceCreamSandwich;
    }

    public static final class Builder {
        private String receiverApplicationId;
        private List<String> supportedNamespaces = new ArrayList<>();
        private boolean stopReceiverApplicationWhenEndingSession;
        private LaunchOptions launchOptions = new LaunchOptions();
        private boolean resumeSavedSession = true;
        private CastMediaOptions castMediaOptions = new CastMediaOptions.Builder().build();
        private boolean enableReconnectionService = true;
        private double volumeDeltaBeforeIceCreamSandwich = 0.05000000074505806d;

        public Builder() {
        }

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setSupportedNamespaces(List<String> supportedNamespaces) {
            this.supportedNamespaces = supportedNamespaces;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            this.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            this.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            this.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public Builder setVolumeDeltaBeforeIceCreamSandwich(double volumeDelta) {
            this.volumeDeltaBeforeIceCreamSandwich = volumeDelta;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
