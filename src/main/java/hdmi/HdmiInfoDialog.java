/*
 * Shows an HDMI connection info dialog with a skip button that only closes it and a confirm button
 * that runs the listener given to setPositiveListener. Closing it in any way stores the
 * coach_mark_displayed preference as true.
 */
package hdmi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import app.log.Logger;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;

/**
 * HDMI ダイアログ.
 */
public class HdmiInfoDialog extends DialogFragment {

    /** タグ. */
    private static final String TAG = "g.c";

    /** 完了ボタン押下イベントリスナ. */
    private DialogInterface.OnClickListener positiveListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_hdmi_info, null);
        view.findViewById(R.id.dialog_title_hdmi_connection);
        view.findViewById(R.id.dialog_info_hdmi_connection);

        builder.setView(view);
        builder.setNegativeButton(R.string.button_skip, null);
        // The listener is read when the dialog is built, so setPositiveListener has to be called
        // before show; a later call does not reach an existing dialog.
        builder.setPositiveButton(R.string.button_confirm, positiveListener);

        return builder.create();    // Dialogを生成
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Skip, confirm and cancel all end here, so the flag is set whichever way the dialog
        // closed.
        super.onDismiss(dialog);

        // ダイアログを閉じたら表示済みフラグを立てる
        Prefs.putBoolean(getActivity(), "coach_mark_displayed", true);
    }

    /**
     * OKボタン押下イベントリスナーの設定.
     *
     * @param listener リスナー
     */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
