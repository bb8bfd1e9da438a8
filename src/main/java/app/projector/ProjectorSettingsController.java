/*
 * Drives a projector's volume, luminance, focus, keystone, direction, auto modes and picture mode,
 * trying a Wi-Fi settings API first and falling back to BLE commands. The sync*, apply* and
 * adjust* methods run their work on an AsyncTask or Thread. Wi-Fi readings and writes are reported
 * through commandSender.notifyResult, while BLE results and errors arrive through the BleCallback
 * set in the constructor and are re-posted to the UI thread. There, onCommandResult or
 * handleCommandError turn them into ProjectorListener calls. When BLE is down, ensureConnected
 * registers a poller with AutoDisconnectTimer whose timeout tries the connection's autoConnect,
 * and writes that reach neither path post a cache-based refresh so the UI shows the last known
 * values.
 */
package app.projector;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import app.ble.AutoDisconnectTimer;
import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCommandHandler;

import app.util.DeviceAddressStore;
import app.util.WifiMonitor;

import device.state.WirelessDisplayState;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;
import jp.co.draratro.ts.lspxsdk.ble.model.ProjectionDirection;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.models.SettingsAutoBrightness;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanel;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanelSettingInfo;
import jp.co.draratro.ts.lspxsdk.models.SettingsFocus;
import jp.co.draratro.ts.lspxsdk.models.SettingsKeystone;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

class ProjectorSettingsController {
    /**
     * Fallback direction reported by refreshStateFromCache when no direction reading has been
     * cached.
     */
    private static final ProjectionDirection DEFAULT_DIRECTION = ProjectionDirection.ROTATE_NONE;

    /**
     * Receives state changes and errors; the paths in this class invoke it from the UI thread.
     */
    interface ProjectorListener {
        void onAutoDirectionChanged(boolean enabled);
        void onAutoFocusChanged(boolean enabled);
        void onAutoLuminanceChanged(boolean enabled);
        void onDirectionChanged(ProjectionDirection direction);
        void onFocusChanged(PropertyInt value);
        void onKeystoneChanged(PropertyInt value);
        void onLuminanceChanged(PropertyInt value);
        void onNotifyBleError(BleCommandType type, BleError error);
        void onPictureModeChanged(String value);
        void onVolumeChanged(PropertyInt value);
    }

    /**
     * Package-visible so EventDispatchRunnable can post to its UI thread; its Application must be
     * an AppGlobals or the constructor's cast fails.
     */
    final FragmentActivity activity;
    /**
     * Issues the BLE-side commands (toggle*, set*2, *Relative, setProjectorVolume*) and delivers
     * results and errors to the callback installed in the constructor.
     */
    private final BleCommandHandler commandSender;
    /**
     * May be null; each notify method checks it before calling, so with no listener results are
     * silently dropped.
     */
    private ProjectorListener listener = null;

    /**
     * Single-flight guards: each is non-null while its job runs and is cleared at the job's end,
     * so a second call meanwhile returns without doing anything and its arguments are lost.
     */
    private Thread syncAllThread;
    private Thread syncStatusThread;
    private AsyncTask volumeTask;
    private AsyncTask luminanceSyncTask;
    private AsyncTask luminanceRelativeTask;
    private AsyncTask autoLuminanceTask;
    private AsyncTask focusSyncTask;
    private AsyncTask focusRelativeTask;
    private AsyncTask autoFocusTask;
    private AsyncTask keystoneRelativeTask;
    private AsyncTask directionSyncTask;
    private AsyncTask directionSetTask;
    private AsyncTask autoDirectionTask;

