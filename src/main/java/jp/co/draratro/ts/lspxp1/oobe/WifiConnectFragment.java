/*
 * Drives the Wi-Fi setup screen of the setup flow. It reads the phone's current Wi-Fi network
 * through WifiMonitor, shows its SSID, and shows a password field when the status calls for one.
 * It then sends the SSID and password to the device through a WifiConnectTask. connect runs on
 * every resume and on each reachability change: without phone Wi-Fi it only shows a hint,
 * otherwise it fills the form at once or shows a loading overlay until scanListener delivers a
 * status. Pressing the connect button starts the task and a timer-driven progress bar. Success
 * turns the button into a link to the on/off setting screen, failure restores the form and shows
 * an error dialog, and the WPS link offers Push or PIN setup.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DialogHelper;
import app.util.KeyboardVisibilityWatcher;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import app.util.ViewUtil;
import app.util.WifiMonitor;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxp1.util.view.PasswordEdit;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * Fragment to select/enter Wifi network and connect.
 *
 * Wi-Fi クレデンシャルの設定処理用Fragmentクラス
 */
public class WifiConnectFragment extends BaseOobeFragment implements WifiMonitor.ReachabilityListener {
    /** ログ用タグ */
    private static final String TAG = "jp.co.draratro.ts.lspxp1.oobe.i";

    /** Wi-Fi接続処理タスク */
    private WifiConnectTask connectTask = null;
    /** SSID */
    private String ssid;
    /** 選択したSSIDのセキュリティ状況. true:暗号化あり */
    private boolean secured;
    /** Wi-Fi状態の取得を開始したか */
    private boolean connecting;

    /** Animation duration to use once a pending Wi-Fi status arrives */
    private int pendingWaitMs;
    /**
     * Listener for WifiMonitor to notify us when WifiStatus is available
     */
    private final WifiMonitor.ScanCallback scanListener = new WifiMonitor.ScanCallback() {
        // Applies a late scan result only while the fragment is attached and the loading overlay
        // from connect is still showing. A result that arrives after the fragment left, or after
        // the form was already filled directly, is dropped. pendingWaitMs carries the fade
        // duration that connect was called with.
        @Override public void onResult(WifiMonitor.WifiStatus status) {
            if (isAdded() && loadingOverlay.isShowing()) {
                applyScanResult(status, pendingWaitMs);
                // Hides the overlay once the form is filled, so it is visible only while a status
                // is awaited.
                loadingOverlay.fadeOutFromAnyThread(getActivity());
            }
        }
    };

    /**
     * Two alternative panels: connectionMessage holds the SSID and password form,
     * noConnectionMessage the hint shown without phone Wi-Fi. applyScanResult and showSameApHint
     * each fade one in and the other out.
     */
    private LinearLayout connectionMessage, noConnectionMessage;
    /** 接続先ネットワーク名 */
    private TextView ssidText;
    /** 接続先ネットワーク名 caption */
    private TextView ssidCaption;
    /** Wi-Fi接続パスワード入力フィールド */
    private PasswordEdit passwordEdit;
    /** OOBEメインメッセージ領域 */
    private TextView mainMessage;
    /** OOBEサブメッセージ領域 */
    private TextView subMessage;
    /** プログレスパー */
    private ProgressBar progressBar;
    /** ステータス表示領域 */
    private TextView statusText;
    /** ヘッダー領域 */
    private TextView headerView;
    /** 接続処理実行ボタン */
    private CommonFooterButton nextButton;
    /** 処理中オーバーレイ */
    private ProgressOverlay loadingOverlay;

    /** スキップボタン */
    private CommonFooterButton skipButton;

    /** WPS設定メニューリンク */
    private TextView wpsLink;

