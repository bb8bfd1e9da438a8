/*
 * Adapts PosterItem rows to DistributedPosterItemView cells, binding built-in posters and
 * distributed posters through separate paths and forwarding settings, delete-contents and
 * cancel-download clicks to one Listener set by setListener. The list-wide helpers scan every row.
 * applySelectionAll recomputes each row's isSelected flag from a preference value and resets
 * isEnabled to true, hasPendingDownload then finds a row that is selected but not enabled, and
 * acknowledgeMarked turns isEnabled back on for every selected row. findMarkedIndex and
 * findPositionByThemeId map rows back to positions and return -1 when nothing matches.
 */
package app.poster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Date;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPoster;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterChecker;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.view.DistributedPosterItemView;
import app.notification.PreferenceStore;

/**
 * Poster一覧のAdapter
 */
class PosterListAdapter extends ArrayAdapter<PosterItem> {
    /**
     * Callbacks receive the row's PosterItem, and clicks are dropped while no listener is set.
     */
    interface Listener {
        void onNotifySetting(PosterItem item);

        void onNotifyDistPosterDeleteContents(PosterItem item);

        void onNotifyDistPosterDownloadCancel(PosterItem item);
    }
    private final Activity activity;
    private Listener listener;

    PosterListAdapter(Activity activity) {
        super(activity, R.layout.fragment_poster_main);
        this.activity = activity;
    }

    void clearMarks() {
        for (int i = 0; i < getCount(); i++) {
            PosterItem item = getItem(i);
            if (item != null) {
                item.setMarked(false);
            }
        }
    }

