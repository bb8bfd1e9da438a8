/*
 * Makes MediaStore generate micro thumbnails for videos and images added since the last run,
 * tracking one baseline time per type. onCreate loads the baselines from preferences. onHandleWork
 * scans both types when the intent carries no content_uri extra, or only the type whose external
 * content URI prefixes that extra. Each batch goes through generateThumbnails, whose returned
 * timestamp, unless it is -1, becomes the new baseline in both the field and preferences.
 */
package jp.co.draratro.ts.lspxp1.service;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import app.util.Prefs;

import java.util.Date;
import java.util.List;

import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.ContentUtil.MediaItem;

public class ThumbnailUpdateService extends JobIntentService {

    private static final int JOB_ID = ThumbnailUpdateService.class.hashCode();

    /**
     * Null means no baseline, and that is what getContentsUpdatedSince receives until a run has
     * saved one.
     */
    private Date lastVideoUpdate = null;
    private Date lastImageUpdate = null;

    /**
     * Stores the baseline in milliseconds in preferences and in the matching field; any type other
     * than Video or Image is ignored.
     */
    private void saveLastUpdate(ContentType type, Date lastUpdate) {
        if (type == ContentType.Video) {
            Prefs.putLong(this, "lastUpdate_thumbnail_video", lastUpdate.getTime());
            lastVideoUpdate = lastUpdate;
        } else if (type == ContentType.Image) {
            Prefs.putLong(this, "lastUpdate_thumbnail_image", lastUpdate.getTime());
            lastImageUpdate = lastUpdate;
        }
    }

    public static void enqueueThumbnailUpdate(Context context, Intent intent) {
        enqueueWork(context, ThumbnailUpdateService.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        Log.d("ThumbnailUpdateService", "onCreate() called.");
        super.onCreate();

        final long videoLastUpdate = Prefs.getLong(this, "lastUpdate_thumbnail_video", -1);
        // Only positive stored values count; the missing-key default of -1, and also 0, leave the
        // baseline null.
        if (videoLastUpdate > 0) {
            lastVideoUpdate = new Date(videoLastUpdate);
        }

        final long imageLastUpdate = Prefs.getLong(this, "lastUpdate_thumbnail_image", -1);
        if (imageLastUpdate > 0) {
            lastImageUpdate = new Date(imageLastUpdate);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent or a missing extra means a full scan; a URI under neither media collection
        // is ignored without logging.
        String targetUri = intent != null ? intent.getStringExtra("content_uri") : null;

        if (targetUri == null) {
            updateAllThumbnails();
        } else if (targetUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ||
                targetUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            updateThumbnailsForUri(targetUri);
        }
    }

    private void updateAllThumbnails() {
        final List<MediaItem> videoItemList =
                ContentUtil.getContentsUpdatedSince(this, ContentType.Video, lastVideoUpdate);
        final List<MediaItem> imageItemList =
                ContentUtil.getContentsUpdatedSince(this, ContentType.Image, lastImageUpdate);

        final long lastVideoTimestamp = generateThumbnails(videoItemList);
        // -1 means the list was null or empty, so the baseline is kept and nothing is logged.
        if (0 <= lastVideoTimestamp) {
            saveLastUpdate(ContentType.Video, new Date(lastVideoTimestamp));
            Log.i("ThumbnailUpdateService", "Thumbnail update finished. type = " + ContentType.Video
                    + " count = " + videoItemList.size()
                    + " lastUpdate = " + new Date(lastVideoTimestamp).toString());
        }

        final long lastImageTimestamp = generateThumbnails(imageItemList);
        if (0 <= lastImageTimestamp) {
            saveLastUpdate(ContentType.Image, new Date(lastImageTimestamp));
            Log.i("ThumbnailUpdateService", "Thumbnail update finished. type = " + ContentType.Image
                    + " count = " + imageItemList.size()
                    + " lastUpdate = " + new Date(lastImageTimestamp).toString());
        }
    }

    private void updateThumbnailsForUri(String contentUri) {
        Log.d("ThumbnailUpdateService", "Thumbnail update start. uri = " + contentUri);

        // None stays when the URI matches neither prefix; the list is then still null, and the
        // None test below must come first so isEmpty is never called on it.
        ContentType targetType = ContentType.None;
        List<MediaItem> targetMediaList = null;
        if (contentUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
            targetType = ContentType.Video;
            targetMediaList = ContentUtil.getContentsUpdatedSince(this, targetType, lastVideoUpdate);
        } else if (contentUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            targetType = ContentType.Image;
            targetMediaList = ContentUtil.getContentsUpdatedSince(this, targetType, lastImageUpdate);
        }

        if (targetType != ContentType.None && !targetMediaList.isEmpty()) {
            final long lastMediaTimestamp = generateThumbnails(targetMediaList);
            if (0 <= lastMediaTimestamp) {
                saveLastUpdate(targetType, new Date(lastMediaTimestamp));
            }

            Log.i("ThumbnailUpdateService", "Thumbnail update finished. type = " + targetType
                    + " count = " + targetMediaList.size()
                    + " lastUpdate = " + new Date(lastMediaTimestamp).toString());
        } else {
            Log.w("ThumbnailUpdateService", "No Thumbnail is updated.");
        }
    }

    /**
     * Calls getThumbnail with MICRO_KIND for each item, which waits until MediaStore has the
     * thumbnail; the returned bitmap is discarded. Returns the first item's dateAdded, in seconds,
     * times 1000: 1,500,000,000 becomes 1,500,000,000,000 ms. The list order from ContentUtil
     * therefore decides which item sets the baseline. Null or empty input returns -1.
     */
    private long generateThumbnails(List<MediaItem> mediaItemList) {
        long lastContentTimestamp = -1;
        if (mediaItemList != null && !mediaItemList.isEmpty()) {
            for (int i = 0; i < mediaItemList.size(); i++) {
                final MediaItem mediaItem = mediaItemList.get(i);

                // An item of any other type gets no thumbnail, but it still sets the timestamp
                // when it comes first.
                if (mediaItem.mediaType == ContentType.Video) {
                    MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), mediaItem.mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                } else if (mediaItem.mediaType == ContentType.Image) {
                    MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), mediaItem.mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }

                if (i == 0) {
                    lastContentTimestamp = mediaItem.dateAdded * 1000L;
                }
            }
        }

        return lastContentTimestamp;
    }
}
