package projector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import projector.ProjectorState.Stored;

/**
 * Stands in for the projector's HTTP face, its web API (the device itself can't be had). A small
 * HTTP server on this machine serves the /v1 and /v2 endpoints the app calls, from and into one
 * ProjectorState. Replies come in the envelope the app parses, {status, message, HeaderCode,
 * HeaderMessage, result}, except the firmware endpoints, which answer bare JSON.
 * <p>
 * The app appends ":80" to the address it is given, so the face listens on port 80 of a loopback
 * address of its own (127.x.y.z: stand-ins started side by side, even by other processes, never
 * meet), reports that address as the projector's end point, and the app is given {@link #address}.
 * {@link #handle} answers one request without HTTP, for a face that carries the same web API over
 * another link (ProjectorBle's web-API pass-through).
 */
public final class ProjectorHttpFace {
    public static final int PORT = 80;

    /** One reply: status code, content type and body. */
    public static final class Reply {
        public final int code;
        public final String type;
        public final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Part {
        String name;
        String fileName;
        String type;
        byte[] data;
    }

    public final ProjectorState state;
    private HttpServer server;
    private ExecutorService executor;

    /** A face that answers through {@link #handle} only; start() also serves it over HTTP. */
    public ProjectorHttpFace(ProjectorState state) {
        this.state = state;
    }

