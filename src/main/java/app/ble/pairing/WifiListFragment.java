package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.BaseFragment;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import app.util.ViewUtil;

import java.util.LinkedList;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.WifiConnectTask;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

/**
 * A fragment to show the WiFi list.
 */
public class WifiListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "z.j";
    /**
     * This is static, so it is shared by every instance and outlives a single fragment. It is null
     * after WPS starts or settings are applied.
     */
    private static String selectedSsid;
    /**
     * This is static, and it holds the SSID that handleConnectionState reconnects to.
     */
    private static String pendingSsid;
    private final Object lock = new Object();
    private ListView apList;
    private TextView noApText;
    private ProgressOverlay loadingOverlay;
    /**
     * This is set true only by the connecting dialog's dismiss listener and reset to false when
     * that dialog is shown. While it is true, handleConnectionState never calls connectWith.
     */
    private boolean connecting = false;
    /**
     * This collects the SoC app state and the topology from the two state callbacks below.
     */
    private EditPermission connectionState = new EditPermission();

    private void refreshIfResumed () {
        if (isResumed()) {
            popBackStackTo(NetworkSettingFragment.TAG);
        }
    }

    private void dismissConnectingDialog() {

        synchronized (lock) {
            connecting = false;
            try {
                DialogHelper.dismissProgressDialog(getActivityEx());
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Remembers <code>ssid</code> and shows the connecting dialog while connecting to it.
     * @param ssid the ssid
     */
    private void connectToSsid (String ssid) {
        pendingSsid = ssid;
        showConnectingDialog();
    }

    private void hideLoading () {
        // keep the overlay while an AP delete command is pending.
        if (!isCommandPending(BleCommandType.DEVICE_AP_DELETE)
                && !isCommandPending(BleCommandType.DEVICE_AP_DELETE_WITH_SSID)) {
            loadingOverlay.fadeOut();
        }
    }

    private AccessPoint getApAt (AdapterView parent, int position) {
        ListView list = (ListView) parent;
        return (AccessPoint) list.getItemAtPosition(position);
    }

    private void processPendingCommands () {
        List<BleCommandType> missing = connectionState.getMissingRequests();
        // A request already pending is not queued again, so repeated state callbacks add no
        // duplicates.
        for (BleCommandType command : missing) {
            if (!isCommandPending(command)) {
                queueCommand(command);
            }
        }
    }

    private void showApDialog(AccessPoint ap) {
        new RemoveApDialog()
                .setAp(ap)
                .setParent(((WifiListFragment) getFragment()))
                .show(getFragmentManager(), TAG);
    }

    /**
     * If the state is not ready for editing, missing requests are queued. If it is ready but not
     * editable and the dialog was not dismissed, pendingSsid is connected again. In any other case
     * the connecting dialog closes.
     */
    private void handleConnectionState(EditPermission state) {
        try {
            if (!state.isEditReady()) {
                processPendingCommands();
            } else if (!connecting && !state.checkEditable(getActivityEx())) {
                // pendingSsid may be null if no item was clicked since the class loaded.
                connectWith(new ConnectSettings(pendingSsid, "", true, 90000));
            } else {
                dismissConnectingDialog();
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    private void reload () {
        startLoading();
    }

    private void startLoading() {
        loadingOverlay.fadeIn();
        fetchApList();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onSettingsApplied(SettingsAp ap) {
        super.onSettingsApplied(ap);
        try {
            BleCache.removeValue(getContextEx(), BleCommandType.DEVICE_WIFI_GET);
            BleCache.removeValue(getContextEx(), BleCommandType.DEVICE_AP_LIST_GET);
            DeviceAddressStore.saveAddress(getContextEx(), null);
        } catch (IllegalAccessException e) {
        }
        clearSelectedSsid();
        reload();
    }

    @Override
    protected void onApListReceived(final SettingsAp[] ap) {
        super.onApListReceived(ap);
        if (!isCommandPending(BleCommandType.DEVICE_AP_DELETE)
                && !isCommandPending(BleCommandType.DEVICE_AP_DELETE_WITH_SSID)) {
            final WifiListFragment self = this;
            // The Wi-Fi scan runs on this worker thread, and the adapter is then handed to the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final LinkedList<AccessPoint> accessPoints = new LinkedList<>();
                        List<AccessPoint> accessPointsScanResult = WifiConnectTask.scanWifiNetworks(getContextEx());
                        // Device order is kept except that the selected SSID moves to the front.
                        // With entries [A, B, C] and B selected, the list becomes [B, A, C].
                        for (SettingsAp accessPoint : ap) {
                            // prefer the matching entry of the wifi scan,
                            // otherwise create a new AP from the SettingsAp object
                            AccessPoint currentAccessPoint = null;
                            // With no scan result, every entry is built from its SettingsAp.
                            if (accessPointsScanResult != null) {
                                for (AccessPoint apScanResult : accessPointsScanResult) {
                                    if (MessageFormatter.isSameSsid(accessPoint.essid, apScanResult.getSsid())) {
                                        currentAccessPoint = apScanResult;
                                        // The first scan entry whose SSID matches is used.
                                        break;
                                    }
                                }
                            }
                            if (currentAccessPoint == null) {
                                currentAccessPoint = new AccessPoint(accessPoint);
                            }

                            // Only an entry matching selectedSsid is marked connected; while
                            // selectedSsid is null, none is.
                            if (MessageFormatter.isSameSsid(currentAccessPoint.getSsid(), selectedSsid)) {
                                // use the selected ssid for this!
                                accessPoints.addFirst(currentAccessPoint.setConnected(true));
                            } else {
                                accessPoints.add(currentAccessPoint);
                            }
                        }
                        final AccessPointAdapter adapter = new AccessPointAdapter(getContextEx(), 0, accessPoints);
                        apList.setOnItemClickListener(self);
                        apList.setOnItemLongClickListener(self);
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                apList.setAdapter(adapter);
                                if (accessPoints.size() > 0) {
                                    ViewUtil.show(noApText);
                                } else {
                                    ViewUtil.hide(noApText);
                                }
                            }
                        });

                    } catch (IllegalAccessException e) {
                        // ignore
                    }
                }
            }).start();
        }
    }


    @Override
    protected void onEndPointChanged(EndPoint endPoint) {
        super.onEndPointChanged(endPoint);
        dismissConnectingDialog();
        refreshIfResumed();
    }

    @Override
    protected void onWifiConnected(WifiConnection data) {
        super.onWifiConnected(data);
        // This is remembered so the next list puts this SSID first and marks it connected.
        setSelectedSsid(data.ssid);
        refreshConnection();
    }

    @Override
    protected void onWifiConnectionEstablished(WifiConnection data) {
        super.onWifiConnectionEstablished(data);
        try {
            DeviceAddressStore.saveAddress(this.getContextEx(), data.ip);
        } catch (IllegalAccessException e) {
        }
        dismissConnectingDialog();
        try {
            WifiConnectTask.showWpsConnectedDialog(getActivityEx(), data.ssid, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The reload runs only after the user closes the WPS dialog, and only while
                    // the fragment is resumed.
                    refreshIfResumed();
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onCommandError(BleCommandType command, BleError error) {
        // Every error hides the overlay and closes the connecting dialog first, even one the
        // superclass then handles.
        switch (command) {
            default:
                hideLoading();
                dismissConnectingDialog();
        }
        if (super.onCommandError(command, error)) {
            return true;
        }
        // A result that is not an error returns false so the caller goes on.
        if (!error.isError()) {
            return false;
        }

        try {
            // Write commands always end in a dialog. Link-level failures name the product, and all
            // other failures ask for a retry.
            if (command.isWriteCommand()) {
                switch (error.code) {
                    case CONNECTION_FAILED:
                    case TIMEOUT_INTERNAL:
                    case NOT_CONNECTED: {
                        final String title = getContextEx().getString(R.string.error_dialog_wifi_connect);
                        final String message = MessageFormatter.format(getContextEx(), R.string.error_dialog_ble,
                                AppHelper.getProductName(getContextEx()));
                        DialogHelper.showMessageDialog(getActivityEx(), title, message);
                    }
                    break;
                    default: {
                        DialogHelper.showMessageDialogFromResources(getActivityEx(), R.string.error_dialog_wifi_connect, R.string.error_dialog_connect_retry);
                    }
                }
            } else {
                switch (command) {
                    // The AP list is requested again 678 ms after the error dialog is shown, and
                    // only if the fragment is still resumed. If no dialog was shown, nothing is
                    // retried.
                    case DEVICE_AP_LIST_GET: {
                        final DialogFragment dialog = BleErrorDialogs.showErrorDialogFor(this, error, command, true);
                        if (dialog != null) {
                            // retry shortly after the error dialog is shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isResumed()) {
                                        retryApList();
                                    }
                                }
                            }, 678L);
                        }
                        break;
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
        }
        // Other read commands are consumed here without a dialog.
        return true;
    }

    protected synchronized void clearSelectedSsid() {
        selectedSsid = null;
    }

    protected synchronized void setSelectedSsid(String ssid) {
        selectedSsid = ssid;
    }

    void removeAp(AccessPoint ap) {
        // This stays visible until the delete is done, because hideLoading keeps it up while a
        // delete command is pending.
        loadingOverlay.fadeIn();

        // announce that processing has started
        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
        deleteAp(ap.getSsid());
    }

    public void showConnectingDialog () {
        connecting = false;
        try {
            DialogHelper.showProgressWithDismiss(getActivityEx(), null,
                    getContextEx().getString(R.string.dialog_connecting),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the dialog stops the automatic reconnect in
                            // handleConnectionState and cancels the attempt.
                            connecting = true;
                            cancelConnecting();
                        }
                    });
        } catch (IllegalAccessException ignored) {
        }
        // Any earlier error is cleared before the new connection attempt starts.
        clearError();
        connectToWifi();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            String currentSsid = args.getString("key.KEY_SSID");
            // A SSID from the arguments replaces the remembered one only when the two differ.
            if (selectedSsid == null || !MessageFormatter.isSameSsid(selectedSsid, currentSsid)) {
                setSelectedSsid(currentSsid);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_connect_by_wps: {
                // No entry counts as connected until onWifiConnected reports the SSID reached by
                // WPS.
                clearSelectedSsid();
                WifiConnectTask.showWpsMethodDialog(this);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting_network_wifi_list,

                container, false);
        loadingOverlay = ProgressOverlay.attach(getActivity(), v);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_wifi);
        showToolbarUpNavigation(true);

        v.findViewById(R.id.button_connect_by_wps).setOnClickListener(this);
        apList = (ListView) v.findViewById(R.id.listview);
        noApText = (TextView) v.findViewById(R.id.text_no_ap);

        ToastHelper.announce(getContext(), getString(R.string.menu_item_wifi_history));
        return v;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccessPoint ap = getApAt(parent, position);
        // Clicking the connected AP offers removal, and clicking any other AP connects to it.
        if (ap.isConnected()) {
            showApDialog(ap);
        } else {
            connectToSsid(ap.getSsid());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AccessPoint ap = getApAt(parent, position);
        // A long click offers removal for any entry and always consumes the event.
        showApDialog(ap);
        return true;
    }

    public void onPause() {
        super.onPause();
        // Unlike hideLoading, this hides the overlay even while a delete is pending.
        loadingOverlay.fadeOut();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches the AP list again.
        reload();

        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSocAppStateChanged(SocAppState state, boolean changed, boolean ignored) {
        super.onSocAppStateChanged(state, changed, ignored);
        // Updates marked as ignored leave connectionState unchanged.
        if (ignored)
            return;
        connectionState.state.socAppState = state;
        handleConnectionState(connectionState);
    }

    @Override
    protected void onNetworkTopologyChanged(NetworkTopology topology, boolean changed, boolean initial, boolean ignored) {
        super.onNetworkTopologyChanged(topology, changed, initial, ignored);
        if (ignored)
            return;
        connectionState.state.topology = topology;
        handleConnectionState(connectionState);
    }

    /**
     * A DialogFragment offering to remove an access point.
     */
    public static class RemoveApDialog extends DialogFragment {
        WifiListFragment parentFragment;
        AccessPoint selectedAp;

        private void removeSelectedAp(AccessPoint ap) {
            parentFragment.removeAp(ap);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final CharSequence[] items = {
                    getResources().getString(R.string.dialog_remove_access_point),
                    getResources().getString(R.string.button_cancel)
            };
            final FragmentActivity activity = getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(selectedAp.getSsid());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int w) {
                    // Item 0 asks for confirmation before removing, and nothing happens without an
                    // activity. Item 1 only closes the dialog.
                    switch (w) {
                        case 0: {
                            if (activity != null) {
                                final String title = activity.getString(R.string.dialog_title_remove_connection);
                                final String message = activity.getString(R.string.dialog_remove_connection);
                                DialogHelper.showOkCancelMessage(activity, title, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeSelectedAp(selectedAp);
                                    }
                                }, null);
                            }
                            break;
                        }
                        case 1: {
                            dismiss();
                            break;
                        }
                    }
                }
            });
            return builder.create();
        }

        public RemoveApDialog setParent(WifiListFragment wifiListFragment) {
            this.parentFragment = wifiListFragment;
            return this;
        }

        public RemoveApDialog setAp(AccessPoint ap) {
            this.selectedAp = ap;
            return this;
        }
    }
}
