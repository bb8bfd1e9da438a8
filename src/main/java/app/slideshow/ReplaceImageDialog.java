/*
 * Asks the user to confirm replacing an image in an AlertDialog whose custom layout holds a
 * checkbox. OK, Cancel and every dismissal are forwarded to a ConfirmDialogListener. That listener
 * is called without a null check, so setDialogListener must be called before any button press or
 * dismissal. isConfirmStopped reads the checkbox, which is only assigned in onCreateDialog.
 */
package app.slideshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.AutoFitTitleDialog;
import jp.co.draratro.ts.lspxp1.util.view.ConfirmDialogListener;

public class ReplaceImageDialog extends AutoFitTitleDialog {


    private ConfirmDialogListener listener = null;
    private CheckBox checkBox;

    public boolean isConfirmStopped() {
        return checkBox.isChecked();
    }

    public ReplaceImageDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_check_show_never, null);

        mBuilder.setMessage(R.string.dialog_replace_image);
        checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);

        mBuilder.setView(dialogView)
                .setTitle(R.string.dialog_title_replace_image)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The choice is reported before dismiss, so the listener hears
                        // onNegativeClick ahead of onDissmiss.
                        listener.onNegativeClick();
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Likewise, onPositiveClick reaches the listener before the dismissal
                        // callback.
                        listener.onPositiveClick();
                        dismiss();
                    }
                });
        AlertDialog dialog = mBuilder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, so onDissmiss also follows each button callback.
        super.onDismiss(dialog);
        this.listener.onDissmiss();
    }

    public void setDialogListener(ConfirmDialogListener listener){
        this.listener = listener;
    }
}
