/*
 * Client for one networked player, kept once per address, that sends playback and content commands
 * through RowPlayerAPI and settings queries through RowSettingsAPI. After each command,
 * scheduleTick sets the polling rate that suits the new state. It keeps a single fixed-delay task
 * on a single-thread scheduler, and that task runs pollState. pollState fetches the state,
 * notifies listeners when the state or position changes, and then reschedules: faster for video,
 * slower when idle, and backing off when nobody listens. Listener lists are swapped whole under
 * the instance lock and read as snapshots. pollLoop is a separate, thread-per-round polling loop
 * that PollTask starts.
 */
package jp.co.draratro.ts.lspxsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.models.PlayerBGM;
import jp.co.draratro.ts.lspxsdk.models.PlayerContent;
import jp.co.draratro.ts.lspxsdk.models.PlayerState;
import jp.co.draratro.ts.lspxsdk.models.SettingsApplication;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;
import jp.co.draratro.ts.lspxsdk.web.RowPlayerAPI;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;
import jp.co.draratro.ts.lspxsdk.web.TransferProgressListener;

public final class ContentsPlayer {
    /**
     * Maps "address:port" keys to ContentsPlayer values. The map is created lazily under the class
     * lock, and clear() empties it.
     */
    static ConcurrentHashMap instances;
    /**
     * Shared by every player. connect sets it when a probe fails, and pollState sets it when a
     * state fetch throws, so it holds the latest such failure from any player.
     */
    static Exception lastError;


    public static ContentsPlayer connect(String ipaddr) {
        return connect(ipaddr, 80);
    }

    public static ContentsPlayer connect(String ipaddr, int port) {

        synchronized (ContentsPlayer.class) {
            if (instances == null) instances = new ConcurrentHashMap();
        }

        // A negative port falls back to 80, so connect(ip) and connect(ip, -1) both use the key ip
        // + ":80".
        if (port < 0) port = 80;

        String url = ipaddr + ":" + String.valueOf(port);

        // A cached player is returned without probing again; only its 5000 ms state refresh is
        // restarted.
        if (instances.containsKey(url)) {
            ContentsPlayer player = (ContentsPlayer)instances.get(url);
            player.scheduleRefresh();
            return player;
        }

        // No reply to the probe, or any exception from it, makes connect return null, and
        // getLastError() then gives the cause.
        lastError = null;
        try {
            if (!RowPlayerAPI.isAvailable(url)) throw new IOException("No reply from " + url);
        } catch (Exception ex) {
            lastError = ex;
        }

        if (lastError != null) {
            return null;
        }

        ContentsPlayer player = new ContentsPlayer(url);
        // If another thread stored an instance first, that one stays in the map and is returned
        // instead of the instance built here.
        ContentsPlayer stored = (ContentsPlayer)instances.putIfAbsent(url, player);
        if (stored != null) {
            player = stored;
        }

        player.scheduleRefresh();

        return player;
    }

    /**
     * Closes every cached player and empties the map, so the next connect to any address probes
     * again.
     */
    public static void clear() {
        if (instances != null) {
            for (Object obj : instances.values()) {
                ContentsPlayer player = (ContentsPlayer)obj;
                player.close();
            }
            instances.clear();
        }
    }

    public static Exception getLastError() {
        return lastError;
    }

    /**
     * All delays are in milliseconds. stateDelay and positionDelay are both 1000, and pollState's
     * comparisons and backoff switch depend on that.
     */
    final int probeDelay = 500;
    final int stateDelay = 1000;
    final int positionDelay = 1000;
    final int stoppedDelay = 5000;
    final int idleDelay = 10000;
    final int backoffDelay = 20000;
    /**
     * Period of the task now scheduled. The scheduler thread reads it, and pollState compares
     * against it to drop runs that belong to a replaced schedule.
     */
    volatile int tickDelay;

    public enum MediaState {
        unknown,
        play,
        pause,
        stop,
        seek,
        finish,
        buffering;

        /**
         * Only play and buffering count as playing; every other state, including unknown, returns
         * false.
         */
        public boolean isPlaying() {
            switch (this) {
                case play:
                case buffering:
                    return true;
                case pause:
                case seek:
                case finish:
                case stop:
                default:
                    return false;
            }
        }
    }

