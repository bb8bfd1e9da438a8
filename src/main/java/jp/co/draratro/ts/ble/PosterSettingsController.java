/*
 * Lets a screen read and change the settings of a poster device, using a Wi‑Fi path
 * (RowSettingsAPI and PosterCoordinator) when wireless display is usable and the device address
 * answers, and BLE commands through a BleCommandHandler otherwise. Both paths end in
 * onNotifyBleResult or onNotifyBleError: the Wi‑Fi helpers feed their results through
 * deviceController.notifyResult, so one switch updates BleCache, the Listener and the external
 * BleCallback. Polling runs performPeriodicUpdate on a worker thread, and the refreshTimer entry
 * re-arms it while running is true and the app reports loading. Power and volume writes share one
 * lock, and a newer request makes older queued ones drop out.
 */
package jp.co.draratro.ts.ble;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.ble.AutoDisconnectTimer;
import app.ble.AutoDisconnectTimer.AutoDisconnectEntry;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCommandHandler;
import app.ble.BleCommandHandler.BleCallback;
import app.poster2.PosterUtils;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;
import app.util.Prefs;
import app.util.WifiMonitor;

import device.state.WirelessDisplayState;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.ts.ble.PosterThemeUtils.PosterType;
import jp.co.draratro.ts.lspxp1.poster.weather.WeatherUpdater;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator.PosterState;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel.BatteryState;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsTopScreenSoc;
import jp.co.draratro.ts.lspxsdk.models.SettingsTopScreenSyscon;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

/**
 * In the constructor it installs itself as the callback of its own BleCommandHandler, so results
 * and errors for every command issued here come back to the two BleCallback methods at the end.
 */
class PosterSettingsController implements BleCallback {

    /**
     * Several of these methods are called from worker threads started in this class; for example,
     * applyCurrentPoster can end in onConnectionChanged(false) off the caller's thread.
     */
    interface Listener {

        /**
         * False is passed when the Wi‑Fi path is unreachable or throws IOException; true is passed
         * only after pushSettingsToListener reads both settings reports.
         */
        void onConnectionChanged(boolean connected);

        void onScreenChanged(boolean power);

        /**
         * May receive null, which pushSettingsToListener sends after an IOException.
         */
        void onBatteryChanged(BatteryLevel battery);

        void onAppStateChanged(SocAppState state);

        void onPosterThemeChanged(PosterTheme.V10 theme);

        void onVolumeChanged(int volume);

        /**
         * Receives the host of the EndPoint returned by DEVICE_IP_GET.
         */
        void onAddressChanged(String address);
    }

    /**
     * Static, so all instances share it. advanceTick keeps it in 1..10: starting from 0 it becomes
     * 1, and a call made at 10 resets it to 0 and then raises it to 1.
     */
    private static int tickCount = 0;

    /**
     * The seven read commands of a periodic update. They are also the set cancelled before
     * re-polling and the candidates that filterSupportedRequests checks for pending requests.
     */
    private static final BleCommandType[] pollTargets = new BleCommandType[]{
            BleCommandType.DEVICE_POWER_GET,
            BleCommandType.DEVICE_IP_GET,
            BleCommandType.DEVICE_BATTERY_GET,
            BleCommandType.SOC_APP_STATE_GET,
            BleCommandType.POSTER_GROUP_GET,
            BleCommandType.SOC_MODE_GET,
            BleCommandType.PROJECTOR_VOLUME_GET,
    };

    private final FragmentActivity activity;

    private final BleCommandHandler deviceController;

    private final Listener listener;

    private final BleCallback externalListener;

    private final AppGlobals appGlobals;

    /**
     * Set by startUpdateThread and cleared by stopPolling; registerPollListener does nothing while
     * it is false, so the refresh timer cannot re-arm itself after a stop.
     */
    private boolean running;

    /**
     * Address the current posterCoordinator was built for; when DeviceAddressStore returns a
     * different address, isPosterCoordinatorReady reconnects.
     */
    private String deviceAddress;

    /**
     * Address the current settingsApi was built for; when it differs from the stored address,
     * isSettingsReachable builds a new client.
     */
    private String settingsAddress;

