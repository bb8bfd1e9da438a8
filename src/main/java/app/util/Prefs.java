/*
 * Wraps SharedPreferences with guards for a null context and keeps a fixed set of keys mirrored in
 * two files, multiple_main and multiple_sub; every other key lives in app_pref. The typed get and
 * put methods send a key to the mirrored helpers when it appears in the list for that type.
 * Mirrored reads try main, then sub, then app_pref, then the default, while mirrored writes go to
 * main and sub only. migrateMultiplePrefs seeds or syncs the two mirrored files and marks them
 * with a multiple_preference flag.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import app.log.Logger;

public abstract class Prefs {

    /**
     * Boolean keys kept in both mirrored files; membership is checked by exact string match in
     * getBoolean2 and putBoolean.
     */
    private static List mirroredBoolKeys;

    private static List mirroredIntKeys;

    private static List mirroredStringKeys;

    static {
        mirroredBoolKeys = Arrays.asList(new String[]{"eula_accepted", "oobe_finished", "accuweather_legal_agreed", "KEY_NEVER_SHOW_POWER_DIMMING", "updater_notification", "updater_auto_download_110", "privacy_mark_displayed", "coach_mark_displayed", "ui_changed_displayed", "poster_theme_tab_displayed", "removed_distributed_id_list", "new_privacypolicy_agreed"});
        mirroredIntKeys = Arrays.asList(new String[]{"log_collection_level", "latest_notice_id"});
        // Mirrored string keys; lspxp1_region is not listed here but is always handled through the
        // mirrored helpers by getRegion and saveRegion.
        mirroredStringKeys = Arrays.asList(new String[]{"BleCache.BleHistory", "BleCache.BleAddress"});
    }

    /**
     * Clears only app_pref, so values of mirrored keys in multiple_main and multiple_sub survive
     * and still win on read.
     */
    public static void clearAppPrefs(Context context) {
        final SharedPreferences prefs = getAppPrefs(context);
        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Also wipes the multiple_preference flag in both files, so the next migrateMultiplePrefs
     * seeds them from app_pref again.
     */
    public static void clearMultiplePrefs(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences mainPreference = context.getSharedPreferences("multiple_main", 0);
        SharedPreferences subPreference = context.getSharedPreferences("multiple_sub", 0);
        Editor mainEditor = mainPreference.edit();
        mainEditor.clear();
        mainEditor.apply();
        Editor subEditor = subPreference.edit();
        subEditor.clear();
        subEditor.apply();
    }

    /**
     * Copies only keys present in src, so a key missing there keeps its value in dest; afterwards
     * dest, not src, carries the migrated flag.
     */
    private static void copyAllPrefs(SharedPreferences src, SharedPreferences dest) {
        Iterator it = mirroredBoolKeys.iterator();
        while (it.hasNext()) {
            copyBoolean(src, dest, (String) it.next());
        }
        it = mirroredIntKeys.iterator();
        while (it.hasNext()) {
            copyInt(src, dest, (String) it.next());
        }
        it = mirroredStringKeys.iterator();
        while (it.hasNext()) {
            copyString(src, dest, (String) it.next());
        }
        Editor editor = dest.edit();
        editor.putBoolean("multiple_preference", true);
        editor.apply();
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        // List membership decides which file is read, so moving a key into or out of a list
        // changes where its value comes from unless the data is migrated.
        if (mirroredBoolKeys.contains(key)) {
            return getMirroredBoolean(context, key, defaultValue);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * All three lookups are evaluated, the inner ones serving as defaults for the outer: if main
     * lacks the key and sub holds false, false is returned even when app_pref holds true.
     */
    private static boolean getMirroredBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("multiple_main", 0).getBoolean(key, context.getSharedPreferences("multiple_sub", 0).getBoolean(key, getAppPrefs(context).getBoolean(key, defaultValue)));
    }

    public static int getInt2(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        if (mirroredIntKeys.contains(key)) {
            return getMirroredInt(context, key, defaultValue);
        }
        return prefs.getInt(key, defaultValue);
    }

    private static int getMirroredInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("multiple_main", 0).getInt(key, context.getSharedPreferences("multiple_sub", 0).getInt(key, getAppPrefs(context).getInt(key, defaultValue)));
    }

    /**
     * Long values are never mirrored; there is no key list for them.
     */
    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the only file for non-mirrored keys and the last
     * fallback for mirrored ones.
     */
    private static SharedPreferences getAppPrefs(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("app_pref", 0);
    }

    /**
     * A stored name that is not a Region constant makes valueOf throw IllegalArgumentException;
     * with nothing stored, Unknown is returned.
     */
    public static Region getRegion(Context c) {
        return Region.valueOf(getMirroredString(c, "lspxp1_region", Region.Unknown.name()));
    }

    public static String getString2(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        if (mirroredStringKeys.contains(key)) {
            return getMirroredString(context, key, defaultValue);
        }
        return prefs.getString(key, defaultValue);
    }

    private static String getMirroredString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("multiple_main", 0).getString(key, context.getSharedPreferences("multiple_sub", 0).getString(key, getAppPrefs(context).getString(key, defaultValue)));
    }

    /**
     * Picks one source: a flagged main is copied to sub; otherwise a flagged sub is copied to
     * main; otherwise app_pref seeds both, after which both carry the flag. After
     * clearMultiplePrefs both flags are gone, so app_pref is used again.
     */
    public static void migrateMultiplePrefs(Context context) {
        if (context == null) {
            return;
        }
        // Despite its name this is the app_pref file, the source when neither mirrored file is
        // flagged yet.
        SharedPreferences defaultValue = getAppPrefs(context);
        if (defaultValue == null) {
            return;
        }
        SharedPreferences mainPreference = context.getSharedPreferences("multiple_main", 0);
        SharedPreferences subPreference = context.getSharedPreferences("multiple_sub", 0);
        boolean mainMigrated = mainPreference.getBoolean("multiple_preference", false);
        boolean subMigrated = subPreference.getBoolean("multiple_preference", false);
        if (mainMigrated) {
            copyAllPrefs(mainPreference, subPreference);
        } else if (subMigrated) {
            copyAllPrefs(subPreference, mainPreference);
        } else {
            copyAllPrefs(defaultValue, mainPreference);
            copyAllPrefs(defaultValue, subPreference);
        }
    }

    /**
     * A null context makes every put method a no-op.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return;
        }
        if (mirroredBoolKeys.contains(key)) {
            putMirroredBoolean(context, key, value);
            return;
        }
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Main and sub are written by separate asynchronous apply calls, main first, so they are not
     * updated as one unit.
     */
    private static void putMirroredBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences mainPreference = context.getSharedPreferences("multiple_main", 0);
        SharedPreferences subPreference = context.getSharedPreferences("multiple_sub", 0);
        Editor mainEditor = mainPreference.edit();
        Editor subEditor = subPreference.edit();
        mainEditor.putBoolean(key, value);
        mainEditor.apply();
        subEditor.putBoolean(key, value);
        subEditor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return;
        }
        if (mirroredIntKeys.contains(key)) {
            putMirroredInt(context, key, value);
            return;
        }
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void putMirroredInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences mainPreference = context.getSharedPreferences("multiple_main", 0);
        SharedPreferences subPreference = context.getSharedPreferences("multiple_sub", 0);
        Editor mainEditor = mainPreference.edit();
        Editor subEditor = subPreference.edit();
        mainEditor.putInt(key, value);
        mainEditor.apply();
        subEditor.putInt(key, value);
        subEditor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return;
        }
        Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return;
        }
        if (mirroredStringKeys.contains(key)) {
            putMirroredString(context, key, value);
            return;
        }
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void putMirroredString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences mainPreference = context.getSharedPreferences("multiple_main", 0);
        SharedPreferences subPreference = context.getSharedPreferences("multiple_sub", 0);
        Editor mainEditor = mainPreference.edit();
        Editor subEditor = subPreference.edit();
        mainEditor.putString(key, value);
        mainEditor.apply();
        subEditor.putString(key, value);
        subEditor.apply();
    }

    /**
     * Removes the key from app_pref only; for a mirrored key the copies in multiple_main and
     * multiple_sub remain and are still returned by reads.
     */
    public static void removePref(Context context, String key) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs == null) {
            return;
        }
        Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Calls the mirrored helper directly, since putString would send this unlisted key to
     * app_pref.
     */
    public static void saveRegion(Context c, Region region) {
        putMirroredString(c, "lspxp1_region", region.name());
        Logger.debug("saved: region=" + region.name());
    }

    /**
     * The false default is never used because contains is checked first.
     */
    private static void copyBoolean(SharedPreferences src, SharedPreferences dst, String key) {
        if (src.contains(key)) {
            boolean data = src.getBoolean(key, false);
            Editor editor = dst.edit();
            editor.putBoolean(key, data);
            editor.apply();
        }
    }

    private static void copyInt(SharedPreferences src, SharedPreferences dst, String key) {
        if (src.contains(key)) {
            int i = src.getInt(key, 0);
            Editor editor = dst.edit();
            editor.putInt(key, i);
            editor.apply();
        }
    }

    private static void copyString(SharedPreferences src, SharedPreferences dst, String key) {
        if (src.contains(key)) {
            String data = src.getString(key, "");
            Editor editor = dst.edit();
            editor.putString(key, data);
            editor.apply();
        }
    }
}
