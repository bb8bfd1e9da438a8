package jp.co.draratro.ts.lspxsdk.web;

import java.io.IOException;

import jp.co.draratro.ts.lspxsdk.models.PosterCount;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.WelraRoBgmList;
import jp.co.draratro.ts.lspxsdk.models.WelraRoOrder;

/**
 * ROW Web API Poster Preset Group API
 */
public class RowWelraRoPresetAPI extends RowAPI {
    public static final String TAGS = "web_preset";
    /** API string for poster preset group titles */
    public static final String POSTER_PRESET_GROUPS_TITLE = "/v1/welraro/preset/groups/title";

    public RowWelraRoPresetAPI() {
        // initClients runs only while gson is still null, so it is not repeated once gson is set.
        if (gson == null) initClients();
    }

    public RowWelraRoPresetAPI(String host) {
        super(host);
        if (gson == null) initClients();
    }

    /** Get list of poster preset groups */
    public PosterGroupList getGroupList() {
        // Null is returned both when no response arrives and when the response carries no result.
        RowAPIResponse res = getData(host + POSTER_PRESET_GROUPS);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroupList.class);
        }
        return null;
    }

    /** Delete all the contents in a poster preset group */
    public boolean deleteAllContents(String id) {
        // A null or empty id returns false without sending any request.
        if (id != null && !id.isEmpty()) {
            try {
                deleteData(host + POSTER_PRESET_GROUPS + "/" + id + PHOTO);
                // True only means deleteData returned without throwing; any exception is printed
                // and turns into false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /** Get the total contents in a poster preset group */
    public PosterCount getCount(String id) {
        // A null or empty id yields null with no request made.
        if (id != null && !id.isEmpty()) {
            RowAPIResponse res = getData(host + POSTER_PRESET_GROUPS + "/" + id + PHOTO_COUNT);
            if (res != null && res.result != null) {
                return gson.fromJson(res.result, PosterCount.class);
            }
        }
        return null;
    }

    /** Update the photos in a poster preset group */
    public PosterGroup updateGroup(String id, PosterGroup posterTitle) throws IOException {
        if (posterTitle == null) {
            return null;
        }

        // The request body is the gson serialisation of getJson(), not of the PosterGroup object
        // itself.
        String params = gson.toJson(posterTitle.getJson());
        // The id argument selects the group, e.g. id "g1" gives groups/g1/photos; posterTitle.id
        // is not used.
        RowAPIResponse res = putData(host + POSTER_PRESET_GROUPS + "/" + id + PHOTO, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /** Update a poster preset group */
    public PosterGroup updateGroup(PosterGroup posterTitle) throws IOException {
        if (posterTitle == null) {
            return null;
        }

        String params = gson.toJson(posterTitle.getJson());
        // This overload takes the group from posterTitle.id and PUTs to the group path without
        // /photos.
        RowAPIResponse res = putData(host + POSTER_PRESET_GROUPS + "/" + posterTitle.id, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /**
     * Update the background music in a poster preset group.
     * @param posterTitle PosterGroup. List of new BGM in the poster preset group.
     * @param groupId String. Unique ID for poster preset group.
     * @return PosterGroup. The updated group, or null.
     */
    public PosterGroup updateBgmList(PosterGroup posterTitle, String groupId) {
        if (posterTitle == null) {
            return null;
        }

        String params = gson.toJson(posterTitle.getJson());
        // BGM changes go out as POST, while group updates use PUT.
        RowAPIResponse res = postData(host + POSTER_PRESET_GROUPS + "/" + groupId + BGM, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /**
     * Get the background music contents in a poster preset group.
     * @param groupId String. Unique ID for poster preset groups.
     * @return WelraRoBgmList, or null.
     */
    public WelraRoBgmList getBgmContents(String groupId) {
        RowAPIResponse res = getData(host + POSTER_PRESET_GROUPS + "/" + groupId + BGM);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoBgmList.class);
        }
        return null;
    }

    /** Get the poster playback order */
    public WelraRoOrder getPlaybackOrder(String groupId) {
        RowAPIResponse res = getData(host + POSTER_PRESET_GROUPS + "/" + groupId + ORDER);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoOrder.class);
        }
        return null;
    }

    /** Update the poster playback order */
    public WelraRoOrder updatePlaybackOrder(String groupId, String params) {
        // params is sent unchanged, so callers must pass the JSON body already serialised.
        RowAPIResponse res = postData(host + POSTER_PRESET_GROUPS + "/" + groupId + ORDER, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoOrder.class);
        }
        return null;
    }

    public static final String POSTER_PRESET = "/v1/welraro/preset";
    /**
     * Paths are joined as group base + "/" + id + suffix, e.g. id "7" with PHOTO_COUNT gives
     * /v1/welraro/preset/groups/7/photos/count.
     */
    public static final String POSTER_PRESET_GROUPS = POSTER_PRESET + "/groups";    public static final String PHOTO = "/photos";
    public static final String BGM = "/bgm";
    public static final String ORDER = "/order";
    public static final String PHOTO_COUNT = "/photos/count";
    public static final String COUNT = "/count";

}