    private RowSettingsAPI settingsApi;

    private PosterCoordinator posterCoordinator;

    /**
     * Non-null while a periodic update runs; startUpdateThread will not start a second one until
     * the worker clears it in its finally block.
     */
    private Thread updateThread = null;

    /**
     * Becomes true once a poster group tagged slideshow0 is found in the list or reported as
     * created; onSlideshowReady branches on it.
     */
    private boolean slideshowReady = false;

    /**
     * Shared by power and volume writes, so a volume write waits while a power write is in
     * progress, and the reverse.
     */
    private final Object lock = new Object();

    /**
     * Ticket counter for setVolumeAsync; the highest number issued marks the newest request.
     */
    private final AtomicInteger volumeRequests = new AtomicInteger();

    /**
     * Ticket counter for setPowerAsync, kept apart from the volume counter.
     */
    private final AtomicInteger powerRequests = new AtomicInteger();

    /**
     * Fixed-rate power poll created by startPollTimer and stopped by resetPollTimer; it runs on
     * the Timer's own thread.
     */
    private Timer pollTimer;

    /**
     * Entry for AutoDisconnectTimer, armed by registerPollListener with 5000 passed as its
     * timeout. When it fires it unregisters itself, then starts a periodic update and advances
     * tickCount.
     */
    private final AutoDisconnectEntry refreshTimer = new AutoDisconnectEntry(5000, new AutoDisconnectTimer.TimeoutListener() {
        @Override
        public void onTimeout() {
            unregisterPollListener();
            startUpdateThread();
            advanceTick();
        }
    }).setEnabled(false);

    /**
     * The activity's Application must be an AppGlobals, or the cast throws ClassCastException.
     */
    PosterSettingsController(FragmentActivity activity, Listener listener, BleCallback externalListener) {
        this.activity = activity;
        this.deviceController = new BleCommandHandler(activity);
        this.deviceController.setCallback(this);
        this.listener = listener;
        this.externalListener = externalListener;
        this.appGlobals = (AppGlobals) activity.getApplication();
    }

    /**
     * Reads the poster group list over Wi‑Fi and passes it to notifyResult as if BLE had returned
     * it, so the slideshow check in onNotifyBleResult is the same on either path. It returns false
     * and reports a lost connection when the coordinator is not ready or an IOException occurs.
     */
    private boolean fetchPosterGroupList() {
        if (isPosterCoordinatorReady()) {
            try {
                PosterGroupList groupList = posterCoordinator.getGroupList();
                deviceController.notifyResult(BleCommandType.POSTER_GROUP_LIST_GET, groupList);
                return true;
            } catch (Exception thrown) {
                // Exceptions other than IOException are rethrown, not treated as a lost
                // connection.
                if (!(thrown instanceof IOException)) throw thrown;
            }
        }
        listener.onConnectionChanged(false);
        return false;
    }

    /**
     * A null mode, as before any SOC_MODE_GET result is cached, counts as demo.
     */
    private boolean isDemoMode(SocMode socMode) {
        return socMode == null || socMode == SocMode.Demo;
    }

    private void resumeRefresh() {
        registerPollListener();
    }

    /**
     * The mode request goes first when the mode is unknown or Demo, and after the battery request
     * otherwise; the last step is the volume request.
     */
    private void performPeriodicUpdate() {
        // Drops any poll reads still queued, so this pass does not add duplicates of them.
        deviceController.cancelCommands(pollTargets);

        SocMode socMode = getSocMode();
        if (isDemoMode(socMode)) {
            deviceController.toggleSocMode();
        }

        deviceController.requestIpAddress();
        deviceController.togglePower();
        deviceController.requestAppState();
        deviceController.requestPosterGroup();
        deviceController.requestBatteryLevel();

        if (!isDemoMode(socMode)) {
            deviceController.toggleSocMode();
        }

        deviceController.toggleVolume();

        // The timestamp is kept in Prefs and defaults to 0, so the first pass always sends the
        // waking-hours and log requests; later passes send them again only after more than 300000
        // ms.
        long lastLogTime = Prefs.getLong(activity, "last_update_log_time", 0L);
        if (System.currentTimeMillis() - lastLogTime > 300000L) {
            Prefs.putLong(activity, "last_update_log_time", System.currentTimeMillis());
            deviceController.requestWakingHours();
            deviceController.requestSystemLogData();
        }
    }

