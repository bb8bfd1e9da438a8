/*
 * Non-cancelable alert reporting a failed Wi-Fi connection, with one retry button that forwards to
 * a listener passed to show. The listener is kept only in an instance field, not in the arguments.
 * As a result, onCreate dismisses any instance created without one, such as a fragment the system
 * recreates.
 */
package app.ble.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import jp.co.draratro.lspx001.R;

/**
 * Wi-Fi接続エラーダイアログ
 */
public class WifiErrorDialogFragment extends DialogFragment {
    /**
     * Tag under which show adds the dialog to the FragmentManager.
     */
    private final static String TAG = "z.b";

    DialogInterface.OnClickListener retryListener;

    /**
     * リトライボタン押下リスナーを登録
     * @param retryListener リトライボタン押下リスナー
     */
    private void setRetryListener(DialogInterface.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * ダイアログ表示
     * @param fm FragmentManager
     * @param retryListener リトライボタン押下リスナー
     */
    public static void show(FragmentManager fm, DialogInterface.OnClickListener retryListener) {
        // The listener is stored on the instance before show, so onCreate finds it already set.
        DialogFragment newFrag = new WifiErrorDialogFragment();
        ((WifiErrorDialogFragment) newFrag).setRetryListener(retryListener);
        // An empty argument bundle, since all state is in the listener field.
        newFrag.setArguments(new Bundle());
        newFrag.show(fm, TAG);
    }

    /**
     * 初期化
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance has no listener and could not act on retry, so it closes
        // immediately.
        if (retryListener == null) {
            // retryListener を呼び出すオブジェクトがいない場合
            // ダイアログを非表示にする
            this.dismiss();
        }
    }

    /**
     * ダイアログ生成
     * @param savedInstanceState savedInstanceState
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_dialog_wifi_connect);

        // メッセージの編集
        String msg = getString(
                R.string.error_dialog_location_permission_denied_on_wifi_paring,
                getString(R.string.button_retry));
        // On API 31 and later a different message is used. Both messages embed the retry button's
        // label.
        if (Build.VERSION.SDK_INT >= 31) {
            msg = getString(
                    R.string.error_dialog_location_permission_denied_on_wifi_paring_sdk_30over,
                    getString(R.string.button_retry));
        }
        builder.setMessage(msg);

        // ボタンの設定
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against a click arriving after the listener is gone.
                if (retryListener != null) {
                    retryListener.onClick(dialog, which);
                }
            }
        });

        // Back and outside taps cannot close the dialog, leaving retry as the only way out.
        this.setCancelable(false);
        return builder.create();
    }

}
