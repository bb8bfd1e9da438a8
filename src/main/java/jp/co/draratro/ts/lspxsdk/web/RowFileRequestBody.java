/*
 * Request body that streams a file from disk, reports progress to a TransferProgressListener and
 * lets the listener stop the upload between chunks.
 */
package jp.co.draratro.ts.lspxsdk.web;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RowFileRequestBody extends RequestBody {
    private final TransferProgressListener listener;
    private final File file;
    private final String mediaType;

    public RowFileRequestBody(File file, String mediaType, TransferProgressListener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override public long contentLength() {
        return file.length();
    }

    /**
     * MediaType.parse returns null for text it cannot parse.
     */
    @Override public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override public void writeTo(BufferedSink sink) {
        int bufferSize = 2048;

        long fileLength = contentLength();

        if (listener != null) {
            listener.started();
        }

        Source source = null;
        Exception error = null;
        try {
            source = Okio.source(file);
            long totalRead = 0;
            // Each read moves at most 2048 bytes into the sink's buffer, and the flush pushes them
            // on, so progress follows the bytes handed over. A 5000-byte file ends with
            // transferred(5000, 5000).
            for (long read; (read = source.read(sink.buffer(), bufferSize)) != -1; ) {
                totalRead += read;
                sink.flush();

                if (listener != null) {
                    listener.transferred(totalRead, fileLength);

                    if (listener.needCancel) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are kept, not thrown, so that they reach the listener through failed.
            error = ex;
        } finally {
            Util.closeQuietly(source);
        }

        // Exactly one of completed or failed is sent, and a cancel request takes priority over an
        // error.
        if (listener != null) {
            if (listener.needCancel) {
                listener.failed(new IOException("User requested cancel"));
            } else {
                if (error == null) {
                    listener.completed();
                } else {
                    listener.failed(error);
                }
            }
        }
    }
}