    /**
     * Fallback used after a BLE poll read fails: it reads two top-screen reports over Wi‑Fi,
     * writes poster, app state and battery into BleCache, then passes every value to the listener.
     * On IOException it reports a lost connection and a null battery instead.
     */
    private void pushSettingsToListener() {
        if (!isSettingsReachable()) {
            listener.onConnectionChanged(false);
            return;
        }

        try {
            SettingsTopScreenSoc appsInfo = settingsApi.getTopScreenSoc();
            SettingsTopScreenSyscon deviceInfo = settingsApi.getTopScreenSyscon();
            // The cache is written before the listener is called, so getters used from the
            // listener callbacks already return the new values.
            BleCache.putValue(BleCommandType.POSTER_GROUP_GET, PosterTheme.V10.fromValue(appsInfo.poster));
            BleCache.putValue(BleCommandType.SOC_APP_STATE_GET, SocAppState.fromValue(appsInfo.app));
            // The battery value is wrapped as a PropertyInt with range 0..100, in the same form a
            // DEVICE_BATTERY_GET result takes.
            BatteryLevel battery = new BatteryLevel(
                    new PropertyInt(0, 100, deviceInfo.battery),
                    BatteryState.fromValue(deviceInfo.charge));
            BleCache.putValue(BleCommandType.DEVICE_BATTERY_GET, battery);
            if (listener != null) {
                listener.onConnectionChanged(true);
                listener.onScreenChanged(deviceInfo.screen);
                listener.onBatteryChanged(battery);
                listener.onAppStateChanged(SocAppState.fromValue(appsInfo.app));
                listener.onPosterThemeChanged(PosterTheme.V10.fromValue(appsInfo.poster));
                listener.onVolumeChanged(deviceInfo.volume);
            }
            // Records the screen state as device power, as the DEVICE_POWER_GET result branch
            // does.
            BleAccess.setDevicePower(activity, deviceInfo.screen);
        } catch (Exception thrown) {
            if (!(thrown instanceof IOException)) throw thrown;
            listener.onConnectionChanged(false);
            listener.onBatteryChanged(null);
        }
    }

    /**
     * Queues each given command again with the flag true; used to re-issue the reads that
     * filterSupportedRequests removed.
     */
    private void markRequested(BleCommandType[] commands) {
        for (BleCommandType cmd : commands) {
            deviceController.requestCommand(cmd, true);
        }
    }

    /**
     * Tries the Wi‑Fi path first and uses BLE only when wireless display is unusable or the
     * coordinator fails. A null poster stands for MySlideshow on both paths.
     */
    private void applyPoster(PosterType poster) {
        boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && applyPosterState(poster);

        if (!success) {
            SocAppState appState = (SocAppState) BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
            // Over BLE, the SoC app is stopped first unless the cached app state is already
            // Poster; a missing cache entry counts as not Poster.
            if (appState != SocAppState.Poster) {
                resetPoster();
            }

            PosterTheme.V10 theme = poster != null
                    ? poster.getV10()
                    : PosterTheme.V10.MySlideshow;
            setPosterTheme(theme);

            // Clock posters also get the device time synced over the BLE connection; a BleError
            // there is ignored, and the theme request has already been sent.
            if (poster != null && poster.isClock()) {
                try {
                    DeviceTimeSync.syncTimeViaConnection(activity, true, BleAccess.getConnection(activity));
                } catch (BleError ignore) {
                }
            }
        }
    }

    /**
     * Cancels the pending poll reads, sends the theme write, then requests those reads again, so
     * the write is issued before them.
     */
    private void setPosterTheme(PosterTheme.V10 theme) {
        BleCommandType[] supported = filterSupportedRequests();
        deviceController.setPosterGroup(theme);
        markRequested(supported);
    }

