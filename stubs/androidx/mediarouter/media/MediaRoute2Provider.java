// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the route
// provider backed by the platform's MediaRouter2 (Android R and later), which the router adds when
// media transfer is enabled. Here it publishes no routes.
package androidx.mediarouter.media;

import android.content.Context;

public class MediaRoute2Provider extends MediaRouteProvider {
    public MediaRoute2Provider(Context context, Callback callback) {
        super(context);
    }

    /** How the provider reports route selections back to the router. */
    public abstract static class Callback {
    }
}