    /** Serves state over HTTP on port 80 of a loopback address no other face holds. */
    public static ProjectorHttpFace start(ProjectorState state) throws IOException {
        ProjectorHttpFace face = new ProjectorHttpFace(state);
        for (int attempt = 0; face.server == null; attempt++) {
            Random random = ThreadLocalRandom.current();
            byte[] ip = {127, (byte) (1 + random.nextInt(254)), (byte) (1 + random.nextInt(254)), (byte) (1 + random.nextInt(254))};
            try {
                face.server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(ip), PORT), 16);
            } catch (BindException taken) {
                if (attempt == 20) throw taken;
            }
        }
        face.executor = Executors.newCachedThreadPool();
        face.server.createContext("/", face::serve);
        face.server.setExecutor(face.executor);
        face.server.start();
        // The end point the projector reports over BLE is where this face listens.
        synchronized (state) {
            state.endpointHost = face.server.getAddress().getAddress().getHostAddress();
            state.endpointPort = PORT;
        }
        return face;
    }

    /** The address to hand the app, e.g. "http://127.4.5.6": it appends ":80" itself. */
    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Reply reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Answers one web API request from the state. */
    public Reply handle(String method, String path, String contentType, byte[] body) {
        synchronized (state) {
            try {
                return route(method, path.split("\\?")[0], contentType, body);
            } catch (Failure f) {
                return envelope(f.code, f.getMessage(), JsonNull.INSTANCE);
            } catch (RuntimeException e) {
                return envelope(400, String.valueOf(e.getMessage()), JsonNull.INSTANCE);
            }
        }
    }

    private Reply route(String method, String path, String contentType, byte[] body) {
        String[] s = path.replaceAll("/+$", "").split("/");
        String tail = s.length > 3 ? String.join("/", Arrays.copyOfRange(s, 3, s.length)) : "";
        String base = s.length > 2 ? s[1] + "/" + s[2] : "";
        switch (base) {
            case "v1/settings": return settings(method, tail, contentType, body);
            case "v1/player": return player(method, tail, contentType, body);
            case "v1/poster": return poster(method, tail, contentType, body);
            case "v2/poster": return posterV2(method, tail, body);
            case "v1/welraro": return welraRo(method, tail, body);
            case "files/layouts": return file(state.layouts, tail);
            case "files/contents": return file(state.posterContents, tail);
            case "files/player": return file(state.playerContents, tail);
            case "files/resources": return file(state.resources, tail);
            case "settings/setWifi": case "settings/wpsPin": case "settings/wpsCancel": return wifi(s[2], body);
            default: throw new Failure(404, "No such path " + path);
        }
    }

    // ---- settings ----

    private Reply settings(String method, String tail, String contentType, byte[] body) {
        String[] t = tail.split("/");
        boolean post = method.equals("POST");
        JsonObject in = post && !tail.equals("firmwareUpload") ? json(body) : new JsonObject();
        JsonObject out = new JsonObject();
        switch (t[0]) {
            case "time":
                if (post) {
                    state.clockOffsetMillis = in.get("time").getAsLong() * 1000 - System.currentTimeMillis();
                    if (in.has("timezone")) state.timezone = in.get("timezone").getAsString();
                }
                out.addProperty("time", state.clockNowMillis() / 1000);
                out.addProperty("timezone", state.timezone);
                return ok(out);
            case "general":
                if (post && in.has("name")) state.name = in.get("name").getAsString();
                if (post && in.has("language")) setLanguage(in.get("language").getAsString());
                out.addProperty("name", state.name);
                out.addProperty("manufacture", "stand-in");
                out.addProperty("soc_version", state.socVersion);
                out.addProperty("system_version", state.sysconVersion);
                out.addProperty("projection_version", state.projectorVersion);
                out.addProperty("language", state.language);
                return ok(out);
            case "language":
                if (post) setLanguage(in.get("selected").getAsString());
                out.addProperty("selected", state.language);
                JsonArray available = new JsonArray();
                for (String l : state.languages) available.add(l);
                out.add("available", available);
                return ok(out);
            case "connection":
                out.addProperty("bluetooth", state.address);
                out.addProperty("wifi_enable", state.staSsid != null);
                out.addProperty("ssid", state.staSsid);
                out.addProperty("ipaddress", state.endpointHost);
                out.addProperty("hostname", state.name);
                out.addProperty("wifi_rssi", state.staRssi);
                out.addProperty("wivu_rssi", state.staRssi);
                return ok(out);
            case "timers":
                return collection(state.timers, method, t.length > 1 ? t[1] : null, in);
            case "state":
                if (t.length > 1 && t[1].equals("basic")) {
                    if (post && in.has("volume")) state.volume = in.get("volume").getAsInt();
                    if (post && in.has("screen")) state.powerOn = in.get("screen").getAsBoolean();
                } else if (t.length > 1 && t[1].equals("topScreenSoc")) {
                    out.addProperty("app", state.appState);
                    out.addProperty("poster", state.themeCode(state.selectedGroup()));
                    out.addProperty("ip", state.endpointHost);
                    return ok(out);
                } else if (t.length > 1 && t[1].equals("topScreenSyscon")) {
                    out.addProperty("battery", state.batteryLevel);
                    out.addProperty("charge", state.chargeState);
                } else {
                    throw new Failure(404, tail);
                }
                out.addProperty("screen", state.powerOn);
                out.addProperty("volume", state.volume);
                return ok(out);
            case "controlPanel":
                out.add("keystone", ints(1, state.keystone));
                out.add("autoBrightness", ints(state.autoBrightnessByAc ? 1 : 0, state.autoBrightnessByLight ? 1 : 0));
                // The web API gives luminance as 40..100 over the projector's steps.
                out.addProperty("brightness", 40 + (state.luminance - state.luminanceMin) * 60 / (state.luminanceMax - state.luminanceMin));
                out.addProperty("assistFocus", state.focusAssist);
                out.addProperty("minFocus", Math.min(state.focusNear, state.focusFar));
                out.addProperty("maxFocus", Math.max(state.focusNear, state.focusFar));
                out.addProperty("focus", state.focus);
                out.addProperty("direction", state.direction);
                out.addProperty("autoDirection", state.autoDirection);
                out.addProperty("volume", state.volume);
                return ok(out);
            case "cp":
                if (!post || t.length < 2 || !in.has(t[1])) throw new Failure(404, tail);
                JsonElement value = in.get(t[1]);
                // An array may come as the text of one, e.g. "[1, 2]".
                if (value.isJsonPrimitive() && value.getAsString().startsWith("[")) value = JsonParser.parseString(value.getAsString());
                switch (t[1]) {
                    case "brightness":
                        int steps = state.luminanceMax - state.luminanceMin;
                        int level = state.luminanceMin + Math.round((value.getAsInt() - 40) * steps / 60f);
                        state.luminance = Math.max(state.luminanceMin, Math.min(state.luminanceMax, level));
                        break;
                    case "direction": state.direction = value.getAsInt(); break;
                    case "assistFocus": state.focusAssist = value.getAsBoolean(); break;
                    case "autoDirection": state.autoDirection = value.getAsBoolean(); break;
                    case "autoBrightness":
                        state.autoBrightnessByAc = value.getAsJsonArray().get(0).getAsInt() != 0;
                        state.autoBrightnessByLight = value.getAsJsonArray().get(1).getAsInt() != 0;
                        break;
                    // Focus comes as [0, value] and keystone as [1, value].
                    case "focus": state.focus = value.getAsJsonArray().get(1).getAsInt(); break;
                    case "keystone": state.keystone = value.getAsJsonArray().get(1).getAsInt(); break;
                    default: throw new Failure(404, tail);
                }
                return ok(JsonNull.INSTANCE);
            case "application":
                if (post) {
                    String app = in.get("app").getAsString();
                    // "stop" ends the running application and the poster shows again.
                    if (app.equals("stop")) showPoster();
                    else state.appState = Integer.parseInt(app);
                }
                out.addProperty("app", String.valueOf(state.appState));
                return ok(out);
            case "directories":
                JsonArray dirs = new JsonArray();
                dirs.add(directory("/mnt/datafs", state.posterStorageSize, state.posterStorageUsed()));
                dirs.add(directory("/mnt/cvcache", state.playerStorageSize, state.playerStorageUsed()));
                return ok(dirs);
            case "posterResume":
                if (post) state.posterResume = in.get("posterResume").getAsBoolean();
                out.addProperty("posterResume", state.posterResume);
                return ok(out);
            case "ap":
                JsonArray aps = new JsonArray();
                for (FakeProjector.AccessPoint ap : state.accessPoints.toArray(new FakeProjector.AccessPoint[0])) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", String.valueOf(ap.id));
                    item.addProperty("essid", ap.essid);
                    if (t.length > 1 && t[1].equals(String.valueOf(ap.id)) && method.equals("DELETE")) {
                        state.accessPoints.remove(ap);
                        // Without the key of the network it is on, the projector leaves it.
                        if (ap.essid.equals(state.staSsid)) state.staSsid = null;
                        return ok(item);
                    }
                    aps.add(item);
                }
                if (t.length > 1) throw new Failure(404, "No such access point " + t[1]);
                return ok(aps);
            case "firmwareGetPackageVersion":
                out.addProperty("version", state.packageVersion);
                return raw(out);
            case "firmwareUpload":
                state.firmwarePackage = part(contentType, body).data;
                out.addProperty("code", 0);
                return raw(out);
            case "firmwareIsUploaded":
                out.addProperty("uploaded", state.firmwarePackage != null);
                return raw(out);
            case "firmwareUpdateForce":
                out.addProperty("code", state.firmwarePackage != null ? 0 : 1);
                // Read bare over HTTP; over the BLE pass-through the same JSON is read from message.
                out.addProperty("message", out.toString());
                if (state.firmwarePackage != null) state.installedFirmware = state.firmwarePackage;
                state.firmwarePackage = null;
                return raw(out);
            default:
                throw new Failure(404, "No such setting " + tail);
        }
    }

    /** Wi-Fi setup the app sends through the BLE pass-through. */
    private Reply wifi(String what, byte[] body) {
        JsonObject in = json(body);
        Reply reply = ok(JsonNull.INSTANCE);
        switch (what) {
            case "setWifi":
                String essid = in.get("essid").getAsString();
                String key = in.has("password") ? in.get("password").getAsString() : "";
                // No key given: a saved network is joined with the key kept for it.
                for (FakeProjector.AccessPoint ap : state.accessPoints) if (key.isEmpty() && ap.essid.equals(essid)) key = ap.password;
                state.accessPoints.removeIf(ap -> ap.essid.equals(essid));
                state.accessPoints.add(new FakeProjector.AccessPoint(Integer.parseInt(state.newId()), essid, key));
                state.staSsid = essid;
                // Joined, the projector is reached on the network where this face serves.
                state.staIp = state.endpointHost;
                return reply;
            case "wpsPin":
                state.wpsPin = String.format("%08d", (long) (Math.random() * 1e8));
                JsonObject out = new JsonObject();
                out.addProperty("status", "200");
                out.addProperty("pin", state.wpsPin);
                return raw(out);
            case "wpsCancel":
                state.wpsPin = null;
                return reply;
            default:
                throw new Failure(404, what);
        }
    }

    private void setLanguage(String language) {
        if (!Arrays.asList(state.languages).contains(language)) throw new Failure(400, "Unknown language " + language);
        state.language = language;
    }

    /** The poster shows again, ending the content viewer if it ran. */
    private void showPoster() {
        if (state.appState == 0x20) state.playerState = "stop";
        state.appState = 0x10;
    }

    private static JsonObject directory(String title, long size, long used) {
        JsonObject dir = new JsonObject();
        dir.addProperty("title", title);
        dir.addProperty("size", size);
        dir.addProperty("used", used);
        dir.addProperty("avail", size - used);
        return dir;
    }

    /** GET lists or reads, POST creates or merges, DELETE removes records kept by id. */
    private Reply collection(Map<String, JsonObject> records, String method, String id, JsonObject in) {
        if (id == null) {
            if (method.equals("GET")) return ok(list(records.values()));
            if (!method.equals("POST")) throw new Failure(405, method);
            JsonObject record = state.newRecord(state.newId());
            merge(record, in);
            records.put(string(record, "id"), record);
            return ok(record);
        }
        JsonObject record = records.get(id);
        if (record == null) throw new Failure(404, "No such id " + id);
        if (method.equals("DELETE")) records.remove(id);
        if (method.equals("POST") || method.equals("PUT")) merge(record, in);
        return ok(record);
    }

    // ---- player ----

    private Reply player(String method, String tail, String contentType, byte[] body) {
        String[] t = tail.split("/");
        if (tail.isEmpty()) {
            if (method.equals("POST")) command(json(body));
            return ok(playerState());
        }
        if (t[0].equals("bgm")) {
            if (method.equals("POST")) {
                state.playerBgm = upload(part(contentType, body), "player");
            } else if (state.playerBgm == null) {
                throw new Failure(404, "No BGM");
            }
            Reply reply = ok(state.playerBgm.record);
            if (method.equals("DELETE")) state.playerBgm = null;
            return reply;
        }
        if (!t[0].equals("contents")) throw new Failure(404, tail);
        if (t.length == 1 && method.equals("POST")) {
            Stored content;
            if (contentType != null && contentType.startsWith("multipart/")) {
                content = upload(part(contentType, body), "player");
            } else {
                // A content the player streams from a URL rather than from an upload.
                JsonObject in = json(body);
                content = new Stored(state.newRecord(state.newId()), new byte[0]);
                content.record.add("url", in.get("url"));
                content.record.add("type", in.get("type"));
            }
            state.playerContents.put(string(content.record, "id"), content);
            return ok(content.record);
        }
        return stored(state.playerContents, method, t.length > 1 ? t[1] : null, body);
    }

    private JsonObject playerState() {
        JsonObject out = new JsonObject();
        out.addProperty("url", state.playerUrl);
        out.addProperty("content", state.playerContent);
        out.addProperty("position", state.playerPositionNow());
        out.addProperty("state", state.playerState);
        out.addProperty("type", state.playerType);
        out.addProperty("repeat", state.playerRepeat);
        out.addProperty("volume", state.volume);
        return out;
    }

    /** Applies a player command: what to hold, then play/pause/stop and where. */
    private void command(JsonObject in) {
        long position = state.playerPositionNow();
        String next = state.playerState;
        if (in.has("content")) {
            String id = in.get("content").getAsString();
            Stored content = state.playerContents.get(id);
            if (content == null) throw new Failure(404, "No such content " + id);
            state.playerContent = id;
            state.playerUrl = null;
            state.playerType = string(content.record, "type");
        } else if (in.has("url")) {
            state.playerUrl = in.get("url").getAsString();
            state.playerContent = null;
            state.playerType = null;
        }
        if (in.has("content") || in.has("url")) {
            // A new content starts from its beginning and, with no state given, waits paused.
            position = 0;
            next = "pause";
            state.appState = 0x20;
        }
        if (in.has("type")) state.playerType = in.get("type").getAsString();
        if (in.has("state")) next = in.get("state").getAsString();
        if (!Arrays.asList("play", "pause", "stop").contains(next)) throw new Failure(400, "Unknown state " + next);
        if (in.has("position")) position = in.get("position").getAsLong();
        if (in.has("repeat")) state.playerRepeat = in.get("repeat").getAsBoolean();
        state.playerPosition = position;
        state.playerState = next;
        state.playStartedAt = System.currentTimeMillis();
    }

    // ---- poster ----

    private Reply poster(String method, String tail, String contentType, byte[] body) {
        String[] t = tail.split("/");
        String id = t.length > 1 ? t[1] : null;
        boolean upload = contentType != null && contentType.startsWith("multipart/");
        switch (t[0]) {
            case "contents":
                if (t.length > 2 && t[2].equals("thumbnail")) return thumbnail(stored(state.posterContents, id).record, contentType, body);
                if (id == null && method.equals("POST")) {
                    Stored content = upload(part(contentType, body), "contents");
                    content.record.addProperty("priority", 0);
                    content.record.addProperty("taken", System.currentTimeMillis());
                    content.record.addProperty("duration", 0);
                    state.posterContents.put(string(content.record, "id"), content);
                    return ok(content.record);
                }
                if (id != null && method.equals("DELETE") && id.contains(",")) {
                    // Several contents at once, all or none.
                    String[] ids = id.split(",");
                    for (String one : ids) if (!state.posterContents.containsKey(one)) throw new Failure(404, "No such content " + one);
                    for (String one : ids) deleteContent(one);
                    return ok(JsonNull.INSTANCE);
                }
                if (id != null && method.equals("DELETE")) {
                    Reply reply = stored(state.posterContents, method, id, body);
                    deleteContent(id);
                    return reply;
                }
                return stored(state.posterContents, method, id, body);
            case "groups":
                if ("selected".equals(id)) return selected(method, body);
                if (t.length > 2 && t[2].equals("thumbnail")) return thumbnail(group(id), contentType, body);
                if (id == null && method.equals("GET")) return ok(groupList(null));
                if (id == null && method.equals("POST")) return ok(createGroup(json(body), null));
                if (method.equals("DELETE")) {
                    JsonObject group = group(id);
                    state.groups.remove(id);
                    state.groupOrders.remove(id);
                    state.distributedGroups.remove(id);
                    if (id.equals(state.selectedGroup())) state.selectGroup(null);
                    return ok(group);
                }
                if (method.equals("POST")) return ok(updateGroup(group(id), json(body)));
                return ok(group(id));
            case "layouts":
                if (upload) {
                    Stored layout = upload(part(contentType, body), "layouts");
                    if (id != null) {
                        Stored old = stored(state.layouts, id);
                        old.data = layout.data;
                        old.record.addProperty("modification", state.stamp());
                        return ok(old.record);
                    }
                    state.layouts.put(string(layout.record, "id"), layout);
                    return ok(layout.record);
                }
                if (id == null) return ok(listObject(state.layouts));
                return stored(state.layouts, method, id, body);
            case "resources":
                if (upload && id == null) {
                    Stored resource = upload(part(contentType, body), "resources");
                    state.resources.put(string(resource.record, "id"), resource);
                    return ok(resource.record);
                }
                return stored(state.resources, method, id, body);
            case "conditions":
                return collection(state.conditions, method, id, method.equals("POST") ? json(body) : null);
            default:
                throw new Failure(404, tail);
        }
    }

    private Reply posterV2(String method, String tail, byte[] body) {
        String[] t = tail.split("/");
        if (t[0].equals("duration")) {
            if (method.equals("POST")) state.playbackDuration = json(body).get("value").getAsLong();
            JsonObject out = new JsonObject();
            out.addProperty("value", state.playbackDuration);
            return ok(out);
        }
        if (!t[0].equals("groups") || t.length < 2) throw new Failure(404, tail);
        if (t[1].equals("selected")) return selected(method, body);
        if (t.length > 2 && t[2].equals("order")) return order(method, t[1], body);
        throw new Failure(404, tail);
    }

    private Reply selected(String method, byte[] body) {
        if (method.equals("POST")) {
            String id = json(body).get("id").getAsString();
            group(id);
            state.selectGroup(id);
            showPoster();
        }
        JsonObject group = state.groups.get(state.selectedGroup());
        return ok(group == null ? JsonNull.INSTANCE : group);
    }

    private Reply order(String method, String groupId, byte[] body) {
        group(groupId);
        if (method.equals("POST")) state.groupOrders.put(groupId, json(body).get("value").getAsString());
        JsonObject out = new JsonObject();
        String value = state.groupOrders.get(groupId);
        out.addProperty("value", value == null ? "oldtonew" : value);
        return ok(out);
    }

    private JsonObject group(String id) {
        JsonObject group = state.groups.get(id);
        if (group == null) throw new Failure(404, "No such group " + id);
        return group;
    }

    /** A new group under a new id, or under the given one (distributed and web groups). */
    private JsonObject createGroup(JsonObject in, String id) {
        JsonObject group = state.newRecord(id != null ? id : state.newId());
        group.add("contents", new JsonArray());
        in.remove("id");
        updateGroup(group, in);
        state.groups.put(string(group, "id"), group);
        return group;
    }

    private JsonObject updateGroup(JsonObject group, JsonObject in) {
        for (String key : new String[]{"title", "layout", "thumbnail", "contents", "tag"}) {
            if (in.has(key) && !in.get(key).isJsonNull()) group.add(key, in.get(key).deepCopy());
        }
        group.addProperty("count", group.getAsJsonArray("contents").size());
        group.addProperty("modification", state.stamp());
        return group;
    }

    /** Groups tagged with the given prefix, or all, as {selected, list, count, updated}. */
    private JsonObject groupList(String tagPrefix) {
        JsonArray list = new JsonArray();
        int updated = 0;
        for (JsonObject group : state.groups.values()) {
            String tag = string(group, "tag");
            if (tagPrefix != null && (tag == null || !tag.startsWith(tagPrefix))) continue;
            list.add(group);
            updated = Math.max(updated, group.get("modification").getAsInt());
        }
        JsonObject out = new JsonObject();
        out.addProperty("selected", state.selectedGroup());
        out.add("list", list);
        out.addProperty("count", list.size());
        out.addProperty("updated", updated);
        return out;
    }

    private void deleteContent(String id) {
        state.posterContents.remove(id);
        for (JsonObject group : state.groups.values()) {
            JsonArray contents = group.getAsJsonArray("contents");
            for (Iterator<JsonElement> it = contents.iterator(); it.hasNext(); ) {
                if (it.next().getAsString().equals(id)) it.remove();
            }
            group.addProperty("count", contents.size());
        }
        for (JsonArray bgm : state.groupBgm.values()) bgm.remove(new com.google.gson.JsonPrimitive(id));
    }

    /** Keeps the picture sent as a resource and points the owner's thumbnail at it. */
    private Reply thumbnail(JsonObject owner, String contentType, byte[] body) {
        Stored thumb = upload(part(contentType, body), "resources");
        state.resources.put(string(thumb.record, "id"), thumb);
        owner.add("thumbnail", thumb.record.get("url"));
        owner.addProperty("modification", state.stamp());
        return ok(owner);
    }

    // ---- distributed posters, web preset and user groups ----

    private Reply welraRo(String method, String tail, byte[] body) {
        String[] t = tail.split("/");
        if (t.length < 2 || !t[1].equals("groups")) throw new Failure(404, tail);
        boolean distributed = t[0].equals("dlcontents");
        String kindTag = t[0].equals("preset") ? "web_preset" : t[0].equals("user") ? "web_user" : null;
        if (!distributed && kindTag == null) throw new Failure(404, tail);
        String id = t.length > 2 ? t[2] : null;
        String sub = t.length > 3 ? String.join("/", Arrays.copyOfRange(t, 3, t.length)) : "";
        JsonObject out = new JsonObject();
        if (id == null) {
            if (distributed) throw new Failure(404, tail);
            return ok(groupList(kindTag));
        }
        if (distributed && id.equals("tags")) {
            JsonArray list = new JsonArray();
            for (JsonObject group : state.groups.values()) {
                if (!state.distributedGroups.contains(string(group, "id"))) continue;
                JsonObject item = new JsonObject();
                item.add("id", group.get("id"));
                item.add("tag", group.get("tag"));
                list.add(item);
            }
            out.add("list", list);
            return ok(out);
        }
        boolean writes = method.equals("PUT") || method.equals("POST");
        JsonObject group = state.groups.get(id);
        if (group == null && writes) {
            // Distributed and web groups are made by their first write, under the id given.
            JsonObject seed = new JsonObject();
            if (kindTag != null) seed.addProperty("tag", kindTag);
            group = createGroup(seed, id);
            if (distributed) state.distributedGroups.add(id);
        }
        if (group == null && distributed && method.equals("GET") && (sub.equals("photos") || sub.equals("bgm"))) {
            // A distributed poster not sent yet holds nothing (the app asks before its first upload).
            out.add("contents", new JsonArray());
            return ok(out);
        }
        if (group == null) throw new Failure(404, "No such group " + id);
        switch (sub) {
            case "":
                if (writes) updateGroup(group, json(body));
                return ok(group);
            case "photos":
                if (method.equals("DELETE")) {
                    for (JsonElement c : group.getAsJsonArray("contents").deepCopy()) deleteContent(c.getAsString());
                    return ok(group);
                }
                if (writes) {
                    JsonObject in = new JsonObject();
                    in.add("contents", distributed ? added(group.getAsJsonArray("contents"), json(body)) : json(body).get("contents"));
                    updateGroup(group, in);
                    return ok(group);
                }
                out.add("contents", group.get("contents"));
                return ok(out);
            case "photos/count":
                out.addProperty("num_photos", group.getAsJsonArray("contents").size());
                return ok(out);
            case "bgm":
                if (writes) {
                    state.groupBgm.put(id, distributed ? added(state.groupBgm.get(id), json(body)) : json(body).getAsJsonArray("contents").deepCopy());
                    group.addProperty("modification", state.stamp());
                    return ok(group);
                }
                JsonArray bgm = state.groupBgm.computeIfAbsent(id, k -> new JsonArray());
                out.add("contents", bgm);
                if (!distributed) {
                    JsonArray titles = new JsonArray();
                    JsonArray tags = new JsonArray();
                    for (JsonElement c : bgm) {
                        Stored content = state.posterContents.get(c.getAsString());
                        titles.add(content == null ? null : content.record.get("title"));
                        tags.add(content == null ? null : content.record.get("tag"));
                    }
                    out.add("titles", titles);
                    out.add("tags", tags);
                }
                return ok(out);
            case "order":
                return order(method, id, body);
            default:
                throw new Failure(404, tail);
        }
    }

    /** A distributed poster's list with the ids of the body added, those already there kept. */
    private static JsonArray added(JsonArray list, JsonObject body) {
        JsonArray all = list == null ? new JsonArray() : list.deepCopy();
        for (JsonElement id : body.getAsJsonArray("contents")) {
            if (!all.contains(id)) all.add(id);
        }
        return all;
    }

    // ---- uploads ----

    /** A record for an uploaded part, its bytes kept and served back under /files/kind/id. */
    private Stored upload(Part part, String kind) {
        String id = state.newId();
        JsonObject record = state.newRecord(id);
        record.addProperty("title", part.fileName);
        record.addProperty("type", part.type);
        record.addProperty("url", "http://" + state.endpointHost + "/files/" + kind + "/" + id);
        record.addProperty("file_size", part.data.length);
        record.addProperty("uploaded", state.clockNowMillis() / 1000);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(part.data));
            if (image != null) {
                record.addProperty("width", image.getWidth());
                record.addProperty("height", image.getHeight());
            }
        } catch (IOException | RuntimeException notAnImage) {
            // Not every upload is a picture.
        }
        return new Stored(record, part.data);
    }

    private Stored stored(Map<String, Stored> store, String id) {
        Stored s = store.get(id);
        if (s == null) throw new Failure(404, "No such id " + id);
        return s;
    }

    /** GET reads, POST merges fields, DELETE removes an upload's record. */
    private Reply stored(Map<String, Stored> store, String method, String id, byte[] body) {
        if (id == null) {
            if (!method.equals("GET")) throw new Failure(405, method);
            JsonArray list = new JsonArray();
            for (Stored s : store.values()) list.add(s.record);
            return ok(list);
        }
        Stored s = stored(store, id);
        if (method.equals("DELETE")) store.remove(id);
        if (method.equals("POST")) {
            JsonObject in = json(body);
            for (String fixed : new String[]{"url", "file_size", "uploaded"}) in.remove(fixed);
            merge(s.record, in);
        }
        return ok(s.record);
    }

    private JsonObject listObject(Map<String, Stored> store) {
        JsonArray list = new JsonArray();
        int updated = 0;
        for (Stored s : store.values()) {
            list.add(s.record);
            updated = Math.max(updated, s.record.get("modification").getAsInt());
        }
        JsonObject out = new JsonObject();
        out.add("list", list);
        out.addProperty("count", list.size());
        out.addProperty("updated", updated);
        return out;
    }

    private Reply file(Map<String, Stored> store, String id) {
        Stored s = stored(store, id);
        String type = string(s.record, "type");
        return new Reply(200, type == null ? "application/octet-stream" : type, s.data);
    }

    /** The multipart part named "file". */
    private static Part part(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new Failure(400, "Not a multipart upload");
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Part part = new Part();
            for (String header : chunk.substring(0, split).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(header, "name");
                    part.fileName = attribute(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = header.substring(13).trim();
                }
            }
            String data = chunk.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            part.data = data.getBytes(StandardCharsets.ISO_8859_1);
            if ("file".equals(part.name)) return part;
        }
        throw new Failure(400, "No file part");
    }

    private static String attribute(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    // ---- JSON ----

    private static JsonObject json(byte[] body) {
        JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!element.isJsonObject()) throw new Failure(400, "Expected a JSON object");
        return element.getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray list(Iterable<JsonObject> records) {
        JsonArray array = new JsonArray();
        for (JsonObject r : records) array.add(r);
        return array;
    }

    /** Copies the fields sent, except the ones the device keeps itself. */
    private void merge(JsonObject record, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (e.getKey().equals("id") || e.getKey().equals("creation") || e.getKey().equals("modification")) continue;
            record.add(e.getKey(), e.getValue().deepCopy());
        }
        record.addProperty("modification", state.stamp());
    }

    private static JsonArray ints(int... values) {
        JsonArray array = new JsonArray();
        for (int v : values) array.add(v);
        return array;
    }

    private static Reply ok(JsonElement result) {
        return envelope(200, "OK", result);
    }

    private static Reply envelope(int code, String message, JsonElement result) {
        JsonObject out = new JsonObject();
        out.addProperty("status", String.valueOf(code));
        out.addProperty("message", message);
        out.addProperty("HeaderCode", code);
        out.addProperty("HeaderMessage", message);
        out.add("result", result);
        return new Reply(code, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply raw(JsonObject out) {
        return new Reply(200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
