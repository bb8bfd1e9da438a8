/*
 * Turns a BLE error from the SDK into a reaction in the fragment's activity: a message dialog, or
 * background work that dismisses a progress dialog or starts connecting and pairing. The two short
 * entry points pass through to showErrorDialogFor, which first checks that the fragment is resumed
 * and attached and then switches on the error code. For ACCESS_DENIED, NOT_ENABLE, NOT_PAIRED and
 * SUSPECT_DEAD_BLE it reacts only when there is no command, the caller's flag is set, or the
 * command reports itself as a write. ErrorHandler factories build the dialogs or start a worker
 * thread, and UI changes from that thread are posted back through runOnUiThread.
 */
package app.ble;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxp1.util.view.OobeDialogHelper;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BlePairingIfs;

public abstract class BleErrorDialogs {

    /**
     * Passes no command, so for the gated error codes the null command always passes the gate and
     * a reaction happens.
     */
    public static BleErrorDialogs.ErrorHandler showErrorDialog(Fragment fragment, BleError error) {
        return showErrorDialogWithCallback(fragment, error, null);
    }

    /**
     * Passes a false flag, so for the gated codes the command's own isWriteCommand decides whether
     * a reaction happens.
     */
    public static BleErrorDialogs.ErrorHandler showErrorDialogWithCallback(Fragment fragment, BleError error, BleCommandType command) {
        return showErrorDialogFor(fragment, error, command, false);
    }

    /**
     * Returns the handler that was created, or null when nothing was shown: no fragment, a
     * fragment that is not resumed, no activity, an unhandled code, or a read command with a false
     * flag on a gated code.
     */
    public static BleErrorDialogs.ErrorHandler showErrorDialogFor(Fragment fragment, BleError error, BleCommandType command, boolean isWriteCommand) {
        // Nothing to do if fragment is missing, not resumed or detached
        if (fragment == null) return null;
        if (!fragment.isResumed()) return null;
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return null;

        // The default label comes first, but the matching case label is still used. For example,
        // ACCESS_DENIED with a read command and a false flag breaks and returns null, while the
        // same error with a null command starts the connect worker. NOT_SUPPORTED ignores the
        // command entirely.
        switch (error.code) {
            default:
                break;
            case ACCESS_DENIED:
                if (command == null || isWriteCommand || command.isWriteCommand()) {
                    return ErrorHandler.createAccessDeniedDialog(fragment);
                } else {
                    break;
                }
            case NOT_SUPPORTED:
                return ErrorHandler.createNotSupportedDialog(activity);
            case NOT_ENABLE:
                if (command == null || isWriteCommand || command.isWriteCommand()) {
                    return ErrorHandler.createBleDialog(activity, command);
                } else {
                    break;
                }
            case NOT_PAIRED:
                if (command == null || isWriteCommand || command.isWriteCommand()) {
                    return ErrorHandler.createNotPairedDialog(activity);
                } else {
                    break;
                }
            case SUSPECT_DEAD_BLE:
                if (command == null || isWriteCommand || command.isWriteCommand()) {
                    return ErrorHandler.createBtOffDialog(activity);
                }
                break;
        }
        return null;
    }

    /**
     * Each factory returns a new instance, and the only state an instance keeps is its own worker
     * thread.
     */
    static class ErrorHandler {

        /**
         * Set while a background job runs and cleared at the end of that job's run, and isBusy
         * reads it to refuse a second job.
         */
        private Thread worker = null;

        private ErrorHandler() {
        }

