/*
 * Screen that asks for Bluetooth to be turned on and moves the setup flow forward once the adapter
 * reports enabled. Below API 33 (TIRAMISU), the ON button calls BluetoothAdapter.enable() and
 * polls every 100 ms. From API 33 the button does nothing; checkEnabledState, called from
 * onResume, does the polling instead. Both paths pick the same next screen: finish or Wi-Fi
 * connect in init mode with a paired device, pairing otherwise. handler and enableChecker are
 * shared between UI callbacks and onDestroy under lock3, and clearing handler ends all polling.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppHelper;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * BT有効化画面のFragment
 *
 */
public class BluetoothEnableFragment extends BaseOobeFragment {

    /**
     * ローカルBTアダプター
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * UIスレッドハンドラー
     */
    private Handler handler = null;
    /**
     * ON状態確認処理
     */
    private Runnable enableChecker = null;
    /**
     * オブジェクトロック変数
     */
    private final Object lock3 = new Object();

    /**
     * The handler is created here on the UI thread, so every posted check runs on that thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // オブジェクトの生成
        View view = inflater.inflate(R.layout.fragment_oobe_bt_enable, container, false);
        // ローカルBluetoothアダプター初期化
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // UIスレッドハンドラー生成
        handler = new Handler();

        // The cast assumes the host is OobeMainActivity; its init mode decides whether cancelling
        // is offered.
        final OobeMainActivity activity = (OobeMainActivity) getActivity();

        CommonFooterButton cancelButton = (CommonFooterButton) view.findViewById(R.id.oobe_cancel_button);
        View centerLine = view.findViewById(R.id.center_line);
        // In init mode there is no cancel option: the cancel button and its divider line are
        // removed from the layout.
        if (activity.isInitMode()) {
            cancelButton.setVisibility(View.GONE);
            centerLine.setVisibility(View.GONE);
        } else {
            // キャンセルボタン処理登録
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Outside init mode, cancelling abandons the whole setup through the host
                    // activity.
                    activity.abortAndFinish();
                }
            });
        }

        // BT ON処理用テキスト
        TextView text = (TextView) view.findViewById(R.id.oobe_bt_on);
        // The default text is formatted with the app's display name; from API 33 it is overwritten
        // by a text without that name.
        text.setText(getString(R.string.oobe_info_bt_on, AppHelper.getAppNameDisplay(getActivity())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            text.setText(getString(R.string.oobe_info_bt_on_replace));
        }

        // 「ON」ボタン
        CommonFooterButton enableButton =
                (CommonFooterButton) view.findViewById(R.id.bt_enable_button);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 33 the button does nothing here; enabling is detected by
                // checkEnabledState instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return;
                }
                // ON指令送信
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() is requested only when the adapter is off. Polling starts either
                    // way, so an adapter that is already on navigates on the first check.
                    bluetoothAdapter.enable();
                }
                // ON状態確認処理
                enableChecker = new Runnable() {

                    @Override
                    public void run() {
                        // ON状態判定
                        if (bluetoothAdapter.isEnabled()) {
                            try {
                                // Resolving the activity can fail if the fragment was detached
                                // during the delay; the exception is swallowed and no transition
                                // happens.
                                boolean isInit = ((OobeMainActivity) getActivityEx()).isInitMode();
                                if (isInit && hasPairedDevice()) {
                                    // A paired device in init mode skips pairing. Past step two
                                    // the flow goes straight to the finish screen tagged with
                                    // FinishFragment.TAG; otherwise it goes to Wi-Fi setup.
                                    if (!OobeMainActivity.isBeforeStepTwo()) {
                                        replaceFragment(new FinishFragment(), FinishFragment.TAG);
                                    } else {
                                        // ペアリング済みの場合
                                        replaceFragment(new WifiConnectFragment());
                                    }

                                } else {
                                    // ペアリング画面遷移
                                    replaceFragment(new BluetoothPairingFragment());
                                }

                            } catch (IllegalAccessException e) {
                            }
                        } else {
                            // While still off, the check reschedules itself for 100 ms later; for
                            // example, an adapter that takes 2 s to come up is checked about 20
                            // times. Removing first keeps at most one pending check, and a null
                            // handler after onDestroy ends the loop.
                            synchronized (lock3) {
                                if (handler != null) {
                                    // ON状態を確認したい場合は再実行
                                    handler.removeCallbacks(enableChecker);
                                    handler.postDelayed(enableChecker, 100);
                                }
                            }
                        }
                    }
                };
                // The first check is delayed by 100 ms rather than run at once.
                synchronized (lock3) {
                    if (handler != null) {
                        // 実行
                        handler.postDelayed(enableChecker, 100);
                    }
                }
            }
        });
        // BLE再接続フラグリセット
        try {
            // Each time the view is created, the BT restart flag kept by BluetoothPairingFragment
            // is cleared; a detached fragment skips this.
            BluetoothPairingFragment.setBtRestartFlag(getContextEx(), false);
        } catch (IllegalAccessException e) {
            // fall-through
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending check and drops both references under lock3, so a check that is
        // already running sees a null handler and does not repost.
        synchronized (lock3) {
            if (handler != null) {
                // UIスレッドハンドラーに登録された確認処理をクリア
                handler.removeCallbacks(enableChecker);
                // 参照クリア
                handler = null;
                enableChecker = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so a change made while the screen was in the background is
        // noticed at once.
        checkEnabledState();
    }

    /**
     * Acts only on API 33 and later; on older versions it returns without doing anything, because
     * the button handler does the polling there.
     */
    private void checkEnabledState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // ON状態判定
            if (bluetoothAdapter.isEnabled()) {
                try {
                    // Same next-screen choice as the button's checker: init mode plus a paired
                    // device skips pairing.
                    if (((OobeMainActivity) getActivityEx()).isInitMode() && hasPairedDevice()) {
                        if (!OobeMainActivity.isBeforeStepTwo()) {
                            replaceFragment(new FinishFragment(), FinishFragment.TAG);
                        } else {
                            // ペアリング済みの場合
                            replaceFragment(new WifiConnectFragment());
                        }

                    } else {
                        // ペアリング画面遷移
                        replaceFragment(new BluetoothPairingFragment());
                    }

                } catch (IllegalAccessException e) {
                }
            } else {
                synchronized (lock3) {
                    if (handler != null) {
                        // The Runnable is created lazily and reused. It calls this method again,
                        // so polling continues at 100 ms intervals until the adapter is on or
                        // onDestroy clears handler.
                        if (enableChecker == null) {
                            enableChecker = new Runnable() {
                                @Override
                                public void run() {
                                    checkEnabledState();
                                }
                            };
                        }
                        // ON状態を確認したい場合は再実行
                        handler.removeCallbacks(enableChecker);
                        handler.postDelayed(enableChecker, 100);
                    }
                }
            }
        }
    }
}
