/*
 * Runs an embedded HTTP server inside an Android service that streams MediaStore videos, audio and
 * images to clients on port 8080. A request path of the form /content/<type>/<id> is split on "/",
 * the type segment selects the media collection, and the last numeric segment selects the row id.
 * The content is opened through the content resolver, its MIME type and size come from
 * queryMediaInfo, and serveFile answers with either the whole stream or a byte range. Paths with
 * any other shape are passed to the base server's serve. The server starts in onCreate and stops
 * in onDestroy, and the static inPause flag turns range requests into full responses while it is
 * set.
 */
package jp.co.draratro.ts.lspxp1.service.http;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import app.util.AppHelper;
import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import app.log.Logger;

public class HttpServerService extends Service {
    private static final String TAG = "HttpServerService";

    /**
     * Stays null if the MediaHttpServer constructor throws in onCreate, which is why onDestroy
     * checks it before stopping.
     */
    private MediaHttpServer server = null;

    /**
     * Volatile so that a write made through setInPause is seen by whichever thread later reads it
     * in serveRange.
     */
    private static volatile boolean inPause = false;

    private class MediaHttpServer extends BaseHttpServer {
        public MediaHttpServer() {
            // Port 8080 matches the request form described in serve.
            super(null, 8080);
        }

        /**
         * Scans the segments from last to first and returns the first one that parses as a
         * non-negative int, or -1 if none does. For example, "/content/video/42" splits into "",
         * "content", "video", "42" and yields 42. "/content/video/abc" fails on every segment,
         * including the empty first one, and yields -1. A negative number such as "-5" parses but
         * does not stop the scan.
         */
        private int parseMediaId(final String[] uriSplits) {
            int id = -1;

            for (int index = uriSplits.length - 1; index >= 0; index--) {
                if (uriSplits[index].equals("/")) {
                    continue;
                }
                String idStr = uriSplits[index];
                try {
                    id = Integer.parseInt(idStr);
                } catch (Exception e){
                    Log.e(TAG, "parse Id Error. msg = " + e.getMessage());
                }
                if (id >= 0) {
                    break;
                }
            }
            return id;
        }

        /**
         * Segment 2 is the type because the leading "/" produces an empty segment 0 and "content"
         * sits at index 1. The match ignores case, and anything unrecognised becomes Text.
         */
        private ContentType parseMediaType(final String[] uriSplits) {
            if (uriSplits.length < 3) {
                return ContentType.Text;
            }

            String typeStr = uriSplits[2].toLowerCase();
            switch (typeStr) {
                case "video":
                    return ContentType.Video;
                case "audio":
                    return ContentType.Audio;
                case "image":
                    return ContentType.Image;
                default:
                    return ContentType.Text;
            }
        }

        /**
         * Returns the same HTML 404 body whatever type is passed.
         */
        private HttpResponse notFoundResponse(ContentType type) {
            String htmlMesage = "<html><head><head><body><h1>No File</h1></body></html>";
            return new HttpResponse(HttpResponse.HttpStatus.NOT_FOUND, "text/html", htmlMesage);
        }

        /**
         * Accept-Ranges tells the client that it may send further Range requests for this
         * resource.
         */
        private HttpResponse createRangeResponse(HttpResponse.HttpStatus code, String mimeType, InputStream data, int size) {
            HttpResponse res = new HttpResponse(code, mimeType, data, size);
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }

        /**
         * Turns a Range header into a 206 response over the same stream. "bytes=100-199" gives
         * start 100 and end 199. "bytes=100-" leaves end at -1, meaning up to the end.
         * "bytes=-500" with fileSize 2000 gives start 1500. If the stream cannot be sized or
         * skipped, the result is a 404.
         */
        private HttpResponse serveRange(HttpResponse.HttpStatus code, String mimeType, InputStream data, ContentType type, Map headers, long fileSize) {
            HttpResponse res;
            try {
                String rangHeader = (String)headers.get("range");
                long startFrom = 0;
                long endAt = -1;
                if (rangHeader != null) {
                    // A header without the bytes= prefix leaves startFrom at 0 and endAt at -1, so
                    // it is answered as the whole file in a 206.
                    if (rangHeader.startsWith("bytes=")) {
                        rangHeader = rangHeader.substring("bytes=".length());
                        int minus = rangHeader.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(rangHeader.substring(0, minus));
                                try {
                                    endAt = Long.parseLong(rangHeader.substring(minus+1));
                                } catch (NumberFormatException e) {
                                    // open-ended range, endAt stays -1
                                }
                            } else if (minus == 0 && fileSize > 0) {
                                // suffix range, the last N bytes
                                startFrom = Math.max(0, fileSize - Long.parseLong(rangHeader.substring(1)));
                            }
                        } catch (NumberFormatException e) {
                            // An unparsable start, or an unparsable suffix length, falls back to
                            // the start of the file. endAt is still -1 at that point, because the
                            // end is parsed only after the start succeeds.
                            startFrom = 0;
                        }
                    }
                }
                Log.d(TAG, "range = " + rangHeader + " startFrom = " + startFrom + " endAt = " + endAt + " totalSize = " + fileSize +
                        " InPause = " + inPause);