    /**
     * Returns the first row whose isSelected flag is true, not the marked flag; with several
     * selected rows only the lowest position is found.
     */
    int findMarkedIndex() {
        for (int i = 0; i < getCount(); i++) {
            PosterItem item = getItem(i);
            if (item != null && item.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Built-in rows compare themeId with getV10().value(), while distributed rows parse their id
     * as a decimal int, so a non-numeric id throws NumberFormatException. Example: a distributed
     * row with id "42" at position 3 gives 3 for themeId 42.
     */
    int findPositionByThemeId(int themeId) {
        for (int i = 0; i < getCount(); i++) {
            PosterItem item = getItem(i);
            if (item != null) {
                if (item.getPosterInfo() != null) {
                    if (item.getPosterInfo().getV10().value() == themeId) {
                        return i;
                    }
                } else {
                    if (Integer.parseInt(item.getDistributedPoster().getId()) == themeId) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The cast holds because this adapter only ever creates DistributedPosterItemView cells
        // for convertView to hand back.
        DistributedPosterItemView view = (DistributedPosterItemView) convertView;

        if (view == null) {
            view = new DistributedPosterItemView(activity, null);
        }

        final PosterItem item = getItem(position);
        // A null item leaves a recycled view showing its previous row's content.
        if (item != null) {
            if (!item.isDistributed()) {
                bindPoster(view, item);
            } else {
                bindDistributedPoster(view, item);
            }
        }
        return view;
    }

    private void bindDistributedPoster(DistributedPosterItemView view, final PosterItem item) {
        DistributedPoster poster = item.getDistributedPoster();
        final Bitmap thumbnail = poster.getThumbnail(activity);
        if (thumbnail != null) {
            view.setImage(thumbnail);
        } else {
            // サムネイルがなければ代替画像を表示し、配信ポスタ一覧流しＵＲＬ取得のリトライを行う
            view.setImage(R.drawable.ic_poster_default_sam);
            // This runs on every bind that finds no thumbnail, so each rebind of such a row clears
            // both oneshot flags and starts another update-check thread.
            PreferenceStore.getInstance().putBoolean(getContext(), "oneshot_distributed_poster_url", false);
            PreferenceStore.getInstance().putBoolean(getContext(), "oneshot_distributed_poster_sys_error_not_update", false);
            final Activity activity = this.activity;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DistributedPosterChecker.checkUpdate(activity);
                }
            }).start();
        }

        // The row expands only once the application reports it is initialized and the item is
        // selected; the marked flag is passed separately as the second argument.
        view.setExpanded((((AppGlobals) activity.getApplication()).isInitialized() && item.isSelected()),
                item.isMarked());
        view.setTitle(item.getId());
        view.setSettingIconVisible(false);

        view.showDistPosterArea();

        // Dates are shown only while the transfer is not complete; a completed poster clears both
        // the expire date and the release date, so a recycled cell shows none.
        Date releaseDate = null;
        if (!DistributedPoster.DistributeState.COMPLETED.equals(
                poster.getDistributeState())) {
            view.setExpireDate(poster.getExpireDate());
            releaseDate = poster.getReleaseDate();
        } else {
            view.setExpireDate(null);
        }
        view.setReleaseDate(releaseDate);

        // isEnabled is true unless something called setEnabled(false) after the last
        // updateSelection.
        if (item.isEnabled()) {
            view.onDownloadFinished();
        }

        switch (poster.getDistributeState()) {
            case NOT_TRANSFERRED:
                // 未転送
                view.setDownloadState(false);
                view.setProgressBarVisible(false);
                view.setDistributedPosterErrorMessage(false);
                break;
            case TRANSFERRING:
                // 転送中
                view.setDownloadState(true);
                view.setProgressBarVisible(true);
                view.showDownloading();
                break;
            case FAILED:
                // 転送エラー
                view.setDistributedPosterErrorMessage(true);
                view.setDownloadState(false);
                view.setProgressBarVisible(false);
                break;
            case COMPLETED:
                // 転送完了
                view.setDistributedPosterErrorMessage(false);
                view.setDownloading(true);
                break;
        }

        // Listeners are set on every bind so that a recycled cell calls back with its current
        // item, not the one it showed before.
        view.setDistPosterDownloadCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotifyDistPosterDownloadCancel(item);
                }
            }
        });
        view.setDistPosterContentsDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotifyDistPosterDeleteContents(item);
                }
            }
        });
    }

    private void bindPoster(final DistributedPosterItemView view, final PosterItem item) {
        // WelraRo posters show the default thumbnail instead of their background resource.
        view.setImage(item.getPosterInfo().isWelraRo() ?
                R.drawable.ic_poster_default_sam : item.getBackgroundResId());
        // These resets clear distributed-poster state that a recycled cell may still carry.
        view.setReleaseDate(null);
        view.setDownloadIconVisible(false);
        view.setDownloading(false);
        view.setProgressBarVisible(false);

        view.setExpanded((((AppGlobals) activity.getApplication()).isInitialized() && item.isSelected()),
                item.isMarked());
        view.setTitle(item.getId());
        // The settings icon shows only for poster types with a sub menu, and its click reaches
        // onNotifySetting.
        view.setSettingIconVisible(item.getPosterInfo().hasSubMenu());
        view.setWelraRoAreaVisible(item.getPosterInfo().isWelraRo());

        if (item.isEnabled()) {
            view.onDownloadFinished();
        }

        view.setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotifySetting(item);
                }
            }
        });
    }

    /**
     * True when some row is selected but its isEnabled flag was turned off, meaning the selection
     * has not been acknowledged yet.
     */
    boolean hasPendingDownload() {
        for (int i = 0; i < getCount(); i++) {
            PosterItem item = getItem(i);
            if (item != null && item.isSelected() && !item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets isEnabled on every selected row, after which hasPendingDownload returns false until a
     * row's isEnabled is cleared again.
     */
    void acknowledgeMarked() {
        for (int i = 0; i < getCount(); i++) {
            PosterItem item = getItem(i);
            if (item != null && item.isSelected()) {
                item.setEnabled(true);
            }
        }
    }

    /**
     * Must run before hasPendingDownload or findMarkedIndex for them to reflect a new preference
     * value, since within this adapter it is the only method that recomputes isSelected.
     */
    void applySelectionAll(String preferenceValue) {
        for (int i = 0; i < getCount(); i++) {
            final PosterItem item = getItem(i);
            if (item != null) {
                item.updateSelection(preferenceValue);
            }
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }
}
