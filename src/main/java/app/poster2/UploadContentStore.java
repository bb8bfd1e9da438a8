/*
 * Keeps the upload records of one media kind in memory, mirrors them to JSON files and matches
 * them against the user's media selections. A store built with type 1 treats
 * slideshow_contents.json as its main file and bgm_contents.json as its sub file, and any other
 * type swaps the two, so stores of both kinds share one pair of files with the roles reversed.
 * initialize() must run first, because it creates every list and map and loads both files. Callers
 * then hand in registered upload ids, call reflectRegisteredIdToSelected() to rebuild the
 * selections, and persist with saveUploadData or saveUploadSubData.
 */
package app.poster2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.ContentUtil.MediaItem;

public class UploadContentStore {
    private Context context;
    private int contentType;
    /**
     * Upload ids handed in through setRegisteredIdList; reflectRegisteredIdToSelected walks them
     * in list order.
     */
    private List<String> registeredIds;
    /**
     * Registered ids found in neither map; rebuilt by reflectRegisteredIdToSelected and skipped by
     * getRemovedContents.
     */
    private List<String> otherRegisteredIds;
    private List<MediaItem> selectedItems;
    private List<MediaItem> selectedSubItems;
    /**
     * Main-file records keyed by upload id; after initialize() this is a TreeMap, so iteration and
     * the saved JSON follow upload-id order.
     */
    private Map<String, UploadEntry> uploadContents;
    private Map<String, UploadEntry> subUploadContents;
    /**
     * Reference to the sub selection taken by updateBaseSelectStatus; while it is null, the order
     * comparison in isSelectedContentChanged is skipped.
     */
    private List<MediaItem> baseSelectItems;

    /**
     * Immutable record of one upload: upload id, media content id, file name and size, where a
     * size of 0 means the file gave none.
     */
    public static final class UploadEntry {
        public final String mId;
        public final long mContentId;
        public final String mFilePath;
        public final long mSize;

        public UploadEntry(String id, long contentId, String filePath, long size) {
            this.mId = id;
            this.mContentId = contentId;
            this.mFilePath = filePath;
            this.mSize = size;
        }
    }

    /**
     * Type 1 makes slideshow the main kind and any other value makes bgm the main kind; every
     * field except the type stays null until initialize().
     */
    public UploadContentStore(Context context, int type) {
        this.context = context;
        this.contentType = type;
        this.baseSelectItems = null;
    }

    /**
     * Defaults to type 1, the slideshow-as-main layout.
     */
    public UploadContentStore(Context context) {
        this.context = context;
        this.contentType = 1;
        this.baseSelectItems = null;
    }

    private String getSubContentsFile() {
        // From API 30 the files live in the app's external files directory; older versions use the
        // root of shared external storage.
        if (Build.VERSION.SDK_INT >= 30) {
            return this.buildScopedSubPath(this.contentType);
        }
        return buildLegacySubPath(this.contentType);
    }

    private String getContentsFile() {
        if (Build.VERSION.SDK_INT >= 30) {
            return this.buildScopedPath(this.contentType);
        }
        return buildLegacyPath(this.contentType);
    }

    /**
     * True only when the media id maps to an upload id in either map and that upload id is also in
     * registeredIds.
     */
    private boolean isRegistered(long contentId) {
        String uploadId = this.getUploadId(contentId);
        return uploadId != null && this.registeredIds.contains(uploadId);
    }

    private void loadMainUploadData() {
        loadUploadData(true);
    }

    private void loadSubUploadData() {
        loadUploadData(false);
    }