                // No header, a pause, or an unknown size (0 when the store row was missing) sends
                // the whole stream with the caller's status instead of a partial response.
                if(rangHeader == null || startFrom < 0 || inPause || fileSize <= 0) {
                    res = new HttpResponse(code, mimeType, data);
                } else {
                    // available() is read before skipping and later capped to the requested
                    // length. For example, with fileSize 2000 and range 100-199, newLen is 100,
                    // 100 bytes are skipped, the length is at most 100, and Content-Range is
                    // "bytes 100-199/2000".
                    int dataLen = data.available();
                    if(startFrom >= fileSize) {
                        // The stream is closed here because this response does not carry it.
                        data.close();
                        res = new HttpResponse(HttpResponse.HttpStatus.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        res.addHeader("Content-Range", "bytes 0-0/" + fileSize);
                    } else {
                        if(endAt < 0) {
                            endAt = fileSize-1;
                        }
                        long newLen = endAt - startFrom + 1;
                        // skip may move fewer bytes than asked. That is only logged, and the
                        // headers still report the requested range.
                        if(startFrom != data.skip(startFrom)) {
                            Logger.debug(TAG, "skip failed : ");
                        }
                        if(dataLen > newLen) dataLen = (int)newLen;
                        res = createRangeResponse(HttpResponse.HttpStatus.PARTIAL_CONTENT, mimeType, data, dataLen);
                        res.addHeader("Content-Length", "" + newLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileSize);
                    }
                }
            } catch(IOException ioe) {
                res = notFoundResponse(type);
            }
            return res;
        }

        private HttpResponse serveFile(HttpResponse.HttpStatus code, String mimeType, InputStream data, ContentType type, Map headers, long fileSize) {
            HttpResponse res;
            Log.d(TAG, "header = " + headers);
            if ((String)headers.get("range") == null) {
                res = new HttpResponse(code, mimeType, data);
            } else {
                res = serveRange(code, mimeType, data, type, headers, fileSize);
            }
            // Every file response, ranged or not, closes the connection after it is sent.
            res.addHeader("connection", "close");
            res.setKeepAlive(false);

            return res;
        }

