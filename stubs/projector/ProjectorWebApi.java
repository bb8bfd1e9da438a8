package projector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the projector's web API: answers a request (method, path, body) from the shared
 * FakeProjector state. The BLE pass-through of ProjectorBle hands requests here, as the device
 * forwards them to its web server; an HTTP face can serve the same routes.
 */
public class ProjectorWebApi {

    public static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final FakeProjector p;

    public ProjectorWebApi(FakeProjector projector) {
        this.p = projector;
    }

    public Response handle(String method, String path, String body) {
        synchronized (p) {
            String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            JsonObject in = (body == null || body.isEmpty()) ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String[] seg = route.split("/");
            boolean get = method.equals("GET");
            boolean post = method.equals("POST");
            if (route.equals("/v1/settings/general")) {
                if (post) {
                    if (in.has("name")) p.name = in.get("name").getAsString();
                    if (in.has("language")) p.language = in.get("language").getAsString();
                }
                JsonObject r = new JsonObject();
                r.addProperty("name", p.name);
                r.addProperty("soc_version", p.socVersion);
                r.addProperty("system_version", p.sysconVersion);
                r.addProperty("projection_version", p.projectorVersion);
                r.addProperty("language", p.language);
                return ok(r);
            }
            if (route.equals("/v1/settings/time") && post) {
                p.clockOffsetMillis = in.get("time").getAsLong() - System.currentTimeMillis();
                return ok(new JsonObject());
            }
            if (route.equals("/v1/settings/posterResume")) {
                if (post) p.posterResume = in.get("posterResume").getAsBoolean();
                JsonObject r = new JsonObject();
                r.addProperty("posterResume", p.posterResume);
                return ok(r);
            }
            if (route.equals("/v2/poster/duration")) {
                if (post) p.playbackDuration = in.get("value").getAsLong();
                JsonObject r = new JsonObject();
                r.addProperty("value", p.playbackDuration);
                return ok(r);
            }
            if (route.equals("/v1/settings/firmwareGetPackageVersion") && get) {
                JsonObject r = new JsonObject();
                r.addProperty("version", p.packageVersion);
                return new Response(200, r.toString());
            }
            if (route.equals("/v1/poster/groups")) {
                if (post) {
                    JsonObject g = in.deepCopy();
                    g.addProperty("id", String.valueOf(p.posterGroups.size() + 1));
                    p.posterGroups.add(g);
                    return ok(g);
                }
                JsonObject r = new JsonObject();
                r.add("list", p.posterGroups.deepCopy());
                r.addProperty("count", p.posterGroups.size());
                return ok(r);
            }
            if (route.startsWith("/v2/poster/groups/") && seg.length == 6 && seg[5].equals("order")) {
                JsonObject g = group(seg[4]);
                if (g == null) return notFound();
                if (post) g.addProperty("order", in.get("value").getAsString());
                JsonObject r = new JsonObject();
                r.addProperty("value", g.has("order") ? g.get("order").getAsString() : "newtoold");
                return ok(r);
            }
            if (route.equals("/v1/settings/ap") && get) {
                JsonArray list = new JsonArray();
                for (FakeProjector.AccessPoint ap : p.accessPoints) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", String.valueOf(ap.id));
                    o.addProperty("essid", ap.essid);
                    list.add(o);
                }
                return ok(list);
            }
            if (route.startsWith("/v1/settings/ap/") && method.equals("DELETE")) {
                boolean removed = p.accessPoints.removeIf(ap -> String.valueOf(ap.id).equals(seg[4]));
                return removed ? ok(new JsonObject()) : notFound();
            }
            if (route.equals("/settings/setWifi") && post) {
                String essid = in.get("essid").getAsString();
                p.accessPoints.removeIf(ap -> ap.essid.equals(essid));
                p.accessPoints.add(new FakeProjector.AccessPoint(p.accessPoints.size() + 1, essid, in.get("password").getAsString()));
                p.staSsid = essid;
                p.staIp = "127.0.0.1";
                return ok(new JsonObject());
            }
            if (route.equals("/settings/wpsPin") && post) {
                p.wpsPin = String.format("%08d", (System.nanoTime() / 1000) % 100000000);
                JsonObject r = new JsonObject();
                r.addProperty("pin", p.wpsPin);
                return new Response(200, r.toString());
            }
            if (route.equals("/settings/wpsCancel") && post) {
                p.wpsPin = null;
                return ok(new JsonObject());
            }
            return notFound();
        }
    }

    private JsonObject group(String id) {
        for (JsonElement e : p.posterGroups) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static Response ok(JsonElement result) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        r.addProperty("message", "");
        r.add("result", result);
        return new Response(200, r.toString());
    }

    private static Response notFound() {
        JsonObject r = new JsonObject();
        r.addProperty("status", "error");
        r.addProperty("message", "not found");
        return new Response(404, r.toString());
    }
}
