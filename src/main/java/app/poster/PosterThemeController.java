/*
 * Changes the poster shown on the device and reads back which poster is current, choosing between
 * a network PosterCoordinator and BLE commands. changeHome takes the coordinator route when
 * wireless display is usable, and falls back to BLE when the coordinator is missing or fails.
 * fetchCurrentTheme does the same on a new thread: it tries the coordinator first, then polls over
 * BLE for up to a minute. Theme strings are saved to preferences through saveTheme and reported to
 * the single listener. BLE command results arrive through dispatchBleResult, which also records
 * the topology that waitForWirelessHdmi polls; the coordinator and its address are guarded by
 * lock.
 */
package app.poster;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandHandler;
import app.log.Logger;
import app.poster2.PosterUtils;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;
import app.util.TimeUtils;
import app.util.WifiMonitor;

import device.state.WirelessDisplayState;

import java.io.IOException;

import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterPrefs;
import jp.co.draratro.ts.lspxp1.poster.weather.WeatherUpdater;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;

class PosterThemeController {

    private static final String TAG = "j.d";
    /**
     * Guards coordinator and connectedSsid. changeHomeByWeb holds it for the whole change, so a
     * concurrent fetchCurrentTheme must wait before it can read the coordinator.
     */
    private final Object lock = new Object();
    private final Activity activity;
    private final BleCommandHandler bleSessionManager;

    private PosterCoordinator coordinator;
    private PosterThemeListener listener;
    private String connectedSsid;
    /**
     * Written by dispatchBleResult for SOC_TOPOLOGY_GET results; it is volatile so that the
     * polling loop in waitForWirelessHdmi sees the new value.
     */
    volatile NetworkTopology topology;


    /**
     * ネットワークIPアドレスが未取得の場合の例外クラス
     */
    private static class IpNotAssignedException extends Exception {
        @Override
        public String getMessage() {
            return "Network IP is not assigned.";
        }
    }

    interface PosterThemeListener {

        void onNotifyPosterChanged();

        void onNotifyPosterCount(String path, int count);

        void onNotifyPosterTitle(String title, String slotId);

        void onNotifyBleError(BleCommandType command, BleError error);

        void onNotifyCurrentPoster(String theme);
    }

