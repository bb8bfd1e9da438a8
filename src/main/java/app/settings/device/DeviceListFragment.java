/*
 * Lists the BLE devices remembered in BleCache and lets the user switch the selected device or
 * start adding a new one through OobeMainActivity. Both actions need the network topology first.
 * Until it is known, the request is parked in pendingItem or addPending under a progress overlay,
 * and setTopology replays it. The topology arrives through onTopologyUpdate or
 * handleTopologyError, or it falls back to Home in startBleScan. topologyLock guards topology and
 * the parked requests. Worker threads build the adapter (loadThread) and run the switch
 * (switchThread). GuestMode blocks both actions with a dialog.
 */
package app.settings.device;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.AutoDisconnectTimer;
import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;

import app.log.Logger;

import app.notification.PreferenceStore;

import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;

public class DeviceListFragment extends BaseFragment {

    private static final String TAG = "v.c";

    private RelativeLayout layout;

    private ProgressOverlay progress;

    private DeviceListAdapter adapter;

    /**
     * Set when the add button is pressed before the topology is known. setTopology clears it when
     * it replays startAddDevice.
     */
    private boolean addPending;

    private ListView deviceList;

    /**
     * The device whose switch is waiting for a topology. switchToDevice sets it back to null once
     * a topology is present.
     */
    private DeviceListAdapter.DeviceItem pendingItem;

    /**
     * Non-null while a switch is running. Both the click handler and switchToDevice check it so
     * that only one switch runs at a time.
     */
    private Thread switchThread = null;

    private final Object listLock = new Object();

    /**
     * Non-null while the device history is being loaded, so a second resume does not start a
     * second load.
     */
    private Thread loadThread = null;

    private TextView noDevicesText;

    /**
     * Null until a topology is known. startBleScan skips its work once this is set.
     */
    private NetworkTopology topology;

