// Stand-in for the firebase_messaging Flutter plugin (io.flutter.plugins.firebase.messaging), whose
// Android code no registry serves: reads the received messages kept, as JSON, in the app's
// preferences, and removes them.
package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads received messages that the app's private preferences file keeps as JSON strings keyed by
 * message id, turning each into nested maps and lists. It has no method that stores a message, so
 * only entries written to that file elsewhere are ever found.
 */
public class FlutterFirebaseMessagingStore {
    private static final String PREFERENCES_FILE = "io.flutter.plugins.firebase.messaging";
    private static FlutterFirebaseMessagingStore instance;

    public static FlutterFirebaseMessagingStore getInstance() {
        if (instance == null) {
            instance = new FlutterFirebaseMessagingStore();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return ContextHolder.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public HashMap<String, Object> getFirebaseMessageMap(String remoteMessageId) {
        String json = getPreferences().getString(remoteMessageId, null);
        if (json == null) {
            return null;
        }
        try {
            return jsonObjectToMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void removeFirebaseMessage(String remoteMessageId) {
        getPreferences().edit().remove(remoteMessageId).apply();
    }

    private HashMap<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    private List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
