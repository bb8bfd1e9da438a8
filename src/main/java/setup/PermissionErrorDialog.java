package setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import jp.co.draratro.lspx001.R;

/**
 * Shows a non-cancelable cannot-connect dialog about a denied location permission, with a retry
 * button and a skip or cancel button chosen by the isOobe argument. show() is the entry point: it
 * stores both click listeners in fields, puts isOobe in the arguments and adds the fragment under
 * a fixed tag that isShowing looks up. The listeners are not kept in the arguments, so a copy that
 * the fragment manager recreates has none and onCreate dismisses it. Android 12 and above use a
 * different message string.
 */
public class PermissionErrorDialog extends DialogFragment {
    private static final String dialogTag = "i.a";
    private static final String KEY_IS_OOBE = "key_is_oobe";

    /**
     * Returns false for a null manager instead of throwing.
     */
    public static boolean isShowing(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return false;
        }
        return fragmentManager.findFragmentByTag(dialogTag) != null;
    }

    private void setListeners(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        positiveListener = positive;
        negativeListener = negative;
    }

    /**
     * Both listeners must be non-null, or the dialog dismisses itself in onCreate before it shows.
     */
    public static void show(FragmentManager fragmentManager, boolean isOobe, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        PermissionErrorDialog dialog = new PermissionErrorDialog();
        dialog.setListeners(positive, negative);
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_OOBE, isOobe);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, dialogTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (positiveListener == null || negativeListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle args = getArguments();
        boolean isOobe = args.getBoolean(KEY_IS_OOBE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_dialog_title_cannot_connect);
        String message = getString(R.string.error_dialog_location_permission_denied_on_paring, getString(R.string.name_product), getString(R.string.button_retry));

        // Android 11(SDK30)以前とAndroid 12(SDK31)以上で文言が異なります
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            message = getString(R.string.error_dialog_location_permission_denied_on_paring_sdk30_over,
                    getString(R.string.name_product), getString(R.string.button_retry));
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
            }
        });
        // During setup (isOobe) the negative button reads skip and elsewhere it reads cancel; both
        // forward to negativeListener.
        builder.setNegativeButton(isOobe ? R.string.button_skip : R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
            }
        });
        // Back presses and outside touches do not close the dialog, so it ends only through one of
        // the two buttons.
        setCancelable(false);
        return builder.create();
    }

    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
}
