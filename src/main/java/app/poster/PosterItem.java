/*
 * Holds one row of the poster list, either a built-in poster type or a distributed poster, and
 * isDistributed tells them apart by a null posterInfo. updateSelection compares a stored
 * preference string with the item to set the flag isSelected reports, and it resets the flag
 * isEnabled reports to true. setSelected and setEnabled overwrite those same two flags, and marked
 * is kept apart from both.
 */
package app.poster;

import android.text.TextUtils;

import jp.co.draratro.ts.ble.PosterThemeUtils;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPoster;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterPrefs;

/**
 * Poster一覧のAdapterが表示するItemデータ
 */
class PosterItem {
    private final PosterThemeUtils.PosterType posterInfo;
    private final DistributedPoster distributedPoster;
    private final String id;
    private boolean enabled = false;
    private boolean selected = true;
    private boolean marked = false;

    PosterItem(String id, PosterThemeUtils.PosterType posterType) {
        this.id = id;
        this.posterInfo = posterType;
        this.distributedPoster = null;
    }

    PosterItem(String id, DistributedPoster distributedPoster) {
        this.id = id;
        this.posterInfo = null;
        this.distributedPoster = distributedPoster;
    }

    boolean isMarked() {
        return marked;
    }

    /**
     * Valid only for items built with a PosterType, since a distributed item has posterInfo null
     * here.
     */
    int getBackgroundResId() {
        return posterInfo.getBackgroundResId();
    }

    DistributedPoster getDistributedPoster() {
        return distributedPoster;
    }

    boolean isEnabled() {
        return selected;
    }

    PosterThemeUtils.PosterType getPosterInfo() {
        return posterInfo;
    }

    boolean isSelected() {
        return enabled;
    }

    String getId() {
        return id;
    }

    boolean isDistributed() {
        return posterInfo == null;
    }

    void setMarked(boolean flag) {
        marked = flag;
    }

    /**
     * For a distributed item, selection must not be null and must start with "Distributed", and
     * the id taken from it must equal the poster's id; built-in items match on the whole
     * preference string.
     */
    void updateSelection(String selection) {
        if (posterInfo != null) {
            enabled = TextUtils.equals(selection, posterInfo.getPreferenceString());
        } else {
            enabled = selection.startsWith("Distributed")
                    && TextUtils.equals(DistributedPosterPrefs.getIdFromPrefString(selection),
                    distributedPoster.getId());
        }
        selected = true;
    }

    void setEnabled(boolean value) {
        selected = value;
    }

    void setSelected(boolean value) {
        enabled = value;
    }
}
