/*
 * Drives the WPS PIN setup screen through four view states: start, searching, connecting and
 * completed. Start runs the EditPermission check, requesting missing app state or topology as
 * needed, then sets the Home topology and starts the PIN connect flow. During the search the
 * device reports a PIN, which is shown, and then an SSID change, which starts a WpsSession with a
 * fixed 120 s wait. Each result from the current session first ends the PIN session. Success
 * caches the connection and stores its address; cancel only resends the last known SSID, and any
 * other result also returns to start.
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

public class WpsPinFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "z.m";

    Button startButton;
    Button cancelButton;
    Button okButton;
    TextView startLabel;
    TextView searchingLabel;
    TextView completedLabel;
    TextView connectingLabel;
    TextView ssidLabel;
    TextView ssidText;
    TextView pinText;
    ProgressBar progressBar;
    /**
     * Set by cancelSetup and cleared on start and on view creation; while set, an SSID change
     * restores the previous Wi-Fi instead of starting a wait.
     */
    boolean userCancelled = false;

    /**
     * Created up front, so cancelSetup and cancelConnect always have a session to cancel even
     * before a wait has begun; startConnect replaces it.
     */
    WpsSession connectTask = new WpsSession(true);
    /**
     * Filled with app state and topology by the update callbacks and read by proceedWithState.
     */
    private EditPermission state = new EditPermission();
    private WifiConnection connection;

    private void cancelSetup() {
        // The flag is set first so a later onSsidChanged restores the previous SSID rather than
        // starting a wait. The start view is shown before the PIN session ends, and
        // finishPinSession is skipped while a PIN exit command is pending.
        userCancelled = true;
        if (null != connectTask) {
            connectTask.cancel();
        }
        showStartView();
        if (!hasPendingCommand(BleCommandType.SOC_WPS_PIN_EXIT)) {
            finishPinSession();
        }
    }

    private void showConnectError() {
        try {
            // The PIN is hidden on the UI thread; dismissing the dialog returns to the start view.
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.hide(pinText);
                }
            });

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
        // The session is stopped outside the try, so it runs even if the getters below throw.
        cancelConnect();
        try {
            BleCache.putValue(BleCommandType.DEVICE_WIFI_GET, connection);

            String ip = connection.ip;
            boolean success = (null != ip && ip.split("\\.").length == 4);
            if (success) {
                DeviceAddressStore.saveAddress(getContextEx(), connection.ip);
            }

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
     * Used for every result that is neither success nor cancel, timeout included, since the result
     * switch has no separate timeout case.
     */
    private void onConnectFailed() {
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
        // Sends each request EditPermission still lacks, skipping those already in flight.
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
        // A WIFI_SET already pending is not sent again.
        if (hasPendingCommand(BleCommandType.DEVICE_WIFI_SET)) {
            return;
        }
        // Only the SSID comes from the last connection; the other arguments are fixed.
        ConnectSettings cs = new ConnectSettings(connection.ssid, "", false, 0);
        sendConnectSettings(cs);
    }

    private void startConnect() {
        try {
            // Any earlier session is cancelled before a new one replaces it, so only the newest
            // can report.
            if (null != connectTask) {
                connectTask.cancel();
            }

            connectTask = new WpsSession(true);
            // The wait is fixed at 120 * 1000 = 120000 ms from this call, with no credit for time
            // already spent.
            connectTask.startWaiting(getContextEx(), null, 120 * 1000, new WpsSession.WpsResultCallback() {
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
                    // Results from a replaced session are dropped.
                    if (task != connectTask) {
                        return;
                    }
                    // The PIN session is ended for every outcome of the current session, before
                    // the outcome-specific handling.
                    finishPinSession();

                    switch (error.code) {
                        case NONE:
                            onConnectSuccess(c);
                            break;
                        // CANCELED only restores the previous SSID and leaves the view alone.
                        case CANCELED:
                            sendWifiSetRequest();
                            break;
                        default:
                            onConnectFailed();
                            break;
                    }
                }
            });

        } catch (IllegalAccessException e) {
        }
    }

    private void startWps() {
        // Clears the cancel flag, shows the searching state and re-enters the permission check
        // with the shared state.
        userCancelled = false;

        showSearchingView();
        proceedWithState(state);
    }

    private void cancelConnect() {
        // Stops the current session only; the field keeps pointing at it.
        if (null != connectTask) {
            connectTask.cancel();
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Keeps the reported connection for sendWifiSetRequest.
     */
    @Override
    protected void onConnectionChanged(WifiConnection wifiSettings) {
        super.onConnectionChanged(wifiSettings);
        connection = wifiSettings;
    }

    protected void hideSearchingViews() {
        ViewUtil.hide(searchingLabel);
        ViewUtil.hide(cancelButton);
        // The PIN belongs to the searching state, so leaving that state also hides it.
        ViewUtil.hide(pinText);
    }

    ////////////////////////////////////////////////////////////////////////////
    // BLE callbacks                                                          //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean onCommandError(BleCommandType cmd, BleError error) {
        // If the base class handled the error, the screen resets to start and true is returned.
        if (super.onCommandError(cmd, error)) {
            showStartView();
            return true;
        }

        switch (cmd) {
            // Wi-Fi read failures are ignored.
            case DEVICE_WIFI_GET:
                break;
            case SOC_APP_STATE_GET_FORCE:
            case SOC_APP_STATE_GET:
            case SOC_TOPOLOGY_GET:
            case SOC_TOPOLOGY_GET_FORCE:
                // If EditPermission already reports ready, a read failure is swallowed. Otherwise
                // the flow continues via proceedWithState(null), which skips the editability
                // check.
                if (state.isEditReady()) {
                    return true;
                }
                proceedWithState(null);
                break;

            case SOC_TOPOLOGY_SET:
                // A topology write failure is ignored while the PIN enter command is pending;
                // otherwise it falls through to the generic error path.
                if (hasPendingCommand(BleCommandType.SOC_WPS_PIN_ENTER)) {
                    return true;
                }
                // falls through to the error handling
            default:
                // Any other failure shows the retry dialog and reports false to the base class.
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
    @Override
    protected void onSsidChanged(String ssid) {
        super.onSsidChanged(ssid);
        // An SSID change after a user cancel restores the previous network; otherwise it starts
        // the timed wait for the WPS result.
        if (userCancelled) {
            sendWifiSetRequest();
            return;
        }
        startConnect();
    }

    @Override
    protected void onWpsPinEntered(String pin) {
        super.onWpsPinEntered(pin);
        // The PIN is shown as soon as it arrives and stays until the searching views are hidden or
        // an error occurs.
        pinText.setText(pin);
        ViewUtil.show(pinText);
    }

    @Override
    protected void onBleDisconnected() {
        super.onBleDisconnected();
    }

    protected void proceedWithState(EditPermission state) {
        try {
            // No pending-command guard comes first here, so the permission check runs on every
            // call; only the final step is skipped while PIN enter is pending.
            if (null != state) {
                if (state.isEditReady()) {
                    // checkEditable returning true means editing is not allowed, and setup stops
                    // at the start view.
                    boolean notEditable = state.checkEditable(getActivityEx());
                    if (notEditable) {
                        showStartView();
                        return;
                    }

                } else {
                    // Missing values are requested and this call ends; the update callbacks store
                    // them and call back in.
                    sendPendingRequests();
                    return;
                }
            }

            // A null state comes straight here. The topology is set to Home and the PIN flow is
            // started only if no PIN enter command is in flight.
            if (!hasPendingCommand(BleCommandType.SOC_WPS_PIN_ENTER)) {
                setNetworkTopology(NetworkTopology.Home);
                startPinConnectFlow();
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
        // Start is the only state with up navigation shown.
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
        // The start view is shown before initConnection, so the screen opens in its initial state.
        showStartView();
        initConnection();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back behaves like cancel, after the base class handles it.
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
                // OK leaves for the network settings screen.
                navigateTo(NetworkSettingFragment.TAG);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cancel flag is cleared whenever the view is rebuilt.
        userCancelled = false;

        View view = inflater.inflate(R.layout.fragment_setting_network_wifi_wps_pin, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_button_wps_pin);
        // Up navigation starts hidden; showStartView in onActivityCreated turns it on.
        showToolbarUpNavigation(false);

        // Set views
        startLabel = (TextView) view.findViewById(R.id.wps_text_start);
        searchingLabel = (TextView) view.findViewById(R.id.wps_text_searching);
        completedLabel = (TextView) view.findViewById(R.id.wps_text_completed);
        ssidLabel = (TextView) view.findViewById(R.id.wps_text_ssid_label);
        ssidText = (TextView) view.findViewById(R.id.wps_text_ssid);
        connectingLabel = (TextView) view.findViewById(R.id.wps_text_connecting);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        pinText = (TextView) view.findViewById(R.id.wps_text_pin);

        startButton = (Button) view.findViewById(R.id.wps_button_start);
        startButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.wps_button_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button)view.findViewById(R.id.wps_button_ok);
        okButton.setOnClickListener(this);

        try {
            // The instruction text embeds the start button's own label.
            String msg = MessageFormatter.format(getContextEx(), R.string.info_wps_pin, startButton.getText());
            startLabel.setText(msg);
        } catch (IllegalAccessException e) {
        }

        // The title toast is only shown below Android 13
        if (Build.VERSION.SDK_INT < 33) {
            ToastHelper.announce(getContext(), getString(R.string.setting_button_wps_pin));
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
        // Only pending notifications are skipped; an updated app state is still stored and
        // re-checked.
        if (pending) {
            return;
        }

        this.state.state.appState = state;
        proceedWithState(this.state);
    }

    @Override
    protected void onTopologyUpdated(NetworkTopology topology, boolean updated, boolean pending, boolean force) {
        super.onTopologyUpdated(topology, updated, pending, force);
        // Forced or updated topology is skipped; a pending topology notification is still stored
        // and re-checked.
        if (force || updated) {
            return;
        }

        this.state.state.topology = topology;
        proceedWithState(this.state);
    }
}
