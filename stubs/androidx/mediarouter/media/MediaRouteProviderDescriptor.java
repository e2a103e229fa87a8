// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the routes
// a provider publishes. Nothing publishes routes here.
package androidx.mediarouter.media;

public final class MediaRouteProviderDescriptor {
}
