/*
 * Uploads a user's selected media and page items to a poster device and turns them into its
 * slideshow, reporting progress and outcomes to the UI as Handler messages. startUpload connects
 * through PosterCoordinator and collects the device contents to delete. It then counts pending
 * items, uploads main items and then sub items, sets and starts the slideshow, and finally deletes
 * the stale contents and persists the ids in UploadContentStore. Selection methods keep running
 * byte totals against the device's free space supplied by setStorage. A Handler must be set before
 * any call that sends a message.
 */
package app.slideshow;

import android.app.Activity;
import android.content.ContentUris;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import app.poster2.PosterUtils;
import app.poster2.UploadContentStore;
import app.util.AppHelper;
import app.util.DeviceAddressStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import jp.co.draratro.ts.lspxp1.util.AppEnums.SortOrder;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.models.APIModelBase;
import jp.co.draratro.ts.lspxsdk.models.PosterContent;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;
import jp.co.draratro.ts.lspxsdk.models.StorageOverflowException;

/**
 * Per-run state (lists, flags, pendingSubCount) is rebuilt by startUpload and uploadSelectedItems,
 * while the byte totals last across runs until setStorage or clearSelection resets them.
 */
class PosterUploader {

    // Items that are already uploaded come first, items still to upload follow, newest first.
    private static class ItemOrderComparator implements Comparator, Serializable {
        /**
         * Raw Comparator entry point used by Collections.sort; any element that is not a MediaItem
         * fails the cast with ClassCastException.
         */
        @Override
        public int compare(Object obj, Object obj2) {
            return compare((ContentUtil.MediaItem) obj, (ContentUtil.MediaItem) obj2);
        }

