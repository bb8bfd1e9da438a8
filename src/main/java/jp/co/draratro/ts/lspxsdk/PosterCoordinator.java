/*
 * Controls a networked poster display through the Row*API request wrappers: it creates groups of
 * content, fills them and selects them, so the device shows a slideshow, clock, weather, blank,
 * ambient, web or distributed poster. connect caches one coordinator per "host:port" key. The
 * well-known groups (a slideshow pair, four clocks, weather, blank) live in static fields shared
 * by every coordinator. The load, ensure and initialize helpers find those groups by tag or create
 * them. Slideshow edits go to spareSlideshowGroup, and selecting it through startSlideshow or
 * changeTheme swaps it with slideshowGroup. Layouts are built as XML documents, written to a
 * temporary file and uploaded, and the device returns a layout id.
 */
package jp.co.draratro.ts.lspxsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.log.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.StringUtil;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.models.APIModelBase;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterContentList;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterTagList;
import jp.co.draratro.ts.lspxsdk.models.PosterCondition;
import jp.co.draratro.ts.lspxsdk.models.PosterConditionList;
import jp.co.draratro.ts.lspxsdk.models.PosterContent;
import jp.co.draratro.ts.lspxsdk.models.PosterContentList;
import jp.co.draratro.ts.lspxsdk.models.PosterCount;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.PosterPlaybackInterval;
import jp.co.draratro.ts.lspxsdk.models.PosterPlaybackOrder;
import jp.co.draratro.ts.lspxsdk.models.PosterResource;
import jp.co.draratro.ts.lspxsdk.models.SettingsApplication;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsPosterResume;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;
import jp.co.draratro.ts.lspxsdk.models.SettingsTime;
import jp.co.draratro.ts.lspxsdk.models.StorageOverflowException;
import jp.co.draratro.ts.lspxsdk.models.WelraRoBgmList;
import jp.co.draratro.ts.lspxsdk.models.WelraRoOrder;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;
import jp.co.draratro.ts.lspxsdk.poster.WebGroup;
import jp.co.draratro.ts.lspxsdk.web.RowDistributedPosterAPI;
import jp.co.draratro.ts.lspxsdk.web.RowPlayerAPI;
import jp.co.draratro.ts.lspxsdk.web.RowPosterAPI;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;
import jp.co.draratro.ts.lspxsdk.web.RowWelraRoPresetAPI;
import jp.co.draratro.ts.lspxsdk.web.RowWelraRoUserAPI;
import jp.co.draratro.ts.lspxsdk.web.TransferProgressListener;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("unused")
public final class PosterCoordinator {
    /**
     * Used by updateContent to pick a content priority: a random value, or the taken value divided
     * by 1000, taken as is or negated.
     */
    public enum SlideshowOrder {AtRandom, Ascending, Descending};

    /**
     * getCurrentTheme maps the selected group's tag onto these values. changeTheme resolves only
     * MySlideshow, the four clocks, Weather and Blank to a group. For Ambient, Web, Distributed
     * and UnKnown it sends no request and returns the value unchanged.
     */
    public enum PosterState {UnKnown, MySlideshow, DigitalClock1, DigitalClock2, AnalogClock1, AnalogClock2, Weather, Ambient, Web, Distributed, Blank};

    /**
     * One BGM entry built by getBgmContentsListForWelraRo from the same index of three parallel
     * arrays (ids, titles, tags). It is an inner class, so each instance keeps a reference to its
     * coordinator.
     */
    public class WelraRoBgmItem {
        public String mId;
        public String mTitle;
        public String mTag;

        WelraRoBgmItem(String id, String title, String tag) {
            mId = id;
            mTitle = title;
            mTag = tag;
        }
    }

    /**
     * Raw map from "host:port" key to PosterCoordinator. connect creates it lazily and clear
     * empties it after closing each entry.
     */
    private static ConcurrentHashMap coordinators;
    /**
     * Static, so one value is shared by every connect call. It is reset at the start of each
     * connect that misses the cache and read back through getLastError.
     */
    private static Exception lastError;

    /**
     * In milliseconds. createSlideshowLayoutId uses half of it, 5000, as the slide duration
     * whenever it is given an interval below 100.
     */
    final long defaultDelay = 10000;

    private RowPosterAPI posterApi;
    private RowWelraRoPresetAPI webPresetApi;
    private RowWelraRoUserAPI webUserApi;
    private RowSettingsAPI settingsApi;
    private RowDistributedPosterAPI distributedApi;

    /**
     * Cached by setIntervalForAll on its first successful getAmbientList call and reused
     * afterwards. Ambient groups created later are missed until close clears the cache, and a null
     * result (no ambient groups) is fetched again on each call.
     */
    private PosterGroup[] ambientGroups;

    /**
     * refreshing marks a background storage refresh in progress. refreshPending asks that thread
     * to run one more refresh when it ends.
     */
    private boolean refreshing = false;
    private boolean refreshPending = false;

    /**
     * lastStorageCheck is the wall-clock millisecond time at which the last background refresh
     * finished, and it starts at 0. lastStorage holds the last "/mnt/datafs" entry returned by
     * getSlideshowStorageState and is the fallback for the upload size check.
     */
    private long lastStorageCheck;
    private SettingsStorage lastStorage;

    /**
     * Set by uploadCancel and reset at the start of each upload. The transfer listeners copy it
     * into needCancel on every progress callback, but only when the caller passed a
     * ProcessingProgressListener.
     */
    private boolean uploadCancelled;

    private Gson gson = new Gson();

    private boolean closed;

    /**
     * These static fields are shared by every coordinator instance whatever its host. They are
     * filled lazily by the load, ensure and initialize helpers and reset by clear or
     * clearSlideshowGroup. slideshowGroup is the pair member treated as shown, and
     * spareSlideshowGroup is the one that receives edits.
     */
    private static PosterGroup slideshowGroup;
    private static PosterGroup spareSlideshowGroup;
    private static PosterGroup analogClock1Group;
    private static PosterGroup analogClock2Group;
    private static PosterGroup digitalClock1Group;
    private static PosterGroup digitalClock2Group;
    private static PosterGroup weatherGroup;
    private static PosterGroup blankGroup;

    private final String defaultClockTag = "analog_clock";
    /**
     * 1440 * 1000 = 1,440,000 ms, used as the slide duration of the layouts for the weather and
     * blank groups.
     */
    final long weatherInterval = 1440 * 1000;
    /**
     * defaultDuration (10,000 ms) is the slide duration of the default slideshow layout.
     * transitionDuration (3,000 ms) goes into the Transition element of every slideshow layout.
     */
    final long defaultDuration = 10 * 1000;
    final long transitionDuration = 3 * 1000;
    final long pollInterval = 1000;


    /**
     * Uses a player-backed poster API (usePlayer true).
     */
    public static PosterCoordinator connect(@NonNull String host, int port) {
        return connect(host, port, true);
    }
    /**
     * Uses the default port 80.
     */
    public static PosterCoordinator connect(String host, boolean usePlayer) {
        return connect(host, 80, usePlayer);
    }
    /**
     * Returns the cached coordinator for the host and port when there is one, and otherwise probes
     * the device and builds a new coordinator. A failed or throwing probe leaves the cache
     * unchanged and returns null, with the cause kept in lastError.
     */
    public static PosterCoordinator connect(@NonNull String host, int port, boolean usePlayer) {
        if (coordinators == null) coordinators = new ConcurrentHashMap();
        // A negative port falls back to 80, so connect("poster", -1, true) and connect("poster",
        // 80, true) share the key "poster:80".
        String key = host + ":" + String.valueOf(port >= 0 ? port : 80);
        // A cache hit sends no availability check and does not touch lastError.
        if (coordinators.containsKey(key)) return (PosterCoordinator) coordinators.get(key);

        lastError = null;
        try {
            // The probe uses the same "host:port" key that the API wrappers are built with.
            if (!RowPlayerAPI.isAvailable(key)) throw new IOException("No reply from " + key);
        }
        catch (Exception ex) {
            lastError = ex;
        }
        // When the availability check fails or throws, null is returned and the exception is kept for
        // getLastError().
        if (lastError != null) return null;

        PosterCoordinator coordinator = new PosterCoordinator(key, usePlayer);
        if (coordinators.putIfAbsent(key, coordinator) == null) coordinators.putIfAbsent(key, coordinator);
        return coordinator;
    }
    /**
     * Closing nulls each coordinator's API wrappers and marks it closed. A caller that still holds
     * one afterwards finds null wrappers on its next request. The static groups are dropped too,
     * so the next coordinator finds or recreates them.
     */
    public static void clear() {
        if (coordinators != null) {
            for (PosterCoordinator coordinator : (Collection<PosterCoordinator>) coordinators.values()) {
                coordinator.close();
            }
            coordinators.clear();
        }
        clearStaticGroups();
    }
    /**
     * Forces the next slideshow operation to find the slideshow pair again through
     * loadSlideshowGroups.
     */
    public static void clearSlideshowGroup() {
        slideshowGroup = null;
        spareSlideshowGroup = null;
    }
    public static Exception getLastError() {
        return lastError;
    }


