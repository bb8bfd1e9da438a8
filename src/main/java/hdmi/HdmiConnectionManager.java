/*
 * Tracks whether a wireless HDMI link is working by listening to BLE command results and, while
 * monitoring, polling the wireless unit status on a timer. Almost all state is static and shared
 * with the single instance made by init, which owns the BLE command handler and the timer entry.
 * App-state and topology results, or setHdmiActive, drive applyState, which starts or stops
 * monitoring. Each wireless-status result goes through handleWivuStatus, which acts only once the
 * same status repeats, then records success or failure, asks for a dialog type and tells the
 * listener. Until init runs, the instance-based steps in applyState are skipped.
 */
package hdmi;

import android.app.Activity;

import app.ble.AutoDisconnectTimer;
import app.ble.BleCache;
import app.ble.BleCommandDefs;
import app.ble.BleCommandHandler;

import hdmi.HdmiErrorDialog.DialogType;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WirelessHdmiStatus;

/**
 * HDMI の接続を監視する
 */
public class HdmiConnectionManager implements BleCommandHandler.BleCallback {

    /**
     * onConnectionChanged fires after each accepted connected status or wireless-unit timeout;
     * onDialogTypeChanged fires only while the cached app state is Wivu.
     */
    public interface ConnectionListener {

        public void onConnectionChanged(boolean isConnected);

        public void onDialogTypeChanged(DialogType type);
    }

    /** 観察するBLE接続 */
    private final BleCommandHandler controller;
    /** 接続変化通知用リスナー */
    private static ConnectionListener listener;
    /** HDMI出力中か? */
    private static boolean hdmiActive;
    /** 強制的にHDMI出力中か．*/
    private static boolean forcedActive;
    /** 最後に行った接続結果 */
    private static boolean connectionSuccess;
    /** 前回更新時から同じ値が返ってきた回数 */
    private static int sameStatusCount;
    /** 最後に取得した接続状態 */
    private static WirelessHdmiStatus lastStatus;
    /** 最終更新時刻 */
    private static long lastUpdateTime;
    /** 監視中であることを判断するフラグ */
    private static boolean monitoring;
    /** HDMI 接続待ち中か．接続エラーと判定するまでの時間を延長する */
    private static boolean waitingForCable;
    /** 最後に表示したダイアログ */
    private static DialogType dialogType = DialogType.DIALOG_TYPE_CONNECTION_SUCCESS;
    /** 唯一のインスタンス */
    private static HdmiConnectionManager instance;

    /** 定期的にワイヤレスユニットステータスを要求する */
    private final AutoDisconnectTimer.AutoDisconnectEntry timeoutThrottle = new AutoDisconnectTimer.AutoDisconnectEntry(
            1000,
            new AutoDisconnectTimer.TimeoutListener() {

        // Runs each time the timer entry fires, once startMonitoring has registered it; the status
        // reply comes back through the callback set in the constructor.
        @Override
        public void onTimeout() {
            if (canRetryConnection()) {
                controller.requestWivuStatus();
            }
        }
    }).setEnabled(false);

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     */
    private HdmiConnectionManager(Activity activity) {
        // Built once, so the handler keeps the Activity from the first init call.
        controller = new BleCommandHandler(activity);
        // Routes BLE results and errors for this handler into onNotifyBleResult and
        // onNotifyBleError.
        controller.setCallback(this);
    }

    private static SocAppState getSocAppState() {
        // Reads the cached app-state value instead of asking the device; callers treat null as not
        // Wivu.
        return (SocAppState) BleCache.getValue(BleCommandDefs.BleCommandType.SOC_APP_STATE_GET);
    }

    static void setDialogType(DialogType newType) {
        // Called by HdmiErrorDialog.showWithType; showDialogType compares against this value and
        // refreshDialogType resends it.
        dialogType = newType;
    }

    /**
     * @return 最後に取得した接続状態
     */
    public static boolean isConnectionSuccess() {
        return connectionSuccess;
    }

    /**
     * @return HDMI出力中か
     */
    public static boolean isHdmiActive() {
        return hdmiActive;
    }


    /**
     * @return タイマでの確認が必要か？を返す
     */
    private static boolean canRetryConnection() {
        final long now = System.currentTimeMillis();
        // Example: success recorded at time t means a tick at t+5,000 ms skips the request and one
        // at t+11,000 ms sends it; after a failure or a fresh startMonitoring, every tick polls.
        return !connectionSuccess || now - lastUpdateTime > 10000;
    }

