package app.firmware;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.log.Logger;
import app.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Update information found by the last check (SystemUpdateChecker), and the files fetched for it
 * (updater.zip, eula.xml, notice.xml) in the app's files directory.
 */
public class UpdateCache {
    private static final String PREFS_NAME = "update_cache";
    private static final String KEY_LAST_CHECK = "last_check_time";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keys: apk_version, apk_url, digest_algorithm, digest_hash, eula_version, eula_url, notice_url.
     */
    public static String getValue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * Replaces the update information with the given key/value pairs in one write (the time of the
     * last check kept): a download reading it meanwhile sees the old or the new, never a half.
     */
    static void putValues(Context context, String... keysAndValues) {
        SharedPreferences.Editor editor = prefs(context).edit().clear().putLong(KEY_LAST_CHECK, getLastCheckTime(context));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        editor.apply();
    }

    /**
     * An update is cached while a check found a newer firmware and its file URL.
     */
    public static boolean isUpdateAvailable(Context context) {
        return !TextUtils.isEmpty(getValue(context, "apk_version"))
                && !TextUtils.isEmpty(getValue(context, "apk_url"));
    }

    public static boolean isNotificationEnabled(Context context) {
        return Prefs.getBoolean2(context, "updater_notification", true);
    }

    /**
     * Drops the update information (not the time of the last check).
     */
    public static void clear(Context context) {
        long lastCheck = getLastCheckTime(context);
        prefs(context).edit().clear().putLong(KEY_LAST_CHECK, lastCheck).apply();
    }

    /**
     * Drops a cached update that the projector already has (its version is not newer than the
     * installed one), together with the downloaded file.
     */
    public static void clearExpired(Context context) {
        if (!isUpdateAvailable(context)) {
            return;
        }
        String installed = SystemUpdateChecker.getInstalledVersion(context);
        if (SystemUpdateChecker.compareVersions(getValue(context, "apk_version"), installed) <= 0) {
            Logger.debug("SystemUpdate", "cached update expired");
            clear(context);
            deleteFile(context, "updater.zip");
        }
    }

    public static void setLastCheckTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_CHECK, time).apply();
    }

    public static long getLastCheckTime(Context context) {
        return prefs(context).getLong(KEY_LAST_CHECK, 0L);
    }

    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static void saveFile(Context context, String name, String content) throws IOException {
        OutputStream output = new FileOutputStream(getFile(context, name));
        try {
            output.write(content.getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }

    public static void deleteFile(Context context, String name) {
        File file = getFile(context, name);
        if (file.exists() && !file.delete()) {
            Logger.error("SystemUpdate", "delete failed: " + name);
        }
    }
}
