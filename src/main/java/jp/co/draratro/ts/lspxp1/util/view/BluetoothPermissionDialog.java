package jp.co.draratro.ts.lspxp1.util.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import jp.co.draratro.lspx001.R;

/**
 * Dialog displaying a message that Bluetooth permission has been denied.
 */
public class BluetoothPermissionDialog extends DialogFragment {
    // Fragment identifier
    private static final String fragmentTag = "jp.co.draratro.ts.lspxp1.util.view.c";

    // Reference to the positive click listener
    DialogInterface.OnClickListener positiveClickListener;

    /**
     * Whether this dialog is already showing.
     *
     * @param fm the fragment manager
     * @return true if showing
     */
    public static boolean isShowing(FragmentManager fm) {
        // Without a fragment manager there is nothing to look up, so this reports not showing.
        if (fm == null) {
            return false;
        }
        // show() always adds the fragment under this fixed tag, so callers can check here before
        // adding a second copy.
        if (fm.findFragmentByTag(fragmentTag) != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the positive click listener.
     *
     * @param listener the listener for the retry button
     */
    private void setPositiveClickListener(DialogInterface.OnClickListener listener) {
        positiveClickListener = listener;
    }

    /**
     * Displays the dialog.
     *
     * @param fm         the fragment manager
     * @param oobeShown  true if this dialog was launched from oobe
     * @param onClickListener the listener called when the retry button is clicked
     */
    public static void show(FragmentManager fm, boolean oobeShown, DialogInterface.OnClickListener onClickListener) {
        BluetoothPermissionDialog fragment = new BluetoothPermissionDialog();
        // Only the oobe flag goes into the arguments Bundle; the click listener is kept in a plain
        // field.
        fragment.setPositiveClickListener(onClickListener);
        Bundle args = new Bundle();
        args.putBoolean("key_is_oobe", oobeShown);
        fragment.setArguments(args);
        fragment.show(fm, fragmentTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.error_dialog_title_cannot_connect);

        CharSequence retry = getString(R.string.button_retry);
        CharSequence product = getString(R.string.name_product);
        // The message format takes the product name first and the retry label second, so the text
        // names the same button shown below.
        CharSequence message = getString(
                R.string.error_dialog_bluetooth_permission_denied,
                product,
                retry);
        bld.setMessage(message);

        bld.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, pressing retry only closes the dialog.
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(dialog, which);
                }
            }
        });
        // Back and outside touches cannot close the dialog, so the retry button is the only way to
        // dismiss it.
        setCancelable(false);
        return bld.create();
    }

}
