// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the
// process-wide state of the media router: its parameters, its providers, the MediaRouter2 provider
// used for media transfer, the provider-service watcher and the handler that posts router events.
package androidx.mediarouter.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class GlobalMediaRouter {
    public final CallbackHandler mCallbackHandler = new CallbackHandler();
    public final Context mApplicationContext;
    public final ArrayList<MediaRouter.ProviderInfo> mProviders = new ArrayList<>();
    private final ProviderCallback mProviderCallback = new ProviderCallback();
    public final RegisteredMediaRouteProviderWatcher mRegisteredProviderWatcher;
    public final boolean mTransferReceiverDeclared;
    public MediaRouterParams mRouterParams;
    public MediaRoute2Provider mMr2Provider;
    public MediaRouteDiscoveryRequest mDiscoveryRequest;
    public MediaRouteDiscoveryRequest mDiscoveryRequestForMr2Provider;
    public MediaRouter.OnPrepareTransferListener mOnPrepareTransferListener;

    GlobalMediaRouter(Context applicationContext) {
        mApplicationContext = applicationContext;
        mTransferReceiverDeclared = Build.VERSION.SDK_INT >= 30 && isTransferReceiverDeclared(applicationContext);
        mRegisteredProviderWatcher = new RegisteredMediaRouteProviderWatcher(applicationContext);
    }

    /** Whether the app's manifest declares the library's MediaTransferReceiver. */
    private static boolean isTransferReceiverDeclared(Context context) {
        Intent queryIntent = new Intent();
        queryIntent.setComponent(new ComponentName(context.getPackageName(), "androidx.mediarouter.media.MediaTransferReceiver"));
        queryIntent.setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(queryIntent, 0).isEmpty();
    }

    /** Media transfer needs Android R, a declared receiver and params that do not turn it off. */
    public boolean isMediaTransferEnabled() {
        return Build.VERSION.SDK_INT >= 30 && mTransferReceiverDeclared
                && (mRouterParams == null || mRouterParams.isMediaTransferReceiverEnabled());
    }

    public void addProvider(MediaRouteProvider providerInstance, boolean treatRouteDescriptorIdsAsUnique) {
        if (findProviderInfo(providerInstance) == null) {
            MediaRouter.ProviderInfo provider = new MediaRouter.ProviderInfo(providerInstance, treatRouteDescriptorIdsAsUnique);
            mProviders.add(provider);
            mCallbackHandler.post(CallbackHandler.MSG_PROVIDER_ADDED, provider);
            providerInstance.mCallback = mProviderCallback;
            providerInstance.setDiscoveryRequest(mDiscoveryRequest);
        }
    }

    /** No app callbacks ask for discovery here, so the MediaRouter2 provider gets an empty request. */
    public void updateDiscoveryRequest() {
        if (isMediaTransferEnabled() && mMr2Provider != null) {
            if (mDiscoveryRequestForMr2Provider == null) {
                mDiscoveryRequestForMr2Provider = new MediaRouteDiscoveryRequest();
            }
            mMr2Provider.setDiscoveryRequest(mDiscoveryRequestForMr2Provider);
        }
    }

    public MediaRouter.ProviderInfo findProviderInfo(MediaRouteProvider providerInstance) {
        for (MediaRouter.ProviderInfo providerInfo : mProviders) {
            if (providerInfo.mProviderInstance == providerInstance) {
                return providerInfo;
            }
        }
        return null;
    }

    /** Stores the provider's new descriptor; without routes there is nothing else to update. */
    public void updateProviderContents(MediaRouter.ProviderInfo provider, MediaRouteProviderDescriptor providerDescriptor) {
        provider.updateDescriptor(providerDescriptor);
    }

    /** The router's callback on every provider it added. */
    private final class ProviderCallback extends MediaRouteProvider.Callback {
    }

    /** The MediaRouter2 provider's callback: it reports selections back to this router. */
    public final class Mr2ProviderCallback extends MediaRoute2Provider.Callback {
        public Mr2ProviderCallback() {
        }
    }

    /** Posts router events to the main looper; the message carries the event's object. */
    public static final class CallbackHandler extends Handler {
        public static final int MSG_TYPE_PROVIDER = 0x200;
        public static final int MSG_PROVIDER_ADDED = MSG_TYPE_PROVIDER | 1;

        CallbackHandler() {
            super(Looper.getMainLooper());
        }

        public void post(int msg, Object obj) {
            obtainMessage(msg, obj).sendToTarget();
        }
    }
}
