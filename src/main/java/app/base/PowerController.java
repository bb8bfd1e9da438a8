/*
 * Tries to bring the device's SOC to a powered-on state and reports each outcome through one
 * PowerResultListener call, with flags (connectable, power). powerOn first uses the Wi-Fi settings
 * API at the stored device address: a screen that is already on gives (true,false); otherwise,
 * unless the cached topology is WirelessHdmi, a successful power request gives (true,true). In all
 * other cases it falls back to Bluetooth through BleCommandHandler, whose answers arrive in
 * onNotifyBleResult and onNotifyBleError. Each report is dropped while no listener is set, so
 * setResultListener should come before powerOn.
 */
package app.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import app.ble.BleCache;
import app.ble.BleCommandHandler;
import app.ble.BleCommandDefs.BleCommandType;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;

import java.io.IOException;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

/**
 * SOCの電源をONにし、結果をPowerResultListenerで通知する
 */
public class PowerController implements BleCommandHandler.BleCallback {

    private final Activity activity;

    private final BleCommandHandler bleController;

    /**
     * Rebuilt only when the stored address changes; hostIp records the address the current
     * instance was built for.
     */
    private RowSettingsAPI api;

    private String hostIp;

    private PowerResultListener listener;

    /**
     *このモジュールの状態遷移の通知受け取る
     */
    public interface PowerResultListener {

        /**
         * 状態が変化したら通知される
         * @param connectable 実行結果
         * @param power 電源ONの要求を行った結果であればtrue
         */
        void onNotifyResult(boolean connectable, boolean power);
    }

    /**
     * コンストラクタ
     *
     * @param activity このモジュールを駆動するActivity
     */
    public PowerController(Activity activity) {
        this.activity = activity;
        this.bleController = new BleCommandHandler(activity);
        // Registers this object as the handler's callback, so BLE results and errors reach
        // onNotifyBleResult and onNotifyBleError.
        bleController.setCallback(this);
    }

    /**
     * リソースを初期化するメソッド
     * <p>Wi-Fiが接続済みでRowSettingsAPIが使える場合はtrueを返す
     * <p>使えない場合はfalseを返す
     *
     */
    private boolean canUseSettingsApi() {
        // Wi-Fi接続ができているか
        if (!WifiMonitor.isWifiConnected(activity)) {
            return false;
        }
        // DefaultIPを持っているか
        if (DeviceAddressStore.hasDeviceAddress(activity)) {
            // IPを取得する
            String ip = DeviceAddressStore.getDeviceAddress(activity);
            if (!TextUtils.isEmpty(ip)) {
                // 以前と違うIPでRowSettingsAPIのインスタンスを生成する
                if (api == null || !ip.equals(hostIp)) {
                    // A second powerOn with the same IP reuses the existing instance, while a
                    // changed IP creates a new one.
                    api = new RowSettingsAPI(ip);
                    hostIp = ip;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        // 使えるインスタンスができたかチェックする
        if (api != null) {
            return true;
        }
        return false;
    }

    /**
     * チェック結果を通知する
     */
    private void onPowerGetResult(boolean connectable) {
        // Handles the BLE power query result: powered reports (true,false) with no set request;
        // not powered asks the handler to switch power on over BLE.
        if (connectable) {
            // 接続できる
            if (listener != null) {
                listener.onNotifyResult(true, false);
            }
        } else {
            // 接続できない
            // SOCの電源をONにするための準備に移る
            bleController.setPower2(true);
        }
    }

    /**
     * ON状態への移行を通知する
     */
    private void onPowerSetResult(boolean actual) {
        if (listener != null) {
            listener.onNotifyResult(actual, true);
        }
    }

    /**
     * 電源の設定を状況に応じて行う
     */
    private void onBluetoothUnavailable() {
        // Reports (false,false) only when an adapter exists and is switched off. With the adapter
        // on, or with no adapter at all, it calls togglePower instead.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((adapter != null && !adapter.isEnabled())) {
            if (listener != null) {
                // BluetoothがOFF状態だとSOCの電源ON/OFFもできない
                listener.onNotifyResult(false, false);
            }
        } else {
            bleController.togglePower();
        }
    }

    /**
     * <p>Wi-Fi接続を経由したSOCの起動ができる場合のつなぎこみを担当する
     * <p>Wi-Fi接続ができない場合はBluetoothを使うアクセスに切り替える
     */
    public void powerOn() {
        if(canUseSettingsApi()) {
            // Wi-Fi接続ができる場合
            SettingsBasicState state = null;
            try {
                // A throwing or failed read leaves state null, and the code falls through to the
                // power-set attempt.
                state = api.getBasicState();
            } catch (Exception e) {
                // 取得できない場合は電源ONを試みる
            }
            if (state != null) {
                // 画面がONで接続可能
                if (state.screen) {
                    if (listener != null) {
                        listener.onNotifyResult(true, false);
                    }
                    return;
                }
            }
            // Bluetoothモードで使いたい場合の条件の分岐
            if (BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET) != NetworkTopology.WirelessHdmi) {
                // Builds the request with power true; a false return from setPower falls through
                // to the Bluetooth path.
                SettingsBasicState settingsBasicState = new SettingsBasicState(true, -1);
                if (api.setPower(settingsBasicState)) {
                    // 電源がONになったことをキャッシュする
                    BleCache.putValue(BleCommandType.DEVICE_POWER_GET, true);
                    if (listener != null) {
                        listener.onNotifyResult(true, true);
                    }
                    return;
                }
            }
        }
        // Wi-Fi接続できない場合、またはWi-Fiでの電源ONに失敗した場合
        onBluetoothUnavailable();
   }

    /**
     * 結果通知先のリスナーを設定する
     */
    public void setResultListener(PowerResultListener resultListener) {
        this.listener = resultListener;
    }

    /**
     * Bluetoothのエラーを通知する
     */
    @Override
    public void onNotifyBleError(BleCommandType command, BleError error) {
        // An error from any BLE command reports (false,false).
        if (listener != null) {
            listener.onNotifyResult(false, false);
        }
    }

    /**
     * Bluetoothの処理結果を通知する
     */
    @Override
    public void onNotifyBleResult(BleCommandType command, Object result, boolean isFromCache) {
        // Cached answers are ignored, so only fresh replies from the device drive reports.
        // DEVICE_POWER_GET and DEVICE_POWER_SET results are cast to boolean; any other command is
        // ignored.
        if (isFromCache) {
            return;
        } else {
            switch (command) {
                case DEVICE_POWER_GET:
                    onPowerGetResult((boolean)result);
                    break;
                case DEVICE_POWER_SET:
                    onPowerSetResult((boolean)result);
                    break;
                default:
                    break;
            }
        }
    }

}
