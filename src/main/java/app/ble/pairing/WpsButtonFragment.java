/*
 * Drives the push-button WPS setup screen through four view states: start, searching, connecting
 * and completed. Pressing start runs the EditPermission check, first requesting any missing
 * app-state or topology data; the update callbacks feed that data back in until the check can run.
 * It then sets the Home topology and starts the base connect flow. Once BLE reports ready, a
 * WpsSession waits for the device's Wi-Fi result. Success caches the connection and stores its
 * IPv4 address; timeout or error returns to the start view, and both resend the last known SSID to
 * the device.
 */
package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import app.util.ViewUtil;

import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.WifiConnectTask.WpsSession;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

public class WpsButtonFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "z.l";

    Button startButton;
    Button cancelButton;
    Button okButton;
    TextView startLabel;
    TextView searchingLabel;
    TextView completedLabel;
    TextView connectingLabel;
    ProgressBar progressBar;
    TextView ssidLabel;
    TextView ssidText;
    /**
     * Set by cancelSetup and cleared on start and on view creation; while set, a BLE-ready
     * callback restores the previous Wi-Fi instead of starting a new wait.
     */
    boolean userCancelled;

    /**
     * Filled with app state and topology by the update callbacks; proceedWithState reads it to
     * decide whether setup may go ahead.
     */
    private EditPermission state = new EditPermission();
    /**
     * The current wait session; onResult ignores results that come from any other session.
     */
    private WpsSession connectTask;
    /**
     * Last Wi-Fi connection reported by the base class, used only to resend its SSID.
     */
    private WifiConnection connection;
    /**
     * Wall-clock start time in milliseconds, not a duration; startConnect subtracts it from the
     * current time to shorten the wait.
     */
    private long timeout;

    private void finishSetup() {
        navigateTo(NetworkSettingFragment.TAG);
    }

    private void cancelSetup() {
        // The flag is set first so a BLE-ready callback arriving after the cancel does not start a
        // new wait. finishBleSession is skipped while a SOC_WPS_EXIT command is still pending.
        userCancelled = true;
        if (null != connectTask) {
            cancelConnect();
        }
        if (!hasPendingCommand(BleCommandType.SOC_WPS_EXIT)) {
            finishBleSession();
        }
        showStartView();
    }

    private void showConnectError() {
        // Shows a retry dialog whose dismissal returns to the start view, and at the same time
        // asks the device to rejoin the last known SSID. If either getter throws
        // IllegalAccessException, nothing is shown or sent.
        try {
            String title = getContextEx().getString(R.string.error_dialog_title_wps_connect);
            String message = getContextEx().getString(R.string.error_dialog_connect_retry);
            DialogHelper.showMessageDialogWithListeners(getActivityEx(), title, message, null, new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    showStartView();
                }
            });
            sendWifiSetRequest();
        } catch (IllegalAccessException e) {
        }
    }

    private void onConnectSuccess(WifiConnection connection) {
        try  {
            // Stops the session and resumes auto disconnect before the connection is stored as the
            // cached DEVICE_WIFI_GET value.
            cancelConnect();
            BleCache.putValue(BleCommandType.DEVICE_WIFI_GET, connection);

            String ip = connection.ip;
            boolean success = (null != ip && ip.split("\\.").length == 4);
            if (success) {
                DeviceAddressStore.saveAddress(getContextEx(), connection.ip);
            }

            // The result callback may arrive off the UI thread, so the view switch is posted to
            // it.
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConnectedView(connection.ssid);
                }
            });

        } catch (IllegalAccessException e) {
        }

    }

    /**
     * Handles a TIMEOUT result: ends the session, asks the device to rejoin its previous SSID and
     * goes back to the start view.
     */
    private void onConnectTimeout() {
        cancelConnect();
        try {
            sendWifiSetRequest();
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStartView();
                }
            });
        } catch (IllegalAccessException e) {
        }
    }

    private void sendPendingRequests() {
        // Sends each request EditPermission still lacks, skipping any that are already in flight,
        // so repeated calls do not queue duplicates.
        for (BleCommandType cmd : (List<BleCommandType>) state.getMissingRequests()) {
            if (!hasPendingCommand(cmd)) {
                sendCommand(cmd);
            }
        }
    }

    private void sendWifiSetRequest() {
        // WIFI_SET is only resent when a previous SSID is known
        if (null == connection || MessageFormatter.isBlank(connection.ssid)) {
            return;
        }
        // A WIFI_SET already in flight is not sent again.
        if (hasPendingCommand(BleCommandType.DEVICE_WIFI_SET)) {
            return;
        }
        // Only the SSID is taken from the last connection; the other arguments are fixed.
        ConnectSettings cs = new ConnectSettings(connection.ssid, "", false, 0);
        sendConnectSettings(cs);
    }

    private void startConnect() {
        try {
            // timeout holds the start time recorded in proceedWithState, so the wait is whatever
            // remains of 120 s. If the flow started 30 s ago, the wait is 90000 ms. If 120 s or
            // more have passed, or timeout is still 0, the full 120000 ms is used again.
            long elapsed = System.currentTimeMillis() - timeout;
            long timeoutMilli = 120000L > elapsed ? 120000L - elapsed : 120000L;

            // Suspend auto disconnect while waiting for the Wi-Fi connection
            BleAccess.suspendAutoDisconnect();
            // Only one session is kept; the old one is cancelled before being replaced.
            if (null != connectTask) {
                connectTask.cancel();
            }

            connectTask = new WpsSession(false);
            connectTask.startWaiting(getContextEx(), null, timeoutMilli, new WpsSession.WpsResultCallback() {
                // onConnected only switches to the connecting view; the final outcome arrives
                // through onResult.
                @Override
                public void onConnected(WifiConnection connection) {
                    try {
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnectingView();
                            }
                        });
                    } catch (IllegalAccessException e) {
                    }
                }

                @Override
                public void onResult(BleError error, WifiConnection c, WpsSession task) {
                    // A result from a session already replaced by a newer startConnect is dropped,
                    // so a stale callback cannot change the screen.
                    if (task != connectTask) {
                        return;
                    }

                    // The TIMEOUT, NONE and default branches each end the session through
                    // cancelConnect. CANCELED only restores the previous SSID and leaves the view
                    // as it is.
                    switch (error.code) {
                        case TIMEOUT:
                            onConnectTimeout();
                            break;
                        case NONE:
                            onConnectSuccess(c);
                            break;
                         case CANCELED:
                            sendWifiSetRequest();
                            break;
                        default:
                            // Any other error code ends the session and shows the retry dialog on
                            // the UI thread.
                            cancelConnect();
                            try {
                                getActivityEx().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConnectError();
                                    }
                                });
                            } catch (IllegalAccessException e) {
                            }
                            break;
                    }
                }
            });

        } catch (IllegalAccessException e) {
        }
    }

    private void startWps() {
        // Clears the cancel flag and re-enters the permission check with the shared state, which
        // earlier callbacks may already have filled.
        userCancelled = false;

        showSearchingView();
        proceedWithState(state);
    }

    private void cancelConnect() {
        if (null != connectTask) {
            connectTask.cancel();
        }
        // Pairs with suspendAutoDisconnect in startConnect; auto disconnect is resumed even when
        // no session exists.
        BleAccess.resumeAutoDisconnect();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }


    /**
     * Records the connection the base class reports, which sendWifiSetRequest later reuses.
     */
    @Override
    protected void onConnectionChanged(WifiConnection wifiSettings) {
        super.onConnectionChanged(wifiSettings);
        connection = wifiSettings;
    }


    ////////////////////////////////////////////////////////////////////////////
    // BLE callbacks                                                          //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean onCommandError(BleCommandType cmd, BleError error) {
        // When the base class has already handled the error, the screen resets to start and true
        // is returned.
        if (super.onCommandError(cmd, error)) {
            showStartView();
            return true;
        }

        switch (cmd) {
            // A failed Wi-Fi read is ignored.
            case DEVICE_WIFI_GET:
                break;
            case SOC_TOPOLOGY_GET:
            case SOC_TOPOLOGY_GET_FORCE:
            case SOC_APP_STATE_GET:
            case SOC_APP_STATE_GET_FORCE:
                // If EditPermission already reports ready, the read failure is swallowed.
                // Otherwise proceedWithState(null) continues without the editability check.
                if (state.isEditReady()) {
                    return true;
                }
                proceedWithState(null);
                break;
            case SOC_TOPOLOGY_SET:
                // A topology write failure is swallowed while the WPS enter command is pending;
                // otherwise it falls into the generic error path.
                if (hasPendingCommand(BleCommandType.SOC_WPS_ENTER)) {
                    return true;
                }
                // falls through to the error handling
            default:
                // Every other failure shows the retry dialog and returns false to the base class.
                showConnectError();
                return false;
        }
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Ui sub apis                                                            //
    ////////////////////////////////////////////////////////////////////////////
    protected void hideCompletedViews() {
        ViewUtil.hide(completedLabel);
        ViewUtil.hide(ssidLabel);
        ViewUtil.hide(ssidText);
        ViewUtil.hide(okButton);
    }

    protected void hideConnectingViews() {
        ViewUtil.hide(connectingLabel);
        ViewUtil.hide(progressBar);
    }

    @Override
    protected void onBleReady() {
        super.onBleReady();
        // After a user cancel, BLE-ready only restores the previous SSID; otherwise it starts the
        // timed wait for the WPS result.
        if (userCancelled) {
            sendWifiSetRequest();
            return;
        }
        startConnect();
    }

    protected void hideSearchingViews() {
        ViewUtil.hide(searchingLabel);
        ViewUtil.hide(cancelButton);
    }

    protected void hideStartViews() {
        ViewUtil.hide(startLabel);
        ViewUtil.hide(startButton);
    }

    protected void showCompletedViews() {
        ViewUtil.show(completedLabel);
        ViewUtil.show(ssidLabel);
        ViewUtil.show(ssidText);
        ViewUtil.show(okButton);
        ToastHelper.announce(getContext(), getContext().getString(R.string.setting_info_wps_connected));
    }

    protected void showConnectingViews() {
        ViewUtil.show(connectingLabel);
        ViewUtil.show(progressBar);
        ToastHelper.announce(getContext(), getContext().getString(R.string.setting_info_wps_connecting));
    }

    protected void showSearchingViews() {
        ViewUtil.show(searchingLabel);
        ViewUtil.show(cancelButton);
    }

    protected void showStartViews() {
        ViewUtil.show(startLabel);
        ViewUtil.show(startButton);
    }


    ////////////////////////////////////////////////////////////////////////////
    // UI main apis                                                           //
    ////////////////////////////////////////////////////////////////////////////
    protected void proceedWithState(EditPermission state) {
        try {
            // Returns at once if a WPS enter command is already in flight, so repeated callbacks
            // cannot start the flow twice.
            if (hasPendingCommand(BleCommandType.SOC_WPS_ENTER)) {
                return;
            }

            if (null != state) {
                if (state.isEditReady()) {
                    // checkEditable returns true when editing is not allowed, and the setup then
                    // stops at the start view.
                    boolean notEditable = state.checkEditable(getActivityEx());
                    if (notEditable) {
                        showStartView();
                        return;
                    }

                } else {
                    // Missing data is requested and this call ends; onSocAppStateUpdated and
                    // onTopologyUpdated store the answers and call back in here.
                    sendPendingRequests();
                    return;
                }
            }

            // A null state skips both branches above and comes straight here. The start time is
            // recorded just before the flow begins, so startConnect can shorten its wait by the
            // time already spent.
            if (!hasPendingCommand(BleCommandType.SOC_WPS_ENTER)) {
                setNetworkTopology(NetworkTopology.Home);
                timeout = System.currentTimeMillis();
                startConnectFlow();
            }
        } catch (IllegalAccessException e) {
        }
    }

    protected void showConnectedView(String ssid) {
        showToolbarUpNavigation(false);

        ssidText.setText(ssid);
        hideStartViews();
        hideConnectingViews();
        hideSearchingViews();
        showCompletedViews();
    }

    protected void showConnectingView() {
        showToolbarUpNavigation(false);

        hideStartViews();
        hideSearchingViews();
        hideCompletedViews();
        showConnectingViews();
    }

    protected void showStartView() {
        // Start is the only state that shows up navigation; the other states leave only cancel or
        // back as a way out.
        showToolbarUpNavigation(true);

        hideSearchingViews();
        hideConnectingViews();
        hideCompletedViews();
        showStartViews();
    }

    protected void showSearchingView() {
        showToolbarUpNavigation(false);

        hideStartViews();
        hideConnectingViews();
        hideCompletedViews();
        showSearchingViews();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Life cycle                                                             //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views have been bound in onCreateView.
        initConnection();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back is handled like the cancel button, after the base class has run.
        cancelSetup();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wps_button_start:
                startWps();
                break;
            case R.id.wps_button_cancel:
                cancelSetup();
                break;
            case R.id.wps_button_ok:
                finishSetup();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cancel flag is cleared whenever the view is rebuilt.
        userCancelled = false;

        View view = inflater.inflate(R.layout.fragment_setting_network_wifi_wps, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_button_wps);

        showToolbarUpNavigation(true);

        // Set views
        startLabel = (TextView) view.findViewById(R.id.wps_text_start);
        searchingLabel = (TextView) view.findViewById(R.id.wps_text_searching);
        completedLabel = (TextView) view.findViewById(R.id.wps_text_completed);
        ssidLabel = (TextView) view.findViewById(R.id.wps_text_ssid_label);
        ssidText = (TextView) view.findViewById(R.id.wps_text_ssid);
        connectingLabel = (TextView) view.findViewById(R.id.wps_text_connecting);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        startButton = (Button) view.findViewById(R.id.wps_button_start);
        startButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.wps_button_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button)view.findViewById(R.id.wps_button_ok);
        okButton.setOnClickListener(this);

        try {
            // The instruction text embeds the start button's own label, so the two always match.
            String msg = MessageFormatter.format(getContextEx(), R.string.setting_info_wps_setting, startButton.getText());
            startLabel.setText(msg);
        } catch (IllegalAccessException e) {
        }

        // The title toast is only shown below Android 13
        if (Build.VERSION.SDK_INT < 33) {
            ToastHelper.announce(getContext(), getString(R.string.setting_button_wps));
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Business logic                                                         //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSocAppStateUpdated(SocAppState state, boolean updated, boolean pending) {
        super.onSocAppStateUpdated(state, updated, pending);
        // Only a notification that is neither pending nor flagged updated is stored and
        // re-checked; both other cases return without touching state.
        if (pending || updated) {
            return;
        }

        this.state.state.appState = state;
        proceedWithState(this.state);
    }

    @Override
    protected void onTopologyUpdated(NetworkTopology topology, boolean updated, boolean pending, boolean force) {
        super.onTopologyUpdated(topology, updated, pending, force);
        // Forced, updated and pending notifications are all skipped; only the remaining case
        // stores the topology and re-runs the permission check.
        if (force || updated || pending) {
            return;
        }

        this.state.state.topology = topology;
        proceedWithState(this.state);
    }
}
