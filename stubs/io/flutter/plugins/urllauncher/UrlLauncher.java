// Stand-in for the url_launcher_android Flutter plugin (not the real plugin): only the members
// the project calls.
package io.flutter.plugins.urllauncher;

import android.content.Context;

public class UrlLauncher {
    public Context applicationContext;

    public UrlLauncher(Context context) {
        this.applicationContext = context.getApplicationContext();
    }
}
