/*
 * Wraps a named, private SharedPreferences file of string values. init must store an application
 * context before open is called, and each open returns a new wrapper over the same named
 * preferences.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences of one name.
 */
public class KvStore {

    private static volatile Context appContext;
    private final SharedPreferences preferences;

    private KvStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static KvStore open(String name) {
        return new KvStore(appContext.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later get sees the new value before the write ends.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