        static ErrorHandler createNotSupportedDialog(final FragmentActivity activity) {
            DialogHelper.showMessageDialogWithListener(activity,
                    activity.getString(R.string.error_dialog_title_not_support),
                    activity.getString(R.string.error_dialog_not_support),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing the button closes the whole activity, because the feature
                            // cannot be used on this device.
                            activity.finish();
                        }
                    });
            return new ErrorHandler();
        }

        static ErrorHandler createBtOffDialog(FragmentActivity activity) {
            DialogHelper.showMessageDialog(activity,
                    activity.getString(R.string.error_dialog_title_bt_off),
                    activity.getString(R.string.error_dialog_bt_tips));
            return new ErrorHandler();
        }

        /**
         * Reached from showErrorDialogFor only when there is no command, the flag is set, or the
         * command is a write. A read command with the flag set therefore gets the cant_get title,
         * and every other case gets the bt_off title.
         */
        static ErrorHandler createBleDialog(FragmentActivity activity, BleCommandType command) {
            int dialogTitleStringId = R.string.error_dialog_title_bt_off;
            if (command != null && !command.isWriteCommand()) {
                dialogTitleStringId = R.string.error_dlg_title_cant_get;
            }
            final String title = activity.getString(dialogTitleStringId);
            // The message string is filled with the app's display name.
            final String message = MessageFormatter.format(activity, R.string.error_dialog_ble, AppHelper.getAppName(activity));
            DialogHelper.showHighPriorityMessage(activity, title, message);
            return new ErrorHandler();
        }

        /**
         * Shows no dialog of its own; it only starts a worker that dismisses the progress dialog.
         */
        static ErrorHandler createNotPairedDialog(FragmentActivity activity) {
            return new ErrorHandler().dismissInBackground(activity);
        }

        static ErrorHandler createAccessDeniedDialog(final Fragment fragment) {
            return new ErrorHandler().connectInBackground(fragment);
        }

        /**
         * Background work is skipped while this handler's worker runs, while an OOBE dialog is
         * showing, or while the OOBE activity is active.
         */
        private boolean isBusy() {
            if (worker != null) return true;
            if (OobeDialogHelper.isDialogShowing()) return true;
            if (OobeMainActivity.isActive()) return true;
            return false;
        }

        /**
         * Returns false until the EULA preference is set, and false when the device still needs a
         * PIN code. A BleError from the connection lookup counts as ready, so that path goes on to
         * pairDevice.
         */
        private boolean isReadyToPair(final FragmentActivity activity) {
            boolean eulaAccepted = Prefs.getBoolean2(activity, "eula_accepted", false);
            if (!eulaAccepted) return false;
            try {
                if (BleAccess.getConnection(activity).getPairingIfs().getNeedPinCode()) return false;
                return true;
            } catch (BleError error) {
                return true;
            }
        }

        /**
         * Posts the dismissal to the UI thread and returns none at once, without waiting for it to
         * run.
         */
        private BleError dismissWaitDialog(final FragmentActivity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissProgressDialog(activity);
                }
            });
            return BleError.none();
        }

        private ErrorHandler dismissInBackground(final FragmentActivity activity) {
            if (isBusy()) { return this; }
            worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    dismissWaitDialog(activity);
                    worker = null;
                }
            });
            worker.start();
            return this;
        }

        /**
         * When pairing is not ready, it opens the OOBE dialog for the selected device's address
         * instead. A BleError from that lookup is returned, although connectInBackground ignores
         * the result.
         */
        private BleError connectDevice(final Fragment fragment) {
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null) return BleError.unknown();
            if (isReadyToPair(activity)) {
                return pairDevice(fragment);
            } else {
                try {
                    String address = BleAccess.getSelectedDevice(activity).getAddress();
                    OobeDialogHelper.showOobeDialog(activity, address);
                    return BleError.none();
                } catch (BleError error) {
                    return error;
                }
            }
        }

        private ErrorHandler connectInBackground(final Fragment fragment) {
            if (isBusy()) { return this; }
            worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    connectDevice(fragment);
                    worker = null;
                }
            });
            worker.start();
            return this;
        }

        /**
         * Runs on the worker thread and touches dialogs only through runOnUiThread. If the phone
         * is already bonded, the user is asked to delete the pairing; otherwise pairing starts
         * directly.
         */
        private BleError pairDevice(final Fragment fragment) {
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null) return BleError.unknown();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showProgressMessage(activity, null, activity.getString(R.string.dialog_connecting));
                }
            });
            try {
                // The timer stays suspended for the whole try block and is resumed in finally on
                // every exit path, including a thrown BleError.
                AutoDisconnectTimer.getInstance().setSuspended(true);
                BlePairingIfs pairingProcess = BleAccess.getConnection(activity).getPairingIfs();
                final String deviceName = pairingProcess.getDevice().getName();
                if (pairingProcess.isSmaphoBonded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showDeletePairingDialog(fragment, deviceName);
                        }
                    });
                } else {
                    pairingProcess.getPairingIfs().pair(activity);
                }
                return BleError.none();
            } catch (BleError error) {
                return error;
            } finally {
                AutoDisconnectTimer.getInstance().setSuspended(false);
                // Posted in finally, so the progress message shown at the start is dismissed
                // whether pairing succeeded, returned early or failed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissProgressDialog(activity);
                    }
                });
            }
        }
    }
}
