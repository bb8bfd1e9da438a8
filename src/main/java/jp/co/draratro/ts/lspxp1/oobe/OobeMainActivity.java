/*
 * Runs the setup flow that connects the phone to a device over Bluetooth LE. It picks the first
 * screen from the launch extras and the Bluetooth state, and on Android S and later it holds that
 * choice back until the Bluetooth scan and connect permissions are granted. Launch extras and
 * progress live in static fields, so fragments and other classes read them through static
 * accessors, and onCreate resets the step and the paired device for each new run. Cancelling goes
 * through abortBleRegister, which unwinds a half-finished pairing on a background thread.
 * Finishing goes through goToMain, which records completion in preferences.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.locks.Lock;

import jp.co.draratro.lspx001.R;
import app.ble.BleAccess;
import app.log.Logger;
import app.util.DialogHelper;
import app.util.PermissionUtil;
import app.util.Prefs;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.view.BluetoothPermissionDialog;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BlePairingIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

public class OobeMainActivity extends AppCompatActivity {

    /**
     * Static so other classes can read it without an instance; onCreate overwrites the target
     * address and init mode from each launching intent.
     */
    private static String targetBleAddress = null;
    /**
     * Set in onResume and cleared in onPause; isActive reports it.
     */
    private static boolean resumed = false;
    /**
     * True while the abort thread runs; its outer finally clears it, even when no device was
     * paired.
     */
    private static boolean aborting = false;

    // wps利用フラグ
    private static boolean wpsPinActive = false;
    /**
     * Set by callers through the synchronized setters; exitWpsModes clears each flag only after
     * its exit command succeeds.
     */
    private static boolean wpspbcActive = false;

    // 初期設定かどうかのモード
    private static boolean initMode;
    /**
     * When false, onBackPressed only shows a toast and returns.
     */
    public boolean backEnabled = true;
    /**
     * Holds -1 until a step is set, and onCreate resets it to -1 for each run, so isBeforeStepTwo
     * starts out true.
     */
    private static int oobeStep = -1;

    /**
     * True while the rationale message is showing and the system request has not yet been made;
     * onResume skips showInitialFragment during that time.
     */
    private boolean permissionRequested = false;
    /**
     * Once a fragment has been chosen, this stops showInitialFragment from replacing it again on
     * later resumes.
     */
    private boolean fragmentInitialized = false;

    // 現在が Step2 以前かどうか
    public static boolean isBeforeStepTwo() {
        // Example: the starting value -1 and steps 0 and 1 give true; step 2 and above give false.
        return (2 >  oobeStep);
    }

    /**
     * BLE登録処理の中断
     *
     * @param aContext Activity Context
     */
    static void abortBleRegister(final Context aContext) {

        // The full unwinding runs unless this is an init-mode run whose setup was already
        // completed before; in that case only the current viewer connection is closed.
        if (!initMode || !isOobeFinished(aContext)) {
            aborting = true;
            // Runs off the calling thread because the work below polls, sleeps and makes blocking
            // BLE calls.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Logger.debug("OobeMainActivity", "abortBleRegister [start]");

                        // スキャン中断
                        BleConnector.abort();
                        // コネクト中断
                        BleAccess.cancelSwitch();

                        // ペアリング処理の終了待ち
                        while (BluetoothPairingFragment.isPairing()) {
                            // Waits in 300 ms steps, with no upper limit, until the pairing
                            // fragment reports it is done, so pairedDevice is settled before it is
                            // read.
                            ThreadUtil.sleep(300L);
                        }
                        Logger.debug("OobeMainActivity", "abortBleRegister [join]");

                        // ペアリング済みのデバイスを参照
                        BleDevice pairedDevice = BluetoothPairingFragment.pairedDevice;
                        // Nothing was paired, so there is no controller registration to undo; the
                        // outer finally still clears aborting.
                        if (pairedDevice == null) {
                            Logger.debug("OobeMainActivity", "abortBleRegister [end:not paired yet]");
                            return;
                        }

                        // Bluetooth配下のBLEアドレスよりBLEデバイス情報(Bluetooth絡み)を消す
                        BleDevice btTarget = BleAccess.deleteDevice(aContext, pairedDevice);

                        // The write lock is held for all attempts and the disconnect below, and
                        // the inner finally releases it however the attempts end.
                        Lock btLock = BleAccess.getWriteLock();
                        BlePairingIfs pairingIfs = null;
                        try {
                            btLock.lock();
                            // Allows up to five attempts. A pairing interface obtained earlier is
                            // reused, so a retry after a failed delete does not reconnect. Success
                            // sets retry to 0 to end the loop; after five BleErrors the loop ends
                            // with nothing deleted.
                            int retry = 5;
                            while (0 < retry) {
                                try {
                                    BleConnection bcon;
                                    if (null == pairingIfs) {
                                        Logger.debug("OobeMainActivity", String.format("abortBleRegister [connect %s]", pairedDevice.getName()));
                                        bcon = BleConnector.connect(aContext, pairedDevice.getAddress());
                                        pairingIfs = bcon.getPairingIfs();
                                        Logger.debug("OobeMainActivity", "abortBleRegister [connected]");
                                    }
                                    if (null == pairingIfs) {
                                        throw BleError.unknown();
                                    }
                                    // WPSのモードを切る
                                    exitWpsModes(pairingIfs);
                                    // Deletes the controller entry for the id the interface
                                    // reports as its own.
                                    pairingIfs.deleteController(pairingIfs.getMyId());
                                    retry = 0;
                                } catch (BleError e) {
                                    retry--;
                                    Logger.debug("OobeMainActivity", String.format("abortBleRegister [connect error:%d / null:%b]", retry, (null == pairingIfs)));
                                }
                            }
                        } finally {
                            if (pairingIfs != null) {
                                // 切断する
                                try {
                                    Logger.debug("OobeMainActivity", "abortBleRegister [disconnect start]");
                                    pairingIfs.disconnect();
                                    Logger.debug("OobeMainActivity", "abortBleRegister [disconnect end]");
                                    // 切断待ち
                                    Logger.debug("OobeMainActivity", "abortBleRegister [confirm start]");
                                    int wait = 0;
                                    // Scans for the device in 1234 ms slices until a scan returns
                                    // true or the counted time reaches 60000 ms. Since 1234 × 48 =
                                    // 59232 is still below the limit, at most 49 scans run.
                                    while (wait < 60 * 1000) {
                                        boolean result = BleConnector.scan(aContext, pairingIfs.getDevice(), 1234);
                                        if (result) {
                                            break;
                                        }
                                        wait += 1234;
                                    }
                                    Logger.debug("OobeMainActivity", "abortBleRegister [confirm end]");
                                    // 接続状態を切る
                                    BleConnector.breakCurrentConnection();
                                    Logger.debug("OobeMainActivity", "abortBleRegister [disconnect end]");
                                } catch (BleError ignored) {

                                }
                            }

                            // The Bluetooth-side record returned by deleteDevice gets its own
                            // short connect and disconnect; its errors are ignored so the lock is
                            // still released.
                            if (btTarget != null) {
                                try {
                                    BleConnection bcon = BleConnector.connect(aContext, btTarget.getAddress());
                                    bcon.disconnect();
                                } catch (BleError ignored) {
                                }
                            }
                            // ロック解除
                            btLock.unlock();
                        }
                    } finally {
                        aborting = false;
                        Logger.debug("OobeMainActivity", "abortBleRegister [end]");
                    }
                }
            }).start();
        } else {
            try {
                // ビューアとの接続を切る
                BleAccess.getConnection(aContext).disconnect();
            } catch (BleError ignored) {
            }
        }
    }

    public static boolean isAborting() {
        return aborting;
    }

    /**
     * Each exit is tried only if its flag is set, and a flag is cleared only when its exit call
     * succeeds, so a failed exit leaves it set for the next abort.
     */
    private static void exitWpsModes(BleConnection con) {
        if (wpspbcActive) {
            try {
                // WPS-PBC 解除
                con.getSocIfs().exitWpspbc();
                wpspbcActive = false;
            } catch (BleError ignored) {
            }
        }

        if (wpsPinActive) {
            try {
                // WPS-PIN 解除
                con.getWebApiPassThroghtIfs().exitWpsPin();
                setWpsPinActive(false);
            } catch (BleError ignored) {
            }
        }
    }

    /**
     * OOBE終了フラグ
     *
     * @param aContext Activity Context
     * @return OOBEが一度でも完了していれば true
     */
    public static boolean isOobeFinished(Context aContext) {
        // Reads the same "oobe_finished" key that goToMain and markOobeFinished write; the result
        // is false when the key was never written.
        return Prefs.getBoolean2(aContext, "oobe_finished", false);
    }

    public static boolean isActive() {
        return resumed;
    }

    /**
     * The init extra makes onCreate start in initial-setup mode. No target address extra is added,
     * so getTargetBleAddress returns null for such runs.
     */
    public static void startOobe(Context aContext) {
        Intent intent = new Intent(aContext, OobeMainActivity.class);
        intent.putExtra("OobeMainActivity.key_init", true);
        aContext.startActivity(intent);
    }

    /**
     * Updater ON
     */
    private void enableUpdaterDefaults() {
        // Only goToMain calls this, so both updater options are switched on only when setup ends
        // there.
        Prefs.putBoolean(getApplicationContext(), "updater_notification", true);
        Prefs.putBoolean(getApplicationContext(), "updater_auto_download_110", true);
    }

    static void markOobeFinished(Context aContext) {
        Prefs.putBoolean(aContext, "oobe_finished", true);
    }

    public static void setOobeStep(int aOobeStep) {
        oobeStep = aOobeStep;
    }

    public static synchronized void setWpspbcActive(boolean wpspbcActive) {
        OobeMainActivity.wpspbcActive = wpspbcActive;
    }

    public static synchronized void setWpsPinActive(boolean wpsPinActive) {
        OobeMainActivity.wpsPinActive = wpsPinActive;
    }

    /**
     * 開始フラグメントに切り替え
     */
    private void showInitialFragment() {
        // Below Android S hasBluetoothPermission is always true. On S and later the request is
        // asynchronous, so the check right after it usually fails and this returns. It runs again
        // from the rationale dialog's button, or from onResume once the activity comes back from
        // the system prompt.
        if (!hasBluetoothPermission()){
            requestBluetoothPermissions(this);
            if (!PermissionUtil.hasBluetoothPermissions(this)) {
                return;
            }
        }

        // Only the first call that gets past the permission check chooses a fragment; later
        // resumes return here.
        if (fragmentInitialized) {
            return;
        }

        BaseOobeFragment initialFragment;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // 既存のフラグメントを削除
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        // Removing every existing fragment also drops the placeholder StartFragment that onCreate
        // adds on Android S and later.
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                fragmentTransaction.remove(fragment);
            }
        }

        // Init mode always starts at StartFragment. Otherwise an adapter that exists but is off
        // gives BluetoothEnableFragment, and both an enabled adapter and no adapter at all give
        // BluetoothPairingFragment.
        if (initMode) {
            // 初期設定モード
            initialFragment = new StartFragment();
        } else {
            // BLEスキャン・接続モード
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && !adapter.isEnabled()) {
                // BTが無効になっている場合
                initialFragment = new BluetoothEnableFragment();
            } else {
                // その他
                initialFragment = new BluetoothPairingFragment();
            }
        }

        fragmentTransaction.replace(R.id.oobe_fragment_root, initialFragment);
        fragmentTransaction.commit();

        // Bluetooth LE 非対応デバイスの場合はアプリを終了する
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The fragment is already committed and the dialog is shown over it; tapping or
            // dismissing the dialog finishes the activity.
            DialogHelper.showMessageDialogWithListeners(this,
                    getString(R.string.error_dialog_title_not_support),
                    getString(R.string.error_dialog_not_support),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OobeMainActivity.this.finish();
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            OobeMainActivity.this.finish();
                        }
                    }
            );
        }
        // Set even when the not-supported dialog is showing, so a resume does not commit a second
        // fragment.
        fragmentInitialized = true;
    }

    /**
     * 初期設定をキャンセルする際の処理
     */
    public void abortAndFinish() {
        //BLE接続の切断や接続途中のコントローラ登録削除等の実行
        abortBleRegister(getApplicationContext());

        // activity終了
        finish();
    }

    /**
     * メインアクティビティへ画面遷移
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Outside init mode, MainActivity is asked to return to the home screen.
        if (!initMode) {
            // 途中参加モードの場合
            // ホーム画面を選択した状態で返す
            intent.putExtra("KEY_BACK_TO_HOME", true);
        }
        // finish() does not end this method, so the completion flag and updater defaults below are
        // still written after the activity is told to close.
        startActivity(intent);
        finish();

        // OOBE処理終了、アップデータ有効化
        Prefs.putBoolean(getApplicationContext(), "oobe_finished", true);
        enableUpdaterDefaults();
    }

    private boolean hasBluetoothPermission() {
        // Android S and later need BLUETOOTH_CONNECT and BLUETOOTH_SCAN at runtime; earlier
        // versions pass without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                PermissionUtil.hasBluetoothPermissions(this);
    }
    private void requestBluetoothPermissions(final Activity activity){
        // The custom dialog appears only when the system says a rationale is due for both
        // permissions. Its button calls showInitialFragment, which checks again and, if the
        // permissions are still missing, requests them again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
            // パーミッション設定ダイアログを表示
            BluetoothPermissionDialog.show(getSupportFragmentManager(), false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showInitialFragment();
                        }
                    });
        } else {
            // Callback : Activity#onRequestPermissionsResult
            permissionRequested = true;
            // permissionRequested keeps onResume from choosing a fragment while this message is
            // up. It is cleared just before the system request, so the resume that follows the
            // system prompt runs showInitialFragment again.
            DialogHelper.showMessageDialogWithListener(this,
                    getString(R.string.dialog_title_bluetooth_permission_rationale),
                    getString(R.string.dialog_bluetooth_permission_rationale, getString(R.string.name_product)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            permissionRequested = false;
                            // パーミッションを要求する
                            ActivityCompat.requestPermissions(
                                    activity,
                                    new String[] {
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                            Manifest.permission.BLUETOOTH_SCAN
                                    },
                                    0);
                        }
                    });
        }
    }

    /**
     * 初期設定モードかどうかの取得
     *
     * @return 初期設定モードの場合は true を返却する
     */
    public boolean isInitMode() {
        return initMode;
    }

    /**
     * Null unless the launching intent carried the target BLE extra.
     */
    public String getTargetBleAddress() {
        return targetBleAddress;
    }

    /**
     * スキップダイアログの表示
     *
     * @param yesDoOnClickListener はいの場合に追加で実行する処理
     * @param noDoOnClickListener いいえの場合に追加で実行する処理
     */
    public void showSkipDialog(final DialogInterface.OnClickListener yesDoOnClickListener, final DialogInterface.OnClickListener noDoOnClickListener) {
        // Build an AlertDialog
        DialogHelper.showOkCancelMessage(this,
                getString(R.string.dialog_title_skip_oobe),
                getString(R.string.dialog_skip_oobe, getString(R.string.name_product)),
                new DialogInterface.OnClickListener() {
                    // Yes runs the caller's extra action first, then stops any scan, then calls
                    // goToMain, which also marks setup finished.
                    public void onClick(DialogInterface dialog, int id) {
                        // はいが押された場合の処理(スキップ)
                        if (yesDoOnClickListener != null) {
                            yesDoOnClickListener.onClick(dialog, id);
                        }
                        // BLE接続中断処理
                        BleConnector.abort();
                        // メインアクティビティへ
                        goToMain();
                    }
            }, new DialogInterface.OnClickListener() {
                    // No runs only the caller's action; the flow stays where it is.
                    public void onClick(DialogInterface dialog, int id) {
                        if (noDoOnClickListener != null) {
                            noDoOnClickListener.onClick(dialog, id);
                        }
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            // BACK禁止
            Toast.makeText(getApplicationContext(), getString(R.string.toast_disable_back), Toast.LENGTH_SHORT).show();
            return;
        }

        // FinishFragment.TAG marks the final screen; outside init mode, leaving from it goes
        // straight to MainActivity without asking.
        final Fragment finishFragment = getSupportFragmentManager().findFragmentByTag(FinishFragment.TAG);

        if (initMode || finishFragment == null) {
            // すでにOOBE設定が完了済みかどうかを判定
            final boolean oobeFinished = (initMode && isOobeFinished(getApplicationContext()));

            // The dialog has no title only for an init-mode run whose setup was completed before.
            // The message is the app-finish text in init mode and the cancel text otherwise.
            int messageResId;

            if (initMode) {
                messageResId = R.string.error_dialog_app_finish;
            } else {
                messageResId = R.string.error_dialog_oobe_cancel;
            }

            DialogHelper.showOkCancelMessage(this,
                    (oobeFinished ? null : getString(R.string.error_dialog_title_oobe_complete)),
                    getString(messageResId),
                    new DialogInterface.OnClickListener() {
                        // Confirming calls abortAndFinish, which starts the abort thread and
                        // finishes at once without waiting for it.
                        public void onClick(DialogInterface dialog, int id) {
                            //BLE切断とバックグラウンドスレッドの停止
                            abortAndFinish();

                        }
                    }, null);
        } else {
            goToMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oobe_main);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentManager supportFragmentManager = getSupportFragmentManager();

        // The static fields are overwritten from each new intent; a missing init extra gives
        // false, the scan and connect mode.
        initMode = getIntent().getBooleanExtra("OobeMainActivity.key_init", false);
        targetBleAddress = getIntent().getStringExtra("OobeMainActivity.KEY_TARGET_BLE");

        // Resetting the step and the paired device keeps isBeforeStepTwo and abortBleRegister from
        // seeing a previous run's state.
        oobeStep = -1;
        BluetoothPairingFragment.pairedDevice = null;
        // On Android S and later only a StartFragment placeholder goes in here, committed at once.
        // The real first screen is chosen by showInitialFragment from onResume once the
        // permissions are granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            List<Fragment> fragmentList = supportFragmentManager.getFragments();
            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    fragmentTransaction.remove(fragment);
                }
            }

            fragmentTransaction.replace(R.id.oobe_fragment_root, new StartFragment());
            fragmentTransaction.commit();

            supportFragmentManager.executePendingTransactions();
        } else {
            // Below Android S the same choice as in showInitialFragment is made right away,
            // without permission handling. onResume never calls showInitialFragment on these
            // versions, so it is not repeated.
            BaseOobeFragment initialFragment;

            if (initMode) {
                // 初期設定モード
                initialFragment = new StartFragment();
            } else {
                // BLEスキャン・接続モード
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && !adapter.isEnabled()) {
                    // BTが無効になっている場合
                    initialFragment = new BluetoothEnableFragment();
                } else {
                    // その他
                    initialFragment = new BluetoothPairingFragment();
                }
            }

            fragmentTransaction.replace(R.id.oobe_fragment_root, initialFragment);
            fragmentTransaction.commit();

            // Bluetooth LE 非対応デバイスの場合はアプリを終了する
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DialogHelper.showMessageDialogWithListeners(this,
                        getString(R.string.error_dialog_title_not_support),
                        getString(R.string.error_dialog_not_support),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                OobeMainActivity.this.finish();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                OobeMainActivity.this.finish();
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

		// パーミッションダイアログの表示中・パーミッション要求中は開始フラグメントを表示しない
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
				&& !BluetoothPermissionDialog.isShowing(getSupportFragmentManager())
				&& !permissionRequested) {
			showInitialFragment();
		}
    }
}
