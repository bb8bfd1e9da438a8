package jp.co.draratro.ts.lspxp1.util.view;

import java.util.EventListener;

/**
 * An interface for confirm dialogs, where notifications can be supplied when the user
 * confirms an option.
 */
public interface ConfirmDialogListener extends EventListener {
    /**
     * Confirm dialog, positive button selected.
     */
    void onPositiveClick();

    /**
     * Confirm dialog, negative button selected.
     */
    void onNegativeClick();

    /**
     * Called when the dialog is dismissed.
     */
    void onDissmiss();
}
