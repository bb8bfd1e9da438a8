/*
 * Wraps the poster REST endpoints as blocking calls. Each call builds a URL from the inherited
 * host plus a fixed path, sends it through the static RowAPI helpers, and turns the JSON result
 * into a model object with the inherited gson. Each read, create or update returns null when its
 * argument check fails or when no response or result comes back, so callers must treat null as
 * failure. The selected-group path is the only per-instance state; it is fixed at construction and
 * shared by the get and set calls for the selected group. Content deletion batches ids and
 * swallows errors, while group, condition, layout and resource deletion pass IOException to the
 * caller.
 */
package jp.co.draratro.ts.lspxsdk.web;

import android.support.annotation.Nullable;

import app.log.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.draratro.ts.lspxsdk.models.PosterCondition;
import jp.co.draratro.ts.lspxsdk.models.PosterConditionList;
import jp.co.draratro.ts.lspxsdk.models.PosterContent;
import jp.co.draratro.ts.lspxsdk.models.PosterContentList;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.PosterLayout;
import jp.co.draratro.ts.lspxsdk.models.PosterLayoutList;
import jp.co.draratro.ts.lspxsdk.models.PosterPlaybackInterval;
import jp.co.draratro.ts.lspxsdk.models.PosterPlaybackOrder;
import jp.co.draratro.ts.lspxsdk.models.PosterResource;
import jp.co.draratro.ts.lspxsdk.models.PosterResourceList;

/**
 *
 * ROW Poster専用APIのラッパークラス。
 */
public class RowPosterAPI extends RowAPI {

    /** ROW Poster REST API固有のPath */
    public static final String POSTER              = "/v1/poster";
    /**
     * Version 1 paths are all built on POSTER, so changing its value moves every resource path
     * below except the three that spell out /v2 in full.
     */
    public static final String POSTER_CONDITIONS   = POSTER + "/conditions";
    public static final String POSTER_CONTENTS     = POSTER + "/contents";
    public static final String POSTER_GROUPS       = POSTER + "/groups";
    public static final String POSTER_GROUPS_SELECTED_V1 = POSTER_GROUPS + "/selected";
    /**
     * Only this path and the V1 selected-group path above it can be chosen per instance; the order
     * and duration paths always use /v2.
     */
    public static final String POSTER_GROUPS_SELECTED_V2 = "/v2/poster/groups/selected";
    public static final String POSTER_LAYOUTS      = POSTER + "/layouts";
    public static final String POSTER_RESOURCES    = POSTER + "/resources";
    public static final String POSTER_GROUPS_V2    = "/v2/poster/groups";
    /**
     * Suffix appended after a group id on the v2 groups path, so group g1 gives
     * /v2/poster/groups/g1/order.
     */
    public static final String ORDER               = "/order";
    public static final String POSTER_PLAYBACK_INTERVAL   = "/v2/poster/duration";

    /**
     * Chooses which selected-group endpoint setSelectedGroup and getSelectedGroup use; it defaults
     * to V2 and is changed only by the three-argument constructor.
     */
    private String selectedGroupPath = POSTER_GROUPS_SELECTED_V2;


    /**
     * Keeps the default V2 selected-group path; host handling is left to RowAPI.
     */
    public RowPosterAPI() {
        super();
    }

    public RowPosterAPI(String host) {
        super(host);
    }

    /**
     * Passing false switches only the selected-group calls to /v1/poster/groups/selected; every
     * other endpoint stays the same.
     */
    public RowPosterAPI(String host, boolean isV2Api) {
        super(host);
        selectedGroupPath = isV2Api ? POSTER_GROUPS_SELECTED_V2 : POSTER_GROUPS_SELECTED_V1;
    }

