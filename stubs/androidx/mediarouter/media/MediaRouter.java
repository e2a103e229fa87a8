// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the media
// router. Its state lives in the process-wide GlobalMediaRouter, made by getInstance; router state
// may be changed on the main thread only.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    static GlobalMediaRouter sGlobal;

    public final Context mContext;

    MediaRouter(Context context) {
        mContext = context;
    }

    public static MediaRouter getInstance(Context context) {
        checkCallingThread();
        if (sGlobal == null) {
            sGlobal = new GlobalMediaRouter(context.getApplicationContext());
        }
        return new MediaRouter(context);
    }

    /** Throws unless called on the main thread. */
    public static void checkCallingThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The media router service must only be accessed on the application's main thread.");
        }
    }

    /** The process-wide router state, or null before the first getInstance. */
    public static GlobalMediaRouter getGlobalRouter() {
        return sGlobal;
    }

    /** Told before the selected route is transferred; the router holds at most one. */
    public interface OnPrepareTransferListener {
    }

    /** A provider the router knows, with the routes it contributed. */
    public static final class ProviderInfo {
        public final MediaRouteProvider mProviderInstance;
        public final boolean mTreatRouteDescriptorIdsAsUnique;
        public MediaRouteProviderDescriptor mDescriptor;

        ProviderInfo(MediaRouteProvider provider, boolean treatRouteDescriptorIdsAsUnique) {
            mProviderInstance = provider;
            mTreatRouteDescriptorIdsAsUnique = treatRouteDescriptorIdsAsUnique;
        }

        /** Returns whether the descriptor changed. */
        boolean updateDescriptor(MediaRouteProviderDescriptor descriptor) {
            if (mDescriptor != descriptor) {
                mDescriptor = descriptor;
                return true;
            }
            return false;
        }
    }
}
