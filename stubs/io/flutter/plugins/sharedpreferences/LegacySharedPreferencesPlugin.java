// Stand-in for the shared_preferences_android Flutter plugin (not the real plugin): only the
// members the project calls. Values live in the app's "FlutterSharedPreferences" file.
package io.flutter.plugins.sharedpreferences;

import android.content.SharedPreferences;

public class LegacySharedPreferencesPlugin {
    public SharedPreferences preferences;
}
