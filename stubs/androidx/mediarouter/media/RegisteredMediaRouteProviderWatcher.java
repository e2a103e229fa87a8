// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the watcher
// of installed media route provider services. A rescan is posted to its handler; the scan asks the
// PackageManager for the services and keeps their names.
package androidx.mediarouter.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class RegisteredMediaRouteProviderWatcher {
    public static final String SERVICE_INTERFACE = "android.media.MediaRouteProviderService";

    public final Context mContext;
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final List<String> mServices = new ArrayList<>();

    public final Runnable mScanPackagesRunnable = new Runnable() {
        @Override
        public void run() {
            scanPackages();
        }
    };

    public RegisteredMediaRouteProviderWatcher(Context context) {
        mContext = context;
    }

    void scanPackages() {
        mServices.clear();
        List<ResolveInfo> found = mContext.getPackageManager().queryIntentServices(new Intent(SERVICE_INTERFACE), 0);
        for (ResolveInfo info : found) {
            if (info.serviceInfo != null) {
                mServices.add(info.serviceInfo.packageName + "/" + info.serviceInfo.name);
            }
        }
    }
}