    private static void notifyListener(boolean isConnectionSuccess) {
        if (listener != null) {
            listener.onConnectionChanged(isConnectionSuccess);
        }
    }

    /**
     * Connected reports count only after isRepeatedStatus confirms them, and a connected status
     * matching none of the three checks records nothing. A disconnected report is ignored until
     * isTimedOut, then reported as a wireless-unit error.
     */
    private void handleWivuStatus(WirelessHdmiStatus newStatus) {
        if (newStatus.isConnected()) {
            // 接続状態を取得したので接続待ちを解除する
            waitingForCable = false;

            if (isRepeatedStatus(newStatus)) {
                if (newStatus.isConnectionSuccess()) {
                    showDialogType(DialogType.DIALOG_TYPE_CONNECTION_SUCCESS);
                    markUpdated(true);
                    notifyListener(true);

                } else if (newStatus.isConnectedWithDeviceError()) {
                    showDialogType(DialogType.DIALOG_TYPE_DEVICE_ERROR);
                    markUpdated(false);
                    notifyListener(false);

                } else if (newStatus.isConnectedWithInputError()) {
                    showDialogType(DialogType.DIALOG_TYPE_INPUT_ERROR);
                    markUpdated(false);
                    notifyListener(false);
                }
            }

        } else {
            // The deadline runs from lastUpdateTime, which startMonitoring and every accepted
            // status reset, so steady connected reports keep a later disconnect from failing at
            // once.
            if (isTimedOut()) {
                waitingForCable = false;
                showDialogType(DialogType.DIALOG_TYPE_WIRELESS_UNIT_ERROR);
                markUpdated(false);
                notifyListener(false);
            }
        }
    }

    private boolean isTimedOut() {
        final long now = System.currentTimeMillis();
        final long timeoutMs;

        // Example: with lastUpdateTime at t, a disconnected report at t+6,000 ms is an error
        // normally, but while waitingForCable nothing fails until after t+60,000 ms.
        if (waitingForCable) {
            timeoutMs = 60 * 1000;
        } else {
            timeoutMs = 5 * 1000;
        }
        return now - lastUpdateTime > timeoutMs;
    }

    private boolean isRepeatedStatus(WirelessHdmiStatus newStatus) {
        // Uses the status object's equals. Example: reports A, A, A, A return false (count 1),
        // false (2), false (3), then true, and every further A stays true; a B in between stores B
        // and restarts the count at 1.
        if (lastStatus != null && lastStatus.equals(newStatus)) {
            if (sameStatusCount >= 3) {
                return true;

            } else {
                // 同じ値が一定回数続いた場合に、ステータスの反映とする
                sameStatusCount++;
                return false;
            }

        } else {
            // 違う値を受け取ったので、ステータスをリセット
            lastStatus = newStatus;
            sameStatusCount = 1;
            return false;
        }
    }

    /**
     * Only sends the requests; any state change happens when their results reach
     * onNotifyBleResult.
     */
    private void refreshDialogs() {
        // アプリ状態とトポロジーを取得させる
        controller.requestAppState();
        controller.toggleTopology();
    }

    /**
     * HDMI の出力状態を更新する
     *
     * @param isActive 現在のHDMI出力状態、falseで終了
     */
    public static void setHdmiActive(boolean isActive) {
        applyState(isActive, false);
    }

    private static void applyState(boolean isActive, boolean isForced) {
        // The pair (hdmiActive, forcedActive) is the dedupe key: repeating a call does nothing,
        // but (true, true) followed by (true, false) counts as a change and starts monitoring.
        if (hdmiActive == isActive && forcedActive == isForced) {
            // 多重呼び出し抑制
            return;
        } else {
            hdmiActive = isActive;
            forcedActive = isForced;
        }

        if (isActive) {
            // A forced start does not poll yet. It clears lastStatus so the repeat count restarts,
            // resets the stored dialog type to success and asks for app state and topology; a Wivu
            // or WirelessHdmi result then calls applyState(true, false), which starts monitoring.
            if (isForced) {
                // 強制的にHDMI出力を開始する場合
                lastStatus = null;
                setDialogType(DialogType.DIALOG_TYPE_CONNECTION_SUCCESS);

                if (instance != null) {
                    instance.refreshDialogs();
                }

            } else {
                // A non-forced start begins polling; startMonitoring ignores repeat calls.
                if (instance != null) {
                    instance.stopWaiting();
                    instance.startMonitoring();
                }
            }

        } else {
            // Stopping unregisters the timer entry; lastStatus, connectionSuccess and the other
            // static fields keep their values.
            if (instance != null) {
                instance.stopMonitoring();
                instance.stopWaiting();
            }
        }
    }

