// Stand-in for the path_provider_android Flutter plugin (not the real plugin): only the members
// the project calls. It answers with the context's own directories.
package io.flutter.plugins.pathprovider;

import android.content.Context;

public class PathProviderPlugin {
    public Context context;
}