    private final Object topologyLock = new Object();

    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int act = menuItem.getItemId();
            if (act == R.id.menu_item_device_add) {
                startAddDevice();
                return true;
            }
            return false;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // メインとなるビューを生成する
        final View view = inflater.inflate(R.layout.fragment_setting_device_list, container, false);
        // ツールバーを生成する
        setToolBar((Toolbar) view.findViewById(R.id.toolbar));
        // ツールバータイトルをセット
        setToolbarTitle(getString(R.string.setting_item_device, getString(R.string.name_product)));
        // ツールバーにアップナビゲーションをセット
        showToolbarUpNavigation(true);
        // ツールバーにメニューをセット
        setToolbarMenu(R.menu.menu_device_list, menuListener);
        progress = ProgressOverlay.attach(getActivity(), view);
        noDevicesText = (TextView) view.findViewById(R.id.title_no_devices);
        noDevicesText.setVisibility(View.INVISIBLE);
        deviceList = (ListView) view.findViewById(R.id.listview);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While a switch is running, taps are ignored. Otherwise the radio buttons move at
                // once, and refreshSelectedDevice later reverts them if the switch is blocked or
                // fails.
                synchronized(listLock) {
                    if (switchThread == null) {
                        ListView lv = (ListView) parent;
                        DeviceListAdapter.DeviceItem item =
                                (DeviceListAdapter.DeviceItem) lv.getItemAtPosition(position);
                        adapter.updateSelection(item.getDevice());
                        switchToDevice(item);
                    }
                }
            }
        });
        layout =  (RelativeLayout) view.findViewById(R.id.setting_device_list);

        // accessibility対応
        if(Build.VERSION.SDK_INT < 28)
        {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_device, getString(R.string.name_product)));
        }
        else 
        {
            layout.setAccessibilityPaneTitle(getString(R.string.setting_item_device, getString(R.string.name_product)));
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The scan runs on every resume, before the load check, so a topology lookup starts even
        // while an earlier load is still running.
        startBleScan();

        // A load from an earlier resume is still running, so only the auto-disconnect timer is
        // suspended again, and its finally block clears the progress overlay.
        if (loadThread != null) {
            AutoDisconnectTimer.getInstance().setSuspended(true);
            return;
        }

        noDevicesText.setVisibility(View.INVISIBLE);

        AutoDisconnectTimer.getInstance().setSuspended(true);
        progress.fadeIn();
        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));

        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int waitOobe = 0;
                    // The loop polls every 333 ms while OOBE is aborting. It stops after 181
                    // sleeps at most (333 × 181 = 60273 ≥ 60000), so roughly 60 seconds.
                    while (OobeMainActivity.isAborting() && (waitOobe < 60000)) {
                        ThreadUtil.sleep(333);
                        waitOobe += 333;
                    }
                    waitReady();
                    BleDevice selectedDevice = null;
                    try {
                        // If the selection cannot be read, selectedDevice stays null and no
                        // history entry is marked selected.
                        selectedDevice = BleAccess.getSelectedDevice(getContextEx());
                    } catch (BleError e) {
                    } catch (IllegalAccessException e) {
                    }
                    try {
                        // The adapter is filled on this worker thread and attached to the ListView
                        // only on the UI thread below.
                        adapter = new DeviceListAdapter(getContextEx());
                        BleDevice[] devices = BleCache.getHistory();
                        for (BleDevice device : devices) {
                            boolean selected = (selectedDevice != null)
                                    ? device.equals(selectedDevice)
                                    : false;
                            adapter.addDevice(device, selected);
                        }
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The "no devices" text is shown only when the history is empty
                                // when the UI code runs.
                                noDevicesText.setVisibility(BleCache.getHistory().length > 0
                                        ? View.INVISIBLE : View.VISIBLE);
                                deviceList.setAdapter(adapter);
                            }
                        });
                    } catch (IllegalAccessException e) {
                    }
                } finally {
                    // Runs even when loading fails, so the next resume can start a new load and
                    // the overlay never stays up.
                    loadThread = null;
                    progress.fadeOutFromAnyThread(getActivity());
                }
            }
        });
        loadThread.start();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Lets the auto-disconnect timer run again once the screen is no longer in the foreground.
        AutoDisconnectTimer.getInstance().setSuspended(false);
        progress.fadeOut();
    }


    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onConnected(BleDevice device) {
    }


    @Override
    protected boolean handleTopologyError(BleCommandType command, BleError e) {
        // トポロジー取得に失敗した場合はHomeとして扱う
        synchronized (topologyLock) {
            // Only the two topology-get commands are handled here, and under the lock, so parked
            // actions can proceed. Every other command goes to the base class.
            switch (command) {
                case SOC_TOPOLOGY_GET:
                case SOC_TOPOLOGY_GET_FORCE:
                    setTopology(NetworkTopology.Home);
                    return true;
            }
            return super.handleTopologyError(command, e);
        }
    }


    private boolean blockIfGuestMode() {
        // In GuestMode the overlay is removed and an explanatory dialog is shown. Returning true
        // tells the caller to stop its action.
        if ((topology != null) && (topology == NetworkTopology.GuestMode)) {
            progress.fadeOut();
            try {
                FragmentActivity activity = getActivityEx();
                DialogHelper.showMessageDialog(activity,
                        activity.getString(R.string.error_dialog_title_bt_off),
                        MessageFormatter.format(activity, R.string.error_mode_in_wifi_direct,
                        activity.getString(R.string.setting_item_wifi_direct)));
            } catch (IllegalAccessException e) {
            }
            return true;
        }
        return false;
    }


    @Override
    protected void onTopologyUpdate(NetworkTopology newTopology, boolean force,
                                    boolean busy, boolean restarting) {
        synchronized (topologyLock) {
            // The base class runs first, inside the same lock, before the new topology is stored
            // and parked actions are replayed.
            super.onTopologyUpdate(newTopology, force, busy, restarting);
            setTopology(newTopology);
        }
    }


    /**
     * Every caller holds topologyLock. Replays are posted to the handler so they run later and
     * take the lock themselves. The posted switch reads pendingItem when it runs. addPending is
     * cleared here so that a second topology update does not queue the add twice.
     */
    private void setTopology(NetworkTopology newTopology) {
        topology = newTopology;
        if (pendingItem != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switchToDevice(pendingItem);
                }
            });
        }
        if (addPending) {
            addPending = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startAddDevice();
                }
            });
        }
    }


    private void startAddDevice() {
        synchronized (topologyLock) {
            if (topology == null) {
                progress.fadeIn();
                // 追加ボタンクリック時にスキャン成功していない場合 -> プログレスバー
                addPending = true;
                // A new topology request is sent only if neither kind of topology request is
                // already running, so repeated taps do not stack requests.
                if (!isCommandRunning(BleCommandType.SOC_TOPOLOGY_GET) &&
                        !isCommandRunning(BleCommandType.SOC_TOPOLOGY_GET_FORCE)) {
                    requestTopology();
                }
                return;
            }
            addPending = false;
            progress.fadeOut();
            if (blockIfGuestMode()) {
                return;
            }
            try {
                Intent intent = new Intent(getActivityEx(), OobeMainActivity.class);
                // Starts OobeMainActivity with its init flag false, for adding a device.
                intent.putExtra("OobeMainActivity.key_init", false);
                startActivity(intent);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    private void switchToDevice(final DeviceListAdapter.DeviceItem item) {
        synchronized(topologyLock) {
            // With no topology yet, the tapped item is parked, and setTopology calls this method
            // again once the topology arrives.
            if (topology == null) {
                progress.fadeIn();
                // スイッチ実行時にスキャン成功していない場合 -> プログレスバー
                pendingItem = item;
                return;
            }
            pendingItem = null;
            if (blockIfGuestMode()) {
                // The switch is refused, so the radio buttons are reset to the device that is
                // really selected.
                refreshSelectedDevice();
                return;
            }
            if (switchThread != null) {
                return;
            }
            progress.fadeIn();
            ToastHelper.announce(getContext(), getString(R.string.dialog_title_setting));
            switchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                Logger.debug(TAG, String.format("switch lspxp to %s [start]", item.toString()));
                FragmentActivity activity = null;
                try {
                    activity = getActivityEx();
                    // switchBle returns the device that ended up selected. The oneshot_update_url
                    // preference is reset only when that device equals the requested one.
                    if (BleAccess.switchBle(getContextEx(), item.getDevice())
                            .equals(item.getDevice())) {
                        PreferenceStore.getInstance().putBoolean(getContextEx(), "oneshot_update_url", false);
                    }
                } catch (BleError e) {
                    // When showErrorDialog returns null, the generic "cannot connect" dialog is
                    // shown instead.
                    if (BleErrorDialogs.showErrorDialog(getFragment(), e) == null) {
                        showConnectError(activity);
                    }
                    refreshSelectedDevice();
                } catch (BleAccess.SwitchException e) {
                    if (activity != null) {
                        showConnectError(activity);
                    }
                    refreshSelectedDevice();
                } catch (IllegalAccessException e) {
                    refreshSelectedDevice();
                } finally {
                    // Runs on every outcome: the switch slot is freed, the overlay fades out and
                    // completion is announced. refreshVersionDefault then runs on a separate
                    // thread so this one can finish.
                    switchThread = null;
                    try {
                        progress.fadeOutFromAnyThread(getActivityEx());
                        ToastHelper.announce(getContext(), getString(R.string.dialog_title_complete));
                        final Context ctxt = getContextEx();
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.refreshVersionDefault(ctxt, true);
                            }
                        })).start();
                    } catch (IllegalAccessException e) {
                    }
                }
                }
            });
            switchThread.start();
        }
    }


    /**
     * Reads the current selection and applies it to the adapter on the UI thread. Errors leave the
     * list unchanged.
     */
    protected void refreshSelectedDevice() {
        try {
            final BleDevice selectedDevice = BleAccess.getSelectedDevice(getContextEx());
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateSelection(selectedDevice);
                }
            });
        } catch (BleError e) {
        } catch (IllegalAccessException e) {
        }
    }


    protected void showConnectError(FragmentActivity activity) {
        DialogHelper.showMessageDialog(
            activity,
            activity.getString(R.string.error_dialog_title_cannot_connect),
            MessageFormatter.format(activity,
            R.string.error_dialog_cannot_connect,
            getString(R.string.name_product),
            getString(R.string.app_name_disp)
        ));
    }


    /**
     * Once a topology is known, nothing is done. Otherwise, on a background thread, a scan is
     * started only if BLE is not connected, and a failed scan makes the topology Home.
     */
    private void startBleScan() {
        if (topology != null) {
            return;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                if (!BleConnector.isConnected()) {
                    if (!BleConnector.scan(getContextEx(), 1234)) {
                        synchronized (topologyLock) {
                            setTopology(NetworkTopology.Home);
                        }
                        return;
                    }
                }
                requestTopology();
                // 一定時間内にトポロジーが取得できなければHomeとして扱う
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (topologyLock) {
                            if (topology == null) {
                                setTopology(NetworkTopology.Home);
                            }
                        }
                    }
                }, 3000);
                } catch (IllegalAccessException e) {
                    // Unlike the BleError case below, this sets Home even if a topology has
                    // arrived in the meantime.
                    synchronized (topologyLock) {
                        setTopology(NetworkTopology.Home);
                    }
                } catch (Exception e) {
                    // BleConnector.scan throws BleError without declaring it. A BleError falls
                    // back to Home if the topology is still unknown.
                    if (!(e instanceof BleError)) {
                        throw e;
                    }
                    synchronized (topologyLock) {
                        if (topology == null) {
                            setTopology(NetworkTopology.Home);
                        }
                    }
                }
            }
        })).start();
    }

}
