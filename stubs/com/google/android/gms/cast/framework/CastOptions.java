// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast-framework 22.1.0): the
// Cast framework's configuration. The SDK's CastOptions.Builder.build() calls this constructor
// with the defaults zza (feature settings), zzb (session settings) and zzc (media options); here
// the constructor and the defaults are public because the app's provider calls them directly. No
// Cast framework reads the options here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptions {
    public static final zzj zza = new zzj();
    public static final zzl zzb = new zzl();
    public static final CastMediaOptions zzc = new CastMediaOptions.Builder().build();

    private final String receiverApplicationId;
    private final List<String> supportedNamespaces;
    private final boolean stopReceiverApplicationWhenEndingSession;
    private final LaunchOptions launchOptions;
    private final boolean resumeSavedSession;
    private final CastMediaOptions castMediaOptions;
    private final boolean enableReconnectionService;
    private final double volumeDeltaBeforeIceCreamSandwich;
    private final boolean enableIpv6Support;
    private final boolean outputSwitcherEnabled;
    private final boolean transferToLocalEnabled;
    private final List<Integer> routeFeatures;
    private final boolean remoteToLocalEnabled;
    private final boolean sessionTransferEnabled;
    private final zzj featureSettings;
    private final zzl sessionSettings;

    // The SDK's own (unnamed) fields for three of the flags, which its MediaRouter proxy reads:
    // zzm the in-app output switcher (10th constructor argument), zzn transfer to local (11th) and
    // zzp session transfer (13th, the SDK's isSessionTransferEnabled).
    public final boolean zzm;
    public final boolean zzn;
    public final boolean zzp;

    public CastOptions(String receiverApplicationId, List<String> supportedNamespaces,
            boolean stopReceiverApplicationWhenEndingSession, LaunchOptions launchOptions, boolean resumeSavedSession,
            CastMediaOptions castMediaOptions, boolean enableReconnectionService,
            double volumeDeltaBeforeIceCreamSandwich, boolean enableIpv6Support, boolean outputSwitcherEnabled,
            boolean transferToLocalEnabled, List<Integer> routeFeatures, boolean remoteToLocalEnabled,
            boolean sessionTransferEnabled, zzj featureSettings, zzl sessionSettings) {
        this.receiverApplicationId = receiverApplicationId;
        this.supportedNamespaces = new ArrayList<>(supportedNamespaces);
        this.stopReceiverApplicationWhenEndingSession = stopReceiverApplicationWhenEndingSession;
        this.launchOptions = launchOptions;
        this.resumeSavedSession = resumeSavedSession;
        this.castMediaOptions = castMediaOptions;
        this.enableReconnectionService = enableReconnectionService;
        this.volumeDeltaBeforeIceCreamSandwich = volumeDeltaBeforeIceCreamSandwich;
        this.enableIpv6Support = enableIpv6Support;
        this.outputSwitcherEnabled = outputSwitcherEnabled;
        this.transferToLocalEnabled = transferToLocalEnabled;
        this.routeFeatures = new ArrayList<>(routeFeatures);
        this.remoteToLocalEnabled = remoteToLocalEnabled;
        this.sessionTransferEnabled = sessionTransferEnabled;
        this.featureSettings = featureSettings;
        this.sessionSettings = sessionSettings;
        this.zzm = outputSwitcherEnabled;
        this.zzn = transferToLocalEnabled;
        this.zzp = remoteToLocalEnabled;
    }
}
