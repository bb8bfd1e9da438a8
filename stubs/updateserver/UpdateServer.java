/*
 * Serves one firmware file, its update description and two small XML documents from a loopback
 * port picked in the constructor; the description carries this server's own URLs and the SHA-256
 * digest of the file, so a client can follow and check it. File requests record their Range
 * header, and only the open-ended form bytes=N- is honoured, with 206 for the tail, 416 when N is
 * past the end and 400 for any other form.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the firmware update (distribution) server on loopback.
 * <p>
 * GET /update.xml: the update information app.firmware.SystemUpdateChecker reads (version, file URL,
 * digest algorithm and the digest of the file served here, EULA and notice URLs).
 * GET /eula.xml, /notice.xml: the documents ({@code <eula><body>..</body></eula>}).
 * GET /updater.zip: the firmware file; honours "Range: bytes=N-" with 206 and Content-Range.
 * The app reads the information URL from the setting "update_server_url" ({@link #getInfoUrl()}).
 */
public class UpdateServer implements Closeable {
    public static final String DIGEST_ALGORITHM = "SHA-256";

    private final HttpServer server;
    private final String version;
    private final byte[] firmware;
    private final String eulaText;
    private final List<String> rangeHeaders = new ArrayList<>();

    public UpdateServer(String version, byte[] firmware, String eulaText) throws IOException {
        this.version = version;
        this.firmware = firmware;
        this.eulaText = eulaText;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, updateInfo().getBytes(StandardCharsets.UTF_8), null);
            }
        });
        server.createContext("/eula.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, document("eula", UpdateServer.this.eulaText), null);
            }
        });
        server.createContext("/notice.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, document("notice", "Firmware " + UpdateServer.this.version), null);
            }
        });
        server.createContext("/updater.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getInfoUrl() {
        return getBaseUrl() + "/update.xml";
    }

    /** Hex digest (lower case) of the file this server serves. */
    public String getDigest() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(DIGEST_ALGORITHM).digest(firmware)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Range headers of the file requests so far (null for a request without one). */
    public synchronized List<String> getRangeHeaders() {
        return new ArrayList<>(rangeHeaders);
    }

    private String updateInfo() {
        String base = getBaseUrl();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n"
                + "  <firmware version=\"" + version + "\" url=\"" + base + "/updater.zip\" digestAlgorithm=\""
                + DIGEST_ALGORITHM + "\" digest=\"" + getDigest() + "\"/>\n"
                + "  <eula version=\"" + version + "\" url=\"" + base + "/eula.xml\"/>\n"
                + "  <notice url=\"" + base + "/notice.xml\"/>\n</update>\n";
    }

    private static byte[] document(String root, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + "><body>" + escaped + "</body></" + root + ">\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (this) {
            rangeHeaders.add(range);
        }
        if (range == null) {
            send(exchange, 200, firmware, null);
            return;
        }
        if (!range.matches("bytes=\\d+-")) {
            send(exchange, 400, new byte[0], null);
            return;
        }
        long start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= firmware.length) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + firmware.length);
            send(exchange, 416, new byte[0], null);
            return;
        }
        byte[] part = new byte[firmware.length - (int) start];
        System.arraycopy(firmware, (int) start, part, 0, part.length);
        send(exchange, 206, part, "bytes " + start + "-" + (firmware.length - 1) + "/" + firmware.length);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentRange) throws IOException {
        if (contentRange != null) {
            exchange.getResponseHeaders().add("Content-Range", contentRange);
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
