/*
 * Gathers the app's package details and the device's build facts into a HashMap of strings,
 * numbers and one boolean that a Flutter channel can encode. collect is the only entry point. It
 * throws NameNotFoundException when the package manager cannot resolve the app's own package name.
 */
package buildinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.HashMap;

/** Describes the installed app and the device for the Dart side, as a channel-encodable map. */
public final class BuildInfo {
    private BuildInfo() {
    }

    public static HashMap<String, Object> collect(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        HashMap<String, Object> map = new HashMap<>();
        map.put("packageName", context.getPackageName());
        map.put("versionName", info.versionName);
        // getLongVersionCode exists only from API 28 (P). Older devices fall back to the int
        // versionCode, widened to long so the map holds the same type on every device.
        map.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : (long) info.versionCode);
        map.put("sdkInt", Build.VERSION.SDK_INT);
        map.put("release", Build.VERSION.RELEASE);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("device", Build.DEVICE);
        map.put("isTv", (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION);
        return map;
    }
}