    /**
     * Always rebuilds the pair through initializeSlideshowGroup, even if one already exists. The
     * contents of an existing slideshow0 group carry over and the older slideshow0 groups are
     * deleted.
     */
    public PosterGroup createPosterGroup() {
        initializeSlideshowGroup(null);
        return slideshowGroup;
    }
    /**
     * Deletes on the device every content id listed in either slideshow group, then writes each
     * group back with no contents and finally refreshes lastStorage synchronously. A failed delete
     * for one id is printed and the loop goes on. If updateGroup returns null, the static field
     * becomes null and the next slideshow call reloads the pair.
     */
    public void deleteAllContents() {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup != null && slideshowGroup.contents != null) {
            // The group's contents is a JsonElement, and getAsJsonArray throws
            // IllegalStateException if it is not an array.
            JsonArray ary = slideshowGroup.contents.getAsJsonArray();
            for (JsonElement elem : ary) {
                try {
                    posterApi.deleteContent(elem.getAsString());
                }
                catch (Exception ex) {ex.printStackTrace();}
            }
            slideshowGroup.contents = null;
            slideshowGroup = posterApi.updateGroup(slideshowGroup);
        }
        if (spareSlideshowGroup != null && spareSlideshowGroup.contents != null) {
            JsonArray ary = spareSlideshowGroup.contents.getAsJsonArray();
            for (JsonElement elem : ary) {
                try {
                    posterApi.deleteContent(elem.getAsString());
                }
                catch (Exception ex) {ex.printStackTrace();}
            }
            spareSlideshowGroup.contents = null;
            spareSlideshowGroup = posterApi.updateGroup(spareSlideshowGroup);
        }
        getSlideshowStorageState();
    }

    /**
     * The storage refresh runs on a background thread, so lastStorage is not yet updated when this
     * method returns.
     */
    public void deleteContent(@NonNull List<String> ids) {
        posterApi.deleteContent(ids);
        refreshStorageStateAsync();
    }

    public void deleteResource(@NonNull String id) throws IOException {
        posterApi.deleteResource(id);
        refreshStorageStateAsync();
    }


    /**
     * Gives each content a fresh random priority in [0, Integer.MAX_VALUE) on the device,
     * refetching it first. A content that cannot be fetched or updated is skipped silently. The
     * listener gets the 0-based index before the increment, then a final (n, n), so for 3 items it
     * sees (0,3), (1,3), (2,3), (3,3). The array returned is the input, not reordered; the order
     * lives in the device-side priorities.
     */
    public PosterContent[] orderByAtRandom(PosterContent[] posterContents, ProcessingProgressListener listener) {
        if (slideshowGroup == null) loadSlideshowGroups();

        int count = 0;
        for (APIModelBase model : posterContents) {
            try {
                PosterContent content = posterApi.getContent(model.id);
                if (content != null) {
                    // Math.random() is below 1.0, so the product stays under Integer.MAX_VALUE and
                    // the cast cannot overflow.
                    content.priority = (int) (Math.random() * Integer.MAX_VALUE);
                    posterApi.updateContent(content);
                }
            }
            catch (Exception ex) {}
            if (listener != null) listener.transferred(count++, posterContents.length);
        }
        if (listener != null) listener.transferred(posterContents.length, posterContents.length);
        return posterContents;
    }
    /**
     * Sets each content's priority to its taken value divided by 1000, trying the fetch twice. An
     * update is sent only when the priority actually changes, and failures are swallowed. The
     * listener receives the 0-based index of each item as it is handled.
     */
    public PosterContent[] orderByAscending(PosterContent[] posterContents, ProcessingProgressListener listener) {
        if (slideshowGroup == null) loadSlideshowGroups();

        int count = 0;
        for (APIModelBase model : posterContents) {
            PosterContent content = null;
            try {content = posterApi.getContent(model.id);}
            catch (Exception ex) {}
            if (content == null) {
                try {
                    content = posterApi.getContent(model.id);
                }
                catch (Exception ex) {}
            }
            if (content != null) {
                // For example, taken = 1,600,000,000,000 gives priority 1,600,000,000. Quotients
                // beyond the int range wrap through the narrowing cast.
                int priority = (int) (content.taken / 1000);
                if (content.priority != priority) {
                    content.priority = priority;
                    try {
                        posterApi.updateContent(content);
                    }
                    catch (Exception ex) {}
                }
            }
            if (listener != null) {
                listener.transferred(count++, posterContents.length);
            }
        }
        return posterContents;
    }
    /**
     * Same as orderByAscending but with the priority negated. Larger taken values therefore get
     * smaller priorities: taken 2,000,000 gives -2000 and taken 1,000,000 gives -1000.
     */
    public PosterContent[] orderByDescending(PosterContent[] posterContents, ProcessingProgressListener listener) {
        if (slideshowGroup == null) loadSlideshowGroups();

        int count = 0;
        for (APIModelBase model : posterContents) {
            PosterContent content = null;
            try {content = posterApi.getContent(model.id);}
            catch (Exception ex) {}
            if (content == null) {
                try {
                    content = posterApi.getContent(model.id);
                }
                catch (Exception ex) {}
            }
            if (content != null) {
                int priority = -(int) (content.taken / 1000);
                if (content.priority != priority) {
                    content.priority = priority;
                    try {
                        posterApi.updateContent(content);
                    }
                    catch (Exception ex) {}
                }
            }
            if (listener != null) {
                listener.transferred(count++, posterContents.length);
            }
        }
        if (listener != null) {
            listener.transferred(posterContents.length, posterContents.length);
        }
        return posterContents;
    }

    /**
     * Takes effect at the next progress callback of an upload in progress, and only if that upload
     * was started with a listener.
     */
    public void uploadCancel() {
        uploadCancelled = true;
    }
    @SneakyThrows
    public PosterGroup setSlideshowContents(@NonNull String[] ids) {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        JsonArray ary = new JsonArray();
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) ary.add(new JsonPrimitive(id));
        }

        PosterGroup updated = null;
        spareSlideshowGroup.contents = ary;
        try {
            updated = posterApi.updateGroup(spareSlideshowGroup);
        }
        catch (Exception ex) {}
        if (updated == null) {
            try {
                updated = posterApi.updateGroup(spareSlideshowGroup);
            }
            catch (Exception ex) {}
        }
        if (updated != null) {
            spareSlideshowGroup = updated;
        }
        return updated;
    }

    public PosterContent addContent(@NonNull File file) throws IOException {
        return addContent(file, "*/*", null, null);
    }

    /**
     * Delegates with no fixPriority, so the content's tag is left as the upload returned it.
     */
    public PosterContent addContentFixPriority(@NonNull File file, @Nullable String mime, @Nullable ProcessingProgressListener listener) throws IOException {
        return addContentFixPriority(file, mime, listener, null);
    }

    /**
     * Checks free space, uploads the file and then resets the content's priority to 0. This path
     * does not load or need the slideshow group pair. The first upload attempt swallows its
     * exception and the second is unguarded, so a second failure reaches the caller. A failure of
     * the final updateContent is swallowed and the uploaded content is returned as created.
     */
    public PosterContent addContentFixPriority(@NonNull File file, @Nullable String mime, @Nullable final ProcessingProgressListener listener, @Nullable String fixPriority) throws IOException {
        uploadCancelled = false;
        SettingsStorage storage = null;
        // If the first storage query fails or returns null it is retried after 100 ms. If the
        // retry throws, the cached lastStorage is used. If the retry returns null, no size check
        // is done.
        try {storage = getSlideshowStorageState();}
        catch (Exception ex) {}
        if (storage == null) {
            try {
                Thread.sleep(100);
                storage = getSlideshowStorageState();
            }
            catch (Exception ex) {
                storage = lastStorage;
            }
        }
        // The file must fit in storage.avail as reported by the device. With avail = 5,000,000 and
        // a 6,000,000-byte file, the upload is refused before any transfer starts.
        if (storage != null && file.length() > storage.avail) {
            throw new StorageOverflowException("Storage is almost full", 1, storage.avail, storage.size, storage.used);
        }

        PosterContent content = null;
        try {
            // Progress is forwarded to the caller, and the cancel flag is checked only when a
            // listener was supplied; without a listener the upload cannot be cancelled.
            content = posterApi.createContentFromFile(file, mime, new TransferProgressListener() {
                @Override
                public void failed(Exception ex) {
                    super.failed(ex);
                }

                @Override
                public void transferred(long position, long size) {
                    if (listener != null) {
                        listener.transferred(position, size);
                        super.needCancel = uploadCancelled;
                    }
                }
            }, null);
        }
        catch (Exception ex) {};
        if (content == null) {
            content = posterApi.createContentFromFile(file, mime, new TransferProgressListener() {
                @Override
                public void failed(Exception ex) {
                    super.failed(ex);
                }

                @Override
                public void transferred(long position, long size) {
                    if (listener != null) {
                        listener.transferred(position, size);
                        super.needCancel = uploadCancelled;
                    }
                }
            }, null);
        }
        if (content != null) {
            content.priority = 0;
            // The fixPriority string is written into the content's tag field, not its priority.
            if (fixPriority != null) {
                content.tag = fixPriority;
            }
            try {
                content = posterApi.updateContent(content);
            }
            catch (Exception ex) {};
        }

        return content;
    }

    public PosterContent updateContent(@NonNull PosterContent content) throws IOException {
        return updateContent(content, SlideshowOrder.AtRandom);
    }

    /**
     * Chooses a priority from the order and writes the content. Ascending and Descending need a
     * taken value, so if it is 0 or negative the content is refetched (up to two attempts) to get
     * one. If that fetch fails, taken stays as it is and the priority is computed from it. The
     * write is tried twice, and an IOException is raised only when both attempts fail.
     */
    public PosterContent updateContent(@NonNull PosterContent content, SlideshowOrder order) throws IOException {
        PosterContent updated = null;

        if (order == SlideshowOrder.AtRandom) {
            content.priority = (int)(Math.random() * Integer.MAX_VALUE);
        }
        else {
            if (content.taken <= 0) {
                PosterContent latest = null;
                try {
                    latest = posterApi.getContent(content.id);
                }
                catch (Exception ex) {}
                if (latest == null) {
                    try {
                        latest = posterApi.getContent(content.id);
                    }
                    catch (Exception ex) {}
                }
                if (latest != null) {
                    content.taken = latest.taken;
                }
            }

            if (order == SlideshowOrder.Ascending) {
                // The same formula as orderByAscending, for example taken = 3,000,000 gives 3000.
                // The Descending branch stores -3000 for it.
                content.priority = (int)(content.taken / 1000);
            }
            else if (order == SlideshowOrder.Descending) {
                content.priority = -(int)(content.taken / 1000);
            }
        }

        try {
            updated = posterApi.updateContent(content);
        }
        catch (Exception ex) {}
        if (updated == null) {
            try {
                updated = posterApi.updateContent(content);
            }
            catch (Exception ex) {}
        }
        if (updated == null) throw new IOException("Update Content failed ");

        return updated;
    }

    /**
     * Delegates with no tag.
     */
    public PosterContent addContent(@NonNull File file, @Nullable String mime, @Nullable ProcessingProgressListener listener) throws IOException {
        return addContent(file, mime, listener, null);
    }

    /**
     * Uploads a file as a new content, names it after the file and stores the given MIME type as
     * its type. The slideshow pair must exist or be creatable, although the new content is not
     * added to either group here; setSlideshowContents does that. The storage check and the two
     * upload attempts work as in addContentFixPriority. If no content results, an IOException is
     * raised.
     */
    public PosterContent addContent(@NonNull File file, @Nullable String mime, @Nullable final ProcessingProgressListener listener, @Nullable String tag) throws IOException {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        uploadCancelled = false;
        SettingsStorage storage = null;
        try {
            storage = getSlideshowStorageState();
        }
        catch (Exception ex) {}
        if (storage == null) {
            try {
                Thread.sleep(100);
                storage = getSlideshowStorageState();
            }
            catch (Exception ex) {
                storage = lastStorage;
            }
        }
        if (storage != null && file.length() > storage.avail) {
            throw new StorageOverflowException("Storage is almost full", 1, storage.avail, storage.size, storage.used);
        }

        PosterContent content = null;
        try {
            content = posterApi.createContentFromFile(file, mime, new TransferProgressListener() {
                @Override
                public void failed(Exception ex) {
                    super.failed(ex);
                }

                @Override
                public void transferred(long position, long size) {
                    if (listener != null) {
                        listener.transferred(position, size);
                        super.needCancel = uploadCancelled;
                    }
                }
            }, tag);
        }
        catch (Exception ex) {};
        if (content == null) {
            content = posterApi.createContentFromFile(file, mime, new TransferProgressListener() {
                @Override
                public void failed(Exception ex) {
                    super.failed(ex);
                }

                @Override
                public void transferred(long position, long size) {
                    if (listener != null) {
                        listener.transferred(position, size);
                        super.needCancel = uploadCancelled;
                    }
                }
            }, tag);
        }
        // A failed metadata update is swallowed, and the content is returned without the new title
        // and type.
        if (content != null) {
            content.title = file.getName();
            content.type = mime;
            try {
                content = posterApi.updateContent(content);
            }
            catch (Exception ex) {};
        }

        if (content == null) {
            throw new IOException("Upload Content failed ");
        }

        return content;
    }

    public PosterResource addResource(@NonNull File file, @Nullable ProcessingProgressListener listener) {
        return null;
    }

    /**
     * Returns the device's time setting, or -1 when the request gives nothing back.
     */
    public long getLocalTime() {
        SettingsTime current = settingsApi.getTimeSetting();
        if (current != null) return current.time;
        return -1;
    }
    /**
     * Always sends the time with timezone "GMT+0". Returns the time the device reports after the
     * change, or -1.
     */
    public long setLocalTime(long time) {
        SettingsTime req = new SettingsTime();
        req.time = time;
        req.timezone = "GMT+0";
        SettingsTime current = settingsApi.setTimeSetting(req);
        if (current != null) return current.time;
        return -1;
    }

    public SettingsBasicState getBasicState() {
        return settingsApi.getBasicState();
    }

    public SettingsApplication getApplicationSettings() {
        return settingsApi.getApplicationState();
    }

    /**
     * The device must echo back exactly the requested interval; any other value, or no reply,
     * raises IOException.
     */
    public void setPlaybackInterval(long interval) throws IOException {
        PosterPlaybackInterval resp = posterApi.setPlaybackInterval(interval);
        if (resp == null || resp.value != interval) throw new IOException("Failed");
    }
    /**
     * Returns 0 when the device gives no interval.
     */
    public long getPlaybackInterval() {
        PosterPlaybackInterval interval = posterApi.getPlaybackInterval();
        if (interval != null) {
            return interval.value;
        }
        return 0;
    }

    /**
     * Sends a body of the form {"value": "<order name>"} to the playback-order endpoint of the
     * given group.
     */
    public PosterPlaybackOrder setPosterSlideshowPlaybackOrder(String id, PlaybackOrder order) {
        JsonObject o = new JsonObject();
        o.add("value", new JsonPrimitive(order.getName()));
        String req = gson.toJson(o);
        return posterApi.updatePlaybackOrder(id, req);
    }

    /**
     * Writes the order to both slideshow groups, so whichever group is shown after the next swap
     * carries it. Only the spare group's response is returned.
     */
    public PosterPlaybackOrder setPosterSlideshowPlaybackOrder(PlaybackOrder order) throws IOException {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        setPosterSlideshowPlaybackOrder(slideshowGroup.id, order);
        return setPosterSlideshowPlaybackOrder(spareSlideshowGroup.id, order);
    }

    /**
     * Reads the spare group's order first and falls back to the shown group when the spare returns
     * nothing.
     */
    public PosterPlaybackOrder getPosterSlideshowPlaybackOrder() throws IOException {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        PosterPlaybackOrder order = posterApi.getPlaybackOrder(spareSlideshowGroup.id);
        if (order == null) return posterApi.getPlaybackOrder(slideshowGroup.id);
        return order;
    }

    /**
     * Scans the directory-usage entries for the one titled "/mnt/datafs", caches it in lastStorage
     * and returns it. Returns null when no entry matches, and in that case lastStorage keeps its
     * older value.
     */
    public SettingsStorage getSlideshowStorageState() {
        SettingsStorage[] storages = settingsApi.getDirectoryUsage();
        if (storages != null) {
            for (SettingsStorage storage : storages) {
                if (storage.title.equals("/mnt/datafs")) {
                    lastStorage = storage;
                    return storage;
                }
            }
        }
        return null;
    }
    /**
     * Returns false when the device gives no resume information.
     */
    public boolean getPosterResumeInfo() {
        SettingsPosterResume data = settingsApi.getPosterResumeInfo();
        if (data != null) return data.posterResume;
        return false;
    }
    /**
     * Succeeds only when the device echoes the requested mode back; otherwise IOException.
     */
    public void setPosterResumeMode(boolean posterResume) throws IOException {
        SettingsPosterResume req = new SettingsPosterResume(posterResume);
        SettingsPosterResume res = settingsApi.setPosterResumeMode(req);
        if (res == null || res.posterResume != posterResume) throw new IOException("Failed");
    }

    /**
     * Builds a new slideshow layout for the interval, then puts the same layout id on every
     * ambient group. If an ambient theme is shown, the device is moved to Blank while the groups
     * change and the same ambient is selected again afterwards. An empty layout id stops the
     * method before any ambient group is touched.
     */
    public void setIntervalForAll(long interval) throws IOException {
        String layoutId = setIntervalForSlideshow(interval);
        if (TextUtils.isEmpty(layoutId)) throw new IOException("Failed");

        Ambient currentAmbient = (getCurrentTheme() == PosterState.Ambient) ? getCurrentAmbient() : null;
        if (currentAmbient != null) changeTheme(PosterState.Blank);

        // Uses the instance cache when it exists, so ambient groups are listed only once per
        // coordinator.
        if (ambientGroups == null) ambientGroups = getAmbientList();
        if (ambientGroups != null) {
            for (PosterGroup group : ambientGroups) {
                group.layout = layoutId;
                posterApi.updateGroup(group);
            }
        }

        if (currentAmbient != null) changeAmbient(currentAmbient);
    }

    /**
     * Always reloads the slideshow pair from the device, then gives the spare group a new
     * CrossFade layout with the given interval. The shown group keeps its old layout until
     * startSlideshow selects the spare. The layout id is returned even if the group update
     * returned null.
     */
    public String setIntervalForSlideshow(long interval) throws IOException {
        loadSlideshowGroups();
        String layoutId = createSlideshowLayoutId(interval, "CrossFade");
        spareSlideshowGroup.layout = layoutId;

        PosterGroup updated = posterApi.updateGroup(spareSlideshowGroup);
        if (updated != null) {
            spareSlideshowGroup = updated;
        }
        return layoutId;
    }

    public PosterGroupList getGroupList() {
        return posterApi.getGroupList();
    }
    public PosterContent getContentDetail(String id) {
        return posterApi.getContent(id);
    }
    /**
     * Chooses the preset or user API by the group's exact tag; any other tag gives null.
     */
    public WelraRoOrder getWelraRoPlaybackOrder(WebGroup group) {
        if (group.tag.equals("web_preset")) return webPresetApi.getPlaybackOrder(group.id);
        else if (group.tag.equals("web_user")) return webUserApi.getPlaybackOrder(group.id);
        return null;
    }
    /**
     * The params string is sent as {"value": params}. Tags other than "web_preset" and "web_user"
     * send nothing and return null.
     */
    public WelraRoOrder setWelraRoPlaybackOrder(WebGroup group, String params) {
        JsonObject o = new JsonObject();
        o.add("value", new JsonPrimitive(params));
        String req = gson.toJson(o);
        if (group.tag.equals("web_preset")) return webPresetApi.updatePlaybackOrder(group.id, req);
        else if (group.tag.equals("web_user")) return webUserApi.updatePlaybackOrder(group.id, req);
        return null;
    }
    /**
     * A selected group whose tag starts with "done" counts as a distributed poster. Unlike
     * getCurrentTheme, a null tag gives null here rather than the distributed case.
     */
    public String getCurrentDistributedPosterId() {
        APIModelBase model = posterApi.getSelectedGroup();
        if (model.tag == null) return null;
        if (model.tag.startsWith("done"))
            return model.id;
        return null;
    }

    /**
     * Selects at once, then a background thread checks again after 500 ms and selects again only
     * if the device reports a different group.
     */
    public void changeDistributedPoster(String groupId) {
        selectGroup(groupId);
        new Thread(new Runnable() {public void run() { selectGroupWithRetry(groupId);}}).start();
    }

    /**
     * Returns the spare group's content ids, refetching the group when its cached contents are
     * null. The spare group holds the latest edits from setSlideshowContents.
     */
    @SneakyThrows
    public String[] getContentsListForSlideshow() {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        if (spareSlideshowGroup.contents == null) {
            spareSlideshowGroup = posterApi.getGroup(spareSlideshowGroup.id);
        }

        JsonArray ary = spareSlideshowGroup.contents.getAsJsonArray();
        List<String> lst = new ArrayList<>();
        for (JsonElement elem : ary) {
            lst.add(elem.getAsString());
        }
        return lst.toArray(new String[lst.size()]);
    }
    /**
     * Only tags starting with "ambient_" count here, while getCurrentTheme also accepts a bare
     * "ambient" prefix. The result is a new Ambient built from the selected group's fields.
     */
    @Nullable
    public Ambient getCurrentAmbient() {
        PosterGroup group = posterApi.getSelectedGroup();
        if (group.tag != null && group.tag.startsWith("ambient_")) {
            return new Ambient(group.id, group.title, group.layout, group.count, group.thumbnail, group.creation, group.modification, group.contents, group.tag);
        }
        return null;
    }
    /**
     * Resolves the theme from the selected group's tag: a missing group gives UnKnown, and a null
     * tag or exactly "done" gives Distributed. Clock, weather and slideshow tags must match
     * exactly ("analog_clock0" is AnalogClock1), while ambient is matched by prefix. Any other
     * tag, including "blank", gives UnKnown.
     */
    public PosterState getCurrentTheme() {
        APIModelBase model = posterApi.getSelectedGroup();
        if (model == null) return PosterState.UnKnown;
        if (model.tag == null) return PosterState.Distributed;

        if (model.tag.equals("analog_clock0")) return PosterState.AnalogClock1;
        else if (model.tag.equals("analog_clock2")) return PosterState.AnalogClock2;
        else if (model.tag.equals("digital_clock0")) return PosterState.DigitalClock1;
        else if (model.tag.equals("digital_clock2")) return PosterState.DigitalClock2;
        else if (model.tag.equals("weather0")) return PosterState.Weather;
        else if (model.tag.equals("slideshow0")) return PosterState.MySlideshow;
        else if (model.tag.startsWith("ambient_") || model.tag.startsWith("ambient")) return PosterState.Ambient;
        else if (model.tag.equals("web_preset") || model.tag.equals("web_user")) return PosterState.Web;
        else if (model.tag.equals("done")) return PosterState.Distributed;

        return PosterState.UnKnown;
    }
    /**
     * Same immediate select plus delayed re-check as changeDistributedPoster.
     */
    public void changeAmbient(Ambient ambient) {
        selectGroup(ambient.id);
        new Thread(new Runnable() {public void run() { selectGroupWithRetry(ambient.id);}}).start();
    }
    /**
     * Lists all groups, with the second request unguarded, and decodes each one as an Ambient. A
     * group is kept when its tag starts with "ambient_", or, failing that, when its title starts
     * with "ambient". Returns null rather than an empty array when none match.
     */
    public Ambient[] getAmbientList() {
        List<Ambient> lst = new ArrayList<>();
        PosterGroupList groupList = null;
        try {groupList = posterApi.getGroupList();}
        catch (Exception ex) {}
        if (groupList == null) groupList = posterApi.getGroupList();
        Ambient[] list = gson.fromJson(groupList.list, Ambient[].class);

        for (Ambient ambient : list) {
            if (ambient == null || ambient.tag == null || !ambient.tag.startsWith("ambient_")) {
                if (ambient == null || ambient.title == null || !ambient.title.startsWith("ambient")) continue;
            }
            lst.add(ambient);
        }

        if (lst.size() > 0) return lst.toArray(new Ambient[lst.size()]);
        return null;
    }

    /**
     * Same immediate select plus delayed re-check as changeAmbient.
     */
    public void changeWelraRo(WebGroup group) {
        selectGroup(group.id);
        new Thread(new Runnable() {public void run() { selectGroupWithRetry(group.id);}}).start();
    }
    /**
     * Prefix matching here also accepts tags such as "web_user2", which getWelraRoPlaybackOrder
     * and others do not accept because they need an exact tag.
     */
    public WebGroup getCurrentWelraRo() {
        PosterGroup current = posterApi.getSelectedGroup();
        if (current.tag != null && (current.tag.startsWith("web_preset") || current.tag.startsWith("web_user"))) {
            return new WebGroup(current.id, current.title, current.layout, current.count, current.thumbnail, current.creation, current.modification, current.contents, current.tag);
        }
        return null;
    }
    /**
     * Decodes the BGM list's contents, titles and tags into three arrays and pairs them by index,
     * so titles and tags must have at least as many entries as contents. Any tag other than
     * "web_preset" goes to the user API.
     */
    @NonNull
    public List<WelraRoBgmItem> getBgmContentsListForWelraRo(WebGroup group) {
        WelraRoBgmList bgmList;

        if (group.tag.equals("web_preset")) bgmList = webPresetApi.getBgmContents(group.id);
        else bgmList = webUserApi.getBgmContents(group.id);

        String[] id = gson.fromJson(bgmList.contents, String[].class);
        String[] title = gson.fromJson(bgmList.titles, String[].class);
        String[] tag = gson.fromJson(bgmList.tags, String[].class);

        List<WelraRoBgmItem> lst = new ArrayList<>();
        for (int i = 0; i < id.length; i++) {
            lst.add(new WelraRoBgmItem(id[i], title[i], tag[i]));
        }
        return lst;
    }
    /**
     * The request carries only the group id and the non-empty ids. A tag that is neither preset
     * nor user sends nothing and returns null.
     */
    public PosterGroup updateBgmForWelraRo(String[] ids, WebGroup group) {
        JsonArray ary = new JsonArray();
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) ary.add(new JsonPrimitive(id));
        }

        PosterGroup req = new PosterGroup(group.id, null, null, 0, null, 0, 0, ary, null);

        PosterGroup res = null;
        if (group.tag.equals("web_preset")) {
            res = webPresetApi.updateBgmList(req, group.id);
        }
        else if (group.tag.equals("web_user")){
            res = webUserApi.updateBgmList(req, group.id);
        }
        return res;
    }
    /**
     * Replaces the group's contents with the single id. An empty id sends an empty array, which
     * leaves the group with no contents.
     */
    public void setWebPresetPosterContents(String groupId, @NonNull String id) throws IOException {
        JsonArray ary = new JsonArray();
        if (!TextUtils.isEmpty(id)) ary.add(new JsonPrimitive(id));

        PosterGroup req = new PosterGroup();
        req.contents = ary;

        webPresetApi.updateGroup(groupId, req);
    }
    /**
     * Same as the preset variant, sent through the user API.
     */
    public void setWebUserPosterContents(String groupId, @NonNull String id) throws IOException {
        JsonArray ary = new JsonArray();
        if (!TextUtils.isEmpty(id)) ary.add(new JsonPrimitive(id));

        PosterGroup req = new PosterGroup();
        req.contents = ary;

        webUserApi.updateGroup(groupId, req);
    }
    /**
     * Returns num_photos, or 0 when no count is returned.
     */
    public int getWebPresetPosterCount(String groupId) {
        PosterCount count = webPresetApi.getCount(groupId);
        if (count != null) return count.num_photos;
        return 0;
    }
    public int getWebUserPosterCount(String groupId) {
        PosterCount count = webUserApi.getCount(groupId);
        if (count != null) return count.num_photos;
        return 0;
    }
    /**
     * Returns false for a null group or an unrecognised tag without sending anything.
     */
    public boolean deleteWelraRoContents(WebGroup group) {
        if (group == null) return false;

        if (group.tag.equals("web_preset")) {
            return webPresetApi.deleteAllContents(group.id);
        }
        else if (group.tag.equals("web_user")) {
            return webUserApi.deleteAllContents(group.id);
        }
        return false;
    }
    public DistributedPosterTagList getDistributedPosterTags() {
        return distributedApi.getTagList();
    }
    public boolean deleteDistributedPosterPhotos(String groupId) {
        return distributedApi.deleteAllPhotos(groupId);
    }
    /**
     * Reads the group's current BGM ids, writes an empty BGM list to the group and then deletes
     * each old content. An IOException from the list update returns false before anything is
     * deleted.
     */
    public boolean deleteDistributedPosterBGM(String groupId) {
        try {
            List<String> contentIds = getDistributedPosterBgmContentList(groupId);
            List<String> bgmList = new ArrayList<>();
            createDistributedGroup(groupId, bgmList, false);
            for(String contentId : contentIds) {
                posterApi.deleteContent(contentId);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    /**
     * Success means the device echoed the same title; the tag in the response is not checked.
     */
    public boolean updateDistributedPoster(String groupId, String title, String tag) throws IOException {
        PosterGroup req = new PosterGroup(groupId, title, null, 0, null, 0, 0, null, tag);
        PosterGroup res = distributedApi.updatePoster(req, groupId);
        return res != null && title.equals(res.title);
    }
    /**
     * Both add methods replace the group's list with the given ids through createDistributedGroup.
     */
    public PosterGroup addBgmContentToDistributedPosterGroup(String groupId, List<String> bgmList) throws IOException {
        return createDistributedGroup(groupId, bgmList, false);
    }
    public PosterGroup addImageContentToDistributedPosterGroup(String groupId, List<String> imageList) throws IOException {
        return createDistributedGroup(groupId, imageList, true);
    }
    /**
     * Decodes the contents JSON into a String array. The list from Arrays.asList is fixed-size,
     * while the empty fallback is a modifiable ArrayList.
     */
    public List<String> getDistributedPosterBgmContentList(String groupId) {
        DistributedPosterContentList list = distributedApi.getBgmContentList(groupId);
        List<String> result = new ArrayList<>();
        if (list != null) {
            result = Arrays.asList(gson.fromJson(list.contents.toString(), String[].class));
        }
        return result;
    }
    /**
     * Same decoding as the BGM list, on the image endpoint.
     */
    public List<String> getDistributedPosterImageContentList(String groupId) {
        DistributedPosterContentList list = distributedApi.getImageContentList(groupId);
        List<String> result = new ArrayList<>();
        if (list != null) {
            result = Arrays.asList(gson.fromJson(list.contents.toString(), String[].class));
        }
        return result;
    }
    public String getWebUserPosterTitle(String groupId) {
        PosterGroup group = webUserApi.getGroup(groupId);
        if (group != null) return group.title;
        return null;
    }
    /**
     * Success means the title came back unchanged from the device.
     */
    public boolean updateWebUserPosterTitle(String groupId, String title) throws IOException {
        PosterGroup req = new PosterGroup(groupId, title, null, 0, null, 0, 0, null, null);
        PosterGroup res = webUserApi.updatePosterTitle(groupId, req);
        return res != null && title.equals(res.title);
    }
    public PosterGroup updateGroup(PosterGroup group) {
        return posterApi.updateGroup(group);
    }
    /**
     * Success needs the echoed title and tag to match the request, with null and empty treated as
     * equal. A group without an id returns false before any request, and an IOException gives
     * false.
     */
    public boolean updateDistributedPosterGroup(PosterGroup group) {
        if (group == null || TextUtils.isEmpty(group.id)) return false;

        try {
            PosterGroup result = distributedApi.updateGroup(group);
            if (TextUtils.isEmpty(group.title) ? TextUtils.isEmpty(result.title) : group.title.equals(result.title)) {
                if (TextUtils.isEmpty(group.tag) ? TextUtils.isEmpty(result.tag) : group.tag.equals(result.tag)) {
                    return true;
                }
            }
        }
        catch (IOException e) {}
        return false;
    }
    /**
     * Resolves the theme to a group id, loading or creating the group when it is not cached, and
     * returns without any change if none is available. It stops the running application, selects
     * the group unless it is already shown, and posts an initial condition. A background thread
     * re-checks the selection after 500 ms and fills the weather group when it has no content.
     */
    public PosterState changeTheme(PosterState theme) throws IOException {
        String groupId = null;
        if (theme == PosterState.MySlideshow) {
            // The slideshow theme selects the spare group, the one that holds the latest edits.
            if (spareSlideshowGroup == null) {
                loadSlideshowGroups();
                if (spareSlideshowGroup == null) return theme;
            }
            groupId = spareSlideshowGroup.id;
        }
        else if (theme == PosterState.AnalogClock1) {
            if (analogClock1Group == null) {
                loadClockGroups();
                if (analogClock1Group == null) return theme;
            }
            groupId = analogClock1Group.id;
        }
        else if (theme == PosterState.AnalogClock2) {
            if (analogClock2Group == null) {
                loadClockGroups();
                if (analogClock2Group == null) return theme;
            }
            groupId = analogClock2Group.id;
        }
        else if (theme == PosterState.DigitalClock1) {
            if (digitalClock1Group == null) {
                loadClockGroups();
                if (digitalClock1Group == null) return theme;
            }
            groupId = digitalClock1Group.id;
        }
        else if (theme == PosterState.DigitalClock2) {
            if (digitalClock2Group == null) {
                loadClockGroups();
                if (digitalClock2Group == null) return theme;
            }
            groupId = digitalClock2Group.id;
        }
        else if (theme == PosterState.Weather) {
            if (weatherGroup == null) {
                ensureWeatherGroups();
                if (weatherGroup == null) return theme;
            }
            groupId = weatherGroup.id;
        }
        else if (theme == PosterState.Blank) {
            // The blank group is found or created together with the weather group.
            if (blankGroup == null) {
                ensureWeatherGroups();
                if (blankGroup == null) return theme;
            }
            groupId = blankGroup.id;
        }

        if (groupId != null) {
            stopApplication();
            APIModelBase current = posterApi.getSelectedGroup();
            // MySlideshow is selected again even when already shown, so the role swap below runs
            // on every call.
            if (current == null || !current.id.equals(groupId) || theme == PosterState.MySlideshow) {
                PosterGroup group = posterApi.setSelectedGroup(groupId);
                if (group != null) {
                    createInitialCondition(groupId);
                }
                // After the spare is selected, the roles swap: the selected group becomes
                // slideshowGroup, and the previous one becomes the spare, seeded with the selected
                // group's contents so later edits start from what is shown.
                if (group != null && spareSlideshowGroup != null && group.id.equals(spareSlideshowGroup.id)) {
                    PosterGroup backup = slideshowGroup;
                    slideshowGroup = spareSlideshowGroup;
                    spareSlideshowGroup = backup;
                    spareSlideshowGroup.contents = group.contents;
                }
                final String targetId = groupId;
                // Runs after the first selection. When the target is the weather group and its
                // first content id is empty or missing, applyWeather(1) fills it.
                new Thread(new Runnable() {public void run() {
                    selectGroupWithRetry(targetId);
                    if (weatherGroup != null && weatherGroup.id.equals(targetId)) {
                        if (weatherGroup.contents != null) {
                            JsonArray ary = weatherGroup.contents.getAsJsonArray();
                            String id = ary.size() > 0 ? ary.get(0).getAsString() : "";
                            if (!StringUtil.isNullOrEmpty(id)) return;
                        }
                        try {applyWeather(1);}
                        catch (IOException ex) {ex.printStackTrace();}
                    }
                }}).start();
            }
        }
        return theme;
    }

    /**
     * Types 1, 2, 4 and 5 map onto the four clock themes and return. Any other type, or one of
     * those four when changeTheme throws, goes on to a group tagged "analog_clock" plus the type.
     * For example type 3 uses the tag "analog_clock3" and the title "Analog Clock 3", with a
     * layout of clock design "3" created if no such group exists.
     */
    public void applyClock(int type) {
        try {
            if (type == 1) {
                changeTheme(PosterState.AnalogClock1); return;
            }
            else if (type == 2) {
                changeTheme(PosterState.AnalogClock2); return;
            }
            else if (type == 4) {
                changeTheme(PosterState.DigitalClock1); return;
            }
            else if (type == 5) {
                changeTheme(PosterState.DigitalClock2); return;
            }
        }
        catch (IOException ex) {ex.printStackTrace();}

        String clockTag = "analog_clock" + String.valueOf(type);
        PosterGroup clockGroup = null;

        try {
            PosterGroupList groups = posterApi.getGroupList();
            PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
            // When several groups carry the tag, the last one in the list wins.
            for (PosterGroup group : arry) {
                if (group != null && group.tag != null && group.tag.equals(clockTag)) {
                    clockGroup = group;
                }
            }
        }
        catch (Exception ex) {ex.printStackTrace();}

        if (clockGroup == null) {
            String layoutId = createClockLayout(String.valueOf(type));
            PosterGroup group = new PosterGroup();
            group.tag = clockTag;
            group.layout = layoutId;
            group.title = "Analog Clock " + String.valueOf(type);

            try {clockGroup = posterApi.createGroup(group);}
            catch (Exception ex) {ex.printStackTrace();}
        }
        if (clockGroup != null) {
            SettingsApplication settings = new SettingsApplication();
            settings.app = "stop";

            try {
                SettingsApplication res = settingsApi.getApplicationState();
                if (res != null) {
                    // The running application is stopped unless its lower-cased value is "16". A
                    // null state skips the stop but still selects the clock.
                    if (!res.app.toLowerCase().equals("16"))
                        settingsApi.setApplicationState(settings);
                }
                PosterGroup selectedGroup = posterApi.setSelectedGroup(clockGroup.id);
                if (selectedGroup != null) {
                    createInitialCondition(selectedGroup.id);
                }
            }
            catch (Exception ex) {ex.printStackTrace();}
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Looks up a content tagged "weather_%04d" or "weather%04d" and makes it the weather group's
     * only content; weatherId 7 is looked up as "weather_0007" or "weather0007", and the first
     * match wins. When the weather theme is shown, the device goes to Blank during the update and
     * back to Weather afterwards. selected starts true, so if getCurrentTheme throws the theme is
     * treated as shown.
     */
    public void applyWeather(int weatherId) throws IOException {
        String weatherTag1 = String.format("weather_%04d", weatherId);
        String weatherTag2 = String.format("weather%04d", weatherId);

        if (weatherGroup == null) ensureWeatherGroups();

        boolean selected = true;
        PosterContentList contentList = posterApi.getContentList();
        JsonArray array = new JsonArray();
        PosterContent[] contents = gson.fromJson(contentList.list, PosterContent[].class);
        for (PosterContent content : contents) {
            if (content.tag != null) {
                if (weatherTag1.equals(content.tag) || weatherTag2.equals(content.tag)) {
                    array.add(new JsonPrimitive(content.id));
                    break;
                }
            }
        }

        try {
            selected = getCurrentTheme() == PosterState.Weather;
        }
        catch (Exception ex) {}
        // A group already holding the content found for this weatherId while the weather theme is
        // shown makes the call a no-op.
        if (selected && weatherGroup.contents != null) {
            // JsonArray equality compares elements, so a group that already holds exactly this
            // content id while weather is shown causes no change.
            if (array.size() > 0 && weatherGroup.contents.getAsJsonArray().equals(array)) {
                // Same weatherId.
                return;
            }
        }

        // The 300 ms pause after switching to Blank comes before the weather group is rewritten.
        if (selected) {
            try {
                changeTheme(PosterState.Blank);
                Thread.sleep(300);
            }
            catch (InterruptedException ex) { ex.printStackTrace(); }
            catch (Exception ex) {}
        }

        // If no content matched, the array is empty and the group is cleared.
        weatherGroup.contents = array;
        PosterGroup updated = null;
        try {
            updated = posterApi.updateGroup(weatherGroup);
        }
        catch (Exception ex) {}
        // The group update is tried twice, and the cached group is replaced only by a non-null
        // response.
        if (updated == null) {
            try {
                updated = posterApi.updateGroup(weatherGroup);
            }
            catch (Exception ex) {}
        }
        if (updated != null) {
            weatherGroup = updated;
        }

        if (selected) changeTheme(PosterState.Weather);
    }

    /**
     * Like applyWeather, but it always switches away from weather before the update and back to it
     * afterwards. It raises IOException when no content has either weather tag, and it writes the
     * group only once with no retry.
     */
    public void _debug_setWeatherContent(int weatherId) throws IOException {
        String weatherTag1 = String.format("weather_%04d", weatherId);
        String weatherTag2 = String.format("weather%04d", weatherId);

        if (weatherGroup == null) ensureWeatherGroups();
        if (weatherGroup == null) return;

        if (getCurrentTheme() == PosterState.Weather) {
            changeTheme(PosterState.Blank);
            try {Thread.sleep(300);}
            catch (InterruptedException ex) {ex.printStackTrace();}
        }

        PosterContentList contentList = posterApi.getContentList();
        JsonArray array = new JsonArray();
        PosterContent[] contents = gson.fromJson(contentList.list, PosterContent[].class);
        for (PosterContent content : contents) {
            if (content.tag != null) {
                if (weatherTag1.equals(content.tag) || weatherTag2.equals(content.tag)) {
                    array.add(new JsonPrimitive(content.id));
                    break;
                }
            }
        }
        if (array.size() == 0) {
            throw new IOException("Could not find " + String.valueOf(weatherId) + " : " + weatherTag1);
        }

        weatherGroup.contents = array;
        PosterGroup updated = posterApi.updateGroup(weatherGroup);
        if (updated != null) weatherGroup = updated;

        changeTheme(PosterState.Weather);

    }

    /**
     * All five wrappers target the same "host:port" key; usePlayer is passed only to the poster
     * API.
     */
    private PosterCoordinator(String host, boolean usePlayer) {
        posterApi = new RowPosterAPI(host, usePlayer);
        webPresetApi = new RowWelraRoPresetAPI(host);
        webUserApi = new RowWelraRoUserAPI(host);
        settingsApi = new RowSettingsAPI(host);
        distributedApi = new RowDistributedPosterAPI(host);
        closed = false;
    }

    /**
     * Nulls the wrappers and the Gson instance, so any later request on this instance fails on a
     * null field. The static groups are left as they are; only clear resets them.
     */
    private void close() {
        ambientGroups = null;
        posterApi = null;
        webPresetApi = null;
        webUserApi = null;
        distributedApi = null;
        settingsApi = null;
        gson = null;

        closed = true;
    }

    private static void clearStaticGroups() {
        slideshowGroup = null;
        spareSlideshowGroup = null;
        analogClock1Group = null;
        analogClock2Group = null;
        digitalClock1Group = null;
        digitalClock2Group = null;
        weatherGroup = null;
        blankGroup = null;
    }
    /**
     * Refetches the group list, with the second attempt unguarded, and reassigns the four clock
     * fields and the weather field by exact tag; the last match wins. Missing clocks are created,
     * each of which also deletes other groups with its tag. The weather group is only looked up
     * here, and the blank group is not touched.
     */
    private void loadClockGroups() {
        PosterGroupList groups = null;
        try {groups = posterApi.getGroupList();}
        catch (Throwable ex) {ex.printStackTrace();}
        if (groups == null) groups = posterApi.getGroupList();

        analogClock1Group = null;
        analogClock2Group = null;
        digitalClock1Group = null;
        digitalClock2Group = null;
        weatherGroup = null;
        PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
        for (PosterGroup group : arry) {
            if (group != null && group.tag != null) {
                switch (group.tag) {
                    case "analog_clock0": analogClock1Group = group; break;
                    case "analog_clock2": analogClock2Group = group; break;
                    case "digital_clock0": digitalClock1Group = group; break;
                    case "digital_clock2": digitalClock2Group = group; break;
                    case "weather0": weatherGroup = group; break;
                }
            }
        }
        if (analogClock1Group == null) initializeForAnalogClock(null);
        if (analogClock2Group == null) initializeForAnalogClock2(null);
        if (digitalClock1Group == null) initializeForDigitalClock(null);
        if (digitalClock2Group == null) initializeForDigitalClock2(null);
    }
    /**
     * Takes the first two slideshow0 groups in the list and makes the one with the later
     * modification value slideshowGroup. If the device currently shows the spare, the two are
     * swapped so that slideshowGroup is the shown one. Fewer than two groups, or any failure while
     * scanning, rebuilds the pair through initializeSlideshowGroup.
     */
    private void loadSlideshowGroups() {
        PosterGroupList groups = posterApi.getGroupList();
        try {
            slideshowGroup = null;
            spareSlideshowGroup = null;
            PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
            for (PosterGroup group : arry) {
                if (group != null && group.tag != null && group.tag.equals("slideshow0")) {
                    if (slideshowGroup == null) slideshowGroup = group;
                    else if (spareSlideshowGroup == null && slideshowGroup.id != group.id) spareSlideshowGroup = group;
                }
            }
            if (slideshowGroup != null && spareSlideshowGroup != null) {
                if (slideshowGroup.modification < spareSlideshowGroup.modification) {
                    PosterGroup backup = slideshowGroup;
                    slideshowGroup = spareSlideshowGroup;
                    spareSlideshowGroup = backup;
                }
            }
            PosterGroup selectedGroup = posterApi.getSelectedGroup();
            if (selectedGroup != null && selectedGroup.tag != null && selectedGroup.tag.equals("slideshow0")) {
                if (spareSlideshowGroup.id.equals(selectedGroup.id)) {
                    spareSlideshowGroup = slideshowGroup;
                    slideshowGroup = selectedGroup;
                }
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
        if (slideshowGroup == null || spareSlideshowGroup == null) initializeSlideshowGroup(null);
    }
    /**
     * Queries storage on a background thread, then records the finish time and clears refreshing.
     * Once a refresh has finished, a call that arrives while another one runs only sets
     * refreshPending. The running thread then starts one more refresh when it finishes, so a burst
     * of calls becomes at most one extra query.
     */
    private void refreshStorageStateAsync() {
        long dinffer = System.currentTimeMillis() - lastStorageCheck;
        if (dinffer < lastStorageCheck && refreshing == true) {
            refreshPending = true;
        }
        else {
            refreshing = true;
            refreshPending = false;
            new Thread(new Runnable() {public void run() {
                try {
                    getSlideshowStorageState();
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                }
                catch (Exception e) {
                    // Only an IOException from the storage request is logged; anything else propagates.
                    if (!(e instanceof IOException)) throw e;
                    Logger.debug("GET_Storage", e.getMessage());
                }
                // Set after the 100 ms pause, so it records when the refresh finished rather than
                // when it started.
                lastStorageCheck = System.currentTimeMillis();
                refreshing = false;
                if (refreshPending) refreshStorageStateAsync();
            }}).start();
        }
    }

    /**
     * Replaces the group's image or BGM list with the non-empty ids; an empty list sends an empty
     * array, which deleteDistributedPosterBGM uses to clear it. The request carries only the group
     * id and contents.
     */
    private PosterGroup createDistributedGroup(String groupId, List<String> list, boolean isImage) throws IOException {
        JsonArray array = new JsonArray();
        for(String f : list) {
            if(!TextUtils.isEmpty(f)) array.add(new JsonPrimitive(f));
        }

        PosterGroup req = new PosterGroup(groupId, null, null, 0, null, 0, 0, array, null);
        if(isImage) {
            return distributedApi.addImageToGroup(req, groupId);
        } else {
            return distributedApi.addBgmToGroup(req, groupId);
        }
    }
    /**
     * Used for every kind of group, despite the parameter name. It waits 500 ms, then selects the
     * group and posts an initial condition only if the device reports a different group. An
     * interruption ends it at once, and any other failure gets exactly one more attempt.
     */
    private void selectGroupWithRetry(String ambientId) {
        try {
            Thread.sleep(500);
            PosterGroup selected = posterApi.getSelectedGroup();
            if (!selected.id.equals(ambientId)) {
                PosterGroup result = posterApi.setSelectedGroup(ambientId);
                if (result != null) createInitialCondition(ambientId);
            }
            return;
        }
        catch (InterruptedException ex) {ex.printStackTrace(); return;}
        catch (Exception ex) {ex.printStackTrace();}

        // Retry once after a failure other than an interruption.
        try {
            Thread.sleep(500);
            PosterGroup selected = posterApi.getSelectedGroup();
            if (!selected.id.equals(ambientId)) {
                PosterGroup result = posterApi.setSelectedGroup(ambientId);
                if (result != null) createInitialCondition(ambientId);
            }
        }
        catch (InterruptedException ex) {ex.printStackTrace();}
        catch (Exception ex) {ex.printStackTrace();}
    }
    /**
     * Does nothing once the coordinator is closed. Otherwise it creates a new "analog_clock0"
     * group on every call, with clock design "1", and then deletes every other group with that
     * tag. If creation fails, the field is left null and nothing is deleted.
     */
    public void initializeForAnalogClock(@Nullable ProcessingProgressListener listener) {
        if (posterApi == null) {
            return;
        }

        String layoutId = createClockLayout("1");

        PosterGroup group = new PosterGroup();
        group.tag = "analog_clock0";
        group.layout = layoutId;
        group.title = "Analog Clock 1";

        try {
            analogClock1Group = posterApi.createGroup(group);
        }
        catch (Exception ex) {ex.printStackTrace();}
        if (analogClock1Group != null) {
            ArrayList<String> ignores = new ArrayList<>();
            ignores.add(analogClock1Group.id);
            deleteOtherGroupsWithTag("analog_clock0", ignores);
        }
    }
    /**
     * Same as initializeForAnalogClock, for tag "analog_clock2" with clock design "2".
     */
    private void initializeForAnalogClock2(ProcessingProgressListener listener) {
        if (posterApi == null) {
            return;
        }

        String layoutId = createClockLayout("2");

        PosterGroup group = new PosterGroup();
        group.tag = "analog_clock2";
        group.layout = layoutId;
        group.title = "Analog Clock 2";

        try {
            analogClock2Group = posterApi.createGroup(group);
        }
        catch (Exception ex) {ex.printStackTrace();}
        if (analogClock2Group != null) {
            ArrayList<String> ignores = new ArrayList<>();
            ignores.add(analogClock2Group.id);
            deleteOtherGroupsWithTag("analog_clock2", ignores);
        }
    }
    /**
     * Same pattern for tag "digital_clock0" with clock design "4", but without the
     * closed-coordinator check.
     */
    public void initializeForDigitalClock(@Nullable ProcessingProgressListener listener) {
        String layoutId = createClockLayout("4");

        PosterGroup group = new PosterGroup();
        group.tag = "digital_clock0";
        group.layout = layoutId;
        group.title = "Digital Clock 1";

        try {
            digitalClock1Group = posterApi.createGroup(group);
        }
        catch (Exception ex) {ex.printStackTrace();}
        if (digitalClock1Group != null) {
            ArrayList<String> ignores = new ArrayList<>();
            ignores.add(digitalClock1Group.id);
            deleteOtherGroupsWithTag("digital_clock0", ignores);
        }
    }
    /**
     * Same pattern for tag "digital_clock2" with clock design "5".
     */
    private void initializeForDigitalClock2(ProcessingProgressListener listener) {
        String layoutId = createClockLayout("5");

        PosterGroup group = new PosterGroup();
        group.tag = "digital_clock2";
        group.layout = layoutId;
        group.title = "Digital Clock 2";

        try {
            digitalClock2Group = posterApi.createGroup(group);
        }
        catch (Exception ex) {ex.printStackTrace();}
        if (digitalClock2Group != null) {
            ArrayList<String> ignores = new ArrayList<>();
            ignores.add(digitalClock2Group.id);
            deleteOtherGroupsWithTag("digital_clock2", ignores);
        }
    }
    /**
     * Rebuilds the slideshow pair from scratch. If a slideshow0 group is shown, a temporary group
     * is selected first. Contents are copied from the last existing slideshow0 group whose
     * contents are non-empty. Two new groups with the default layout are then created, the
     * temporary group is replaced by the new one and every older slideshow0 group is deleted. If
     * either group cannot be created, both fields end null.
     */
    private void initializeSlideshowGroup(ProcessingProgressListener listener) {
        APIModelBase selectedGroup = null;
        PosterGroupList groups = null;
        try {
            groups = posterApi.getGroupList();
            selectedGroup = posterApi.getSelectedGroup();
            if (selectedGroup != null && selectedGroup.tag != null && selectedGroup.tag.equals("slideshow0")) {
                // Move the device off the slideshow group while the groups are recreated.
                PosterGroup temp = new PosterGroup();
                temp.tag = "tmp";

                APIModelBase tempSelected = posterApi.createGroup(temp);
                // From here selectedGroup refers to the temporary group, or is null if selecting
                // it failed; it is non-null only when the temporary group needs replacing below.
                selectedGroup = posterApi.setSelectedGroup(tempSelected.id);
                if (selectedGroup != null) createInitialCondition(selectedGroup.id);
            }
            else {
                selectedGroup = null;
            }
        }
        catch (Exception ex) {ex.printStackTrace();}

        JsonArray contents = null;
        if (groups != null) {
            PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
            // Each group with non-empty contents overwrites the previous choice, so the last one
            // in the list wins.
            for (PosterGroup group : arry) {
                if (group != null && group.tag != null && group.tag.equals("slideshow0")) {
                    if (group.contents != null) {
                        JsonArray ary = group.contents.getAsJsonArray();
                        if (ary != null && ary.size() > 0) contents = ary;
                    }
                }
            }
        }

        String layoutId = createDefaultLayout();

        PosterGroup group = new PosterGroup();
        group.tag = "slideshow0";
        group.layout = layoutId;
        if (contents != null && contents.size() > 0) group.contents = contents;

        try {
            slideshowGroup = posterApi.createGroup(group);
            if (slideshowGroup == null) {
                return;
            }
            // If the device does not return the tag, the group is updated again with tag, layout
            // and contents so that later tag lookups find it.
            if (slideshowGroup.tag == null || !slideshowGroup.tag.equals("slideshow0")) {
                slideshowGroup.tag = "slideshow0";
                slideshowGroup.layout = layoutId;
                if (contents != null && contents.size() > 0) slideshowGroup.contents = contents;
                slideshowGroup = posterApi.updateGroup(slideshowGroup);
            }

            // The spare is created by posting the shown group itself, so it is sent with the same
            // tag, layout and contents.
            spareSlideshowGroup = posterApi.createGroup(slideshowGroup);
            if (spareSlideshowGroup == null) {
                slideshowGroup = null;
                return;
            }

            // The new group is selected before the temporary group is deleted.
            if (selectedGroup != null) {
                posterApi.setSelectedGroup(slideshowGroup.id);
                posterApi.deleteGroup(selectedGroup.id);
            }

            PosterCondition condition = new PosterCondition();
            condition.target = slideshowGroup.id;
            condition.time = 10;
            posterApi.createCondition(condition);
        }
        catch (IOException ex) {ex.printStackTrace();}

        // Either both groups are set or neither, so callers testing for null on either one reload
        // the whole pair.
        if (slideshowGroup == null || spareSlideshowGroup == null) {
            slideshowGroup = null;
            spareSlideshowGroup = null;
            return;
        }

        // Older slideshow0 groups are deleted, including the ones whose contents were just copied.
        ArrayList<String> ignores = new ArrayList<>();
        ignores.add(slideshowGroup.id);
        ignores.add(spareSlideshowGroup.id);
        deleteOtherGroupsWithTag("slideshow0", ignores);
    }
    /**
     * Scans the group list only when the weather group is not cached, and the blank group is found
     * only during that scan. Any missing group is created with a weatherInterval layout and the
     * "Fade" transition. If the list cannot be fetched, it returns without creating anything.
     */
    private void ensureWeatherGroups() throws IOException {
        if (weatherGroup == null) {
            PosterGroupList groups = null;
            try {groups = posterApi.getGroupList();}
            catch (Exception ex) {}
            if (groups == null) groups = posterApi.getGroupList();
            if (groups == null) return;

            PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
            for (PosterGroup group : arry) {
                if (group != null && group.tag != null) {
                    if (group.tag.equals("weather0")) weatherGroup = group;
                    if (group.tag.equals("blank")) blankGroup = group;
                }
            }
        }
        if (weatherGroup == null) {
            String layoutId = createSlideshowLayoutId(weatherInterval, null);
            PosterGroup group = new PosterGroup();
            group.tag = "weather0";
            group.layout = layoutId;
            group.title = "Weather";
            try {weatherGroup = posterApi.createGroup(group);}
            catch (Exception ex) {ex.printStackTrace();}
        }
        if (blankGroup == null) {
            String layoutId = createSlideshowLayoutId(weatherInterval, null);
            PosterGroup group = new PosterGroup();
            group.tag = "blank";
            group.layout = layoutId;
            group.title = "Blank";
            try {blankGroup = posterApi.createGroup(group);}
            catch (Exception ex) {ex.printStackTrace();}
        }
    }
    /**
     * Posts a condition for the group at local time minus 10 s and a second one at time 0. Every
     * other condition with a time before now is deleted on a background thread. now is UTC seconds
     * plus the raw zone offset, without daylight saving; with an offset of +9 h, rawTS is 32,400
     * and UTC 1,000,000 s gives now = 1,032,400 and time = 1,032,390. If a step fails, the ids
     * collected so far are still deleted.
     */
    private PosterCondition createInitialCondition(String groupId) {
        PosterCondition condition = new PosterCondition();
        TimeZone tz = Calendar.getInstance().getTimeZone();
        long rawTS = tz.getRawOffset() / 1000;
        long now = (System.currentTimeMillis() / 1000) + rawTS;
        condition.time = now - 10;
        condition.target = groupId;
        condition.tag = "initial_condition";

        PosterCondition ignoreCondition = new PosterCondition();
        ignoreCondition.time = 0;
        ignoreCondition.target = groupId;
        ignoreCondition.tag = "initial_condition";

        PosterCondition created = null;
        final ArrayList<String> ignores = new ArrayList<>();
        try {
            created = posterApi.createCondition(condition);
            ignoreCondition = posterApi.createCondition(ignoreCondition);
            PosterConditionList list = posterApi.getConditionList();
            PosterCondition[] arry = gson.fromJson(list.list, PosterCondition[].class);
            // Only the time-0 condition created here is excluded by id from the deletions.
            for (PosterCondition existCondition : arry) {
                if (!ignoreCondition.id.equals(existCondition.id))
                    if (existCondition.time < now) {
                        ignores.add(existCondition.id);
                    }
            }
        }catch (Exception ex) {ex.printStackTrace();}

        new Thread(new Runnable() {public void run() {
            for (String cId : ignores) {
                try {posterApi.deleteCondition(cId);}
                catch (IOException ex) {ex.printStackTrace();}
            }
        }}).start();

        return created;
    }

    /**
     * Deletes every group with the tag whose id is not in ignores. If the list cannot be read,
     * nothing is deleted. A failed delete is printed and the rest go on.
     */
    private void deleteOtherGroupsWithTag(String tag, ArrayList<String> ignores) {
        ArrayList<String> idList = new ArrayList<>();
        try {
            PosterGroupList groups = posterApi.getGroupList();
            PosterGroup[] arry = gson.fromJson(groups.list, PosterGroup[].class);
            for (PosterGroup group : arry) {
                if (group != null && group.tag != null && group.tag.equals(tag)) {
                    if (!ignores.contains(group.id)) {
                        idList.add(group.id);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        for (String id : idList) {
            try {
                posterApi.deleteGroup(id);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * An interval below 100 becomes 5000 and an empty transition becomes "Fade". The layout
     * document is written to a temporary file, uploaded, and the returned layout id is passed
     * back. A transformer failure gives null. The temporary file is deleted in every case, and an
     * error creating it goes to the caller.
     */
    private String createSlideshowLayoutId(long interval, String transition) throws IOException {
        if (interval < 100) interval = defaultDelay / 2;
        if (TextUtils.isEmpty(transition)) transition = "Fade";

        Document doc = buildSlideshowLayoutDocument(interval, transition, transitionDuration);

        String content = null;
        File tmp = File.createTempFile("layout", "xml");
        try {
            Transformer trf = TransformerFactory.newInstance().newTransformer();
            trf.setOutputProperty(OutputKeys.INDENT, "yes");
            trf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            StreamResult result = new StreamResult(tmp);
            trf.transform(new DOMSource(doc), result);

            content = posterApi.createLayout(tmp).id;
        }
        catch (TransformerConfigurationException ex) {
            ex.printStackTrace();
        }
        catch (TransformerException ex) {
            ex.printStackTrace();
        }
        finally {
            tmp.delete();
        }

        return content;
    }
    /**
     * Builds <PosterLayout><Transition type="fade" duration="10000"/><Clock design=".." x="0"
     * y="0"/></PosterLayout>, uploads it and returns the layout id. Any transformer or file error
     * gives null.
     */
    private String createClockLayout(String design) {
        DocumentBuilder docBuilder = null;
        try {docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();}
        catch (ParserConfigurationException ex) {ex.printStackTrace();;}
        Document doc = docBuilder.newDocument();

        Element root = doc.createElement("PosterLayout");
        doc.appendChild(root);

        Element trans = doc.createElement("Transition");
        trans.setAttribute("type",  "fade");
        trans.setAttribute("duration", String.valueOf(10000));
        root.appendChild(trans);

        Element desc = doc.createElement("Clock");
        desc.setAttribute("design", design);
        desc.setAttribute("x", "0");
        desc.setAttribute("y", "0");
        root.appendChild(desc);

        String content = null;
        File tmp = null;
        try {
            tmp = File.createTempFile("layout", ".xml");
            Transformer trf = TransformerFactory.newInstance().newTransformer();
            trf.setOutputProperty(OutputKeys.INDENT, "yes");
            trf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            StreamResult result = new StreamResult(tmp);
            trf.transform(new DOMSource(doc), result);

            content = posterApi.createLayout(tmp).id;
        }
        catch (TransformerConfigurationException ex) {
            ex.printStackTrace();
        }
        catch (TransformerException ex) {
            ex.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (tmp != null) tmp.delete();
        }
        return content;
    }
    /**
     * For example interval 10000, "Fade" and 3000 give <PosterLayout><Transition type="Fade"
     * duration="3000"/><Contents duration="10000"/></PosterLayout>.
     */
    private Document buildSlideshowLayoutDocument(long interval, String transition, long transitionDuration) {
        DocumentBuilder docBuilder = null;
        try {docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();}
        catch (ParserConfigurationException ex) {ex.printStackTrace();;}
        Document doc = docBuilder.newDocument();

        Element root = doc.createElement("PosterLayout");
        doc.appendChild(root);

        Element trans = doc.createElement("Transition");
        trans.setAttribute("type",  transition);
        trans.setAttribute("duration", String.valueOf(transitionDuration));
        root.appendChild(trans);

        Element desc = doc.createElement("Contents");
        desc.setAttribute("duration",  String.valueOf(interval));
        root.appendChild(desc);
        return doc;
    }
    /**
     * The default slideshow layout uses 10-second slides and the Fade transition. An upload error
     * gives null, and the group is then created with no layout id.
     */
    private String createDefaultLayout() {
        try {return createSlideshowLayoutId(defaultDuration, null);}
        catch (IOException ex) {ex.printStackTrace();}
        return null;
    }

    /**
     * Sends "stop" unless the reported app value is exactly "16". A null state sends nothing.
     * Unlike applyClock, the comparison is case-sensitive.
     */
    private void stopApplication() {
        SettingsApplication settings = new SettingsApplication();
        settings.app = "stop";

        SettingsApplication res = settingsApi.getApplicationState();
        if (res != null) {
            if (!res.app.equals("16"))
                settingsApi.setApplicationState(settings);
        }
    }

    /**
     * The running application is stopped before the selection, and an initial condition is posted
     * only when the device confirms it.
     */
    private PosterGroup selectGroup(String groupId) {
        stopApplication();
        PosterGroup selectedGroup = posterApi.setSelectedGroup(groupId);
        if (selectedGroup != null) {
            createInitialCondition(groupId);
        }
        return selectedGroup;
    }

    /**
     * Selects the spare group, trying twice, after posting a condition for it and an initial
     * condition. On success the selected group becomes slideshowGroup. The previous one becomes
     * the spare and takes the same contents and layout, which a background thread writes to the
     * device. Both groups then hold what is shown, so later edits start from it.
     */
    public void startSlideshow() throws IOException {
        if (slideshowGroup == null || spareSlideshowGroup == null) loadSlideshowGroups();
        if (slideshowGroup == null || spareSlideshowGroup == null) throw new IOException("Group of slideshow is not found");

        if (spareSlideshowGroup.contents != null) {
            JsonArray ary = spareSlideshowGroup.contents.getAsJsonArray();
            if (ary.size() == 1) {
                String contentId = ary.get(0).getAsString();
                PosterContent content = null;
                try {
                    content = posterApi.getContent(contentId);
                }
                catch (Exception ex) {}
                if (content == null) {
                    try {
                        content = posterApi.getContent(contentId);
                    }
                    catch (Exception ex) {}
                }
                if (content != null) {
                    final boolean isVideo = content.type.contains("video");
                }
            }
        }

        TimeZone tz = Calendar.getInstance().getTimeZone();
        long rawTS = tz.getRawOffset() / 1000;
        // The condition time is local raw-offset seconds minus 7200, then minus 10 more below;
        // daylight saving is not applied.
        long now = (System.currentTimeMillis() / 1000) + (rawTS - 7200);

        PosterCondition condition = new PosterCondition();
        condition.target = spareSlideshowGroup.id;
        condition.time = now - 10;
        posterApi.createCondition(condition);

        PosterGroup selectedSlideshow = null;
        try {
            selectedSlideshow = posterApi.setSelectedGroup(spareSlideshowGroup.id);
            if (selectedSlideshow != null) createInitialCondition(spareSlideshowGroup.id);
        }
        catch (Exception ex) {}
        if (selectedSlideshow == null) {
            selectedSlideshow = posterApi.setSelectedGroup(spareSlideshowGroup.id);
            if (selectedSlideshow != null) createInitialCondition(spareSlideshowGroup.id);
        }
        if (selectedSlideshow != null) {
            final PosterGroup b = slideshowGroup;
            slideshowGroup = selectedSlideshow;
            b.contents = selectedSlideshow.contents;
            b.layout = selectedSlideshow.layout;
            final String groupId = selectedSlideshow.id;
            spareSlideshowGroup = b;
            new Thread(new Runnable() {public void run() {
                try {
                    createInitialCondition(groupId);
                    // The spare is replaced only by a non-null response; otherwise it keeps the
                    // locally copied contents and layout.
                    PosterGroup updated = posterApi.updateGroup(b);
                    if (updated != null) spareSlideshowGroup = updated;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }}).start();
        }
    }

    /**
     * For uploads, position and fileSize come straight from the transfer listener. For the order
     * methods they carry the item index and the item count.
     */
    public interface ProcessingProgressListener extends EventListener {
        public void transferred(long position, long fileSize);
    }

}
