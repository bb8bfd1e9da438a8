/*
 * Serves a fixed four-place weather table over HTTP on a loopback port picked at start, which
 * start publishes in a system property that stop clears. Each request is recorded before the
 * apikey and language checks, so getRequests lists refused calls too; a position search answers
 * the closest place within 2 degrees, and a conditions lookup answers the place whose key is in
 * the path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather REST API (location search by position and current conditions), on
 * loopback. {@link #start()} points the setting "weather.api.url" at it.
 *
 * GET /locations/v1/cities/geoposition/search.json?q=LAT,LNG  the nearest place of the table
 *     (within 2 degrees; 404 when none is), names in the language asked ("ja" or else English)
 * GET /currentconditions/v1/KEY.json?details=B&amp;getphotos=B  that place's current conditions
 * Every request needs a non-empty "apikey" query (401 otherwise) and a "language" query (400).
 */
public class WeatherServer {

    public static final String URL_PROPERTY = "weather.api.url";

    /** Key, English name, Japanese name, country, latitude, longitude, weather icon, text. */
    private static final Object[][] PLACES = {
            {"226396", "Tokyo", "東京", "Japan", 35.69, 139.69, 1, "Sunny"},
            {"106770", "Osaka", "大阪", "Japan", 34.69, 135.50, 12, "Showers"},
            {"349727", "New York", "ニューヨーク", "United States", 40.71, -74.01, 22, "Snow"},
            {"328328", "London", "ロンドン", "United Kingdom", 51.51, -0.13, 7, "Cloudy"},
    };

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(URL_PROPERTY);
    }

    /** Path and query of each request received, oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        synchronized (this) {
            requests.add(path + (raw != null ? "?" + raw : ""));
        }
        if (query.getOrDefault("apikey", "").isEmpty()) {
            send(exchange, 401, "{\"Message\":\"Api Authorization failed\"}");
            return;
        }
        if (query.getOrDefault("language", "").isEmpty()) {
            send(exchange, 400, "{\"Message\":\"language missing\"}");
            return;
        }
        boolean japanese = query.get("language").equals("ja");
        Object[] place = null;
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            String[] position = query.getOrDefault("q", "").split(",");
            if (position.length == 2) {
                place = nearest(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            }
            if (place == null) {
                send(exchange, 404, "{\"Message\":\"no location\"}");
                return;
            }
            String name = (String) place[japanese ? 2 : 1];
            send(exchange, 200, "{\"Key\":\"" + place[0] + "\",\"LocalizedName\":\"" + name
                    + "\",\"EnglishName\":\"" + place[1] + "\",\"Country\":{\"LocalizedName\":\"" + place[3]
                    + "\"},\"AdministrativeArea\":{\"LocalizedName\":\"" + name + "\"}}");
            return;
        }
        if (path.startsWith("/currentconditions/v1/") && path.endsWith(".json")) {
            String key = path.substring("/currentconditions/v1/".length(), path.length() - 5);
            for (Object[] candidate : PLACES) {
                if (candidate[0].equals(key)) {
                    place = candidate;
                }
            }
            if (place == null) {
                send(exchange, 404, "{\"Message\":\"unknown location key\"}");
                return;
            }
            send(exchange, 200, "[{\"LocalObservationDateTime\":\"\",\"EpochTime\":"
                    + System.currentTimeMillis() / 1000 + ",\"WeatherText\":\"" + place[7]
                    + "\",\"WeatherIcon\":" + place[6] + ",\"IsDayTime\":true}]");
            return;
        }
        send(exchange, 404, "{\"Message\":\"not found\"}");
    }

    private static Object[] nearest(double lat, double lng) {
        Object[] best = null;
        double bestDistance = 2.0;
        for (Object[] place : PLACES) {
            double distance = Math.hypot((Double) place[4] - lat, (Double) place[5] - lng);
            if (distance <= bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
