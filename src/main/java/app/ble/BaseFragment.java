/*
 * Gives the BLE screens one place to send projector commands and receive what comes back. Queued
 * commands go through a BleCommandHandler built lazily per fragment; its callback posts each
 * result or error to the main-thread handler, drops it if the fragment is no longer added, and
 * dispatchResult then casts the result by command type and calls the matching hooks. One-off
 * operations outside that queue run through runTask on a new thread and report through a
 * ResultHook or the same error path. Between calls the class keeps the handler and the last end
 * point read by DEVICE_IP_GET, which handleEndPointChange saves.
 */
package app.ble;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.ble.BleCommandDefs.BleCommandType;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EnablePairingController;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.InitializeMode;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.ble.model.WirelessHdmiStatus;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

/**
 * Base of the screens that talk to the projector over BLE. Commands run one at a time on a
 * BleCommandHandler; each result comes back on the main thread, is kept as the screen's last
 * value and is handed to the hooks below (all empty here). An error goes through the error hooks
 * and, when none of them handles it, to BleErrorDialogs.
 *
 * The boolean arguments of the state hooks are always (fromCache, pending[, fromSet]): fromCache
 * is a value read back from BleCache before the live read, pending means another request for the
 * same command is still queued or running, fromSet is the value returned by a SET command.
 */
public abstract class BaseFragment extends app.base.BaseFragment {

    /**
     * Main-thread handler; hooks are posted through it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built once in the synchronized getCommandHandler and kept for the fragment's life, together
     * with the activity it was given at that moment.
     */
    private BleCommandHandler commandHandler;

    /** The projector's end point as read last. */
    private EndPoint endPoint;

    /**
     * Wi-Fi settings sent with DEVICE_WIFI_SET.
     */
    public static class ConnectSettings {
        public final String ssid;
        public final String password;
        public final boolean autoConnect;
        public final int timeoutMillis;

        /**
         * Holds the values as given; nothing here checks them, so a null ssid or password is
         * passed to sendValue unchanged.
         */
        public ConnectSettings(String ssid, String password, boolean autoConnect, int timeoutMillis) {
            this.ssid = ssid;
            this.password = password;
            this.autoConnect = autoConnect;
            this.timeoutMillis = timeoutMillis;
        }
    }

    /**
     * Work that runTask does on its own thread with an open connection. The return value goes to
     * the paired ResultHook, and a thrown BleError goes to dispatchError instead.
     */
    private interface BleTask {
        Object run(BleConnection connection) throws BleError;
    }

    /**
     * Runs on the main thread, and only while the fragment is added. It receives exactly the
     * object that BleTask returned, which may be null.
     */
    private interface ResultHook {
        void deliver(Object result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the handler and its callback here, so that commands sent later in the lifecycle
        // always have somewhere to report. The activity is attached by onCreate, so getActivity is
        // available at this point.
        getCommandHandler();
    }

