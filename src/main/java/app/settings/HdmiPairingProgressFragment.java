/*
 * Runs wireless HDMI pairing. It moves through PairingState from None to Preparing, then to
 * Succeeded or Failed. onResume calls startPairing, which records startTime and asks for
 * preparation. Non-cached topology reports then either request the WirelessHdmi topology or drive
 * a one-second countdownTask that finally calls startHdmiPairing. Once the connection starts, a
 * timeout watcher polls for missing HDMI and Wi-Fi status, and PairingTracker turns each status
 * update into a success check. Cancel, back, command errors or the two-minute limit end in
 * onPairingFailed. Both endings leave the screen through completeOnce, which guards against
 * leaving twice.
 */
package app.settings;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.AutoDisconnectTimer;
import app.ble.BaseFragment;
import app.log.Logger;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.ble.model.WirelessHdmiStatus;

/**
 * Settings screen running the wireless HDMI pairing
 */
public class HdmiPairingProgressFragment extends BaseFragment implements View.OnClickListener {

    private static final String screenTag = "y.c";

    /**
     * Holds the latest HDMI and Wi-Fi status. Cleared by startTracking and fed by the two status
     * callbacks.
     */
    private PairingTracker tracker = new PairingTracker();
    private PairingState state;
    /**
     * Set to the current time by startPairing and reset to 0 by stopTracking. The timeout watcher
     * measures the two-minute limit from it.
     */
    private long startTime = 0L;

    /**
     * Raised by cancelPairing and by unexpected command errors. It is read by countdownTask,
     * onConnectionLost and the timeout watcher, which turn it into a failure at their next chance.
     */
    private boolean aborted = false;
    /**
     * Guards finished so the back stack is popped for at most one completion, even if several
     * callbacks finish the pairing.
     */
    private final Object lock = new Object();
    /**
     * Reset in onResume, so each resume allows one more completion.
     */
    private boolean finished = false;

    private ProgressBar progressBar;
    private TextView actionButton;
    private TextView infoText;

    @Override
    protected String getScreenTag() {
        return screenTag;
    }

    @Override
    protected void onWifiConnected(WifiConnection wifiResp) {
        super.onWifiConnected(wifiResp);
        tracker.updateWifi(wifiResp);
        checkConnection();
    }

    @Override
    protected boolean onCommandError(BleCommandType target, BleError bleError) {
        // The guard below returns false for non-errors before the switch on target runs.
        super.onCommandError(null, bleError);
        if (!bleError.isError()) {
            return false;
        }
        // Status-read errors are ignored, because the timeout watcher asks for missing status
        // again on its next tick.
        switch (target) {
            case SOC_WIVU_STATUS_GET:
            case DEVICE_WIFI_GET:
                break;
            // A failure to set topology, enter or exit WPS, or force a topology read fails the
            // pairing at once.
            case SOC_TOPOLOGY_SET:
            case SOC_WPS_ENTER:
            case SOC_WPS_EXIT:
            case SOC_TOPOLOGY_GET_FORCE:
                onPairingFailed(null);
                break;
            // Any other command error is deferred: the flag makes the next countdown tick, timeout
            // tick or connection loss fail the pairing.
            default:
                aborted = true;
                break;
        }
        return false;
    }

    @Override
    protected void onHdmiStatusChanged(WirelessHdmiStatus hdmiResp) {
        super.onHdmiStatusChanged(hdmiResp);
        tracker.updateHdmi(hdmiResp);
        checkConnection();
    }

