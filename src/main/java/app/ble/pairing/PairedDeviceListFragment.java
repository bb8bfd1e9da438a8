/*
 * Lists the controllers paired with the device and opens NetworkAccessDeviceFragment for the row
 * that is tapped. On each resume, it shows a progress overlay and asks BleCommandHandler for this
 * phone's id and the controller list. Results and errors arrive through a callback and are moved
 * to the UI thread before they are handled. The id is kept in myId and given to the adapter when
 * the list arrives, so it only appears in the list if it arrived first. Errors hide the overlay
 * and show either a code-specific dialog or a generic one, and at most one generic dialog is open
 * at a time.
 */
package app.ble.pairing;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCommandHandler;
import app.ble.BleErrorDialogs;
import app.base.BaseFragment;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;

public class PairedDeviceListFragment extends BaseFragment {

    /**
     * Stays -1 until a PAIRING_MY_ID_GET result arrives.
     */
    private int myId = -1;
    /**
     * Expects each row's tag to be its BlePairingDevice and passes its id, name and enable flag to
     * the detail screen under the keys shown.
     */
    private final View.OnClickListener onDeviceClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BlePairingDevice d = (BlePairingDevice)v.getTag();
            Bundle args = new Bundle();
            args.putInt("keyDeviceId", d.id);
            args.putString("keyDeviceName", d.name);
            args.putBoolean("keyDeviceEnable", d.enable);

            Fragment f = new NetworkAccessDeviceFragment();
            f.setArguments(args);
            replaceFragment(f);
        }

    };
    private ProgressOverlay progressView;
    private ListView deviceListView;
    private TextView emptyText;
    private BleCommandHandler bleController;
    /**
     * True while the generic error dialog is open; its button resets the flag.
     */
    private boolean errorDialogShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both callbacks hand their work to the UI thread, and a notification is dropped if the
        // activity cannot be obtained.
        bleController = new BleCommandHandler(getActivity());
        bleController.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleError(final BleCommandType command, final BleError error) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleError(command, error);
                        }
                    });
                } catch(IllegalAccessException e) {
                    // 取得できなかったら無視
                }
            }

            @Override
            public void onNotifyBleResult(final BleCommandType command, final Object result, boolean isChanged) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResult(command, result);
                        }
                    });
                } catch(IllegalAccessException e) {
                    // 取得できなかったら無視
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_setting_network_access_device_list, container, false);
        setToolBar((Toolbar)v.findViewById(R.id.toolbar));
        setToolbarTitle(R.string.setting_item_smartphone_list);
        showToolbarUpNavigation(true);

        progressView = ProgressOverlay.attach(getActivity(), v);
        deviceListView = (ListView)v.findViewById(R.id.listview);
        emptyText = (TextView)v.findViewById(R.id.text_no_device);

        // Announce the screen title on older platforms.
        if (Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_smartphone_list));
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The overlay is hidden on pause; onResume shows it again and repeats both requests.
        progressView.fadeOut();
    }

    @Override
    public void onResume() {
        super.onResume();

        progressView.fadeIn();

        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
        // The id is requested before the list, and showDevices reads whatever myId holds when the
        // list result is handled.
        bleController.requestMyId();
        bleController.requestControllers();
    }

    private void handleResult(BleCommandType command, Object result) {
        switch(command) {
            case PAIRING_CONTROLLERS_GET:
                BlePairingDevice[] devices = (BlePairingDevice[])result;
                showDevices(devices);
                break;
            case PAIRING_MY_ID_GET:
                myId = (Integer)result;
                break;
            default:
                break;
        }
    }

    private void handleError(BleCommandType command, BleError error) {
        switch(command) {
            case PAIRING_CONTROLLERS_GET:
                // A NOT_PAIRED error for the list shows the empty message, and the error then
                // continues to the common handling below.
                if(error.code == BleError.BleErrorCode.NOT_PAIRED) {
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        progressView.fadeOut();

        // The listed codes show a specific dialog each time. Any other code shows the generic
        // dialog, but only if none is already open.
        switch(error.code) {
            case NOT_ENABLE:
            case NOT_PAIRED:
            case NOT_SUPPORTED:
            case SUSPECT_DEAD_BLE:
            case ACCESS_DENIED:
                BleErrorDialogs.showErrorDialogFor(getFragment(), error, command, true);
                break;

            default:
                // エラー発生時にダイアログが重複して表示しないように調整
                if (errorDialogShown) {
                    return;
                }
                else {
                    errorDialogShown = true;
                }

                showBleErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialogShown = false;
                    }
                });
                break;
        }
    }

    private void showDevices(BlePairingDevice[] devices) {
        try {
            progressView.fadeOut();
            BleDeviceAdapter adapter = new BleDeviceAdapter(getContextEx());

            // The adapter receives myId as its selected id; if the id has not arrived yet, the
            // value passed is -1.
            adapter.setSelectedId(myId);
            adapter.setOnItemClickListener(onDeviceClick);
            for (BlePairingDevice d : devices) {
                adapter.addDevice(d);
            }
            deviceListView.setAdapter(adapter);

            // The empty message is shown only when the list has no rows.
            emptyText.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        } catch(IllegalAccessException e) {
            // 無視
        }
    }
}
