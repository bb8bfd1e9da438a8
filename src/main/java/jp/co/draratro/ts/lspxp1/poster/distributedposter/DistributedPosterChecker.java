/*
 * Two static entry points for distributed posters. checkHasNewDistributedPoster scans the stored
 * posters and notifies a listener on the UI thread if any poster fits the current region, has not
 * been displayed and has not expired. checkUpdate gets the poster list from
 * DistributedPosterParser, guarded by a one-shot preference flag, and saves the base rows. It then
 * downloads each entry's title, model list and thumbnail into those rows inside one database
 * transaction, deleting any entry whose download fails. The last-update value is stored only when
 * every entry succeeded.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import app.log.Logger;
import app.notification.PreferenceStore;
import app.poster2.DistributedPosterParser;
import app.poster2.PosterEntry;
import app.poster2.PosterInformation;
import app.util.Prefs;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;

public abstract class DistributedPosterChecker {
    public interface NewPosterListener {
        void onNotifyHasNewDistributedPoster();
    }

    private static final String TAG = "jp.co.draratro.ts.lspxp1.poster.distributedposter.h";
    public static void checkHasNewDistributedPoster(Activity activity, final NewPosterListener listener) {
        // Nothing is checked until the poster tab has been shown at least once, as recorded by
        // this preference.
        boolean isPosterTabDisplayed = Prefs.getBoolean2(activity, "poster_theme_tab_displayed", false);
        if (!isPosterTabDisplayed) {
            return;
        }
        List<DistributedPoster> distributedPosters = DistributedPosterDatabase.getInstance(activity).getAllPosters();
        Region region = Prefs.getRegion(activity);
        for (final DistributedPoster poster : distributedPosters) {
            if (poster.isValidModel(region) && !poster.isDisplayedPoster() && !poster.isExpiredPoster()) {
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotifyHasNewDistributedPoster();
                        }
                    });
                }
                // Stops at the first matching poster, so the listener fires at most once per call.
                break;
            }
        }
    }

    // アップデート情報を取得する
    public static void checkUpdate(Context context) {
        if (context == null) {
            return;
        }
        PreferenceStore store = PreferenceStore.getInstance();
        // The flag is set only after the parser returns without throwing. A fetch that throws is
        // tried again on a later call, while a null result still sets the flag.
        if (store.getBoolean(context, "oneshot_distributed_poster_url")) {
            return;
        }

        PosterInformation posterInformation;
        try {
            posterInformation = DistributedPosterParser.getDistributedPosterInformation(context);
            store.putBoolean(context, "oneshot_distributed_poster_url", true);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return;
        }
        // 情報取得に失敗時、後続も処理無しにする
        if (posterInformation == null) {
            return;
        }

        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);
        // 基本情報を先に保存する
        database.savePosters(context, posterInformation.getDistributedPosterInformation());

        // 追加情報の取得
        DistributedPosterManager manager = new DistributedPosterManager(context);
        boolean hasError = false;
        // バッチ開始
        database.beginBatch();
        for (PosterEntry entry : posterInformation.getDistributedPosterInformation()) {
            // An IOException at any step deletes that entry's row, so a poster is never left with
            // only some of its extra data filled in.
            try {
                // タイトル情報取得
                String posterTitle = manager.downloadText(entry.getTitleInfoUri());
                database.setTitle(entry.getId(), posterTitle);

                // 対象モデル情報
                String posterModel = new Gson().toJson(entry.getModelInfo());
                database.setModel(entry.getId(), posterModel);

                // サムネイル取得・保存
                String thumbnailPath = manager.downloadThumbnail(entry.getId(), entry.getThumbnailUri());
                database.setThumbnail(entry.getId(), thumbnailPath);
            } catch (IOException e) {
                // 基本情報削除
                database.deletePoster(entry.getId());
                hasError = true;
            }
        }
        // バッチ完了
        database.setBatchSuccessful();
        database.endBatch();

        // 取得エラーが出なければ更新日付を記録
        if (hasError == false) {
            Prefs.putString(context, "distributed_poster_last_update", posterInformation.getLastUpdate());
        }
        store.putBoolean(context, "oneshot_distributed_poster_sys_error_not_update", true);
    }
}
