// Stand-in for Firebase (com.google.firebase:firebase-common), which needs Google's servers: a
// named Firebase app holding its options. Apps live in this process only; nothing is sent.
package com.google.firebase;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Object LOCK = new Object();
    private static final Map<String, FirebaseApp> INSTANCES = new TreeMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;
    private boolean deleted;
    private boolean automaticResourceManagementEnabled;
    private Boolean dataCollectionDefaultEnabled;

    /**
     * Only keeps the three values, while the library's constructor also builds the app's component
     * runtime.
     */
    protected FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(name.trim());
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. ");
            }
            return app;
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        String normalized = name.trim();
        Context applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        synchronized (LOCK) {
            if (INSTANCES.containsKey(normalized)) {
                throw new IllegalStateException("FirebaseApp name " + normalized + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(applicationContext, normalized, options);
            INSTANCES.put(normalized, app);
            return app;
        }
    }

    public Context getApplicationContext() {
        checkNotDeleted();
        return applicationContext;
    }

    public String getName() {
        checkNotDeleted();
        return name;
    }

    public FirebaseOptions getOptions() {
        checkNotDeleted();
        return options;
    }

    /**
     * Only marks the app deleted and drops it by name; the library also runs the app's lifecycle
     * listeners.
     */
    public void delete() {
        synchronized (LOCK) {
            if (deleted) {
                return;
            }
            deleted = true;
            INSTANCES.remove(name);
        }
    }

    public void setAutomaticResourceManagementEnabled(boolean enabled) {
        checkNotDeleted();
        automaticResourceManagementEnabled = enabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        checkNotDeleted();
        return dataCollectionDefaultEnabled == null || dataCollectionDefaultEnabled;
    }

    /**
     * Keeps the setting in memory only, whereas the library persists it in shared preferences.
     */
    public void setDataCollectionDefaultEnabled(Boolean enabled) {
        checkNotDeleted();
        dataCollectionDefaultEnabled = enabled;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        setDataCollectionDefaultEnabled(Boolean.valueOf(enabled));
    }

    /** Private in the real library; public here because Firebase Installations' code calls it. */
    public void checkNotDeleted() {
        if (deleted) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
    }
}
