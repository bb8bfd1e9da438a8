/*
 * Holds one stored distributed poster as a typed object. The constructor turns the raw row values
 * (date strings, JSON title and model lists, integer flags) into fields, and the getters expose
 * them. After construction only the distribute state can change, through setDistributeState. The
 * thumbnail bitmap is read from app-private file storage on the first getThumbnail call and cached
 * on the instance for later calls.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.draratro.ts.lspxp1.poster.common.json.DistributedPosterTitle;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;

public class DistributedPoster {

    // value はデータベースに永続化されるので値を変更しないこと
    public enum DistributeState {
        /**
         * Each number here is written to the status column, so a row's state survives between runs
         * only as long as these numbers stay fixed.
         */
        NOT_TRANSFERRED(0),
        TRANSFERRING(1),
        FAILED(2),
        COMPLETED(3);

        /**
         * Linear search over the four constants; any other integer, for example 4, yields null, so
         * getDistributeState can return null for an unknown stored status.
         */
        static DistributeState fromValue(int value) {
            for (DistributeState state : DistributeState.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return null;
        }

        private final int mState;

        DistributeState(int state) {
            this.mState = state;
        }

        public int getValue() {
            return mState;
        }
    }

    private final String id;
    /**
     * Maps language code to title. It is null when the title JSON parsed to null, and an empty map
     * when the JSON held no descriptions.
     */
    private final Map<String, String> titles;
    /**
     * Region codes this poster applies to; null or empty means every region (see isValidModel).
     */
    private final List<String> validModels;
    /**
     * Name of the thumbnail file in the app's private files directory, opened by getThumbnail.
     */
    private final String fileName;
    private final String zipUrl;
    private final long zipFileSize;
    private final boolean displayed;
    /**
     * Stored flag read from the row; unlike isExpiredPoster it is not computed from expireDate.
     */
    private final boolean alreadyExpired;
    private Date releaseDate;
    private Date expireDate;
    private DistributeState distributeState;

    private Bitmap thumbnail = null;

    /**
     * Builds language to title from the parsed descriptions. For a duplicated language the later
     * entry wins. A null array gives an empty map, so getTitle then returns null rather than "".
     */
    private Map<String, String> toTitleMap(DistributedPosterTitle.Description[] descriptions) {
        Map<String, String> map = new HashMap<>();
        if (descriptions != null) {
            for (DistributedPosterTitle.Description description : descriptions) {
                map.put(description.language, description.title);
            }
        }
        return map;
    }

    DistributedPoster(String id, String strReleaseDate, String strExpiredDate,
                      String jsonTitles, String jsonValidModel,
                      String fileName, String zipUrl,
                      int status, int isDisplayedPoster, int isAlreadyExpired,
                      long zipFileSize) {
        this.id = id;

        try {
            // Locale.US keeps parsing of the numeric yyyy-MM-dd text independent of the device
            // locale; the parsed Date is midnight in the default time zone.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            this.releaseDate = sdf.parse(strReleaseDate);
            // An empty expiry string means the poster never expires.
            if (TextUtils.isEmpty(strExpiredDate)) {
                this.expireDate = null;
            } else {
                this.expireDate = sdf.parse(strExpiredDate);
            }
        } catch (ParseException e) {
            // A malformed value in either date resets both: release becomes the epoch and expiry
            // is cleared.
            this.releaseDate = new Date(0);
            this.expireDate = null;
        }

        Gson gson = new Gson();

        DistributedPosterTitle dpTitles = gson.fromJson(jsonTitles, new TypeToken<DistributedPosterTitle>(){}.getType());
        if (dpTitles == null) {
            this.titles = null;
        } else {
            this.titles = toTitleMap(dpTitles.descriptions);
        }

        // Expects a JSON array of strings; a null or empty JSON string leaves validModels null,
        // which isValidModel treats as all regions.
        this.validModels = gson.fromJson(jsonValidModel, new TypeToken<List<String>>() {}.getType());

        this.fileName = fileName;
        this.zipUrl = zipUrl;
        this.zipFileSize = zipFileSize;

        // An unknown stored integer leaves distributeState null.
        this.distributeState = DistributeState.fromValue(status);
        this.displayed = (isDisplayedPoster != 0);
        this.alreadyExpired = (isAlreadyExpired != 0);
    }

    public DistributeState getDistributeState() {
        return distributeState;
    }

    public Date getExpireDate() {
        if (this.expireDate == null) {
            return null;
        }
        // Returns a copy so callers cannot change the stored Date.
        return (Date) this.expireDate.clone();
    }

    public String getId() {
        return this.id;
    }

    public Date getReleaseDate() {
        if (this.releaseDate == null) {
            return null;
        }
        return (Date) this.releaseDate.clone();
    }

    /**
     * Any failure, including a missing file, is swallowed and returns null. Because the cache
     * stays null in that case, the next call tries again.
     */
    public Bitmap getThumbnail(Context context) {
        if (this.thumbnail != null) {
            return this.thumbnail;
        }

        FileInputStream stream = null;
        try {
            stream = context.openFileInput(this.fileName);
            this.thumbnail = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            // 取得出来なくても例外投げず、thumbnailがnullなだけなので修復は不要
        } finally {
            // The stream is closed on every path, including after a decode failure.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // 閉じる操作はエラー処理不要
                }
            }
        }
        return this.thumbnail;
    }

    /**
     * Tries the exact language first, then "en". It returns "" only when titles is null; when
     * neither key is present the result is null.
     */
    public String getTitle(String language) {
        if (this.titles == null) {
            return "";
        }

        if (this.titles.containsKey(language)) {
            return this.titles.get(language);
        }
        // 指定の言語が無い場合は英語を返す
        return this.titles.get("en");
    }

    public long getZipFileSize() {
        return this.zipFileSize;
    }

    public String getZipUrl() {
        return this.zipUrl;
    }

    public boolean isAlreadyExpired() {
        return this.alreadyExpired;
    }

    public boolean isDisplayedPoster() {
        return this.displayed;
    }

    /**
     * One day is added so the poster counts as valid for the whole expiry day. For example, with
     * expireDate at midnight of day D, the check compares against midnight of D+1 and reports
     * expired only after that moment. With no expiry date the result is always false.
     */
    public boolean isExpiredPoster() {
        if (this.expireDate == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.expireDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime().before(new Date());
    }

    /**
     * With no model list every region matches; otherwise region.code() must appear exactly in the
     * list.
     */
    public boolean isValidModel(Region region) {
        if (this.validModels == null || this.validModels.isEmpty()) {
            return true;
        }

        return this.validModels.contains(region.code());
    }

    /**
     * Changes only this object; the database status column is written separately through
     * DistributedPosterDatabase.setStatus.
     */
    public void setDistributeState(DistributeState distributeState) {
        this.distributeState = distributeState;
    }
}
