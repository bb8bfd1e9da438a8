/*
 * Shows at most one cancelable dialog that offers to start OobeMainActivity, optionally passing a
 * BLE address for it to target. showOobeDialog builds an OobeStartDialogFragment, stores the
 * address in its arguments, gives it a click listener that starts the activity, shows it and
 * raises a static showing flag. The fragment clears that flag in onDismiss. While the flag is up,
 * further showOobeDialog calls return without showing anything.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import app.util.AppHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;

public abstract class OobeDialogHelper {

    public static class OobeStartDialogFragment extends DialogFragment {

        /**
         * showOobeDialog sets both directly before show. A fragment recreated by the system starts
         * with both null.
         */
        DialogInterface.OnClickListener negativeListener, positiveListener;

        static final String ARG_ADDRESS = "OobeStartDialogFragment.address";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The rebuilt listener calls getActivity() at click time, since the activity captured
            // by showOobeDialog is not available to a recreated fragment.
            if (this.positiveListener == null && getArguments() != null) {

                // Restored by the system after recreation: rebuild the listener from the arguments.
                final String address = getArguments().getString(ARG_ADDRESS);

                this.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(getActivity(), OobeMainActivity.class);

                        intent.putExtra("OobeMainActivity.key_init", false);

                        if (address != null) {

                            intent.putExtra("OobeMainActivity.KEY_TARGET_BLE", address);
                        }

                        getActivity().startActivity(intent);
                    }

                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.error_dialog_title_bt_off);
            // The string resource is a format string, and the product name from AppHelper fills
            // its placeholder.
            builder.setMessage(String.format(this.getResources().getString(R.string.error_dialog_start_oobe),
                    AppHelper.getProductName(this.getActivity())
            ));
            // With a null listener the cancel button only dismisses the dialog, which still ends
            // in onDismiss.
            builder.setNegativeButton(R.string.button_cancel, this.negativeListener);
            builder.setPositiveButton(R.string.dialog_button_start_oobe, this.positiveListener);

            Dialog dialog = builder.create();

            dialog.setCancelable(true);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            super.onDismiss(dialog);

            // Runs on each dismissal, including a cancel, so the next showOobeDialog call can show
            // again.
            setDialogShowing(false);
        }

    }

    private static boolean dialogShowing = false;

    public synchronized static boolean isDialogShowing() {

        return dialogShowing;
    }

    static synchronized void setDialogShowing(boolean dialogShowing) {

        OobeDialogHelper.dialogShowing = dialogShowing;
    }

    public static void showOobeDialog(final FragmentActivity activity) {

        showOobeDialog(activity, null);
    }

    /**
     * The null or finishing check keeps show from running on an activity that is going away. The
     * check and the flag update both hold the class monitor, so two concurrent calls cannot both
     * pass the check.
     */
    public synchronized static void showOobeDialog(final FragmentActivity activity, final String address) {

        if (activity == null ||
                activity.isFinishing())
            return;

        if (isDialogShowing())
            return;

        OobeStartDialogFragment dialog = new OobeStartDialogFragment();

        Bundle args = new Bundle();
        // Stored even when null, so a recreated fragment reads back null and omits the target
        // extra.
        args.putString(OobeStartDialogFragment.ARG_ADDRESS, address);
        dialog.setArguments(args);

        dialog.negativeListener = null;

        dialog.positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(activity, OobeMainActivity.class);

                intent.putExtra("OobeMainActivity.key_init", false);

                if (address != null) {

                    // 接続対象のBLEアドレスが指定されていれば渡す
                    intent.putExtra("OobeMainActivity.KEY_TARGET_BLE", address);
                }

                activity.startActivity(intent);
            }

        };

        dialog.show(activity.getSupportFragmentManager(), OobeStartDialogFragment.class.getName());

        setDialogShowing(true);
    }
}