    /**
     * Maps the poster to a PosterState and drives the coordinator directly. On success it reports
     * POSTER_GROUP_SET through notifyResult, so onNotifyBleResult saves the preference and informs
     * the listener just as for a BLE write.
     */
    private boolean applyPosterState(PosterType poster) {
        if (!isPosterCoordinatorReady()) {
            listener.onConnectionChanged(false);
            return false;
        }

        PosterState state = poster != null
                ? poster.getPosterState()
                : PosterState.MySlideshow;

        try {
            switch (state) {
                case MySlideshow:
                    posterCoordinator.changeTheme(state);
                    break;
                case Ambient:
                    // poster is non-null here: a null poster maps to MySlideshow, so the Ambient
                    // and Distributed branches are only reached with a real poster.
                    Ambient ambient = poster.getAmbient();
                    posterCoordinator.changeAmbient(ambient);
                    break;
                case Weather:
                    // The latest weather code is applied before the theme change.
                    int weatherCode = WeatherUpdater.getLatestWeatherPosterCode(activity);
                    posterCoordinator.applyWeather(weatherCode);
                    posterCoordinator.changeTheme(state);
                    break;
                case Distributed:
                    String themeId = String.valueOf(poster.getV10().value());
                    posterCoordinator.changeDistributedPoster(themeId);
                    break;
                case Web:
                case DigitalClock1:
                case DigitalClock2:
                case AnalogClock1:
                case AnalogClock2:
                    // Web and clock posters get the local time synced before the theme change.
                    DeviceTimeSync.syncLocalTime(activity, true);
                    posterCoordinator.changeTheme(state);
                    break;
            }
        } catch (IOException ignore) {
            listener.onConnectionChanged(false);
            return false;
        }
        deviceController.notifyResult(BleCommandType.POSTER_GROUP_SET,
                poster != null ? poster.getV10() : PosterTheme.V10.MySlideshow);
        return true;
    }

    /**
     * Returns at once unless AppHelper.isAtLeastVersion31 holds; otherwise it sets random
     * slideshow order over Wi‑Fi, or over BLE when that fails.
     */
    private void applyPlaybackOrder() {
        if (!AppHelper.isAtLeastVersion31(activity)) {
            return;
        }

        boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && setRandomOrderOnPoster();
        if (!success) {
            setRandomOrder();
        }
    }

    private void setRandomOrder() {
        deviceController.setPlaybackOrder(PlaybackOrder.Random);
    }

    /**
     * Succeeds only when the coordinator returns a non-null result; an IOException yields false,
     * which sends the caller to the BLE path.
     */
    private boolean setRandomOrderOnPoster() {
        if (!isPosterCoordinatorReady()) {
            return false;
        }

        boolean success = false;
        try {
            if (posterCoordinator.setPosterSlideshowPlaybackOrder(PlaybackOrder.Random) != null) {
                success = true;
            }
        } catch (IOException ignore) {
        }
        return success;
    }

    /**
     * Same cancel, write, re-request order as setPosterTheme, with a power write.
     */
    private void applyPowerLocally(boolean power) {
        BleCommandType[] supportedCommands = filterSupportedRequests();
        deviceController.setPower2(power);
        markRequested(supportedCommands);
    }

    /**
     * Power write over Wi‑Fi. Volume is given as -1 in the request, and on success the cache is
     * updated directly, so getters see the new power without a BLE read.
     */
    private boolean setPowerRemote(boolean power) {
        if (!isSettingsReachable()) {
            return false;
        }

        SettingsBasicState state = new SettingsBasicState(power, -1);
        boolean success = settingsApi.setPower(state);
        if (success) {
            BleCache.putValue(BleCommandType.DEVICE_POWER_GET, power);
        }
        return success;
    }

    /**
     * Same cancel, write, re-request order as setPosterTheme, with a volume write.
     */
    private void applyVolumeLocally(int volume) {
        BleCommandType[] supportedCommands = filterSupportedRequests();
        deviceController.setProjectorVolume(volume);
        markRequested(supportedCommands);
    }