    PosterThemeController(FragmentActivity activity) {
        this.activity = activity;
        this.bleSessionManager = new BleCommandHandler(activity);

        // Every BLE result and error from the handler is routed into this controller. Results go
        // through dispatchBleResult, and the fetch flag is not used.
        bleSessionManager.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleError(BleCommandType command, BleError error) {
                dispatchBleError(command, error);
            }

            @Override
            public void onNotifyBleResult(BleCommandType command, Object result,
                                          boolean fetch) {
                dispatchBleResult(command, result);
            }
        });
    }

    void setListener(PosterThemeListener listener) {
        this.listener = listener;
    }

    private void dispatchBleError(BleCommandType command, BleError cause) {
        if (listener != null) {
            listener.onNotifyBleError(command, cause);
        }
    }

    /**
     * Count results are unpacked as Object[]{String path, Integer count} and title results as
     * Object[]{String title, String slotId}. A POSTER_GROUP_SET result only signals a change, and
     * results for other commands are ignored.
     */
    private void dispatchBleResult(BleCommandType command, Object result) {
        switch (command) {
            case POSTER_PRESET_COUNT_GET:
            case POSTER_USER_COUNT_GET:
                if (listener != null) {
                    Object[] results = (Object[])result;
                    listener.onNotifyPosterCount((String)results[0], (int)results[1]);
                }
                break;
            case POSTER_USER_TITLE_GET:
                if (listener != null) {
                    Object[] results = (Object[])result;
                    listener.onNotifyPosterTitle((String)results[0], (String)results[1]);
                }
                break;
            case POSTER_GROUP_SET:
                if (listener != null) {
                    listener.onNotifyPosterChanged();
                }
                break;
            case SOC_TOPOLOGY_GET:
                topology = (NetworkTopology)result;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the cached topology is WirelessHdmi. With the flag off, the topology is
     * switched back at once. With the flag on, the device is polled, sleeping 3000 ms per pass
     * when isAtLeastVersion31 holds and 20000 ms otherwise, until a result reports WirelessHdmi;
     * only then is the topology switched. After about 60 s (roughly 20 passes at 3 s, or 3 passes
     * at 20 s) it returns without switching.
     */
    void waitForWirelessHdmi(boolean isWirelessHdmiOn) {
        final NetworkTopology topology = (NetworkTopology)BleCache.getValue(
            BleCommandType.SOC_TOPOLOGY_GET);
        if (topology == NetworkTopology.WirelessHdmi) {
            if (isWirelessHdmiOn) {
                // wait for starting wireless hdmi
                long startTime = System.currentTimeMillis();
                // Cleared first so that only a result arriving during this wait can end the loop.
                this.topology = null;
                do {
                    ThreadUtil.sleep(AppHelper.isAtLeastVersion31(activity) ? 3000 : 20000);
                    bleSessionManager.toggleTopology();
                    if (this.topology == NetworkTopology.WirelessHdmi) {
                        // update topology
                        updateTopology();
                        return;
                    }
                } while ((System.currentTimeMillis() - startTime) <= 60000);
            } else {
                // update topology
                updateTopology();
            }
        }
    }

    private void updateTopology() {
        // Devices passing isAtLeastVersion3 get HomePoster; all others get Home.
        final NetworkTopology topology = AppHelper.isAtLeastVersion3(activity)
                                         ? NetworkTopology.HomePoster : NetworkTopology.Home;
        bleSessionManager.setNetworkTopology2(topology);
    }

    /**
     * The web route runs under lock so it cannot interleave with a coordinator read in
     * fetchCurrentTheme or with another web change.
     */
    void changeHome(PosterItem item) {
        if (WirelessDisplayState.canUseWirelessDisplay(activity)) {
            synchronized (lock) {
                changeHomeByWeb(item);
            }
        } else {
            changeHomeByBle(item);
        }
    }

    SocAppState getAppState() {
        return (SocAppState) BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
    }

    private void changeHomeByBle(PosterItem item) {
        Logger.debug(TAG, "changeHomeByBle");

        String theme;

        // For non-distributed posters, clock posters first get the device time synced over the BLE
        // connection. A BleError there is only logged, and the poster is still set.
        if (!item.isDistributed()) {
            //POSTER_GROUPはデジタルクロック・アナログクロックの両時計IDに対応しているのでLocalTimeの同期
            try {
                if (item.getPosterInfo().isClock()) {
                    DeviceTimeSync.syncTimeViaConnection(activity, true, getConnection(activity));
                }
            } catch (BleError e) {
                Logger.error(TAG, "Sync localtime failed");
            }

            bleSessionManager.setPosterGroup(item.getPosterInfo().getV10());

            theme = item.getPosterInfo().getPreferenceString();
            saveTheme(theme);
        } else {
            //配信ポスター
            theme = DistributedPosterPrefs
                .getPrefStringFromId(item.getDistributedPoster().getId());

            // A preference string that does not parse to a V10 value is logged, and nothing is
            // sent or saved, but the app-stop check below still runs.
            PosterTheme.V10 v10 = PosterTheme.V10.fromString(theme);
            if (v10 != null) {
                bleSessionManager.setPosterGroup(v10);
                saveTheme(theme);
            } else {
                Logger.error(TAG, "undefined id : " + theme);
            }
        }

        // A null cached state also differs from Poster, so stopSocApp is sent in that case too.
        SocAppState state = (SocAppState)BleCache.getValue(
            BleCommandType.SOC_APP_STATE_GET);
        if (state != SocAppState.Poster) {
            // Poster以外のアプリが起動している場合だけstopを発行する
            bleSessionManager.stopSocApp();
        }
    }

    private void changeHomeByWeb(PosterItem item) {
        Logger.debug(TAG, "changeHomeByWeb");

        final PosterCoordinator.PosterState poster;
        // Distributed items always map to the Distributed state; all others take their state from
        // the poster info.
        if (!item.isDistributed()) {
            poster = item.getPosterInfo().getPosterState();
        } else {
            poster = PosterCoordinator.PosterState.Distributed;
        }

        String theme;

        try {
            // If Wi-Fi is off or no address is stored, this throws IpNotAssignedException, which
            // leads to the BLE route below.
            connectCoordinator();
            if (coordinator != null) {
                switch (poster) {
                    case Ambient:
                        Ambient ambient = item.getPosterInfo().getAmbient();
                        coordinator.changeAmbient(ambient);

                        theme = item.getPosterInfo().getPreferenceString();
                        saveTheme(theme);

                        break;

                    case Weather:
                        int weatherPosterId = WeatherUpdater.getLatestWeatherPosterCode(activity);
                        coordinator.applyWeather(weatherPosterId);
                        coordinator.changeTheme(poster);

                        theme = item.getPosterInfo().getPreferenceString();
                        saveTheme(theme);

                        break;

                    case DigitalClock1:
                    case DigitalClock2:
                    case AnalogClock1:
                    case AnalogClock2:
                    case Web:
                        // デジタル・アナログクロックの表示時刻を合わせる
                        DeviceTimeSync.syncLocalTime(activity, true);
                        // break;は入れずに次の処理を続ける

                    case MySlideshow:
                        coordinator.changeTheme(poster);

                        theme = item.getPosterInfo().getPreferenceString();
                        saveTheme(theme);

                        break;

                    case Distributed:
                        String posterId = item.getDistributedPoster().getId();
                        coordinator.changeDistributedPoster(posterId);

                        theme = DistributedPosterPrefs.getPrefStringFromId(posterId);
                        saveTheme(theme);

                        break;
                }

                // The BLE route reports its change through a POSTER_GROUP_SET result, while this
                // route notifies the listener directly.
                if (listener != null) {
                    listener.onNotifyPosterChanged();
                }
                return;
            } else {
                // Coordinatorに接続できない場合はBle経由でのメソッド呼び出しにする
                changeHomeByBle(item);
                return;
            }
        } catch (IOException | IpNotAssignedException e) {
            e.printStackTrace();
            // Coordinatorに接続できない場合はBle経由でのメソッド呼び出しにする
            coordinator = null;
            Logger.debug(TAG, "set null to mCoordinator");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // エラーのときの対応
        changeHomeByBle(item);
    }

    private static final int BLE_CONNECTION_TIMEOUT_MILLIS = 60000; // 60sec
    private static final int BLE_CONNECTION_SLEEP_TIME = 500;

    void fetchCurrentTheme() {
        Logger.debug(TAG, "getCurrentTheme");

        // Runs off the calling thread, so every listener callback from this fetch arrives on this
        // worker thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    connectCoordinator();
                } catch (IpNotAssignedException e) {
                    //Coordinator接続不可
                }
                PosterCoordinator current;
                // The coordinator is copied under lock, so a later disconnectCoordinator does not
                // change which coordinator this attempt uses.
                synchronized (lock) {
                    current = coordinator;
                }
                if (current != null) {
                    try {
                        fetchCurrentThemeByWeb(current);
                        return;
                    } catch (IOException e) {
                        //Coordinator接続不可
                    }
                }
                fetchCurrentThemeByBle();
            }
        }).start();
    }

    /**
     * BleAccess.getConnection throws BleError without declaring it (no selected device).
     */
    private static BleConnection getConnection(Activity activity) throws BleError {
        return BleAccess.getConnection(activity);
    }

    private void fetchCurrentThemeByBle() {
        Logger.debug(TAG, "getCurrentThemeByBle");

        int count = 0;
        TimeUtils.PollTimer timer = new TimeUtils.PollTimer();
        // count adds each lap time from the timer until it reaches 60000 ms. If each pass takes
        // close to the 500 ms sleep, that allows about 120 passes.
        for (BleConnection connection = null; count < BLE_CONNECTION_TIMEOUT_MILLIS; count += timer.lapMillis()) {
            if (connection == null) {
                try {
                    connection = getConnection(activity);
                } catch (BleError e) {
                    // エラーの場合は取得を中止する
                    if (e.isError()) {
                        return;
                    }
                }
            }
            try {
                if (connection != null) {
                    PosterTheme.V10 posterTheme = connection.getPosterIfs().getPoster();
                    // A null or Unknown value means no theme is available yet, so the loop sleeps
                    // and asks again.
                    if (posterTheme != null && posterTheme != PosterTheme.V10.Unknown) {
                        PosterCoordinator.PosterState posterState = PosterUtils.getPosterStateFromV10(posterTheme);
                        // Ambient posters are saved by their ambient id, distributed posters by
                        // their V10 name, and all others by their PosterState name.
                        if (posterTheme.isAmbient()) {
                            Ambient ambient = PosterUtils.getAmbientFromV10(posterTheme);
                            String id = PosterUtils.getAmbientId(ambient);
                            saveTheme(id);
                            if (listener != null) {
                                listener.onNotifyCurrentPoster(id);
                            }
                        } else if (posterState == PosterCoordinator.PosterState.Distributed) {
                            saveTheme(posterTheme.name());
                            if (listener != null) {
                                listener.onNotifyCurrentPoster(posterTheme.name());
                            }
                        } else {
                            saveTheme(posterState.name());
                            if (listener != null) {
                                listener.onNotifyCurrentPoster(posterState.name());
                            }
                        }
                        return;
                    }
                }
            } catch (BleError e) {
                //接続不可
            }

            try {
                Thread.sleep(BLE_CONNECTION_SLEEP_TIME);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * An IOException from the coordinator propagates, so fetchCurrentTheme falls back to BLE.
     */
    private void fetchCurrentThemeByWeb(PosterCoordinator coordinator) throws IOException {
        Logger.debug(TAG, "getCurrentThemeByWeb");

        PosterCoordinator.PosterState poster = coordinator.getCurrentTheme();
        if (poster == PosterCoordinator.PosterState.Ambient) {
            Ambient ambient = coordinator.getCurrentAmbient();
            String id = PosterUtils.getAmbientId(ambient);
            saveTheme(id);
            if (listener != null) {
                listener.onNotifyCurrentPoster(id);
            }
        } else if (poster == PosterCoordinator.PosterState.Distributed) {
            String id = coordinator.getCurrentDistributedPosterId();
            // A null id leaves both the preferences and the listener untouched; without a
            // listener, nothing is saved either.
            if (id != null && listener != null) {
                String theme = DistributedPosterPrefs.getPrefStringFromId(id);
                saveTheme(theme);
                listener.onNotifyCurrentPoster(theme);
            }
        } else {
            saveTheme(poster.name());
            if (listener != null) {
                listener.onNotifyCurrentPoster(poster.name());
            }
        }
    }

    private void saveTheme(String theme) {
        PosterUtils.setCurrentThemeToPreference(activity, theme);
    }

    /**
     * Throws IpNotAssignedException when Wi-Fi is off, no address is stored, or the stored address
     * is empty. Callers take this as the signal to use BLE.
     */
    private void connectCoordinator() throws IpNotAssignedException {
        // Wi-FiがOFFの場合はCoordinatorに接続しようとしない
        if (!WifiMonitor.isWifiConnected(activity) || !DeviceAddressStore.hasDeviceAddress(activity)) {
            // bluetoothで接続する手段をとる
            throw new IpNotAssignedException();
        }

        synchronized (lock) {
            String ipaddress = DeviceAddressStore.getDeviceAddress(activity);
            if (TextUtils.isEmpty(ipaddress)) {
                throw new IpNotAssignedException();
            }

            // An existing coordinator is reused unless it is closed or the stored address has
            // changed. Example: if the address changed since the last call, a new connection is
            // opened and the new address is recorded in connectedSsid.
            if (coordinator == null || coordinator.isClosed() || !ipaddress.equals(connectedSsid)) {
                coordinator = PosterCoordinator.connect(ipaddress, AppHelper.isAtLeastVersion2(activity));
                connectedSsid = ipaddress;
            }
        }
    }

    /**
     * Only drops the reference under lock; the next connectCoordinator then opens a new
     * connection.
     */
    void disconnectCoordinator() {
        synchronized (lock) {
            coordinator = null;
        }
    }
}
