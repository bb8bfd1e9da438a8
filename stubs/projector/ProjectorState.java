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
 * Stands in for the projector's memory (the device itself can't be had): the one FakeProjector
 * both faces share, plus the records only its web API keeps: timers, the player and its uploads,
 * the poster store. ProjectorHttpFace serves it over HTTP; the BLE face reads and changes the same
 * object, so power, volume, name, language, clock, projection values and the poster on screen are
 * one value whichever face sets them. Records are kept in the JSON form the web API reports.
 */
public class ProjectorState extends FakeProjector {
    /** A stored record and, for uploads, the bytes received. */
    public static final class Stored {
        public final JsonObject record;
        public byte[] data;

        Stored(JsonObject record, byte[] data) {
            this.record = record;
            this.data = data;
        }
    }

    /** Ids are never reused, not even by another projector in the same process. */
    private static final AtomicInteger nextId = new AtomicInteger(100);
    private int lastStamp;

    public String[] languages = {"ja_JP", "en_US", "fr_FR", "de_DE", "es_ES", "zh_CN"};
    public String timezone = "GMT+0";
    public long posterStorageSize = 1L << 30;
    public long playerStorageSize = 1L << 30;

    public final Map<String, JsonObject> timers = new LinkedHashMap<>();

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
    /** The group on screen; follows poster when the theme is set over BLE. */
    private String selectedGroup;

    public byte[] firmwarePackage;
    /** The package the last forced update installed. */
    public byte[] installedFirmware;

    public ProjectorState() {
        // The four ambient posters come with the device, under the ids the app selects them by.
        for (int i = 3; i <= 6; i++) {
            JsonObject group = newRecord(String.valueOf(i));
            group.addProperty("title", "ambient " + i);
            group.addProperty("tag", "ambient_" + i);
            group.add("contents", new JsonArray());
            group.addProperty("count", 0);
            groups.put(String.valueOf(i), group);
        }
        selectGroup("3");
    }

    public String newId() {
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

    /** A router's WPS button pushed nearby: a projector waiting in push-button mode joins its network. */
    public synchronized boolean wpsRouterPushed(String essid) {
        if (!wpsPbc) return false;
        wpsPbc = false;
        accessPoints.removeIf(ap -> ap.essid.equals(essid));
        accessPoints.add(new AccessPoint(Integer.parseInt(newId()), essid, null));
        staSsid = essid;
        staIp = endpointHost;
        return true;
    }

    public long clockNowMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** Position in ms the player is at now. */
    public long playerPositionNow() {
        if ("play".equals(playerState)) {
            return playerPosition + (System.currentTimeMillis() - playStartedAt);
        }
        return playerPosition;
    }

    public void selectGroup(String id) {
        selectedGroup = id;
        poster = themeCode(id);
    }

    /** The group on screen: when poster was changed over BLE, the group showing that theme. */
    public String selectedGroup() {
        if (themeCode(selectedGroup) != poster) {
            for (String id : groups.keySet()) {
                if (themeCode(id) == poster) selectedGroup = id;
            }
        }
        return selectedGroup;
    }

    /** Theme code of a group as the device reports it (topScreenSoc, BLE poster). */
    public int themeCode(String groupId) {
        JsonObject group = groupId == null ? null : groups.get(groupId);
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
        if (distributedGroups.contains(groupId) && groupId.matches("\\d+")) return Integer.parseInt(groupId);
        return 1;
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