    /**
     * Volume write over Wi‑Fi with power given as true; on success the value is cached as a
     * PropertyInt in 0..100, the form the BLE volume read produces.
     */
    private boolean setVolumeRemote(int volume) {
        if (!isSettingsReachable()) {
            return false;
        }
        SettingsBasicState state = new SettingsBasicState(true, volume);
        boolean result = settingsApi.setVolume(state);
        if (result) {
            PropertyInt property = new PropertyInt(0, 100, volume);
            BleCache.putValue(BleCommandType.PROJECTOR_VOLUME_GET, property);
        }
        return result;
    }

    /**
     * Stops the SoC app using the same cancel, write, re-request order.
     */
    private void resetPoster() {
        BleCommandType[] supported = filterSupportedRequests();
        deviceController.stopSocApp();
        markRequested(supported);
    }

    /**
     * Needs Wi‑Fi, a positive DeviceAddressStore.isReachable check with 500 passed, and a
     * non-empty address. It builds a new RowSettingsAPI only when none exists or the address
     * changed, so on this path the result is true.
     */
    private boolean isSettingsReachable() {
        boolean reachable = false;

        boolean wifiOk = WifiMonitor.isWifiConnected(activity);
        if (wifiOk) {
            boolean addrReady = DeviceAddressStore.isReachable(activity, 500);
            if (addrReady) {
                String addr = DeviceAddressStore.getDeviceAddress(activity);
                if (TextUtils.isEmpty(addr)) {
                    return false;
                }

                if (settingsApi == null || !addr.equals(settingsAddress)) {
                    settingsApi = new RowSettingsAPI(addr);
                    settingsAddress = addr;
                }
                reachable = settingsApi != null;
            }
        }

        return reachable;
    }

    /**
     * Same checks as isSettingsReachable, but it also reconnects when the coordinator is closed.
     * PosterCoordinator.connect may return null, and then the result is false.
     */
    private boolean isPosterCoordinatorReady() {
        boolean ready = false;

        boolean wifiOk = WifiMonitor.isWifiConnected(activity);
        if (wifiOk) {
            boolean addrReady = DeviceAddressStore.isReachable(activity, 500);
            if (addrReady) {
                String addr = DeviceAddressStore.getDeviceAddress(activity);
                if (TextUtils.isEmpty(addr)) {
                    return false;
                }

                // The second connect argument comes from AppHelper.isAtLeastVersion2.
                if (posterCoordinator == null || posterCoordinator.isClosed() || !addr.equals(deviceAddress)) {
                    posterCoordinator = PosterCoordinator.connect(addr, AppHelper.isAtLeastVersion2(activity));
                    deviceAddress = addr;
                }
                ready = posterCoordinator != null;
            }
        }
        return ready;
    }

    private static void advanceTick() {
        if (tickCount == 10) {
            tickCount = 0;
        }
        tickCount += 1;
    }

    /**
     * Creates the slideshow group over Wi‑Fi, or requests it over BLE; either result arrives as
     * POSTER_GROUP_CREATE_SLIDESHOW.
     */
    private void handleNoSlideshow() {
        boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && createSlideshowGroup();
        if (!success) {
            deviceController.requestCreateSlideshow();
        }
    }

    private boolean createSlideshowGroup() {
        if (isPosterCoordinatorReady()) {
            try {
                PosterGroup slideshow = posterCoordinator.createPosterGroup();
                deviceController.notifyResult(BleCommandType.POSTER_GROUP_CREATE_SLIDESHOW, slideshow);
                return true;
            } catch (Exception thrown) {
                if (!(thrown instanceof IOException)) throw thrown;
            }
        }
        listener.onConnectionChanged(false);
        return false;
    }

