/*
 * Measures signal strengths for the signal-strength screen. doInBackground polls a BLE connection
 * for the phone-side RSSI, the network topology and the app state. It then reads the Wi-Fi or
 * wireless-HDMI RSSI over the network when the device is reachable, or else through the web API
 * passthrough on the same BLE connection. onPostExecute hands off to updateViews, which turns each
 * RSSI into a level from 0 to 3, or -1, with levelFor, then sets the labels and the
 * WaveStatusView. The results pass between threads only through fields written in the background
 * and read on the UI thread afterwards. The progress overlay, both labels and the view must be
 * given through the setters before execute.
 */
package app.ble.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import app.ble.BleAccess;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.TimeUtils.PollTimer;
import app.util.ToastHelper;
import app.util.WifiMonitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.settings.network.WaveStatusView;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsConnection;

/**
 * 電波強度を更新するタスククラス。
 */
public class SignalStrengthTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Selects which RSSI field levelFor reads and which table it uses. Wivu shares the Wi-Fi
     * table.
     */
    enum RssiSource {Ble, Wifi, Wivu}

    /**
     * The TreeMap iterates keys in ascending order, and levelFor relies on that. Each key is the
     * exclusive upper bound of a level's band: -100 to -89 gives 0, -88 to -78 gives 1, -77 to -56
     * gives 2, -55 to -2 gives 3, and anything below -100 gives -1.
     */
    private static final Map<Integer, Integer> btLevelMap;

    static {
        Map<Integer, Integer> lMap = new TreeMap<Integer, Integer>();
        lMap.put(-100, -1);
        lMap.put(-88, 0);
        lMap.put(-77, 1);
        lMap.put(-55, 2);
        lMap.put(-1, 3);
        btLevelMap = Collections.unmodifiableMap(lMap);
    }

    /**
     * Holds the same bounds and levels as btLevelMap. It is used for both the Wi-Fi and the
     * wireless-HDMI readings.
     */
    private static final Map<Integer, Integer> wifiLevelMap;

    static {
        Map<Integer, Integer> lMap = new TreeMap<Integer, Integer>();
        lMap.put(-100, -1);
        lMap.put(-88, 0);
        lMap.put(-77, 1);
        lMap.put(-55, 2);
        lMap.put(-1, 3);
        wifiLevelMap = Collections.unmodifiableMap(lMap);
    }

    private Activity activity;
    private TextView apLabel;
    private TextView phoneLabel;
    private TextView wirelessHdmiLabel;
    private WaveStatusView waveStatusView;
    /**
     * A value of 0 means no reading. doInBackground resets all three to 0 and fills them, and
     * updateViews reads them.
     */
    private int btRssi;
    private int wifiRssi;
    private int wivuRssi;
    /**
     * Stay null until a BLE read succeeds. updateViews chooses its mode text only when both are
     * known.
     */
    private NetworkTopology topology;
    private SocAppState appState;
    private ProgressOverlay progressDialog;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    SignalStrengthTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the first level whose bound is above the RSSI. For example, -80 is not below -100 or
     * -88 but is below -77, giving 1. A reading of -105 matches no bound, and -1 is not below -1,
     * so both give -1.
     */
    private int levelFor(RssiSource rssiSource) {

        int rssi;
        switch (rssiSource) {
            case Ble:
                rssi = btRssi;
                break;
            case Wifi:
                rssi = wifiRssi;
                break;
            case Wivu:
                rssi = wivuRssi;
                break;
            default:
                rssi = Integer.MIN_VALUE;
                break;
        }
        // Integer.MIN_VALUE comes only from the default branch.
        if (rssi == Integer.MIN_VALUE) {
            return -1;
        }
        // 0, which is the initial value, any positive value and -1000 are all treated as no
        // reading.
        if ((rssi == -1000) || (0 <= rssi)) {
            return -1;
        }

        Map<Integer, Integer> levelMap;
        switch (rssiSource) {
            case Ble:
                levelMap = btLevelMap;
                break;
            case Wifi:
                levelMap = wifiLevelMap;
                break;
            case Wivu:
                levelMap = wifiLevelMap;
                break;
            default:
                levelMap = null;
                break;
        }

        if (levelMap == null) {
            return -1;
        }

        for (Map.Entry<Integer, Integer> e : levelMap.entrySet()) {
            Integer key = e.getKey();    // ランク境界のRSSI値
            Integer value = e.getValue(); // 表示強度

            // The entries are fixed and none has a null value, so this test never skips one.
            if (null != value) {
                if (rssi < key) {
                    return value;
                }
            }
        }

        // どの境界にも該当しない場合
        return -1;
    }

    /**
     * Bluetooth通信のコネクションを生成する。
     * 先に現在の接続を破棄する
     * @return Bluetooth通信のコネクション
     */
    private BleConnection connectBle() throws BleError {
        // Always drops the existing connection first, so each call yields a fresh connection.
        BleConnector.breakCurrentConnection();
        return BleAccess.getConnection(activity);
    }

    /**
     * A device without a Bluetooth adapter counts as Bluetooth being off.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Wi-Fiに接続中か否か
     * @param topo トポロジー
     * @return 真偽値
     */
    private boolean isWifiReachable(NetworkTopology topo) {
        // With no activity, neither the system services nor the saved address can be reached.
        if (activity == null) {
            return false;
        }

        // ワイヤレスHDMIまたはゲストモードでは確認しない
        if (topo == NetworkTopology.WirelessHdmi || topo == NetworkTopology.GuestMode) {
            return false;
        }

        // Because the conditions short-circuit, startScan runs only when Wi-Fi is on and the
        // supplicant is active. Its failure also counts as not connected.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SupplicantState supplicantState = wifiInfo.getSupplicantState();
        if (!wifiManager.isWifiEnabled()
                || supplicantState == SupplicantState.INACTIVE
                || supplicantState == SupplicantState.INTERFACE_DISABLED
                || !wifiManager.startScan()) {
            // 以下の場合は 接続していないものとみなす
            // 1. Wi-Fi off の場合
            // 2. 通信停止中の場合
            // 3. ドライバが無効になっている場合
            // 4. scan を呼び出してエラーの場合
            return false;
        }

        // An empty list skips the slower reachability check to the saved device address.
        List<ScanResult> wifiList = WifiMonitor.getScanResults(activity, wifiManager);

        if (wifiList.isEmpty()) {
            // スキャン結果が空の場合は接続していないものとみなす
            return false;
        }

        // 保存済みの接続先に到達できるか確認
        return DeviceAddressStore.isReachable(activity, 4000);
    }

    /**
     * AP側の電波強度表示を更新する。
     */
    private void updateApLevel(int wifiLevel) {
        // A level from 0 to 3 hides the explanatory label and shows bars. Anything else shows the
        // label and clears the bars with -1.
        if ((0 <= wifiLevel) && (wifiLevel <= 3)) {
            apLabel.setVisibility(View.GONE);
            waveStatusView.setApWaveStrength(wifiLevel);
        } else {
            apLabel.setVisibility(View.VISIBLE);
            waveStatusView.setApWaveStrength(-1);
        }
    }

    /**
     * ワイヤレスHDMI以外の場合のHDMI側表示を更新する。
     */
    private void updateHdmiStatus(boolean anyWifiOrWirelessHdmiConnected) {
        if (anyWifiOrWirelessHdmiConnected) {
            wirelessHdmiLabel.setVisibility(View.VISIBLE);
            // The content description is the formatted question prompt with the purple marker,
            // followed by the same message, so screen readers hear both.
            wirelessHdmiLabel.setText(activity.getString(R.string.info_not_wirelesshdmi_mode, activity.getString(R.string.name_hdmi)));
            wirelessHdmiLabel.setContentDescription(
                    String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                            activity.getString(R.string.accessibility_setting_item_signal_strength_purple))
                            + activity.getString(R.string.info_not_wirelesshdmi_mode, activity.getString(R.string.name_hdmi)));
        } else {
            wirelessHdmiLabel.setVisibility(View.GONE);
        }
        // Outside wireless-HDMI mode the module side never shows a strength, only whether anything
        // is connected.
        waveStatusView.setMouleWaveStrength(-1, anyWifiOrWirelessHdmiConnected);
    }

    /**
     * スマホ側の電波強度表示を更新する。
     */
    private void updatePhoneLevel(int btLevel) {
        // Uses the same 0 to 3 rule as updateApLevel, applied to the phone-side label and bars.
        if ((0 <= btLevel) && (btLevel <= 3)) {
            phoneLabel.setVisibility(View.GONE);
            waveStatusView.setPhoneWaveStrength(btLevel);
        } else {
            phoneLabel.setVisibility(View.VISIBLE);
            waveStatusView.setPhoneWaveStrength(-1);
        }
    }

    /**
     * ワイヤレスHDMI側の電波強度表示を更新する。
     */
    private void updateWirelessHdmiStatus(int wivuLevel, boolean anyWifiOrWirelessHdmiConnected) {
        // A valid wireless-HDMI level hides the label. Otherwise the label explains the
        // disconnection only when BLE or Wi-Fi is up, and is hidden when both are down.
        if ((0 <= wivuLevel) && (wivuLevel <= 3)) {
            wirelessHdmiLabel.setVisibility(View.GONE);
            waveStatusView.setMouleWaveStrength(wivuLevel, anyWifiOrWirelessHdmiConnected);
        } else {
            if (anyWifiOrWirelessHdmiConnected) {
                wirelessHdmiLabel.setVisibility(View.VISIBLE);
                wirelessHdmiLabel.setText(activity.getString(R.string.info_disconnect_wirelesshdmi, activity.getString(R.string.name_wireless_hdmi)));
                wirelessHdmiLabel.setContentDescription(
                        String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                                activity.getString(R.string.accessibility_setting_item_signal_strength_purple))
                                + activity.getString(R.string.info_disconnect_wirelesshdmi, activity.getString(R.string.name_wireless_hdmi)));
            } else {
                wirelessHdmiLabel.setVisibility(View.GONE);
            }
            waveStatusView.setMouleWaveStrength(-1, anyWifiOrWirelessHdmiConnected);
        }
    }

    /**
     * 各RSSIを取得する。
     */
    @Override
    protected Void doInBackground(Void... params) {
        // 値を初期化
        btRssi = 0;
        // Clearing everything makes values from an earlier run unable to leak into this run's
        // result.
        wifiRssi = 0;
        wivuRssi = 0;
        topology = null;
        appState = null;

        // 最大10秒間、 0.5 秒毎にRSSIを取得し続ける
        int bluetoothWatch = 0;
        // One timer serves both polling loops. Each loop adds t.lapMillis() to its own 10000 ms
        // budget.
        PollTimer t = new PollTimer();
        BleConnection ble = null;

        // Polling ends when Bluetooth is turned off, the budget is spent, both values are read,
        // the task is cancelled or the thread is interrupted.
        for(; bluetoothWatch < 10000 && isBluetoothEnabled(); bluetoothWatch += t.lapMillis()) {
            // BLE通信が途中で切れていたら再度接続しなおす
            try {
                // A failed connect leaves ble null, so the next pass tries to connect again.
                if (ble == null) {
                    try {
                        ble = connectBle();
                    } catch (BleError connectError) {
                        if (connectError.isError()) {
                            ble = null;
                        }
                    }
                }
                if (ble != null) {
                    // The three reads run in order. A BleError part-way through drops the
                    // connection, but values read before the error are kept.
                    btRssi = ble.getDeviceIfs().getRssi();
                    topology = ble.getSocIfs().getNetworkTopology();
                    appState = ble.getSocIfs().getAppState();
                }
            } catch (BleError bleError) {
                // エラーが発生してもスルー
                bleError.printStackTrace();
                ble = null;
            }

            // RSSIが取得でき、ネットワークトポロジが判明したらループを抜ける
            if (!(btRssi == 0 || topology == null))
                break;

            // インターバル処理
            if (this.isCancelled()) {
                return null;
            }

            // Reached only while btRssi is still 0 or topology is unknown. appState is not part of
            // the exit test and can remain null.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends only this loop, and the Wi-Fi steps below still run.
                break;
            }
        }

        if (this.isCancelled()) {
            return null;
        }

        // Wi-Fiに接続済みの場合はSettingsConnectionから情報を取得
        boolean getSettingsConnection = false;
        // topology may still be null here. isWifiReachable rejects only the WirelessHdmi and
        // GuestMode topologies.
        if (isWifiReachable(topology)) {
            try {
                DeviceController con = DeviceController.connect(DeviceAddressStore.getDeviceAddress(activity));
                if (con != null) {
                    SettingsConnection sc = con.getConnectionInformation();
                    if (sc != null) {
                        // When Wi-Fi is disabled on the device, or the topology is WirelessHdmi,
                        // the wireless-HDMI RSSI is taken. Otherwise the Wi-Fi RSSI is taken.
                        if (!sc.wifi_enable || topology == NetworkTopology.WirelessHdmi)
                            wivuRssi = sc.wivu_rssi;
                        else
                            wifiRssi = sc.wifi_rssi;

                        getSettingsConnection = true;
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a null-free but failed connect, leaves
                // getSettingsConnection false, so the BLE fallback below runs.
                e.printStackTrace();
            }
        }

        if (this.isCancelled()) {
            return null;
        }

        // SettingsConnectionから情報が取得できなかった場合
        // 以下AP/WiVuモードでWebAPIを試行
        if (!getSettingsConnection && isBluetoothEnabled()) {

            // 最大10秒間、 0.5 秒毎にRSSIを取得し続ける
            int wifiWatch = 0;
            // Requires the connection kept from the first loop. If that loop never connected, this
            // body does not run and both values stay 0.
            for(; wifiWatch < 10000 && ble != null; wifiWatch += t.lapMillis()) {
                // RSSIを取得してみる
                try {
                    WifiConnection wifi = ble.getWebApiPassThroghtIfs().getWifiConnection();
                    // A null topology counts as Wi-Fi, so only a known WirelessHdmi topology
                    // routes the reading to wivuRssi.
                    if (topology != null && topology == NetworkTopology.WirelessHdmi)
                        wivuRssi = wifi.rssi;
                    else
                        wifiRssi = wifi.rssi;
                } catch (BleError bleError) {
                    // エラーが発生してもスルー
                    bleError.printStackTrace();
                }

                // どれかが取得できたらループを抜ける
                if (!(wifiRssi == 0 && wivuRssi == 0))
                    break;

                // インターバル処理
                if (this.isCancelled()) {
                    return null;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        // Logged after both phases, including when they ended early without readings.
        Logger.debug("bt_rssi = " + btRssi);
        Logger.debug("wifi_rssi = " + wifiRssi);
        Logger.debug("wivu_rssi = " + wivuRssi);
        return null;
    }

    /**
     * ビュー群を更新する。
     * @param params doInBackground()からの戻り値。
     */
    protected void updateViews(Void params) {

        // Leaves the views untouched when the task was cancelled.
        if (this.isCancelled()) {
            return;
        }

        int btLevel = levelFor(RssiSource.Ble);
        int wifiLevel = levelFor(RssiSource.Wifi);
        int wivuLevel = levelFor(RssiSource.Wivu);

        // 取得したトポロジーからどのモードかを判定
        if ((null != topology) && (null != appState)) {
            // With both topology and app state known, the AP label explains guest mode, wireless
            // HDMI or Miracast. In any other mode its text is left unchanged. The else-if branch
            // runs only when either value is unknown and there is no Wi-Fi level.
            if (topology == NetworkTopology.GuestMode) {
                apLabel.setText(activity.getString(R.string.info_wifidirect_mode, activity.getString(R.string.setting_item_wifi_direct)));
                apLabel.setContentDescription(
                        String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                                activity.getString(R.string.accessibility_setting_item_signal_strength_red))
                                + activity.getString(R.string.info_wifidirect_mode, activity.getString(R.string.setting_item_wifi_direct)));
            } else if (topology == NetworkTopology.WirelessHdmi) {
                apLabel.setText(activity.getString(R.string.info_hdmi_mode, activity.getString(R.string.name_hdmi)));
                apLabel.setContentDescription(
                        String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                                activity.getString(R.string.accessibility_setting_item_signal_strength_red))
                                + activity.getString(R.string.info_hdmi_mode, activity.getString(R.string.name_hdmi)));
            } else if (appState == SocAppState.Miracast) {
                apLabel.setText(activity.getString(R.string.info_miracast_mode));
                apLabel.setContentDescription(
                        String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                                activity.getString(R.string.accessibility_setting_item_signal_strength_red))
                                + activity.getString(R.string.info_miracast_mode));
            }
        } else if (wifiLevel == -1) {
            // 電波強度が取れなかった -> 接続されていない or AccessPoint未設定
            apLabel.setText(activity.getString(R.string.info_disconnect_bt_and_ap, activity.getString(R.string.name_product)));
            apLabel.setContentDescription(
                    String.format(activity.getString(R.string.accessibility_setting_item_signal_strength_list_question),
                            activity.getString(R.string.accessibility_setting_item_signal_strength_red))
                            + activity.getString(R.string.info_disconnect_bt_and_ap, activity.getString(R.string.name_product)));
        }

        updatePhoneLevel(btLevel);
        // True when either the BLE or the Wi-Fi level is from 0 to 3. The wireless-HDMI level is
        // not included.
        boolean anyWifiOrWirelessHdmiConnected = (0 <= btLevel) || (0 <= wifiLevel);
        updateApLevel(wifiLevel);

        // In wireless-HDMI mode the module shows its own strength. Otherwise it shows the
        // not-in-HDMI-mode notice.
        if (topology == NetworkTopology.WirelessHdmi) {
            updateWirelessHdmiStatus(wivuLevel, anyWifiOrWirelessHdmiConnected);
        } else {
            updateHdmiStatus(anyWifiOrWirelessHdmiConnected);
        }

        // プログレスを解除
        progressDialog.fadeOut();
    }

    /**
     * プログレスダイアログを設定する。
     * @param dialog 設定するダイアログのオブジェクト。
     */
    public void setProgressDialog(ProgressOverlay dialog) {
        // Needed before execute, since onPreExecute and updateViews both use it.
        progressDialog = dialog;
    }

    /**
     * AP接続状態を伝えるテキストラベルを設定する。
     * @param view 設定するテキストラベルのオブジェクト。
     */
    public void setApLabel(TextView view) {
        // updateApLevel and updateViews both write to this label, so it must be set before the
        // task runs.
        apLabel = view;
    }

    /**
     * スマホ接続状態を伝えるテキストラベルを設定する。
     * @param view 設定するテキストラベルのオブジェクト。
     */
    public void setPhoneLabel(TextView view) {
        phoneLabel = view;
    }

    /**
     * ワイヤレスHDMI接続状態を伝えるテキストラベルを設定する。
     * @param view 設定するテキストラベルのオブジェクト。
     */
    public void setWirelessHdmiLabel(TextView view) {
        wirelessHdmiLabel = view;
    }

    /**
     * 電波強度を伝えるWaveStatusViewを設定する。
     * @param view 設定するWaveStatusViewのオブジェクト。
     */
    public void setWaveStatusView(WaveStatusView view) {
        waveStatusView = view;
    }

    ///////////////////////////////////////////////////////////////////////////
    // イベントハンドラ群
    ///////////////////////////////////////////////////////////////////////////

    /**
     * タスク事前実行のイベントハンドラ。
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, showing the overlay that updateViews later
        // hides.
        progressDialog.fadeIn();
        ToastHelper.announce(activity, activity.getString(R.string.accessibility_common_processing));
    }

    /**
     * タスク事後実行のイベントハンドラ。
     * @param params doInBackground()からの戻り値。
     */
    @Override
    protected void onPostExecute(Void params) {
        // Runs on the UI thread, so updateViews can touch the views directly.
        updateViews(params);
    }

    /**
     * タスクキャンセル時のイベントハンドラ。
     */
    @Override
    protected void onCancelled() {
    }
}
