/*
 * Shows one HDMI error dialog whose inflated layout holds a section per DialogType, with only the
 * current type's section made visible. showWithType is the entry point: it shows the fragment
 * unless the type is connection success, records the type with HdmiConnectionManager, then swaps
 * sections through updateDialogType, which defers to onCreateDialog when no view exists yet. Info
 * buttons dismiss and call the stored callback, while OK buttons and the back key on them dismiss
 * and drop it.
 */
package hdmi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppHelper;
import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;

/**
 * HDMI エラーダイアログ.
 */
public class HdmiErrorDialog extends DialogFragment {

    /**
     * ダイアログ表示タイプの定義.
     */
    public enum DialogType {
        /** ワイヤレスユニット接続エラー. */
        DIALOG_TYPE_WIRELESS_UNIT_ERROR (R.id.error_dialog_hdmi_wireless_unit),
        /** ハードウェア不良. */
        DIALOG_TYPE_DEVICE_ERROR (R.id.error_dialog_hdmi_device),
        /** HDMI入力エラー. */
        DIALOG_TYPE_INPUT_ERROR (R.id.error_dialog_hdmi_input),
        /** 接続成功. */
        DIALOG_TYPE_CONNECTION_SUCCESS (R.id.error_dialog_hdmi_ok);

        // xmlのレイアウトID, 各ページのViewIdを保持する.
        private final int mResID;

        /**
         * コンストラクタ.
         *
         * @param resID Viewに指定したID
         */
        DialogType(int resID) {
            // Each constant maps to a section view ID inside the fragment_hdmi_dialog layout,
            // which updateDialogType and showDialogContent toggle.
            mResID = resID;
        }

        /**
         * xmlのレイアウトIDを取得.
         *
         * @return xmlのレイアウトID
         */
        public int getResID() {
            return mResID;
        }
    }

    /**
     * ダイアログイベントのコールバック.
     *
     */
    public interface Callback {

        /** 情報ボタン押下. */
        void onConfirm();
    }

    /** ダイアログのContentsViewタイプ。設定直後はnull. */
    private DialogType currentType = null;
    /** 現在表示中のダイアログ. */
    private View dialogView = null;
    /** 各ダイアログ情報ボタン押下時のコールバック. */
    private Callback callback;

    /**
     * ダイアログが表示中か調べる.
     *
     * @return true:表示中 false:非表示
     */
    private boolean isDialogShowing() {
        // getDialog() is null before onCreateDialog has run, which counts as not showing.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * ダイアログ表示タイプを更新する.
     *
     * @param newType 更新するType, {@code currentType} と同じ場合は何もしない, dialogViewがnullの場合以外は更新する
     */
    private void updateDialogType(DialogType newType) {
        if (currentType == newType) {
            return; // 変更無し
        }

        // Before onCreateDialog, or while the dialog is shown again and not attached yet, there is
        // no view to change. onCreateDialog later shows the stored type on its new view.
        if (dialogView == null || getActivity() == null) {
            // Dialog未生成時にコンテンツ表示変更はできない→即Return
            // currentTypeだけ設定しておく
            currentType = newType;
            return;
        }

        // currentType is null here only when a view exists but no type has been shown on it yet,
        // such as a dialog re-created from saved state.
        if (currentType != null) {
            // 前回のコンテンツを非表示にする
            dialogView.findViewById(currentType.getResID()).setVisibility(View.GONE);
        }

        // showDialogContent sets currentType only after making the new section visible.
        showDialogContent(newType);
    }

    /**
     * 指定された {@code DialogType} のコンテンツを表示する.
     *
     * @param newType 表示するType
     */
    private void showDialogContent(DialogType newType) {
        // Needs dialogView and an attached Activity; updateDialogType checks both first, and
        // onCreateDialog calls this right after inflating.
        FragmentActivity activity = getActivity();
        String strTmp;
        // Only device and wireless-unit errors fill text, using the wireless HDMI unit name and,
        // for the distance paragraph, the distance text; success and input errors just reveal
        // their section.
        switch (newType) {
            case DIALOG_TYPE_CONNECTION_SUCCESS:
                break;
            case DIALOG_TYPE_DEVICE_ERROR:
                strTmp = MessageFormatter.format(
                        activity,
                        R.string.error_info_cable_hdmi_device,
                        AppHelper.getWirelessHdmiName(activity));
                ((TextView)dialogView.findViewById(R.id.hdmi_cable_info_text)).setText(strTmp);
                break;
            case DIALOG_TYPE_INPUT_ERROR:
                break;
            case DIALOG_TYPE_WIRELESS_UNIT_ERROR:
                // タイトルのマークアップ化
                strTmp = MessageFormatter.format(
                        activity,
                        R.string.error_title_hdmi_wunit,
                        AppHelper.getWirelessHdmiName(activity));
                ((TextView)dialogView.findViewById(R.id.hdmi_wirelessunit_title_text)).setText(strTmp);
                // ACアダプターの情報のマークアップ化
                strTmp = MessageFormatter.format(
                        activity,
                        R.string.error_info_ac_hdmi_wunit,
                        AppHelper.getWirelessHdmiName(activity));
                ((TextView)dialogView.findViewById(R.id.hdmi_ac_info_text)).setText(strTmp);
                // タイトルのマークアップ化
                strTmp = MessageFormatter.format(
                        activity,
                        R.string.error_title_distance_hdmi_wunit,
                        AppHelper.getWirelessHdmiName(activity));
                ((TextView)dialogView.findViewById(R.id.hdmi_distance_title_text)).setText(strTmp);
                // 距離の情報のマークアップ化
                strTmp = MessageFormatter.format(
                        activity,
                        R.string.error_info_distance_hdmi_wunit,
                        AppHelper.getWirelessHdmiName(activity),
                        AppHelper.getDistanceText(activity));
                ((TextView)dialogView.findViewById(R.id.hdmi_distance_info_text)).setText(strTmp);
                break;
            default:
                // Any type not listed above leaves currentType and the view unchanged.
                return;
        }
        dialogView.findViewById(newType.getResID()).setVisibility(View.VISIBLE);
        // Set last so that the next updateDialogType hides exactly this section.
        currentType = newType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A new view is inflated on each dialog creation, so listeners and text are set again on
        // it every time.
        View contentView = View.inflate(getActivity(), R.layout.fragment_hdmi_dialog, null);

        // 情報ボタンのListener
        View.OnClickListener infoListener = new View.OnClickListener() {
            // Shared by the three error sections' info buttons; the callback runs after dismiss
            // and stays stored.
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        };
        ((Button) contentView.findViewById(R.id.hdmi_wirelessunit_info)).setOnClickListener(infoListener);
        ((Button) contentView.findViewById(R.id.hdmi_device_info)).setOnClickListener(infoListener);
        ((Button) contentView.findViewById(R.id.hdmi_input_info)).setOnClickListener(infoListener);

        // 「OK」Listener
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the callback means it is not reused until showWithType supplies one
                // again.
                getDialog().dismiss();
                callback = null;
            }
        };

