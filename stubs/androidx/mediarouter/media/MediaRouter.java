// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the media
// router. Its state lives in the process-wide GlobalMediaRouter; router state may be changed on the
// main thread only.
package androidx.mediarouter.media;

import android.os.Looper;

public final class MediaRouter {
    static GlobalMediaRouter sGlobal;

    /** Throws unless called on the main thread. */
    public static void checkCallingThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The media router service must only be accessed on the application's main thread.");
        }
    }

    /** The process-wide router state, or null while no router was made. */
    public static GlobalMediaRouter getGlobalRouter() {
        return sGlobal;
    }

    /** Told before the selected route is transferred; the router holds at most one. */
    public interface OnPrepareTransferListener {
    }

    /** A provider the router knows, with the routes it contributed. */
    public static final class ProviderInfo {
        public final MediaRouteProvider mProviderInstance;
        public MediaRouteProviderDescriptor mDescriptor;

        ProviderInfo(MediaRouteProvider provider, boolean treatRouteDescriptorIdsAsUnique) {
            mProviderInstance = provider;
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
