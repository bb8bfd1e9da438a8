package projector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the projector's own memory (the device itself can't be had): its settings, its
 * player, and its poster store with the files uploaded to it. The stand-in's faces read and change
 * this one object; ProjectorHttpFace serves it over HTTP as the device's web API does.
 * Records are kept in the JSON form the device reports them in.
 */
public final class ProjectorState {
    /** A stored record and, for uploads, the bytes received. */
    public static final class Stored {
        public final JsonObject record;
        public byte[] data;

        Stored(JsonObject record, byte[] data) {
            this.record = record;
            this.data = data;
        }
    }

    /** Address the projector reports as its own; the app's HTTP calls go here. */
    public String ipAddress = "127.0.0.1";
    public String name = "Projector";
    public String firmwareVersion = "2.0.0";
    public String language = "en";
    public String[] languages = {"en", "ja", "fr", "de", "es", "zh"};
    /** Projector clock minus this machine's clock, in ms; set by POST /v1/settings/time. */
    public long clockOffsetMillis;
    public String timezone = "GMT+0";
    public boolean screen = true;
    public int volume = 10;
    public int battery = 100;
    public int charge;
    public boolean posterResume;
    /** "16" while a poster shows, "32" while the content viewer (player) runs. */
    public String app = "16";
    public final JsonObject controlPanel = new JsonObject();
    public long posterStorageSize = 1L << 30;
    public long playerStorageSize = 1L << 30;

    public final Map<String, JsonObject> timers = new LinkedHashMap<>();
    public final Map<String, JsonObject> accessPoints = new LinkedHashMap<>();

    /** Player: what it holds and plays; position counts on from playStartedAt while playing. */
    public String playerContent;
    public String playerUrl;
    public String playerType;
    public String playerState = "stop";
    public long playerPosition;
    public long playStartedAt;
    public boolean playerRepeat;
    public final Map<String, Stored> playerContents = new LinkedHashMap<>();
    public Stored playerBgm;

    /** Poster store. Groups of every kind (slideshow, clocks, ambient, web, distributed) live here. */
    public final Map<String, Stored> posterContents = new LinkedHashMap<>();
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    public final Map<String, String> groupOrders = new LinkedHashMap<>();
    /** Ids of the distributed posters' groups. */
    public final Set<String> distributedGroups = new LinkedHashSet<>();
    /** BGM content ids of distributed and web groups, by group id. */
    public final Map<String, JsonArray> groupBgm = new LinkedHashMap<>();
    public final Map<String, Stored> layouts = new LinkedHashMap<>();
    public final Map<String, Stored> resources = new LinkedHashMap<>();
    public final Map<String, JsonObject> conditions = new LinkedHashMap<>();
    public String selectedGroup;
    /** Slideshow interval in ms. */
    public long posterDuration = 10000;

    public byte[] firmwarePackage;

    private final AtomicInteger nextId = new AtomicInteger(100);
    private int lastStamp;

    public ProjectorState() {
        controlPanel.add("keystone", ints(1, 0));
        controlPanel.add("autoBrightness", ints(0, 0));
        controlPanel.addProperty("brightness", 50);
        controlPanel.addProperty("assistFocus", false);
        controlPanel.addProperty("minFocus", -100);
        controlPanel.addProperty("maxFocus", 100);
        controlPanel.addProperty("focus", 0);
        controlPanel.addProperty("direction", 0);
        controlPanel.addProperty("autoDirection", false);
        // The four ambient posters come with the device, under the ids the app selects them by.
        for (int i = 3; i <= 6; i++) {
            JsonObject group = newRecord(String.valueOf(i));
            group.addProperty("title", "ambient " + i);
            group.addProperty("tag", "ambient_" + i);
            group.add("contents", new JsonArray());
            group.addProperty("count", 0);
            groups.put(String.valueOf(i), group);
        }
        selectedGroup = "3";
    }

    /** Theme code of the poster on screen, as the device reports it in topScreenSoc. */
    public int posterThemeCode() {
        JsonObject group = groups.get(selectedGroup);
        JsonElement tagElement = group == null ? null : group.get("tag");
        String tag = tagElement == null || tagElement.isJsonNull() ? "" : tagElement.getAsString();
        switch (tag) {
            case "analog_clock0": return 7;
            case "analog_clock2": return 8;
            case "digital_clock0": return 9;
            case "digital_clock2": return 10;
            case "weather0": return 11;
            case "slideshow0": return 13;
        }
        if (tag.startsWith("ambient_")) return Integer.parseInt(tag.substring(8));
        // A distributed poster's group id is its theme code.
        if (distributedGroups.contains(selectedGroup) && selectedGroup.matches("\\d+")) return Integer.parseInt(selectedGroup);
        return 1;
    }

    static JsonArray ints(int... values) {
        JsonArray array = new JsonArray();
        for (int v : values) array.add(v);
        return array;
    }

    public synchronized String newId() {
        return String.valueOf(nextId.getAndIncrement());
    }

    /** Seconds since the epoch, strictly increasing so later changes always compare newer. */
    public synchronized int stamp() {
        lastStamp = Math.max((int) (System.currentTimeMillis() / 1000), lastStamp + 1);
        return lastStamp;
    }

    /** A record with the base fields every model carries. */
    public JsonObject newRecord(String id) {
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        int now = stamp();
        record.addProperty("creation", now);
        record.addProperty("modification", now);
        return record;
    }

    public long clockNowMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** Position in ms the player is at now. */
    public synchronized long playerPositionNow() {
        if ("play".equals(playerState)) {
            return playerPosition + (System.currentTimeMillis() - playStartedAt);
        }
        return playerPosition;
    }

    static long sizeOf(Map<String, Stored> store) {
        long size = 0;
        for (Stored s : store.values()) size += s.data == null ? 0 : s.data.length;
        return size;
    }

    public long posterStorageUsed() {
        return sizeOf(posterContents) + sizeOf(layouts) + sizeOf(resources);
    }

    public long playerStorageUsed() {
        return sizeOf(playerContents) + (playerBgm == null ? 0 : playerBgm.data.length);
    }
}
