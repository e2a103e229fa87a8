// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the local store of issued tokens, kept in the app's preferences.
// No token is ever issued here, so it only ever loses entries.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public class Store {
    /** Package-private in the real library, as is createTokenKey. */
    public final SharedPreferences store;

    public Store(Context context) {
        this.store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    /** The preference key of the token for one subtype and sender. */
    public static String createTokenKey(String subtype, String authorizedEntity) {
        return subtype + "|T|" + authorizedEntity + "|*";
    }
}
