// Stand-in for the url_launcher_android Flutter plugin (not the real plugin): only the members
// the project calls.
package io.flutter.plugins.urllauncher;

import android.content.Context;

public class UrlLauncher {
    public Context applicationContext;
    /** The foreground activity that starts the url's activity; null while none is attached. */
    public android.app.Activity activity;

    /** True when an activity on the device handles the url (asked of the PackageManager). */
    public Boolean canLaunchUrl(String url) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url));
        return intent.resolveActivity(applicationContext.getPackageManager()) != null;
    }
    /** The request headers as the Bundle the browser reads from "com.android.browser.headers". */
    public static android.os.Bundle extractBundle(java.util.Map<String, String> headersMap) {
        android.os.Bundle headersBundle = new android.os.Bundle();
        if (headersMap != null) {
            for (java.util.Map.Entry<String, String> entry : headersMap.entrySet()) {
                headersBundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return headersBundle;
    }
}
