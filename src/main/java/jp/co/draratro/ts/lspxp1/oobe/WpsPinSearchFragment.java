/*
 * Runs WPS PIN setup with the device over BLE. Once the activity is created, a background thread
 * switches the device to home mode, asks it for a WPS PIN, starts a two-minute wait on the
 * WpsSession and shows the PIN. The session callback sends success to the completed screen, after
 * caching the connection and saving its IP address. Cancellation goes back to the Wi-Fi connect
 * screen, and any other error leads to a retry dialog that returns to the PIN guide.
 * OobeMainActivity's WPS-PIN flag is set once the PIN is issued and cleared when a result arrives
 * or after a cancel's exit call returns.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.ViewUtil;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

/**
 * WPS PIN設定開始を表示するためのFragmentクラス
 * WPS method のうちの PINの方法、がPushとの違い
 * View生成後に WPS Pinモードに入ってPINコード画面表示、WPS部分の処理を実行する
 */
public class WpsPinSearchFragment extends BaseOobeFragment {

    /** WPSセッション */
    WifiConnectTask.WpsSession wpsSession = new WifiConnectTask.WpsSession(true);

    /**
     * The two thread fields double as guards: non-null means that work is running, so a repeated
     * call returns at once. Each thread clears its own field when it ends.
     */
    Thread searchThread;
    Thread cancelThread;
    TextView pinDisplay;

    /**
     * Called when WPS session succesfully connects.
     * If WPS returns a WifiConnection then the IP address is saved
     * @param conn WifiConnection of the connected device, or null
     */
    private void onWpsConnected(final WifiConnection conn) {
        // Caches the connection for DEVICE_WIFI_GET and stores the device IP before moving on.
        // When conn is null, only the navigation happens, with an empty bundle.
        WpsPinCompletedFragment nextFragment = new WpsPinCompletedFragment();
        Bundle bundle = new Bundle();
        if (conn != null) {
            BleCache.putValue(BleCommandType.DEVICE_WIFI_GET, conn);
            try {
                DeviceAddressStore.saveAddress(getContextEx(), conn.ip);
            } catch (IllegalAccessException iae) {
            }

            bundle.putString("key_ssid_wps", conn.ssid);
        }
        replaceFragmentWithArgs(nextFragment, bundle);
    }

    /**
     * Shows the WPS error dialog and returns to the PIN guide screen
     */
    private void showWpsRetry() {
        // Called from the search thread and from the session callback, so the PIN fade-out is
        // posted to the UI thread. Dismissing the dialog in any way returns to the PIN guide to
        // start over.
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.fadeOut(pinDisplay, 0L);
                }
            });

            String title = getContextEx().getString(R.string.error_dialog_title_wps_connect);
            String msg = getContextEx().getString(R.string.error_dialog_connect_retry);
            DialogHelper.showMessageDialogWithListeners(getActivityEx(), title, msg,
                    null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            replaceFragment(new WpsPinFragment());
                        }
                    });
        } catch (IllegalAccessException iae) {
            // nothing
        }
    }

    private void waitForWpsResult() {
        try {
            // Waits up to 120000 ms, two minutes, for the device to report the WPS result. The
            // callback clears the active flag first, whatever the outcome.
            wpsSession.startWaiting(getContextEx(), null, 120000L, new WifiConnectTask.WpsSession.WpsResultCallback() {
                @Override
                public void onResult(BleError error, WifiConnection conn, WifiConnectTask.WpsSession session) {
                    OobeMainActivity.setWpsPinActive(false);

                    // NONE is success, and CANCELED returns to the Wi-Fi screen without an error
                    // dialog. Every other code shows the retry dialog.
                    switch (error.code) {
                        case NONE:
                            onWpsConnected(conn);
                            break;
                        case CANCELED:
                            // wps setting is canceled, go back to wifi setting screen
                            replaceFragment(new WifiConnectFragment());
                            break;
                        default:
                            // WPS connection failed, show error message
                            showWpsRetry();
                            break;
                    }
                }

                // not used here
                @Override
                public void onConnected(WifiConnection conn) {
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void startWpsPin() {
        // Called from onActivityCreated; the guard stops a second search while one is running.
        if (searchThread != null) {
            return;
        }
        // The PIN view stays hidden until a PIN has been received.
        ViewUtil.fadeOut(pinDisplay, 0L);
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 設定開始時に3回トライします
                int retryCount = 3;
                // Up to three attempts. A failure that shows no dialog is retried, and after the
                // third such failure showWpsRetry runs. Trace: the checks take retryCount 3→2, 2→1
                // and 1→0, so the retry dialog fires when the third attempt fails with retryCount
                // at 0.
                while (retryCount-- > 0) {
                    try {
                        // Home mode is entered before the PIN request; the string returned by
                        // enterWpsPin is shown to the user as the PIN.
                        BleAccess.getConnection(getContextEx()).getSocIfs().enterHomeMode();
                        final String message = BleAccess.getConnection(getContextEx())
                                .getWebApiPassThroghtIfs().enterWpsPin();

                        // The flag and the result wait are set up before the PIN appears on
                        // screen.
                        OobeMainActivity.setWpsPinActive(true);
                        waitForWpsResult();

                        // WPS PINコードを表示する
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pinDisplay.setText(message);
                                ViewUtil.fadeIn(pinDisplay);
                            }
                        });
                        // 無限ループとならないようPINコード返却後は処理を抜けます
                        break;

                    } catch (BleError e) {
                        // A non-null return means an error dialog was shown, which ends the loop;
                        // null means a silent error that is retried.
                        if (BleErrorDialogs.showErrorDialog(getFragment(), e) == null) {
                            // エラーダイアログが表示されないエラーの場合は処理を再試行します
                            if (retryCount <= 0) {
                                showWpsRetry();
                            }
                        } else {
                            // その他コマンド実行時のエラーではスレッドを抜けます
                            break;
                        }
                    } catch (IllegalAccessException iae) {
                        // ignore
                    }
                }
                // Cleared when the loop ends so startWpsPin can run again.
                searchThread = null;
            }
        });

        searchThread.start();
    }

    /**
     * cancel WPS
     */
    private void cancelWps() {
        // Ignored while a cancel is already running.
        if (cancelThread != null) {
            return;
        }
        cancelThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = getContextEx();
                    // The session is cancelled and the screen replaced before the device is told
                    // to leave PIN mode, so navigation does not wait on that BLE call.
                    wpsSession.cancel();
                    replaceFragment(new WifiConnectFragment());
                    BleAccess.getConnection(context).getWebApiPassThroghtIfs().exitWpsPin();
                    OobeMainActivity.setWpsPinActive(false);

                } catch (BleError error) {
                } catch (IllegalAccessException iae) {
                    // no context, so nothing
                } finally {
                    // Cleared in finally, so a later cancel can run whatever the outcome.
                    cancelThread = null;
                }
            }
        });
        cancelThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting here, after onCreateView, means pinDisplay is already bound when the search
        // thread uses it.
        startWpsPin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oobe_wps_pin_searching, container, false);

        pinDisplay = (TextView) view.findViewById(R.id.wps_pincode);

        // キャンセルボタン
        CommonFooterButton cancelButton = (CommonFooterButton) view.findViewById(R.id.oobe_start_wps_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelWps();
            }
        });

        return view;
    }

}
