package jp.co.draratro.ts.lspxsdk.web;

import java.io.IOException;

import jp.co.draratro.ts.lspxsdk.models.PosterCount;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.WelraRoBgmList;
import jp.co.draratro.ts.lspxsdk.models.WelraRoOrder;

/**
 * ROW Web API Poster User Group API
 */
public class RowWelraRoUserAPI extends RowAPI {
    public static final String TAGS = "web_user";

    public RowWelraRoUserAPI(String host) {
        super(host);
        // Clients are set up only while gson is still null.
        if (gson == null) initClients();
    }

    /** Get list of poster user groups */
    public PosterGroupList getGroupList() {
        // Null means either no response or a response without a result.
        RowAPIResponse res = getData(host + POSTER_USER_GROUPS);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroupList.class);
        }
        return null;
    }

    /** Delete all the contents in a poster user group */
    public boolean deleteAllContents(String id) {
        // A null or empty id returns false with no request sent.
        if (id != null && !id.isEmpty()) {
            try {
                deleteData(host + POSTER_USER_GROUPS + "/" + id + PHOTO);
                // True only says deleteData did not throw; exceptions are printed and reported as
                // false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /** Get the total contents in a poster user group */
    public PosterCount getCount(String id) {
        // Without a non-empty id no request is made and null is returned.
        if (id != null && !id.isEmpty()) {
            RowAPIResponse res = getData(host + POSTER_USER_GROUPS + "/" + id + PHOTO_COUNT);
            if (res != null && res.result != null) {
                return gson.fromJson(res.result, PosterCount.class);
            }
        }
        return null;
    }

    /** Get a poster user group */
    public PosterGroup getGroup(String id) {
        // Same id guard as getCount: a null or empty id gives null without a request.
        if (id != null && !id.isEmpty()) {
            RowAPIResponse res = getData(host + POSTER_USER_GROUPS + "/" + id);
            if (res != null && res.result != null) {
                return gson.fromJson(res.result, PosterGroup.class);
            }
        }
        return null;
    }

    /** Update the poster title */
    public PosterGroup updatePosterTitle(String id, PosterGroup posterTitle) throws IOException {
        if (posterTitle == null) {
            return null;
        }

        // The body is gson's serialisation of getJson(), not of the PosterGroup itself.
        String params = gson.toJson(posterTitle.getJson());
        // Unlike updateGroup(id, ...), this PUTs to the group path itself, not its /photos
        // sub-path.
        RowAPIResponse res = putData(host + POSTER_USER_GROUPS + "/" + id, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /** Update the photos in a poster user group */
    public PosterGroup updateGroup(String id, PosterGroup posterTitle) throws IOException {
        if (posterTitle == null) {
            return null;
        }

        String params = gson.toJson(posterTitle.getJson());
        // The id argument picks the group and posterTitle.id is not used, e.g. "u1" gives
        // groups/u1/photos.
        RowAPIResponse res = putData(host + POSTER_USER_GROUPS + "/" + id + PHOTO, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /** Update a poster user group */
    public PosterGroup updateGroup(PosterGroup posterTitle) throws IOException {
        if (posterTitle == null) {
            return null;
        }

        String params = gson.toJson(posterTitle.getJson());
        // The target group comes from posterTitle.id here.
        RowAPIResponse res = putData(host + POSTER_USER_GROUPS + "/" + posterTitle.id, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /**
     * Update the background music in a poster user group.
     * @param posterTitle PosterGroup. List of new BGM in the poster user group.
     * @param groupId String. Unique ID for poster user group.
     * @return PosterGroup. The updated group, or null.
     */
    public PosterGroup updateBgmList(PosterGroup posterTitle, String groupId) {
        if (posterTitle == null) {
            return null;
        }

        String params = gson.toJson(posterTitle.getJson());
        // BGM updates are sent with POST, not PUT.
        RowAPIResponse res = postData(host + POSTER_USER_GROUPS + "/" + groupId + BGM, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, PosterGroup.class);
        }
        return null;
    }

    /**
     * Get the background music contents in a poster user group.
     * @param groupId String. Unique ID for poster user groups.
     * @return WelraRoBgmList, or null.
     */
    public WelraRoBgmList getBgmContents(String groupId) {
        RowAPIResponse res = getData(host + POSTER_USER_GROUPS + "/" + groupId + BGM);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoBgmList.class);
        }
        return null;
    }

    /** Get the poster playback order */
    public WelraRoOrder getPlaybackOrder(String groupId) {
        RowAPIResponse res = getData(host + POSTER_USER_GROUPS + "/" + groupId + ORDER);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoOrder.class);
        }
        return null;
    }

    /** Update the poster playback order */
    public WelraRoOrder updatePlaybackOrder(String groupId, String params) {
        // params goes out as given and must already be the JSON body.
        RowAPIResponse res = postData(host + POSTER_USER_GROUPS + "/" + groupId + ORDER, params);
        if (res != null && res.result != null) {
            return gson.fromJson(res.result, WelraRoOrder.class);
        }
        return null;
    }

    public static final String POSTER_USER = "/v1/welraro/user";
    /**
     * Full paths are base + "/" + id + suffix, e.g. id "7" with ORDER gives
     * /v1/welraro/user/groups/7/order.
     */
    public static final String POSTER_USER_GROUPS = POSTER_USER + "/groups";
    public static final String PHOTO = "/photos";
    public static final String BGM = "/bgm";
    public static final String ORDER = "/order";
    public static final String PHOTO_COUNT = "/photos/count";
    public static final String COUNT = "/count";

}