    /**
     * filePathで指定されているファイルからコンテントを生成する
     *
     * @param filepath コンテントのファイルパス
     * @return コンテント
     * @throws IOException
     */
    public PosterContent createContentFromFile(File filepath) throws IOException {
        PosterContent ret = null;

        // A null or missing file skips the upload and returns null; an IOException from the upload
        // itself reaches the caller.
        if (filepath != null && filepath.exists()) {
            RowAPIResponse response = RowAPI.postFile(host + POSTER_CONTENTS, filepath);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterContent.class);
            }
        }

        return ret;
    }

    /**
     * filePathで指定されているファイルからコンテントを生成する
     *
     * @param filePath コンテントのファイルパス
     * @param destName アップロード先での名前
     * @param listener 転送の進捗リスナー
     * @return コンテント
     * @throws IOException
     */
    public PosterContent createContentFromFile(File filePath, String destName,
                                               TransferProgressListener listener)
            throws IOException {
        // Delegates with a null publicId, so the upload runs without a content ID key.
        return createContentFromFile(filePath, destName, listener, null);
    }

    /**
     * filePathで指定されているファイルからコンテントを生成する
     *
     * @param filePath コンテントのファイルパス
     * @param destName アップロード先での名前
     * @param listener 転送の進捗リスナー
     * @param publicId コンテントIDキー
     * @return コンテント
     * @throws IOException
     */
    public PosterContent createContentFromFile(File filePath, String destName,
                                               TransferProgressListener listener,
                                               @Nullable String publicId)
            throws IOException {
        PosterContent ret = null;

        if (filePath != null && filePath.exists()) {
            // Same checks as the single-argument upload, but destName, the progress listener and
            // the optional publicId are handed to postFile unchanged.
            RowAPIResponse response = RowAPI.postFile(
                    host + POSTER_CONTENTS, filePath, destName, listener, publicId);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterContent.class);
            }
        }

        return ret;
    }

    /**
     * 指定されたIDのコンテントを消去する
     *
     * @param id コンテントID
     */
    public void deleteContent(String id) {
        // A null or empty id is ignored. Any exception from the delete, not only IOException, is
        // caught, printed and logged, so the caller gets no signal of success or failure.
        if (id != null && !id.isEmpty()) {
            try {
                RowAPI.deleteData(host + POSTER_CONTENTS + "/" + id);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("#####TEST######", "Content ID " + id);
            }
        }
    }

    /**
     * idで指定されたIDのコンテントを消去する
     *
     * @param contentIds コンテントID
     */
    public void deleteContent(List<String> contentIds) {
        // Packs ids into as few DELETE URLs as possible by joining them with commas after the
        // contents path. A URL is sent only when adding one more id would push it past 16000
        // bytes.
        if (contentIds != null && !contentIds.isEmpty()) {
            try {
                // An empty string means no URL has been started yet, so the first id, and each id
                // that overflowed a batch, begins a fresh host + contents + / + id address.
                String requestAdr = "";
                for (String id : contentIds) {
                    if (requestAdr.length() == 0) {
                        requestAdr = host + POSTER_CONTENTS + "/"  + id;
                    } else {
                        String nextAdr = requestAdr + "," + id;
                        // Example: if requestAdr is 15995 bytes and the next id is 6 bytes,
                        // nextAdr is 16002 bytes, over 16 * 1000, so the current URL is sent and
                        // that id starts the next batch. The byte count uses the platform default
                        // charset.
                        if (nextAdr.getBytes().length > 16 * 1000) {
                            RowAPI.deleteData(requestAdr);
                            requestAdr = host + POSTER_CONTENTS + "/"  + id;
                        } else {
                            requestAdr = nextAdr;
                        }
                    }
                }

                // Sends the last batch, which holds at least one id because the list is non-empty;
                // an IOException from any earlier batch skips this line.
                RowAPI.deleteData(requestAdr);
            } catch (IOException e) {
                // When comma-joined ids are rejected, every id in the list is deleted one at a
                // time through the single-id overload, including ids from batches already sent.
                // Those calls catch and log their own failures.
                if (e instanceof MultipleDeleteNotSupportedException) {
                    for (String contentId : contentIds) {
                        deleteContent(contentId);
                    }
                } else {
                    // Other IO failures are only printed and logged; batches not yet sent are
                    // dropped.
                    e.printStackTrace();
                    Logger.debug("#####TEST######", "Content ID " + contentIds);
                }
            }
        }
    }

    /**
     * thumbFilePathで指定されているファイルからコンテントのサムネイルを設定する
     *
     * @param contentId コンテントID
     * @param thumbFilePath サムネイルとして設定するファイルのパス
     * @return コンテント
     * @throws IOException
     */
    public PosterGroup setContentThumbnail(String contentId, File thumbFilePath)
            throws IOException {
        PosterGroup ret = null;

        // Uploads the file to the thumbnail sub-path of the content and parses the reply as a
        // PosterGroup. A null or missing file returns null without a request, and contentId goes
        // into the URL unchecked.
        if (thumbFilePath != null && thumbFilePath.exists()) {
            RowAPIResponse response = RowAPI.postFile(
                    host + POSTER_CONTENTS + "/" + contentId + "/thumbnail", thumbFilePath);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterGroup.class);
            }
        }

        return ret;
    }

    /**
     * 指定されたコンテンツを更新する
     * <p>
     * コンテントidをもとにcontentObjから新しいコンテントで更新する
     *
     * @param contentObj 新しいコンテント
     * @return コンテント
     */
    public PosterContent updateContent(PosterContent contentObj){
        PosterContent content = null;

        // A null argument returns null before any client setup or request.
        if (contentObj == null){
            return content;
        }

        // gson must exist before serialization, so it is created on demand. The whole
        // PosterContent object is then serialized and posted to the path of its own id.
        if (gson == null) {
            initClients();
        }
        String postData = gson.toJson(contentObj);
        RowAPIResponse response = RowAPI.postData(
                host + POSTER_CONTENTS + "/" + contentObj.id, postData);
        if (response != null && response.result != null) {
            content = gson.fromJson(response.result, PosterContent.class);
        }

        return content;
    }

    /**
     * 新しくグループを作成する
     *
     * @param group グループ
     * @return グループ
     */
    public PosterGroup createGroup(PosterGroup group) {
        PosterGroup ret = null;

        if (group == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }

        // Posts the fully serialized group to the collection path with no id, unlike updateGroup,
        // which posts group.getJson() to the group's own path.
        String postData = gson.toJson(group);
        RowAPIResponse response = RowAPI.postData(host + POSTER_GROUPS, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroup.class);
        }
        return ret;
    }

    /**
     *  指定されたグループを更新する
     *
     *  @param group 新しいグループ
     *  @return グループ
     */
    public PosterGroup updateGroup(PosterGroup group) {
        PosterGroup ret = null;

        if (group == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }

        // Serializes the value returned by getJson rather than the group object itself, so only
        // what getJson includes is sent.
        String postData = gson.toJson(group.getJson());
        RowAPIResponse response =
                RowAPI.postData(host + POSTER_GROUPS + "/" + group.id, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroup.class);
        }

        return ret;
    }

    /**
     *  指定されたグループをJSON文字列で更新する
     *
     *  @param groupId グループID
     *  @param postData グループ(JSON形式)
     *  @return グループ
     */
    public PosterGroup updateGroup(String groupId, String postData) {
        PosterGroup ret = null;

        // postData is sent exactly as given, with no null or format check, and groupId is inserted
        // unchecked; gson only parses the reply.
        RowAPIResponse response =
                RowAPI.postData(host + POSTER_GROUPS + "/" + groupId, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroup.class);
        }

        return ret;
    }

    /**
     *  指定されたグループの再生順を更新する
     *
     * @param groupId 更新するグループ
     * @param playbackOrder 再生順(JSON形式)
     * @return 再生順
     */
    public PosterPlaybackOrder updatePlaybackOrder(String groupId, String playbackOrder) {
        PosterPlaybackOrder ret = null;

        // Always uses the v2 groups path whatever the constructor flag. playbackOrder must already
        // be a JSON string; group g1 posts to /v2/poster/groups/g1/order.
        RowAPIResponse response =
            RowAPI.postData(host + POSTER_GROUPS_V2 + "/" + groupId + ORDER, playbackOrder);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterPlaybackOrder.class);
        }

        return ret;
    }

    /**
     * 再生順を取得する
     *
     * @param groupId グループID
     * @return 再生順
     */
    public PosterPlaybackOrder getPlaybackOrder(String groupId) {
        PosterPlaybackOrder ret = null;

        // Reads the order from the same v2 path that updatePlaybackOrder writes to.
        RowAPIResponse response = RowAPI.getData(host + POSTER_GROUPS_V2 + "/" + groupId + ORDER);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterPlaybackOrder.class);
        }

        return ret;
    }

    /**
     * コンテント表示時間を取得する
     *
     * @return 表示時間
     */
    public PosterPlaybackInterval getPlaybackInterval() {
        PosterPlaybackInterval ret = null;
        // The duration endpoint takes no group, so the interval is a single value read from host
        // plus /v2/poster/duration.
        RowAPIResponse response = RowAPI.getData(host + POSTER_PLAYBACK_INTERVAL);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterPlaybackInterval.class);
        }
        return ret;
    }

    /**
     * コンテント表示時間を変更する
     *
     * @param playbackInterval 表示時間
     * @return 表示時間を格納したオブジェクト
     */
    public PosterPlaybackInterval setPlaybackInterval(long playbackInterval) {

        if (gson == null) {
            initClients();
        }
        // Builds a single-field body, so 5000 is sent as {"value":5000}; the number is passed
        // through without a range check.
        JsonObject intervalObj = new JsonObject();
        intervalObj.add("value", new JsonPrimitive(playbackInterval));
        String requestBody = gson.toJson(intervalObj);

        PosterPlaybackInterval ret = null;
        RowAPIResponse response = RowAPI.postData(host + POSTER_PLAYBACK_INTERVAL, requestBody);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterPlaybackInterval.class);
        }
        return ret;
    }

    /**
     *  指定されたグループに選択されているグループを設定する
     *
     *  @param groupId 選択されはグループ
     *  @return グループ
     */
    public PosterGroup setSelectedGroup(String groupId) {
        PosterGroup ret = null;

        // Only null is rejected here; an empty id is still posted.
        if (groupId == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }

        // The body carries only the id, so group g1 becomes {"id":"g1"}. It is posted to whichever
        // selected-group path the constructor chose, and the reply is parsed as a PosterGroup.
        JsonObject objId = new JsonObject();
        objId.add("id", new JsonPrimitive(groupId));

        String postData = gson.toJson(objId);
        RowAPIResponse response = RowAPI.postData(host + selectedGroupPath, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroup.class);
        }
        return ret;
    }

    /**
     * thumbFilePathで指定されているファイルからグループのサムネイルを設定する
     *
     * @param groupId グループID
     * @param thumbFilePath サムネイルとして設定するファイルのパス
     * @return グループ
     * @throws IOException
     */
    public PosterGroup setGroupThumbnail(String groupId, File thumbFilePath) throws IOException {
        PosterGroup ret = null;

        // Same upload pattern as setContentThumbnail, but on the groups path; groupId is not
        // checked before it goes into the URL.
        if (thumbFilePath != null && thumbFilePath.exists()) {
            RowAPIResponse response = RowAPI.postFile(
                    host + POSTER_GROUPS + "/" + groupId + "/thumbnail", thumbFilePath);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterGroup.class);
            }
        }

        return ret;
    }

    /**
     * 指定されたIDのグループを消去する
     *
     * @param id グループ
     * @throws IOException
     */
    public void deleteGroup(String id) throws IOException {
        // Unlike deleteContent, an IOException from deleteData is not caught here and reaches the
        // caller. Null or empty ids return without a request.
        if (id != null && !id.isEmpty()) {
            deleteData(host + POSTER_GROUPS + "/"  + id);
        }
    }

    /**
     * 指定されたIDの条件を消去する
     *
     * @param id 条件
     * @throws IOException
     */
    public void deleteCondition(String id) throws IOException {
        // Null or empty ids send nothing; delete failures propagate as IOException.
        if (id != null && !id.isEmpty()) {
            deleteData(host + POSTER_CONDITIONS + "/"  + id);
        }
    }

    /**
     * 新しく条件を作成する
     *
     * @param condition 条件
     * @return 条件
     */
    public PosterCondition createCondition(PosterCondition condition) {
        PosterCondition ret = null;

        if (condition == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }

        // Like updateGroup, the body comes from getJson, whereas updateCondition serializes the
        // whole object.
        String postData = gson.toJson(condition.getJson());
        RowAPIResponse response = RowAPI.postData(host + POSTER_CONDITIONS, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterCondition.class);
        }

        return ret;
    }

    /**
     * 指定されたレイアウトを更新する
     *
     * @param id レイアウトID
     * @param data レイアウトファイル
     * @return レイアウト
     * @throws IOException
     */
    public PosterLayout updateLayout(String id, File data) throws IOException {
        PosterLayout ret = null;

        // A non-empty id and an existing file are both required before anything is sent; otherwise
        // null is returned.
        if (id != null && !id.isEmpty() && data != null && data.exists()) {
            RowAPIResponse response = RowAPI.postFile(host + POSTER_LAYOUTS + "/" + id, data);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterLayout.class);
            }
        }
        return ret;
    }

    /**
     * 指定されたIDのレイアウトを消去する
     *
     * @param id レイアウトID
     * @throws IOException
     */
    public void deleteLayout(String id) throws IOException {
        // Same rule as the other deleters: empty ids skip the call and IOException propagates.
        if (id != null && !id.isEmpty()) {
            deleteData(host + POSTER_LAYOUTS + "/"  + id);
        }
    }

    /**
     * レイアウトファイルからレイアウトを生成する
     *
     * @param data レイアウトファイル
     * @return レイアウト
     * @throws IOException
     */
    public PosterLayout createLayout(File data) throws IOException {
        PosterLayout ret = null;

        // Posts the layout file to the collection path without an id and parses the reply into the
        // returned layout.
        if (data != null && data.exists()) {
            RowAPIResponse response = RowAPI.postFile(host + POSTER_LAYOUTS, data);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterLayout.class);
            }
        }
        return ret;
    }

    /**
     * リソースファイルからリソースを生成する
     *
     * @param data リソースファイル
     * @return リソース
     * @throws IOException
     */
    public PosterResource createResource(File data) throws IOException {
        PosterResource ret = null;

        // Resource files go through the same postFile upload as layouts, only to the resources
        // path.
        if (data != null && data.exists()) {
            RowAPIResponse response = RowAPI.postFile(host + POSTER_RESOURCES, data);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterResource.class);
            }
        }

        return ret;
    }

    /**
     * 指定されたIDのリソースを消去する
     *
     * @param id リソースID
     * @throws IOException
     */
    public void deleteResource(String id) throws IOException {
        if (id != null && !id.isEmpty()) {
            deleteData(host + POSTER_RESOURCES + "/"  + id);
        }
    }

    /**
     * Returns null for a null or empty id without sending a request, and also when no result comes
     * back.
     */
    public PosterLayout getLayout(String id) {
        PosterLayout ret = null;

        if (id != null && !id.isEmpty()) {
            RowAPIResponse response = RowAPI.getData(host + POSTER_LAYOUTS + "/" + id);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterLayout.class);
            }
        }
        return ret;
    }

    public PosterCondition getCondition(String id) {
        PosterCondition ret = null;

        if (id != null && !id.isEmpty()) {
            RowAPIResponse response = RowAPI.getData(host + POSTER_CONDITIONS + "/" + id);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterCondition.class);
            }
        }
        return ret;
    }

    /**
     * Wraps the raw JSON array instead of mapping it with gson. getAsJsonArray throws
     * IllegalStateException if the result is not an array. count is the array length, so three
     * conditions give count 3.
     */
    public PosterConditionList getConditionList() {
        PosterConditionList ret = null;

        RowAPIResponse response = RowAPI.getData(host + POSTER_CONDITIONS);
        if (response != null && response.result != null) {
            ret = new PosterConditionList();
            ret.list = response.result.getAsJsonArray();
            ret.count = ret.list.size();
        }

        return ret;
    }

    /**
     * Same guard as getLayout: empty ids return null before any request.
     */
    public PosterResource getResource(String id) {
        PosterResource ret = null;

        if (id != null && !id.isEmpty()) {
            RowAPIResponse response = RowAPI.getData(host + POSTER_RESOURCES + "/" + id);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterResource.class);
            }
        }
        return ret;
    }

    public PosterGroup getGroup(String id) {
        PosterGroup ret = null;

        if (id != null && !id.isEmpty()) {
            // The id is placed under the v1 groups path, not the v2 path used for playback order.
            RowAPIResponse response = RowAPI.getData(host + POSTER_GROUPS + "/" + id);
            if (response != null && response.result != null) {
                ret = gson.fromJson(response.result, PosterGroup.class);
            }
        }
        return ret;
    }

    /**
     * Reads from the same instance-chosen path that setSelectedGroup writes to, so an instance
     * built with V1 reads and writes only V1.
     */
    public PosterGroup getSelectedGroup() {
        PosterGroup ret = null;

        RowAPIResponse response = RowAPI.getData(host + selectedGroupPath);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroup.class);
        }
        return ret;
    }

    /**
     * Unlike the condition, resource and content lists, layout and group lists are mapped by gson
     * straight into their list classes.
     */
    public PosterLayoutList getLayoutList() {
        PosterLayoutList ret = null;

        RowAPIResponse response = RowAPI.getData(host + POSTER_LAYOUTS);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterLayoutList.class);
        }

        return ret;
    }

    public PosterGroupList getGroupList() {
        PosterGroupList ret = null;

        RowAPIResponse response = RowAPI.getData(host + POSTER_GROUPS);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterGroupList.class);
        }

        return ret;
    }

    /**
     * Built the same way as getConditionList: the array is kept as JSON and count is its size.
     */
    public PosterResourceList getResourceList() {
        PosterResourceList ret = null;

        RowAPIResponse response = RowAPI.getData(host + POSTER_RESOURCES);
        if (response != null && response.result != null) {
            ret = new PosterResourceList();
            ret.list = response.result.getAsJsonArray();
            ret.count = ret.list.size();
        }

        return ret;
    }

    public PosterContent getContent(String id) {
        PosterContent ret = null;
        // Checks the id before anything else and returns null for a null or empty id without any
        // request.
        if (id == null || id.isEmpty()) {
            return ret;
        }

        RowAPIResponse response = RowAPI.getData(host + POSTER_CONTENTS + "/" + id);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterContent.class);
        }

        return ret;
    }

    public PosterContentList getContentList() {
        PosterContentList ret = null;

        RowAPIResponse response = RowAPI.getData(host + POSTER_CONTENTS);
        // The array is stored as-is in list, so no element is mapped to PosterContent here; count
        // is the element total.
        if (response != null && response.result != null) {
            ret = new PosterContentList();
            ret.list = response.result.getAsJsonArray();
            ret.count = ret.list.size();
        }

        return ret;
    }

    /**
     * Serializes the whole resource and posts it to the path of its own id; null input returns
     * null before any setup.
     */
    public PosterResource updateResource(PosterResource resource) {
        PosterResource ret = null;

        if (resource == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }
        String postData = gson.toJson(resource);
        RowAPIResponse response = RowAPI.postData(
                host + POSTER_RESOURCES + "/" + resource.id, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterResource.class);
        }

        return ret;
    }

    /**
     * Posts the whole serialized condition, unlike createCondition, which sends getJson; the id in
     * the URL comes from condition.id.
     */
    public PosterCondition updateCondition(PosterCondition condition) {
        PosterCondition ret = null;

        if (condition == null) {
            return ret;
        }

        if (gson == null) {
            initClients();
        }
        String postData = gson.toJson(condition);
        RowAPIResponse response = RowAPI.postData(
                host + POSTER_CONDITIONS + "/" + condition.id, postData);
        if (response != null && response.result != null) {
            ret = gson.fromJson(response.result, PosterCondition.class);
        }

        return ret;
    }
}