        // Attached only to the OK buttons, so it sees the back key only while one of them has
        // focus; it acts on ACTION_UP and returns true so the event goes no further.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Backキーへのイベント処理
                if (keyEvent.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    // ダイアログを閉じる
                    getDialog().dismiss();
                    callback = null;
                    return true;
                }
                return false;
            }
        };

        // ワイヤレスユニットエラー版
        Button buttonOk = (Button)contentView.findViewById(R.id.hdmi_wirelessunit_ok);
        buttonOk.setOnClickListener(okListener);
        buttonOk.setOnKeyListener(keyListener);

        // デバイスエラー版
        buttonOk = (Button)contentView.findViewById(R.id.hdmi_device_ok);
        buttonOk.setOnClickListener(okListener);
        buttonOk.setOnKeyListener(keyListener);

        // 入力エラー版
        buttonOk = (Button)contentView.findViewById(R.id.hdmi_input_ok);
        buttonOk.setOnClickListener(okListener);
        buttonOk.setOnKeyListener(keyListener);

        // OK button of the connection-success section.
        buttonOk = (Button)contentView.findViewById(R.id.hdmi_ok);
        buttonOk.setOnClickListener(okListener);
        buttonOk.setOnKeyListener(keyListener);

        // 上記のDialogViewを使う
        builder.setView(contentView);
        // 現在のタイプのコンテンツを表示
        dialogView = contentView;
        // Each dialog creation inflates a fresh view. dialogView is replaced and the current type
        // is shown on it; a dialog re-created from saved state has no type until the next update.
        if (currentType != null) {
            // Reapplies the stored type to the fresh view, covering a type that updateDialogType
            // stored before the view existed.
            showDialogContent(currentType);
        }

        return builder.create();
    }

    /**
     * 接続状況に応じてダイアログを表示する.
     *
     * @param activity contextとして使用するActivity
     * @param newType 新しいダイアログのタイプ
     * @param callback いずれかのダイアログ表示時の情報ボタン押下時の処理
     */
    public void showWithType(FragmentActivity activity, DialogType newType, Callback callback) {
        // When already showing, only the content and callback change. A success type never opens
        // the dialog but is still recorded, so an open dialog switches to the success section.
        if (!isDialogShowing()) {
            // Dialog未表示時に現在のダイアログをShowする.
            // 接続成功状態の場合は表示しない
            if (newType != DialogType.DIALOG_TYPE_CONNECTION_SUCCESS) {
                // DialogFragment.show commits a fragment transaction, so on first show no view
                // exists yet; updateDialogType then only stores the type and onCreateDialog
                // displays it.
                super.show(activity.getSupportFragmentManager(), "hdmi");
            }
        }

        // The manager's stored type is updated first so its next showDialogType compares against
        // this one; the callback below replaces any earlier one.
        HdmiConnectionManager.setDialogType(newType);
        updateDialogType(newType);
        this.callback = callback;
    }
}