    /**
     * Refills the main or sub map from its file, picking the JSON field with the same swap as the
     * file, so for type 1 the sub load reads bgm_contents from bgm_contents.json. A missing file
     * empties the map. An I/O or JSON error is printed, and the map keeps whatever it held at the
     * moment of failure.
     */
    private void loadUploadData(boolean isMain) {
        InputStream stream = null;
        Map<String, UploadEntry> map = null;
        try {
            if (isMain) {
                stream = new FileInputStream(this.getContentsFile());
            } else {
                stream = new FileInputStream(this.getSubContentsFile());
            }
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            String jsonContent = new String(buffer, "UTF-8");
            JSONObject rootJson = new JSONObject(jsonContent);

            // 判断从哪个字段读取数据
            JSONArray contentsArray;
            if (isMain) {
                if (this.contentType == 1) {
                    contentsArray = rootJson.getJSONArray("slideshow_contents");
                } else {
                    contentsArray = rootJson.getJSONArray("bgm_contents");
                }
            } else {
                if (this.contentType == 1) {
                    contentsArray = rootJson.getJSONArray("bgm_contents");
                } else {
                    contentsArray = rootJson.getJSONArray("slideshow_contents");
                }
            }

            // 选择目标Map
            if (isMain) {
                map = this.uploadContents;
            } else {
                map = this.subUploadContents;
            }
            map.clear();

            // 读取数据
            for (int i = 0; i < contentsArray.length(); i++) {
                JSONObject contentObj = contentsArray.getJSONObject(i);
                String uploadId = contentObj.getString("upload_id");
                long contentId = contentObj.getLong("content_id");
                String filePath = contentObj.getString("file_name");
                long size = 0;
                // file_size is optional; records without it load with size 0, which
                // reflectRegisteredIdToSelected treats as no known size.
                if (contentObj.has("file_size")) {
                    size = contentObj.getLong("file_size");
                }
                map.put(uploadId, new UploadEntry(uploadId, contentId, filePath, size));
            }
        } catch (FileNotFoundException e) {
            // 文件尚不存在时不读取
            map = isMain ? this.uploadContents : this.subUploadContents;
            if (map != null) {
                map.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Static, so it needs no store: deletes both files under the legacy external storage root,
     * whatever the type.
     */
    public static void resetContents() {
        File mainFile = new File(buildLegacyPath(1));
        File subFile = new File(buildLegacyPath(2));

        if (mainFile.exists()) mainFile.delete();
        if (subFile.exists()) subFile.delete();
    }

    public void clearSelectedItems() {
        this.selectedItems.clear();
    }

    public List<String> getOtherRegisteredContents() {
        return this.otherRegisteredIds;
    }

    public List<String> getRegisteredContents() {
        return this.registeredIds;
    }

    /**
     * Invisible items are the ones flagged as already registered by reflectRegisteredIdToSelected
     * or setSelectedItem; each call builds a new list.
     */
    public List<MediaItem> getRegisteredItems() {
        ArrayList<MediaItem> filteredItems = new ArrayList<MediaItem>();
        for (MediaItem item : this.selectedItems) {
            if (!item.isVisible()) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Collects registered ids, apart from those in otherRegisteredIds, whose content id matches no
     * selected main or sub item. Example: registered [u1, u2], where u1 maps to media 10, which is
     * selected, and u2 maps to media 20, which is not; the result is [u2].
     */
    public List<String> getRemovedContents() {
        List<String> removedIds = new ArrayList<String>();
        List<MediaItem> allItems = new ArrayList<MediaItem>(this.selectedItems);
        allItems.addAll(this.selectedSubItems);

        for (String registeredId : this.registeredIds) {
            if (!this.otherRegisteredIds.contains(registeredId)) {
                long contentId = this.getUploadContentId(registeredId);
                String foundId = null;

                // 查找匹配的ID
                for (MediaItem item : allItems) {
                    if (item.mediaId == contentId) {
                        foundId = registeredId;
                        break;
                    }
                }

                if (foundId == null) {
                    removedIds.add(registeredId);
                }
            }
        }

        return removedIds;
    }

    public int getSelectedItemCount() {
        return this.selectedItems.size();
    }

    public List<MediaItem> getSelectedItems() {
        return this.selectedItems;
    }

    public int getSelectedSubItemCount() {
        return this.selectedSubItems.size();
    }

    public List<MediaItem> getSelectedSubItems() {
        return this.selectedSubItems;
    }

    /**
     * Returns 0 when the upload id is in neither map. Both maps are scanned, so an id present in
     * both resolves to the sub entry's content id.
     */
    public long getUploadContentId(String uploadId) {
        long contentId = 0;

        // 在主要内容中查找
        for (UploadEntry entry : this.uploadContents.values()) {
            if (entry.mId.equals(uploadId)) {
                contentId = entry.mContentId;
                break;
            }
        }

        // 在子内容中也查找一次，找到时以子内容为准
        for (UploadEntry entry : this.subUploadContents.values()) {
            if (entry.mId.equals(uploadId)) {
                contentId = entry.mContentId;
                break;
            }
        }

        return contentId;
    }

    /**
     * Scans in upload-id order, main before sub, so when several records share a content id the
     * smallest main upload id wins; returns null when nothing matches.
     */
    public String getUploadId(long contentId) {
        // 在主要内容中查找
        for (String key : this.uploadContents.keySet()) {
            if (this.uploadContents.get(key).mContentId == contentId) {
                return key;
            }
        }

        // 主要内容中没有时再在子内容中查找
        for (String key : this.subUploadContents.keySet()) {
            if (this.subUploadContents.get(key).mContentId == contentId) {
                return key;
            }
        }

        return null;
    }

    /**
     * Calling this again discards the current selections and reloads both maps from disk.
     * registeredIds starts empty, so setRegisteredIdList has to follow before any reflect.
     */
    public void initialize() {
        // 初始化所有列表
        this.registeredIds = new ArrayList<String>();
        this.otherRegisteredIds = new ArrayList<String>();
        this.selectedItems = new ArrayList<MediaItem>();
        this.selectedSubItems = new ArrayList<MediaItem>();
        this.uploadContents = new TreeMap<String, UploadEntry>();
        this.subUploadContents = new TreeMap<String, UploadEntry>();

        // 加载数据
        this.loadMainUploadData();
        this.loadSubUploadData();
    }

    /**
     * Reports a change when a registered id has lost its selected item, or a selected main or sub
     * item is unregistered. It also reports one when the sub selection differs from
     * baseSelectItems in length or in the order of its media ids.
     */
    public boolean isSelectedContentChanged() {
        // 检查是否有内容被移除
        if (this.getRemovedContents().size() != 0) {
            return true;
        }

        // 检查主选择项目
        for (MediaItem item : this.selectedItems) {
            if (!this.isRegistered(item.mediaId)) {
                return true;
            }
        }

        // 检查子选择项目
        for (MediaItem item : this.selectedSubItems) {
            if (!this.isRegistered(item.mediaId)) {
                return true;
            }
        }

        // 检查基础选择项目是否有变化
        if (baseSelectItems != null && this.selectedSubItems != null) {
            if (this.baseSelectItems.size() != this.selectedSubItems.size()) {
                return true;
            }

            for (int i = 0; i < this.baseSelectItems.size(); i++) {
                MediaItem baseItem = this.baseSelectItems.get(i);
                MediaItem selectedItem = this.selectedSubItems.get(i);
                if (baseItem.mediaId != selectedItem.mediaId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the selections from registeredIds. An id with a nonzero content id in the main map
     * goes to selectedItems. Failing that, an id in the sub map goes to selectedSubItems, and any
     * other id goes to otherRegisteredIds. Ids whose media is not found are dropped; added items
     * are marked selected and invisible.
     */
    public void reflectRegisteredIdToSelected() {
        // 清空所有选择列表
        this.selectedItems.clear();
        this.selectedSubItems.clear();
        this.otherRegisteredIds.clear();

        // 获取所有媒体文件
        List mediaFiles1 = ContentUtil.getMediaFilesByVolume(this.context, "external");
        List mediaFiles2 = ContentUtil.getMediaFilesByVolume(this.context, "internal");

        Iterator<String> idIterator = this.registeredIds.iterator();
        while (idIterator.hasNext()) {
            String uploadId = idIterator.next();
            long contentId = 0;
            long size = 0;
            MediaItem mediaItem = null;

            // 在主要内容中查找
            if (this.uploadContents.containsKey(uploadId)) {
                UploadEntry entry = this.uploadContents.get(uploadId);
                contentId = entry.mContentId;
            }

            // 如果是在主要内容中找到的
            if (contentId != 0) {
                // 查找媒体文件
                mediaItem = ContentUtil.findOrFetchItem(this.context, mediaFiles1, mediaFiles2, contentId);

                if (mediaItem != null) {
                    // 从主要内容获取size
                    UploadEntry entry = this.uploadContents.get(uploadId);
                    size = entry.mSize;

                    // 设置媒体项的属性
                    if (size != 0) {
                        mediaItem.setSize(size);
                        mediaItem.setFavorite(true);
                    }
                    mediaItem.setSelected(true);
                    mediaItem.setVisible(false);

                    // 添加到主选择列表
                    this.selectedItems.add(mediaItem);
                }
            } else {
                // 在子内容中查找
                if (this.subUploadContents.containsKey(uploadId)) {
                    UploadEntry entry = this.subUploadContents.get(uploadId);
                    contentId = entry.mContentId;
                    mediaItem = ContentUtil.findOrFetchItem(this.context, mediaFiles1, mediaFiles2, contentId);

                    if (mediaItem == null) {
                        continue;
                    }

                    // 设置媒体项的属性
                    mediaItem.setSelected(true);
                    mediaItem.setVisible(false);
                    this.selectedSubItems.add(mediaItem);
                } else {
                    // 既不在主要内容也不在子内容中
                    this.otherRegisteredIds.add(uploadId);
                }
            }
        }

        // 如果baseSelectItems为null，更新基础选择状态
        if (this.baseSelectItems == null) {
            this.updateBaseSelectStatus();
        }
    }

    public void reloadUploadMainData() {
        loadMainUploadData();
    }

    public void reloadUploadSubData() {
        loadUploadData(false);
    }

    /**
     * Scoped counterpart of resetContents: deletes both files in the app's external files
     * directory, which is why it needs the context.
     */
    public void resetContentsForScopedStorage() {
        // 删除新方式的存储文件
        File mainFile = new File(buildScopedPath(1));
        File subFile = new File(buildScopedPath(2));

        if (mainFile.exists()) mainFile.delete();
        if (subFile.exists()) subFile.delete();
    }

    /**
     * Copies the given items into a fresh list, so later changes to the caller's list do not reach
     * this store.
     */
    public void resetSelectedItemList(List<MediaItem> items) {
        this.selectedItems = new ArrayList<MediaItem>();
        this.selectedItems.addAll(items);
    }

    /**
     * Makes unregistered selected items visible again and leaves registered ones hidden.
     */
    public void revertSelectedItemStatus() {
        // 恢复主选择项目的可见性
        for (MediaItem item : this.selectedItems) {
            if (!this.isRegistered(item.mediaId)) {
                item.setVisible(true);
            }
        }

        // 恢复子选择项目的可见性
        for (MediaItem item : this.selectedSubItems) {
            if (!this.isRegistered(item.mediaId)) {
                item.setVisible(true);
            }
        }
    }

    /**
     * Writes only the main map, under the main field name, replacing the main file; the sub file
     * is not touched. Every record is written with its size, so sizes of 0 reload as 0.
     */
    public void saveUploadData() {
        try {
            // 创建JSON对象
            JSONObject rootJson = new JSONObject();
            JSONArray contentsArray = new JSONArray();

            // 构建内容数组
            for (UploadEntry entry : this.uploadContents.values()) {
                JSONObject contentObj = new JSONObject();
                contentObj.put("upload_id", entry.mId);
                contentObj.put("content_id", entry.mContentId);
                contentObj.put("file_name", entry.mFilePath);
                contentObj.put("file_size", entry.mSize);
                contentsArray.put(contentObj);
            }

            // 确定字段名
            String fieldName;
            if (this.contentType == 1) {
                fieldName = "slideshow_contents";
            } else {
                fieldName = "bgm_contents";
            }

            // 设置到JSON对象
            rootJson.put(fieldName, contentsArray);

            // 写入文件
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(this.getContentsFile()),
                            "UTF-8"
                    )
            );
            try {
                writer.write(rootJson.toString());
            } finally {
                writer.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of saveUploadData for the sub map, using the swapped field name, so
     * loadUploadData(false) reads back exactly what this writes.
     */
    public void saveUploadSubData() {
        try {
            // 创建JSON对象
            JSONObject rootJson = new JSONObject();
            JSONArray contentsArray = new JSONArray();

            // 构建内容数组
            for (UploadEntry entry : this.subUploadContents.values()) {
                JSONObject contentObj = new JSONObject();
                contentObj.put("upload_id", entry.mId);
                contentObj.put("content_id", entry.mContentId);
                contentObj.put("file_name", entry.mFilePath);
                contentObj.put("file_size", entry.mSize);
                contentsArray.put(contentObj);
            }

            // 确定字段名（注意是相反的）
            String fieldName;
            if (this.contentType == 1) {
                fieldName = "bgm_contents";
            } else {
                fieldName = "slideshow_contents";
            }

            // 设置到JSON对象
            rootJson.put(fieldName, contentsArray);

            // 写入文件
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(this.getSubContentsFile()),
                            "UTF-8"
                    )
            );
            try {
                writer.write(rootJson.toString());
            } finally {
                writer.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the caller's list itself, so later changes by the caller are seen by
     * reflectRegisteredIdToSelected and the checks.
     */
    public void setRegisteredIdList(List<String> ids) {
        this.registeredIds = ids;
    }

    /**
     * A selected item is appended. For a deselected item, the first existing item with the same
     * media id is removed, and its size and a favorite flag are carried onto the incoming item.
     * When the maps are loaded, registered items are hidden first.
     */
    public void setSelectedItem(MediaItem item) {
        // 初始化列表
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList<MediaItem>();
        }

        // 如果已注册，设置为不可见
        if (this.uploadContents != null && this.isRegistered(item.mediaId)) {
            item.setVisible(false);
        }

        // 如果是新选择的项目
        if (item.isSelected()) {
            this.selectedItems.add(item);
        } else {
            // 如果是取消选择，查找并移除已存在的项目
            for (MediaItem existingItem : this.selectedItems) {
                if (existingItem.mediaId == item.mediaId) {
                    // 沿用已存在项目的大小
                    item.setSize(existingItem.getSize());
                    item.setFavorite(true);
                    // The break right after removal keeps the for-each iterator from being used on
                    // the changed list.
                    this.selectedItems.remove(existingItem);
                    break;
                }
            }
        }
    }

    public void setSelectedSubItem(List<MediaItem> items) {
        this.selectedSubItems = new ArrayList<MediaItem>(items);
    }

    /**
     * Same merge rule as setUploadContents, applied to the sub map.
     */
    public void setSubUploadContents(List<String> uploadIds, List<UploadEntry> entries) {
        // 保存旧的子内容
        Map<String, UploadEntry> oldSubContents = new TreeMap<>(subUploadContents);

        // 清空子内容
        this.subUploadContents.clear();

        // 遍历新的上传ID列表
        for (String uploadId : uploadIds) {
            if (TextUtils.isEmpty(uploadId)) {
                continue;
            }

            // 如果在旧的子内容中存在，保留它
            UploadEntry oldEntry = oldSubContents.get(uploadId);
            if (oldEntry != null) {
                this.subUploadContents.put(uploadId, oldEntry);
            }
        }

        // 添加新的条目
        for (UploadEntry entry : entries) {
            this.subUploadContents.put(entry.mId, entry);
        }
    }

    /**
     * Keeps the old entries whose ids appear in uploadIds, skipping null or empty ids, then adds
     * or overwrites with the given entries. Example: old {a, b}, uploadIds [a], entries [c] gives
     * {a, c}, and b is dropped. Nothing reaches disk until saveUploadData runs.
     */
    public void setUploadContents(List<String> uploadIds, List<UploadEntry> entries) {
        // 保存旧的上传内容
        Map<String, UploadEntry> oldContents = new TreeMap<String, UploadEntry>(uploadContents);

        // 清空当前内容
        this.uploadContents.clear();

        // 遍历新的上传ID列表
        for (String uploadId : uploadIds) {
            if (TextUtils.isEmpty(uploadId)) {
                continue;
            }

            // 如果在旧内容中存在，保留它
            UploadEntry oldEntry = oldContents.get(uploadId);
            if (oldEntry != null) {
                this.uploadContents.put(uploadId, oldEntry);
            }
        }

        // 添加新的内容条目
        for (UploadEntry entry : entries) {
            this.uploadContents.put(entry.mId, entry);
        }
    }



    /**
     * Shares the current sub list as the baseline for isSelectedContentChanged.
     */
    public void updateBaseSelectStatus() {
        this.baseSelectItems = this.selectedSubItems;
    }

    /**
     * Type 1's main file name is the sub file name for every other type.
     */
    private static String buildLegacyPath(int contentType) {
        String basePath = Environment.getExternalStorageDirectory() + "/";

        if (contentType == 1) {
            return basePath + "slideshow_contents.json";
        } else {
            return basePath + "bgm_contents.json";
        }
    }

    private static String buildLegacySubPath(int contentType) {
        String basePath = Environment.getExternalStorageDirectory() + "/";

        if (contentType == 1) {
            return basePath + "bgm_contents.json";  // 注意这里是反过来的
        } else {
            return basePath + "slideshow_contents.json";
        }
    }

    private String buildScopedPath(int contentType) {
        String basePath = this.context.getExternalFilesDir(null).toString() + "/";

        if (contentType == 1) {
            return basePath + "slideshow_contents.json";
        } else {
            return basePath + "bgm_contents.json";
        }
    }

    private String buildScopedSubPath(int contentType) {
        String basePath = this.context.getExternalFilesDir(null).toString() + "/";

        if (contentType == 1) {
            return basePath + "bgm_contents.json";  // 注意这里是反过来的
        } else {
            return basePath + "slideshow_contents.json";
        }
    }
}
