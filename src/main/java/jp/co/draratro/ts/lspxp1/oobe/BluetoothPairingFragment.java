/*
 * Runs the Bluetooth pairing step of the setup flow. It checks the location permission and
 * location services, then, on a background thread, connects to a BLE device and pairs with it. The
 * device is either the address the hosting activity supplies or the nearest one, retried for up to
 * 60 seconds. After pairing it records the device, reads the paired controllers, endpoint, power,
 * topology and battery into stores and caches, and enables the next-step button. Two timers fill
 * the progress bar in two halves, one for searching and one for bonding. The static fields
 * sPairingThread, sWaitThread and LOCK keep one pairing or wait thread across instances. The
 * instance flags cancelled, paused and finished are read by that thread to stop early or skip
 * cleanup.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.DeviceAddressStore;
import app.util.MessageFormatter;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.ToastHelper;

import app.ble.AutoDisconnectTimer;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;
import app.ble.BleCommandDefs.BleCommandType;

import app.log.Logger;
import app.poster2.WelraRoUtil;
import setup.PermissionErrorDialog;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;

/**
 * 近傍のBLEデバイスに接続、ペアリングする処理。
 */
public class BluetoothPairingFragment extends BaseOobeFragment {
    /**
     * Tag passed to Logger.debug by startPairing.
     */
    private static final String TAG = "jp.co.draratro.ts.lspxp1.oobe.b";
    private CommonFooterButton skipButton = null;
    private CommonFooterButton connectButton = null;
    private ProgressBar progressBar = null;
    private TextView mainTitleText = null;
    private TextView statusText = null;
    private TextView infoText = null;
    /**
     * True while the Bluetooth-restart dialog waits for its button; both progress timers stop
     * advancing while it is set.
     */
    private boolean reconnecting = false;
    /**
     * Set when the Android 12+ rationale dialog is shown and cleared when its button is pressed;
     * onResume does not start pairing while it is set, so returning from the permission request
     * cannot begin a second run.
     */
    private boolean rationaleShown = false;
    /**
     * Set in onPause and cleared in onResume; connectNearby gives up its retry loop as soon as it
     * sees this.
     */
    private boolean paused = false;
    /**
     * Set by the skip and cancel paths; the pairing thread checks it between steps and drops its
     * dialogs when it is set.
     */
    private boolean cancelled = false;
    /**
     * Becomes true once a connection is up and bonding begins; the cancel button then disables
     * itself when pressed.
     */
    private boolean connecting = false;
    /**
     * Set only on success; startPairing refuses to run again, and the thread's finally block skips
     * disconnect and retry.
     */
    private boolean finished = false;
    /**
     * Cleared at each start; the pairing thread's finally block starts pairing again when this is
     * true and the run did not finish.
     */
    static boolean sRetryPairing;
    /**
     * Non-null while a pairing thread runs; isPairing and clearPairingThread both read or reset it
     * under the class monitor.
     */
    private static Thread sPairingThread;
    /**
     * Thread that polls until the activity's abort ends; while it is non-null, further
     * startPairing calls return at once.
     */
    private static Thread sWaitThread;
    /**
     * Guards the creation of the wait and pairing threads so two calls cannot both create one.
     */
    private static final Object LOCK = new Object();
    /**
     * True after BLE is switched to the new device, and reset when the step counter is not before
     * step two; the connect button then opens Wi-Fi setup when true and the finish screen
     * otherwise.
     */
    private boolean paired = false;
    /**
     * Device bonded in the current run; reset to null at each start and compared with the alias
     * read over the network.
     */
    static BleDevice pairedDevice = null;
    /**
     * 接続済みのBLEが選択中のデバイスと異なる場合は切断する。
     */
    private void breakMismatchedConnection() {
        // Acts only when a connection exists; if reading the selected device throws, target stays
        // null, which counts as a mismatch, so the connection is broken.
        BleConnection currentConnection = BleConnector.getCurrentConnection();
        if (currentConnection != null) {
            BleDevice target = null;
            try {
                target = BleAccess.getSelectedDevice(getContextEx());
            } catch (BleError | IllegalAccessException ignored) { // NOSONAR
            }
            if (target == null || !currentConnection.getDevice().equals(target)) {
                BleConnector.breakCurrentConnection();
            }
        }
    }
    /** パーミッションが有効か否か */
    private boolean isPermissionGranted(Context context) {
        // Below Android 6.0 there are no runtime permissions, so the check passes without asking
        // PermissionUtil.
        return !isAtLeastMarshmallow() || PermissionUtil.hasLocationPermission(context);
    }
    /**
     * 当該アプリではBluetoothペアリング（要位置情報パーミッション）をするため、
     * 位置情報の設定が有効になっているかを判定し、未設定であればGPSを有効化する旨のメッセージを表示する。
     * @param activity 呼び出し元となるActivity
     * @return 位置情報が設定のある場合にはtrue、未設定の場合はfalse
     */
    private static boolean ensureLocationEnabled(final FragmentActivity activity) {
        // Only on 6.0 and above. When both the network and GPS providers are off, it shows a
        // dialog whose button opens the system location settings, and returns false so the pairing
        // thread stops.
        if (isAtLeastMarshmallow()) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String message = MessageFormatter.format(activity, R.string.dialog_gps_for_bt, AppHelper.getProductName(activity));
                DialogHelper.showMessageDialogWithListener(activity,
                        activity.getString(R.string.error_dialog_title_cannot_connect),
                        message, (dialog, which) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);
                        });
                return false;
            }
        }
        return true;
    }
    /**
     * 位置情報パーミッションがない場合の案内を表示する。
     * @param activity 当アプリの当画面のActivity
     */
    private void showPermissionRationale(final FragmentActivity activity){
        String title;
        String message;
        DialogInterface.OnClickListener listener;
        // On Android 12+, if a rationale is due for fine location or coarse location is already
        // granted, PermissionErrorDialog is shown instead. Its retry button calls startPairing;
        // its other button confirms skipping in init mode, or otherwise sets cancelled and aborts
        // the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int coarseLocationStatus = ContextCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION) || coarseLocationStatus == PackageManager.PERMISSION_GRANTED) {
                OobeMainActivity oobeMainActivity = (OobeMainActivity) activity;
                boolean isInitMode = oobeMainActivity.isInitMode();
                PermissionErrorDialog.show(getFragmentManager(), isInitMode,
                        (dialog, which) -> startPairing(),
                        (dialog, which) -> {
                            if (isInitMode) {
                                confirmCancel(oobeMainActivity);
                            } else {
                                cancelled = true;
                                oobeMainActivity.abortAndFinish();
                            }
                        });
                return;
            } else {
                // Marks the rationale as shown so onResume, which runs again after the system
                // permission dialog closes, does not start pairing; the button clears it before
                // requesting.
                rationaleShown = true;
                title = getString(R.string.dialog_title_location_permission_rationale);
                message = getString(R.string.dialog_location_permission_rationale_sdk30_over, getString(R.string.name_product));
                listener = (dialogInterface, i) -> {
                    rationaleShown = false;
                    // Requests fine and coarse location together, with request code 0.
                    String[] permissions = {ACCESS_FINE_LOCATION};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissions = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
                    }
                    ActivityCompat.requestPermissions(activity, permissions, 0);
                };
            }
        } else {
            //Android12未満
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION)) {
                OobeMainActivity oobeMainActivity = (OobeMainActivity) activity;
                boolean isInitMode = oobeMainActivity.isInitMode();
                PermissionErrorDialog.show(getFragmentManager(), isInitMode,
                        (dialog, which) -> startPairing(),
                        (dialog, which) -> {
                            if (isInitMode) {
                                confirmCancel(oobeMainActivity);
                            } else {
                                cancelled = true;
                                oobeMainActivity.abortAndFinish();
                            }
                        });
                return;
            }
            title = getString(R.string.dialog_title_location_permission_rationale);
            message = getString(R.string.dialog_location_permission_rationale, getString(R.string.name_product));
            listener = (dialogInterface, i) -> ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, 0);
        }
        // The permission request happens only after the user presses this dialog's button, so
        // startPairing returns while it is open.
        DialogHelper.showMessageDialogWithListener(activity, title, message, listener);
    }
    /**
     * 指定されたBLEデバイスに接続する。
     * @param deviceAddress 接続先のBLEアドレス
     * @return 接続したデバイスの情報
     */
    private BleConnection connectTo(String deviceAddress) {
        // Returns null when the connect call throws BleError (stack trace printed) or
        // IllegalAccessException; the caller treats null as a failed connection.
        try {
            return BleConnector.connect(getContextEx(), deviceAddress);
        } catch (BleError e) {
            e.printStackTrace();
        } catch (IllegalAccessException ignored) {
        }
        return null;
    }
    /**
     * 近傍のデバイスに接続する。
     * @return 接続したデバイスの情報
     */
    private BleConnection connectNearby() {
        // Polls connectNearest until it returns a connection. It returns null on pause, cancel or
        // after 60 s. With the 456 ms pause between failed attempts, a connect that fails at once
        // allows about 60000 / 456 ≈ 131 attempts.
        final long start = new Date().getTime();
        BleConnection communication = null;
        //タイムアウト（60秒）が経過するまで接続を試みる
        while (communication == null) {
            if (paused || cancelled) {
                return null;
            }
            if (new Date().getTime() - start  > 60*1000L) {
                return null;
            }
            //近傍のデバイスへの接続を試みる
            try {
                // The connection history from BleCache is passed along with the application
                // context.
                communication = BleConnector.connectNearest(getContextEx().getApplicationContext(), BleCache.getHistory());
            } catch (IllegalAccessException ignored) { // NOSONAR
            } catch (Exception thrown) {
                // Exceptions that are not BleError are rethrown and leave the pairing thread.
                if (!(thrown instanceof BleError)) throw thrown;
                BleError e = (BleError) thrown;
                Logger.debug(e.toString());
                switch (e.code) {
                    // An unsupported adapter shows an error dialog, and a disabled one swaps in
                    // BluetoothEnableFragment; both end the search with null so startPairing
                    // reports failure.
                    case NOT_SUPPORTED:
                        BleErrorDialogs.showErrorDialog(this, e);
                        return null;
                    case NOT_ENABLE:
                        replaceFragment(new BluetoothEnableFragment());
                        return null;
                }
                // 少し待ってから再度接続を試みる
                try {
                    // Any other BleError code waits briefly and loops again.
                    Thread.sleep(456);
                } catch (InterruptedException ignored) { // NOSONAR
                }
            }
        }
        return communication;
    }
    /**
     * 初期設定モードでなければ、OobeMainActivityのbackEnabledを設定する。
     * @param isParing 処理中の有無
     */
    private void setPairingFlag(boolean isParing) {
        // backEnabled is written only outside init mode. It is false during bonding, and true
        // again at each start and when the view is destroyed; a detached fragment's
        // IllegalAccessException is ignored.
        try {
            final OobeMainActivity activity = (OobeMainActivity) getActivityEx();
            if (!activity.isInitMode()) {
                activity.backEnabled = isParing;
            }
        } catch (IllegalAccessException ignored) { // NOSONAR
        }
    }
    /** Marshmallow（Android 6.0）以上か。 */
    private static boolean isAtLeastMarshmallow() {
        // SDK_INT above 22, that is API 23 and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    /** Nougat（Android 7.0）以上か。 */
    private static boolean isAtLeastNougat() {
        // SDK_INT above 23, that is API 24 and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }
    /** ペアリング処理中の判定
     * @return ペアリング処理中か
     */
    public static synchronized boolean isPairing(){
        // Synchronized on the class, the same monitor clearPairingThread uses.
        return sPairingThread != null;
    }
    /**
     * Bluetooth機能の再起動が必要か否かを取得する。
     * @param context ApplicationContext
     * @return 再起動が必要ならtrue
     */
    public static boolean needsBtRestart(Context context) {
        // Persisted through Prefs under the same key setBtRestartFlag writes; defaults to false
        // when never set.
        return Prefs.getBoolean2(context, "KEY_BT_NEED_RESTART", false);
    }
    /**
     * ペアリング後に行う処理。
     * @param activity Activity
     */
    private void onPairedRestart(final FragmentActivity activity) {
        // Records that a restart is needed after bonding. Below API 33 it runs at once; on 33 and
        // above only the flag is written.
        setBtRestartFlag(activity, true);
        if (Build.VERSION.SDK_INT < 33) {
            reconnectBluetooth(activity);
        }
    }

    /**
     * 必要であればBluetooth機能を再起動する。
     * @param activity FragmentActivity
     */
    private void reconnectBluetooth(final FragmentActivity activity) {
        // Runs on the pairing thread. The latch blocks it until the user presses the dialog
        // button, then Bluetooth is switched off and on and the flag is cleared. The reconnecting
        // check skips the wait when the button was already pressed before await.
        final CountDownLatch latch = new CountDownLatch(1);
        if (needsBtRestart(activity)) {
            reconnecting = true;
            DialogHelper.showMessageDialogWithListener(
                    activity,
                    activity.getString(R.string.dialog_title_bt_reconnect),
                    activity.getString(R.string.dialog_bt_reconnect),
                    (dialog, which) -> {
                        latch.countDown();
                        reconnecting = false;
                    });
            try {
                if (reconnecting) {
                    latch.await();
                }
            } catch (InterruptedException ignored) { // NOSONAR
            }
            // Restart and flag clearing also run when the wait is interrupted.
            BluetoothRestarter.restartBluetooth();
            setBtRestartFlag(activity, false);
        }
    }
    /**
     * Bluetooth機能の再起動の要否を指定する。
     * @param context ApplicationContext
     * @param restart 再起動するならtrue
     */
    public static void setBtRestartFlag(Context context, boolean restart) {
        Prefs.putBoolean(context, "KEY_BT_NEED_RESTART", restart);
    }
    /**
     * Bluetooth機能の再起動を行う。
     */
    private static abstract class BluetoothRestarter {
        /**
         * Default adapter obtained once when the nested class is loaded.
         */
        private static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * Bluetooth機能のON/OFFを切り替える。
         * @param isEnable ONにするならtrue、OFFにするならfalse
         */
        private static void setBluetoothEnabled(boolean isEnable) {
            // No-op when the adapter is already in the wanted state.
            if (adapter.isEnabled() == isEnable) {
                return;
            }
            final long start = System.currentTimeMillis();
            boolean isSent = false;
            // Sends enable or disable only while the adapter is in a stable ON or OFF state, and
            // stops resending once a call returns true. It polls every 500 ms and stops at the
            // target state or after 20 s (about 40 polls), returning silently on timeout.
            while (true) {
                int state = adapter.getState();
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    if (!isSent) {
                        if (isEnable) {
                            isSent = adapter.enable();
                        } else {
                            isSent = adapter.disable();
                        }
                    }
                }
                ThreadUtil.sleep(500);
                if (adapter.isEnabled() == isEnable) {
                    break;
                }
                if (System.currentTimeMillis() - start >= 20*1000) {
                    break;
                }
            }
        }
        /** Bluetooth機能をOFFにしてからONにする。 */
        public static void restartBluetooth() {
            // Only below API 33. On 7.0+ the current BLE connection is broken first, then the
            // adapter is turned off and back on, each step waiting up to 20 s.
            if (Build.VERSION.SDK_INT < 33) {
                if (isAtLeastNougat()) {
                    // Android 7.0以上では先に現在の接続を切断する
                    BleConnector.breakCurrentConnection();
                }
                setBluetoothEnabled(false);
                setBluetoothEnabled(true);
            }
        }
    }
    /** ペアリングスレッドの参照を解除する */
    private static synchronized void clearPairingThread() {
        sPairingThread = null;
    }
    /** UIスレッドでペアリング処理を開始する */
    private void startPairingOnUiThread() {
        // Lets background threads re-enter startPairing on the UI thread; does nothing when the
        // fragment has no activity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::startPairing);
        }
    }
    /** 接続エラーのダイアログを表示する。
     * @param activity 表示元のActivity
     */
    private void showConnectionError(final Activity activity) {
        String title = activity.getString(R.string.error_dialog_title_cannot_connect);
        String link = AppHelper.getLocalizedUrl(R.string.help_guid_url_for_bluetooth_connection, activity);
        // Fills the message with the product name, retry label, app name and an HTML link to the
        // localized help page. Newlines become <br> because the text is parsed as HTML, where raw
        // newlines would be lost.
        String message = MessageFormatter.format(activity, R.string.error_dialog_power, getString(R.string.name_product), getString(R.string.button_retry), getString(R.string.app_name_disp), WelraRoUtil.createHtmlLink(link), "</a>")
                .replace("\n", "<br>");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_with_linked_text, null);
        TextView messageView = view.findViewById(R.id.dialog_message);

        builder.setTitle(title);
        // LinkMovementMethod makes the anchor in the message tappable; the Retry button calls
        // startPairing again.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(Html.fromHtml(message));
        builder.setView(view);
        builder.setPositiveButton(R.string.button_retry, (dialog, which) -> startPairing());
        builder.show();
    }
    /** ペアリングリトライ時にの確認ダイアログの表示
     * @param activity FragmentActivityクラス
     */
    private void showPairingRetryDialog(final FragmentActivity activity) {
        String title = activity.getString(R.string.error_dialog_title_cannot_connect);
        // Message built from the product name and the retry label; retrying calls startPairing.
        String message = MessageFormatter.format(activity, R.string.error_dialog_retry_pairing, AppHelper.getProductName(activity), activity.getString(R.string.button_retry));
        DialogHelper.showRetryMessage(activity, title, message, (dialog, which) -> startPairing());
    }
    /** キャンセルの確認メッセージを表示する。
     * @param activity OobeMainActivityクラス
     */
    private void confirmCancel(final OobeMainActivity activity) {
        // cancelled is set before the skip dialog opens, so a running pairing thread stops at its
        // next check. The first listener breaks a mismatched connection; the second clears
        // cancelled and starts pairing again.
        cancelled = true;
        activity.showSkipDialog(
                (dialog, which) -> breakMismatchedConnection(),
                (dialog, which) -> {
                    cancelled = false;
                    startPairing();
                });
    }
    /** パーミッションチェックが完了し、ペアリング処理を開始する前の判定 */
    private void startPairing() {
        Logger.debug(TAG, "startPairing enter");
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        // Android6以降だけ処理をする
        if (!isPermissionGranted(fragmentActivity)) {
            showPermissionRationale(fragmentActivity);
            if(!PermissionUtil.hasLocationPermission(fragmentActivity)){
                return;
            }
        }
        // 中断処理中であれば、終了を待ってから再開する
        if (OobeMainActivity.isAborting()) {
            synchronized (LOCK) {
                if (sWaitThread != null) {
                    return;
                }
                Logger.debug(TAG, "startPairing wait");
                sWaitThread = new Thread(() -> {
                    try {
                        while (OobeMainActivity.isAborting()) {
                            // 中断処理中なので、待つ
                            ThreadUtil.sleep(1000);
                        }
                    } finally {
                        sWaitThread = null;
                    }
                    startPairingOnUiThread();
                });
                sWaitThread.start();
            }
            return;
        }
        // Rejects a second run while a thread is alive, and any run after success.
        if (isPairing() || finished) {
            return;
        }
        Logger.debug(TAG, "startPairing start");
        // Resets the per-run flags and the bonded device before the new thread starts.
        onPairingStart();
        sRetryPairing = false;
        connecting = false;
        finished = false;
        pairedDevice = null;
        try {
            // Stops BleService before scanning; if the context is unavailable, pairing does not
            // start.
            BleService.stopService(getContextEx());
        } catch (IllegalAccessException e) {
            return;
        }
        connectButton.setEnabled(false);
        progressBar.setProgress(0);
        synchronized (LOCK) {
            sPairingThread = new Thread(() -> {
                final Timer timer = new Timer();
                final Timer timer2 = new Timer();
                try {

                    // In init mode with a device already paired, drops a mismatched connection and
                    // resets BleAccess before pairing again.
                    boolean initMode = ((OobeMainActivity) getActivityEx()).isInitMode();
                    if(initMode && hasPairedDevice()) {
                        breakMismatchedConnection();
                        BleAccess.reset(getContextEx());
                    }
                    //位置情報が無効なら中断
                    if (!ensureLocationEnabled(getActivityEx()) ) {
                        return;
                    }
                    // Below API 33, a restart left pending by an earlier run is done before
                    // searching.
                    if (Build.VERSION.SDK_INT < 33) {
                        reconnectBluetooth(getActivityEx());
                    }
                    // インジケータのゲージを進ませる
                    timer.scheduleAtFixedRate(new TimerTask() {
                        private final long period = 22L;
                        private long elapsedTime = 0;

                        @Override
                        public void run() {
                            // 再接続の確認中は進めない
                            if (!reconnecting) {
                                elapsedTime += period;
                            }

                            // 接続開始中の表示
                            final long counter = Math.min(progressBar.getMax() / 2 - 1, 5000 * elapsedTime / 15000);
                            try {
                                getActivityEx().runOnUiThread(() -> progressBar.setProgress((int) counter));
                            } catch (IllegalAccessException ignored_1) { // NOSONAR
                            }
                        }
                    }, 0, 22);
                    String deviceAddress;
                    BleConnection communication = null;
                    //BLEアドレスが指定されていれば、そのデバイスに接続
                    deviceAddress = ((OobeMainActivity) getActivityEx()).getTargetBleAddress();
                    if (deviceAddress != null) {
                        communication = connectTo(deviceAddress);
                    } else {
                        communication = connectNearby();
                    }
                    // The search timer is stopped whatever the outcome.
                    timer.cancel();
                    // Failure resets the UI, and the error dialog is shown only if the user has
                    // not cancelled.
                    if (communication == null) {
                        // エラー
                        onPairingFailed();
                        final Activity activity = getActivityEx();
                        activity.runOnUiThread(() -> {
                            if (cancelled) {
                                return;
                            }
                            showConnectionError(activity);
                        });
                        return;
                    } else if (cancelled) {
                        return;
                    }

                    try {
                        // If the device reports it is already bonded to the phone, the link is
                        // dropped and the delete-pairing dialog is shown. A BleError from this
                        // check is ignored and pairing continues.
                        if (communication.getPairingIfs().isSmaphoBonded()) {
                            // スマートフォンと既にペアリング済みの場合は、専用の案内画面を表示する
                            communication.disconnect();
                            final String deviceName = communication.getDevice().getName();
                            getActivityEx().runOnUiThread(() -> {
                                if (cancelled) {
                                    return;
                                }
                                DialogHelper.showDeletePairingDialog(BluetoothPairingFragment.this, deviceName);
                            });
                            return;
                        }
                    } catch (BleError ignored) { // NOSONAR
                    }
                    if (cancelled) {
                        return;
                    }
                    // 接続中の状態にする
                    connecting = true;
                    setPairingFlag(false);

                    // 接続開始中の表示
                    final String connecting = getContextEx().getString(R.string.oobe_progress_connecting);
                    // Bonding progress window: 34 s on 7.0+, 18 s below.
                    int timeout = (isAtLeastNougat() ? 34:18) * 1000;
                    timer2.scheduleAtFixedRate(new TimerTask() {
                        private final long period = 22;
                        private final long timeout2 = timeout;
                        private long elapsedTime = 0;

                        @Override
                        public void run() {
                            // 再接続の確認中は進めない
                            if (!reconnecting) {
                                elapsedTime += period;
                            }
                            // Fills the upper half: 5000 + 5000 × elapsed / timeout, capped at
                            // 9999. With a 34 s window, 17 s gives 7500. Each tick also disables
                            // skip and sets the status text.
                            final long counter2 = Math.min(9999, 5000 + 5000 * elapsedTime / timeout2);

                            try {
                                getActivityEx().runOnUiThread(() -> {
                                    skipButton.setEnabled(false);
                                    statusText.setText(connecting);
                                    progressBar.setProgress((int) counter2);
                                });
                            } catch (IllegalAccessException ignored_2) { // NOSONAR
                            }
                        }
                    }, 0, 22);

                    try {
                        // BLEペアリングリンク確立
                        communication.getPairingIfs().pair(getContextEx());
                        // After a successful bond, the Bluetooth restart flag is set and the
                        // restart is done where the API level allows.
                        onPairedRestart(getActivityEx());
                    } catch (BleError bleError) {
                        // ペアリング失敗
                        Logger.debug(bleError.toString());
                        timer2.cancel();
                        onPairingFailed();
                        final FragmentActivity activity = getActivityEx();
                        activity.runOnUiThread(() -> showPairingRetryDialog(activity));
                        return;
                    }

                    // ボンディング成功時の処理
                    try {
                        pairedDevice = communication.getDevice();
                        // Makes the new device the selected one; a SwitchException skips to the
                        // outer catch and shows the retry dialog.
                        BleAccess.switchBle(getContextEx(), communication.getDevice());
                        paired = true;
                        BlePairingDevice[] controllerList = null;
                        // Up to three attempts to read the paired controllers. The break in
                        // default leaves only the switch, so other error codes loop again.
                        // TIMEOUT_INTERNAL is rethrown to the BleError catch below, which skips
                        // the remaining reads. After three failures the list stays null and the
                        // step is not updated.
                        for (int i = 0; i < 3; i++) {
                            try {
                                controllerList
                                        = communication.getPairingIfs().getPairedControllers();
                                break;
                            } catch (BleError ble) {
                                switch (ble.code) {
                                    case TIMEOUT_INTERNAL:
                                        throw ble;
                                    default:
                                        //再度実行
                                        break;
                                }
                            }
                        }
                        if (controllerList !=  null) {
                            // The setup step is set to the number of paired controllers.
                            OobeMainActivity.setOobeStep(controllerList.length);
                        }
                        // Once past step two, paired is cleared so the next button goes to the
                        // finish screen. The device's network host is saved when present. The
                        // alias read from that address renames the BLE entry when it is non-blank
                        // and differs.
                        if (!OobeMainActivity.isBeforeStepTwo()) {
                            paired = false;
                            // IPアドレスが取得できている場合に限り以下の処理を実行
                            EndPoint performParam = communication.getDeviceIfs().getEndPoint();
                            if (performParam != null && !MessageFormatter.isBlank(performParam.host)) {
                                DeviceAddressStore.saveAddress(getContextEx(), performParam.host);

                                // 保存したアドレスがあれば、名称を取得して反映する
                                if (DeviceAddressStore.hasDeviceAddress(getContextEx())) {
                                    String aliasName = DeviceController.connect(DeviceAddressStore.getDeviceAddress(getContextEx())).getName();
                                    if (!MessageFormatter.isBlank(aliasName)
                                            && !MessageFormatter.isSame(pairedDevice.getName(), aliasName)) {
                                        BleAccess.renameBle(getContextEx(), aliasName);
                                    }
                                }
                            }
                        }

                        AppHelper.fetchVersion(getContextEx(), null);

                        // 取得結果をキャッシュにセットしておく
                        BleCache.putValue(BleCommandType.DEVICE_POWER_GET, communication.getDeviceIfs().getPower());

                        BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, communication.getSocIfs().getNetworkTopology());

                        // バッテリー残量を取得する
                        BleCache.putValue(BleCommandType.DEVICE_BATTERY_GET, communication.getDeviceIfs().getBatteryLevel());

                    } catch (BleError ble) {
                        // 付随情報の取得失敗は無視する
                    } catch (IOException ble) {
                    }
                    timer2.cancel();
                    onPairingSuccess();
                } catch (IllegalAccessException | BleAccess.SwitchException e) {
                    Logger.debug(e.toString());
                    timer.cancel();
                    timer2.cancel();
                    onPairingFailed();
                    if (!(e instanceof IllegalAccessException)) {
                        showPairingRetryDialog(getActivity());
                    }
                } finally {
                    // Always clears the thread reference. Unless the run succeeded, it breaks a
                    // mismatched connection and starts again when sRetryPairing is set.
                    clearPairingThread();
                    if (!finished) {
                        // 完了していない場合は、後始末をし、必要であれば再開する
                        breakMismatchedConnection();
                        if (sRetryPairing) {
                            startPairingOnUiThread();
                        }
                    }
                }
            });
            sPairingThread.start();
        }
    }
    /**
     * ペアリング成功後の処理。
     */
    protected void onPairingSuccess() {
        // finished is set before the UI update so startPairing rejects later calls and the
        // thread's finally skips cleanup.
        finished = true;
        finishPairing(true);
    }
    /** ペアリング失敗後の処理。
     */
    protected void onPairingFailed() {
        finishPairing(false);
    }
    /**
     * ペアリング終了時の処理
     * @param success 成功（true）または失敗（false）
     */
    protected void finishPairing(final boolean success) {
        // The reference is cleared here as well as in the thread's finally, so isPairing turns
        // false before the UI is updated on the UI thread.
        clearPairingThread();
        try {
            final FragmentActivity activity = getActivityEx();
            activity.runOnUiThread(() -> updateUi(success));
        } catch (IllegalAccessException ignored) { // NOSONAR
        }
    }
    protected void onPairingStart() {
        // Back navigation is restored, then the UI is reset to the searching state and the start
        // title is announced.
        setPairingFlag(true);
        try {
            final FragmentActivity activity = getActivityEx();
            activity.runOnUiThread(() -> {
                skipButton.setEnabled(true);
                progressBar.setProgress(0);
                connectButton.setEnabled(false);
                statusText.setText(R.string.oobe_progress_searching);
                ToastHelper.announce(getContext(), getString(R.string.oobe_title_startup, getString(R.string.name_product)));
            });
        } catch (IllegalAccessException ignored) { // NOSONAR
        }
    }
    protected void updateUi(boolean success) {
        // Success shows the completion title and status, hides the info text and fills the bar to
        // 10000. Failure empties the bar; the next button is enabled only on success.
        if (success) {
            mainTitleText.setText(getString(R.string.oobe_title_startup_complete, getString(R.string.name_product)));
            infoText.setVisibility(View.GONE);
            statusText.setText(getString(R.string.oobe_ble_progress_complete));
            ToastHelper.announce(getContext(), getString(R.string.oobe_title_startup_complete, getString(R.string.name_product)));
        }
        progressBar.setProgress(success ? 10000 : 0);
        connectButton.setEnabled(success);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oobe_bt_connect, container, false);
        final OobeMainActivity activity = (OobeMainActivity) getActivity();

        skipButton = view.findViewById(R.id.oobe_skip_button);
        // In init mode, skip asks for confirmation. Otherwise it becomes a Cancel button that sets
        // cancelled and aborts the activity, and disables itself when pressed once bonding has
        // started.
        if (activity.isInitMode()){
            skipButton.setOnClickListener((view2)-> confirmCancel(activity));
        } else {
            skipButton.setText(R.string.button_cancel);
            skipButton.setOnClickListener((view2)-> {
                if (connecting) {
                    skipButton.setEnabled(false);
                }
                cancelled = true;
                activity.abortAndFinish();
            });
        }

        connectButton = view.findViewById(R.id.bt_connect_button);
        // Goes to Wi-Fi setup when paired is still true, and to the finish screen otherwise.
        connectButton.setOnClickListener((view2) -> {
            if (paired) {
                this.replaceFragment(new WifiConnectFragment());
            } else {
                replaceFragment(new FinishFragment(), FinishFragment.TAG);
            }
        });
        connectButton.setEnabled(false);

        progressBar = view.findViewById(R.id.bt_connect_progress_bar);
        progressBar.setProgress(0);

        mainTitleText = view.findViewById(R.id.oobe_bt_connect_main);
        statusText = view.findViewById(R.id.oobe_bt_connect_status);
        infoText = view.findViewById(R.id.oobe_bt_connect_info);
        mainTitleText.setText(getString(R.string.oobe_title_startup, getString(R.string.name_product)));
        infoText.setText(getString(R.string.oobe_info_startup, getString(R.string.name_product)));
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores back navigation, which bonding may have disabled.
        setPairingFlag(true);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Lifts the AutoDisconnectTimer suspension and sets paused so a running nearby search
        // gives up.
        AutoDisconnectTimer.getInstance().setSuspended(false);
        paused = true;
    }

    @Override
	public void onResume() {
        // Decided before super.onResume runs. Pairing starts only when no resumeListener is set
        // and no permission dialog is showing; on Android 12+ the rationale must also not be open.
        // The AutoDisconnectTimer is suspended while the screen is visible.
        boolean permRationShown = PermissionErrorDialog.isShowing(getFragmentManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean shouldStartPairing = resumeListener == null && !permRationShown && !rationaleShown;
            super.onResume();
            paused = false;
            AutoDisconnectTimer.getInstance().setSuspended(true);
            if (!shouldStartPairing) {
                return;
            }
        } else {
            boolean shouldStartPairing = resumeListener == null && !permRationShown;
            super.onResume();
            paused = false;
            AutoDisconnectTimer.getInstance().setSuspended(true);
            if (!shouldStartPairing) {
                return;
            }
        }
        startPairing();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
