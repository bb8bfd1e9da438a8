/*
 * Holds one reply (status, content type, body stream and its length) and writes it to the socket.
 * Every constructor funnels into the private long one. A String body becomes UTF-8 bytes with
 * their exact length, and a stream given alone has length -1 for unknown. Extra headers are added
 * before send, which writes the status line and headers, copies at most the body length from the
 * stream and then closes it. BaseHttpServer asks isKeepAlive after send to decide whether to read
 * another request.
 */
package jp.co.draratro.ts.lspxp1.service.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A reply of {@link BaseHttpServer}. A body given with its length is sent with that
 * Content-Length; a body of unknown length is sent until its end and the connection is closed.
 */
public class HttpResponse {

    public enum HttpStatus {
        OK(200, "OK"),
        PARTIAL_CONTENT(206, "Partial Content"),
        NOT_FOUND(404, "Not Found"),
        RANGE_NOT_SATISFIABLE(416, "Range Not Satisfiable");

        private final int code;
        private final String reason;

        HttpStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }
    }

    private final HttpStatus status;
    private final String mimeType;
    private final InputStream data;
    private final long length;
    /** Header names in lower case mapped to the name and value to send. */
    private final Map<String, String[]> headers = new LinkedHashMap<>();
    private boolean keepAlive = true;

    public HttpResponse(HttpStatus status, String mimeType, String body) {
        // Bytes are counted, not chars, so "é" gives a Content-Length of 2.
        this(status, mimeType, body.getBytes(StandardCharsets.UTF_8));
    }

    private HttpResponse(HttpStatus status, String mimeType, byte[] body) {
        this(status, mimeType, new ByteArrayInputStream(body), body.length);
    }

    public HttpResponse(HttpStatus status, String mimeType, InputStream data) {
        this(status, mimeType, data, -1L);
    }

    public HttpResponse(HttpStatus status, String mimeType, InputStream data, int length) {
        this(status, mimeType, data, (long) length);
    }

    private HttpResponse(HttpStatus status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.length = length;
    }

    public HttpStatus getStatus() {
        return status;
    }

    /** A header added twice under the same name (in any case) keeps the last value. */
    public void addHeader(String name, String value) {
        headers.put(name.toLowerCase(Locale.US), new String[]{name, value});
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** Whether the connection may take another request after this reply. */
    boolean isKeepAlive() {
        // Without a known length the client can only find the end of the body by the connection
        // closing. Such a reply therefore ends the connection even when keep-alive is set.
        return keepAlive && (length >= 0 || headers.containsKey("content-length"));
    }

    void send(OutputStream out, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status.code).append(' ').append(status.reason).append("\r\n");
        if (mimeType != null) {
            head.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        // A Content-Length header added by the caller wins over the stream length. It is written
        // by the header loop below, so it does not appear twice. For example, a 1000-byte stream
        // with an added Content-Length of 100 sends 100 bytes.
        long bodyLength = length;
        String[] given = headers.get("content-length");
        if (given != null) {
            bodyLength = Long.parseLong(given[1].trim());
        } else if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        // Tells the client the connection ends after this reply, unless the caller set its own
        // Connection header.
        if (!isKeepAlive() && !headers.containsKey("connection")) {
            head.append("Connection: close\r\n");
        }
        for (String[] header : headers.values()) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        head.append("\r\n");
        try {
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (withBody && data != null) {
                byte[] buffer = new byte[16 * 1024];
                // An unknown length copies until the stream ends.
                long remaining = bodyLength < 0 ? Long.MAX_VALUE : bodyLength;
                while (remaining > 0) {
                    // Each read asks for no more than the bytes still owed, so the last chunk
                    // stops exactly at the length.
                    int read = data.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            }
            out.flush();
        } finally {
            // The stream is closed even for HEAD and when writing fails.
            if (data != null) {
                data.close();
            }
        }
    }
}
