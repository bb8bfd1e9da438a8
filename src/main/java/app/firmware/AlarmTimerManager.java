package app.firmware;

import android.content.Context;
import android.text.TextUtils;

import app.util.Prefs;

import java.io.File;

/**
 * Keeps the firmware download: its file in the update cache and the digest it was started for.
 */
public class AlarmTimerManager {

    public static String loadString(Context context, String key) {
        return Prefs.getString2(context, key, "");
    }

    public static void saveString(Context context, String key, String value) {
        Prefs.putString(context, key, value);
    }

    public static File getDownloadFile(Context context, String name) {
        return UpdateCache.getFile(context, name);
    }

    public static void deleteDownloadFile(Context context, String name) {
        UpdateCache.deleteFile(context, name);
    }

    /**
     * True when the file exists and its digest equals hexDigest (case ignored).
     */
    public static boolean verifyFile(File file, String algorithm, String hexDigest) {
        if (file == null || !file.isFile() || TextUtils.isEmpty(algorithm) || TextUtils.isEmpty(hexDigest)) {
            return false;
        }
        return hexDigest.equalsIgnoreCase(UpdateFiles.digestFile(file, algorithm));
    }
}
