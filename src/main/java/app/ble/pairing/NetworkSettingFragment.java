/*
 * A network settings screen that shows the device name, Wi-Fi SSID, Wi-Fi Direct setting text,
 * Wi-Fi MAC address and a PIN access-limit switch, filled from BLE command results. onResume sends
 * requests through the BleCommandHandler built in onCreate, and its result and error callbacks are
 * posted to the UI thread and routed by command type to the update methods. The Wi-Fi row runs a
 * location-permission check on API 28 and up, then connectWifi. connectWifi either opens the Wi-Fi
 * connect screen or, while networkState is not ready, requests the missing commands and sets
 * pendingConnect so a later topology, app-state or Wi-Fi error callback retries it. onCreateView
 * binds the handler's callback and rebuilds networkState for each new view.
 */
package app.ble.pairing;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.base.BaseFragment;
import app.base.NavigableFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandHandler;
import app.ble.BleCommandDefs.BleCommandType;
import app.ble.DeviceNameUpdater;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.PermissionUtil;
import app.util.ToastHelper;

import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

public class NetworkSettingFragment extends BaseFragment implements
        NavigableFragment, View.OnClickListener, CheckedChangeListener, DeviceNameUpdater.NameListener,
        BleCommandHandler.BleCallback {
    public static final String TAG = "z.g";

    private TextView deviceNameText;
    private TextView wifiText;
    private TextView wifiDirectText;
    private TextView macText;
    private SwitchFromUser accessLimitSwitch;

    private ProgressOverlay loadingView;

    /**
     * Set when a connect is attempted before networkState is ready, and cleared when the connect
     * screen opens or the view is rebuilt; refreshWifiText and the Wi-Fi error path check it to
     * retry.
     */
    private boolean pendingConnect;

    /**
     * Last connected result whose SSID differs from the selected device's name; null after a
     * not-connected result, and passed as is to the Wi-Fi connect screen.
     */
    private WifiConnection wifiConnection = null;
    private BleCommandHandler bleController;
    /**
     * Recreated in onCreateView; the BLE callbacks write app state, topology and error into its
     * state field, and it decides whether a connect may proceed.
     */
    private EditPermission networkState;

    // ////////////////////////////////////////////////////////////// WIFI
    // CONNECTION

    private void checkLocationAndConnect() {
        // requestLocationPermission only shows dialogs, so the recheck right after it covers the
        // case where permission is held by then; otherwise work resumes through a dialog button or
        // onRequestPermissionsResult, both of which call this method again.
        if (!isLocationReady(getActivity())) {
            // 位置情報の許可が無い場合
            requestLocationPermission(getActivity());
            // 許可されるまで処理しない
            if (!PermissionUtil.hasLocationPermission(getActivity())) {
                return;
            }
        }
        // WiFi接続処理
        connectWifi();
    }

    /**
     * Below API 23 location is granted at install time, so only newer releases need the runtime
     * check.
     */
    private boolean isLocationReady(Context context) {
        // SDK 23 以上はランタイムパーミッションのチェック
        return !isRuntimePermissionSupported() || PermissionUtil.hasLocationPermission(context);
    }

    private void requestLocationPermission(FragmentActivity activity) {
        // Below API 31, a prior denial (rationale expected) shows the Wi-Fi error dialog whose
        // button retries; otherwise an explanation dialog is shown first and its button requests
        // fine location with request code 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // SDK 31 未満
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                WifiErrorDialogFragment.show(getFragmentManager(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLocationAndConnect();
                    }
                });
            } else {
                // パーミッションRequest
                DialogHelper.showMessageDialogWithListener(activity,
                        getString(R.string.dialog_title_location_permission_rationale),
                        getString(R.string.dialog_location_permission_rationale_wifi),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                            }
                        });
            }
        } else {
            // SDK 31 以上

            // ACCESS_COARSE_LOCATION が付与済か
            int permission = ContextCompat.checkSelfPermission(
                    getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // On API 31 and up, a prior denial or an already granted coarse-only location leads to
            // the retry dialog; in every other case an explanation is shown and its button
            // requests fine and coarse location together.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || permission == PackageManager.PERMISSION_GRANTED) {
                // 以前にパーミッションRequestを表示し「許可しない」を選択済
                // もしくは、ACCESS_COARSE_LOCATION が付与済
                WifiErrorDialogFragment.show(getFragmentManager(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLocationAndConnect();
                    }
                });
            } else {
                // 以前にパーミッションRequestを表示し「今後は表示しない」を選択済
                // 以前にパーミッションRequestを未だ表示していない場合
                // パーミッションRequest

                String permissionMessage = getString(R.string.dialog_location_permission_rationale_wifi_sdk30_over);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String permission[] = {Manifest.permission.ACCESS_FINE_LOCATION};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Android 12 以上の場合は、ACCESS_COARSE_LOCATION も指定する
                            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION};
                        }
                        requestPermissions(permission, 0);
                    }
                };

                DialogHelper.showMessageDialogWithListener(activity,
                        getString(R.string.dialog_title_location_permission_rationale),
                        permissionMessage,
                        listener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code and grant results are not read; the whole check is run again from the
        // start, which shows the right dialog or proceeds to connectWifi.
        checkLocationAndConnect();
    }

    private static boolean isRuntimePermissionSupported() {
        // API level 23 and higher.
        return Build.VERSION.SDK_INT > 22;
    }

    private boolean isWifiOn() {
        // The SSID is shown only while networkState reports home mode.
        return networkState.isHomeMode();
    }

    /**
     * Called after every topology or app-state update. A pending connect takes priority over
     * updating the text. With Wi-Fi on, the SSID of the cached connection is shown. With Wi-Fi
     * off, the text is cleared.
     */
    private void refreshWifiText() {
        if (pendingConnect) {
            // 保留中の接続があれば実行
            connectWifi();
        } else if (isWifiOn()) {
            wifiText.setText(getWifiSsid());
        } else {
            wifiText.setText("");
        }
    }

    /**
     * Three outcomes: when checkEditable returns true the attempt ends with the overlay hidden;
     * when not ready, missing state is requested and the connect is left pending with the overlay
     * shown and an accessibility announcement; when ready, the connect screen opens with the
     * cached connection, which may be null.
     */
    private void connectWifi() {
        if (networkState.checkEditable(getActivity())) {
            loadingView.fadeOut();
            return;
        }
        if (!networkState.isEditReady()) {
            resetPairingStates();
            // まだ編集の準備が整っていない場合は, 保留中の接続とする
            pendingConnect = true;
            loadingView.fadeIn();
            ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
        } else {
            // WifiConnectFragment を開始する
            pendingConnect = false;
            loadingView.fadeOut();
            WifiConnectFragment.WifiConnectionState.openWifiFragment(this, wifiConnection);
        }
    }

    private void resetPairingStates() {
        // Skipping commands already pending keeps repeated calls from onResume and connectWifi
        // from queuing the same request twice.
        List<BleCommandType> requests = networkState.getMissingRequests();
        for (final BleCommandType r : requests) {
            if (!bleController.isPending(r)) {
                bleController.requestCommand(r, false);
            }
        }
    }

    private String getWifiSsid() {
        // Empty when home mode is off or no connection is cached.
        String s = "";
        if (isWifiOn()) {
            if (wifiConnection != null) {
                s = wifiConnection.ssid;
            }
        }
        return s;
    }

    private void updateWifiConnection(WifiConnection c) {
        try {
            // A not-connected result only clears the cache; the text is updated on the next
            // refreshWifiText.
            if (!c.isConnected()) {
                // 未接続状態
                wifiConnection = null;
            } else {
                // 接続中
                EndPoint ep = new EndPoint(c.ip, "");
                // Only a valid address that is not a direct-connection address is persisted.
                if (EndPoint.isValid(ep) && !EndPoint.isDirect(c.ip)) {
                    // 有効なアドレスを保存する
                    DeviceAddressStore.saveAddress(getContext(), c.ip);
                }
                // 自SSID判定
                if (MessageFormatter.isSameSsid(c.ssid, BleAccess.getSelectedDevice(getContext()).getName())) {
                    // 自デバイス名と一致するSSIDは採用しない
                    return;
                }
                // 有効なSSIDを保持して表示する
                wifiConnection = c;
                wifiText.setText(getWifiSsid());
            }
        } catch (BleError e) {
            // BleError の場合は無視する
        }
    }

    private void showMacAddress(final String mac) {
        String s = mac;
        // A value with no colons gets a colon after every two characters, and the trailing one is
        // cut off; e.g. "A1B2C3D4E5F6" has length 12, so l = 12/2 - 1 + 12 = 17, and
        // "A1:B2:C3:D4:E5:F6:" (18 chars) becomes "A1:B2:C3:D4:E5:F6". Values that already contain
        // colons are shown unchanged.
        if (mac.split(":").length == 1) {
            int len = mac.length();
            int l = len / 2 - 1 + len;
            s = mac.replaceAll("(.{2})", "$1:").substring(0, l);
        }
        macText.setText(s);
        macText.invalidate();
    }

    private void updatePinCodeState(boolean needPinCode) {
        // Skipped while a PIN setting write is still pending, so an older read does not flip the
        // switch back over the user's change.
        if (bleController.isPending(BleCommandType.PAIRING_NEED_PIN_CODE_SET)) {
            // 変更中は何もしない
            return;
        }
        // Set through setCheckedFromCode, unlike the row tap in onClick which uses setChecked.
        accessLimitSwitch.setCheckedFromCode(needPinCode);
    }

    // ////////////////////////////////////////////////////////////// MODE

    private void onAppStateChanged(SocAppState state) {
        // The new state is stored first so that refreshWifiText, and any pending connect it
        // retries, sees it.
        networkState.state.appState = state;
        refreshWifiText();
    }

    private void onTopologyChanged(NetworkTopology topology) {
        networkState.state.topology = topology;
        refreshWifiText();
    }

    // ////////////////////////////////////////////////////////////// SETTING

    private void showSettingInfo() {
        int id = R.string.setting_info_off;
        // Guest mode selects the "on" text, every other case the "off" text.
        if (isGuestMode()) {
            id = R.string.setting_info_on;
        }
        wifiDirectText.setText(getString(id));
    }

    // ////////////////////////////////////////////////////////////// HANDLER

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked, boolean fromUser) {
        // Only user changes send a PIN setting; changes made from code end here.
        if (!fromUser) {
            return;
        }
        int id = buttonView.getId();
        if (id == R.id.switch_network_ble_access_limit) {
            // While this write is pending, updatePinCodeState leaves the switch alone.
            bleController.setNeedPinCode2(isChecked);
        }
    }

    @Override
    public void onNameChanged(final String name) {
        try {
            // Posted to the UI thread because the text view is touched; if getActivityEx throws
            // IllegalAccessException the name update is dropped.
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceNameText.setText(name);
                }
            });
        } catch (IllegalAccessException e) {
            // 無視する
        }
    }

    @Override
    public void onClick(final View v) {
        BaseFragment fragment;
        // Most rows open a sub-screen through replaceFragment; the Wi-Fi and access-limit rows act
        // in place and return, and unknown ids do nothing.
        switch (v.getId()) {
            case R.id.button_network_device_name:
                fragment = new DeviceNameFragment();
                break;
            case R.id.button_network_wifi:
                // API 28 and up pass through the location-permission check first; older releases
                // go straight to connectWifi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    checkLocationAndConnect();
                } else {
                    connectWifi();
                }
                return;

            case R.id.button_network_wifi_direct:
                fragment = new WifiDirectFragment();
                break;

            case R.id.button_network_status:
                fragment = new WaveStatusFragment();
                break;

            case R.id.button_network_ble_access_limit:
                // The row tap flips the switch through setChecked, which then reports through
                // onCheckedChanged.
                accessLimitSwitch.setChecked(!accessLimitSwitch
                        .isChecked());
                return;

            case R.id.button_network_access_device_list:
                fragment = new PairedDeviceListFragment();
                break;
            default:
                return;
        }
        replaceFragment(fragment);
    }

    // ////////////////////////////////////////////////////////////// LIFE
    // CYCLE

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment, so it outlives view recreation; its callback is attached in
        // onCreateView.
        bleController = new BleCommandHandler(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Pending connect and networkState start fresh for each new view, discarding state
        // gathered for an earlier one.
        pendingConnect = false;
        networkState = new EditPermission();
        final View view;
        view = inflater.inflate(R.layout.fragment_setting_network, container,
                false);

        final Toolbar toolbar;
        toolbar = view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_network);
        showToolbarUpNavigation(true);

        bleController.setCallback(this);

        loadingView = ProgressOverlay.attach(getActivity(), view);

        view.findViewById(R.id.button_network_device_name).setOnClickListener(
                this);
        view.findViewById(R.id.button_network_wifi).setOnClickListener(this);
        view.findViewById(R.id.button_network_wifi_direct).setOnClickListener(
                this);
        view.findViewById(R.id.button_network_status).setOnClickListener(this);
        view.findViewById(R.id.button_network_ble_access_limit)
                .setOnClickListener(this);
        view.findViewById(R.id.button_network_access_device_list)
                .setOnClickListener(this);
        deviceNameText = view.findViewById(R.id.text_network_device_name);
        wifiText = view.findViewById(R.id.text_network_wifi);
        wifiDirectText = view.findViewById(R.id.text_network_wifi_direct);
        accessLimitSwitch = view.findViewById(R.id.switch_network_ble_access_limit);
        accessLimitSwitch.setOnCheckedChangeListener(this);
        macText = view.findViewById(R.id.text_network_mac);


        // Below API 28 the screen title is announced for accessibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // SDK 28 未満のみ実行
            ToastHelper.announce(getContext(), getString(R.string.setting_item_network));
        }

        return view;
    }

    @Override
    public void onNotifyBleError(final BleCommandType command, final BleError error) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // エラーなのでローディングは止める
                    loadingView.fadeOut();
                    switch (command) {
                        case DEVICE_WIFI_MAC_GET:
                            // 取得エラー時は条件により既定の表記にする
                            if (!macText.isDirty()
                                    && MessageFormatter.isEmpty(macText
                                    .getText().toString())) {
                                macText.setText(getContext().getString(
                                        R.string.setting_item_mac_default));
                            }
                            break;
                        default:
                            break;
                    }
                    // WIFI関連でエラーは 保留中リクエストをエラー解除する
                    switch (command) {
                        case DEVICE_WIFI_GET:
                        case SOC_TOPOLOGY_GET:
                        case SOC_TOPOLOGY_GET_FORCE:
                            // The error is stored so connectWifi can settle a pending connect
                            // instead of waiting for a result that will not come.
                            networkState.state.error = error;
                            if (pendingConnect) {
                                connectWifi();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (IllegalAccessException e) {
            // 無視する
        }
    }

    @Override
    public void onNotifyBleResult(final BleCommandType command, final Object value,
                                  final boolean pendingSet) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each command's value is cast to the type its handler expects; a set result
                    // for topology and an app stop result are handled like the matching reads.
                    switch (command) {
                        case DEVICE_WIFI_MAC_GET:
                            showMacAddress((String) value);
                            break;
                        case PAIRING_NEED_PIN_CODE_GET:
                            updatePinCodeState((Boolean) value);
                            break;
                        case DEVICE_WIFI_GET:
                            updateWifiConnection((WifiConnection) value);
                            break;
                        case SOC_TOPOLOGY_GET:
                        case SOC_TOPOLOGY_SET:
                            onTopologyChanged((NetworkTopology) value);
                            break;
                        case SOC_APP_STATE_GET:
                        case SOC_APP_STOP:
                            onAppStateChanged((SocAppState) value);
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (IllegalAccessException e) {
            // 無視する
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Name updates stop while paused; onResume adds the listener again.
        DeviceNameUpdater.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // デバイス名
        final BleDevice d = BleCache.getSavedAddress(getActivity());
        if (d != null) {
            deviceNameText.setText(d.getName());
        }
        if (!DeviceNameFragment.isRenaming()) {
            try {
                DeviceNameUpdater.addListener(this);
                DeviceNameUpdater.startUpdate(getContextEx());
            } catch (IllegalAccessException e) {
                // 無視する
            }
        }

        // Requests go out in this order, but results come back through onNotifyBleResult in
        // whatever order the device answers.
        bleController.requestWifiMac();

        // アクセス制限状態
        bleController.toggleNeedPinCode();

        // 関連する状態取得コマンド
        resetPairingStates();

        // ネットワーク
        bleController.requestWifi();
        // The Wi-Fi Direct text is set from local state without waiting for BLE.
        showSettingInfo();
    }

}
