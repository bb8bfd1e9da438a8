/*
 * Lazily created shared instance over Prefs that reads missing booleans as false and missing ints
 * as 0, so an unset key cannot be told apart from a stored default.
 */
package app.notification;

import android.content.Context;

import app.util.Prefs;

public class PreferenceStore {
    private static PreferenceStore instance = null;

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }

        return instance;
    }

    /**
     * Drops the shared instance; the next getInstance call builds a new one.
     */
    public void clearInstance() {
        instance = null;
    }

    public boolean getBoolean(Context context, String key) {
        return Prefs.getBoolean2(context, key, false);
    }

    public int getInt(Context context, String key) {
        return Prefs.getInt2(context, key, 0);
    }
    public void putBoolean(Context context, String key, boolean value) {
        Prefs.putBoolean(context, key, value);
    }

    public void putInt(Context context,String key, int value) {
        Prefs.putInt(context, key, value);
    }
}
