/*
 * Describes an HTTP-style call carried over BLE: the base class holds the URL and an HttpType, and
 * each HttpType names the WebApiCommand write-request opcode that starts that kind of request. The
 * request subclasses add either nothing or a POST body. ResponseHttpApi gathers a body that
 * arrives in chunks, plus the HTTP status that its owner sets. The decoder and pending buffer are
 * per-instance state, so each response object carries its own partial-character carry-over.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.web;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class HttpApi  {
    /**
     * Each constant is bound to the opcode that begins a request of that kind; the gzip variants
     * use their own opcodes rather than a flag.
     */
    public enum HttpType{
        POST(WebApiCommand.HTTPPOSTWriteRequest),
        GET(WebApiCommand.HTTPGETWriteRequest),
        POST_GZIP(WebApiCommand.HTTPPOSTWriteRequestGzip),
        GET_GZIP(WebApiCommand.HTTPGETWriteRequestGzip),
        DELETE(WebApiCommand.HTTPDELWriteRequest);

        private int operation;
        HttpType(int operation)
        {
            this.operation = operation;
        }
        /**
         * Returns the WebApiCommand opcode given at construction, for example 80 for GET.
         */
        public int getOeration() {
            return operation;
        }
    };

    public static class RequestHttpApiPost extends HttpApi{
        protected String body;

        public RequestHttpApiPost(HttpType type, String url,String body) {
            super(type, url);
            this.body = body;
        }
        public String getBody() {
            return body;
        }
    }

    public static class RequestHttpApiGet extends HttpApi {
        public RequestHttpApiGet(HttpType type, String url) {
            super(type, url);
        }
    }

    public static class RequestHttpApiDelete extends HttpApi {
        public RequestHttpApiDelete(HttpType type, String url) {
            super(type, url);
        }
    }

    public static class ResponseHttpApi extends HttpApi {
        public ResponseHttpApi(HttpType type, String url) {
            super(type, url);
        }
        /**
         * Decodes each chunk with the platform default charset and appends it; bytes of a character
         * that is split across chunks are held until the next chunk completes it. Because body starts
         * as "", the first chunk is not prefixed with "null".
         */
        public void addBody(byte[] data) {
            // The input is the held-back bytes followed by the new chunk, so a character split
            // across two calls is decoded whole.
            ByteBuffer in = ByteBuffer.allocate(pending.remaining() + data.length);
            in.put(pending).put(data);
            in.flip();
            // Worst-case output size: with UTF-8, where maxCharsPerByte is 1.0, 5 input bytes get
            // room for 6 chars, so the output buffer cannot fill before the input runs out.
            CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
            // Passing endOfInput as false makes the decoder stop before an incomplete trailing
            // sequence instead of replacing it, which leaves those bytes unread in the buffer.
            decoder.decode(in, out, false);
            out.flip();
            this.body += out.toString();
            // The buffer's position now sits after the consumed bytes, so its remaining() count is
            // exactly the carry-over for the next call.
            pending = in;
        }

        private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private ByteBuffer pending = ByteBuffer.allocate(0);

        protected String body = "";
        protected int httpStatus;

        public String getBody() {
            return body;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
        }
        public void setBody(String body)
        {
            this.body = body;
        }

        /**
         * Replaces the whole body using the default charset but leaves pending untouched, so bytes
         * held back by an earlier addBody are still prepended by the next addBody.
         */
        public void setBody(byte[] body)
        {
            this.body = new String(body);
        }
    }

    protected String url;
    protected HttpType type;

    public HttpApi(HttpType type, String url) {
        this.type = type;
        this.url = url;
    }

    public HttpType getType() {
        return type;
    }

    public void setType(HttpType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