    public enum NotifyWarningLevel {
        Error,
        Warning,
        Information;
    }

    public enum UploadState {
        Unknown,
        Uploading,
        Waiting;
    }

    public interface UploadProgressListener  extends EventListener {
        void transferred(long num, long size);
    }

    public interface SystemStateChangedListener extends EventListener {
        void contentsChanged();
        void playerStateChanged(MediaState state);
        void contentTick(long position);
        void uploadStateChanged(UploadState state);

        void notifyInformation(String message, NotifyWarningLevel level);
    }

    /**
     * pollLoop waits pollDelay between rounds, or stopDelay while stopped. scheduleTick also uses
     * pollDelay as its floor.
     */
    long pollDelay;
    long stopDelay;

    private ContentsPlayer(String apiUrl) {
        pollDelay = 1000;
        stopDelay = 5000;
        playerApi = new RowPlayerAPI(apiUrl);
        settingsApi = new RowSettingsAPI(apiUrl);
    }

    /**
     * Copy-on-write: a new list replaces the old one, so a notify loop walking an earlier snapshot
     * is unaffected. Adding the same listener twice makes it receive every event twice.
     */
    public void addListener(SystemStateChangedListener listener) {
        synchronized (this) {
            ArrayList<SystemStateChangedListener> copy = (listeners == null) ? new ArrayList<SystemStateChangedListener>() : new ArrayList<SystemStateChangedListener>(listeners);
            copy.add(listener);
            listeners = copy;
        }
    }

