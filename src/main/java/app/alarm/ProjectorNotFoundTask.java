/*
 * Posted to the UI thread by showProjectorError, it hides the overlay and shows an error dialog
 * naming the product. Its refresh and retry flags pass to ErrorDialogClickListener.
 */
package app.alarm;

import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;

final
class ProjectorNotFoundTask implements Runnable {
    final AlarmTimeFragment fragment;
    final boolean refresh;
    final boolean retry;

    ProjectorNotFoundTask(AlarmTimeFragment fragment, boolean refresh, boolean retry) {
        this.fragment = fragment;
        this.refresh = refresh;
        this.retry = retry;
    }

    @Override
    public void run() {
        try {
            // It runs before getContextEx can throw, so the overlay is hidden even when a detached
            // fragment shows no dialog.
            this.fragment.loadingOverlay.fadeOut();
            String title = this.fragment.getContextEx().getString(R.string.error_setting);
            String message = MessageFormatter.format(this.fragment.getContextEx(), R.string.error_dialog_not_found_projector, AppHelper.getProductName(this.fragment.getContextEx()));
            DialogHelper.showMessageDialogWithListener(this.fragment.getActivityEx(), title, message, new ErrorDialogClickListener(this));
        } catch (IllegalAccessException localIllegalAccessException) {
        }
    }
}
