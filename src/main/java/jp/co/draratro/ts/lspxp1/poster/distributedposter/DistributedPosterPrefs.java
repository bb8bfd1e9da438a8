/*
 * Static helpers for distributed-poster preferences. They keep a JSON list of removed poster ids
 * under one key, and clear wipes downloads, the database and the last-update mark. They also
 * convert between five-character poster ids and "Distributed"-prefixed preference strings. Every
 * change to the removed-id list loads, changes and rewrites the whole list.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.util.Prefs;

public abstract class DistributedPosterPrefs {
    /**
     * List.remove drops only the first matching entry; the list is saved even when the id was
     * absent.
     */
    static void removeId( Context context, String id ) {
        List<String> removedIds = loadRemovedIds(context);
        if( removedIds.contains(id) ) {
            removedIds.remove(id);
        }
        saveRemovedIds(context, removedIds);
    }
    // Remove済ポスターIDリストを取得する
    static List<String> loadRemovedIds( Context context ) {
        Gson gson = new Gson();
        // The default "" makes Gson return null, which becomes an empty list.
        String strRemoveIds = Prefs.getString2(context, "removed_distributed_id_list", "");
        List<String> removedIds = gson.fromJson(strRemoveIds, new TypeToken<ArrayList<String>>(){}.getType());
        if( removedIds == null ) {
            removedIds = new ArrayList<>();
        }
        return removedIds;
    }

    // Remove済ポスターIDリストにポスターIDを追加する
    static void addRemovedIds( Context context, List<String> checkIds ) {
        // Changes checkIds in place by appending each stored id it lacks, so stored entries never
        // become duplicates. For example, stored [a, b] with checkIds [b, c] saves [b, c, a].
        // Duplicates already inside checkIds are kept.
        List<String> removedIds = loadRemovedIds(context);
        // 重複登録しない様既存リストにコピーする
        for(String id : removedIds){
            if( checkIds.contains(id) == false) {
                checkIds.add(id);
            }
        }
        saveRemovedIds(context, checkIds);
    }

    // Remove済ポスターIDリストを保存する
    private static void saveRemovedIds(Context context, List<String> strBlockedIds) {
        Gson gson = new Gson();
        String strRemoveIds = gson.toJson(strBlockedIds);
        Prefs.putString(context, "removed_distributed_id_list", strRemoveIds);
    }

    public static void clear(Activity activity) {
        // Downloads are cleaned first, then the database file, then the last-update mark.
        DistributedPosterManager.cleanupAllDownloads(activity);
        DistributedPosterDatabase.clear(activity);
        Prefs.removePref(activity, "distributed_poster_last_update");
    }

    public static String getIdFromPrefString(String prefString) {
        if (TextUtils.isEmpty(prefString)) {
            return null;
        }

        // Keeps the last three characters and prefixes "30"; for example "Distributed123" becomes
        // "30123".
        return "30" + prefString.substring(prefString.length() - 3);
    }

    public static String getPrefStringFromId(String id) {
        // Accepts only five-character ids; for example "30123" becomes "Distributed123", the
        // reverse of getIdFromPrefString.
        if (TextUtils.isEmpty(id) || id.length() != 5) {
            return null;
        }

        return "Distributed" + id.substring(id.length() - 3);
    }

    public static boolean isDistributedPoster(String prefString) {
        return prefString.startsWith("Distributed");
    }
}
