package notices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the notices web server (the app's notice URL setting, DistributionUrls.getNoticeUrl,
 * the system property "notice.url"). A loopback HTTP server: {@link #url()} serves the paged
 * notices XML that notice.NoticeUpdater reads, and /notices/page/&lt;id&gt;/&lt;language&gt;.html
 * the notice pages, built from the notices given to {@link #add}.
 * <p>
 * Paging: the entry URL carries only a "first" link to page 1; each page lists up to pageSize
 * notices (one ApplyCondition per language) and a "next" link while notices remain.
 */
public final class NoticeServer implements Closeable {

    private static final class Notice {
        final String id;
        final String date;
        final List<String> regions;
        final Map<String, String> pages;

        Notice(String id, String date, List<String> regions, Map<String, String> pages) {
            this.id = id;
            this.date = date;
            this.regions = regions;
            this.pages = pages;
        }
    }

    private final List<Notice> notices = new ArrayList<>();
    private final int pageSize;
    private final HttpServer server;

    public NoticeServer(int pageSize) throws IOException {
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notices", this::handle);
        server.start();
    }

    /** Adds a notice: regions empty = every region; pages maps a language tag to the page's HTML. */
    public synchronized void add(String id, String date, List<String> regions, Map<String, String> pages) {
        notices.add(new Notice(id, date, new ArrayList<>(regions), new LinkedHashMap<>(pages)));
    }

    public String url() {
        return base() + "/notices";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String body;
        String type = "text/xml; charset=utf-8";
        synchronized (this) {
            if (parts.length == 2) {
                body = document("first", base() + "/notices/page/1", "");
            } else if (parts.length == 4 && "page".equals(parts[2])) {
                body = page(Integer.parseInt(parts[3]));
            } else if (parts.length == 5 && "page".equals(parts[2])) {
                body = html(parts[3], parts[4].replace(".html", ""));
                type = "text/html; charset=utf-8";
            } else {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String page(int number) {
        int from = (number - 1) * pageSize;
        int to = Math.min(notices.size(), from + pageSize);
        StringBuilder conditions = new StringBuilder();
        for (int i = Math.max(0, from); i < to; i++) {
            Notice notice = notices.get(i);
            for (String language : notice.pages.keySet()) {
                conditions.append("<ApplyCondition><Rules>")
                        .append(rule("language", language))
                        .append(rule("notification_date", notice.date));
                for (String region : notice.regions) {
                    conditions.append(rule("model", region));
                }
                conditions.append("</Rules><Distributions><Distribution InstallType=\"html\" ID=\"")
                        .append(escape(notice.id)).append("\" URI=\"")
                        .append(escape(base() + "/notices/page/" + notice.id + "/" + language + ".html"))
                        .append("\"/></Distributions></ApplyCondition>");
            }
        }
        boolean more = to < notices.size();
        return document(more ? "next" : null, base() + "/notices/page/" + (number + 1), conditions.toString());
    }

    private String html(String id, String language) {
        for (Notice notice : notices) {
            if (notice.id.equals(id) && notice.pages.containsKey(language)) {
                return notice.pages.get(language);
            }
        }
        return null;
    }

    private static String document(String linkKey, String link, String conditions) {
        String extensions = linkKey == null ? "" : "<Property Key=\"" + linkKey + "\" Value=\"" + escape(link) + "\"/>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Notices><Extensions>" + extensions
                + "</Extensions><ApplyConditions>" + conditions + "</ApplyConditions></Notices>";
    }

    private static String rule(String key, String value) {
        return "<Rule Key=\"" + key + "\" Value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