        public int compare(ContentUtil.MediaItem mediaItem, ContentUtil.MediaItem mediaItem2) {
            if (!mediaItem.isVisible() && mediaItem2.isVisible()) {
                return -1;
            }
            if (mediaItem.isVisible() && !mediaItem2.isVisible()) {
                return 1;
            }
            // Two non-visible items compare equal, and because Collections.sort is stable they
            // keep their input order.
            if (!mediaItem.isVisible() || !mediaItem2.isVisible()) {
                return 0;
            }
            // Between two visible items the larger dateAdded sorts first, e.g. 200 against 100
            // returns -1, so newer items are uploaded before older ones.
            long j = mediaItem.dateAdded;
            long j2 = mediaItem2.dateAdded;
            if (j > j2) {
                return -1;
            }
            if (j < j2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Pairs the file name and MIME type that uploadFile passes to addContent.
     */
    private static class FileNameMime {
        public final String mMime;
        public final String mName;

        public FileNameMime(String str, String str2) {
            this.mName = str;
            this.mMime = str2;
        }
    }

    /**
     * Reads the conversion switch and target width, height and quality from resources, then
     * creates and initializes the store before any other method uses it.
     */
    PosterUploader(Activity activity) {
        this.activity = activity;
        Resources resources = activity.getResources();
        this.convertEnabled = resources.getBoolean(R.bool.poster_content_convert_enabled);
        this.posterWidth = resources.getInteger(R.integer.poster_content_width);
        this.posterHeight = resources.getInteger(R.integer.poster_content_height);
        this.posterQuality = resources.getInteger(R.integer.poster_content_quality);
        UploadContentStore uploadContentStore = new UploadContentStore(this.activity, 1);
        this.uploadStore = uploadContentStore;
        uploadContentStore.initialize();
    }

    private static final String TAG = "PosterSlideshow";
    private Activity activity;
    private AppGlobals appGlobals;
    /**
     * Set by cancelUpload and checked by checkCancelled between steps; startUpload clears it at
     * the start of each run.
     */
    private boolean cancelled;
    private boolean convertEnabled;
    private PosterCoordinator coordinator;
    /**
     * Upload ids of selected items that filterExisting confirmed are still on the device;
     * persistUploadState passes them to the store.
     */
    private ArrayList existingIds;
    private int posterHeight;
    private int posterQuality;
    private int posterWidth;
    /**
     * Highest percent already reported for the current file, reset to 0 before each item so
     * progress messages only ever rise within one file.
     */
    private int progressPercent;
    /**
     * Derived by updateRemainingSpace; only meaningful once setStorage has supplied a storage
     * object.
     */
    private long remainingSpace;
    /**
     * Estimated bytes of selected items still to upload, as computed by getUploadSize.
     */
    private long selectedSize;
    /**
     * Set once setSlideshowContents succeeds; after that, an IOException no longer rolls back new
     * uploads, because the device already plays them.
     */
    private boolean slideshowUpdated;
    private SettingsStorage storage;
    /**
     * Upload ids of sub items that will be in the slideshow, both reused and newly uploaded.
     */
    private ArrayList subItemIds;
    /**
     * Store entries for sub items uploaded in this run; revertUploadedItems deletes these ids from
     * the device on failure.
     */
    private ArrayList newSubItems;
    /**
     * Store entries for main items uploaded in this run, with the same rollback role as
     * newSubItems.
     */
    private ArrayList newItems;
    /**
     * Upload ids of main items for the slideshow, placed before subItemIds in the content list;
     * when empty, no slideshow is set.
     */
    private ArrayList itemIds;
    private UploadContentStore uploadStore;
    /**
     * Bytes of already uploaded items the user deselected, added back to remainingSpace as space
     * that will be freed.
     */
    private long unselectedSize;
    /**
     * Number of sub items still to upload, recorded by updateCounts and used to choose the storage
     * overflow message.
     */
    private int pendingSubCount;
    /**
     * Bytes actually sent during uploads, added to the item size in checkStorage so earlier
     * uploads in the run count against available space.
     */
    private long uploadedBytes;
    /**
     * Must be set through setHandler before any send method runs; obtainMessage on a null handler
     * throws NullPointerException.
     */
    private Handler messageHandler;

    /**
     * Obtains a pooled Message so the handler can recycle it, and posts it with only the what code
     * set.
     */
    private void sendWhat(int what) {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = what;
        messageHandler.sendMessage(newMessage);
    }

    private void notifyState(int what) {
        sendWhat(what);
    }

    private void sendStopped() {
        sendWhat(3);
    }

    /**
     * Sends code 2 with sizes in whole megabytes, using integer division, e.g. 5,767,168 bytes
     * gives 5 in arg1; the int cast truncates sizes above about 2 PB.
     */
    private void sendStorageUsage() {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = 2;
        newMessage.arg1 = (int) (this.selectedSize / 1048576);
        newMessage.arg2 = (int) (this.remainingSpace / 1048576);
        messageHandler.sendMessage(newMessage);
    }

    /**
     * Hands the storage object itself to the UI as message code 1.
     */
    private void sendStorageInfo() {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = 1;
        newMessage.obj = this.storage;
        messageHandler.sendMessage(newMessage);
    }

    /**
     * Sends the store's content ids of the removed uploads as code 15 so the UI can drop them
     * before the device deletion runs.
     */
    private void sendDeletedIds(List<Long> ids) {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = 15;
        newMessage.obj = ids;
        messageHandler.sendMessage(newMessage);
    }

    private void sendNetworkError() {
        sendWhat(13);
    }

    private void sendTotalCount(int count) {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = 4;
        newMessage.arg1 = count;
        messageHandler.sendMessage(newMessage);
    }

    /**
     * Posts a progress percent in arg1 under the given code; the upload listeners use code 8.
     */
    private void sendProgress(int what, int progress) {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = what;
        newMessage.arg1 = progress;
        messageHandler.sendMessage(newMessage);
    }

    private void sendStringMessage(int what, String text) {
        Message newMessage = messageHandler.obtainMessage();
        newMessage.what = what;
        newMessage.obj = text;
        messageHandler.sendMessage(newMessage);
    }

    /**
     * Adds the item's upload estimate when it is selected, otherwise subtracts it, clamping at
     * zero so a repeated deselect can't drive the total negative, e.g. 100 minus 300 gives 0.
     */
    private void updateSelectedSize(ContentUtil.MediaItem mediaItem) {
        long uploadSize = getUploadSize(mediaItem);
        if (mediaItem.isSelected()) {
            this.selectedSize += uploadSize;
        } else {
            long j = this.selectedSize;
            this.selectedSize = j - uploadSize >= 0 ? j - uploadSize : 0;
        }
        // remainingSpace can only be recomputed once storage is known; before setStorage only the
        // totals change.
        if (this.storage != null) {
            updateRemainingSpace();
        }
    }

    /**
     * Mirror of updateSelectedSize for already uploaded items: deselecting adds the estimate as
     * space to free, and reselecting removes it, again clamped at zero.
     */
    private void updateUnselectedSize(ContentUtil.MediaItem mediaItem) {
        long uploadSize = getUploadSize(mediaItem);
        if (mediaItem.isSelected()) {
            long j = this.unselectedSize;
            this.unselectedSize = j - uploadSize >= 0 ? j - uploadSize : 0;
        } else {
            this.unselectedSize += uploadSize;
        }
        if (this.storage != null) {
            updateRemainingSpace();
        }
    }

    /**
     * Writes both entry lists, with the confirmed existing ids, to the store and saves them. It
     * then registers main ids followed by sub ids, in slideshow order. Reloading the sub data and
     * updating the base select status after saving keeps the store's selection in step with what
     * was just registered.
     */
    private void persistUploadState() {
        this.uploadStore.setUploadContents(this.existingIds, this.newItems);
        this.uploadStore.setSubUploadContents(this.existingIds, this.newSubItems);
        this.uploadStore.saveUploadData();
        this.uploadStore.saveUploadSubData();
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.itemIds);
        arrayList.addAll(this.subItemIds);
        this.uploadStore.setRegisteredIdList(arrayList);
        this.uploadStore.reloadUploadSubData();
        this.uploadStore.updateBaseSelectStatus();
    }

    /**
     * For example, 100 MB available, 30 MB selected and 10 MB deselected gives 80 MB remaining.
     */
    private void updateRemainingSpace() {
        this.remainingSpace = (this.storage.avail - this.selectedSize) + this.unselectedSize;
    }

    /**
     * Fills the list with upload ids that deleteRemoved will delete at the end of the run. If the
     * device's slideshow list matches the store's registered list in content and order, the
     * store's removed and other registered contents are used. Otherwise every id on the device's
     * slideshow list is used.
     */
    private void collectContents(List<String> list) {
        PosterCoordinator.clearSlideshowGroup();
        String[] contentsListForSlideshow = this.coordinator.getContentsListForSlideshow();
        List<String> registeredContents = this.uploadStore.getRegisteredContents();
        List<String> list2;
        if (Arrays.equals(contentsListForSlideshow, registeredContents.toArray(new String[registeredContents.size()]))) {
            list.addAll(this.uploadStore.getRemovedContents());
            list2 = this.uploadStore.getOtherRegisteredContents();
        } else {
            list2 = Arrays.asList(contentsListForSlideshow);
        }
        list.addAll(list2);
    }

    /**
     * Runs only after a successful updateSlideshow: deletes stale contents before persisting, so
     * the saved state reflects the device. It reports unsupported items when uploads were partial
     * and slideshow items exist, then sends code 11.
     */
    private void finishUpload(List<String> list, boolean z) {
        deleteRemoved(list);
        persistUploadState();
        if (!z && this.itemIds.size() != 0) {
            notifyUnsupported();
        }
        notifyState(11);
    }

    /**
     * ProtocolException is a subclass of IOException, so a cancel propagates through the upload
     * methods' IOException signatures and startUpload catches it as its own case.
     */
    private void checkCancelled() throws ProtocolException {
        if (this.cancelled) {
            throw new ProtocolException("Upload cancelled from App.");
        }
    }

    /**
     * Compares against the device's free space, not remainingSpace: for example, 50 MB free with
     * 45 MB already uploaded rejects a 6 MB item. A missing storage object always counts as
     * overflow.
     */
    private void checkStorage(ContentUtil.MediaItem mediaItem) throws StorageOverflowException {
        SettingsStorage settingsStorage = this.storage;
        if (settingsStorage == null || settingsStorage.avail < mediaItem.getSize() + this.uploadedBytes) {
            throw new StorageOverflowException();
        }
    }

    /**
     * Connects only once per instance and reuses the coordinator afterwards; a false return means
     * the connection could not be made.
     */
    private boolean connect(String str) {
        if (this.coordinator == null) {
            this.coordinator = PosterCoordinator.connect(str, AppHelper.isAtLeastVersion2(this.activity));
        }
        return this.coordinator != null;
    }

    /**
     * Counts items that still need uploading: those flagged visible, plus those whose stored
     * upload id is absent from the device's current slideshow list.
     */
    private int countNewItems(List<ContentUtil.MediaItem> list) {
        String[] contentsListForSlideshow = this.coordinator.getContentsListForSlideshow();
        int i = 0;
        for (ContentUtil.MediaItem mediaItem : list) {
            if (mediaItem.isVisible() || !Arrays.asList(contentsListForSlideshow).contains(this.uploadStore.getUploadId(mediaItem.mediaId))) {
                i++;
            }
        }
        return i;
    }

    /**
     * The total is sent only when non-zero; the sub count is kept for the overflow message in
     * uploadSelectedItems.
     */
    private void updateCounts() {
        int countNewItems = countNewItems(this.uploadStore.getSelectedItems());
        int countNewItems2 = countNewItems(this.uploadStore.getSelectedSubItems());
        if (countNewItems + countNewItems2 != 0) {
            sendTotalCount(countNewItems + countNewItems2);
        }
        this.pendingSubCount = countNewItems2;
    }

    /**
     * For each non-visible item, asks the device for its upload id. If the content exists, the id
     * is kept and recorded in existingIds. If the lookup fails or returns null, the item is
     * flagged visible again so the upload loop sends it anew. Lookup errors are only printed.
     */
    private List<String> filterExisting(List<ContentUtil.MediaItem> list) {
        ArrayList arrayList = new ArrayList();
        for (ContentUtil.MediaItem mediaItem : list) {
            if (!mediaItem.isVisible()) {
                PosterContent posterContent = null;
                String uploadId = this.uploadStore.getUploadId(mediaItem.mediaId);
                try {
                    posterContent = this.coordinator.getContentDetail(uploadId);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                if (posterContent != null) {
                    this.existingIds.add(uploadId);
                    arrayList.add(uploadId);
                } else {
                    mediaItem.setVisible(true);
                }
            }
        }
        return arrayList;
    }

    /**
     * Re-queries MediaStore by id, so a file deleted since selection yields null and callers
     * deselect the item.
     */
    private String getFilePath(long j) {
        ContentUtil.MediaItem mediaItemById = ContentUtil.getMediaItemById(this.activity, j);
        if (mediaItemById == null) {
            return null;
        }
        return mediaItemById.path;
    }

    private String getMediaUri(long j, ContentType contentType) {
        return ContentUris.withAppendedId(contentType == ContentType.Video ?
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                contentType == ContentType.Audio ?
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                        contentType == ContentType.Image ?
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                                null, j)
                .toString();
    }

    /**
     * Videos get ".mp4" appended and a wildcard MIME, e.g. "clip" becomes "clip.mp4"; other types
     * keep the file name and the given MIME.
     */
    private FileNameMime buildFileInfo(ContentUtil.MediaItem mediaItem, File file, String str) {
        if (mediaItem.mediaType != ContentType.Video) {
            return new FileNameMime(file.getName(), str);
        }
        return new FileNameMime(file.getName() + ".mp4", "*/*");
    }

    /**
     * Uploads through addContent with a listener that turns byte counts into percent updates and
     * returns the device's record of the new content.
     */
    private PosterContent uploadFile(ContentUtil.MediaItem mediaItem, File file, String str) throws IOException {
        FileNameMime buildFileInfo = buildFileInfo(mediaItem, file, str);
        return this.coordinator.addContent(file, buildFileInfo.mMime, new PosterCoordinator.ProcessingProgressListener() {
            @Override
            public void transferred(long sentBytes, long maxSize) {
                if (sentBytes == maxSize) {
                    PosterUploader.this.notifyState(7);
                } else if (sentBytes < maxSize) {
                    // For example, 512 of 1024 bytes gives 50; a message is sent only when the
                    // rounded value exceeds the last one, which limits messages to at most one per
                    // percent.
                    int progress = (int) Math.round((((double) sentBytes) / ((double) maxSize)) * 100.0d);
                    if (progress > PosterUploader.this.progressPercent) {
                        PosterUploader.this.sendProgress(8, progress);
                        PosterUploader.this.progressPercent = progress;
                    }
                }
            }
        }, buildFileInfo.mName);
    }

    /**
     * Uploads the original file unconverted, then stamps the capture date and MIME and updates the
     * content with the slideshow order. Last orders other than Ascending or Descending map to
     * AtRandom. Returns null without uploading when the file path can't be found.
     */
    private PosterContent uploadFromPath(ContentUtil.MediaItem mediaItem) throws IOException {
        String filePath = getFilePath(mediaItem.mediaId);
        if (filePath == null) {
            return null;
        }
        PosterContent uploadFile = uploadFile(mediaItem, new File(filePath), mediaItem.mimeType);
        uploadFile.taken = mediaItem.dateTaken;
        uploadFile.type = mediaItem.mimeType;
        SortOrder lastOrderForSlideshow = PosterUtils.getLastOrderForSlideshow(this.activity);
        PosterCoordinator.SlideshowOrder slideshowOrder = PosterCoordinator.SlideshowOrder.AtRandom;
        if (lastOrderForSlideshow == SortOrder.Ascending) {
            slideshowOrder = PosterCoordinator.SlideshowOrder.Ascending;
        } else if (lastOrderForSlideshow == SortOrder.Descending) {
            slideshowOrder = PosterCoordinator.SlideshowOrder.Descending;
        }
        return this.coordinator.updateContent(uploadFile, slideshowOrder);
    }

    private PosterContent uploadImageItem(ContentUtil.MediaItem mediaItem) throws IOException {
        // defaultOrientation is static shared state read by the conversion, so it must be set
        // right before convertHeicToFile.
        ContentUtil.defaultOrientation = mediaItem.getOrientation();
        // Converts the image to a temporary file scaled for the poster's width, height and
        // quality; a null result means conversion failed and the caller deselects the item.
        File convertHeicToFile = ContentUtil.convertHeicToFile(this.activity, mediaItem.mediaId, mediaItem.mimeType, getMediaUri(mediaItem.mediaId, mediaItem.mediaType), mediaItem.width, mediaItem.height, this.posterWidth, this.posterHeight, this.posterQuality);
        if (convertHeicToFile == null) {
            return null;
        }
        try {
            // The item now carries the converted size, and the favorite flag makes getUploadSize
            // return this real size instead of an estimate.
            mediaItem.setSize(convertHeicToFile.length());
            mediaItem.setFavorite(true);
            // PNG images keep the PNG type; every other image is sent as JPEG.
            PosterContent uploadFile = uploadFile(mediaItem, convertHeicToFile, !"image/png".equals(mediaItem.mimeType) ? "image/jpeg" : "image/png");
            uploadFile.taken = mediaItem.dateTaken;
            uploadFile.type = mediaItem.mimeType;
            SortOrder lastOrderForSlideshow = PosterUtils.getLastOrderForSlideshow(this.activity);
            PosterCoordinator.SlideshowOrder slideshowOrder = PosterCoordinator.SlideshowOrder.AtRandom;
            if (lastOrderForSlideshow == SortOrder.Ascending) {
                slideshowOrder = PosterCoordinator.SlideshowOrder.Ascending;
            } else if (lastOrderForSlideshow == SortOrder.Descending) {
                slideshowOrder = PosterCoordinator.SlideshowOrder.Descending;
            }
            PosterContent updateContent = this.coordinator.updateContent(uploadFile, slideshowOrder);
            return updateContent;
        } finally {
            // The converted temp file is removed once the upload attempt ends, whether or not it
            // succeeded. If the delete fails, it is removed when the JVM exits.
            if (!convertHeicToFile.delete()) {
                convertHeicToFile.deleteOnExit();
            }
        }
    }

    // Converted images are estimated from the original size.
    private long getUploadSize(ContentUtil.MediaItem mediaItem) {
        // Only images awaiting conversion are estimated: when conversion is off, the item is not
        // an image, or it is already flagged favorite, the stored size is used.
        if (!this.convertEnabled || mediaItem.mediaType != ContentType.Image || mediaItem.isFavorite()) {
            return mediaItem.getSize();
        }
        // Estimated as 3.2% of the original plus a fixed margin: a 5 MB (5,242,880-byte) image
        // gives 167,772 + 409,600 = 577,372 bytes, and a 1 MB image gives 33,554 + 204,800 =
        // 238,354.
        return ((long) (((double) mediaItem.getSize()) * 0.032)) + (mediaItem.getSize() > 3145728L ? 409600L : 204800L);
    }

    /**
     * Does nothing for a null or empty list. Device deletion errors are printed and not rethrown,
     * so a failed delete never stops the upload from being persisted.
     */
    private void deleteRemoved(List<String> list) {
        if (list != null && list.size() > 0) {
            ArrayList arrayList = new ArrayList();
            for (String str : list) {
                arrayList.add(Long.valueOf(this.uploadStore.getUploadContentId(str)));
            }
            sendDeletedIds(arrayList);
            try {
                this.coordinator.deleteContent(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always restores the store's selection status. Contents uploaded in this run are deleted from
     * the device only when a coordinator exists and both entry lists were built, which happens
     * only once uploadSelectedItems has started.
     */
    private void revertUploadedItems() {
        this.uploadStore.revertSelectedItemStatus();
        if (this.coordinator != null && this.newItems != null && this.newSubItems != null) {
            ArrayList arrayList = new ArrayList();
            Iterator it = this.newItems.iterator();
            while (it.hasNext()) {
                arrayList.add(((UploadContentStore.UploadEntry) it.next()).mId);
            }
            Iterator it2 = this.newSubItems.iterator();
            while (it2.hasNext()) {
                arrayList.add(((UploadContentStore.UploadEntry) it2.next()).mId);
            }
            try {
                this.coordinator.deleteContent(arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An item list is treated as complete when its id count equals the store's selected count. The
     * method sends a code 10 message naming pictures, background music or both when counts differ,
     * and returns whether a message was sent.
     */
    private boolean notifyUnsupported() {
        boolean z;
        boolean z2;
        int selectedItemCount = this.uploadStore.getSelectedItemCount();
        int selectedSubItemCount = this.uploadStore.getSelectedSubItemCount();
        int size = this.itemIds.size();
        int size2 = this.subItemIds.size();
        if (selectedItemCount != size) {
            z = false;
        } else {
            z = true;
        }
        if (selectedSubItemCount != size2) {
            z2 = false;
        } else {
            z2 = true;
        }
        if (!z && !z2) {
            sendStringMessage(10, this.activity.getString(R.string.error_dialog_cant_upload_bgm_and_pic_for_unsupported));
            return true;
        } else if (!z) {
            sendStringMessage(10, this.activity.getString(R.string.error_dialog_cant_upload_pic_for_unsupported));
            return true;
        } else if (z2) {
            return false;
        } else {
            sendStringMessage(10, this.activity.getString(R.string.error_dialog_cant_upload_bgm_for_unsupported));
            return true;
        }
    }

    /**
     * Uploads each visible item. Images go through conversion when enabled, and the rest use the
     * original file. Cancellation is checked before each upload and after each success.
     */
    private void uploadItems(List<ContentUtil.MediaItem> list) throws IOException {
        for (ContentUtil.MediaItem mediaItem : list) {
            if (mediaItem.isVisible()) {
                this.progressPercent = 0;
                APIModelBase uploaded = null;
                if (this.convertEnabled && mediaItem.mediaType == ContentType.Image) {
                    checkCancelled();
                    uploaded = uploadImageItem(mediaItem);
                    // Items whose conversion or lookup fails are deselected and skipped rather
                    // than aborting the whole run.
                    if (uploaded == null) {
                        mediaItem.toggleSelected();
                        continue;
                    }
                }
                String filePath = getFilePath(mediaItem.mediaId);
                if (uploaded == null) {
                    checkCancelled();
                    if (filePath == null) {
                        mediaItem.toggleSelected();
                        continue;
                    }
                    // Only videos are checked against free space here; images and other main items
                    // are sent without the check.
                    if (mediaItem.mediaType == ContentType.Video) {
                        checkStorage(mediaItem);
                    }
                    uploaded = uploadFromPath(mediaItem);
                    if (uploaded == null) {
                        mediaItem.toggleSelected();
                        continue;
                    }
                }
                // Records the item for rollback and persistence, marks it as uploaded, and adds
                // its size, which for converted images is the converted file's length, to
                // uploadedBytes.
                this.newItems.add(new UploadContentStore.UploadEntry(uploaded.id, mediaItem.mediaId, filePath, mediaItem.getSize()));
                this.itemIds.add(uploaded.id);
                mediaItem.setVisible(false);
                this.uploadedBytes += mediaItem.getSize();
                checkCancelled();
            }
        }
    }

    /**
     * Non-visible sub items reuse their stored upload id. Visible ones with a file are uploaded
     * after a storage check. The collected ids replace subItemIds only when the loop finishes
     * without an exception.
     */
    private void uploadSubItems(List<ContentUtil.MediaItem> list) throws IOException {
        APIModelBase uploadFromPath;
        ArrayList arrayList = new ArrayList();
        for (ContentUtil.MediaItem mediaItem : list) {
            if (!mediaItem.isVisible()) {
                arrayList.add(this.uploadStore.getUploadId(mediaItem.mediaId));
            } else {
                this.progressPercent = 0;
                String filePath = getFilePath(mediaItem.mediaId);
                if (filePath == null) {
                    mediaItem.toggleSelected();
                } else {
                    checkCancelled();
                    // Searches this run's entries for the same media id, so a media id listed
                    // twice is uploaded once and its second occurrence reuses the first id.
                    Iterator it = this.newSubItems.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            UploadContentStore.UploadEntry uploadEntry = (UploadContentStore.UploadEntry) it.next();
                            if (uploadEntry.mContentId == mediaItem.mediaId) {
                                arrayList.add(uploadEntry.mId);
                                mediaItem.setVisible(false);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (mediaItem.isVisible()) {
                        checkStorage(mediaItem);
                        uploadFromPath = this.coordinator.addContent(new File(filePath), mediaItem.mimeType, new PosterCoordinator.ProcessingProgressListener() {
                            @Override
                            public void transferred(long sentBytes, long maxSize) {
                                if (sentBytes == maxSize) {
                                    PosterUploader.this.notifyState(7);
                                } else if (sentBytes < maxSize) {
                                    int progress = (int) Math.round((((double) sentBytes) / ((double) maxSize)) * 100.0d);
                                    if (progress > PosterUploader.this.progressPercent) {
                                        PosterUploader.this.sendProgress(8, progress);
                                        PosterUploader.this.progressPercent = progress;
                                    }
                                }
                            }
                        });
                        this.newSubItems.add(new UploadContentStore.UploadEntry(uploadFromPath.id, mediaItem.mediaId, filePath, mediaItem.getSize()));
                        arrayList.add(uploadFromPath.id);
                        mediaItem.setVisible(false);
                        this.uploadedBytes = this.uploadedBytes + mediaItem.getSize();
                        checkCancelled();
                    } else {
                        continue;
                    }
                }
            }
        }
        // Replaces the ids gathered by filterExisting with the loop's ids, which hold the reused
        // and new ids in list order.
        this.subItemIds = arrayList;
    }

    /**
     * Drops selected items whose files no longer exist, sorts the rest, rebuilds all per-run lists
     * and confirms already uploaded items before uploading. It returns false only when both upload
     * loops complete, and true when a storage overflow stopped them.
     */
    private boolean uploadSelectedItems() throws IOException {
        ArrayList arrayList = new ArrayList();
        List<ContentUtil.MediaItem> selectedItems = this.uploadStore.getSelectedItems();
        Iterator<ContentUtil.MediaItem> it = selectedItems.iterator();
        while (it.hasNext()) {
            ContentUtil.MediaItem next = it.next();
            if (new File(next.path).exists()) {
                arrayList.add(next);
            }
        }
        if (arrayList.size() != selectedItems.size()) {  // If some items are changed (removed)
            this.uploadStore.resetSelectedItemList(arrayList);
        }
        List<ContentUtil.MediaItem> selectedSubItems = this.uploadStore.getSelectedSubItems();
        Collections.sort(arrayList, new ItemOrderComparator());
        this.newItems = new ArrayList();
        this.newSubItems = new ArrayList();
        this.itemIds = new ArrayList();
        this.subItemIds = new ArrayList();
        this.existingIds = new ArrayList();
        // Must run before uploadItems, because filterExisting flags missing contents visible again
        // and so adds them to the upload.
        this.itemIds.addAll(filterExisting(arrayList));
        this.subItemIds.addAll(filterExisting(selectedSubItems));
        boolean isNotSupportedFile = true;
        boolean mainItemsUploaded = false;
        try {
            notifyState(5);
            uploadItems(arrayList);
            mainItemsUploaded = true;
            uploadSubItems(selectedSubItems);
            notifyState(6);
            isNotSupportedFile = false;
        } catch (StorageOverflowException ex) {
            // The message depends on where the overflow hit: during main items it names pictures
            // and music if sub items were pending, otherwise a general upload error; during sub
            // items it names only music.
            sendStringMessage(9, !mainItemsUploaded ?
                    (pendingSubCount != 0 ? this.activity.getString(R.string.error_dialog_cant_upload_bgm_and_pic)
                    : this.activity.getString(R.string.error_dialog_upload))
                    : this.activity.getString(R.string.error_dialog_cant_upload_bgm));
        }
        return isNotSupportedFile;
    }

    /**
     * With no main item ids, any sub items uploaded in this run are deleted and the device returns
     * to the default theme. Otherwise all ids are set as the slideshow, the playback order is set
     * on capable devices, and the slideshow starts.
     */
    private void updateSlideshow(boolean uploadSelectedItemsResult) throws IOException {
        APIModelBase setSlideSowContentsResult = null;
        ArrayList contentIdList = new ArrayList();
        contentIdList.addAll(this.itemIds);
        contentIdList.addAll(this.subItemIds);
        if (this.itemIds.size() == 0) {
            if (this.newSubItems.size() != 0) {
                revertUploadedItems();
            }
            if (!uploadSelectedItemsResult) {
                notifyUnsupported();
            }
            this.coordinator.changeTheme(PosterUtils.DEFAULT_THEME);
            PosterUtils.setCurrentThemeToPreference(this.activity, PosterUtils.DEFAULT_THEME.name());
            return;
        }
        String[] contentIdArray = new String[contentIdList.size()];
        setSlideSowContentsResult = this.coordinator.setSlideshowContents((String[]) contentIdList.toArray(contentIdArray));
        this.slideshowUpdated = true;
        if (AppHelper.isAtLeastVersion31(this.activity) && setSlideSowContentsResult != null) {
            SortOrder lastOrderForSlideshow = PosterUtils.getLastOrderForSlideshow(this.activity);
            // An invalid saved order falls back to random playback.
            if (lastOrderForSlideshow == SortOrder.Invalid) {
                lastOrderForSlideshow = SortOrder.Random;
            }
            this.coordinator.setPosterSlideshowPlaybackOrder(
                    setSlideSowContentsResult.id,
                    PosterUtils.convertPlaybackOrderInfo(lastOrderForSlideshow)
            );
        }
        this.coordinator.startSlideshow();
        // Code 16 is sent only after startSlideshow returns, and the theme preference is switched
        // to the slideshow state.
        sendWhat(16);
        PosterUtils.setCurrentThemeToPreference(this.activity, PosterCoordinator.PosterState.MySlideshow.name());
        int newContentsCount = this.newItems.size() + this.newSubItems.size();
        Log.d(TAG, "newContents = " + newContentsCount);
        Log.d(TAG, "totalContent = " + contentIdList);
    }

    /**
     * Shared holder used to carry the selection and page lists between screens; methods using it
     * skip that work while it is null.
     */
    void setAppGlobals(AppGlobals appGlobals) {
        this.appGlobals = appGlobals;
    }

    void saveSelectedItems() {
        if (this.appGlobals != null) {
            // Copies the store's current selection into the globals so restoreSelection can
            // rebuild it later.
            this.appGlobals.setContentList(new ArrayList(this.uploadStore.getSelectedItems()));
        }
    }

    void setRegisteredIds(List<String> list) {
        this.uploadStore.setRegisteredIdList(list);
    }

    /**
     * Adds the upload estimates of visible selected items and visible page items to selectedSize.
     * Page items are counted once per media id. It then sends the usage message.
     */
    void refreshSelection() {
        for (ContentUtil.MediaItem mediaItem : this.uploadStore.getSelectedItems()) {
            if (mediaItem.isVisible()) {
                updateSelectedSize(mediaItem);
            }
        }
        AppGlobals appGlobals2 = this.appGlobals;
        if (appGlobals2 != null) {
            List<ContentUtil.MediaItem> pageList = appGlobals2.getPageList();
            if (pageList != null) {
                ArrayList arrayList = new ArrayList();
                for (ContentUtil.MediaItem mediaItem2 : pageList) {
                    if (mediaItem2.isVisible() && !arrayList.contains(mediaItem2.mediaId)) {
                        updateSelectedSize(mediaItem2);
                        arrayList.add(Long.valueOf(mediaItem2.mediaId));
                    }
                }
            }
        }
        sendStorageUsage();
    }

    /**
     * The item is stored first; visible items change selectedSize, and already uploaded ones
     * change unselectedSize.
     */
    void selectItem(ContentUtil.MediaItem mediaItem) {
        this.uploadStore.setSelectedItem(mediaItem);
        if (mediaItem.isVisible()) {
            updateSelectedSize(mediaItem);
        } else {
            updateUnselectedSize(mediaItem);
        }
        if (this.storage != null) {
            sendStorageUsage();
        }
    }

    /**
     * Clears all byte totals before adopting the new storage, so earlier selections no longer
     * count, then recomputes remaining space and sends the storage object.
     */
    void setStorage(SettingsStorage settingsStorage) {
        this.unselectedSize = 0;
        this.uploadedBytes = 0;
        this.selectedSize = 0;
        this.storage = settingsStorage;
        updateRemainingSpace();
        sendStorageInfo();
    }

    /**
     * When the flag is true, the registered ids become the selection first. A saved content list
     * then replaces the selection and is cleared so it applies only once, and the page list
     * becomes the sub item selection.
     */
    void restoreSelection(boolean z) {
        if (z) {
            this.uploadStore.reflectRegisteredIdToSelected();
        }
        AppGlobals appGlobals2 = this.appGlobals;
        if (appGlobals2 != null) {
            List<ContentUtil.MediaItem> contentList = appGlobals2.getContentList();
            if (contentList != null) {
                this.uploadStore.clearSelectedItems();
                for (ContentUtil.MediaItem mediaItem : contentList) {
                    this.uploadStore.setSelectedItem(mediaItem);
                }
            }
            this.appGlobals.setContentList(null);
            List<ContentUtil.MediaItem> pageList = this.appGlobals.getPageList();
            if (pageList != null) {
                this.uploadStore.setSelectedSubItem(pageList);
            }
        }
    }

    /**
     * A failed connection stops the run immediately with code 3. Cancellation is checked between
     * each stage.
     */
    void startUpload() {
        ArrayList arrayList = new ArrayList();
        this.cancelled = false;
        this.slideshowUpdated = false;
        this.pendingSubCount = 0;
        if (!connect(DeviceAddressStore.getDeviceAddress(this.activity))) {
            sendStopped();
            return;
        }
        try {
            collectContents(arrayList);
            checkCancelled();
            updateCounts();
            checkCancelled();
            boolean uploadSelectedItemsResult = uploadSelectedItems();
            checkCancelled();
            updateSlideshow(uploadSelectedItemsResult);
            finishUpload(arrayList, uploadSelectedItemsResult);
        } catch (ProtocolException e) {
            revertUploadedItems();
            notifyState(12);
        } catch (IOException e) {
            // A network failure after the slideshow was set keeps the uploads, since the device
            // already uses them; before that they are deleted.
            if (!this.slideshowUpdated) {
                revertUploadedItems();
            }
            sendNetworkError();
            sendStopped();
        }
    }

    /**
     * Selected items that were already uploaded have their sizes added to unselectedSize as space
     * the device will free. Then the selection and the selected and uploaded totals are cleared,
     * and every registered item is marked unselected.
     */
    void clearSelection() {
        for (ContentUtil.MediaItem mediaItem : this.uploadStore.getSelectedItems()) {
            if (!mediaItem.isVisible()) {
                this.unselectedSize += mediaItem.getSize();
            }
        }
        this.uploadStore.clearSelectedItems();
        this.selectedSize = 0;
        this.uploadedBytes = 0;
        if (this.storage != null) {
            updateRemainingSpace();
        }
        for (ContentUtil.MediaItem mediaItem2 : this.uploadStore.getRegisteredItems()) {
            mediaItem2.setSelected(false);
        }
        sendStorageUsage();
    }

    /**
     * Stops any transfer in progress on the device and sets the flag so the next checkCancelled in
     * startUpload's thread aborts the run.
     */
    void cancelUpload() {
        PosterCoordinator posterCoordinator = this.coordinator;
        if (posterCoordinator != null) {
            posterCoordinator.uploadCancel();
        }
        this.cancelled = true;
    }

    List<String> getRegisteredContents() {
        return this.uploadStore.getRegisteredContents();
    }

    public void setHandler(Handler handler) {
        this.messageHandler = handler;
    }

    int getSelectedItemCount() {
        return this.uploadStore.getSelectedItemCount();
    }

    List<ContentUtil.MediaItem> getSelectedItems() {
        return this.uploadStore.getSelectedItems();
    }

    boolean isSelectedContentChanged() {
        return this.uploadStore.isSelectedContentChanged();
    }

    /**
     * Reloads main and sub data from storage, then recomputes the base select status from the
     * reloaded data.
     */
    void reloadUploadData() {
        this.uploadStore.reloadUploadMainData();
        this.uploadStore.reloadUploadSubData();
        this.uploadStore.updateBaseSelectStatus();
    }
}