    /**
     * Created on first use with the activity the fragment is attached to.
     */
    protected synchronized BleCommandHandler getCommandHandler() {
        // The check and the creation share the method's lock, so two callers cannot each build a
        // handler and lose one callback.
        if (commandHandler == null) {
            commandHandler = new BleCommandHandler(getActivity());
            commandHandler.setCallback(new BleCommandHandler.BleCallback() {
                @Override
                public void onNotifyBleResult(final BleCommandType commandType, final Object result, final boolean updateOnly) {
                    // pending is computed before the post, so it reflects the queue when the
                    // result arrived. updateOnly forces it true because the live read is still to
                    // come. Example: with nothing else queued, a cached SOC_APP_STATE_GET gives
                    // fromCache=true and pending=true, and the live result that follows gives
                    // false and false.
                    final boolean pending = updateOnly || commandHandler.hasPending(commandType);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Results that arrive after the fragment is detached are dropped, so
                            // no hook runs without a host activity.
                            if (isAdded()) {
                                dispatchResult(commandType, result, updateOnly, pending);
                            }
                        }
                    });
                }

                @Override
                public void onNotifyBleError(final BleCommandType commandType, final BleError error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The same guard applies to errors; the error dialog needs an added
                            // fragment.
                            if (isAdded()) {
                                dispatchError(commandType, error);
                            }
                        }
                    });
                }
            });
        }
        return commandHandler;
    }

    // ---- tags

    protected String getLogTag() {
        // The other tag getters return this by default, so overriding it changes all of them at
        // once unless a subclass overrides them one by one.
        return getClass().getSimpleName();
    }

    protected String getFragmentTag() {
        return getLogTag();
    }

    protected String getScreenTag() {
        return getLogTag();
    }

    protected String getFragmentName() {
        return getLogTag();
    }

    protected String getViewerTag() {
        return getLogTag();
    }

    // ---- sending commands

    protected void sendCommand(BleCommandType command) {
        // With no cache read, the hooks get only the live value, with fromCache false.
        getCommandHandler().requestCommand(command, false);
    }

    /**
     * @param showCached true: the cached value is handed to the hooks before the live one.
     */
    protected void sendCommand(BleCommandType command, boolean showCached) {
        getCommandHandler().requestCommand(command, showCached);
    }

    /**
     * sendRequest, queueCommand and resendCommand are the same call: each sends the command
     * without a cache read and without any queuing of its own.
     */
    protected void sendRequest(BleCommandType command) {
        sendCommand(command);
    }

    protected void queueCommand(BleCommandType command) {
        sendCommand(command);
    }

    protected void resendCommand(BleCommandType command) {
        sendCommand(command);
    }

    /**
     * Sends a SET command carrying a value.
     */
    protected void sendValue(BleCommandType command, Object value) {
        // The type of value depends on the command: an int for the picture sliders, an int[] for
        // RGB, a ConnectSettings for Wi-Fi and a String SSID for deleting an access point.
        getCommandHandler().sendValue(command, value);
    }

    /**
     * Running or queued.
     */
    protected boolean isCommandPending(BleCommandType command) {
        return getCommandHandler().isPending(command);
    }

    /**
     * Same as isCommandPending, so it cannot tell a running command from a queued one.
     */
    protected boolean isCommandRunning(BleCommandType command) {
        return isCommandPending(command);
    }

    protected boolean isRequestPending(BleCommandType command) {
        return isCommandPending(command);
    }

    /**
     * Queued, not counting the one running.
     */
    protected boolean hasPendingCommand(BleCommandType command) {
        return getCommandHandler().hasPending(command);
    }

    // ---- actions

    protected void requestAppState() {
        // Reads with cache, so the app-state hooks may fire twice: once for the cached value, then
        // once for the live one.
        sendCommand(BleCommandType.SOC_APP_STATE_GET, true);
    }

    protected void loadAppState() {
        // Skips the cache read, so only a live value can reach the hooks.
        sendCommand(BleCommandType.SOC_APP_STATE_GET_FORCE);
    }

    protected void requestTopology() {
        sendCommand(BleCommandType.SOC_TOPOLOGY_GET, true);
    }

    protected void loadTopology() {
        sendCommand(BleCommandType.SOC_TOPOLOGY_GET_FORCE);
    }

    /**
     * The SET result comes back through the topology hooks with fromSet true.
     */
    protected void requestTopology(NetworkTopology topology) {
        sendValue(BleCommandType.SOC_TOPOLOGY_SET, topology);
    }

    protected void setNetworkTopology(NetworkTopology topology) {
        requestTopology(topology);
    }

    protected void updateDeviceState() {
        sendCommand(BleCommandType.DEVICE_POWER_GET, true);
    }

    protected void updateConnectionState() {
        // Two separate commands, queued topology first and then app state; each result reaches its
        // own hooks on its own.
        requestTopology();
        requestAppState();
    }

    /**
     * The projector's Wi-Fi as the screen opens; its state is read when the user starts (the WPS
     * screens ask for what they miss then).
     */
    protected void initConnection() {
        requestWifiInfo();
    }

    /**
     * Reads the connection state again; the Wi-Fi result that asks for it is not read again.
     */
    protected void refreshConnection() {
        updateConnectionState();
    }

    protected void refreshDeviceInfo() {
        // Wi-Fi with cache first, then the IP. The IP result only updates endPoint; saving it
        // still needs handleEndPointChange.
        initConnection();
        sendCommand(BleCommandType.DEVICE_IP_GET);
    }

    protected void requestWifiInfo() {
        sendCommand(BleCommandType.DEVICE_WIFI_GET, true);
    }

    /**
     * The end point read last (DEVICE_IP_GET) becomes the address the app talks to over HTTP.
     */
    protected void handleEndPointChange() {
        // Only an end point that EndPoint.isValid accepts is saved; otherwise the stored address
        // stays as it was.
        if (EndPoint.isValid(endPoint)) {
            DeviceAddressStore.saveAddress(getActivity(), endPoint.host);
        }
    }

    protected void fetchApList() {
        sendCommand(BleCommandType.DEVICE_AP_LIST_GET);
    }

    protected void retryApList() {
        fetchApList();
    }

    protected void deleteAccessPoint(String ssid) {
        sendValue(BleCommandType.DEVICE_AP_DELETE_WITH_SSID, ssid);
    }

    protected void deleteAp(String ssid) {
        deleteAccessPoint(ssid);
    }

    protected void sendWifiSettings(ConnectSettings settings) {
        sendValue(BleCommandType.DEVICE_WIFI_SET, settings);
    }

    protected void connectWith(ConnectSettings settings) {
        sendWifiSettings(settings);
    }

    protected void sendConnectSettings(ConnectSettings settings) {
        sendWifiSettings(settings);
    }

    protected void connectToWifi() {
        requestWifiInfo();
    }

    /**
     * Drops the queued Wi-Fi and access point commands; the running one ends by itself.
     */
    protected void cancelConnecting() {
        // DEVICE_WIFI_GET is not in the list, so a queued Wi-Fi read still delivers after a
        // cancel.
        getCommandHandler().cancelCommands(new BleCommandType[]{
                BleCommandType.DEVICE_WIFI_SET, BleCommandType.DEVICE_AP_LIST_GET,
                BleCommandType.DEVICE_AP_DELETE, BleCommandType.DEVICE_AP_DELETE_WITH_SSID});
    }

    protected void clearError() {
        // Only the progress dialog is dismissed; no error state is kept here to reset.
        DialogHelper.dismissProgressDialog(getActivity());
    }

    protected void startConnectFlow() {
        // The success result reaches onBleReady through dispatchResult.
        sendCommand(BleCommandType.SOC_WPS_ENTER);
    }

    protected void finishBleSession() {
        // SOC_WPS_EXIT has no case in dispatchResult, so a success calls no hook; only a failure
        // is reported, through dispatchError.
        sendCommand(BleCommandType.SOC_WPS_EXIT);
    }

    protected void startPinConnectFlow() {
        // The result is a String PIN and goes to onWpsPinEntered.
        sendCommand(BleCommandType.SOC_WPS_PIN_ENTER);
    }

    protected void finishPinSession() {
        sendCommand(BleCommandType.SOC_WPS_PIN_EXIT);
    }

    /**
     * The navigation helpers wrap the superclass back-stack methods; closeScreen and goBack are
     * the same call.
     */
    protected void navigateTo(String backStackName) {
        popBackStackTo(backStackName);
    }

    protected void closeScreen() {
        popBackStack2();
    }

    protected void goBack() {
        popBackStack2();
    }

    protected void setAutoSleep(AutoSleep autoSleep) {
        sendValue(BleCommandType.DEVICE_AUTO_SLEEP_SET, autoSleep);
    }

    protected void requestAutoSleep() {
        sendCommand(BleCommandType.DEVICE_AUTO_SLEEP_GET, true);
    }

    protected void requestPictureParameters() {
        sendCommand(BleCommandType.PICTURE_ALL_PARAMETERS_GET);
    }

    protected void setBrightness(int value) {
        sendValue(BleCommandType.PICTURE_BRIGHTNESS_SET, value);
    }

    protected void setContrast(int value) {
        sendValue(BleCommandType.PICTURE_CONTRAST_SET, value);
    }

    protected void setSaturation(int value) {
        sendValue(BleCommandType.PICTURE_SATURATION_SET, value);
    }

    protected void setSharpness(int value) {
        sendValue(BleCommandType.PICTURE_SHARPNESS_SET, value);
    }

    protected void setWhiteBalance(int[] rgb) {
        sendValue(BleCommandType.PICTURE_RGB_SET, rgb);
    }

    protected void resetPictureCustom(PictureMode mode) {
        sendValue(BleCommandType.PICTURE_CUSTOM_RESET, mode);
    }

    protected void setPictureMode(PictureMode mode) {
        sendValue(BleCommandType.PICTURE_MODE_SET, mode);
    }

    protected void requestPictureMode() {
        sendCommand(BleCommandType.PICTURE_MODE_GET, true);
    }

    protected void requestPictureStatus() {
        requestPictureMode();
        requestPictureParameters();
    }

    protected void requestPlaybackIntervalSet(long intervalMillis) {
        sendValue(BleCommandType.POSTER_PLAYBACK_INTERVAL_SET, intervalMillis);
    }

    /**
     * Shows the range and value on the slider; null leaves it as it is.
     */
    protected void updateSlider(OffsetSeekBar slider, PropertyInt value) {
        if (slider == null || value == null) {
            return;
        }
        // The range is set before the progress because toProgress turns the property value into a
        // bar position for the range now in place. Example: min -10, max 10 and value 3 give the
        // range -10..10, and 3 is then converted for that range.
        slider.setRange(new OffsetSeekBar.Range(value.min, value.max));
        slider.setProgress(slider.toProgress(value.value));
    }

    /**
     * Reads the device id of this phone; the result goes to onDeviceIdReceived.
     */
    protected void startDeletePairing() {
        sendCommand(BleCommandType.PAIRING_MY_ID_GET);
    }

    protected void deletePairing(final int id) {
        // PAIRING_PAIR only labels errors here. runTask bypasses the handler's queue, so
        // isCommandPending does not see these tasks.
        runTask(BleCommandType.PAIRING_PAIR, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                return connection.getPairingIfs().deleteController(id);
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                // The SDK's return value is ignored; the hook always reports this id with
                // fromCache false and completed true.
                onDeletePairingResult(id, false, true);
            }
        });
    }

    protected void setPairingEnable(final int id, final boolean enable) {
        runTask(BleCommandType.PAIRING_PAIR, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                // Whatever setEnableController returns is cast to EnablePairingController in the
                // hook below.
                return connection.getPairingIfs().setEnableController(new EnablePairingController(id, enable));
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                onEnablePairingResult((EnablePairingController) result, false, true);
            }
        });
    }

    protected void setXloud(final boolean enable) {
        // With a null command, dispatchError and every error hook, BleErrorDialogs included,
        // receive null, so any override that checks the command must allow for it.
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                return connection.getProjectorIfs().setEnableXLoud(enable);
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                // The Boolean from the SDK is unboxed into the hook, with fromSet true marking it
                // as the answer to a SET.
                applyCheckedState((Boolean) result, false, true);
            }
        });
    }

    protected void requestSoundSetting() {
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                return connection.getProjectorIfs().getEnableXLoud();
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                // Same hook as setXloud, but with fromSet false because this is a read.
                applyCheckedState((Boolean) result, false, false);
            }
        });
    }

    protected void requestContentsReset() {
        initialize(InitializeMode.CONTENTS);
    }

    protected void requestSettingsReset() {
        initialize(InitializeMode.SETTINGS);
    }

    private void initialize(final InitializeMode mode) {
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                connection.getDeviceIfs().initialize(mode);
                // initialize returns nothing that is used here; returning mode lets the hook tell
                // which reset ran.
                return mode;
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                // Only a settings reset clears local settings; both kinds start the reset timer.
                // Example: requestContentsReset goes straight to startResetTimer.
                if (result == InitializeMode.SETTINGS) {
                    resetAllSettings();
                }
                startResetTimer();
            }
        });
    }

    /** Reads the topology afresh: the pairing screen switches to wireless HDMI from what it reports. */
    protected void prepareHdmiPairing() {
        loadTopology();
    }

    protected void startHdmiPairing() {
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                // Nothing is returned; success alone triggers onConnectionStarted.
                connection.getSocIfs().enterWirelessHdmiPairing();
                return null;
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                onConnectionStarted();
            }
        });
    }

    protected void cancelHdmiPairing() {
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                // Success triggers onConnectionLost, which is the default hook for leaving
                // pairing.
                connection.getSocIfs().exitWirelessHdmiPairing();
                return null;
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                onConnectionLost();
            }
        });
    }

    protected void enterDemoMode() {
        setDemoMode(true);
    }

    protected void exitDemoMode() {
        setDemoMode(false);
    }

    private void setDemoMode(final boolean demo) {
        runTask(null, new BleTask() {
            @Override
            public Object run(BleConnection connection) throws BleError {
                if (demo) {
                    connection.getSocIfs().enterDemo();
                } else {
                    connection.getSocIfs().exitDemo();
                }
                // The demo state is read back after the switch, so the hook sees what the
                // projector reports rather than what was asked.
                return connection.getSocIfs().isDemo();
            }
        }, new ResultHook() {
            @Override
            public void deliver(Object result) {
                onDemoModeChanged((Boolean) result);
            }
        });
    }

    /**
     * Blocks until the selected device is connected; false when it cannot be.
     */
    protected boolean waitReady() {
        try {
            // An IllegalAccessException becomes false here and a NOT_CONNECTED BleError in
            // createConnection, so callers handle one kind of failure. Both calls block.
            return BleAccess.getConnection(getContextEx()) != null;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /**
     * The connection of the selected device; connects when there is none.
     */
    protected BleConnection createConnection() throws BleError {
        try {
            return BleAccess.getConnection(getContextEx());
        } catch (IllegalAccessException e) {
            throw new BleError(BleError.BleErrorCode.NOT_CONNECTED, "fragment is detached");
        }
    }

    /**
     * Stops waiting for the connection started by the screen.
     */
    protected void onConnectingCanceled() {
        // The pending switch is cancelled first, then the dialog is dismissed, and only then is
        // the screen told, through onFinish.
        BleAccess.cancelSwitch();
        DialogHelper.dismissProgressDialog(getActivity());
        onFinish();
    }

    protected void refreshViews() {
        View view = getView();
        // There is no view before it is created or after it is destroyed; the call does nothing
        // then.
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Tags the view tree with the viewer tag so it can be found again.
     */
    protected void connectFragmentView(View view) {
        if (view != null) {
            // Only the given view gets the tag; its children keep theirs, and any earlier tag on
            // this view is replaced.
            view.setTag(getViewerTag());
        }
    }

    protected void showDebugMessage(String message) {
        Logger.debug(getLogTag(), message);
    }

    protected String getErrorMessage() {
        // The product name is put into the message template for the current locale.
        return MessageFormatter.format(getActivity(), R.string.error_dialog_not_found_projector,
                getString(R.string.name_product));
    }

    protected String getWirelessDisplayErrorMessage() {
        return MessageFormatter.format(getActivity(), R.string.error_dialog_cant_setting_because_hdmi_or_miracast,
                getString(R.string.name_product));
    }

    protected void showOkCancelMessage(String message) {
        // Both button listeners are null, so the dialog only informs the user.
        DialogHelper.showOkCancelMessage(getActivity(), getString(R.string.error_dialog_title_cannot_connect), message, null, null);
    }

    /**
     * Connection lost: the error message of the screen.
     */
    protected void handleConnectionError() {
        showOkCancelMessage(getErrorMessage());
    }

    protected String getDeviceAddress() {
        return DeviceAddressStore.getDeviceAddress(getActivity());
    }

    protected static boolean isViewerAppState(SocAppState state) {
        // Only Poster and ContentViewer count; any other state, null included, gives false.
        return state == SocAppState.Poster || state == SocAppState.ContentViewer;
    }

    // ---- result dispatch

    private void runTask(final BleCommandType command, final BleTask task, final ResultHook hook) {
        // The activity is read on the calling thread, because by the time the worker runs the
        // fragment may be detached.
        final Context context = getActivity();
        // Each call starts a new thread, so tasks are not ordered with each other or with the
        // handler's queue; two quick calls may reach the projector in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = task.run(BleAccess.getConnection(context));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                hook.deliver(result);
                            }
                        }
                    });
                } catch (final BleError error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                dispatchError(command, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Each case casts result to the type that command produces, so the handler must report each
     * result under the command that produced it.
     */
    private void dispatchResult(BleCommandType command, Object result, boolean fromCache, boolean pending) {
        switch (command) {
            case SOC_APP_STATE_GET:
                SocAppState state = (SocAppState) result;
                // All three app-state hooks get the same arguments in a fixed order; a subclass
                // overrides whichever it uses.
                onSocAppStateChanged(state, fromCache, pending);
                onSocAppStateUpdated(state, fromCache, pending);
                onAppStateReceived(state, fromCache, pending);
                break;
            case SOC_TOPOLOGY_GET:
            case SOC_TOPOLOGY_SET:
                NetworkTopology topology = (NetworkTopology) result;
                // fromSet lets a hook tell the echo of its own SET apart from a read.
                boolean fromSet = command == BleCommandType.SOC_TOPOLOGY_SET;
                onNetworkTopologyChanged(topology, fromCache, pending, fromSet);
                onTopologyUpdated(topology, fromCache, pending, fromSet);
                onTopologyChanged(topology, fromCache, pending, fromSet);
                onTopologyUpdate(topology, fromCache, pending, fromSet);
                onTopologyReceived(topology, fromCache, pending, fromSet);
                break;
            case DEVICE_WIFI_GET:
                WifiConnection connection = (WifiConnection) result;
                onWifiConnected(connection);
                onConnectionChanged(connection);
                // A null WifiConnection still reaches the first two hooks; only the SSID hook is
                // skipped.
                if (connection != null) {
                    onSsidChanged(connection.ssid);
                }
                break;
            case DEVICE_WIFI_SET:
                onWifiConnectionEstablished((WifiConnection) result);
                break;
            case DEVICE_AP_LIST_GET:
                onApListReceived((SettingsAp[]) result);
                break;
            case DEVICE_AP_DELETE:
            case DEVICE_AP_DELETE_WITH_SSID:
                onSettingsApplied((SettingsAp) result);
                break;
            case DEVICE_IP_GET:
                // The field is stored before the hook, so an onEndPointChanged override can call
                // handleEndPointChange and save the new address.
                endPoint = (EndPoint) result;
                onEndPointChanged((EndPoint) result);
                break;
            case DEVICE_AUTO_SLEEP_GET:
            case DEVICE_AUTO_SLEEP_SET:
                // pending is not passed on; fromSet comes from the command type.
                onAutoSleepChanged((AutoSleep) result, fromCache, command == BleCommandType.DEVICE_AUTO_SLEEP_SET);
                break;
            case SOC_WIVU_STATUS_GET:
                onHdmiStatusChanged((WirelessHdmiStatus) result);
                break;
            case PAIRING_MY_ID_GET:
                onDeviceIdReceived((Integer) result);
                break;
            case PICTURE_ALL_PARAMETERS_GET:
            case PICTURE_CUSTOM_RESET:
                // A custom reset returns the full parameter set, marked with fromReset true.
                onPictureParametersReceived((PictureParameters) result, command == BleCommandType.PICTURE_CUSTOM_RESET);
                break;
            case PICTURE_BRIGHTNESS_SET:
                // Slider SET results always come with fromSet true and error false from here.
                onBrightnessChanged((PropertyInt) result, true, false);
                break;
            case PICTURE_CONTRAST_SET:
                onContrastChanged((PropertyInt) result, true, false);
                break;
            case PICTURE_SATURATION_SET:
                onSaturationChanged((PropertyInt) result, true, false);
                break;
            case PICTURE_SHARPNESS_SET:
                onSharpnessChanged((PropertyInt) result, true, false);
                break;
            case PICTURE_RGB_SET:
                onWhiteBalanceChanged((PropertyInt[]) result, true, false);
                break;
            case PICTURE_MODE_GET:
            case PICTURE_MODE_SET:
                // fromCache is not passed, so a cached PICTURE_MODE_GET value and the live one
                // look the same to the hook.
                onPictureModeChanged((PictureMode) result, command == BleCommandType.PICTURE_MODE_SET, false);
                break;
            case POSTER_PLAYBACK_INTERVAL_SET:
                onIntervalReceived((Long) result);
                break;
            case SOC_WPS_ENTER:
                // The push-button entry goes straight to onBleReady; the PIN entry reaches it
                // through onWpsPinEntered's default.
                onBleReady();
                break;
            case SOC_WPS_PIN_ENTER:
                onWpsPinEntered((String) result);
                break;
            // Commands with no case, such as the WPS exits, call no hook.
            default:
                break;
        }
    }

    /**
     * The error hooks are asked in turn; the first that returns true ends it. Otherwise
     * BleErrorDialogs shows what fits the error.
     */
    private void dispatchError(BleCommandType command, BleError error) {
        // All three topology commands, FORCE included, count for the topology error hook.
        boolean topology = command == BleCommandType.SOC_TOPOLOGY_GET
                || command == BleCommandType.SOC_TOPOLOGY_GET_FORCE
                || command == BleCommandType.SOC_TOPOLOGY_SET;
        // The checks short-circuit: once a hook returns true, later hooks are not asked.
        // handleTopologyError comes last and only for topology commands.
        if (onCommandError(command, error) || onBleError(command, error)
                || handleBleError(command, error) || onCommandResult(command, error)
                || (topology && handleTopologyError(command, error))) {
            return;
        }
        // onBleDisconnected runs only when no hook claimed the error, and before the dialog.
        if (error.code == BleError.BleErrorCode.NOT_CONNECTED) {
            onBleDisconnected();
        }
        // The command may be null when the error came from runTask.
        BleErrorDialogs.showErrorDialogWithCallback(this, error, command);
    }

    // ---- error hooks: true = handled

    protected boolean onCommandError(BleCommandType command, BleError error) {
        // Every error hook returns false by default, so an unhandled error ends in the dialog.
        return false;
    }

    protected boolean onBleError(BleCommandType command, BleError error) {
        return false;
    }

    protected boolean handleBleError(BleCommandType command, BleError error) {
        return false;
    }

    protected boolean handleTopologyError(BleCommandType command, BleError error) {
        return false;
    }

    protected boolean onCommandResult(BleCommandType command, BleError error) {
        return false;
    }

    // ---- result hooks

    protected void onSocAppStateChanged(SocAppState state, boolean fromCache, boolean pending) {
    }

    protected void onSocAppStateUpdated(SocAppState state, boolean fromCache, boolean pending) {
    }

    protected void onAppStateReceived(SocAppState state, boolean fromCache, boolean pending) {
    }

    protected void onNetworkTopologyChanged(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
    }

    protected void onTopologyUpdated(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
    }

    protected void onTopologyChanged(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
    }

    protected void onTopologyUpdate(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
    }

    protected void onTopologyReceived(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
    }

    protected void onWifiConnected(WifiConnection connection) {
    }

    protected void onConnectionChanged(WifiConnection connection) {
    }

    protected void onConnectionChanged(boolean connected) {
    }

    protected void onSsidChanged(String ssid) {
    }

    protected void onWifiConnectionEstablished(WifiConnection connection) {
    }

    protected void onApListReceived(SettingsAp[] accessPoints) {
    }

    protected void onSettingsApplied(SettingsAp accessPoint) {
    }

    protected void onEndPointChanged(EndPoint endPoint) {
    }

    protected void onAutoSleepChanged(AutoSleep autoSleep, boolean fromCache, boolean fromSet) {
    }

    protected void onHdmiStatusChanged(WirelessHdmiStatus status) {
    }

    protected void onConnectionStarted() {
    }

    protected void onConnectionLost() {
    }

    protected void onDeviceIdReceived(int id) {
    }

    protected void onDeletePairingResult(int id, boolean fromCache, boolean completed) {
    }

    protected void onEnablePairingResult(EnablePairingController controller, boolean fromCache, boolean completed) {
    }

    protected void onPictureParametersReceived(PictureParameters parameters, boolean fromReset) {
    }

    protected void onBrightnessChanged(PropertyInt value, boolean fromSet, boolean error) {
    }

    protected void onContrastChanged(PropertyInt value, boolean fromSet, boolean error) {
    }

    protected void onSaturationChanged(PropertyInt value, boolean fromSet, boolean error) {
    }

    protected void onSharpnessChanged(PropertyInt value, boolean fromSet, boolean error) {
    }

    protected void onWhiteBalanceChanged(PropertyInt[] values, boolean fromSet, boolean error) {
    }

    protected void onPictureModeChanged(PictureMode mode, boolean fromSet, boolean error) {
    }

    protected void applyCheckedState(boolean xloud, boolean noPref, boolean fromSet) {
    }

    /**
     * Called with the interval the projector returns after POSTER_PLAYBACK_INTERVAL_SET.
     */
    protected void onIntervalReceived(long intervalMillis) {
    }

    protected void onDemoModeChanged(boolean demo) {
    }

    protected void onBleReady() {
    }

    /** The PIN the projector shows for WPS; the session is then ready as for the push button. */
    protected void onWpsPinEntered(String pin) {
        // An override that does not call super stops the PIN flow from reaching onBleReady.
        onBleReady();
    }

    /**
     * Reached only for a NOT_CONNECTED error that no error hook claimed.
     */
    protected void onBleDisconnected() {
    }

    protected void onNameSaved(String name, boolean sameAsOld, boolean locallyEdited) {
    }

    /**
     * Called by onConnectingCanceled after the switch is cancelled and the dialog is dismissed.
     */
    protected void onFinish() {
    }

    /**
     * Called only after an initialize with InitializeMode.SETTINGS has succeeded.
     */
    protected void resetAllSettings() {
    }

    /**
     * Called after either kind of initialize has succeeded.
     */
    protected void startResetTimer() {
    }

    public void onConnected(BleDevice device) {
    }

    public void onConnectionStart(BleDevice device) {
    }

    protected void onDeviceSelected(BleDevice device) {
    }

    protected void onDeviceConnected(BleDevice device) {
    }
}
