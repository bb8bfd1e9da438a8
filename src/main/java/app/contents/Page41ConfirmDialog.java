package app.contents;

import android.content.Context;

import jp.co.draratro.lspx001.R;

/**
 * Asks before the projector switches into Wi-Fi Direct (guest) mode.
 */
public class Page41ConfirmDialog extends ModeConfirmDialog {

    public static boolean isConfirmStoppedSaved(Context context) {
        return isConfirmStoppedSaved(context, Page41ConfirmDialog.class);
    }

    @Override
    int getTargetMode() {
        return 1;
    }

    @Override
    int getMessageId() {
        return R.string.dialog_wifi_direct_enter;
    }
}
