/*
 * Reads the device media catalogue through MediaStore queries and turns rows into MediaItem and
 * AlbumItem objects, then offers helpers that orient, resize and cache images. The item queries
 * share the static projection and pass each row through readMediaItem, which drops files whose
 * extension is not in the media list. Album lists are built per bucket from the video and image
 * tables, merged with video entries first, then sorted newest first. Rotation state flows from
 * EXIF orientation (cached on each MediaItem by getOrientation) and the user's Rotation into
 * adjustRotation and rotationToDegrees before a bitmap is rotated and written to Glide's photo
 * cache folder under the media id. Most query failures are logged and swallowed, so callers
 * receive an empty list, a partial list or null.
 */
package jp.co.draratro.ts.lspxp1.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import app.util.PermissionUtil;
import app.util.Prefs;
import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import jp.co.draratro.ts.lspxp1.util.AppEnums.PlaybackState;
import jp.co.draratro.ts.lspxp1.util.AppEnums.Rotation;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static, so callers use these helpers through the class name without creating an
 * instance.
 */
public abstract class ContentUtil {
    private static final String TAG = "ContentUtil";
    /**
     * Mutable shared value that convertHeicToFile uses in place of reading EXIF; while it stays
     * ORIENTATION_NORMAL, adjustRotation leaves None unchanged and that conversion applies 0
     * degrees.
     */
    public static int defaultOrientation = ExifInterface.ORIENTATION_NORMAL;
    /**
     * Column order matters beyond this list: getMediaFilesByVolume reads projection[2] as the
     * MEDIA_TYPE column, so inserting or reordering entries here changes its selection clause.
     */
    private static final String[] projection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DATE_TAKEN
    };
    /**
     * Raw unmodifiable list of lower-case extensions, each with its leading dot, compared against
     * getFileExtension output; it includes audio extensions too, so readMediaItem keeps audio
     * files that a query returns.
     */
    private static final List mediaExtensions;

    /**
     * Lower-case dotted extensions matched by isAudioFile; each also appears in mediaExtensions.
     */
    private static final List audioExtensions = Arrays.asList(".m4a", ".flac", ".mp3", ".wav");


    static {
        // Entries must stay lower case with the leading dot, because isMediaFile lower-cases the
        // extracted suffix (".JPG" becomes ".jpg") and then needs an exact match.
        List<String> mediaExts = new ArrayList<String>();
        mediaExts.add(".mpg");
        mediaExts.add(".m2p");
        mediaExts.add(".mp4");
        mediaExts.add(".m4a");
        mediaExts.add(".m4b");
        mediaExts.add(".m4");
        mediaExts.add(".m4v");
        mediaExts.add(".ts");
        mediaExts.add(".m2t");
        mediaExts.add(".m2ts");
        mediaExts.add(".mts");
        mediaExts.add(".mov");
        mediaExts.add(".oga");
        mediaExts.add(".ogx");
        mediaExts.add(".ogg");
        mediaExts.add(".flac");
        mediaExts.add(".mp3");
        mediaExts.add(".wav");
        mediaExts.add(".jpeg");
        mediaExts.add(".jpg");
        mediaExts.add(".jpe");
        mediaExts.add(".png");
        mediaExts.add(".bmp");
        mediaExts.add(".gif");
        mediaExts.add(".heic");

        // Wrapping makes later add or remove calls throw UnsupportedOperationException, so the set
        // of accepted extensions is fixed after class loading.
        mediaExtensions = Collections.unmodifiableList(mediaExts);
    }

    /**
     * One media row plus per-item UI state (selection, playback, position, visibility, favourite,
     * rotation, cached EXIF orientation, tag); the final fields come from the query row, the rest
     * change while the item is shown.
     */
    public static final class MediaItem {
        public final long mediaId;
        public final String title;
        public final ContentType mediaType;
        public final long dateAdded;
        public final String mimeType;
        /**
         * Public and mutable, unlike the other row fields, so a caller can repoint the item;
         * getOrientation and getMediaDate read EXIF and file dates from whatever value this holds
         * at that moment.
         */
        public String path;
        private long size;
        public final int width;
        public final int height;
        public final long dateTaken;
        private boolean selected;
        private PlaybackState state;
        private long position;
        private boolean visible;
        private boolean favorite;
        private Rotation rotation;
        /**
         * -1 means the EXIF orientation has not been read yet; getOrientation replaces it with the
         * real tag value once a read succeeds.
         */
        private int orientation;
        private String tag;

        public String getPath() {
            return path;
        }

        public void setPath(final String path) {
            this.path = path;
        }

        /**
         * Private, yet still readable from the enclosing class; getMediaDate and getMediaType
         * reach the values through these getters.
         */
        private long getDateTaken() {
            return dateTaken;
        }

        private ContentType getMediaType() {
            return mediaType;
        }

        public long getSize() {
            return size;
        }

        public long getPosition() {
            return position;
        }

        public int getOrientation() {
            return orientation;
        }

        public String getTag() {
            return tag;
        }

        public Rotation getRotation() {
            return rotation;
        }

        public PlaybackState getState() {
            return state;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSize(final long length) {
            size = length;
        }

        public void setPosition(final long position) {
            this.position = position;
        }

        public void setOrientation(final int orientation) {
            this.orientation = orientation;
        }

        public void setFavorite(final boolean favorite) {
            this.favorite = favorite;
        }

        public void setVisible(final boolean value) {
            this.visible = value;
        }

        public void setTag(final String tag) {
            this.tag = tag;
        }

        public void setState(final PlaybackState value) {
            state = value;
        }

        public void setSelected(final boolean value) {
            selected = value;
        }

        public void toggleSelected() { selected = !selected; }

        /**
         * Advances the user rotation a quarter turn clockwise: None to 90 to 180 to 270 and back
         * to None; any other value, including null, also resets to None.
         */
        public void rotate() {
            if (rotation == Rotation.None) {
                rotation = Rotation.Rotate_90;
            }
            else if (rotation == Rotation.Rotate_90) {
                rotation = Rotation.Rotate_180;
            }
            else if (rotation == Rotation.Rotate_180) {
                rotation = Rotation.Rotate_270;
            }
            else {
                rotation = Rotation.None;
            }
        }

        /**
         * Starts every item unselected, visible, not playing, with position -1, no tag,
         * Rotation.None and orientation -1 so that the first getOrientation call reads EXIF.
         */
        public MediaItem(final long mediaId, final String title, final ContentType mediaType, final long dateAdded, final String mimeType, final String path, final long size, final int width, final int height, final long dateTaken) {
            this.mediaId = mediaId;
            this.title = title;
            this.mediaType = mediaType;
            this.dateAdded = dateAdded;
            this.mimeType = mimeType;
            this.path = path;
            this.size = size;
            this.width = width;
            this.height = height;
            this.dateTaken = dateTaken;
            this.selected = false;
            this.state = PlaybackState.None;
            this.position = -1;
            this.rotation = Rotation.None;
            this.orientation = -1;
            this.tag = null;
            visible = true;
        }

        public String toString() {
            return title;
        }
    }

    /**
     * One album entry per bucket id, carrying the path, id and dateAdded of whichever row first
     * represented that bucket in getVideoAlbums or getImageAlbums.
     */
    public static final class AlbumItem {
        public final String bucketId;
        public final String album;
        public final String displayName;
        public final String path;
        public final long dateAdded;
        public final long mediaId;
        public final ContentType mediaType;
        private int sortOrder;
        private boolean rootFolder;

        public AlbumItem(String bucketId, String album, String displayName, String path, long dateAdded, long mediaId, ContentType mediaType) {
            this.bucketId = bucketId;
            this.album = album;
            this.displayName = displayName;
            this.path = path;
            this.dateAdded = dateAdded;
            this.mediaId = mediaId;
            this.mediaType = mediaType;
            this.sortOrder = -1;
            rootFolder = false;
        }

        public void setRootFolder(final boolean value) {
            rootFolder = value;
        }

        /**
         * Serves as the display label: the platform path separator for a root folder, otherwise
         * the bucket display name, which may be null if the provider returned none.
         */
        public String toString() {
            if (rootFolder) {
                return File.separator;
            }
            else {
                return displayName;
            }
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
     * cursor; that case is mapped to 0 so a missing WIDTH or HEIGHT column yields 0 instead of
     * failing the whole row.
     */
    private static int getIntColumn(Cursor cursor, String columnName) {
        try {
            return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static long getLongColumn(Cursor cursor, String columnName) {
        try {
            return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Distinguishes an absent value from zero: both a NULL cell and a missing column give -1 (the
     * latter with a warning), which getMediaDate treats as "date taken unknown".
     */
    private static long getNullableLongColumn(Cursor cursor, String columnName) {
        long result = -1;

        try {
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            result = cursor.isNull(columnIndex) ? result : cursor.getLong(columnIndex);
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * A missing column gives the empty string, but a present column whose cell is NULL still
     * passes on whatever getString returns for it.
     */
    private static String getStringColumn(Cursor cursor, String columnName) {
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Adds the EXIF orientation to the requested rotation modulo 360 degrees. Example: rotation
     * Rotate_180 with ORIENTATION_ROTATE_270 gives 180 + 270 = 450, that is 90, so Rotate_90;
     * rotation None with ORIENTATION_ROTATE_90 gives Rotate_90.
     */
    private static Rotation adjustRotation(final Rotation rotation, final int orientation) {
        Rotation rotated = rotation;

        // Orientations other than the three rotations (normal, undefined, mirror or transpose
        // values) hit no case, so the requested rotation is returned unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                if (rotation == Rotation.Rotate_90) {
                    rotated = Rotation.Rotate_270;
                }
                else {
                    if (rotation == Rotation.Rotate_180) {
                        rotated = Rotation.None;
                    }
                    else {
                        if (rotation == Rotation.Rotate_270) {
                            rotated = Rotation.Rotate_90;
                        }
                        else {
                            rotated = Rotation.Rotate_180;
                        }
                    }
                }
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                if (rotation == Rotation.Rotate_90) {
                    rotated = Rotation.Rotate_180;
                }
                else {
                    if (rotation == Rotation.Rotate_180) {
                        rotated = Rotation.Rotate_270;
                    }
                    else {
                        if (rotation == Rotation.Rotate_270) {
                            rotated = Rotation.None;
                        }
                        else {
                            rotated = Rotation.Rotate_90;
                        }
                    }
                }
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                if (rotation == Rotation.Rotate_90) {
                    rotated = Rotation.None;
                }
                else {
                    if (rotation == Rotation.Rotate_180) {
                        rotated = Rotation.Rotate_90;
                    }
                    else {
                        if (rotation != Rotation.Rotate_270) {
                            rotated = Rotation.Rotate_270;
                        }
                        else {
                            rotated = Rotation.Rotate_180;
                        }
                    }
                }
                break;
        }

        return rotated;
    }

    /**
     * Lazily reads and caches the EXIF orientation; a read that throws IOException returns
     * ORIENTATION_NORMAL without caching it, so the next call tries the file again.
     */
    public static int getOrientation(MediaItem item) {
        int orientation;

        if (item.getOrientation() == -1) {
            orientation = ExifInterface.ORIENTATION_NORMAL;

            try {
                ExifInterface exifInterface = new ExifInterface(item.getPath());
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // A successful read is cached even when the tag is absent, since getAttributeInt
                // then returns the ORIENTATION_NORMAL default and that replaces the -1 marker.
                item.setOrientation(orientation);
            }
            catch (IOException e) {
            }
        }
        else {
            orientation = item.getOrientation();
        }

        return orientation;
    }

    /**
     * Converts the (possibly freshly read) EXIF orientation into clockwise degrees; every value
     * other than the three rotation tags, including mirrored ones, maps to 0.
     */
    public static int getRotationDegrees(MediaItem item) {
        int degrees;

        int orientationType = getOrientation(item);
        switch (orientationType) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;

            default:
                degrees = 0;
                break;
        }

        return degrees;
    }

    /**
     * Exposes the item's private media type getter to callers outside the class.
     */
    public static ContentType getMediaType(MediaItem item) {
        return item.getMediaType();
    }

    private static String getDataPath(Cursor cursor) {
        return getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
    }

    /**
     * Lists one AlbumItem per video bucket; without the permission that applies to the running SDK
     * level, or with a null context, it returns an immutable empty list that callers must not add
     * to.
     */
    public static List<AlbumItem> getVideoAlbums(Context context) {
        // From API 33 the video-specific media permission is checked; older releases check the
        // general storage permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context == null || !PermissionUtil.hasVideoPermission(context)) {
                return Collections.emptyList();
            }
        }
        else {
            if (context == null || !PermissionUtil.hasStoragePermission(context)) {
                return Collections.emptyList();
            }
        }

        List<AlbumItem> result = new ArrayList<AlbumItem>();
        Cursor cursor = null;
        // The cursor is read by position below, so indices 0 to 5 must stay in this order: bucket
        // id, display name, data path, album, date added, id.
        String[] columns = { MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.ALBUM,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns._ID };
        List<String> bucketIds = new ArrayList<String>();

        try {
            // No sort order is passed, so which row becomes the representative for a bucket, and
            // therefore its path, id and dateAdded, depends on the order the provider returns.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String bucketId = cursor.getString(0);
                        String displayName = cursor.getString(1);
                        String path = cursor.getString(2);
                        String album = cursor.getString(3);
                        long dateAdded = cursor.getLong(4);
                        long mediaId = cursor.getLong(5);

                        // Keeps only the first row per bucket id; the list lookup is linear, so
                        // the loop costs grow with rows times buckets.
                        if (!bucketIds.contains(bucketId)) {
                            AlbumItem albumItem = new AlbumItem(bucketId, album, displayName, path, dateAdded, mediaId, ContentType.Video);
                            result.add(albumItem);
                            bucketIds.add(bucketId);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            // Albums collected before the failure are still returned, since result is filled row
            // by row.
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every image and video row on the external volume, newest added first, skipping rows
     * readMediaItem rejects; unlike the album queries it performs no permission or null-context
     * check before querying.
     */
    public static List<MediaItem> getAllMediaFiles(Context context) {
        List<MediaItem> result = new ArrayList<MediaItem>();
        Cursor cursor = null;
        // The MEDIA_TYPE integer constants are concatenated directly into the SQL, so no selection
        // arguments are needed.
        String selectClause = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selectClause, null, orderBy);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // readMediaItem returns null for paths whose extension is not in
                        // mediaExtensions, and those rows are left out of the list.
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result.add(mediaItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * True if the bucket holds at least one video or, when it holds none, at least one image; any
     * query failure counts as no media from that table.
     */
    public static boolean hasBucketMedia(Context context, String bucketId) {
        boolean result = false;
        Cursor cursor = null;

        try {
            String[] columns = { MediaStore.Video.Media._ID };
            String selection = MediaStore.Video.Media.BUCKET_ID + "=?";
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, new String[] { bucketId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The image table is queried only when the video query found nothing; the cursor from the
        // first query was already closed in its finally block before the variable is reused.
        if (!result) {
            try {
                String[] columns = { MediaStore.Images.Media._ID };
                String selection = MediaStore.Video.Media.BUCKET_ID + "=?";
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, new String[] { bucketId }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }
            }
            catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Compares the last dot-suffix in lower case with audioExtensions; a null or dotless path
     * gives the empty string, which never matches, so the result is false.
     */
    public static boolean isAudioFile(String path) {
        String fileExtension = "";

        if (path != null) {
            fileExtension = getFileExtension(path);
        }

        // Return true if it's an audio file.
        return audioExtensions.contains(fileExtension.toLowerCase());
    }

    /**
     * Same test as isAudioFile but against the wider mediaExtensions list; readMediaItem and
     * getContentsUpdatedSince rely on it to filter rows.
     */
    private static boolean isMediaFile(String path) {
        String fileExtension = "";

        if (path != null) {
            fileExtension = getFileExtension(path);
        }

        // Return true if it's a media file.
        return mediaExtensions.contains(fileExtension.toLowerCase());
    }

    /**
     * Returns the text from the last dot to the end, dot included, or the empty string when there
     * is no dot. Example: "/sdcard/DCIM/a.b.JPG" gives ".JPG".
     */
    private static String getFileExtension(String value) {
        String extension = "";

        if (value != null && !value.isEmpty()) {
            int index = value.lastIndexOf(".");

            if (index >= 0) {
                extension = value.substring(index);
            }
        }

        return extension;
    }

    /**
     * Logs heap figures in bytes under the given tag, or under this class's tag when it is null.
     */
    public static void logMemoryUsage(String tag) {
        String logTag = tag;

        if (logTag == null) {
            logTag = TAG;
        }

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used memory counts only what the heap has currently reserved: total 64 000 000 with 16
        // 000 000 free logs used = 48 000 000, regardless of the larger max.
        long usedMemory = totalMemory - freeMemory;

        Log.d(logTag, "current memory. Heap max = " + maxMemory + " total = " + totalMemory + " used = " + usedMemory + " free = " +
                freeMemory);
    }

    /**
     * Glide's clearDiskCache must not run on the main thread, so it is handed to a one-off
     * single-thread executor and this method returns at once.
     */
    public static void clearGlideDiskCache(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
                // Shutting the executor down from inside its own task lets its thread end once the
                // clear finishes; a failure in clearDiskCache skips this call, leaving the idle
                // executor running.
                executor.shutdown();
            }
        });
    }

    /**
     * Writes the bitmap into Glide's photo cache folder as "<mediaId>.png" for PNG sources and
     * "<mediaId>.jpg" for every other MIME type, so a repeated call for the same id overwrites the
     * earlier file; IOException yields null.
     */
    private static File saveBitmapToFile(Context context, final long mediaId, final String mimeType, final Bitmap bitmap, final int quality) {
        File result;

        try {
            File cacheFolder = Glide.getPhotoCacheDir(context);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // Only an exact "image/png" match keeps PNG; HEIC and every other MIME type are
            // re-encoded as JPEG.
            if ("image/png".equals(mimeType)) {
                result = new File(cacheFolder, mediaId + ".png");
                format = Bitmap.CompressFormat.PNG;
            }
            else {
                result = new File(cacheFolder, mediaId + ".jpg");
            }

            FileOutputStream fileOutputStream = new FileOutputStream(result);
            // Bitmap.compress ignores the quality argument for PNG, so quality only affects the
            // JPEG case.
            bitmap.compress(format, quality, fileOutputStream);
            fileOutputStream.close();
        }
        catch (IOException e) {
            Log.e(TAG, "can not save file. error = " + e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Returns a new bitmap turned clockwise by the angle with filtering on; for 90 or 270 the
     * width and height of the result swap.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Produces a cached file only when the image needs resizing or rotation, returning null when
     * neither applies or when any step throws (including OutOfMemoryError); callers treat null as
     * "use the original". Glide decodes run synchronously via get(), so this blocks the calling
     * thread.
     */
    public static File correctImageOrientation(Context context, final long mediaId, final String mimeType, final String path, final int width,
                                               final int height, final Rotation rotation, final int orientation, final int destwidth,
                                               final int destheight, final int quality) {
        File file = null;
        logMemoryUsage(TAG);

        // Width and height are swapped for 90 and 270 orientations so the size checks and target
        // box use the upright shape. Example: a stored 4000x3000 image tagged
        // ORIENTATION_ROTATE_90 gives mWidth 3000 and mHeight 4000, which exceeds the 1366x768
        // limit.
        int mWidth = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? height : width;
        int mHeight = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? width : height;

        int destWidth = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? destheight : destwidth;
        int destHeight = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? destwidth : destheight;

        try {
            Bitmap bitmap = null;
            Bitmap rotateBitmap;

            // HEIF and HEIC are always decoded through Glide fitted into the caller's destwidth by
            // destheight box, then turned by the EXIF orientation alone, whatever the image size.
            if (("image/heif".equals(mimeType)) || ("image/heic".equals(mimeType))) {
                bitmap = (Bitmap)Glide.with(context)
                        .load(path)
                        .asBitmap()
                        .fitCenter()
                        .into(destwidth, destheight)
                        .get();
                // adjustRotation with Rotation.None simply converts the orientation to a rotation,
                // for example ORIENTATION_ROTATE_270 becomes 270 degrees.
                bitmap = rotateBitmap(bitmap, rotationToDegrees(adjustRotation(Rotation.None, orientation)));
                Log.d(TAG, "Bitmap future mWidth: " + bitmap.getWidth() + " mHeight: " + bitmap.getHeight());
            }
            else if (mWidth > 1366 || mHeight > 768) {
                // If image width or height is too large, resize.
                bitmap = (Bitmap) Glide.with(context)
                        .load(path)
                        .asBitmap()
                        .override(destWidth, destHeight)
                        .fitCenter()
                        .into(destWidth, destHeight)
                        .get();
            }

            // If the size is unknown, load it at the default 1366x768.
            if (bitmap == null && mWidth == 0 && mHeight == 0) {
                // A row with width and height both 0 (size unknown in MediaStore) is decoded with
                // a 1366x768 override; a row where only one dimension is 0 and the other is small
                // gets no decode here.
                bitmap = (Bitmap) Glide.with(context)
                        .load(path)
                        .asBitmap()
                        .override(1366, 768)
                        .fitCenter()
                        .into(destWidth, destHeight)
                        .get();
            }

            // Combine rotation from the orientation value and the requested rotation.
            Rotation adjustedRotation = null;
            // When no decoded bitmap exists yet, the EXIF orientation is folded into the requested
            // rotation; a bitmap already decoded above gets the requested rotation only. Example:
            // an 800x600 image tagged ORIENTATION_ROTATE_90 with rotation None leaves bitmap null,
            // so adjustedRotation becomes Rotate_90.
            if (bitmap == null) {
                // If an original image buffer has not been used then include adjustment.
                adjustedRotation = adjustRotation(rotation, orientation);
            }
            else {
                adjustedRotation = rotation;
            }

            // With no decoded bitmap, the full-size image is loaded through MediaStore by media id
            // only when a rotation is actually needed.
            if (adjustedRotation != Rotation.None) {
                if (bitmap == null) {
                    Uri fullPhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fullPhotoUri);
                }
                rotateBitmap = TransformationUtils.rotateImage(bitmap, rotationToDegrees(adjustedRotation));
            }
            else {
                rotateBitmap = null;
            }

            // Only create a new file if the image was resized or rotated
            Bitmap savebitmap;
            // A null rotateBitmap with a null bitmap means no resize and no rotation, so no file
            // is written and null is returned.
            if (rotateBitmap == null) {
                if (bitmap == null) {
                    // neither resized nor rotated
                    return null;
                }
                else {
                    // only resized
                    savebitmap = bitmap;
                }
            }
            else {
                savebitmap = rotateBitmap;
            }

            // Create file object for newly created file.
            file = saveBitmapToFile(context, mediaId, mimeType, savebitmap, quality);
            // If saveBitmapToFile returned null, file.getPath() throws here, the catch takes it
            // and the method returns that null file.
            Logger.debug(TAG, "file changed. result = " + file.getPath());
        }
        catch (Throwable e) {
            // just return null directly
        }

        return file;
    }

    /**
     * Always re-encodes the image through Glide into the destwidth by destheight box and saves it;
     * the rotation step applies only to HEIF and HEIC MIME types and uses defaultOrientation
     * rather than the file's EXIF tag. Any throwable leaves the result null.
     */
    public static File convertHeicToFile(Context context, final long mediaId, final String mimeType, final String path, final int width,
                                         final int height, final int destwidth, final int destheight, final int quality) {
        File file = null;
        logMemoryUsage(TAG);
        int destWidth = destwidth;
        int destHeight = destheight;

        try {
            Bitmap bitmap = (Bitmap)Glide.with(context)
                    .load(path)
                    .asBitmap()
                    .fitCenter()
                    .into(destWidth, destHeight)
                    .get();

            if (("image/heif".equals(mimeType)) || ("image/heic".equals(mimeType))) {
                // Reading the shared static field means this conversion rotates every HEIF or HEIC
                // image by the same amount, 0 degrees while it holds ORIENTATION_NORMAL.
                int orientation = defaultOrientation;
                Rotation adjRotation = adjustRotation(Rotation.None, orientation);
                bitmap = rotateBitmap(bitmap, rotationToDegrees(adjRotation));
            }

            // Create file object for newly created file.
            file = saveBitmapToFile(context, mediaId, mimeType, bitmap, quality);
            Logger.debug(TAG, "file changed. result = " + file.getPath());
        }
        catch (Throwable e) {
            // just return null directly
        }

        return file;
    }

    /**
     * Removes the two stored content-id preferences; any failure in Prefs is swallowed, so the
     * call never throws.
     */
    public static void clearLastContentIds(Context context) {
        try {
            Prefs.removePref(context, "last_internal_content_id");
            Prefs.removePref(context, "last_contents_viewer_content_id");
        }
        catch (Throwable e) {
        }
    }

    /**
     * Clears the source held on the application object; if the application is not an AppGlobals
     * the ClassCastException is swallowed and nothing changes.
     */
    public static void clearAppGlobals(FragmentActivity activity) {
        try {
            AppGlobals appGlobals = (AppGlobals)activity.getApplication();
            appGlobals.setSource(null);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Reads the EXIF capture date-time (text in the form "yyyy:MM:dd HH:mm:ss") and parses it with
     * the device's default locale and time zone; null when the tag is absent, the file cannot be
     * read or the text does not parse.
     */
    private static Date getExifDate(final String filePath) {
        Date result = null;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            String pattern = "yyyy:MM:dd HH:mm:ss";

            // The original date and time is only read on API 24 and later.
            String dateTimeOriginal;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            }
            else {
                dateTimeOriginal = null;
            }

            if (dateTimeOriginal != null) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                // SimpleDateFormat is not thread-safe, so a new one is built for each call instead
                // of sharing a static instance.
                result = format.parse(dateTimeOriginal);
            }
        }
        catch (IOException|ParseException e) {
            Log.w(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Returns the file-system creation time via java.nio, available only from API 26; on older
     * releases or after an IOException the time stays 0, so the Date is the Unix epoch rather than
     * null.
     */
    private static Date getFileCreationDate(final String filePath) {
        long creationTime = 0;

        try {
            File file = new File(filePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                creationTime = attributes.creationTime().toMillis();
            }
        }
        catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }

        return new Date(creationTime);
    }

    /**
     * Maps one cursor row in the static projection to a MediaItem, returning null when the DATA
     * path's extension is not a known media type. Missing columns fall back to 0 or the empty
     * string through the column helpers.
     */
    private static MediaItem readMediaItem(Cursor cursor) {
        MediaItem result;

        long mediaId = getLongColumn(cursor, MediaStore.Files.FileColumns._ID);
        String title = getStringColumn(cursor, MediaStore.Files.FileColumns.TITLE);
        int mediaType = getIntColumn(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);

        long dateAdded = getLongColumn(cursor, MediaStore.Files.FileColumns.DATE_ADDED);
        String mimeType = getStringColumn(cursor, MediaStore.Files.FileColumns.MIME_TYPE);
        String path = getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
        long size = getLongColumn(cursor, MediaStore.Files.FileColumns.SIZE);
        int width = getIntColumn(cursor, MediaStore.MediaColumns.WIDTH);
        int height = getIntColumn(cursor, MediaStore.MediaColumns.HEIGHT);
        // From Android Q a NULL or missing DATE_TAKEN becomes -1, which getMediaDate treats as
        // unknown; the older branch gives 0 for a missing column instead.
        long dateTaken = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ? getNullableLongColumn(cursor, MediaStore.MediaColumns.DATE_TAKEN) : getLongColumn(cursor, MediaStore.MediaColumns.DATE_TAKEN);
        ContentType contentType = ContentType.None;

        // MEDIA_TYPE values other than video, image or audio leave the item typed
        // ContentType.None.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            contentType = ContentType.Video;
        }
        else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            contentType = ContentType.Image;
        }
        else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            contentType = ContentType.Audio;
        }

        if (isMediaFile(path)) {
            result = new MediaItem(mediaId, title, contentType, dateAdded, mimeType, path, size, width, height, dateTaken);
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Returns Video or Image rows added at or after lastUpdated, newest first; a null lastUpdated
     * selects every row, and any other media type returns null instead of a list.
     */
    public static List<MediaItem> getContentsUpdatedSince(Context context, final ContentType mediaType, final Date lastUpdated) {
        List<MediaItem> result;

        if (context == null || !PermissionUtil.hasStoragePermission(context)) {
            return Collections.emptyList();
        }

        // The message names an older method; mediaType and the millisecond timestamp are logged,
        // with "null" printed when no date is given.
        Log.d(TAG, "getAddOrUpdateContents called. mediaType = " + mediaType + " lastUpdated = " + (lastUpdated == null ? null : lastUpdated.getTime()));

        Cursor cursor = null;
        Uri queryUri = null;
        String[] projection = null;
        String selection = null;
        String sortOrder = null;

        if (mediaType == ContentType.Video) {
            queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {  MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATA  };
            // DATE_ADDED is stored in seconds, so the millisecond time is divided by 1000.
            // Example: 5 000 999 ms becomes 5000, and with >= every row added within that second
            // is included.
            selection = (lastUpdated == null) ? null : MediaStore.Video.Media.DATE_ADDED + ">=" + (lastUpdated.getTime() / 1000);
            sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        } else if (mediaType == ContentType.Image) {
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] { MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA };
            selection = (lastUpdated == null) ? null : MediaStore.Images.ImageColumns.DATE_ADDED + ">=" + (lastUpdated.getTime() / 1000);
            sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        }

        // Only Video and Image set a query Uri; audio, None or null falls through to this null
        // return, unlike the empty list given for missing permission.
        if (queryUri == null) {
            Log.w(TAG,"Invalid mediaType. query uri is null");
            return null;
        }

        result = new ArrayList<MediaItem>();

        try {
            cursor = context.getContentResolver().query(queryUri, projection, selection, null, sortOrder);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long mediaId = cursor.getLong(0);
                        long dateAdded = cursor.getLong(1);
                        String path = cursor.getString(2);

                        if (isMediaFile(path)) {
                            // These items carry only id, type and dateAdded: title, MIME type and
                            // path are null, and size, width, height and dateTaken are 0, so
                            // getOrientation or getMediaDate on them has no real file to read.
                            MediaItem mediaItem = new MediaItem(mediaId, null, mediaType, dateAdded, null, null, 0, 0, 0, 0);
                            result.add(mediaItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Lists image, video and audio rows on the named volume in provider order; from API 33 it
     * needs both the video and the image permission, otherwise the storage permission.
     */
    public static List<MediaItem> getMediaFilesByVolume(Context context, String volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context == null || !PermissionUtil.hasVideoPermission(context) || !PermissionUtil.hasImagePermission(context)) {
                return Collections.emptyList();
            }
        }
        else {
            if (context == null || !PermissionUtil.hasStoragePermission(context)) {
                return Collections.emptyList();
            }
        }

        List<MediaItem> result = new ArrayList<MediaItem>();
        Cursor cursor = null;
        // projection[2] is the MEDIA_TYPE column, so this clause depends on the projection array
        // keeping its order.
        String selectClause = projection[2] + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                              projection[2] + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " OR " +
                              projection[2] + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(volume), projection, selectClause, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result.add(mediaItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Looks the id up on the external volume, then the internal one, then through the public
     * downloads provider; each stage runs only when the one before found nothing.
     */
    public static MediaItem getMediaItemById(Context context, final long id) {
        MediaItem result = queryMediaItem(context, id, MediaStore.VOLUME_EXTERNAL);

        if (result == null) {
            result = queryMediaItem(context, id, MediaStore.VOLUME_INTERNAL);
        }

        // Check if the item is available in the Downloads or not. If yes, return the downloaded item.
        return result == null ? getDownloadItemById(context, id) : result;
    }

    /**
     * Builds the id into the SQL text and returns the item from the matching row on the given
     * volume, or null when no row matches, the extension is rejected or the query fails.
     */
    private static MediaItem queryMediaItem(Context context, final long id, final String store) {
        MediaItem result = null;
        Cursor cursor = null;
        String selectClause = MediaStore.Files.FileColumns._ID + "=" + id;

        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(store), projection, selectClause, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Every readable row overwrites the result, so if several rows matched the
                    // last one would win.
                    do {
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result = mediaItem;
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Linear search returning the first item whose mediaId equals id, or null; the list must not
     * be null.
     */
    private static MediaItem findItemById(final long id, final List<MediaItem> mediaItems) {
        MediaItem result = null;

        for (MediaItem item : mediaItems) {
            if (item.mediaId == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Checks the already loaded list, then the downloaded list, and only queries the downloads
     * provider when neither contains the id.
     */
    public static MediaItem findOrFetchItem(Context context, final List<MediaItem> mediaItems, final List<MediaItem> downLoadedmediaItems, final long id) {
        MediaItem result = null;
        result = findItemById(id, mediaItems);
        if (result == null) {
            result = findItemById(id, downLoadedmediaItems);
        }

        // Check if the item is available in the Downloads or not. If yes, return the downloaded item.
        return result == null ? getDownloadItemById(context, id) : result;
    }

    /**
     * Matches a content Uri to a MediaStore file by the part of its path after the last colon. A
     * null Uri returns null at once; if several paths end with that text, the last readable row
     * wins.
     */
    public static MediaItem getMediaItemFromUriPath(Context context, Uri contentUri) {
        MediaItem result = null;
        Cursor cursor = null;

        if (contentUri == null) {
            return result;
        }

        // Example: a path "/document/primary:DCIM/a.jpg" splits into "/document/primary" and
        // "DCIM/a.jpg", giving the LIKE pattern "%DCIM/a.jpg", which matches any DATA path ending
        // that way.
        String[] path = contentUri.getPath().split(":");
        // String.split drops trailing empty strings, so a path made only of colons yields an empty
        // array; this guard avoids reading index -1.
        if (1 > path.length) {
            return result;
        }
        String mediaFile = "%" + path[path.length - 1];
        String selectClause = MediaStore.Files.FileColumns.DATA + " LIKE ?";

        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selectClause, new String[] { mediaFile }, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result = mediaItem;
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Matches the Uri's path against DATA with LIKE and no added wildcard, so it finds rows whose
     * stored path equals that text; getDownloadItemById relies on it after resolving a download id
     * to a file path.
     */
    public static MediaItem getMediaItemByPath(Context context, Uri contentUri) {
        MediaItem result = null;
        Cursor cursor = null;

        if (contentUri == null) {
            return result;
        }
        String selectClause = MediaStore.Files.FileColumns.DATA + " LIKE ?";

        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selectClause, new String[] { contentUri.getPath() }, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result = mediaItem;
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds the public downloads content Uri for the id, resolves it to its file path, then looks
     * that path up in MediaStore; if resolution fails the null Uri makes getMediaItemByPath return
     * null.
     */
    private static MediaItem getDownloadItemById(Context context, final long id) {
        Uri uri = Uri.parse("content://downloads/public_downloads");
        Uri dataUri = resolveDataUri(context, ContentUris.withAppendedId(uri, id));
        return getMediaItemByPath(context, dataUri);
    }

    /**
     * Queries the given content Uri for all columns and wraps the first row's DATA path in a Uri
     * so getPath returns the plain path again; no row, no cursor or any throwable yields null.
     */
    public static Uri resolveDataUri(Context context, Uri contentUri) {
        Uri result = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);

            // Find the path information.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String path = getDataPath(cursor);
                    result = Uri.parse(path);
                }
            }
        }
        catch (Throwable e) {
            // Any failure means no path could be resolved.
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the images and videos in one bucket, newest added first; audio in the bucket is
     * excluded by the clause.
     */
    public static List<MediaItem> getMediaFilesInBucket(Context context, final String bucketId) {
        List<MediaItem> result = new ArrayList<>();
        Cursor cursor = null;
        String selectClause =
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.MediaColumns.BUCKET_ID + "=?) OR " +
                        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.MediaColumns.BUCKET_ID + "=?)";
        String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        try {
            // The clause has two placeholders, one per media type, so the bucket id is bound twice
            // in that order.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selectClause, new String[] { bucketId, bucketId }, orderBy);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem mediaItem = readMediaItem(cursor);

                        if (mediaItem != null) {
                            result.add(mediaItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Prefers the stored date taken; when it is -1 it falls back to the EXIF capture date, then to
     * the file creation date, which is the epoch when that cannot be read, so a Date is always
     * returned. A stored value of 0 is used as is.
     */
    public static Date getMediaDate(MediaItem item) {
        Date date;

        // -1 means no date taken is known.
        if (item.getDateTaken() == -1) {
            date = getExifDate(item.getPath());

            if (date == null) {
                date = getFileCreationDate(item.getPath());
            }
        }
        else {
            date = new Date(item.getDateTaken());
        }

        return date;
    }

    /**
     * Maps Rotation to clockwise degrees; None, null or any other value gives 0.
     */
    private static int rotationToDegrees(Rotation rotation) {
        int result = 0;

        if (rotation == Rotation.Rotate_90) {
            result = 90;
        }
        else {
            if (rotation == Rotation.Rotate_180) {
                result = 180;
            }
            else {
                if (rotation == Rotation.Rotate_270) {
                    result = 270;
                }
            }
        }

        return result;
    }

    /**
     * Returns the DURATION of the external video with this id (MediaStore keeps it in
     * milliseconds), or 0 when no row matches or the query fails.
     */
    public static long getVideoDuration(Context context, final long id) {
        Cursor cursor = null;
        long duration = 0;
        String selectClause = MediaStore.Video.Media._ID + "=" + id;
        String[] projection = { MediaStore.Video.Media.DURATION };
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selectClause, null, sortOrder);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    duration = cursor.getLong(0);
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return duration;
    }

    /**
     * Sorts a copy, so the input list is left unchanged; this matters because the album lists may
     * be the immutable empty list from Collections.emptyList.
     */
    private static List<ContentUtil.AlbumItem> getSortedAlbums(List<AlbumItem> items, Comparator<AlbumItem> comparator) {
        List<ContentUtil.AlbumItem> sortedItems = new ArrayList<ContentUtil.AlbumItem>();

        for (AlbumItem item : items) {
            sortedItems.add(item);
        }

        Collections.sort(sortedItems, comparator);
        return sortedItems;
    }

    /**
     * Merged video and image albums ordered by their representative dateAdded, newest first.
     */
    public static List<AlbumItem> getAllAlbums(Context context) {
        return getSortedAlbums(getAllAlbumsItems(context), new Comparator<AlbumItem>() {
            public int compareByDateAdded(AlbumItem lhs, AlbumItem rhs) {
                // Arguments are swapped to sort descending. Example: lhs 100 and rhs 200 give
                // Long.compare(200, 100) = 1, so the album added at 100 sorts after the one added
                // at 200.
                return Long.compare(rhs.dateAdded, lhs.dateAdded);
            }

            @Override
            public int compare(AlbumItem o1, AlbumItem o2) {
                return compareByDateAdded(o1, o2);
            }
        });
    }

    /**
     * Video albums go in first; an image album is added only when no entry already has its bucket
     * id, so a bucket holding both types keeps the video row's path, id and dateAdded.
     */
    private static List<AlbumItem> getAllAlbumsItems(Context context) {
        ArrayList<AlbumItem> finalAlbumItems = new ArrayList<>();
        List<AlbumItem> videoAlbumItems = getVideoAlbums(context);
        List<AlbumItem> imageAlbumItems = getImageAlbums(context);
        finalAlbumItems.addAll(videoAlbumItems);
        for (AlbumItem imageItem : imageAlbumItems) {
            boolean isMatching = false;
            for (AlbumItem videoItem : finalAlbumItems) {
                // Bucket ids from the video query are compared with equals, which needs them to be
                // non-null.
                if (videoItem.bucketId.equals(imageItem.bucketId)) {
                    // List Contains list Item
                    isMatching = true;
                    break;
                }
            }
            if (!isMatching) {
                finalAlbumItems.add(imageItem);
            }
        }
        return finalAlbumItems;
    }

    /**
     * Image counterpart of getVideoAlbums: from API 33 it needs the image permission, otherwise
     * storage, and returns an immutable empty list without it or with a null context.
     */
    public static List<AlbumItem> getImageAlbums(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context == null || !PermissionUtil.hasImagePermission(context)) {
                return Collections.emptyList();
            }
        }
        else {
            if (context == null || !PermissionUtil.hasStoragePermission(context)) {
                return Collections.emptyList();
            }
        }

        List<AlbumItem> result = new ArrayList<AlbumItem>();
        Cursor cursor = null;
        // Read by position below: bucket id, display name, data path, date added, id; the image
        // table has no album column here.
        String[] columns = { MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID };
        List<String> bucketIds = new ArrayList<String>();

        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String bucketId = cursor.getString(0);
                        String displayName = cursor.getString(1);
                        String path = cursor.getString(2);
                        long dateAdded = cursor.getLong(3);
                        long mediaId = cursor.getLong(4);

                        if (!bucketIds.contains(bucketId)) {
                            // Image albums carry a null album name, unlike video albums, which
                            // take it from the ALBUM column.
                            AlbumItem albumItem = new AlbumItem(bucketId, null, displayName, path, dateAdded, mediaId, ContentType.Image);
                            result.add(albumItem);
                            bucketIds.add(bucketId);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
