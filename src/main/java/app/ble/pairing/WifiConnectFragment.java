/*
 * Drives a screen that picks which Wi-Fi network a BLE-linked device joins, and that removes its
 * current one. Device callbacks inherited from BaseFragment (Wi-Fi connection, AP list, command
 * errors, SoC state) are folded into WifiConnectionState. updateState reduces that state to one
 * ConnectionStatus, and a matching show method swaps the visible views through a fade. A connect
 * runs in this order: connect() shows a progress dialog, requestConnect waits for EditPermission
 * to hold the SoC state it needs, and only then are Wi-Fi settings sent. Removing the current
 * network is held by PendingWifi until both a user request and the device's connection are known.
 */
package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import app.base.NavigableFragment;
import app.ble.BaseFragment;
import app.ble.BleCache;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import app.util.ViewUtil;
import app.util.WifiMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.WifiConnectTask;
import jp.co.draratro.ts.lspxp1.util.view.PasswordEdit;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

public class WifiConnectFragment extends BaseFragment
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener, WifiMonitor.ReachabilityListener {
    private static final String TAG = "z.k";

    private ProgressOverlay loadingView;
    private View mainView;
    private TextView descriptionText;       // status description text
    private TextView enterPasswordText;
    private TextView ssidLabel;             // "SSID:" label
    private TextView ssidText;              // SSID value
    private PasswordEdit passwordEdit;
    private Button connectButton;   // connect button
    private TextView reconnectButton;       // reconnect button
    private TextView notConnectedText;      // info wifi no connection text
    private TextView wpsButton;     // wps set button

    /**
     * Holds the device connection, AP list, ready flag and override; every screen decision passes
     * through its computeState.
     */
    private WifiConnectionState wifiState = new WifiConnectionState();
    /**
     * Every view registered in onCreateView, mainView included, so hideAllViews can clear them all
     * before a transition shows a subset.
     */
    private List views = new LinkedList();
    /**
     * True from a successful progress dialog in connect() until dismissConnectingDialog; it blocks
     * a second connect() and gates the SoC callbacks from retrying requestConnect.
     */
    private boolean connecting; // connecting flag
    /**
     * Device's current SSID, taken from the fragment argument and then from each onWifiConnected;
     * the Connected state displays it.
     */
    public String ssid;
    /**
     * Tracks the "remove current connection" request until the device's Wi-Fi connection is known.
     */
    private PendingWifi pendingWifi = new PendingWifi();
    /**
     * Status last drawn; the show methods return early when asked for it again, and hideAllViews
     * resets it to null so the next one always runs.
     */
    private WifiConnectionState.ConnectionStatus currentStatus;
    /**
     * Collects SoC app state and topology, which requestConnect checks before sending Wi-Fi
     * settings.
     */
    private EditPermission pendingSocState = new EditPermission();

    /**
     * Dismiss waiting dialog
     */
    private void dismissConnectingDialog()
    {
        // The flag is cleared before getActivityEx can throw, so a missing activity still lets
        // connect() run again.
        try {
            connecting = false;
            DialogHelper.dismissProgressDialog(getActivityEx());
        } catch(IllegalAccessException e) {
            // ignored
        }
    }

    /**
     * Delete the device's current access point once its Wi-Fi connection is known
     */
    private void processPendingConnect()
    {
        // Sets requested before testing readiness, so if the device connection is unknown, the
        // later onWifiConnected or a failed Wi-Fi read re-enters here. Example: OK tapped with
        // nothing known sends a Wi-Fi read; when it returns with an SSID, setConnection reports
        // ready and this method deletes that AP. A forced or SSID-less result only hides the
        // overlay and clears forced. Because the connection is kept afterwards, a second request
        // is ready at once.
        loadingView.fadeIn();
        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
        pendingWifi.setRequested(true);
        if (!pendingWifi.isReady())
        {
            // pending not ready yet
            if (!isCommandRunning(BleCommandType.DEVICE_WIFI_GET))
            {
                requestWifiInfo();
            }
            return;
        }
        if (pendingWifi.hasSsid())
        {
            deleteAccessPoint(pendingWifi.getSsid());
        }
        else
        {
            loadingView.fadeOut();
            pendingWifi.setForced(false);
        }
        pendingWifi.setRequested(false);
    }

    /**
     * Returns the SSID held by DeviceAddressStore; it is sent as the target network and shown on
     * the same-AP screen. It throws when no context is available.
     */
    private String getCurrentSsid() throws IllegalAccessException
    {
        return DeviceAddressStore.getStoredSsid(getContextEx());
    }

    private void hideView(View view)
    {
        view.setVisibility(View.GONE);
    }

    /**
     * Also hides mainView itself; each show method fades it back in after setting its own subset
     * visible.
     */
    private void hideAllViews()
    {
        currentStatus = null;
        for (Iterator iterator = views.iterator(); iterator.hasNext(); )
        {
            View view = (View) iterator.next();
            hideView(view);
        }
    }

    /**
     * Skipped silently when the context cannot be reached.
     */
    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getContextEx().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (IllegalAccessException e) {
            // ignored
        }
    }

    /**
     * Defaults to true when the context is missing, which makes the Connect status show the
     * password screen instead of connecting at once.
     */
    private boolean isWifiUsable()
    {
        try {
            return wifiState.isSsidUsable(getContextEx());
        } catch (IllegalAccessException ex) {
            // ignored
        }
        return true;
    }

    /**
     * Reload missing settings
     */
    private void requestMissingStates()
    {
        // Resends only the commands that EditPermission reports missing and that are not already
        // in flight, so repeated calls don't duplicate requests.
        for (Iterator iterator = pendingSocState.getMissingRequests().iterator();
             iterator.hasNext(); )
        {
            BleCommandType command = (BleCommandType) iterator.next();
            if (!isCommandRunning(command))
            {
                resendCommand(command);
            }
        }
    }

    /**
     * Opens the list of stored networks in place of this screen.
     */
    private void showWifiRecord()
    {
        replaceFragment(new WifiListFragment());
    }

    private void setConnectEnabled(boolean enabled)
    {
        connectButton.setEnabled(enabled);
    }

    /**
     * The dialog appears only while the fragment is resumed; otherwise the error is dropped
     * without notice.
     */
    private void showWpsError()
    {
        try {
            final String title = getContextEx().getString(R.string.error_dialog_title_wps_connect);
            final String message = getContextEx().getString(R.string.error_network_connection);
            if (isResumed()) {
                DialogHelper.showMessageDialog(getActivityEx(), title, message);
            }
        } catch (IllegalAccessException ex) {
            // ignored
        }
    }

    private void showWifiError()
    {
        try {
            final String title = getContextEx().getString(R.string.error_dialog_wifi_connect);
            final String message = getContextEx().getString(R.string.error_dialog_connect_retry);
            if (isResumed()) {
                DialogHelper.showMessageDialog(getActivityEx(), title, message);
            }
        } catch (IllegalAccessException ex) {
            // ignored
        }
    }

    /**
     * Confirms the successful join; dismissing the dialog pops the back stack to the network
     * settings screen, leaving this one.
     */
    private void showApDialog(final String ssid)
    {
        try {
            WifiConnectTask.showWpsConnectedDialog(getActivityEx(), ssid,
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog)
                        {
                            popBackStackTo(NetworkSettingFragment.TAG);
                        }
                    });
        } catch (IllegalAccessException ex) {
            // ignored
        }
    }

    /**
     * Entry point for sending Wi-Fi settings. It is reached from connect() and from the SoC
     * callbacks with the EditPermission, or with null after a SoC read fails.
     */
    private void requestConnect(EditPermission perm)
    {
        try {
            // A send already in progress wins; the later call is dropped.
            if (isCommandRunning(BleCommandType.DEVICE_WIFI_SET))
            {
                return;
            }
            // When SoC data is incomplete, it is re-requested, and onSocAppStateChanged or
            // onNetworkTopologyChanged call back here once it arrives while connecting is still
            // true.
            if (perm != null)
            {
                if (!perm.isEditReady())
                {
                    requestMissingStates();
                    return;
                }
                // When checkEditable returns true, the dialog is closed and nothing is sent.
                if (perm.checkEditable(getActivityEx()))
                {
                    dismissConnectingDialog();
                    return;
                }
            }
            else
            {
                // With no EditPermission the checks are skipped: the dialog closes and the
                // settings are sent directly.
                dismissConnectingDialog();
            }
            // Sends the stored SSID and the typed password; in the no-password state the password
            // field is hidden but still read.
            sendWifiSettings(new ConnectSettings(getCurrentSsid(), passwordEdit.getPassword(), true, 90000));
        } catch (IllegalAccessException ex) {
            // ignored
        }
    }

    /**
     * Draws either SameAsMe (password needed) or SameAsMeNoPass. Both show the SSID, Connect and
     * WPS buttons, and only the first adds the password field.
     */
    private void showSameApState(final boolean needPassword)
    {
        final WifiConnectionState.ConnectionStatus newStatus = needPassword ?
                WifiConnectionState.ConnectionStatus.SameAsMe : WifiConnectionState.ConnectionStatus.SameAsMeNoPass;
        if (currentStatus == newStatus)
        {
            return;
        }
        runWithTransition(new TransitionAction() {

            public void run()
            {
                showView(descriptionText);
                showView(ssidLabel);
                showView(ssidText);
                showView(connectButton);
                showView(wpsButton);
                // With a password the Connect button starts disabled, and the text watcher in
                // onCreateView enables it once text is typed. Without one it is enabled at once.
                if (needPassword) {
                    showView(enterPasswordText);
                    showView(passwordEdit);
                    setConnectEnabled(false);
                } else {
                    setConnectEnabled(true);
                }
                try {
                    String prod = AppHelper.getProductName(getContextEx());
                    descriptionText.setText(MessageFormatter.format(getContextEx(),
                            R.string.oobe_title_connect_same_ap, prod));
                    ssidText.setText(getCurrentSsid());
                } catch (IllegalAccessException ex) {
                    // ignored
                }
                ViewUtil.fadeIn(mainView);
                currentStatus = newStatus;
            }
        });
    }

    /**
     * Shows the device's SSID together with the reconnect button, which sets the Connect override.
     */
    private void showConnectedState()
    {
        final WifiConnectionState.ConnectionStatus newStatus = WifiConnectionState.ConnectionStatus.Connected;
        if (currentStatus == newStatus)
        {
            return;
        }
        runWithTransition(new TransitionAction() {

            public void run()
            {
                showView(descriptionText);
                showView(ssidLabel);
                showView(ssidText);
                showView(reconnectButton);
                try {
                    String prod = AppHelper.getProductName(getContextEx());
                    descriptionText.setText(MessageFormatter.format(getContextEx(), R.string.info_wifi_connection, prod));
                    // Uses the device SSID field, unlike showSameApState, which shows the stored
                    // SSID.
                    ssidText.setText(ssid);
                } catch (IllegalAccessException ex) {
                    // ignored
                }
                ViewUtil.fadeIn(mainView);
                currentStatus = newStatus;
            }
        });
    }

    /**
     * Shown when the device has no network and the phone's Wi-Fi is not usable; it offers only
     * WPS.
     */
    private void showWifiDisabledState()
    {
        final WifiConnectionState.ConnectionStatus newStatus = WifiConnectionState.ConnectionStatus.WiFiDisable;
        if (currentStatus == newStatus)
        {
            return;
        }
        runWithTransition(new TransitionAction() {

            public void run()
            {
                showView(descriptionText);
                showView(notConnectedText);
                showView(wpsButton);
                try {
                    descriptionText.setText(
                            getContextEx().getString(R.string.info_wifi_no_connection));
                } catch (IllegalAccessException ex) {
                    // ignored
                }
                ViewUtil.fadeIn(mainView);
                currentStatus = newStatus;
            }
        });
    }

    /**
     * Passes false for reachability, so only WifiConnectTask decides whether the phone is on
     * Wi-Fi.
     */
    private void refreshState()
    {
        updateState(false);
    }

    /**
     * Maps the computed status to the screen. NotReady shows the overlay and fetches what is
     * missing; every other status hides the overlay and draws one state.
     */
    private void updateState(boolean reachable)
    {
        try {
            // Skipped while an AP delete or a Wi-Fi set is running, so intermediate callbacks do
            // not redraw the screen; the callback that ends those commands refreshes again.
            if (isCommandRunning(BleCommandType.DEVICE_AP_DELETE) ||
                    isCommandRunning(BleCommandType.DEVICE_AP_DELETE_WITH_SSID) ||
                    isCommandRunning(BleCommandType.DEVICE_WIFI_SET)) {
                return;
            }
            WifiConnectionState.ConnectionStatus status = wifiState.computeState(getContextEx(), reachable);
            // Requests DEVICE_WIFI_GET and/or DEVICE_AP_LIST_GET per getMissingRequests, skipping
            // ones already running.
            if (status == WifiConnectionState.ConnectionStatus.NotReady) {
                loadingView.fadeIn();
                ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
                for (Iterator iterator = wifiState.getMissingRequests().iterator(); iterator.hasNext(); )
                {
                    BleCommandType command = (BleCommandType) iterator.next();
                    if (!isCommandRunning(command))
                    {
                        sendCommand(command, true);
                    }
                }

            } else {
                loadingView.fadeOut();
                // SameAsMe has no case and reaches showSameApState(true) below, as does Connect
                // when a password is needed.
                switch (status) {
                    case Connect_WiFiDisable: {
                        String title = getContextEx().getString(R.string.error_dialog_title_not_connect);
                        String message = getContextEx().getString(R.string.error_dialog_not_connect_phone_wifi);
                        DialogHelper.showMessageDialog(getActivityEx(), title, message);
                        // Clears the Connect override after the dialog; the cleared status is
                        // drawn on the next refresh, since none is triggered here.
                        wifiState.setOverride(getContextEx(), null);
                    }
                    return;
                    case Connected: {
                        showConnectedState();
                    }
                    return;
                    case SameAsMeNoPass: {
                        showSameApState(false);
                    }
                    return;
                    case WiFiDisable: {
                        showWifiDisabledState();
                    }
                    return;
                    // If no password is needed (not usable), the connect starts at once. Otherwise
                    // it falls through to the password screen.
                    case Connect: {
                        if (!isWifiUsable()) {
                            connect();
                            return;
                        }
                    }
                }
                // Example: no override, device SSID empty, stored SSID present and usable, AP list
                // loaded gives SameAsMe, which lands here.
                showSameApState(true);
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If mainView is visible, it fades out first, then all views are hidden before the action. If
     * not, the action runs immediately, with no fade and no hideAllViews call.
     */
    private void runWithTransition(final TransitionAction action)
    {
        if (mainView.getVisibility() == View.VISIBLE) {
            ViewUtil.fadeOut(mainView, new ViewUtil.AnimationEndCallback() {
                @Override
                public void onAnimationEnd()
                {
                    hideAllViews();
                    if (action != null)
                    {
                        action.run();
                    }
                }
            });
        } else {
            action.run();
        }
    }

    private void showView(View view)
    {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Settings applied
     */
    @Override
    protected void onSettingsApplied(SettingsAp ap)
    {
        // After settings are applied, every cached fact, the ready flag and the override are
        // dropped. refreshState then sees NotReady and re-reads both the Wi-Fi connection and the
        // AP list.
        super.onSettingsApplied(ap);
        wifiState.reset();
        pendingWifi.clearPending();
        refreshState();
    }

    /**
     * Set ap list
     */
    @Override
    protected void onApListReceived(SettingsAp[] apList)
    {
        super.onApListReceived(apList);
        try {
            // Storing the list recomputes the status; a missing context skips both the store and
            // the refresh.
            wifiState.setAps(getContextEx(), apList);
            refreshState();
        } catch (IllegalAccessException e) {
            // ignored
        }
    }

    /**
     * Current end point changed
     */
    @Override
    protected void onEndPointChanged(final EndPoint endPoint)
    {
        super.onEndPointChanged(endPoint);
        // The progress dialog is closed before the base class reacts to the new end point.
        dismissConnectingDialog();
        handleEndPointChange();
    }

    @Override
    protected void onWifiConnected(final WifiConnection wifiCon)
    {
        super.onWifiConnected(wifiCon);
        try {
            // The remove-connection menu item is enabled only when the device reports a non-empty
            // SSID.
            setMenuItemEnable(R.id.action_wifi_remove_current, !MessageFormatter.isEmpty(wifiCon.ssid));
            ssid = wifiCon.ssid;
            // pendingWifi is updated first, so a removal waiting for this connection starts before
            // the screen state is recomputed.
            if (pendingWifi.setConnection(wifiCon))
            {
                processPendingConnect();
            }
            // Both the Wi-Fi state and the redraw are skipped if the context is missing, though
            // ssid and pendingWifi are already updated.
            wifiState.setConnection(getContextEx(), wifiCon);
            refreshState();
        } catch (IllegalAccessException e) {
            // ignored
        }
    }

    @Override
    protected void onWifiConnectionEstablished(final WifiConnection wifiCon)
    {
        super.onWifiConnectionEstablished(wifiCon);
        try {
            // Drops the cached AP list so the next read fetches a fresh one that includes the
            // newly joined network.
            BleCache.removeValue(getContextEx(), BleCommandType.DEVICE_AP_LIST_GET);
            // Stores the device's new IP address and clears any Reconnect override before the
            // success dialog.
            DeviceAddressStore.saveAddress(getContextEx(), wifiCon.ip);
            wifiState.setOverride(getContextEx(), null);
        } catch (IllegalAccessException ex) {
            // ignored
        }
        dismissConnectingDialog();
        // Runs even when the context steps above failed, so the user still sees the result.
        showApDialog(wifiCon.ssid);
    }

    /**
     * Every error closes the progress dialog first; a result with isError false is passed back as
     * unhandled.
     */
    @Override
    protected boolean onCommandError(BleCommandType command, BleError error)
    {
        dismissConnectingDialog();
        if (!error.isError())
        {
            return false;
        }
        switch (command)
        {
        // A failed Wi-Fi read marks the state ready, so missing data no longer blocks the screen.
        // A waiting removal is forced through and, with no connection known, only hides the
        // overlay.
        case DEVICE_WIFI_GET: {
            wifiState.markReady();
            if (pendingWifi.forceConnect())
            {
                processPendingConnect();
            }
            refreshState();
            return false;
        }

        // The base class gets the first chance; unhandled failures show the WPS connect error.
        case DEVICE_WIFI_SET: {
            if (super.onCommandError(command, error)) {
                return true;
            }
            showWpsError();
            return true;
        }
        
        // A failed AP list read also marks the state ready so the screen can leave NotReady.
        case DEVICE_AP_LIST_GET: {
            wifiState.markReady();
            refreshState();
            return false;
        }
        
        // Failed SoC reads are swallowed once EditPermission is complete. Before that,
        // requestConnect(null) bypasses the permission checks and sends the settings.
        case SOC_TOPOLOGY_GET:
        case SOC_TOPOLOGY_GET_FORCE:
        case SOC_APP_STATE_GET:
        case SOC_APP_STATE_GET_FORCE:
            if (pendingSocState.isEditReady())
            {
                return true;
            }
            requestConnect(null);
            return true;

        // Other commands go to the base class first, then show a generic retry error and redraw.
        default: {
            if (super.onCommandError(command, error)) {
                return true;
            }
            showWifiError();
            refreshState();
        }
        return true;
        }

    }

    /**
     * Called by WifiMonitor while this fragment is registered in onResume; the flag counts as the
     * phone being on Wi-Fi.
     */
    @Override
    public void onReachabilityChanged(boolean reachable)
    {
        updateState(reachable);
    }

    public void connect() {
        // Prevents a second progress dialog and request while one is active.
        if (connecting) {
            return;
        }

        // disable keyboard
        hideKeyboard(passwordEdit);

        // show progress
        try {
            String msg = getContextEx().getString(R.string.dialog_connecting);
            // Closing the progress dialog by any route calls cancelConnecting from the base class.
            DialogInterface.OnDismissListener dispCallback = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelConnecting();
                }
            };

            DialogHelper.showProgressWithDismiss(getActivityEx(), null, msg, dispCallback);
            // Set only when the dialog was shown; if the context is missing, connecting stays
            // false, so later SoC callbacks will not retry.
            connecting = true;
        } catch (IllegalAccessException ex) {
            // ignored
        }

        // Runs even when the dialog could not be shown.
        requestConnect(pendingSocState);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.button_wifi_connect:
            connect();
            return;

        // WPS setup is handed to WifiConnectTask with this fragment as host.
        case R.id.button_wps:
            WifiConnectTask.showWpsMethodDialog(this);
            return;
            
        case R.id.button_wifi_reconnect:
            try {
                // Reconnect forces the Connect override and redraws. The case then falls into
                // default, which only breaks.
                wifiState.setOverride(getContextEx(), WifiConnectionState.ConnectionStatus.Connect);
                refreshState();
            } catch (IllegalAccessException ex) {
                // ignored
            }

        default:
            break;
        }
        
    }

    @Override
    public void onConnectionStart(BleDevice mBleDevice)
    {
        super.onConnectionStart(mBleDevice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        String prefSsid = getArguments().getString("key.KEY_SSID");
        // The argument written by openWifiFragment; an empty string leaves ssid null until the
        // first onWifiConnected.
        if (!MessageFormatter.isEmpty(prefSsid))
        {
            ssid = prefSsid;
        }
        View rootView = inflater.inflate(
            R.layout.fragment_setting_network_wifi_connect_with_me, container, false);

        // setup action bar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_wifi);
        showToolbarUpNavigation(true);
        setToolbarMenu(R.menu.menu_network_wifi, this);
        loadingView = ProgressOverlay.attach(getActivity(), rootView);

        // obtain components
        mainView = rootView.findViewById(R.id.main);
        // The order of registration does not matter, since hideAllViews hides each view and the
        // show methods choose their own subset.
        views.add(mainView);
        descriptionText = (TextView)rootView.findViewById(R.id.text_discription);
        views.add(descriptionText);
        enterPasswordText = (TextView)rootView.findViewById(R.id.text_enter_pass);
        views.add(enterPasswordText);
        ssidLabel = (TextView)rootView.findViewById(R.id.text_ssid_label);
        views.add(ssidLabel);
        ssidText = (TextView)rootView.findViewById(R.id.text_ssid);
        views.add(ssidText);
        passwordEdit = (PasswordEdit)rootView.findViewById(R.id.wifi_password_area);
        views.add(passwordEdit);
        connectButton = (Button)rootView.findViewById(R.id.button_wifi_connect);
        views.add(connectButton);
        notConnectedText = (TextView)rootView.findViewById(R.id.text_not_connected_1);
        views.add(notConnectedText);
        reconnectButton = (TextView)rootView.findViewById(R.id.button_wifi_reconnect);
        views.add(reconnectButton);
        wpsButton = (TextView)rootView.findViewById(R.id.button_wps);
        views.add(wpsButton);

        // set button listener
        connectButton.setOnClickListener(this);
        reconnectButton.setOnClickListener(this);
        wpsButton.setOnClickListener(this);

        // set monitor for password field
        passwordEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // enable/disable connect button
                setConnectEnabled(editable.length() > 0);
            }
        });
        // Starts with everything hidden and currentStatus null, so the first updateState draws a
        // state with no fade-out.
        hideAllViews();
        // The screen title is announced for accessibility only on SDK levels below 28.
        if (android.os.Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_wifi));
        }
        return rootView;
    }

    /**
     * Fragment: Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps the progress dialog from outliving the fragment.
        dismissConnectingDialog();
    }

    /**
     * Process menu event
     */
    public boolean onMenuItemClick(MenuItem item) {
        // Both items return false, as does any other item.
        switch (item.getItemId()) {
            case R.id.action_wifi_remove_current:
                try {
                    String title = getContextEx().getString(R.string.dialog_title_remove_connection);
                    String message = getContextEx().getString(R.string.dialog_remove_connection);
                    DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Confirmation starts the removal, which may first have to wait for
                            // the device's Wi-Fi connection.
                            processPendingConnect();
                        }
                    };
                    DialogHelper.showOkCancelMessage(getActivityEx(), title, message, okCallback, null);
                } catch (IllegalAccessException ex) {
                    // ignored
                }
                return false;

            case R.id.action_wifi_show_record:
                showWifiRecord();
                return false;
        }
        return false;
    }

    /**
     * Fragment: pause
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // The listener is removed with the same TAG key used to add it in onResume.
            WifiMonitor.removeListener(getContextEx(), TAG);
            // A Reconnect override does not survive leaving the screen.
            wifiState.setOverride(getContextEx(), null);
        } catch (IllegalAccessException ex) {
            // ignored
        }
    }

    /**
     * Fragment: resume
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            WifiMonitor.addListener(getContextEx(), TAG, this);
            // When a message dialog is still open on return, focus is moved to the Connect button.
            if (DialogHelper.isMessageDialogShowing(getActivityEx())) {
                connectButton.requestFocus();
            }
        } catch (IllegalAccessException ex) {
            // ignored
        }

        // update state
        requestWifiInfo();
        refreshDeviceInfo();
        refreshState();
    }

    /**
     * Soc app state has changed
     */
    @Override
    protected void onSocAppStateChanged(SocAppState newState, boolean changed, boolean fromCache)
    {
        super.onSocAppStateChanged(newState, changed, fromCache);
        // Cached values are ignored; only a fresh read updates the EditPermission.
        if (fromCache)
        {
            return;
        }
        pendingSocState.state.appState = newState;
        // Only a connect the user started waits here; the screen's own reads just keep the state.
        if (connecting) requestConnect(pendingSocState);
    }

    /**
     * Soc network topology has changed
     */
    @Override
    protected void onNetworkTopologyChanged(NetworkTopology newTopology, boolean changed,
            boolean fromCache, boolean fromState)
    {
        super.onNetworkTopologyChanged(newTopology, changed, fromCache, fromState);
        // Unlike the app-state callback, this one filters on fromState rather than fromCache.
        if (fromState)
        {
            return;
        }
        pendingSocState.state.topology = newTopology;
        // A fresh topology retries a user-started connect that was waiting for it.
        if (connecting) requestConnect(pendingSocState);
    }

    /**
     * Work run by runWithTransition after the fade-out and hideAllViews.
     */
    private interface TransitionAction {
        void run();
    }

    /**
     * A removal is ready only when requested is set and either the device connection is known or a
     * failed read forced it. Each setter returns that readiness so callers know when to proceed.
     */
    private static class PendingWifi
    {
        /**
         * Set by processPendingConnect on entry and cleared after a ready pass; clearPending keeps
         * it.
         */
        private boolean requested = false;
        /**
         * Set after a failed Wi-Fi read so a request can finish without a connection.
         */
        private boolean forced = false;
        /**
         * Last device connection; clearPending drops it, and otherwise it persists between
         * requests.
         */
        private WifiConnection connection;

        /**
         * Leaves requested untouched, so a waiting request still completes once the next
         * connection arrives.
         */
        public void clearPending()
        {
            forced = false;
            connection = null;
        }

        public String getSsid()
        {
            if (connection == null)
            {
                return null;
            }
            return connection.ssid;
        }

        boolean hasSsid()
        {
            return getSsid() != null;
        }

        /**
         * Example: requested true, forced false, connection null gives false; a later connection
         * makes it true.
         */
        boolean isReady()
        {
            return requested && (forced || connection != null);
        }

        /**
         * processPendingConnect ignores the return value and calls isReady itself.
         */
        boolean setRequested(boolean b)
        {
            requested = b;
            return isReady();
        }

        /**
         * Returns true only if a request is waiting, which is when onCommandError re-enters
         * processPendingConnect.
         */
        boolean forceConnect()
        {
            return setForced(true);
        }

        boolean setForced(boolean b)
        {
            forced = b;
            return isReady();
        }

        boolean setConnection(WifiConnection connection)
        {
            this.connection = connection;
            return isReady();
        }
    }

    /**
     * WifiConnectionState, used to detect current state from the device Wi-Fi connection,
     *  the phone's SSID and the available APs
     */
    static class WifiConnectionState
    {
        /**
         * NotReady means data is still missing; Connect and Connect_WiFiDisable appear only under
         * the Reconnect override.
         */
        static enum ConnectionStatus
        {
            Connected,
            SameAsMe,
            SameAsMeNoPass,
            WiFiDisable,
            Connect,
            Connect_WiFiDisable,
            NotReady
        }

        /**
         * Static factory for this screen. A null connection passes an empty SSID, which
         * onCreateView treats as absent.
         */
        static void openWifiFragment(NavigableFragment host, WifiConnection connection) {
            Fragment fragment = new WifiConnectFragment();
            Bundle args = new Bundle();
            args.putString("key.KEY_SSID", connection != null ? connection.ssid : "");
            fragment.setArguments(args);
            host.replaceFragment(fragment);
        }

        /**
         * Returns true when there is no context, Wi-Fi is off, the scan is null or the SSID is not
         * in the scan. Otherwise it returns the security flag of the first scan entry that
         * matches.
         */
        static boolean isConnectionAllowed(Context context, String ssid) {
            if (context == null)
            {
                return true;
            }
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!manager.isWifiEnabled()) {
                return true;
            }
            List<AccessPoint> networkList = WifiConnectTask.scanWifiNetworks(context);
            if (networkList != null) {
                for (AccessPoint ap : networkList) {
                    if (MessageFormatter.isSameSsid(ssid, ap.getSsid())) {
                        return ap.isSecured();
                    }
                }
            }
            return true;
        }

        /**
         * Set only by markReady after a failed read and cleared only by reset.
         */
        private boolean ready = false;
        private WifiConnection connection;
        private SettingsAp[] aps;
        /**
         * User override; only the reconnect button sets Connect, and the override is cleared on
         * pause, after success and after Connect_WiFiDisable.
         */
        private ConnectionStatus forcedState = null;

        /**
         * Returns to the initial state, in which computeState yields NotReady.
         */
        public void reset()
        {
            ready = false;
            connection = null;
            aps = null;
            forcedState = null;
        }

        /**
         * Recomputes without the reachability hint.
         */
        ConnectionStatus getState(Context context) {
            return computeState(context, false);
        }

        /**
         * Reduces the device connection, the AP list, the phone's SSID and any override to one
         * screen state. Once ready is set (after a failed Wi-Fi or AP list read), missing data no
         * longer blocks: the override wins, then a connection with a non-empty SSID reports
         * Connected, then the phone's Wi-Fi decides. Otherwise a missing connection or AP list
         * yields NotReady. The connected flag counts as the phone being on Wi-Fi even when
         * WifiConnectTask reports otherwise.
         */
        ConnectionStatus computeState(Context context, boolean connected) {
            if (this.ready) {
                if (this.forcedState != null) {
                    return this.forcedState;
                }
                if (this.connection != null && !MessageFormatter.isEmpty(this.connection.ssid))
                {
                    return ConnectionStatus.Connected;
                }
                if (!(WifiConnectTask.isWifiConnected(context) || connected)) {
                    return ConnectionStatus.WiFiDisable;
                }
                return ConnectionStatus.SameAsMe;
            }
            if (this.connection == null)
            {
                return ConnectionStatus.NotReady;
            }
            // Without the Connect override, a device SSID wins even before the AP list arrives.
            // Example: SSID present, no override, aps null gives Connected.
            if (this.forcedState != ConnectionStatus.Connect)
            {
                if (!MessageFormatter.isEmpty(this.connection.ssid) &&
                        (forcedState == null || forcedState == ConnectionStatus.Connected))
                {
                    return ConnectionStatus.Connected;
                }
                // The stored SSID counts only when the phone is on Wi-Fi or reachability says so;
                // otherwise the result is WiFiDisable.
                String currentWifi = WifiConnectTask.isWifiConnected(context) || connected ? DeviceAddressStore.getStoredSsid(context) : null;
                if (MessageFormatter.isEmpty(currentWifi)) {
                    return ConnectionStatus.WiFiDisable;
                }
            }
            else if (MessageFormatter.isEmpty(WifiConnectTask.isWifiConnected(context) || connected ? DeviceAddressStore.getStoredSsid(context) : null))
            {
                // Under the Connect override, a phone not on Wi-Fi yields Connect_WiFiDisable
                // instead.
                return ConnectionStatus.Connect_WiFiDisable;
            }
            // The AP list is needed only for the Connect and same-AP decisions below.
            if (this.aps == null) {
                return ConnectionStatus.NotReady;
            }
            if (this.forcedState == ConnectionStatus.Connect)
            {
                return ConnectionStatus.Connect;
            }
            // Not usable means no password is needed, so the no-password variant is chosen.
            if (isSsidUsable(context) == false) {
                return ConnectionStatus.SameAsMeNoPass;
            }
            return ConnectionStatus.SameAsMe;
        }

        /**
         * Example: both missing gives [DEVICE_WIFI_GET, DEVICE_AP_LIST_GET] in that order; both
         * loaded gives an empty list.
         */
        List getMissingRequests()
        {
            List missing = new ArrayList();
            if (connection == null)
            {
                missing.add(BleCommandType.DEVICE_WIFI_GET);
            }
            if (aps == null)
            {
                missing.add(BleCommandType.DEVICE_AP_LIST_GET);
            }
            return missing;
        }

        /**
         * Matches through MessageFormatter.isSameSsid against each AP's essid; no list means
         * false.
         */
        boolean hasAp(String ssid)
        {
            if (this.aps == null) {
                return false;
            }
            for (int i = 0; i < this.aps.length; i++) {
                if (MessageFormatter.isSameSsid(aps[i].essid, ssid)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Usable, meaning a password is needed, requires the scan check to pass and the SSID to be
         * absent from the device's AP list. A known or open network is therefore not usable. With
         * no device connection it defaults to true.
         */
        boolean isSsidUsable(Context context)
        {
            if (this.connection == null) {
                return true;
            }
            String ssid = DeviceAddressStore.getStoredSsid(context);
            return isConnectionAllowed(context, ssid) && !hasAp(ssid);
        }

        ConnectionStatus setAps(Context context, SettingsAp[] aps)
        {
            if (aps == null) {
                this.aps = null;
            } else {
                // The array is copied so later changes by the caller do not alter it; the
                // SettingsAp elements themselves are shared.
                this.aps = aps.clone();
            }
            return getState(context);
        }

        /**
         * The returned status is recomputed, but the callers shown here ignore it and call
         * refreshState instead.
         */
        ConnectionStatus setConnection(Context context, WifiConnection connection)
        {
            this.connection = connection;
            return getState(context);
        }

        /**
         * One-way switch that lets computeState proceed despite missing data.
         */
        void markReady()
        {
            ready = true;
        }

        /**
         * Passing null clears the override; the returned status is not used by the callers shown
         * here.
         */
        ConnectionStatus setOverride(Context context, ConnectionStatus state)
        {
            forcedState = state;
            return getState(context);
        }
    }

}