    /**
     * Shows error dialog when Wi-Fi connection fails
     * @param fragment base fragment which holds the activity
     */
    private static void showWpsError(final BaseOobeFragment fragment) {
        // Used for any failure reported by WifiConnectTask.onError, with the WPS connect title and
        // the network connection error text. The strings come from the application context, while
        // the dialog is anchored to the fragment's activity.
        FragmentActivity activity = fragment.getActivity();
        Context context = activity.getApplicationContext();

        DialogHelper.showMessageDialog(activity,
                context.getString(R.string.error_dialog_title_wps_connect),
                context.getString(R.string.error_network_connection));
    }

    /**
     * ソフトウェアキーボード非表示
     * @param view view holding the window token
     */
    private void hideKeyboard(final View view) {
        // Closes the soft keyboard of the given view's window; HIDE_NOT_ALWAYS leaves it open if
        // it was forced open.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * キーボードに被ってしまうメッセージ領域を消す。
     */
    private void hideHeaderMessages() {
        // Called when the keyboard appears; showMessages brings these views back when it hides.
        headerView.setVisibility(View.GONE);
        mainMessage.setVisibility(View.GONE);
        subMessage.setVisibility(View.GONE);
    }

    /**
     * 接続処理実施中か判別する。
     * @return true:プログレス完了済み、または接続処理実行中
     */
    private boolean isConnectInProgress() {
        // Progress reaches the maximum only in showConnected, because the timer caps it one below,
        // so the first test means a connection already succeeded. The second test means an attempt
        // is running. In both cases connect leaves the screen alone, so, for example, a
        // reachability change after success does not refill the form.
        return (progressBar.getMax() == progressBar.getProgress())
                || (connectTask != null);
    }

    /**
     * Shows the hint for the case that the phone is not connected to Wi-Fi
     * @param duration length of animation to fade in note
     */
    private void showSameApHint(final int duration) {
        // If formatting throws IllegalAccessException, mainMessage keeps its previous text while
        // the panels still switch.
        try {
            String message = MessageFormatter.format(getContextEx(), R.string.info_connect_same_ap, getContextEx().getString(R.string.name_product));
            mainMessage.setText(message);
        } catch (IllegalAccessException iae) {
        }

        // Hides the form and the connect button, so nothing can be submitted without phone Wi-Fi.
        ViewUtil.fadeOut(connectionMessage, 0L);
        ViewUtil.fadeIn(noConnectionMessage, duration);
        ViewUtil.fadeOut(nextButton, 0L);
        ViewUtil.fadeOut(subMessage, 0L);
    }

    /**
     * Load results of Wifi scan into UI
     * @param status scanned WifiStatus
     */
    private void applyScanResult(WifiMonitor.WifiStatus status, int duration) {
        // ssid feeds the later WifiConnectTask. secured is taken from the status's isConnected
        // flag and decides whether a password is needed and whether showMessages restores
        // subMessage.
        ssid = status.getSsid();
        secured = status.isConnected();
        ssidText.setText(ssid);
        mainMessage.setText(getString(R.string.oobe_title_connect_same_ap,
                getString(R.string.name_product)));
        ViewUtil.fadeIn(nextButton, duration);
        ViewUtil.fadeIn(connectionMessage, duration);
        ViewUtil.fadeOut(noConnectionMessage, 0L);
        // When the password field is shown, the button stays disabled until at least one character
        // is entered, and the TextWatcher in onCreateView keeps that in step. Otherwise the button
        // is enabled at once. Example: a status with isConnected true and an empty field leaves
        // the button disabled.
        if (secured) {
            ViewUtil.fadeIn(passwordEdit, duration);
            ViewUtil.fadeIn(subMessage, duration);
            ViewUtil.fadeIn(wpsLink, duration);
            nextButton.setEnabled(passwordEdit.getInputWordCount() != 0);
        } else {
            ViewUtil.fadeOut(passwordEdit, 0L);
            ViewUtil.fadeOut(subMessage, 0L);
            ViewUtil.fadeOut(wpsLink, 0L);
            nextButton.setEnabled(true);
        }
    }

    /**
     * メッセージ領域を表示する
     */
    private void showMessages() {
        // Counterpart of hideHeaderMessages; subMessage is restored only for a secured network,
        // since applyScanResult hides it otherwise.
        headerView.setVisibility(View.VISIBLE);
        mainMessage.setVisibility(View.VISIBLE);
        if (secured) {
            subMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WPS設定メニューを開く。
     * WPS PushとWPS Pinの選択肢から選択させる。
     * @param fragment WifiConnectFragment
     */
    private void showWpsMenu(final BaseOobeFragment fragment) {
        // getActivityEx and getContextEx may throw IllegalAccessException, in which case no menu
        // appears.
        try {
            final FragmentActivity activity = fragment.getActivityEx();
            final Context context = fragment.getContextEx();
            DialogHelper.showItemsDialog(activity,
                    context.getString(R.string.button_connect_wps),
                    new CharSequence[]{context.getString(R.string.button_wps_push), context
                            .getString(R.string.button_wps_pin)},
                    new DialogHelper.ItemSelectListener() {
                        // The index follows the item array above: 0 opens the Push guide and 1 the
                        // PIN guide. Any other index only closes the dialog without navigating.
                        @Override public void onItemSelected(int index) {
                            BaseOobeFragment next;
                            DialogHelper.dismissMessageDialog(activity);
                            switch (index) {
                                // 0: WPS Push, 1: WPS PIN
                                case 0:
                                    next = new WpsSettingFragment();
                                    break;
                                case 1:
                                    next = new WpsPinFragment();
                                    break;
                                default:
                                    return;
                            }
                            replaceFragment(next);
                        }
                    }, null);
        } catch (IllegalAccessException iae) {
            // do nothing.
        }
    }

    /**
     * 接続プログレス表示を開始し、22msごとに表示を更新する
     * 30秒で最大値の手前まで進める
     */
    private void startProgressTimer(final Timer timer) {
        // set initial setting, clear all
        progressBar.setProgress(0);
        // Each 22 ms tick adds 22 to count, and the UI-thread update sets progress to
        // max*count/30000, capped at max-1. Example with max 100: after 15000 ms it shows 50, and
        // from 29700 ms it stays at 99 until showConnected sets 100. The cap keeps
        // isConnectInProgress from reading the timer as success. The task callbacks cancel this
        // timer.
        timer.scheduleAtFixedRate(new TimerTask() {
            int i_wait = 30 * 1000;
            int span = 22 * 1;
            long count = 0L;

            @Override
            public void run() {
                count += span;
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getMax() times a long count is computed in long arithmetic, and
                            // multiplying before dividing keeps early ticks from truncating to
                            // zero.
                            long cal = (progressBar.getMax() * count) / i_wait;
                            progressBar.setProgress((int) Math.min(progressBar.getMax() - 1, cal));
                        }
                    });
                } catch (IllegalAccessException iae) {
                    // ignore
                }
            }
        }, 0, 22);
    }

    /**
     * Load the Wi-Fi status of the phone into the UI
     * @param duration length of the fade-in animation
     * @param fake_it true to proceed even if the phone's Wi-Fi is not connected
     */
    private void connect(final int duration, boolean fake_it) {
        // 接続処理を実行しているか判別する。実行中に無効化する
        if (isConnectInProgress()) {
            // A running attempt or a finished connection blocks any refresh from resume or
            // reachability events.
            return;
        }

        // Without Wi-Fi only a hint is shown; otherwise wait for the Wi-Fi status if it is not available yet
        if (WifiMonitor.isWifiConnected(getActivity()) || fake_it) {
            // fake_it lets onReachabilityChanged force this path when it reports the network as
            // reachable, even if isWifiConnected says no.
            connecting = true;
			WifiMonitor.WifiStatus status = WifiMonitor.startMonitoring(getContext().getApplicationContext(),
																		scanListener);
			// A non-null status is ready now and fills the form. null means the result comes later
			// through scanListener, so the overlay and an accessibility announcement cover the
			// wait, and the duration is stored for that callback.
			if (status != null) {
				applyScanResult(status, duration);
			} else {
				loadingOverlay.fadeIn();
				ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
				pendingWaitMs = duration;
			}
        } else {
            // Without phone Wi-Fi only the same-access-point hint is shown.
            connecting = false;
            showSameApHint(duration);
        }
    }

    /**
     * リセットUI
     * @param context context
     */
    private void resetConnectUi(Activity context) {
        // Returns the screen to its pre-connect state after a failure. The Activity is passed in
        // because it was captured before posting to the UI thread.
        progressBar.setProgress(0);
        statusText.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        skipButton.setEnabled(true);
        passwordEdit.setEnabled(true);
        wpsLink.setEnabled(true);
        wpsLink.setTextColor(ContextCompat.getColor(context,
                R.color.link_text_color));
    }

    /**
     * 接続中UI
     */
    private void showConnecting() {
        // Locks every input while a WifiConnectTask runs, so the password cannot change
        // mid-attempt; resetConnectUi or showConnected undo this.
        statusText.setVisibility(View.VISIBLE);
        ToastHelper.announce(getContext(), getString(R.string.dialog_connecting));
        passwordEdit.setEnabled(false);
        nextButton.setEnabled(false);
        skipButton.setEnabled(false);
        wpsLink.setEnabled(false);
        wpsLink.setTextColor(ContextCompat.getColor(
                getActivity(), R.color.disabled_text_color));
    }

    /**
     * 接続完了UI
     */
    private void showConnected() {
        // プログレスバーを最大にする
        progressBar.setProgress(progressBar.getMax());

        // Setting progress to the maximum just above is what isConnectInProgress later reads as
        // success.
        statusText.setText(getString(R.string.oobe_wifi_progress_complete));

        // メッセージ文言/ボタンラベルを書き換える
        mainMessage.setText(getString(R.string.oobe_info_connected_wifi,
                getString(R.string.name_product)));
        ToastHelper.announce(getContext(), getString(R.string.oobe_info_connected_wifi,
                getString(R.string.name_product)));
        subMessage.setVisibility(View.GONE);
        ssidCaption.setVisibility(View.GONE);
        ssidText.setVisibility(View.GONE);
        passwordEdit.setVisibility(View.GONE);
        wpsLink.setVisibility(View.GONE);
        // The same button is relabelled and its click listener replaced, so from now on it leads
        // to the on/off setting screen instead of starting another connection.
        nextButton.setText(getString(R.string.button_next));

        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new OnOffSettingFragment());
            }
        });
    }

    @Override
    public void onReachabilityChanged(boolean reachable) {
        // Re-runs connect with a 345 ms fade. reachable is passed as fake_it, so true forces the
        // status lookup, while false falls back to the phone's own Wi-Fi check.
        connect(345, reachable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on entry even though the screen has a password field.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views and wires the password watcher, WPS link, connect, skip and keyboard
        // listeners. The connect button is left disabled until applyScanResult decides.
        final View view = inflater.inflate(R.layout.fragment_oobe_wifi_connect, container,
                false);
        headerView = view.findViewById(R.id.oobe_header_area);

        // Wi-Fi接続機器の設定メッセージ領域
        connectionMessage = view.findViewById(R.id.msg_connection);

        noConnectionMessage = view.findViewById(R.id.msg_no_connection);

        // Wi-Fi接続機器の設定メッセージ領域 SSID
        ssidCaption = view.findViewById(R.id.ssid_caption);
        ssidText = view.findViewById(R.id.text_ssid);

        // Wi-Fi接続処理 パスワード入力領域
        passwordEdit = view.findViewById(R.id.oobe_password);

        mainMessage = view.findViewById(R.id.oobe_wifi_connect_main);
        subMessage = view.findViewById(R.id.oobe_wifi_connect_sub);

        progressBar = view.findViewById(R.id.wifi_connect_progress_bar);
        statusText = view.findViewById(R.id.oobe_wifi_connect_status);

        // WPS link
        wpsLink = view.findViewById(R.id.link_connect_wps);

        // Attached here but shown only by connect while a Wi-Fi status is pending.
        loadingOverlay = ProgressOverlay.attach(getActivity(), view);

        passwordEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 入力文字列が1文字以上あれば有効、それ以外は無効にする
                nextButton.setEnabled(passwordEdit.getInputWordCount() != 0);
            }
        });

        //WPS Link用ボタンの設定
        wpsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWpsMenu(WifiConnectFragment.this);
            }
        });

        nextButton = view.findViewById(R.id.oobe_wifi_connect);
        // Messages are shown before the guard, so a header hidden by the keyboard comes back even
        // when the tap is ignored because a task is running.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                //ソフトウェアキーボード非表示
                hideKeyboard(v);

                //接続処理結果メッセージ領域表示
                showMessages();

                //接続処理中なら何もしない
                if (connectTask != null) {
                    return;
                }

                final String password = passwordEdit.getPassword();
                // A new Timer for each attempt; both callbacks cancel it, and a cancelled Timer
                // cannot be scheduled again.
                final Timer timer = new Timer();

                // 接続処理タスクを生成する
                connectTask = new WifiConnectTask(WifiConnectFragment.this.getActivity(), ssid, password, new WifiConnectTask.ConnectListener() {
                    @Override
                    public void onSuccess() {
                        // UI work is posted to the main thread, and connectTask is cleared there
                        // only after showConnected has set progress to the maximum, so
                        // isConnectInProgress never sees a gap.
                        timer.cancel();
                        try {
                            WifiConnectFragment.this.getActivityEx().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {                           // 接続完了UI
                                    showConnected();
                                    connectTask = null;
                                }
                            });
                        } catch (IllegalAccessException iae) {
                            // Without an activity the UI cannot be updated, but the task reference
                            // is still cleared so a later tap can start again.
                            connectTask = null;
                        }
                    }

                    @Override
                    public void onError(BleError error) {
                        timer.cancel();
                        try {
                            final Activity activityEx = getActivityEx();
                            activityEx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 接続処理前のUIに戻す
                                    resetConnectUi(activityEx);
                                }
                            });
                        } catch (IllegalAccessException iae) {
                            // ignore
                        }
                        // エラーダイアログ表示
                        showWpsError(WifiConnectFragment.this);
                        // Cleared after the dialog, so the user can retry with the restored form.
                        connectTask = null;
                    }
                });
                // プログレス表示タイマ開始
                startProgressTimer(timer);

                // 接続処理を開始し、接続中UIに切り替える
                connectTask.start();
                // The timer was started just before, so progress counts up from 0 while the inputs
                // are locked.
                showConnecting();
            }
        });

        // 接続ボタンデフォルトの disable
        nextButton.setEnabled(false);

        // process user skip action
        skipButton = (CommonFooterButton)view.findViewById(R.id.oobe_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping moves on to the on/off setting screen without configuring Wi-Fi.
                replaceFragment(new OnOffSettingFragment());
            }
        });

        // キーボードの表示を監視する
        new KeyboardVisibilityWatcher(view, new KeyboardVisibilityWatcher.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShown() {
                // The header and messages would be covered by the keyboard, so they are hidden
                // while it shows.
                hideHeaderMessages();
            }

            @Override
            public void onKeyboardHidden() {
                showMessages();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregisters under the same TAG key that onResume registers with, so reachability
            // callbacks stop while paused.
            WifiMonitor.removeListener(getContextEx(), TAG);
        } catch (IllegalAccessException iae) {
            // ignore
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the form without a fade each time the screen resumes, then registers for
        // reachability changes.
        connect(0, false);
        try {
            WifiMonitor.addListener(getContextEx(), TAG, this);
        } catch (IllegalAccessException iae) {
            // ignore
        }
    }
}