        @Override
        public HttpResponse serve(HttpSession session) {
            ContentType type = ContentType.None;
            String contentUri = session.getUri().trim();
            Log.i(TAG, "serve() contentUri = " + contentUri);

            String[] uriSplits = contentUri.split("/");
            // At least four segments are needed, so "/content/video/42" qualifies but
            // "/content/video" goes to the base server. The "content" check ignores case.
            if (uriSplits.length < 4 || !uriSplits[1].toLowerCase().equals("content")) {
                return super.serve(session);
            }
            // http://localhost:8080/content/<type>/<id>,
            // type = video, audio, image.
            ContentType mediaType = parseMediaType(uriSplits);
            int mediaId = parseMediaId(uriSplits);
            Map headers = session.getHeaders();

            Uri uri = null;
            FileInputStream inStream = null;
            String mimeType = null;
            // mediaSize stays 0 when no store row is found, and serveRange then falls back to a
            // full response.
            long mediaSize = 0;

            if (mediaType == ContentType.Video) {
                VideoFileHandler videoFileHandler = new VideoFileHandler(getApplicationContext());
                try {
                    if (mediaId >= 0) {
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                    }
                    // uri is null only when no non-negative id was found, and such requests go to
                    // the base server.
                    if (uri == null) {
                        return super.serve(session);
                    }
                    // When the handler reports this condition and the version check is false, the
                    // video is copied to the cache and streamed from the copy. The size then comes
                    // from the copy's file length rather than from the store row.
                    if (videoFileHandler.isAtomReversed(uri) && !AppHelper.isAtLeastVersion1710(getApplicationContext())) {
                        // such videos are served from a copy in the cache
                        File file = videoFileHandler.copyToCache(uri);
                        if (file == null) return notFoundResponse(ContentType.Video);
                        inStream = new FileInputStream(file.getPath());
                        MediaFileInfo info = queryMediaInfo(mediaType, mediaId);
                        if (info != null) {
                            mimeType = info.mimeType;
                            // The copy's length is used only when the store row exists. Otherwise
                            // mediaSize stays 0.
                            mediaSize = file.length();
                        }
                    } else {
                        inStream = (FileInputStream) getAppResolver().openInputStream(uri);
                        MediaFileInfo info = queryMediaInfo(mediaType, mediaId);
                        if (info != null) {
                            mimeType = info.mimeType;
                            mediaSize = info.size;
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing file leaves inStream null, which produces the 404 below.
                    e.printStackTrace();
                }

                if (inStream == null) return notFoundResponse(ContentType.Video);
                // The fallback MIME type is used when the store row is missing or has no MIME
                // value.
                if (mimeType == null) {
                    mimeType = "video/mpeg";
                }

                return serveFile(HttpResponse.HttpStatus.OK, mimeType, inStream, mediaType, headers, mediaSize);
            } else if (mediaType == ContentType.Audio) {
                try {
                    if (mediaId >= 0) {
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
                    }
                    if (uri == null) {
                        return super.serve(session);
                    }
                    inStream = (FileInputStream) getAppResolver().openInputStream(uri);
                    MediaFileInfo info = queryMediaInfo(mediaType, mediaId);
                    if (info != null) {
                        mimeType = info.mimeType;
                        mediaSize = info.size;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (inStream == null) return notFoundResponse(ContentType.Audio);
                if (mimeType == null) {
                    mimeType = "audio/mpeg";
                }
                return serveFile(HttpResponse.HttpStatus.OK, mimeType, inStream, mediaType, headers, mediaSize);
            } else if (mediaType == ContentType.Image) {
                try {
                    if (mediaId >= 0) {
                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                    }
                    if (uri == null) {
                        return super.serve(session);
                    }
                    inStream = (FileInputStream) getAppResolver().openInputStream(uri);
                    MediaFileInfo info = queryMediaInfo(mediaType, mediaId);
                    if (info != null) {
                        mimeType = info.mimeType;
                        mediaSize = info.size;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (inStream == null) return notFoundResponse(ContentType.Image);
                if (mimeType == null) {
                    mimeType = "image/jpeg";
                }

                return serveFile(HttpResponse.HttpStatus.OK, mimeType, inStream, mediaType, headers, mediaSize);
            }
            // Text-typed paths, whose type segment is not video, audio or image, end here with a
            // 404.
            return notFoundResponse(ContentType.None);
        }
    }

    public ContentResolver getAppResolver() {
        return getApplicationContext().getContentResolver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it runs only as a started
        // service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating and starting httpService");
        super.onCreate();
        // Failures to create or start the server are only logged, and the service keeps running
        // without it.
        try {
            server = new MediaHttpServer();
            server.start();
        } catch (Exception e) {
            Log.e(TAG, "HTTPSERVICE can not start.");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying httpService");
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(TAG, "Process Removed");
        // stopSelf leads to onDestroy, which stops the server, once the app's task is removed.
        stopSelf();
    }

    /**
     * While inPause is true, range requests are answered as full responses, as checked in
     * serveRange.
     */
    public static void setInPause(boolean inPause) {
        HttpServerService.inPause = inPause;
    }

    private static class MediaFileInfo {
        public String mimeType;
        public long size;
    }

    /**
     * Looks up the MIME type and size of one row by _id in the collection that matches the type.
     * Column 0 is the MIME type and column 1 the size, following the projection order. It returns
     * null for other types, for no matching row, or when the query throws, and the cursor is
     * always closed in the finally block.
     */
    private MediaFileInfo queryMediaInfo(ContentType type, int id) {
        Uri uri = null;
        String[] projection = null;

        MediaFileInfo info = null;
        if (type == ContentType.Video) {
            projection = new String[] { MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE };
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == ContentType.Audio) {
            projection = new String[] { MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE };
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (type == ContentType.Image) {
            projection = new String[] { MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE };
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (uri == null) {
            return null;
        }

        Cursor cursor = null;
        String[] args = new String[] { String.valueOf(id) };
        try {
            cursor = getContentResolver().query(uri, projection, "_id=?", args, null);
            if (null != cursor && cursor.moveToFirst()) {
                info = new MediaFileInfo();
                info.mimeType = cursor.getString(0);
                info.size = cursor.getLong(1);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}