    @Override
    protected void onConnectionStarted() {
        super.onConnectionStarted();
        startTracking();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        // A lost connection counts as failure only after an abort. The progress bar that
        // cancelPairing showed is then hidden.
        if (aborted) {
            onPairingFailed(null);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back is treated like the cancel button.
        cancelPairing();
    }

    @Override
    public void onClick(View v) {
        // The one button changes role: it starts tagged CANCEL and showConnected retags it OK, so
        // the tag, not the id, picks the action.
        if ("OK".equals(v.getTag())) {
            completeOnce(true);
        }else if ("CANCEL".equals(v.getTag())) {
            cancelPairing();
        }
    }

    /**
     * Pass true on success to pop twice, which also removes the intro screen beneath. Pass false
     * on failure to pop only this screen. The pops run on the UI thread, since callers may be on
     * BLE or timer threads.
     */
    private void completeOnce(final boolean twice) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Under the lock, the first call sets finished and later calls do nothing
                    // until onResume clears it.
                    synchronized (lock) {
                        if (!finished) {
                            finished = true;
                            popBackStack2();
                            if( twice ) {
                                popBackStack2(); // 2 times for pairing success
                            }
                        }
                    }
                }
            });
        } catch (IllegalAccessException e) {
            /* nop */
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh view always starts idle, so onResume will run startPairing.
        aborted = false;
        state = PairingState.None;

        View rootView = inflater.inflate(R.layout.fragment_setting_misc_hdmi_paring_2, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(String.format(getString(R.string.setting_item_paring_hdmi), getString(R.string.name_wireless_hdmi)));
        // No up arrow here; leaving goes through cancel, back or completion.
        showToolbarUpNavigation(false);

        infoText = rootView.findViewById(R.id.text_paring_info);
        progressBar = rootView.findViewById(R.id.progressbar);
        actionButton = rootView.findViewById(R.id.button);

        infoText.setText(String.format(getString(R.string.setting_info_reset_timeout), getString(R.string.name_wireless_hdmi)));
        // The tag is what onClick checks.
        actionButton.setTag("CANCEL");
        actionButton.setText(R.string.button_cancel);
        actionButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        finished = false;
        // A resumed screen restores the result it already reached. Otherwise it calls
        // startPairing, which does nothing unless the state is still None.
        switch (state) {
            case Succeeded:
                showConnected();
                break;
            case Failed:
                finishPairing();
                break;
            default:
                startPairing();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Start pairing task
     */
    private void startPairing() {
        // Prevents a second preparation when the fragment resumes mid-pairing.
        if (!isIdle()) {
            return;
        }
        state = PairingState.Preparing;
        startTime = System.currentTimeMillis();
        aborted = false;
        prepareHdmiPairing();
    }

    /**
     * Seconds left before startHdmiPairing. It is set to 10 when the device must first switch to
     * the WirelessHdmi topology.
     */
    private int countdown = 0;
    /**
     * Posted once per second. With countdown 10, runs 1 to 9 repost, and run 10 reaches 0 and
     * starts pairing about ten seconds after the report. With countdown 0 the first run drops to
     * -1 and starts at once.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Decremented before the checks, so the abort check happens on every tick.
            countdown--;
            if( aborted ) {
                onPairingFailed(null);
            }else if (countdown > 0) {
                handler.postDelayed(countdownTask, 1000);
            }else {
                state = PairingState.Preparing;
                startHdmiPairing();
            }
        }
    };

    @Override
    protected void onTopologyChanged(NetworkTopology netTop, boolean fromCache, boolean pending, boolean fromSet) {
        super.onTopologyChanged(netTop, fromCache, pending, fromSet);
        // Ignores stale (cached) topology reports, and any report once pairing is past preparation.
        if( fromCache ) {
            return;
        }
        // Reports are handled only in None or Preparing. Later topology changes are caused by
        // pairing itself or by the return to Home.
        if(( isIdle() == false ) && ( isPreparing() == false )) {
            return;
        }
        // The wrong topology restarts the ten-second wait and asks the device to switch. The next
        // non-cached report should come back as WirelessHdmi and start the countdown.
        if( netTop != NetworkTopology.WirelessHdmi ) {
            countdown = 10;
            requestTopology(NetworkTopology.WirelessHdmi);
        }else {
            handler.postDelayed(countdownTask, 1000);
        }
    }

    /**
     * start pairing tracking
     */
    private void startTracking() {
        // Old status is dropped so a success check only uses data from this connection.
        tracker.clear();
        // From here the watcher's onTimeout polls status and enforces the time limit.
        AutoDisconnectTimer.getInstance().register(timeoutWatcher);
    }

    /**
     * stop pairing tracking
     */
    private void stopTracking() {
        AutoDisconnectTimer.getInstance().unregister(timeoutWatcher);
        // Zeroed so a tick that still arrives would see more than two minutes passed and fail
        // instead of polling.
        startTime = 0L;
    }

    /**
     * Leave the pairing screen
     */
    private void finishPairing() {
        completeOnce(false);
    }

    /**
     * Change to failed state and show the error message if any
     * @param message error message
     */
    private void onPairingFailed(String message) {
        // Succeeded and Failed are both final, so a late error cannot undo a success or fail
        // twice.
        if (isFinished()) {
            return;
        }
        state = PairingState.Failed;
        stopTracking();

        // Asks the device to return to the Home topology before the screen closes.
        requestTopology(NetworkTopology.Home);
        // Every caller in this class passes null, so it goes straight to finishPairing. The dialog
        // is shown only for a non-empty message.
        if (MessageFormatter.isEmpty(message)) {
            finishPairing();
        } else {
            try {
                String title = getContextEx().getString(R.string.error_dialog_title_cannot_connect);
                DialogHelper.showMessageDialogWithListener(getActivityEx(), title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPairing();
                    }
                });
            } catch (IllegalAccessException e) {
                /* nop */
            }
        }
    }

    /**
     * Change to succeeded state
     */
    private void onPairingSucceeded() {
        state = PairingState.Succeeded;
        stopTracking();
        showConnected();
    }

    /**
     * Notify pairing state changed
     */
    private void checkConnection() {
        // Only success acts here. A Trying result waits for the next status update or watcher
        // tick.
        if (tracker.computeState() == PairingState.Succeeded) {
            onPairingSucceeded();
        }
    }

    /**
     * Show connected state
     */
    private void showConnected() {
        try {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.button_ok);
            actionButton.setTag("OK");

            progressBar.setVisibility(View.INVISIBLE);
            infoText.setText(String.format(getContextEx().getString(R.string.setting_info_hdmi_connected), getContextEx().getString(R.string.name_wireless_hdmi)));
        } catch (IllegalAccessException e) {
            /* nop */
        }
    }

    /**
     * Set pairing canceled
     */
    private void cancelPairing() {
        // Cancellation is not final yet. The progress bar and spoken notice cover the wait until
        // onConnectionLost or a watcher tick sees the flag and fails.
        aborted = true;
        progressBar.setVisibility(View.VISIBLE);
        ToastHelper.announce(getContext(), getContext().getString(R.string.accessibility_common_processing));
        cancelHdmiPairing();
    }

    /**
     * Get missing status from device
     */
    private void requestMissingStatus() {
        // Lists only what blocks success: status that is absent or not connected.
        List<BleCommandType> missing = tracker.missingCommands();
        for (BleCommandType cmd : missing) {
            if (isRequestPending(cmd)) { // OK. status request has issued now
                continue;
            }
            sendRequest(cmd);
        }
    }

    /**
     * Check state is currently preparing
     * @return result
     */
    private boolean isPreparing() {
        return (state == PairingState.Preparing);
    }
    /**
     * Check state is currently finished
     * @return result
     */
    private boolean isFinished() {
        // Only Succeeded and Failed count as finished; None, Preparing and Trying fall through to
        // false.
        switch (state) {
            case Succeeded:
            case Failed:
                return true;
        }
        return false;
    }

    /**
     * Check state is currently idle
     * @return result
     */
    private boolean isIdle() {
        return (state == PairingState.None);
    }

    /* ********************************************************************************************
     * internal class
     *********************************************************************************************/
    private enum PairingState {
        None,
        Preparing,
        /**
         * Returned by PairingTracker while status is missing or not connected. The fragment's own
         * state field is not set to it in this class.
         */
        Trying,
        Succeeded,
        Failed
    }

    /**
     * Pairing status tracker
     */
    private static class PairingTracker {
        /**
         * Both stay null until the first report after clear. A null counts as not connected in
         * both computeState and missingCommands.
         */
        private WirelessHdmiStatus hdmiStatus;
        private WifiConnection wifiConnection;

        /**
         * Clear information
         */
        public void clear() {
            hdmiStatus = null;
            wifiConnection = null;
        }

        /**
         * Compute current state
         * @return result
         */
        public PairingState computeState() {
            // Logs both raw status values, with "null" standing in for a report not yet received.
            Logger.debug(String.format("[WivuParingStatus]Wivu:%s/Sta:%s", (hdmiStatus != null ? hdmiStatus.mStatus : "null"), (wifiConnection != null ? wifiConnection.status : "null")));
            // Success needs both reports present and both connected. For example, HDMI connected
            // but Wi-Fi still null gives Trying.
            if ((hdmiStatus == null) || (wifiConnection == null)) {
                return PairingState.Trying;
            }
            if (!hdmiStatus.isConnected()) {
                return PairingState.Trying;
            }
            if (!wifiConnection.isConnected()) {
                return PairingState.Trying;
            }
            return PairingState.Succeeded;
        }

        /**
         * Update received data
         * @param wifiResp result
         * @return result
         */
        public PairingState updateWifi(WifiConnection wifiResp) {
            // Replaces the earlier report, so a later disconnected report makes the state Trying
            // again.
            wifiConnection = wifiResp;
            return computeState();
        }

        /**
         * Update received data
         * @param hdmiResp result
         * @return result
         */
        public PairingState updateHdmi(WirelessHdmiStatus hdmiResp) {
            hdmiStatus = hdmiResp;
            return computeState();
        }

        /**
         * Check data is missing
         * @return result
         */
        public List<BleCommandType> missingCommands() {
            // Capacity 2 covers both possible commands. The conditions match computeState, so the
            // list is empty exactly when computeState gives Succeeded.
            List<BleCommandType> commands = new ArrayList<>(2);
            if (hdmiStatus == null || !hdmiStatus.isConnected()) {
                commands.add(BleCommandType.SOC_WIVU_STATUS_GET);
            }
            if (wifiConnection == null || !wifiConnection.isConnected()) {
                commands.add(BleCommandType.DEVICE_WIFI_GET);
            }
            return commands;
        }
    }

    private final int timeoutMillis = 1111 ;
    /**
     * Created disabled and tied to this fragment. startTracking and stopTracking add and remove it
     * from the shared AutoDisconnectTimer.
     */
    private final AutoDisconnectTimer.AutoDisconnectEntry timeoutWatcher
            = new AutoDisconnectTimer.AutoDisconnectEntry(timeoutMillis, new AutoDisconnectTimer.TimeoutListener() {
        @Override
        public void onTimeout() {
            // Elapsed time is counted from startPairing. For example, startTime 1,000,000 and now
            // 1,125,000 gives 125,000 ms, over the 120,000 limit, so pairing fails.
            if (aborted || System.currentTimeMillis() - startTime > 120000) { // 2 minute
                onPairingFailed(null);
            } else {
                requestMissingStatus();
            }
        }
    }).setEnabled(false);

}
