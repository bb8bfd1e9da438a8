/*
 * Controls the SoC side over BLE: app mode, network topology, demo mode, WPS push-button pairing,
 * SoftAP name and password, wireless HDMI status and stopping the running app. Reads and writes
 * run under connectLock on the inherited connection. The enter and is methods go through private
 * helpers. The try helpers write a mode or topology and compare the value writeInt returns with
 * the requested one, while the has helpers read the current value and compare it. Pairing and
 * stopApp chain several steps with fixed sleeps while the lock is held.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadWiVuStatus;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.ble.model.WirelessHdmiStatus;
import lombok.SneakyThrows;

/**
 * BLE SOC 接続コマンドインターフェース
 */
public class BleSocIfs extends BleConnection {

    /**
     * クラス宣言を封じる
     */
    BleSocIfs(BleConnection connection) {
        // Reuses another connection's control and device objects, as BleProjectorIfs does;
        // package-private.
        super(connection.control, connection.device, connection);
    }

    /**
     * アプリを応答モードにする
     *
     * @return 正常時、応答モードで戻る
     */
    public boolean enterAppReady() {
        // True only when the mode returned by the write equals Ready; any other returned mode
        // gives false.
        return trySetAppMode(SocMode.Ready);
    }

    /**
     * デモモードに移行する
     */
    public void enterDemo() {
        synchronized (connectLock) {
            // Demo is switched by writing 1 here and 0 in exitDemo; the value writeInt returns is
            // discarded.
            writeInt(UUIDList.Characteristic.DemoMode, 1);
        }
    }

    /**
     * SOCゲストモードに移行する
     *
     * @return true 移行完了
     */
    public boolean enterGuestMode() throws BleError {
        return trySetNetworkTopology(NetworkTopology.GuestMode);
    }


    /**
     * SOCホームモードに移行する
     *
     * @return true 移行完了
     */
    public boolean enterHomeMode() {
        return trySetNetworkTopology(NetworkTopology.Home);
    }

    /**
     * アプリをアップデートモードにする
     *
     * @return 正常時、アップデートモードで戻る
     */
    public boolean enterUpdateMode() {
        return trySetAppMode(SocMode.SystemUpdate);
    }


    /**
     * SOCを無線HDMIトポロジにする
     *
     * @return true:変更済み
     */
    public boolean enterWirelessHdmiMode() {
        return trySetNetworkTopology(NetworkTopology.WirelessHdmi);
    }


