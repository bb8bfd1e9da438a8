package app.contents;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import app.ble.pairing.WifiDirectFragment;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;

/**
 * Asks before the projector's network mode changes (Page41: into Wi-Fi Direct, Page42: back to
 * Home). OK changes the mode through the listener; leaving without a choice turns the switch
 * back. "Don't show again" is kept per dialog and makes the caller change the mode directly.
 */
abstract class ModeConfirmDialog extends DialogFragment {
    private SwitchFromUser modeSwitch;
    private WifiDirectFragment listener;
    private boolean choiceMade;

    /** Mode passed to WifiDirectFragment.changeMode: 1 = Wi-Fi Direct, 0 = Home. */
    abstract int getTargetMode();

    abstract int getMessageId();

    static boolean isConfirmStoppedSaved(Context context, Class<?> type) {
        return Prefs.getBoolean2(context, type.getName() + ".confirm_stopped", false);
    }

    public void setSwitch(SwitchFromUser modeSwitch) {
        this.modeSwitch = modeSwitch;
    }

    public void setListener(WifiDirectFragment listener) {
        this.listener = listener;
    }

    public void setChoiceMade(boolean choiceMade) {
        this.choiceMade = choiceMade;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox stopConfirm = new CheckBox(getActivity());
        stopConfirm.setText(R.string.dialog_check_not_show_again);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_item_wifi_direct)
                .setMessage(getMessageId())
                .setView(stopConfirm)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choiceMade = true;
                        if (stopConfirm.isChecked()) {
                            Prefs.putBoolean(getActivity(), ModeConfirmDialog.this.getClass().getName() + ".confirm_stopped", true);
                        }
                        if (listener != null) {
                            listener.changeMode(getTargetMode());
                            listener.setToolbarUpNavigationClickable(true);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (choiceMade) {
            return;
        }
        // No mode change: the switch goes back to the current mode.
        if (modeSwitch != null) {
            modeSwitch.setCheckedFromCode(getTargetMode() == 0);
        }
        if (listener != null) {
            listener.setToolbarUpNavigationClickable(true);
        }
    }
}