    /**
     * Runs on a new thread because the Wi‑Fi path does network I/O; the list reaches
     * onNotifyBleResult as POSTER_GROUP_LIST_GET on either path.
     */
    private void startBackgroundSync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && fetchPosterGroupList();
                if (!success) {
                    deviceController.requestPosterGroupList();
                }
            }
        });
        thread.start();
    }

    public boolean isRequestActive(BleCommandType type) {
        return deviceController.isPending(type);
    }

    /**
     * First call, before any slideshow is known: it fetches the group list. Once the list or
     * create handler has set slideshowReady, it applies the current poster and moves a
     * WirelessHdmi topology to HomePoster or Home. Here applyPoster runs on the thread that
     * delivers the BLE result.
     */
    void onSlideshowReady() {
        if (!slideshowReady) {
            startBackgroundSync();
        } else {
            applyPoster(null);
            NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
            if (topology == NetworkTopology.WirelessHdmi) {
                NetworkTopology target = AppHelper.isAtLeastVersion3(activity)
                        ? NetworkTopology.HomePoster : NetworkTopology.Home;
                setTopology(target);
            }
        }
    }

    /**
     * A stored MySlideshow preference is replaced by PosterType.DEFAULT before it is applied.
     */
    void applyPosterFromPreference() {
        String storedTheme = PosterUtils.getCurrentThemeFromPreference(activity);
        PosterType resolved = PosterType.getPosterFromPreference(storedTheme);
        if (resolved.isMySlideshow()) {
            resolved = PosterType.DEFAULT;
        }
        applyPoster(resolved);

        NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
        if (topology == NetworkTopology.WirelessHdmi) {
            NetworkTopology target = AppHelper.isAtLeastVersion3(activity)
                    ? NetworkTopology.HomePoster : NetworkTopology.Home;
            setTopology(target);
        }
    }

    /**
     * Stops the periodic update loop only; the 3-second power timer keeps running until
     * resetPollTimer is called.
     */
    void stopPolling() {
        deviceController.cancelCommands(pollTargets);
        running = false;
        unregisterPollListener();
    }

    /**
     * Sets running even when an update is already in progress, so stopPolling and
     * registerPollListener see the latest intent.
     */
    void startUpdateThread() {
        running = true;

        if (updateThread != null) {
            return;
        }

        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    performPeriodicUpdate();
                } finally {
                    // Cleared in finally, so an exception in the update still lets a later call
                    // start a new thread.
                    updateThread = null;
                }
            }
        });

        updateThread.start();
    }

    /**
     * Only the poster group is read; the result arrives as POSTER_GROUP_GET.
     */
    void refreshSettings() {
        deviceController.requestPosterGroup();
    }

    /**
     * Runs on a new thread because applyPoster may do network I/O; null means MySlideshow.
     */
    void applyCurrentPoster() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                applyPoster(null);
            }
        }).start();
    }

    /**
     * Worked case: calls with true and then false draw tickets 1 and 2. If thread 1 reaches the
     * lock after ticket 2 was drawn, it sees 2 ≠ 1 and returns, so only false is sent.
     */
    void setPowerAsync(final boolean power) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Numbered before taking the lock, so the holder can tell whether a newer request
                // has arrived.
                final int ticket = powerRequests.incrementAndGet();
                synchronized (lock) {
                    // Only the most recent of the queued requests is applied.
                    if (ticket != powerRequests.get()) {
                        return;
                    }

                    // A failed remote write, or unusable wireless display, falls back to the BLE
                    // write.
                    boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && setPowerRemote(power);
                    if (!success) {
                        applyPowerLocally(power);
                    }
                }
            }
        }).start();
    }

    /**
     * Same cancel, write, re-request order as setPosterTheme, with a topology write.
     */
    void setTopology(NetworkTopology topology) {
        BleCommandType[] supported = filterSupportedRequests();
        deviceController.setNetworkTopology2(topology);
        markRequested(supported);
    }

    /**
     * Same ticket scheme as setPowerAsync, using its own counter and the shared lock.
     */
    void setVolumeAsync(final int volume) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ticket = volumeRequests.incrementAndGet();
                synchronized (lock) {
                    // Only the most recent of the queued requests is applied.
                    if (ticket != volumeRequests.get()) {
                        return;
                    }

                    boolean success = WirelessDisplayState.canUseWirelessDisplay(activity) && setVolumeRemote(volume);
                    if (!success) {
                        applyVolumeLocally(volume);
                    }
                }
            }
        }).start();
    }

    /**
     * Replaces any existing timer. After 3000 ms, and then every 3000 ms, it cancels a queued
     * power read and sends a new one.
     */
    void startPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                deviceController.cancelCommands(new BleCommandType[]{
                        BleCommandType.DEVICE_POWER_GET
                });
                deviceController.togglePower();
            }
        }, 3000L, 3000L);
    }

    /**
     * Unregistering first restarts the countdown. The entry is registered again only while
     * appGlobals.isLoading() is true; otherwise it stays off until a later call.
     */
    void registerPollListener() {
        if (!running) {
            return;
        }

        AutoDisconnectTimer.getInstance().unregister(refreshTimer);
        if (appGlobals.isLoading()) {
            AutoDisconnectTimer.getInstance().register(refreshTimer);
        }
    }

    /**
     * Sets the field to null after cancel, so startPollTimer creates a new Timer.
     */
    void resetPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    void unregisterPollListener() {
        AutoDisconnectTimer.getInstance().unregister(refreshTimer);
    }

    /**
     * Runs the two AppHelper refresh calls on a worker thread, off the caller's thread.
     */
    void syncPosterState() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppHelper.refreshVersionDefault(activity, true);
                AppHelper.cacheRegion(activity);
            }
        });
        thread.start();
    }

    /**
     * Keeps the poll commands that have a pending request, cancels those, and returns them in
     * pollTargets order. For example, with only DEVICE_POWER_GET and SOC_MODE_GET pending, it
     * returns those two; with none pending it returns an empty array.
     */
    BleCommandType[] filterSupportedRequests() {
        BleCommandType[] original = Arrays.copyOf(pollTargets, pollTargets.length);
        BleCommandType[] supported = new BleCommandType[original.length];
        int count = 0;

        for (BleCommandType command : original) {
            if (deviceController.hasPending(command)) {
                supported[count++] = command;
            }
        }
        deviceController.cancelCommands(Arrays.copyOf(supported, count));
        return Arrays.copyOf(supported, count);
    }

    /**
     * Passes the given commands to cancelCommands on the handler.
     */
    void requestStates(BleCommandType[] commands) {
        deviceController.cancelCommands(commands);
    }

    /**
     * Reads from BleCache, so the result is null until a SOC_APP_STATE_GET result or a settings
     * push has been cached.
     */
    SocAppState getSocAppState() {
        return (SocAppState) BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
    }

    BatteryLevel getBatteryLevel() {
        return (BatteryLevel) BleCache.getValue(BleCommandType.DEVICE_BATTERY_GET);
    }

    /**
     * The cached theme may be null before the first poster read; it is passed to getPosterFromV10
     * as it is.
     */
    PosterType getCurrentPoster() {
        PosterTheme.V10 theme = (PosterTheme.V10) BleCache.getValue(BleCommandType.POSTER_GROUP_GET);
        return PosterType.getPosterFromV10(theme);
    }

    SocMode getSocMode() {
        return (SocMode) BleCache.getValue(BleCommandType.SOC_MODE_GET);
    }

    /**
     * A failed poll read clears the pending poll commands. The error is forwarded to the external
     * listener only when BLE is disconnected or on a timeout. The Wi‑Fi fallback then runs on this
     * callback's thread, and the refresh timer is re-armed.
     */
    @Override
    public void onNotifyBleError(BleCommandType type, BleError error) {
        switch (type) {
            case DEVICE_POWER_GET:
            case DEVICE_BATTERY_GET:
            case DEVICE_IP_GET:
            case SOC_APP_STATE_GET:
            case POSTER_GROUP_GET:
            case SOC_MODE_GET:
            case PROJECTOR_VOLUME_GET:
                filterSupportedRequests();
                if (externalListener != null) {
                    if (!BleConnector.isConnected()) {
                        externalListener.onNotifyBleError(type, error);
                    } else {
                        BleErrorCode errorCode = error.code;
                        if (errorCode == BleErrorCode.TIMEOUT || errorCode == BleErrorCode.TIMEOUT_INTERNAL) {
                            externalListener.onNotifyBleError(type, error);
                        }
                    }
                }
                pushSettingsToListener();
                resumeRefresh();
                break;
            // Errors for any other command go straight to the external listener, if one is set.
            default:
                if (externalListener != null) {
                    externalListener.onNotifyBleError(type, error);
                    break;
                }
                break;
        }
    }

    @Override
    public void onNotifyBleResult(BleCommandType type, Object result, boolean slave) {
        // Results flagged as slave are dropped before any handling.
        if (slave) return;
        switch (type) {
            case POSTER_GROUP_LIST_GET:
                PosterGroupList groups = (PosterGroupList) result;
                Gson gson = new Gson();
                // groups.list holds a JSON array that is decoded to PosterGroup[]; the first
                // non-null entry tagged slideshow0 marks the slideshow as present and ends the
                // scan.
                PosterGroup[] posterGroups = gson.fromJson(groups.list, PosterGroup[].class);

                PosterGroup[] posterArray = posterGroups;
                int i = 0, length = posterArray.length;
                while (i < length) {
                    PosterGroup group = posterArray[i];
                    if (group != null && group.tag.equals("slideshow0")) {
                        slideshowReady = true;
                        onSlideshowReady();
                        return;
                    }
                    i++;
                }
                // No slideshow0 group was found, so one is created; its result comes back as
                // POSTER_GROUP_CREATE_SLIDESHOW.
                handleNoSlideshow();
                return;

            // Only a group tagged slideshow0 is accepted. This case breaks instead of returning,
            // so after the playback order is set it reaches the onSlideshowReady call after the
            // switch.
            case POSTER_GROUP_CREATE_SLIDESHOW:
                PosterGroup slideshow = (PosterGroup) result;
                if (slideshow == null || !slideshow.tag.equals("slideshow0")) {
                    return;
                }
                slideshowReady = true;
                applyPlaybackOrder();
                break;

            case DEVICE_BATTERY_GET:
                if (listener != null) {
                    listener.onBatteryChanged((BatteryLevel) result);
                }
                return;

            case DEVICE_POWER_GET:
                if (listener != null) {
                    listener.onScreenChanged((Boolean) result);
                }
                // Also records the power state through BleAccess, like the settings push does.
                BleAccess.setDevicePower(activity, (Boolean) result);
                return;

            case SOC_APP_STATE_GET:
                if (listener != null) {
                    listener.onAppStateChanged((SocAppState) result);
                }
                return;

            case PROJECTOR_VOLUME_GET:
                if (listener != null) {
                    listener.onVolumeChanged(((PropertyInt) result).value);
                }
                // A volume result is the last read of a periodic update, and here the refresh
                // timer is re-armed.
                resumeRefresh();
                return;

            case DEVICE_IP_GET:
                if (listener != null) {
                    listener.onAddressChanged(((EndPoint) result).host);
                }
                return;

            case POSTER_GROUP_GET:
                if (listener != null) {
                    listener.onPosterThemeChanged((PosterTheme.V10) result);
                }
                return;

            case SOC_MODE_GET:
                // A device still in InitialSettings gets the default poster, Ready mode and Home
                // topology.
                if (result == SocMode.InitialSettings) {
                    deviceController.setPosterGroup(PosterTheme.DEFAULT);
                    deviceController.setSocMode(SocMode.Ready);
                    deviceController.setNetworkTopology2(NetworkTopology.Home);
                }
                return;

            case POSTER_GROUP_SET:
                PosterTheme.V10 theme = (PosterTheme.V10) result;
                PosterType poster = PosterType.getPosterFromV10(theme);
                // The theme is saved as a preference, so applyPosterFromPreference later applies
                // it again.
                PosterUtils.setCurrentThemeToPreference(activity, poster.getPreferenceString());
                if (listener != null) {
                    listener.onPosterThemeChanged(theme);
                }
                registerPollListener();
                return;

            // Any other result type goes to the external listener; the slave argument is always
            // false here because slave results returned earlier.
            default:
                if (externalListener != null) {
                    externalListener.onNotifyBleResult(type, result, false);
                }
                return;
        }
        // Reached only from POSTER_GROUP_CREATE_SLIDESHOW, with slideshowReady already true, so
        // the apply branch of onSlideshowReady runs.
        onSlideshowReady();
    }

}
