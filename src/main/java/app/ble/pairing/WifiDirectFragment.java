package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;
import app.contents.Page41ConfirmDialog;
import app.contents.Page42ConfirmDialog;
import app.log.Logger;
import app.util.ToastHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.TimeUtils.PollTimer;
import app.util.WifiMonitor;

import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.service.http.HttpServerService;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.view.CrossFadeText;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleDeviceIfs;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleSocIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

public class WifiDirectFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BleService.ProjectorListener {

    private static final String TAG = "z.i";

    private int widiTimeout = 0;
    private int taskTimeout = 0;
    private int topologyInterval = 0;
    private int ssidInterval = 0;
    private int hostIpInterval = 0;

    private Handler messageHandler;
    private PollTimer pollTimer;

    private SwitchFromUser wifiDirectSwitch;
    private RelativeLayout infoPanel;
    private CrossFadeText ssidView;
    private CrossFadeText passwordView;
    private String ssid = null;
    private String password = null;
    private String ssidLabelFormat = null;
    private String passwordLabelFormat = null;

    private int elapsedTime = 0;

    private Page41ConfirmDialog enableDialogFragment = null;
    private Page42ConfirmDialog disableDialogFragment = null;

    /**
     * The credentials may arrive off the main thread, so the panel refresh is posted to
     * messageHandler, which is created in onCreate on the main thread.
     */
    @Override
    protected void onSocCredentialsReceived(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        Message msg = messageHandler.obtainMessage();
        msg.what = MESSAGE_WIFI_DIRECT_INFO;
        messageHandler.sendMessage(msg);
    }

    private void restartHttpServer() {
        Intent intent = new Intent(getActivity(), HttpServerService.class);
        getActivity().stopService(intent);
        getActivity().startService(intent);
    }

    private static final int MESSAGE_SHOW_MESSAGE = 1;
    private static final int MESSAGE_WIFI_DIRECT_MODE_ON = 101;
    private static final int MESSAGE_WIFI_DIRECT_MODE_OFF = 102;
    private static final int MESSAGE_RESTORE = 103;
    private static final int MESSAGE_WIFI_DIRECT_INFO = 104;

    private static final int HomeMode = 0;
    private static final int WifiDirectMode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        widiTimeout = resources.getInteger(R.integer.timeout_polling_widi);
        taskTimeout = resources.getInteger(R.integer.timeout_polling_onetask);
        topologyInterval = resources.getInteger(R.integer.interval_polling_topology);
        ssidInterval = resources.getInteger(R.integer.interval_polling_ssid);
        hostIpInterval = resources.getInteger(R.integer.interval_polling_hostip);