    /**
     * 無線エリアHDMI接続を開始する
     */
    public void enterWirelessHdmiPairing() {
        synchronized (connectLock) {
            // Runs the topology change, a 234 ms pause, then the WPS push-button write, all under
            // one lock, so other callers wait through the whole sequence. The topology result is
            // not checked, so the WPS write is sent even when the change was not confirmed. An
            // interrupted sleep is printed and the sequence continues.
            enterWirelessHdmiMode();
            try {
                Thread.sleep(234);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            enterWpspbc();
        }
    }

    /**
     * WPS-PBC経由で無線接続する
     */
    public void enterWpspbc() {
        synchronized (connectLock) {
            writeInt(UUIDList.Characteristic.EnterWPSPBC, 1);
        }
    }

    /**
     * デモモードを解除する
     */
    public void exitDemo() {
        synchronized (connectLock) {
            writeInt(UUIDList.Characteristic.DemoMode, 0);
        }
    }

    /**
     * 無線HDMIトポロジを解除する
     */
    public void exitWirelessHdmiPairing() {
        synchronized (connectLock) {
            // Reverse order of pairing: the WPS cancel is written first, then the topology returns
            // to Home, with no pause between.
            exitWpspbc();
            enterHomeMode();
        }
    }


    /**
     * WPS-PBC経由で無線接続を切断する
     */
    public void exitWpspbc() {
        synchronized (connectLock) {
            writeInt(UUIDList.Characteristic.CancelWPSPBC, 1);
        }
    }


    /**
     * SOCの動作モードを取得する
     *
     * @return SOCのモードを返す
     */
    public SocMode getAppMode() {
        synchronized (connectLock) {
            return SocMode.fromValue(readInt(UUIDList.Characteristic.SocMode));
        }
    }

    /**
     * SOCのアプリ状態を得る
     *
     * @return アプリ状態
     */
    public SocAppState getAppState() {
        synchronized (connectLock) {
            return SocAppState.fromValue(readInt(UUIDList.Characteristic.SocAppState));
        }
    }


    /**
     * SOCのネットワークトポロジーを得る
     *
     * @return トポロジ
     */
    public NetworkTopology getNetworkTopology() throws BleError {
        synchronized (connectLock) {
            return NetworkTopology.fromValue(readInt(UUIDList.Characteristic.SocNetTopology));
        }
    }

    /**
     * SoftAP名を文字列で返す
     *
     * @return SoftAP名
     * @throws BleError 読み取り失敗
     */
    public String getSoftApName() throws BleError {
        synchronized (connectLock) {
            return readString(UUIDList.Characteristic.SoftAPName);
        }
    }

    /**
     * SoftAPのパスワードを文字列で返す
     *
     * @return パスワード
     * @throws BleError 読み取り失敗
     */
    public String getSoftApPassword() throws BleError {
        synchronized (connectLock) {
            return readString(UUIDList.Characteristic.SoftAPPassword);
        }
    }

    /**
     * 無線エリアHDMIのステータスを得る
     *
     * @return ステータス
     * @throws BleError BLE読取エラー
     */
    public WirelessHdmiStatus getWirelessHdmiStatus() throws BleError {
        // Only the read is locked; the WirelessHdmiStatus is built from the two reply fields after
        // the lock is released.
        ReadWiVuStatus.WiVuStatus status = null;
        synchronized (connectLock) {
            status = (ReadWiVuStatus.WiVuStatus) readValue(UUIDList.Characteristic.WiVuStatus);
        }
        return new WirelessHdmiStatus(status.WiVuEnabled, status.WiVuStatus);
    }


    /**
     * アプリ起動が応答モードか？を返す
     *
     * @return true:応答モード
     */
    public boolean isAppReady() {
        return hasAppMode(SocMode.Ready);
    }

    /**
     * デモモードか？を返す
     *
     * @return デモモード状態
     */
    public boolean isDemo() {
        synchronized (connectLock) {
            // Any positive demo value counts as on.
            return 0 < readInt(UUIDList.Characteristic.DemoMode);
        }
    }

    /**
     * SOCトポロジーがゲストモードか？を得る
     *
     * @return true:ゲストモード
     */
    public boolean isGuestMode() {
        return hasNetworkTopology(NetworkTopology.GuestMode);
    }

    /**
     * SOCトポロジーがホームモードか？を得る
     *
     * @return true:ホームモード
     */
    public boolean isHomeMode() {
        return hasNetworkTopology(NetworkTopology.Home);
    }


    /**
     * 初期設定モードか？を返す
     *
     * @return true:初期設定中
     */
    public boolean isInitialSettingsMode() {
        return hasAppMode(SocMode.InitialSettings);
    }

    /**
     * アプリ起動がアップデートモードか？を返す
     *
     * @return true:アップデートモード
     */
    public boolean isUpdateMode() {
        return hasAppMode(SocMode.SystemUpdate);
    }

    /**
     * 無線HDMIが有効か？を得る
     *
     * @return 有効？
     * @throws BleError BLE読取エラー
     */
    public boolean isWirelessHdmiEnable() throws BleError {
        // Each call reads the status afresh; only the enabled field is compared.
        return getWirelessHdmiStatus().mEnable == WirelessHdmiStatus.HdmiEnable.Enable;
    }

    /**
     * SOCが無線HDMIトポロジか？を得る
     *
     * @return 無線HDMI？
     */
    public boolean isWirelessHdmiMode() {
        return hasNetworkTopology(NetworkTopology.WirelessHdmi);
    }


    /**
     * SOCの動作モードを設定する
     *
     * @param mode 動作モード
     */
    public SocMode setAppMode(SocMode mode) {
        synchronized (connectLock) {
            // The returned mode is whatever writeInt's value maps to, which trySetAppMode compares
            // with the request.
            return SocMode.fromValue(writeInt(UUIDList.Characteristic.SocMode, mode.value()));
        }
    }

    /**
     * SOC接続トポロジを設定する
     *
     * @param topology トポロジ
     * @return 変更後のトポロジを返す
     */
    public NetworkTopology setNetworkTopology(NetworkTopology topology) {
        synchronized (connectLock) {
            return NetworkTopology.fromValue(writeInt(UUIDList.Characteristic.SocNetTopology, topology.value()));
        }
    }


    /**
     * 実行中のアプリを停止させる
     *
     * @return 停止後の実行状態
     */
    public SocAppState stopApp() {
        synchronized (connectLock) {
            // Sends the stop request, waits 3333 ms while holding connectLock, then reads the app
            // state; getAppState takes the same monitor again, which is reentrant. An interrupt
            // ends the wait early and the state is still read.
            writeInt(UUIDList.Characteristic.StopRunningApplication, 1);
            try {
                Thread.sleep(3333);
            } catch (InterruptedException ignored) {
            }
            return getAppState();
        }
    }


    /**
     * 見かけのSOCアプリのモードをチェックし、特定のモードあればtrueを返す
     */
    private boolean hasAppMode(SocMode checkMode) {
        // No caching: every check is a fresh read of the SoC mode.
        return getAppMode() == checkMode;
    }

    /**
     * ワーカーメソッド
     * 見かけのSOCのトポロジーチェックを行う
     */
    @SneakyThrows
    private boolean hasNetworkTopology(NetworkTopology checkTopology) {
        // Lombok's @SneakyThrows lets a BleError from getNetworkTopology escape undeclared, so
        // isGuestMode, isHomeMode and isWirelessHdmiMode can throw it although their signatures do
        // not say so.
        return getNetworkTopology() == checkTopology;
    }

    /**
     * SOCのモードを変更し、変更後のモードが指定値と一致するか返す
     *
     * @param checkMode 変更後の値を調べるテスト値
     * @return true:設定モードになっている
     */
    private boolean trySetAppMode(SocMode checkMode) {
        // A single write with no retry; the result is false whenever the mode returned by the
        // write differs from checkMode.
        return setAppMode(checkMode) == checkMode;
    }

    /**
     * SOCのトポロジーを変更し結果を返す
     *
     * @param checkValue 変更チェック値
     * @return 変更できたか？
     */
    private boolean trySetNetworkTopology(NetworkTopology checkValue) {
        // Same single-write check for topology, used by enterHomeMode, enterGuestMode and
        // enterWirelessHdmiMode.
        return setNetworkTopology(checkValue) == checkValue;
    }


}