    /**
     * Stops pollLoop, drops all listeners and the cached list, cancels the tick task (interrupting
     * it if it is running) and shuts the scheduler down. A later scheduleTick creates a new
     * scheduler.
     */
    public void close() {
        stopPolling();
        listeners = new ArrayList<SystemStateChangedListener>();
        contentsCache = null;

        if (tickFuture != null) {
            tickFuture.cancel(true);
            tickFuture = null;
        }

        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    ArrayList<SystemStateChangedListener> listeners = new ArrayList<SystemStateChangedListener>();

    /**
     * Refreshes the list and cache first. An IOException from one delete ends the loop, and the
     * remaining contents stay on the player.
     */
    public void deleteAllContents() throws IOException {
        PlayerContent[] contents = getContentsList();
        if (contents == null || contents.length <= 0)
            return;

        for (PlayerContent c : contents) {
            playerApi.deleteContent(c.id);
        }
    }

    public void deleteContent(@NonNull String id) throws IOException {
        playerApi.deleteContent(id);

    }

    public PlayerContent[] getContentsList() {
        // The cache is replaced by the latest reply, even when that reply is null.
        contentsCache = playerApi.getContentsList();
        if (contentsCache != null) String.valueOf(contentsCache.length);
        return contentsCache;
    }

    /**
     * Reads the screen flag. A null state or any exception also gives false, so false does not
     * tell a powered-off player from an unreachable one.
     */
    public boolean getPowerStatus() {
        try {
            SettingsBasicState state = settingsApi.getBasicState();
            if (state != null) {
                return state.screen;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    ScheduledExecutorService scheduler;
    ScheduledFuture tickFuture;
    PlayerContent contentsCache[];

    /**
     * Maps the player's status word to MediaState. The word "finished" becomes finish, and any
     * unrecognized word becomes unknown. A null status throws, so callers check for null first.
     */
    MediaState toMediaState(String status) {
        MediaState mstat = MediaState.unknown;
        if (status.equals("play")) {
            mstat = MediaState.play;
        } else if (status.equals("pause")) {
            mstat = MediaState.pause;
        } else if (status.equals("stop")) {
            mstat = MediaState.stop;
        } else if (status.equals("finished")) {
            mstat = MediaState.finish;
        } else if (status.equals("buffering")) {
            mstat = MediaState.buffering;
        }
        return mstat;
    }

    public PlayerState getState() {

        // The reply must be non-null here. mediaState is only filled in when the reply carries a
        // state string.
        PlayerState stat = playerApi.getPlayerState();
        if (stat.state != null) {
            stat.mediaState = toMediaState(stat.state);
        }
        return stat;
    }

    public SettingsStorage getStorageState() {
        SettingsStorage[] storages = settingsApi.getDirectoryUsage();

        if (storages != null) {
            for (SettingsStorage st : storages) {
                // Picks the storage entry for this fixed mount path. The result is null when no
                // entry matches or the list is null.
                if (st.title.equals("/mnt/cvcache")) {
                    return st;
                }
            }
        }

        return null;
    }

    public double getVolume() {
        // not implemented
        return 0.50;
    }

    public void setVolume(double level) {
        // not implemented
    }

    public boolean hasListener() {
        return listeners != null && !listeners.isEmpty();
    }

    /**
     * True only when the application value, lowercased, equals "32". A null reply or an exception
     * gives false.
     */
    public boolean inSameApplicationState() {
        if (settingsApi == null) return false;
        try {
            SettingsApplication app = settingsApi.getApplicationState();
            return app != null && app.app.toLowerCase().equals("32");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Position -1 and no content id are sent. Polling slows to 5000 ms, since a paused player
     * changes rarely.
     */
    public void pause() {
        PlayerState state = new PlayerState();
        state.state = MediaState.pause.name();
        state.position = -1;
        playerApi.sendRequestForPlayer(state);
        scheduleTick(stoppedDelay);
    }

    public void play(String contentId) {
        PlayerState state = new PlayerState();
        state.content = contentId;
        state.state = "play";
        playerApi.sendRequestForPlayer(state);
        scheduleTick(stateDelay);
    }

    /**
     * Always restarts from position 0 with repeat set, then polls at the 1000 ms state rate.
     */
    public void playRepeatedly(PlayerContent content) {
        // loop content
        PlayerState state = new PlayerState();

        state.content = content.id;
        state.state = "play";
        state.position = 0;
        state.repeat = true;

        playerApi.sendRequestForPlayer(state);
        scheduleTick(stateDelay);

    }

    public PlayerBGM playerBGM(@NonNull File file) throws IOException {

        if (playerApi == null) return null;
        return playerApi.uploadBGM(file);
    }

    public boolean  powerOn() {
        SettingsBasicState newState = new SettingsBasicState(true, -1);
        return settingsApi.setPower(newState);
    }

    public void removeOnListener(SystemStateChangedListener listener) {
        synchronized (this) {
            ArrayList<SystemStateChangedListener> copy = (listeners == null) ? new ArrayList<SystemStateChangedListener>() : new ArrayList<SystemStateChangedListener>(listeners);
            copy.remove(listener);
            listeners = copy;
        }
    }

    public void resume() {
        seekAndPlay(-1);
    }

    /**
     * Every negative position becomes -1, the same value resume() sends.
     */
    public void resume(int position) {
        if (position < 0) position = -1;
        seekAndPlay(position);
    }

    public void seek(int position) {
        PlayerState state = new PlayerState();

        state.position = position;
        state.state = "play";

        // The reply replaces the request and must have a non-null state. Polling speeds up only
        // when the reply says "play".
        state = playerApi.sendRequestForPlayer(state);

        if (state.state.equals("play")) {
            scheduleTick(stateDelay);
        }
    }

    private void seekAndPlay(int position) {
        PlayerState state = new PlayerState();
        state.state = "play";
        state.position = position;
        playerApi.sendRequestForPlayer(state);
        scheduleTick(stateDelay);
    }

    /**
     * Only the content id is sent, with position -1 and no state. Polling drops to the 10000 ms
     * idle rate.
     */
    public void show(String contentId) {
        PlayerState state = new PlayerState();
        state.content = contentId;
        state.position = -1;
        playerApi.sendRequestForPlayer(state);
        scheduleTick(idleDelay);
    }

    public void stop() {
        PlayerState state = new PlayerState();
        state.state = "stop";
        state.position = 0;
        playerApi.sendRequestForPlayer(state);
        scheduleTick(stoppedDelay);
    }

    public void stopBGM() throws IOException {
        if(playerApi != null) playerApi.deleteBGM();
    }

    public PlayerContent addContent(@NonNull File file) throws IOException {
        return addContent(file, "*/*", null);
    }

    public PlayerContent addContent(@NonNull File file, @Nullable String mimeType, @Nullable final UploadProgressListener progressListener) throws IOException {
        return addContent(file, mimeType, progressListener, null);
    }

    public PlayerContent addContent(@NonNull File file, @Nullable String mimeType, @Nullable final UploadProgressListener progressListener, @Nullable String name)
                throws IOException {
        if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";

        // The flag is cleared for each upload, so a cancel requested before this call does not
        // carry over.
        uploadCancelled = false;
        PlayerContent content = playerApi.createContentFromFile(file, mimeType, new TransferProgressListener() {

            @Override
            public void transferred(long num, long size) {
                if (progressListener != null) progressListener.transferred(num, size);
                // Copies the flag at every progress report, so a call to uploadCancel() during the
                // transfer shows up in needCancel at the next report.
                needCancel = uploadCancelled;
            }
        }, name);

        return content;
    }

    public PlayerState addContent(String url) {
        return addContent(url, "*/*");
    }

    /**
     * Returns the player's reply to the URL request and starts polling at 1000 ms.
     */
    public PlayerState addContent(String url, String mimeType) {
        PlayerState res = playerApi.playContentFromURL(url, mimeType);
        scheduleTick(stateDelay);
        return res;
    }

    public PlayerContent updateContent(PlayerContent updateContent) {
        return playerApi.updateContent(updateContent);

    }

    /**
     * Runs scheduleTick on a new thread, so connect returns without waiting for this player's
     * lock.
     */
    void scheduleRefresh() {

        new Thread(new Runnable(){
            @Override
            public void run() {
                scheduleTick(5000);
            }
        }).start();
    }

    private boolean uploadCancelled;
    public void uploadCancel() {
        uploadCancelled = true;
    }

    private void notifyContentTick(int position) {
        // Works on a snapshot of the list, so listeners added or removed meanwhile do not disturb
        // this loop.
        ArrayList<SystemStateChangedListener> lst = listeners;

        if (lst == null) return;
        for(SystemStateChangedListener l : lst) {
            l.contentTick(position);
        }
    }

    private void notifyPlayerStateChanged(String stateName) {
        ArrayList<SystemStateChangedListener> lst = listeners;

        if (lst == null) return;

        MediaState mstate = toMediaState(stateName);

        for(SystemStateChangedListener l : lst) {
            l.playerStateChanged(mstate);
        }
    }

    private void stopPolling() {
        polling = false;
    }

    PlayerState lastState;
    boolean polling;

    /**
     * Fetches the state once on the calling thread and notifies changes against lastState. It then
     * starts a new thread that waits and calls pollLoop again, so each round runs on a fresh
     * thread.
     */
    void pollLoop () {
        PlayerState stat = null;
        try {
            stat = playerApi.getPlayerState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (stat != null) {
            if (lastState == null || !lastState.state.equals(stat.state)) {
                notifyPlayerStateChanged(stat.state);
            }
            if (lastState == null || lastState.position != stat.position) {
                notifyContentTick(stat.position);
            }
            lastState = stat;
            if (true) Logger.debug("Check state : " + stat.state +"   position :" + String.valueOf(stat.position));

        }

        new Thread(new Runnable() {
            @Override
            public void run() {


                long delayMSec = pollDelay;

                // polling continues only while a known state is present
                if (lastState != null && lastState.state != null) {
                    MediaState mstate = toMediaState(lastState.state);
                    if (mstate == MediaState.stop) {
                        delayMSec = stopDelay;
                    }

                    // If less than pollDelay has passed since the last round, the thread sleeps
                    // for the rest of the round's delay. For example, 300 ms after the last round
                    // it sleeps 700 ms while playing, or 4700 ms while stopped.
                    long curTime = System.currentTimeMillis();
                    long diffTime = curTime - lastPollTime;
                    if (diffTime < 0) diffTime = 0;

                    if (diffTime < pollDelay) {
                        try {
                            Thread.sleep(delayMSec - diffTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    lastPollTime = System.currentTimeMillis();

                    // The loop goes on only while polling is true; stopPolling() ends it after the
                    // current round.
                    if (polling) pollLoop();
                }
            }
        }).start();
    }

    long lastCheckTime;
    long lastPollTime;

    /**
     * Synchronized, so only one tick task exists at a time. The single-thread scheduler is created
     * on first use, and again after close().
     */
    synchronized void scheduleTick(int delay) {

        if (scheduler == null) scheduler = Executors.newSingleThreadScheduledExecutor();

        if (tickFuture != null) {
            // A live task at the same rate is kept, so repeated commands do not keep restarting
            // its 500 ms first delay.
            if (tickDelay == delay && !tickFuture.isCancelled() && !tickFuture.isDone()) {
                return;
            }
            tickFuture.cancel(true);
        }



        // Rates below pollDelay are raised to stateDelay: 500 becomes 1000, while 5000 and 10000
        // stay as given.
        tickDelay = (delay < pollDelay) ? stateDelay : delay;
        tickFuture =
            scheduler.scheduleWithFixedDelay(new Runnable(){
                @Override
                public void run() {
                    // tickDelay and tickFuture are read when each run starts, not when the task
                    // was created.
                    pollState(tickDelay, tickFuture);
                }
            }, 500, tickDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * One polling step. It fetches the state, tells listeners about changes, and then chooses the
     * next rate from the state and the content type. When nobody is listening, it backs off
     * instead.
     */
    void pollState(int delay, ScheduledFuture future) {
        // Drops a run left over from a schedule that has since been replaced.
        if (delay != tickDelay) {
            return;
        }

        if (future != null && (future.isCancelled() || future.isDone())) {
            return;
        }

        PlayerState stat = null;

        try {
            stat = getState();
        } catch (Exception ex) {
            lastError = ex;
        }

        // Updated even when the fetch fails.
        lastCheckTime = System.currentTimeMillis();
        if (stat == null) {
            return;
        }

        ArrayList<SystemStateChangedListener> lst = listeners;

        if (lst != null && lst.size() > 0) {

            if (stat.state != null && (lastState == null || !stat.state.equals(lastState.state))) {
                notifyPlayerStateChanged(stat.state);
            }
            if (lastState == null || lastState.position != stat.position) {
                notifyContentTick(stat.position);
            }
            lastState = stat;
            if (true) Logger.debug("Check state : " + stat.state +"   position :" + String.valueOf(stat.position));

            // Re-rates only while playing. Because positionDelay and stateDelay are both 1000, a
            // task at that rate skips this block and keeps its rate. Tasks at 5000 or 10000 get
            // re-rated here.
            if (stat.state != null && stat.state.equals("play") && delay != positionDelay) {

                if (stat.content != null) {
                    PlayerContent cnt = null;
                    try {
                        cnt = playerApi.getContent(stat.content);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (cnt == null) return;

                    if (cnt.type == null) return;

                    String typeStr = cnt.type.toLowerCase();
                    // Movie or video content polls every 1000 ms for position ticks. Anything
                    // else, or a failed or untyped lookup, does not speed up polling.
                    if (typeStr.contains("movie") || typeStr.contains("video")) {
                        scheduleTick(positionDelay);
                        return;
                    }

                    // Already at the idle rate, so nothing is rescheduled.
                    if (tickDelay == idleDelay) return;

                    scheduleTick(idleDelay);
                } else {
                    // Without a content id, the type reported in the state itself decides the
                    // rate.
                    if (stat.type != null && (stat.type.toLowerCase().contains("movie") || stat.type.toLowerCase().contains("video"))) {
                        scheduleTick(positionDelay);
                        return;
                    }
                    scheduleTick(idleDelay);
                }
            }

            return;
        }

        // With no listeners, state is not tracked and polling slows down. Both 1000 ms rates go to
        // 5000 and 10000 goes to 20000. The 5000 and 20000 rates stay as they are, so 20000 is the
        // slowest.
        int backoffDelay = delay;
        switch (backoffDelay) {
            case stateDelay:
                backoffDelay = stoppedDelay;
                break;
            case idleDelay:
                backoffDelay = this.backoffDelay;
                break;
            default:
                return;
        }

        scheduleTick(backoffDelay);

    }

    /**
     * Both clients are created once, in the constructor, for this player's address.
     */
    RowPlayerAPI playerApi;
    RowSettingsAPI settingsApi;
}
