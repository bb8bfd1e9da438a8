/*
 * Decides from a device's known network topology, app state and error whether editing is allowed,
 * and names the force-get commands still needed to fill in missing state. An instance only wraps
 * one SocState and passes it to the static methods. getEditStatus ranks the inputs as error first,
 * then app state, then topology. handleBlocked turns that status into a blocked flag and may show
 * one message dialog. The static dialogShown flag, shared by all instances, stops further dialogs
 * until the open one is clicked.
 */
package app.ble.pairing;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCache;
import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.MessageFormatter;

import java.util.LinkedList;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

/**
 * 配信元端末の状態から更新可否を判断し、不足している情報の取得コマンドを返す
 */
public class EditPermission {
    /**
     * Last known device state; a null topology or appState means that value has not been fetched
     * yet.
     */
    public static class SocState {
        public NetworkTopology topology = null;
        public SocAppState appState = null;
        public BleError error = BleError.none();
    }

    enum EditStatus {
        NotReady,
        Editable,
        NotEditableByApp,
        NotEditableByNet,
        NotEditableByError
    }

    public SocState state = new SocState();
    /**
     * Static, so every instance shares it: true while a blocking dialog is open, and set back to
     * false only by that dialog's click listener.
     */
    private static boolean dialogShown = false;

    public EditPermission() {
    }

    /**
     * Lists the app-state request before the topology request and returns an empty list once both
     * are known.
     */
    public static List findMissingRequests(SocState state) {
        List<BleCommandType> missings = new LinkedList<BleCommandType>();
        if (state.appState == null) {
            missings.add(BleCommandType.SOC_APP_STATE_GET_FORCE);
        }
        if (state.topology == null) {
            missings.add(BleCommandType.SOC_TOPOLOGY_GET_FORCE);
        }
        return missings;
    }

    /**
     * The checks run in order, so app state Dlna with a null topology gives NotEditableByApp
     * rather than NotReady. App states not listed in the switch fall through to the topology
     * check.
     */
    private static EditStatus getEditStatus(SocState state) {
        if (state.error.isError()) {
            return EditStatus.NotEditableByError;
        }

        SocAppState appState = state.appState;
        if (null == appState) {
            return EditStatus.NotReady;
        } else {
            switch (appState) {
                case Wivu:
                case Miracast:
                case Dlna:
                    return EditStatus.NotEditableByApp;
            }
        }

        NetworkTopology topology = state.topology;
        if (topology == null) {
            return EditStatus.NotReady;
        } else {
            // Any topology other than GuestMode or WirelessHdmi, Home for example, ends up
            // Editable.
            switch (topology) {
                case GuestMode:
                case WirelessHdmi:
                    return EditStatus.NotEditableByNet;
            }
        }

        return EditStatus.Editable;
    }

    /**
     * 編集がブロックされている場合に true を返す（必要に応じてダイアログを表示）
     */
    public static boolean isEditable(final FragmentActivity activity, SocState state) {
        // Returns true when editing is blocked; a dialog is allowed only while no other dialog is
        // open.
        return handleBlocked(activity, state, !dialogShown);
    }

    /**
     * The returned blocked flag does not depend on whether a dialog was shown, except in the
     * NOT_ENABLE error path below.
     */
    private static boolean handleBlocked(final FragmentActivity activity, SocState state, boolean enableDialog) {
        switch (getEditStatus(state)) {
            case NotEditableByApp:
                if (enableDialog && (activity != null)) {
                    String title = activity.getString(R.string.error_dialog_title_bt_off);
                    String message = MessageFormatter.format(activity, R.string.error_mode_not_home, activity.getString(R.string.name_hdmi), AppHelper.getAppNameDisplay(activity), activity.getString(R.string.poster_title));
                    // Set before the dialog opens, so calls made while it is visible show no
                    // second dialog.
                    dialogShown = true;
                    DialogHelper.showMessageDialogWithListener(activity, title, message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                        }
                    });
                }
                return true;
            case NotEditableByNet:
                if (enableDialog && (activity != null)) {
                    showWifiDirectError(activity);
                }
                return true;
            case NotEditableByError:
                // Only NOT_ENABLE can block here. It reads the topology from BleCache rather than
                // from state.topology, and returns true only when that value is GuestMode and a
                // dialog may be shown; with dialogs suppressed it falls through to false.
                switch (state.error.code) {
                    case NOT_ENABLE:
                        Object o = BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
                        if (null == o) {
                            break;
                        }
                        NetworkTopology topology = (NetworkTopology) o;
                        if (enableDialog && (activity != null)) {
                            if (topology == NetworkTopology.GuestMode) {
                                showWifiDirectError(activity);
                                return true;
                            }
                        }
                        break;
                }
                // Other error codes, or no cached topology, report not blocked.
                return false;
            default:
                return false;
        }
    }

    /**
     * An unknown topology counts as not Home.
     */
    public static boolean isHomeMode(SocState state) {
        NetworkTopology topology = state.topology;
        if (topology == null) {
            return false;
        }
        return (topology == NetworkTopology.Home);
    }

    /**
     * Also true in the error case, even while appState and topology are still null, because the
     * error check comes first.
     */
    public static boolean isEditReady(SocState state) {
        return (EditStatus.NotReady != getEditStatus(state));
    }

    /**
     * Used by both the network-block path and the guest-mode error path; it sets the shared flag
     * like the app-block dialog does.
     */
    private static void showWifiDirectError(FragmentActivity activity) {
        String title = activity.getString(R.string.error_dialog_title_bt_off);
        String message = MessageFormatter.format(activity, R.string.error_mode_in_wifi_direct, activity.getString(R.string.setting_item_wifi_direct));
        dialogShown = true;
        DialogHelper.showMessageDialogWithListener(activity, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShown = false;
            }
        });
    }

    /**
     * These instance methods pass this object's own state to the static versions.
     */
    public List getMissingRequests() {
        return findMissingRequests(state);
    }

    public boolean checkEditable(final FragmentActivity activity) {
        return isEditable(activity, state);
    }

    public boolean isHomeMode() {
        return isHomeMode(state);
    }

    public boolean isEditReady() {
        return isEditReady(state);
    }
}
