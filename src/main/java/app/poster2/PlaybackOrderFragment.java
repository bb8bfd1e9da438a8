package app.poster2;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.base.BaseFragment;
import app.ble.BleCommandDefs.BleCommandType;
import app.log.Logger;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums.SortOrder;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;

public class PlaybackOrderFragment extends BaseFragment {
    private ProgressOverlay toolbarController;
    private RadioGroup orderGroup;
    private PosterOrderManager orderManager;

    private View progressView;
    private static final String logTag = "l.d";
    /**
     * 選択している再生順のアイテムID
     */
    private int selectedItemId = -1;

    /**
     * Bluetooth通信エラーが発生した場合に呼び出されます。
     * Dialog表示が行われる場合はここに書くと良い
     *
     * @param command エラー発生時にどの機能を呼び出していたかが格納されています
     */
    private void showBleError(final BleCommandType command) {
        if (!isAdded()) return;
        // 設定画面へ戻る場合、progress表示を消す
        if (toolbarController.isShowing() || progressView.getVisibility() == View.VISIBLE) {
            showBleErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (command) {
                        // A failed read leaves nothing to show, so the screen closes.
                        case POSTER_PLAYBACK_ORDER_GET:
                            progressView.setVisibility(View.GONE);
                            popBackStack2();
                            break;
                        // A failed write puts the radio check back on the last confirmed
                        // selection.
                        case POSTER_PLAYBACK_ORDER_SET:
                            toolbarController.fadeOutFromAnyThread(getActivity());
                            checkOrderItem(selectedItemId);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread, because PosterOrderManager posts through runOnUiThread.
     */
    private void onPlaybackOrderInfo(BleCommandType command, String value) {
        switch (command) {
            case POSTER_PLAYBACK_ORDER_GET:
                showProgress(false); // 取得中の表示を終了
                saveOrder(value);
                checkOrderItem(selectedItemId);
                break;
            case POSTER_PLAYBACK_ORDER_SET:
                toolbarController.fadeOut();
                saveOrder(value);
                break;
        }
    }

    /**
     * Maps the device's order to SortOrder, stores it and updates selectedItemId. Priority is not
     * kept. It is replaced by the last stored order, and a set request is sent for it.
     */
    private void saveOrder(String value) {
        Logger.debug(logTag, "save order : " + value);
        SortOrder sortOrder = SortOrder.Invalid;
        PlaybackOrder order = PlaybackOrder.getEnumName(value);
        switch (order) {
            case Random:
                sortOrder = SortOrder.Random;
                break;
            case Descending:
                sortOrder = SortOrder.Descending;
                break;
            case Ascending:
                sortOrder = SortOrder.Ascending;
                break;
            case Priority:
                SortOrder lastOrder;
                try {
                    // If the fragment is detached, nothing is saved and selectedItemId is left
                    // unchanged.
                    lastOrder = PosterUtils.getLastOrderForSlideshow(getContextEx());
                } catch (IllegalAccessException e) {
                    //Fragmentが死んでいる場合は何もしない
                    return;
                }
                // sortOrder is still Invalid here, so a stored Invalid order falls back to Random.
                if (lastOrder == sortOrder) {
                    lastOrder = SortOrder.Random;
                }
                sortOrder = lastOrder;
                selectedItemId = PosterUtils.getItemId(sortOrder);
                applyOrder(selectedItemId);
                break;
            default:
                selectedItemId = -1;
                break;
        }
        try {
            PosterUtils.setLastOrderForSlideshow(getContextEx(), sortOrder);
        } catch (IllegalAccessException e) {
            //Fragmentが死んでいる場合は何もしない
        }
        selectedItemId = PosterUtils.getItemId(sortOrder);

    }

    /**
     * Converts an item ID to a radio ID and then to a PlaybackOrder. An Invalid result sends
     * nothing.
     */
    private void applyOrder(int itemId) {
        int radioId = PosterUtils.getOrderId(itemId);
        PlaybackOrder order = PosterUtils.convertPlaybackOrderInfo(radioId);
        if (order == PlaybackOrder.Invalid) {
            // エラーの場合は何もしない
            return;
        }
        if (orderManager != null) {
            orderManager.requestSetOrder(order);
        }
    }

    /**
     * The listener is detached while checking. Otherwise a programmatic check would fire
     * onCheckedChanged and send a set request.
     */
    private void checkOrderItem(int check) {
        if (!isAdded()) return;
        if (orderGroup != null) {
            orderGroup.setOnCheckedChangeListener(null);
            orderGroup.check(check);
            orderGroup.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * Progress and the radio group are shown one at a time. Both views are assumed to be inflated
     * already.
     */
    private void showProgress(boolean showProgress) {
        if (!isAdded()) return;
        if (showProgress) {
            orderGroup.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
        } else {
            progressView.setVisibility(View.GONE);
            orderGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderManager = new PosterOrderManager(getActivity());
        orderManager.setListener(new PosterOrderManager.Listener() {
            @Override
            public void onNotifyBleError(BleCommandType command) {
                showBleError(command);
            }

            @Override
            public void onNotifyPlaybackOrderInfo(BleCommandType command, String value) {
                onPlaybackOrderInfo(command, value);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poster_slideshow_62, container, false);
        setToolBar((android.support.v7.widget.Toolbar) rootView.findViewById(R.id.poster_slideshow_toolbar));
        setToolbarTitle(R.string.poster_fragment_title_playback_order);
        showToolbarUpNavigation(true);

        // 戻るキーを受け取るためにフォーカスを設定する
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                // 戻るキー
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    // The back key is consumed while the set overlay is showing, so the screen
                    // cannot be left in the middle of a write.
                    return toolbarController.isShowing();
                }
                return false;
            }
        });
        toolbarController = ProgressOverlay.attach(getActivity(), rootView);
        orderGroup = (RadioGroup) rootView.findViewById(R.id.group_order);
        orderGroup.setOnCheckedChangeListener(checkedChangeListener);
        progressView = rootView.findViewById(R.id.web_poster_order_progress_view);

        // 「再生順序」Toast(poster_fragment_title_playback_order)の表示
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_playback_order));
        }
        return rootView;
    }


    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // -1 means the check was cleared. Nothing is sent for that.
            if (i != -1) {
                int radioButtonId = orderGroup.getCheckedRadioButtonId();
                // Re-selecting the confirmed order sends no request.
                if (selectedItemId == radioButtonId) {
                    return;
                }
                // The overlay is faded out in onPlaybackOrderInfo on success and in showBleError
                // on failure.
                toolbarController.fadeIn();
                // Toastでacccessibility通知
                ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
                applyOrder(radioButtonId);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // -1 means no order has been loaded yet. Later resumes only restore the check.
        if (selectedItemId == -1) {
            showProgress(true);
            // 初回のみ取得
            orderManager.requestPlaybackOrder();
        } else {
            checkOrderItem(selectedItemId);
        }
    }

}
