package jp.co.draratro.ts.lspxsdk.web;

import android.text.TextUtils;

import java.io.IOException;

import jp.co.draratro.ts.lspxsdk.models.DistributedPosterContentList;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterTagList;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;

/**
 * Each path constant is appended to host. For example, id "g1" with "/photos" gives host +
 * "/v1/welraro/dlcontents/groups/g1/photos".
 */
public class RowDistributedPosterAPI extends RowAPI {
    public static final String POSTER_GROUPS = "/v1/welraro/dlcontents/groups";
    public static final String POSTER_TAGS = "/v1/welraro/dlcontents/groups/tags";
    public static final String BGM = "/bgm";

    /**
     * A null or empty id returns null without a request. Failures inside getData escape as
     * unchecked IOException.
     */
    private DistributedPosterContentList getContentList(String id, String url) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        RowAPIResponse resp = getData(
            host + POSTER_GROUPS + "/" + id + url);
        if (resp != null && resp.result != null) {
            return gson.fromJson(resp.result, DistributedPosterContentList.class);
        }

        return null;
    }

    /**
     * "/photos" is sent with PUT and any other suffix, such as BGM, with POST. Both throw
     * IOException on a non-2xx reply, with POST doing so unchecked. url must not be null.
     */
    private PosterGroup sendGroup(PosterGroup group, String id, String url) throws IOException {
        if (group == null) {
            return null;
        }

        RowAPIResponse resp;
        PosterGroup ret = null;
        String json = gson.toJson(group.getJson());
        if (url.equals("/photos")) {
            resp = putData(host + POSTER_GROUPS + "/" + id + url, json);
        } else {
            resp = postData(host + POSTER_GROUPS + "/" + id + url, json);
        }

        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PosterGroup.class);
        }
        return ret;
    }

    /**
     * The methods below call gson directly before any request helper runs, so it has to exist from
     * construction.
     */
    public RowDistributedPosterAPI(String host) {
        super(host);

        if (gson == null) {
            initClients();
        }
    }

    /**
     * Get all distributed poster tags.
     *
     * @return Tag object
     */
    public DistributedPosterTagList getTagList() {
        RowAPIResponse resp = getData(host + POSTER_TAGS);
        if (resp != null && resp.result != null) {
            return gson.fromJson(resp.result, DistributedPosterTagList.class);
        }
        return null;
    }

    /**
     * Get the image content list from a single distributed poster group.
     *
     * @param id ID of the group
     * @return DistributedPosterContentList object
     */
    public DistributedPosterContentList getImageContentList(String id) {
        return getContentList(id, "/photos");
    }
    /**
     * Get the BGM content list from a single distributed poster group.
     *
     * @param id ID of the group
     * @return DistributedPosterContentList object
     */
    public DistributedPosterContentList getBgmContentList(String id) {
        return getContentList(id, BGM);
    }

    /**
     * Update a poster group to the server.
     *
     * @param group a PosterGroup object with updated info
     * @return a PosterGroup object that the server returns
     */
    public PosterGroup updateGroup(PosterGroup group) throws IOException {
        // The path id is taken from group.id. updatePoster takes it as a separate argument
        // instead.
        if (group == null) {
            return null;
        }

        PosterGroup ret = null;
        String json = gson.toJson(group.getJson());
        RowAPIResponse resp = putData(host + POSTER_GROUPS + "/" + group.id, json);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PosterGroup.class);
        }
        return ret;
    }

    /**
     * Update a group to server.
     *
     * @param group a PosterGroup object with updated info
     * @param          id number of group to update
     * @return a PosterGroup object that the server returns
     */
    public PosterGroup updatePoster(PosterGroup group, String id) throws IOException {
        if (group == null) {
            return null;
        }

        PosterGroup ret = null;
        String json = gson.toJson(group.getJson());
        RowAPIResponse resp = putData(host + POSTER_GROUPS + "/" + id, json);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PosterGroup.class);
        }
        return ret;
    }
    /**
     * Add an existing image to a group on the device.
     *
     * @param group the PosterGroup which to add the image
     * @param       id the group to use
     * @return the PosterGroup containing the added image
     */
    public PosterGroup addImageToGroup(PosterGroup group, String id) throws IOException {
        return sendGroup(group, id, "/photos");
    }

    /**
     * Add BGM to a group on the device.
     *
     * @param group a PosterGroup object with updated info
     * @param id the group id
     * @return a PosterGroup object that the server returns
     */
    public PosterGroup addBgmToGroup(PosterGroup group, String id) throws IOException {
        return sendGroup(group, id, BGM);
    }

    /**
     * Returns true only when the DELETE completed with a 2xx reply. Any exception, including the
     * 404 MultipleDeleteNotSupportedException, gives false.
     */
    public boolean deleteAllPhotos(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        boolean ret = true;
        try {
            RowAPI.deleteData(
                host + POSTER_GROUPS + "/" + id + "/photos");
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

}