        // Created on the main thread without a looper argument, so every message here, including
        // results sent by the mode-change worker, is handled on the UI thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SHOW_MESSAGE: {
                        String message = (String)msg.obj;
                        Toast.makeText(WifiDirectFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case MESSAGE_WIFI_DIRECT_MODE_ON:
                        setWifiDirectMode(true);
                        break;

                    case MESSAGE_WIFI_DIRECT_MODE_OFF:
                        setWifiDirectMode(false);
                        break;

                    // A failed change puts the switch back to the mode the cache reports.
                    case MESSAGE_RESTORE:
                        wifiDirectSwitch.setCheckedFromCode(isGuestMode());
                        break;
                    case MESSAGE_WIFI_DIRECT_INFO:
                        updateInfoPanel(isGuestMode());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_network_wifi_direct, container, false);

        Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_wifi_direct);
        showToolbarUpNavigation(true);

        // Wi-Fi Direct
        View layoutWifiDirect = root.findViewById(R.id.layout_network_wifi_direct);
        layoutWifiDirect.setOnClickListener(this);
        // Returning false lets the click still reach onClick. The up button stays disabled until
        // onCheckedChanged re-enables it, which does not happen while a confirm dialog is open.
        layoutWifiDirect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // disable navigation button
                        setToolbarUpNavigationClickable(false);
                        break;
                }
                return false;
            }
        });

        this.wifiDirectSwitch = (SwitchFromUser)root.findViewById(R.id.switch_network_wifi_direct);
        wifiDirectSwitch.setChecked(this.isGuestMode());
        wifiDirectSwitch.setOnCheckedChangeListener(this);

        ssidView = (CrossFadeText)root.findViewById(R.id.view_widi_ssid);
        ssidLabelFormat = getString(R.string.setting_widi_info_ssid);
        passwordView = (CrossFadeText)root.findViewById(R.id.view_widi_password);
        passwordLabelFormat = getString(R.string.setting_widi_info_password);
        View btnCopy = root.findViewById(R.id.btn_copy_password);
        btnCopy.setOnClickListener(this);
        infoPanel = (RelativeLayout)root.findViewById(R.id.panel_info_widi_on);
        fetchSoftApCredentials();
        updateInfoPanel(isGuestMode());

        TextView cautionLabel = (TextView)root.findViewById(R.id.view_info_widi);
        TextView notConnectedLabel = (TextView)root.findViewById(R.id.view_info_widi_on);
        notConnectedLabel.setText(getString(R.string.setting_info_wifi_direct_connect, getString(R.string.setting_item_wifi_direct)));
        cautionLabel.setText(getString(R.string.setting_info_wifi_direct, getString(R.string.setting_item_wifi_direct), getString(R.string.top_cast_viewer)));

        // After recreation the confirm dialogs are found by the class-name tag used in show() and
        // re-bound to the new switch and listener.
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            Fragment f = fm.findFragmentByTag(Page41ConfirmDialog.class.getName());
            if (f instanceof Page41ConfirmDialog) {
                enableDialogFragment = (Page41ConfirmDialog)f;
                setupEnableDialog();
            }
            f = fm.findFragmentByTag(Page42ConfirmDialog.class.getName());
            if (f instanceof Page42ConfirmDialog) {
                disableDialogFragment = (Page42ConfirmDialog)f;
                setupDisableDialog();
            }
        }

        if (android.os.Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_wifi_direct));
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveAppState();
    }

    @Override
    public void onPause() {
        super.onPause();
        BleService.R(TAG);
        // Only toast messages are dropped; mode results still reach the handler while paused.
        messageHandler.removeMessages(MESSAGE_SHOW_MESSAGE);
        if (isGuestMode())
            saveAppState();
    }

    @Override
    public void onResume() {
        super.onResume();
        BleService.X(TAG, this);
        if (isGuestMode()) {
            if (ssid == null)
                fetchSoftApCredentials();
            else
                updateInfoPanel(true);
        } else {
            // While the enable dialog is still shown the switch stays on, so the pending choice is
            // kept.
            if (isEnableDialogGone())
                this.wifiDirectSwitch.setCheckedFromCode(false);
            updateInfoPanel(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before onResume, so the ssid check there sees the values kept in the application
        // object.
        loadAppState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_network_wifi_direct) {
            // Wi-Fi Direct
            wifiDirectSwitch.setChecked(!wifiDirectSwitch.isChecked());
        } else if (v.getId() == R.id.btn_copy_password) {
            // パスワードをコピーする
            ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("password", password);
            if (Build.VERSION.SDK_INT > 31) {
                markClipSensitive(clip);
            }
            if (manager != null)
                manager.setPrimaryClip(clip);
        }
    }

    /**
     * Keeps ssid and password in the application object through setDeviceId and setServerUrl, so
     * they outlive the fragment.
     */
    private void saveAppState() {
        AppGlobals app = (AppGlobals) getActivity().getApplication();
        app.setDeviceId(ssid);
        app.setServerUrl(password);
    }

    private void loadAppState() {
        AppGlobals app = (AppGlobals) getActivity().getApplication();
        ssid = app.getDeviceIdString();
        password = app.getServerUrl();
    }

    /**
     * A null ssid or password is shown as an empty value in its label format. When the fragment is
     * detached, the update is dropped and the views keep their state.
     */
    private void updateInfoPanel(boolean enable) {
        try {
            if (enable) {
                wifiDirectSwitch.setCheckedFromCode(true);
                String ssidText = ssid==null ? "" : ssid;
                ssidText = String.format(ssidLabelFormat, ssidText);
                ssidView.showText(getContextEx(), ssidText);
                String passwordText = password==null ? "" : password;
                passwordText = String.format(passwordLabelFormat, passwordText);
                passwordView.showText(getContextEx(), passwordText);

                infoPanel.setVisibility(View.VISIBLE);
            } else {
                wifiDirectSwitch.setCheckedFromCode(false);
                infoPanel.setVisibility(View.GONE);
            }
        }
        catch(IllegalAccessException e){
            // fragment is detached.
        }
    }

    /**
     * Reads the cached topology only; no cached value counts as not guest mode.
     */
    private boolean isGuestModeActive() {
        Object topology = BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
        if (topology == null)
            return false;
        return ((NetworkTopology) topology == NetworkTopology.GuestMode);
    }

    private boolean isEnableDialogGone() {
        return this.enableDialogFragment == null || this.enableDialogFragment.isAdded() == false;
    }

    private boolean isDisableDialogGone() {
        return this.disableDialogFragment == null || this.disableDialogFragment.isAdded() == false;
    }

    /**
     * Showing a dialog returns early and leaves the up button disabled, while a direct change
     * re-enables it at once. When the switch already matches the mode, nothing changes and only
     * the up button is re-enabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Enable Wi-Fi Direct
            if (!isGuestMode()) {
                // When isConfirmStoppedSaved returns true the confirmation is skipped and the mode
                // changes directly. A second dialog is never stacked on an open one.
                if (Page41ConfirmDialog.isConfirmStoppedSaved(getContext())
                ) {
                    changeMode(WifiDirectMode);
                    setToolbarUpNavigationClickable(true);
                } else  if (isEnableDialogGone()) {
                    enableDialogFragment = new Page41ConfirmDialog();
                    setupEnableDialog();
                    enableDialogFragment.show(getFragmentManager(), Page41ConfirmDialog.class.getName());
                }
                return;
            }
        } else {
            // Disable Wi-Fi Direct
            if (isGuestMode()) {
                if (Page42ConfirmDialog.isConfirmStoppedSaved(getContext())
                ) {
                    changeMode(HomeMode);
                    setToolbarUpNavigationClickable(true);
                } else if (isDisableDialogGone()) {
                    disableDialogFragment = new Page42ConfirmDialog();
                    setupDisableDialog();
                    disableDialogFragment.show(getFragmentManager(), Page42ConfirmDialog.class.getName());
                }
                return;
            }
        }

        setToolbarUpNavigationClickable(true);
    }

    // WiFiDirectモードに必要な情報を更新する
    private void setWifiDirectMode(boolean flag) {
        // The cache is written first because updateInfoPanel below reads the topology back through
        // isGuestModeActive. It is only persisted while an activity is attached.
        BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, (flag)? NetworkTopology.GuestMode: NetworkTopology.Home);

        if (getActivity() != null)
            BleCache.saveCache(getActivity());

        refreshSettings();
        restartHttpServer();
        updateInfoPanel(isGuestModeActive());
    }

    // WiFiDirectモードに必要な情報を更新する
    private void refreshSettings() {
        fetchDeviceIp();
    }

    // mode : 0 = Home, 1 = Wi-Fi Direct (guest)
    public void changeMode(int mode) {
        // The change runs on a worker thread because every step blocks on BLE calls, sleeps and
        // Wi-Fi polling; results come back through messageHandler.
        Logger.debug("change mode to " + (mode == HomeMode ? "Home" : "Guest"));

        // Launch progress dialog
        showConnectDialog(null);

        // Launch worker thread
        Log.d("WiFiDirect", "Mode change start.");
        final WifiDirectFragment fragment = this;
        final int targetMode = mode;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every return below passes through the finally block, so auto-disconnect is
                // resumed on success, on error and on detach alike.
                BleAccess.suspendAutoDisconnect();
                try {
                    elapsedTime = 0;
                    String ownerAddress = null;
                    String currentAddress = null;
                    BleConnection connection = null;
                    BleDeviceIfs deviceIfs = null;
                    BleSocIfs socIfs = null;
                    int interval = hostIpInterval;
                    // elapsedTime and pollTimer are shared with reconnectHomeAp and
                    // switchTopology, so widiTimeout caps the whole mode change, not each stage.
                    // If widiTimeout were 60000 ms and reaching the device took 20000 ms, the
                    // topology switch, address wait, SSID wait and Wi-Fi join would share the
                    // remaining 40000 ms.
                    pollTimer = new PollTimer();

                    // initial interface
                    while (true) {
                        try {
                            // For Home a timeout still counts as success: the phone rejoins a
                            // saved network, the stored device address is cleared and the switch
                            // is turned off. For Wi-Fi Direct it ends with a cannot-connect error,
                            // and the switch is restored without a topology rollback.
                            if (elapsedTime > widiTimeout) {
                                // timeout
                                if (targetMode == HomeMode) {
                                    WifiManager manager = (WifiManager) WifiDirectFragment.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    // elapsedTime is already past widiTimeout here, so
                                    // reconnectHomeAp skips its wait loop and returns false after
                                    // only disconnecting and re-enabling saved networks. The
                                    // result is ignored.
                                    reconnectHomeAp(manager);
                                    DeviceAddressStore.saveAddress(getContextEx(), "");
                                    onModeChangeSuccess(targetMode, null, null);
                                } else {
                                    // cannot connect
                                    showCompleteDialog();
                                    showErrorDialog(getString(R.string.error_dialog_title_cannot_connect), getString(R.string.error_dialog_cannot_connect, getString(R.string.name_product), getString(R.string.app_name_disp)));
                                    sendModeResult(false, targetMode);
                                }
                                return;
                            }

                            // try to get connection
                            if (connection == null) {
                                connection = BleAccess.getConnection(getContextEx());
                            }
                            if (connection != null) {
                                deviceIfs = BleConnector.getCurrentConnection().getDeviceIfs();
                                // With the device in standby Wi-Fi Direct cannot be entered, but
                                // Home is reported as reached without sending any topology
                                // command.
                                if (!deviceIfs.getPower()) {
                                    if (targetMode == WifiDirectMode) {
                                        String errorTitle = getContextEx().getString(R.string.error_dialog_title_bt_off);
                                        String errorDialog = getContextEx().getString(R.string.error_dialog_cannot_operate_in_standby);
                                        showErrorDialog(errorTitle, errorDialog);
                                        onModeChangeError(targetMode, null, false);
                                        return;
                                    }
                                    if (targetMode == HomeMode) {
                                        showCompleteDialog();
                                        sendModeResult(true, targetMode);
                                        return;
                                    }
                                }
                                currentAddress = deviceIfs.getWifiStatus().ip.trim();
                                // ownerAddress keeps the address from before the switch; the loop
                                // further down waits for the device to report a different one.
                                ownerAddress = currentAddress;
                                socIfs = BleConnector.getCurrentConnection().getSocIfs();
                                if (socIfs != null)
                                    break;
                            }
                        } catch (BleError e) {
                            // When showErrorDialog returns null the error is treated as passing
                            // and the loop polls again; any returned value ends the change.
                            if (BleErrorDialogs.showErrorDialog(fragment, e) != null) {
                                onModeChangeError(targetMode, null, false);
                                return;
                            }
                        } catch (IllegalAccessException e) {
                            // fragment is detached.
                            onModeChangeError(targetMode, null, false);
                            return;
                        }

                        ThreadUtil.sleep(interval);
                        elapsedTime += pollTimer.lapMillis();
                    }

                    if (switchTopology(targetMode, socIfs, false) == false) {
                        onModeChangeError(targetMode, socIfs, true);
                        return;
                    }

                    // Check IP changed.
                    interval = hostIpInterval;
                    // Only Wi-Fi Direct waits for a new address. A null endpoint keeps the old
                    // value, and polling goes on.
                    while ((targetMode == WifiDirectMode) && currentAddress.equals(ownerAddress)) {
                        if ( elapsedTime > widiTimeout) {
                            onModeChangeError(targetMode, socIfs, true);
                            return;
                        }
                        ThreadUtil.sleep(interval);
                        elapsedTime += pollTimer.lapMillis();

                        // try to get current address.
                        try {
                            EndPoint ep = deviceIfs.getEndPoint();
                            if (ep != null)
                                currentAddress = ep.host.trim();
                        } catch (BleError e) {
                            if (BleErrorDialogs.showErrorDialog(fragment, e) != null) {
                                onModeChangeError(targetMode, socIfs, true);
                                return;
                            }
                        }
                    }
                    if (!currentAddress.equals(ownerAddress))
                        DeviceAddressStore.saveAddress(getActivity(), currentAddress);

                    Log.d("WiFiDirect", "IP changed to " + currentAddress + ". Total Elapsed = " + elapsedTime);
                    // rebuild wifi connect
                    if (getActivity() == null) {
                        onModeChangeError(targetMode, socIfs, true);
                        return;
                    }

                    WifiManager manager = (WifiManager) WifiDirectFragment.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Home ends here. It rejoins a saved network, then gives the device a fixed 20
                    // s, independent of widiTimeout, to report a settled Wi-Fi state.
                    if (targetMode == HomeMode) {
                        if (reconnectHomeAp(manager) == false) {
                            Log.d("WiFiDirect", "error happened. msg = " + "Fail to reconnect AP");
                        }

                        long startTime = System.currentTimeMillis();
                        long limit = 20 * 1000;
                        while (limit > (System.currentTimeMillis() - startTime)) {
                            try {
                                WifiConnection connectionStatus = deviceIfs.getWifiStatus();
                                // Until the status is settled the loop keeps polling; a settled
                                // but unconnected status ends the wait without saving an address.
                                if (connectionStatus == null
                                        || !connectionStatus.isConnectionFixed()) {
                                    ThreadUtil.sleep(interval);
                                    continue;
                                }
                                if (connectionStatus.isConnected()) {
                                    try {
                                        DeviceAddressStore.saveAddress(getContextEx(), connectionStatus.ip);
                                    } catch (IllegalAccessException e) {
                                        // fragment is detached.
                                    }
                                }
                            } catch (BleError e) {
                                // ignore
                                continue;
                            }
                            break;
                        }

                        // Empty strings, not null, so the info panel and the saved application
                        // state hold blank credentials after leaving Wi-Fi Direct.
                        ssid = "";
                        password = "";
                        showCompleteDialog();
                        sendModeResult(true, targetMode);
                        return;
                    }

                    String apName = null;
                    // This local shadows the password field; the field is only updated through
                    // onModeChangeSuccess.
                    String password = null;
                    int waitingTimerInterval = ssidInterval;

                    // waiting ssid and password.
                    while ((apName == null) || (apName.isEmpty())) {
                        // check timeout
                        if (elapsedTime > widiTimeout) {
                            onModeChangeError(targetMode, socIfs, true);
                            return;
                        }

                        try {
                            Logger.debug(TAG, "start getting direct ssid");
                            apName = socIfs.getSoftApName().trim();
                            password = socIfs.getSoftApPassword().trim();
                        } catch(BleError e) {
                            if (BleErrorDialogs.showErrorDialog(fragment, e) != null) {
                                onModeChangeError(targetMode, socIfs, true);
                                return;
                            }
                        }

                        if ((apName == null) || (apName.isEmpty())) {
                            ThreadUtil.sleep(waitingTimerInterval);
                            elapsedTime += pollTimer.lapMillis();
                        }
                    }

                    // Joining is only tried once a scan shows apName; until then the loop rescans
                    // every ssidInterval.
                    while (elapsedTime < widiTimeout) {
                        Logger.debug(TAG, "WiFi start reconnect");
                        try {
                            manager.startScan();
                            List<ScanResult> results = WifiMonitor.getScanResults(getContextEx(), manager);
                            boolean found = false;

                            for (ScanResult result : results) {
                                String sssid = WifiDirectFragment.stripQuotes(result.SSID);
                                if (sssid.equals(apName)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false) {
                                ThreadUtil.sleep(waitingTimerInterval);
                                elapsedTime += pollTimer.lapMillis();
                                continue;
                            }

                            int networkId = -1;
                            WifiConfiguration wifiConfiguration = null;
                            // Every saved network is re-enabled without disabling the others. A
                            // saved entry matching apName gets the new key, and if several match,
                            // the last one wins.
                            List<WifiConfiguration> configs = manager.getConfiguredNetworks();
                            if (configs != null) {
                                List<WifiConfiguration> wifis = manager.getConfiguredNetworks();
                                for (WifiConfiguration wifi : wifis) {
                                    String savedname = WifiDirectFragment.stripQuotes(wifi.SSID);
                                    if (savedname.equals(apName)) {
                                        networkId = wifi.networkId;
                                        wifiConfiguration = wifi;
                                    }

                                    manager.enableNetwork(wifi.networkId, false);
                                }
                            }
                            // addNetwork returns -1 on failure, which skips the join attempt and
                            // retries after the next scan.
                            if (networkId < 0) {
                                networkId = WifiDirectFragment.this.addWifiNetwork(manager, apName, password);
                            } else {
                                wifiConfiguration.preSharedKey = "\"" + password + "\"";
                                manager.updateNetwork(wifiConfiguration);
                            }

                            Logger.debug(TAG, "WiFi  1st reconnect : " + networkId);
                            if (networkId >= 0) {
                                // Each pass waits up to 30 s for the join. The loop ends when the
                                // connected SSID matches apName, ignoring case, or when
                                // widiTimeout is used up; success is reported in either case.
                                for (;;) {
                                    WifiDirectFragment.waitForConnection(manager, networkId, 30 * 1000);
                                    WifiInfo info = manager.getConnectionInfo();
                                    String connectedName = WifiDirectFragment.stripQuotes(info.getSSID());
                                    Logger.debug(TAG, "WiFi connected to : " + connectedName);
                                    if (connectedName.equalsIgnoreCase(apName))
                                        break;
                                    elapsedTime += pollTimer.lapMillis();
                                    if (widiTimeout <= elapsedTime)
                                        break;
                                }
                                onModeChangeSuccess(targetMode, apName, password);
                                return;
                            }
                        } catch (IllegalAccessException e) {
                            // fragment is detached.
                            onModeChangeSuccess(targetMode, apName, password);
                            return;
                        }
                        ThreadUtil.sleep(waitingTimerInterval);
                        elapsedTime += pollTimer.lapMillis();
                    }

                    // Reached when widiTimeout runs out before the access point appears or is
                    // added; the mode is still reported as changed with the credentials read.
                    onModeChangeSuccess(targetMode, apName, password);
                } finally {
                    BleAccess.resumeAutoDisconnect();
                }
            }
        });
        worker.start();
    }

    /**
     * Disconnects and lets every saved network compete, then polls until the supplicant completes
     * or the connection is CONNECTED, calling reconnect on each round. A null network list returns
     * true without waiting. If the shared elapsedTime is already past widiTimeout, it returns
     * false without waiting.
     */
    private boolean reconnectHomeAp(WifiManager wifiManager) {
        wifiManager.disconnect();
        wifiManager.startScan();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null)
            return true;

        for (WifiConfiguration wifi : configuredNetworks) {
            wifiManager.enableNetwork(wifi.networkId, false);
        }

        int waitingTimerInterval = ssidInterval;

        boolean success = false;
        while (elapsedTime < widiTimeout) {
            WifiInfo info = wifiManager.getConnectionInfo();
            SupplicantState supState = info.getSupplicantState();
            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supState);
            if ((state == NetworkInfo.DetailedState.CONNECTED) || (supState == SupplicantState.COMPLETED)) {
                success = true;
                break;
            }
            wifiManager.reconnect();
            ThreadUtil.sleep(waitingTimerInterval);
            elapsedTime += pollTimer.lapMillis();
        }

        return success;
    }

    private void onModeChangeSuccess(int mode, String ssid, String password) {
        Log.d("WifiDirect", "changeModeSuccess called. Total Elapsed = " + elapsedTime);
        elapsedTime = 0;
        showCompleteDialog();
        this.ssid = ssid;
        this.password = password;
        sendModeResult(true, mode);
    }

    private void onModeChangeError(int mode, BleSocIfs socIfs, boolean retry) {
        Log.d("WifiDirect", "changeModeError called. Total Elapsed = " + elapsedTime);
        // The reset must come before requestTopology so the rollback gets a fresh taskTimeout
        // budget instead of the time already spent.
        elapsedTime = 0;
        // 復旧処理
        if (retry)
            requestTopology(mode, socIfs);
        showCompleteDialog();
        sendModeResult(false, mode);
    }

    /**
     * Rolls the device back to the mode it was leaving: a failed Wi-Fi Direct change asks for
     * Home, and a failed Home change asks for Wi-Fi Direct.
     */
    private void requestTopology(int mode, BleSocIfs socIfs) {
        boolean targetMode = (mode == WifiDirectMode);
        switchTopology(targetMode ? HomeMode : WifiDirectMode, socIfs, true);
    }

    /**
     * Sends the enter command until the device accepts it once, then polls the topology until it
     * equals the target. BleErrors are only logged. The loop ends on reaching the target or when
     * the shared elapsedTime passes maxTime, which is taskTimeout for a rollback and widiTimeout
     * otherwise. A null socIfs fails at once.
     */
    private boolean switchTopology(int mode, BleSocIfs socIfs, boolean isRetry) {
        if (socIfs == null)
            return false;

        // Check topology changed
        NetworkTopology start = null;
        int interval = topologyInterval;
        BleError lastError = null;
        int maxTime = (isRetry ? taskTimeout : widiTimeout);
        NetworkTopology guestMode = (mode == WifiDirectMode ? NetworkTopology.GuestMode : NetworkTopology.Home);
        boolean success = false;

        while (start != guestMode) {
            if (elapsedTime > maxTime) {
                // cannot switch
                Log.d("WiFiDirect", "change topology timeout.");
                return false;
            }

            try {
                if (success == false)
                    success = (mode == 1 ? socIfs.enterGuestMode() : socIfs.enterHomeMode());
            } catch (BleError e) {
                lastError = e;
                Log.d("WiFiDirect", "Ble error. msg = " + lastError.getCause() + ":" + lastError.getLocalizedMessage());
            }
            ThreadUtil.sleep(interval);
            elapsedTime += pollTimer.lapMillis();

            try {
                if (success)
                    start = socIfs.getNetworkTopology();
            } catch (BleError e) {
                lastError = e;
                Log.d("WiFiDirect", "Ble error. msg = " + lastError.getCause() + ":" + lastError.getLocalizedMessage());
            }
        }

        return true;
    }

    private static final String WIFI_PASSWORD = "\"";
    private static final String WIFI_QUOTATION = "\"";

    /**
     * SSID and pre-shared key are wrapped in double quotes, as WifiConfiguration expects for a
     * plain SSID and passphrase. WPA and RSN with WPA-PSK are allowed, along with several ciphers.
     */
    private int addWifiNetwork(WifiManager wifiManager, String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = WIFI_QUOTATION + ssid + WIFI_QUOTATION;
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        wifiConfig.preSharedKey = WIFI_PASSWORD + password + WIFI_QUOTATION;

        return wifiManager.addNetwork(wifiConfig);
    }

    /**
     * enableNetwork with true disables the other networks so the phone joins this one. Returns as
     * soon as enabling or reconnect fails, otherwise once the supplicant state is COMPLETED or
     * timeout milliseconds have passed. Nothing is returned, so callers check the joined SSID
     * themselves.
     */
    private static void waitForConnection(WifiManager wifiManager, int networkId, long timeout) {
        if (wifiManager.enableNetwork(networkId, true) == false) {
            return;
        }

        wifiManager.saveConfiguration();

        if (wifiManager.reconnect() == false) {
            return;
        }

        long startTime = System.currentTimeMillis();
        long now = startTime;
        while (timeout > (now - startTime)) {
            // get state
            WifiInfo newWifiInfo = wifiManager.getConnectionInfo();
            SupplicantState state = newWifiInfo.getSupplicantState();
            if (state == SupplicantState.COMPLETED)
                break;
            now = System.currentTimeMillis();
        }
    }

    /**
     * Removes every double quote, not only the surrounding pair, so SSIDs from scans, saved
     * networks and connection info compare equal to the bare name.
     */
    private static String stripQuotes(String source) {
        return source.replace("\"", "");
    }

    // 進行状況Dialogを表示する
    private void showConnectDialog(final String title) {
        // An empty title shows the generic progress dialog and announces the setting title for
        // accessibility.
        if (TextUtils.isEmpty(title)) {
            DialogHelper.showProgressDialog(getActivity());
            ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));
        } else {
            DialogHelper.showProgressMessage(getActivity(), "", title);
        }
    }

    /**
     * Called from the worker thread, so dismissal is posted to the UI thread; if the fragment is
     * detached it is skipped.
     */
    private void showCompleteDialog() {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissProgressDialog(getActivity());
                    ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_complete));
                }
            });
        }
        catch(IllegalAccessException e) {
            // fragment is detached.
        }
    }

    // エラーDialogを表示する
    private void showErrorDialog(final String title, final String message) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DialogHelper.showMessageDialog(getActivityEx(), title, message);
                    } catch (IllegalAccessException e) {
                        // fragment is detached.
                    }
                }
            });
        }
        catch(IllegalAccessException e) {
            // fragment is detached.
        }
    }

    /**
     * Success posts ON or OFF for the target mode; failure posts RESTORE so the switch follows the
     * cached mode again.
     */
    private void sendModeResult(boolean isSuccess, int targetMode) {
        Message msg = messageHandler.obtainMessage();
        if (isSuccess) {
            msg.what = (targetMode == WifiDirectMode ? MESSAGE_WIFI_DIRECT_MODE_ON : MESSAGE_WIFI_DIRECT_MODE_OFF);
        } else
            msg.what = MESSAGE_RESTORE;

        messageHandler.sendMessage(msg);
    }

    @Override
    public void notifyMode(NetworkTopology newMode) {
        // nothing to do
    }

    @Override
    public void notifyPower(boolean newPower) {
        // On power off only the local state drops to Home: the cache is updated and the HTTP
        // server restarted, but no command goes to the device.
        if (newPower == false) {
            try {
                getActivityEx().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (wifiDirectSwitch.isChecked()) {
                            wifiDirectSwitch.setCheckedFromCode(false);
                            setWifiDirectMode(false);
                        }
                    }
                });
            }
            catch(IllegalAccessException e) {
                // fragment is detached.
            }
        }
    }

    @Override
    public void notifyVolume(PropertyInt newVolume) {
        // nothing to do
    }

    @Override
    public void notifyWeatherUpdateInterval() {

    }

    @Override
    public boolean tryLockConnection(boolean hard) {
        return true;
    }

    @Override
    public void unlockConnection() {
    }

    /**
     * Re-binds a possibly restored dialog to the current switch and to this fragment, and clears
     * its choice flag. A null dialog is ignored.
     */
    private void setupEnableDialog() {
        if (enableDialogFragment == null)
            return;

        enableDialogFragment.setSwitch(this.wifiDirectSwitch);
        enableDialogFragment.setListener(this);
        enableDialogFragment.setChoiceMade(false);
    }

    private void setupDisableDialog() {
        if (disableDialogFragment == null)
            return;

        disableDialogFragment.setSwitch(this.wifiDirectSwitch);
        disableDialogFragment.setListener(this);
        disableDialogFragment.setChoiceMade(false);
    }
}