    /**
     * HDMI の出力状態を強制的に更新する
     *
     * @param isActive 現在のHDMI出力状態、falseで終了
     */
    public static void setForcedActive(boolean isActive) {
        // waitingForCable is set after applyState, for both true and false, which stretches the
        // disconnect timeout to 60,000 ms until a connected report or a timeout clears it.
        applyState(isActive, true);

        // HDMI接続待ちとする
        waitingForCable = true;
    }

    public static void refreshDialogType() {
        SocAppState status = getSocAppState();
        // Resends the stored type without comparing, unlike showDialogType; nothing is sent unless
        // a listener is set and the cached app state is Wivu.
        if (listener == null
                || status == null || status != SocAppState.Wivu
                ) {
            return;
        }

        listener.onDialogTypeChanged(dialogType);
    }

    private static void showDialogType(DialogType newType) {
        // Compares against the stored dialogType, which only setDialogType and a forced start
        // update here.
        SocAppState status = getSocAppState();
        // dialogType 変化時のみ onDialogTypeChanged を呼び出す
        if (dialogType != newType
                && listener != null
                && !(status == null || status == null || status != SocAppState.Wivu)) {
            listener.onDialogTypeChanged(newType);
        }
    }

    /**
     * インスタンスを初期化する
     *
     * @param activity 使用するActivity
     * @param listener HDMI接続通知リスナー
     */
    public static void init(Activity activity, ConnectionListener listener) {
        // Each call re-requests app state and topology and replaces the listener, but a later
        // Activity does not replace the handler's Activity.
        if (instance == null) {
            instance = new HdmiConnectionManager(activity);
        }

        instance.refreshDialogs();

        HdmiConnectionManager.listener = listener;
    }

    /**
     * 監視を開始する
     */
    private void startMonitoring() {
        // The monitoring flag keeps the timer entry from being registered twice;
        // markUpdated(false) restarts the timeout clock and clears success so the first tick
        // polls.
        if (!monitoring) {
            monitoring = true;
            markUpdated(false);

            AutoDisconnectTimer.getInstance().register(timeoutThrottle);
        }
    }

    private void stopWaiting() {
    }

    /**
     * 関連オブジェクトを解放する
     */
    public static void release() {
        // applyState(false, false) stops monitoring unless the state is already inactive and
        // unforced, where it returns early; the instance is kept for the next init.
        if (instance != null) {
            instance.stopWaiting();
        }
        applyState(false, false);
        listener = null;
    }

    /**
     * 監視を終了する
     */
    private void stopMonitoring() {
        if (monitoring) {
            monitoring = false;
            AutoDisconnectTimer.getInstance().unregister(timeoutThrottle);
        }
    }

    /**
     * 接続状態の更新時刻マークをセットする
     *
     * @param success 成功フラグ
     */
    private static void markUpdated(boolean success) {
        // Result and time are set together; canRetryConnection and isTimedOut both measure from
        // this time.
        connectionSuccess = success;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void onNotifyBleError(BleCommandDefs.BleCommandType command, BleError error) {
        // do nothing.
    }

    @Override
    public void onNotifyBleResult(BleCommandDefs.BleCommandType command, Object data, boolean isUpdated) {
        // Other commands are ignored. A Wivu app state or a WirelessHdmi topology counts as HDMI
        // output and enters the non-forced active state, which also ends a forced start.
        switch (command) {
            case SOC_APP_STATE_GET:
                SocAppState appState = (SocAppState) data;
                switch (appState) {
                    case Wivu:
                        // HDMI 再生中のステータスが送られてきた場合，HDMI再生フラグを有効にする
                        applyState(true, false);
                        break;
                    default:
                        stopWaiting();
                }
                break;
            case SOC_WIVU_STATUS_GET:
                // ワイヤレスユニットの接続ステータスを処理する
                handleWivuStatus((WirelessHdmiStatus) data);
                break;
            case SOC_TOPOLOGY_GET:
                NetworkTopology newTopology = (NetworkTopology) data;
                switch (newTopology) {
                    case WirelessHdmi:
                        // HDMI 再生中のトポロジーが送られてきた場合，HDMI再生フラグを有効にする
                        applyState(true, false);
                        break;
                    default:
                        stopWaiting();
                        break;
                }
                break;
            default:
        }
    }
}
