// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): a
// discovery request a route provider is handed.
package androidx.mediarouter.media;

public final class MediaRouteDiscoveryRequest {
    public MediaRouteDiscoveryRequest() {
    }
}
