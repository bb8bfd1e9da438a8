/*
 * Copies the video behind a media content uri into the app's cache directory, and asks whether
 * that video has its moov atom after its mdat atom. Both public methods first turn the uri into a
 * file path through MediaStore in resolvePath, then open an Mp4FastStartInputStream on that path.
 * copyToCache passes the opened stream to writeStreamTo, which copies it into a cache file named
 * after the source file and from then on is responsible for closing the stream. I/O failures are
 * logged and returned as null or false rather than thrown.
 */
package jp.co.draratro.ts.lspxp1.service.http;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoFileHandler {

    private static final String TAG = "VideoUtils";
    /**
     * The cache file name is this prefix plus the source file name, e.g. "/sdcard/DCIM/a.mp4"
     * becomes "tmp-a.mp4" in the cache directory.
     */
    private static final String FILE_PREFIX = "tmp-";

    /**
     * May be null; resolvePath and cacheFileFor both check it and return null instead of a path or
     * file.
     */
    private Context context;

    public VideoFileHandler(Context context) {
        this.context = context;
    }

    /**
     * Only the file name is kept, so two sources with the same name in different folders map to
     * the same cache file.
     */
    private File cacheFileFor(final String filePath) {
        if (null != context) {
            return new File(context.getCacheDir(), FILE_PREFIX + fileNameOf(filePath));
        } else {
            return null;
        }
    }

    /**
     * Takes the text after the last slash, e.g. "/x/y/clip.mp4" gives "clip.mp4"; returns null
     * when the path has no slash.
     */
    private String fileNameOf(String path) {
        final int fileNameStartIndex = path.lastIndexOf("/");
        if (fileNameStartIndex != -1) {
            return path.substring(fileNameStartIndex + 1);
        } else {
            return null;
        }
    }

    private void onSaved(final File outputFile) {
    }

    private void onFailure() {
    }

    private void reset() {
    }

    // Copies the video behind the given uri into a temporary file in the cache directory.
    public File copyToCache(final Uri uri) {
        reset();
        try {
            // A null context also ends here, because resolvePath returns null, so cacheFileFor
            // below always has a context.
            final String inputFilePath = resolvePath(uri);
            if (null == inputFilePath) {
                Logger.error(TAG, "[save] ERROR : path not resolved");
                onFailure();
                return null;
            }
            final File outputFile = cacheFileFor(inputFilePath);
            final Mp4FastStartInputStream inputStream = new Mp4FastStartInputStream(inputFilePath);
            // If open fails, the stream is closed here because writeStreamTo, which would
            // otherwise close it, is never reached; the rethrown exception is caught by the outer
            // catch, which returns null.
            try {
                inputStream.open();
            } catch (IOException e) {
                inputStream.close();
                throw e;
            }
            Logger.debug(TAG, "[save] START : input file path=" + inputFilePath);
            // Returns whatever writeStreamTo gives: the cache file, or null on a write failure.
            return writeStreamTo(inputStream, outputFile);

        } catch (IOException e) {
            Logger.error(TAG, "[save] ERROR : at tmp file");
            onFailure();
        }

        return null;
    }

    private File writeStreamTo(final Mp4FastStartInputStream inputStream, final File outputFile) {
        OutputStream outputStream = null;
        try {

            // An existing cache file is returned as it is, without copying again; the finally
            // block still closes the input stream.
            if (outputFile.exists()) {
                Logger.debug(TAG, "[save] CANCEL : output file is already exists.");
                return outputFile;
            }

            // A false result is sent to the FileNotFoundException handler, which returns null
            // without deleting anything.
            if (!outputFile.createNewFile()) {
                throw new FileNotFoundException("createNew File failed");
            }

            outputStream = new FileOutputStream(outputFile);

            // Each pass writes exactly readLen bytes, so the last, shorter read is not padded; a
            // 40 KiB source takes reads of 16, 16 and 8 KiB, then -1 ends the loop.
            byte[] buf = new byte[16 * 1024];
            while (true) {
                final int readLen = inputStream.read(buf);
                if (-1 == readLen) {
                    break;
                }
                outputStream.write(buf, 0, readLen);
            }
            // Both streams are closed before onSaved, so the file is complete when the hook runs.
            // The finally block closes both streams again only to cover early exits.
            inputStream.close();
            outputStream.close();
            Logger.debug(TAG, "[save] FINISH : output file path=" + outputFile.getPath());
            onSaved(outputFile);

        } catch (FileNotFoundException e) {
            Logger.error(TAG, "[save] ERROR : file not found");
            onFailure();
            return null;
        } catch (IOException e) {
            Logger.error(TAG, "[save] ERROR : error at file I/O");
            if (null != outputStream) {
                // The partial file is deleted only when the output stream was opened, so a file
                // that was never written to is left as it is.
                outputFile.delete();
            }
            onFailure();
            return null;
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after the full copy succeeds and both streams are closed.
        return outputFile;
    }

    /**
     * The result is true only when the stream reports moov after mdat; a path that can't be
     * resolved and any I/O error also give false, so false doesn't tell these cases apart.
     */
    public boolean isAtomReversed(final Uri uri) {
        Mp4FastStartInputStream inputStream = null;
        try {
            final String inputFilePath = resolvePath(uri);
            if (null == inputFilePath) {
                Logger.error(TAG, "[atom check] ERROR : path not resolved.");
                return false;
            }
            inputStream = new Mp4FastStartInputStream(inputFilePath);
            inputStream.open();
            final boolean atomIsReverse = inputStream.hasMoovAfterMdat();
            if (atomIsReverse) {
                Logger.debug(TAG, "[atom check] atom is reversed!");
                return true;
            } else {
                Logger.debug(TAG, "[atom check] atom is *NOT* reversed.");
                return false;
            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "[atom check] ERROR : file not found.");
            return false;
        } catch (IOException e) {
            Logger.error(TAG, "[atom check] ERROR : at File I/O.");
            return false;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Looks up the file system path of a media content uri.
    private String resolvePath(final Uri uri) {
        if (null != context) {
            // Asks only for the DATA column, with no selection or sort order, and uses column 0 of
            // the first row.
            final Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Video.Media.DATA},
                    null,
                    null,
                    null);
            // An empty result means the uri has no path, so null is returned after closing the
            // cursor.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            final String resolvedPath = cursor.getString(0);
            cursor.close();
            return resolvedPath;
        } else {
            return null;
        }
    }
}