    /**
     * Cached settings client and the address it was built for; ensureSettingsApi rebuilds the
     * client when the stored address changes.
     */
    private RowSettingsAPI settingsApi;
    private String settingsApiUrl;
    private final AppGlobals appGlobals;
    /**
     * Debounce counters: incremented per request on the caller's thread and decremented by that
     * request's task, so a task that still sees a non-zero count after decrementing knows a newer
     * request is queued and skips its own value.
     */
    private AtomicInteger pendingVolumeCount = new AtomicInteger();
    private AtomicInteger pendingLuminanceCount = new AtomicInteger();
    private AtomicInteger pendingFocusCount = new AtomicInteger();
    private AtomicInteger pendingKeystoneCount = new AtomicInteger();
    /**
     * Current focus range, -100..100 until a focus reading arrives; used for the cache fallback in
     * refreshStateFromCache and as the range of values reported by setFocus.
     */
    private int minFocus = -100;
    private int maxFocus = 100;
    /**
     * Non-null while an autoConnect attempt runs, so overlapping timeouts don't start a second
     * attempt.
     */
    private Thread bleConnectThread = null;
    /**
     * True only while bleConnectionPoller is registered with AutoDisconnectTimer by startPolling.
     */
    private boolean isPolling = false;
    /**
     * Poller entry for AutoDisconnectTimer, built with 5000 and stored after setEnabled(false);
     * each timeout tries to re-establish BLE on a separate thread.
     */
    private final AutoDisconnectTimer.AutoDisconnectEntry bleConnectionPoller = new AutoDisconnectTimer.AutoDisconnectEntry(5000, new AutoDisconnectTimer.TimeoutListener() {
        @Override
        public void onTimeout() {
            if (bleConnectThread != null) {
                return;
            }
            // The attempt runs on its own thread; bleConnectThread marks it busy until the finally
            // block clears it.
            bleConnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BleConnection connection = BleConnector.getCurrentConnection();
                        if (connection == null) {
                            return;
                        }
                        // Polling stops only when the timer isn't suspended and autoConnect
                        // reports success; otherwise the entry stays registered and the next
                        // timeout tries again.
                        if (!AutoDisconnectTimer.getInstance().isSuspended() && connection.autoConnect()) {
                            ProjectorSettingsController.this.stopPolling();
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Cleared even after an exception or the early null-connection return, so
                        // a later timeout can retry.
                        bleConnectThread = null;
                    }
                }
            });
            bleConnectThread.start();
        }
    }).setEnabled(false);

    /**
     * Casts the application to AppGlobals, which startPolling consults, and installs the callback
     * that moves each BLE result and error onto the UI thread.
     */
    ProjectorSettingsController(FragmentActivity activity, ProjectorListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.appGlobals = (AppGlobals) activity.getApplication();
        this.commandSender = new BleCommandHandler(activity);
        this.commandSender.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleError(final BleCommandType command, final BleError error) {
                // The listener is checked when the error arrives; errors with no listener are
                // dropped before handleCommandError, so no cache refresh happens for them either.
                if (ProjectorSettingsController.this.listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleCommandError(command, error);
                        }
                    });
                }
            }

            @Override
            public void onNotifyBleResult(final BleCommandType command, final Object value, boolean fromCache) {
                // fromCache is ignored: cached and live results go through the same
                // onCommandResult path.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCommandResult(command, value);
                    }
                });
            }
        });
    }

    /**
     * Called by handleCommandError and, with a null error, by EventDispatchUiRunnable; a null
     * error becomes a NOT_CONNECTED BleError so the listener never receives null.
     */
    final void notifyBleError(BleCommandType command, BleError error) {
        if (listener != null) {
            if (error == null) {
                error = new BleError(BleError.BleErrorCode.NOT_CONNECTED, "BLE is not connected");
            }
            listener.onNotifyBleError(command, error);
        }
    }

    private void notifyAutoDirection(boolean enabled) {
        if (listener != null) {
            listener.onAutoDirectionChanged(enabled);
        }
    }

    private void notifyAutoFocus(boolean enabled) {
        if (listener != null) {
            listener.onAutoFocusChanged(enabled);
        }
    }

    private void notifyAutoLuminance(boolean enabled) {
        if (listener != null) {
            listener.onAutoLuminanceChanged(enabled);
        }
    }

    private void notifyDirection(ProjectionDirection direction) {
        if (listener != null) {
            listener.onDirectionChanged(direction);
        }
    }

    /**
     * Besides notifying, records the reading's min and max as the focus range, but only when a
     * listener is set.
     */
    private void notifyFocus(PropertyInt value) {
        if (listener != null) {
            listener.onFocusChanged(value);
            minFocus = value.min;
            maxFocus = value.max;
        }
    }

    private void notifyKeystone(PropertyInt value) {
        if (listener != null) {
            listener.onKeystoneChanged(value);
        }
    }

    private void notifyLuminance(PropertyInt value) {
        if (listener != null) {
            listener.onLuminanceChanged(value);
        }
    }

    /**
     * The listener gets the display name from commandSender.getPictureModeName rather than the
     * enum value.
     */
    private void notifyPictureMode(PictureMode mode) {
        if (listener != null) {
            String label = commandSender.getPictureModeName(mode);
            listener.onPictureModeChanged(label);
        }
    }

    /**
     * Maps a result to the listener call for its property: GET and RELATIVE_SET results carry the
     * new value, while absolute SET commands have no case and produce no call. The value must
     * match the cast for its command and be non-null for the Boolean cases, which are unboxed.
     */
    private void onCommandResult(BleCommandType command, Object value) {
        switch (command) {
            case PROJECTOR_VOLUME_GET:
            case PROJECTOR_VOLUME_RELATIVE_SET:
                notifyVolume((PropertyInt) value);
                break;
            case PROJECTOR_LUMINANCE_GET:
            case PROJECTOR_LUMINANCE_RELATIVE_SET:
                notifyLuminance((PropertyInt) value);
                break;
            case PROJECTOR_FOCUS_GET:
            case PROJECTOR_FOCUS_RELATIVE_SET:
                notifyFocus((PropertyInt) value);
                break;
            case PROJECTOR_KEYSTONE_GET:
            case PROJECTOR_KEYSTONE_RELATIVE_SET:
                notifyKeystone((PropertyInt) value);
                break;
            case PROJECTOR_AUTO_LUMINANCE_GET:
                notifyAutoLuminance((Boolean) value);
                break;
            case PROJECTOR_DIRECTION_GET:
                notifyDirection((ProjectionDirection) value);
                break;
            case PROJECTOR_AUTO_FOCUS_GET:
                notifyAutoFocus((Boolean) value);
                break;
            case PROJECTOR_AUTO_DIRECTION_GET:
                notifyAutoDirection((Boolean) value);
                break;
            case PICTURE_MODE_GET:
                notifyPictureMode((PictureMode) value);
                break;
        }
    }

    private void notifyVolume(PropertyInt value) {
        if (listener != null) {
            listener.onVolumeChanged(value);
        }
    }

    /**
     * Re-notifies the listener with the last cached GET reading of the property a SET or
     * RELATIVE_SET command targets, so the UI returns to the last known value after a failed or
     * unreachable write. With no cache entry it falls back to false, DEFAULT_DIRECTION or a zero
     * value in that property's range; GET commands and picture mode have no case.
     */
    final void refreshStateFromCache(BleCommandType command) {
        switch (command) {
            case PROJECTOR_AUTO_DIRECTION_SET:
                Object cached = BleCache.getValue(BleCommandType.PROJECTOR_AUTO_DIRECTION_GET);
                // A missing cache entry reads as disabled.
                boolean enabled = cached != null && (Boolean) cached;
                notifyAutoDirection(enabled);
                break;
            case PROJECTOR_AUTO_FOCUS_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_AUTO_FOCUS_GET);
                enabled = cached != null && (Boolean) cached;
                notifyAutoFocus(enabled);
                break;
            case PROJECTOR_AUTO_LUMINANCE_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET);
                enabled = cached != null && (Boolean) cached;
                notifyAutoLuminance(enabled);
                break;
            case PROJECTOR_DIRECTION_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_DIRECTION_GET);
                ProjectionDirection direction = cached != null ? (ProjectionDirection) cached : DEFAULT_DIRECTION;
                notifyDirection(direction);
                break;
            case PROJECTOR_FOCUS_SET:
            case PROJECTOR_FOCUS_RELATIVE_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_FOCUS_GET);
                // Uses the last known focus range, e.g. -100..100 with value 0 before any focus
                // reading.
                PropertyInt focus = cached != null ? (PropertyInt) cached : new PropertyInt(minFocus, maxFocus, 0);
                notifyFocus(focus);
                break;
            case PROJECTOR_KEYSTONE_SET:
            case PROJECTOR_KEYSTONE_RELATIVE_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_KEYSTONE_GET);
                // Keystone range -30..30 matches the one setKeystone and fetchAllSettings report.
                PropertyInt keystone = cached != null ? (PropertyInt) cached : new PropertyInt(-30, 30, 0);
                notifyKeystone(keystone);
                break;
            case PROJECTOR_VOLUME_SET:
            case PROJECTOR_VOLUME_RELATIVE_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_VOLUME_GET);
                // Volume range 0..100 matches the one setVolume and fetchAllSettings report.
                PropertyInt volume = cached != null ? (PropertyInt) cached : new PropertyInt(0, 100, 0);
                notifyVolume(volume);
                break;
            case PROJECTOR_LUMINANCE_SET:
            case PROJECTOR_LUMINANCE_RELATIVE_SET:
                cached = BleCache.getValue(BleCommandType.PROJECTOR_LUMINANCE_GET);
                // Luminance range 40..100 matches the one used by the Wi-Fi brightness paths.
                PropertyInt luminance = cached != null ? (PropertyInt) cached : new PropertyInt(40, 100, 0);
                notifyLuminance(luminance);
                break;
        }
    }

    /**
     * Prepares settingsApi for a Wi-Fi call: requires Wi-Fi and a non-empty stored device address,
     * returning false otherwise. The client is reused while the address equals settingsApiUrl and
     * replaced when it differs, e.g. after the stored address changes.
     */
    private boolean ensureSettingsApi() {
        if (!WifiMonitor.isWifiConnected(activity) || !DeviceAddressStore.hasDeviceAddress(activity)) {
            return false;
        }
        String address = DeviceAddressStore.getDeviceAddress(activity);
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (settingsApi == null || !address.equals(settingsApiUrl)) {
            settingsApi = new RowSettingsAPI(address);
            settingsApiUrl = address;
        }
        return settingsApi != null;
    }

    /**
     * Turns a relative change into an absolute target from the cached GET reading: cached value 50
     * with delta 5 gives value.round(55). Returns 0 when nothing is cached, so callers check the
     * cache themselves before trusting the result.
     */
    private int relativeTarget(BleCommandType getCommand, int delta) {
        Object cached = BleCache.getValue(getCommand);
        if (cached == null) {
            return 0;
        }
        PropertyInt value = (PropertyInt) cached;
        return value.round(value.value + delta);
    }

    /**
     * Fetchers return false on any I/O failure (no control panel read) so the caller falls back
     * to BLE.
     */
    private boolean fetchDirection() {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanel controlPanel = settingsApi.getControlPanel();
        // A null panel (any I/O failure) counts as a failure so the caller falls back to BLE.
        if (controlPanel == null) {
            return false;
        }
        ProjectionDirection direction = ProjectionDirection.fromValue(controlPanel.direction);
        commandSender.notifyResult(BleCommandType.PROJECTOR_DIRECTION_GET, direction);
        return true;
    }

    private boolean fetchFocus() {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanel controlPanel = settingsApi.getControlPanel();
        // A null panel (any I/O failure) counts as a failure so the caller falls back to BLE.
        if (controlPanel == null) {
            return false;
        }
        PropertyInt value = new PropertyInt(controlPanel.minFocus, controlPanel.maxFocus, controlPanel.focus);
        commandSender.notifyResult(BleCommandType.PROJECTOR_FOCUS_GET, value);
        // The range read here also updates minFocus/maxFocus for later fallbacks and setFocus.
        minFocus = controlPanel.minFocus;
        maxFocus = controlPanel.maxFocus;
        return true;
    }

    private boolean fetchLuminance() {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanel controlPanel = settingsApi.getControlPanel();
        // A null panel (any I/O failure) counts as a failure so the caller falls back to BLE.
        if (controlPanel == null) {
            return false;
        }
        // Brightness is reported in a fixed 40..100 range.
        PropertyInt value = new PropertyInt(40, 100, controlPanel.brightness);
        commandSender.notifyResult(BleCommandType.PROJECTOR_LUMINANCE_GET, value);
        return true;
    }

    /**
     * Blocks for up to about 5 s, so callers run it on background threads. Starts or stops the
     * reconnect poller to match the current BLE state; if not connected but Bluetooth is on, it
     * rechecks isConnected every 300 ms until connected or 5 s pass. With Bluetooth off or no
     * adapter, it returns false at once.
     */
    private boolean ensureConnected() {
        boolean connected = BleConnector.isConnected();
        if (connected) {
            stopPolling();
        } else {
            startPolling();
        }
        if (connected || isBluetoothEnabled()) {
            if (!connected && isBluetoothEnabled()) {
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start < 5000) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException ignored) {
                    }
                    connected = BleConnector.isConnected();
                    if (connected) {
                        break;
                    }
                }
            }
            return connected;
        }
        return false;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Runs on the UI thread for each BLE error that reaches it: first restores the affected
     * property from cache, which only SET-type commands change, then stays silent for read
     * commands and forwards every other command's error to the listener.
     */
    private void handleCommandError(BleCommandType command, BleError error) {
        refreshStateFromCache(command);
        switch (command) {
            case PROJECTOR_VOLUME_GET:
            case PROJECTOR_LUMINANCE_GET:
            case PROJECTOR_FOCUS_GET:
            case PROJECTOR_KEYSTONE_GET:
            case PROJECTOR_DIRECTION_GET:
            case PROJECTOR_AUTO_FOCUS_GET:
            case PROJECTOR_AUTO_LUMINANCE_GET:
            case PROJECTOR_AUTO_DIRECTION_GET:
            case PICTURE_MODE_GET:
                return;
            default:
                notifyBleError(command, error);
                break;
        }
    }

    /**
     * Used when a write reaches neither Wi-Fi nor BLE: the new thread only hands off to the UI
     * thread, where the property is restored from cache and, if callback is true, a NOT_CONNECTED
     * error is reported.
     */
    private void postCommandResult(final BleCommandType command, final boolean callback) {
        new Thread(new EventDispatchRunnable(this, command, callback)).start();
    }

    /**
     * BLE fallback for syncAllSettings; unlike the single-value syncs it does not wait in
     * ensureConnected first, and picture mode is not included.
     */
    private void refreshAllValues() {
        commandSender.toggleVolume();
        commandSender.toggleLuminance();
        commandSender.toggleAutoLuminance();
        commandSender.toggleFocus();
        commandSender.toggleAutoFocus();
        commandSender.toggleKeystone();
        commandSender.toggleDirection();
        commandSender.toggleAutoDirection();
    }

    /**
     * Reads the control panel once and reports all eight values under their GET commands, updating
     * the focus range on the way. Returns false with nothing reported when the settings API can't
     * be prepared or the panel read fails.
     */
    private boolean fetchAllSettings() {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanel controlPanel = settingsApi.getControlPanel();
        if (controlPanel == null) {
            return false;
        }
        PropertyInt volume = new PropertyInt(0, 100, controlPanel.volume);
        commandSender.notifyResult(BleCommandType.PROJECTOR_VOLUME_GET, volume);
        PropertyInt luminance = new PropertyInt(40, 100, controlPanel.brightness);
        commandSender.notifyResult(BleCommandType.PROJECTOR_LUMINANCE_GET, luminance);
        PropertyInt focus = new PropertyInt(controlPanel.minFocus, controlPanel.maxFocus, controlPanel.focus);
        commandSender.notifyResult(BleCommandType.PROJECTOR_FOCUS_GET, focus);
        minFocus = controlPanel.minFocus;
        maxFocus = controlPanel.maxFocus;
        // Keystone and auto brightness come from slot 1 of their arrays; auto brightness counts as
        // enabled only when that slot equals 1.
        PropertyInt keystone = new PropertyInt(-30, 30, controlPanel.keystone[1]);
        commandSender.notifyResult(BleCommandType.PROJECTOR_KEYSTONE_GET, keystone);
        commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET, controlPanel.autoBrightness[1] == 1);
        commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_FOCUS_GET, controlPanel.assistFocus);
        commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_DIRECTION_GET, controlPanel.autoDirection);
        ProjectionDirection direction = ProjectionDirection.fromValue(controlPanel.direction);
        commandSender.notifyResult(BleCommandType.PROJECTOR_DIRECTION_GET, direction);
        return true;
    }

    /**
     * The Wi-Fi writers share one shape: they return false when the settings API can't be prepared
     * or the write fails, so the caller falls back to BLE, and on success report the written value
     * through commandSender.notifyResult.
     */
    private boolean setAutoDirection(boolean enabled) {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanelSettingInfo controlPanel = new SettingsControlPanelSettingInfo();
        controlPanel.autoDirection = enabled;
        boolean success = settingsApi.setAutoDirection(controlPanel);
        if (success) {
            commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_DIRECTION_SET, enabled);
        }
        return success;
    }

    private boolean setAutoFocus(boolean enabled) {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanelSettingInfo controlPanel = new SettingsControlPanelSettingInfo();
        controlPanel.assistFocus = enabled;
        boolean success = settingsApi.setAssistFocus(controlPanel);
        if (success) {
            commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_FOCUS_SET, enabled);
        }
        return success;
    }

    private boolean setAutoLuminance(boolean enabled) {
        if (!ensureSettingsApi()) {
            return false;
        }
        // Both slots get the same flag, e.g. [1, 1] to enable; fetchAllSettings reads slot 1 back.
        SettingsAutoBrightness brightness = new SettingsAutoBrightness(new int[]{enabled ? 1 : 0, enabled ? 1 : 0});
        boolean success = settingsApi.setAutoBrightness(brightness);
        if (success) {
            commandSender.notifyResult(BleCommandType.PROJECTOR_AUTO_LUMINANCE_SET, enabled);
        }
        return success;
    }

    private boolean setDirection(int direction) {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanelSettingInfo controlPanel = new SettingsControlPanelSettingInfo();
        controlPanel.direction = direction;
        boolean success = settingsApi.setDirection(controlPanel);
        if (success) {
            ProjectionDirection projectionDirection = ProjectionDirection.fromValue(direction);
            commandSender.notifyResult(BleCommandType.PROJECTOR_DIRECTION_SET, projectionDirection);
        }
        return success;
    }

    private boolean setFocus(BleCommandType command, int value) {
        if (!ensureSettingsApi()) {
            return false;
        }
        // Only slot 1 carries the value; the reported reading uses the current minFocus/maxFocus
        // range and the requested value as given.
        SettingsFocus focus = new SettingsFocus(new int[]{0, value});
        boolean success = settingsApi.setFocus(focus);
        if (success) {
            PropertyInt property = new PropertyInt(minFocus, maxFocus, value);
            commandSender.notifyResult(command, property);
        }
        return success;
    }

    private boolean setKeystone(BleCommandType command, int value) {
        if (!ensureSettingsApi()) {
            return false;
        }
        // The value goes in slot 1 and is reported in the -30..30 keystone range used elsewhere.
        SettingsKeystone keystone = new SettingsKeystone(new int[]{1, value});
        boolean success = settingsApi.setKeystone(keystone);
        if (success) {
            PropertyInt property = new PropertyInt(-30, 30, value);
            commandSender.notifyResult(command, property);
        }
        return success;
    }

    private boolean setLuminance(BleCommandType command, int value) {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsControlPanelSettingInfo controlPanel = new SettingsControlPanelSettingInfo();
        controlPanel.brightness = value;
        boolean success = settingsApi.setBrightness(controlPanel);
        if (success) {
            // Reported in the fixed 40..100 luminance range.
            PropertyInt property = new PropertyInt(40, 100, value);
            commandSender.notifyResult(command, property);
        }
        return success;
    }

    private boolean setVolume(BleCommandType command, int value) {
        if (!ensureSettingsApi()) {
            return false;
        }
        SettingsBasicState basicState = new SettingsBasicState();
        basicState.volume = value;
        boolean success = settingsApi.setVolume(basicState);
        if (success) {
            // Reported in the 0..100 volume range.
            PropertyInt property = new PropertyInt(0, 100, value);
            commandSender.notifyResult(command, property);
        }
        return success;
    }

    /**
     * Unregisters first so the entry is not registered twice, then registers it only while
     * appGlobals.isLoading() is true; otherwise isPolling stays false and a later call can try
     * again.
     */
    void startPolling() {
        if (isPolling) {
            return;
        }
        AutoDisconnectTimer.getInstance().unregister(bleConnectionPoller);
        if (appGlobals.isLoading()) {
            isPolling = true;
            AutoDisconnectTimer.getInstance().register(bleConnectionPoller);
        }
    }

    /**
     * Does nothing unless startPolling actually registered the entry.
     */
    void stopPolling() {
        if (!isPolling) {
            return;
        }
        isPolling = false;
        AutoDisconnectTimer.getInstance().unregister(bleConnectionPoller);
    }

    /**
     * Reads luminance, preferring Wi-Fi when the wireless display is usable and falling back to
     * BLE toggleLuminance once ensureConnected succeeds. If neither path works nothing is
     * reported, unlike the write methods.
     */
    void syncLuminance() {
        if (luminanceSyncTask != null) {
            return;
        }
        luminanceSyncTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !fetchLuminance()) {
                    if (ensureConnected()) {
                        commandSender.toggleLuminance();
                    }
                }
                // Cleared on the background thread at the end so the next call can start a new
                // read.
                luminanceSyncTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Same Wi-Fi-first, BLE-fallback read as syncLuminance, for projection direction.
     */
    void syncDirection() {
        if (directionSyncTask != null) {
            return;
        }
        directionSyncTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !fetchDirection()) {
                    if (ensureConnected()) {
                        commandSender.toggleDirection();
                    }
                }
                directionSyncTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Same pattern for focus; a Wi-Fi reading also refreshes minFocus/maxFocus.
     */
    void syncFocus() {
        if (focusSyncTask != null) {
            return;
        }
        focusSyncTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !fetchFocus()) {
                    if (ensureConnected()) {
                        commandSender.toggleFocus();
                    }
                }
                focusSyncTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Refreshes every setting on a plain thread: one Wi-Fi control-panel read if possible, else
     * the BLE requests in refreshAllValues. Overlapping calls are dropped while syncAllThread is
     * set.
     */
    void syncAllSettings() {
        if (syncAllThread != null) {
            return;
        }
        syncAllThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !fetchAllSettings()) {
                    refreshAllValues();
                }
                syncAllThread = null;
            }
        });
        syncAllThread.start();
    }

    /**
     * Picture mode has only a BLE path; if BLE cannot be reached within ensureConnected's wait,
     * nothing is requested or reported.
     */
    void syncProjectorStatus() {
        if (syncStatusThread != null) {
            return;
        }
        syncStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ensureConnected()) {
                    commandSender.togglePictureMode();
                }
                syncStatusThread = null;
            }
        });
        syncStatusThread.start();
    }

    /**
     * Writes the auto-direction flag via Wi-Fi, else BLE; if BLE is unreachable too, posts a
     * refresh that reverts the UI to the cached flag and reports an error only when callback is
     * true.
     */
    void syncAutoDirection(final boolean enabled, final boolean callback) {
        if (autoDirectionTask != null) {
            return;
        }
        autoDirectionTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setAutoDirection(enabled)) {
                    if (ensureConnected()) {
                        commandSender.setAutoDirection2(enabled);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_AUTO_DIRECTION_SET, callback);
                    }
                }
                autoDirectionTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Same flow as syncAutoDirection, for the auto-focus flag.
     */
    void syncAutoFocus(final boolean enabled, final boolean callback) {
        if (autoFocusTask != null) {
            return;
        }
        autoFocusTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setAutoFocus(enabled)) {
                    if (ensureConnected()) {
                        commandSender.setAutoFocus2(enabled);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_AUTO_FOCUS_SET, callback);
                    }
                }
                autoFocusTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Same flow for auto luminance; the Wi-Fi write sets both auto-brightness slots.
     */
    void syncAutoLuminance(final boolean enabled, final boolean callback) {
        if (autoLuminanceTask != null) {
            return;
        }
        autoLuminanceTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setAutoLuminance(enabled)) {
                    if (ensureConnected()) {
                        commandSender.setAutoLuminance2(enabled);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_AUTO_LUMINANCE_SET, callback);
                    }
                }
                autoLuminanceTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Writes a projection direction with the same Wi-Fi-then-BLE flow; the unreachable path always
     * reports an error.
     */
    void applyDirection(final ProjectionDirection direction) {
        if (directionSetTask != null) {
            return;
        }
        directionSetTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setDirection(direction.value())) {
                    if (ensureConnected()) {
                        commandSender.setDirection2(direction);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_DIRECTION_SET, true);
                    }
                }
                directionSetTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Sets an absolute focus, keeping only the newest of a burst of calls. Example: three quick
     * calls leave the counter at 3; the first two tasks decrement to 2 and 1 and return, and the
     * third reaches 0 and sends its value. A task that runs before the next call increments still
     * sends its own value. No single-flight field guards this method.
     */
    void applyFocusDebounced(final int value) {
        pendingFocusCount.incrementAndGet();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (pendingFocusCount.decrementAndGet() > 0) {
                    return null;
                }
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setFocus(BleCommandType.PROJECTOR_FOCUS_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setFocus2(value);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_FOCUS_SET, true);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Relative focus step. The Wi-Fi path writes an absolute target computed from the cached
     * reading, e.g. cached 10 and delta -3 gives value.round(7), while the BLE path sends the raw
     * delta. If BLE is unreachable, the display reverts to the cached focus and an error is
     * reported.
     */
    void adjustFocus(final int delta) {
        if (focusRelativeTask != null) {
            return;
        }
        focusRelativeTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // With no cached focus this target is 0, not current + delta, so Wi-Fi is skipped.
                int value = relativeTarget(BleCommandType.PROJECTOR_FOCUS_GET, delta);
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || BleCache.getValue(BleCommandType.PROJECTOR_FOCUS_GET) == null || !setFocus(BleCommandType.PROJECTOR_FOCUS_RELATIVE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setFocusRelative(delta);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_FOCUS_RELATIVE_SET, true);
                    }
                }
                focusRelativeTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Keystone counterpart of applyFocusDebounced, with the same counter-based skipping of
     * superseded values.
     */
    void applyKeystoneDebounced(final int value) {
        pendingKeystoneCount.incrementAndGet();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (pendingKeystoneCount.decrementAndGet() > 0) {
                    return null;
                }
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setKeystone(BleCommandType.PROJECTOR_KEYSTONE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setKeystone2(value);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_KEYSTONE_SET, true);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Keystone counterpart of adjustFocus; with no cached keystone the Wi-Fi path is skipped and
     * the delta goes over BLE.
     */
    void adjustKeystone(final int delta) {
        if (keystoneRelativeTask != null) {
            return;
        }
        keystoneRelativeTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                int value = relativeTarget(BleCommandType.PROJECTOR_KEYSTONE_GET, delta);
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || BleCache.getValue(BleCommandType.PROJECTOR_KEYSTONE_GET) == null || !setKeystone(BleCommandType.PROJECTOR_KEYSTONE_RELATIVE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setKeystoneRelative(delta);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_KEYSTONE_RELATIVE_SET, true);
                    }
                }
                keystoneRelativeTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Luminance counterpart of applyFocusDebounced, writing brightness over Wi-Fi or setLuminance2
     * over BLE.
     */
    void applyLuminanceDebounced(final int value) {
        pendingLuminanceCount.incrementAndGet();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (pendingLuminanceCount.decrementAndGet() > 0) {
                    return null;
                }
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setLuminance(BleCommandType.PROJECTOR_LUMINANCE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setLuminance2(value);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_LUMINANCE_SET, true);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Luminance counterpart of adjustFocus; e.g. cached 60 and delta 10 gives value.round(70) for
     * the Wi-Fi write.
     */
    void adjustLuminance(final int delta) {
        if (luminanceRelativeTask != null) {
            return;
        }
        luminanceRelativeTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                int value = relativeTarget(BleCommandType.PROJECTOR_LUMINANCE_GET, delta);
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || BleCache.getValue(BleCommandType.PROJECTOR_LUMINANCE_GET) == null || !setLuminance(BleCommandType.PROJECTOR_LUMINANCE_RELATIVE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setLuminanceRelative(delta);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_LUMINANCE_RELATIVE_SET, true);
                    }
                }
                luminanceRelativeTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Volume counterpart of applyFocusDebounced; the BLE path uses setProjectorVolume.
     */
    void applyVolumeDebounced(final int value) {
        pendingVolumeCount.incrementAndGet();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (pendingVolumeCount.decrementAndGet() > 0) {
                    return null;
                }
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setVolume(BleCommandType.PROJECTOR_VOLUME_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setProjectorVolume(value);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_VOLUME_SET, true);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Volume counterpart of adjustFocus, guarded by volumeTask; with no cached volume the delta
     * goes straight to BLE.
     */
    void adjustVolume(final int delta) {
        if (volumeTask != null) {
            return;
        }
        volumeTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                int value = relativeTarget(BleCommandType.PROJECTOR_VOLUME_GET, delta);
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || BleCache.getValue(BleCommandType.PROJECTOR_VOLUME_GET) == null || !setVolume(BleCommandType.PROJECTOR_VOLUME_RELATIVE_SET, value)) {
                    if (ensureConnected()) {
                        commandSender.setProjectorVolumeRelative(delta);
                    } else {
                        postCommandResult(BleCommandType.PROJECTOR_VOLUME_RELATIVE_SET, true);
                    }
                }
                volumeTask = null;
                return null;
            }
        }.execute(new Void[0]);
    }
}
