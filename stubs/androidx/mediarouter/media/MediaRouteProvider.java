// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): a media
// route provider. Its handler delivers a changed discovery request on the main looper, as the
// library's does (message 2).
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MediaRouteProvider {
    static final int MSG_DELIVER_DISCOVERY_REQUEST_CHANGE = 2;

    public final ProviderHandler mHandler = new ProviderHandler();
    public Callback mCallback;
    public MediaRouteDiscoveryRequest mDiscoveryRequest;
    public boolean mPendingDiscoveryRequestChange;

    public MediaRouteProvider(Context context) {
    }

    /** Sets the request and queues one delivery, folding repeated changes into it. */
    public final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        MediaRouter.checkCallingThread();
        mDiscoveryRequest = request;
        if (!mPendingDiscoveryRequestChange) {
            mPendingDiscoveryRequestChange = true;
            mHandler.sendEmptyMessage(MSG_DELIVER_DISCOVERY_REQUEST_CHANGE);
        }
    }

    /** Called on the main looper with the request that was pending. */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    /** The router's listener on this provider; the router clears it when it drops the provider. */
    public abstract static class Callback {
    }

    public final class ProviderHandler extends Handler {
        ProviderHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELIVER_DISCOVERY_REQUEST_CHANGE:
                    mPendingDiscoveryRequestChange = false;
                    onDiscoveryRequestChanged(mDiscoveryRequest);
                    break;
                default:
                    break;
            }
        }
    }
}
