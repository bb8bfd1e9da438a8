package app.contents;

import android.content.Context;

import jp.co.draratro.lspx001.R;

/**
 * Asks before the projector leaves Wi-Fi Direct mode for Home mode.
 */
public class Page42ConfirmDialog extends ModeConfirmDialog {

    public static boolean isConfirmStoppedSaved(Context context) {
        return isConfirmStoppedSaved(context, Page42ConfirmDialog.class);
    }

    @Override
    int getTargetMode() {
        return 0;
    }

    @Override
    int getMessageId() {
        return R.string.dialog_wifi_direct_exit;
    }
}
