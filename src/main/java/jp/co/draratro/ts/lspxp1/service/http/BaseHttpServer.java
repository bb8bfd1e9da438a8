/*
 * Runs the HTTP server loop. start binds a server socket and starts a daemon accept thread that
 * hands each client socket to a new daemon worker. The worker reads requests one after another on
 * the connection, discards any Content-Length body, passes method, path and headers to serve, and
 * writes the reply with HttpResponse.send. stop closes the socket, which ends the accept loop, and
 * waits for the accept thread but not for the workers. Subclasses override serve to answer their
 * paths.
 */
package jp.co.draratro.ts.lspxp1.service.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.log.Logger;

/**
 * A small HTTP/1.1 server: one thread accepts connections and each connection is served on its own
 * thread. Requests are answered by {@link #serve(HttpSession)}; HEAD gets the head of the GET reply.
 */
public class BaseHttpServer {
    private static final String TAG = "BaseHttpServer";

    private final String host;
    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /**
     * @param host address to listen on, null for all interfaces
     * @param port port to listen on
     */
    public BaseHttpServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public int getPort() {
        // Before start this is the port asked for; after start it is the bound one. The two differ
        // when 0 was asked for and the system chose a free port.
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        try {
            // Reuse lets a restarted server bind a port still held by closed connections in
            // TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(host == null ? new InetSocketAddress(port)
                    : new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (IOException | RuntimeException e) {
            // A failed bind closes the socket and leaves serverSocket unset, so stop then has
            // nothing to close.
            socket.close();
            throw e;
        }
        serverSocket = socket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop condition and the isClosed check in the catch work together. stop
                // closes the socket, accept throws, and the loop ends without logging.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }, "HttpSession");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            Logger.error(TAG, "accept failed : " + e.getMessage());
                        }
                    }
                }
            }
        }, TAG);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (acceptThread != null) {
                // join returns once the accept loop has seen the closed socket. Workers keep
                // serving until their own clients close.
                acceptThread.join();
            }
        } catch (IOException | InterruptedException e) {
            Logger.error(TAG, "stop failed : " + e.getMessage());
        }
    }

    /** Answers requests nothing else serves. */
    public HttpResponse serve(HttpSession session) {
        return new HttpResponse(HttpResponse.HttpStatus.NOT_FOUND, "text/plain", "Not Found");
    }

    private void handle(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            boolean keepAlive = true;
            while (keepAlive) {
                String requestLine = readLine(in);
                // A closed stream, or an empty line where a request line should be, ends the
                // connection.
                if (requestLine == null || requestLine.isEmpty()) {
                    break;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        // Header names are lowered so that lookups such as "content-length" match
                        // any case. A repeated header keeps its last value, and lines with no
                        // colon after the first character are dropped.
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                                line.substring(colon + 1).trim());
                    }
                }
                String contentLength = headers.get("content-length");
                if (contentLength != null) {
                    // The body is not given to serve; it is read past so the next request starts
                    // at its request line. skip may return 0 without being at the end, so one byte
                    // is read to tell the two apart.
                    long remaining = Long.parseLong(contentLength.trim());
                    while (remaining > 0) {
                        long skipped = in.skip(remaining);
                        if (skipped <= 0) {
                            if (in.read() < 0) {
                                break;
                            }
                            skipped = 1;
                        }
                        remaining -= skipped;
                    }
                }
                // A request line with no target serves "/". getPath drops the query and decodes
                // escapes, so "/a%20b?x=1" becomes "/a b". A malformed target throws, and the
                // catch below closes the session.
                String target = parts.length > 1 ? parts[1] : "/";
                String path = URI.create(target).getPath();
                HttpResponse response = serve(new HttpSession(parts[0], path, headers));
                // For HEAD the head is sent, Content-Length included, but not the body.
                response.send(out, !"HEAD".equals(parts[0]));
                // The connection stays open only if the reply allows it, the client did not ask to
                // close, and the request had no Transfer-Encoding. A Transfer-Encoding body is not
                // skipped above, so it would otherwise be read as the next request.
                keepAlive = response.isKeepAlive() && !"close".equalsIgnoreCase(headers.get("connection"))
                        && !headers.containsKey("transfer-encoding");
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "session failed : " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                Logger.error(TAG, "close failed : " + e.getMessage());
            }
        }
    }

    /** Reads one CRLF-terminated line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // LF ends the line and every CR is dropped, so both CRLF and bare LF endings work. A last
        // line without LF is still returned.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so no byte is lost or rejected.
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
