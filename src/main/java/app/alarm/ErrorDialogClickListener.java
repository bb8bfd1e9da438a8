/*
 * Handles the button of the projector-not-found dialog: with refresh, it restores the view from
 * savedSetting; with retry, it starts a new save.
 */
package app.alarm;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
        final ProjectorNotFoundTask task;

        ErrorDialogClickListener(ProjectorNotFoundTask task) {
            this.task = task;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (this.task.refresh) {
                this.task.fragment.updateView(this.task.fragment.savedSetting);
            }
            if (this.task.retry) {
                this.task.fragment.startSaveThread();
            }
        }
    }
