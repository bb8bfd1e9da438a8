package app.firmware;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.log.Logger;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.Prefs;
import app.util.ToastHelper;
import app.util.ViewUtil;

import java.io.IOException;

import app.ble.BleAccess;
import app.ble.BleErrorDialogs;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

/**
 * アップデート情報表示画面
 */
public class SystemUpdateConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Non-null while either background task runs, either the initial update check or the
     * pre-update checks. onClick ignores the update button until the worker sets it back to null.
     */
    private Thread updateThread;
    /**
     * Dialogs using this listener leave the screen by popping the back stack.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            popBackStack2();
        }
    };
    private ProgressOverlay progressView;
    private View rootView;
    /**
     * Set by checkForUpdate. It is true only when the cached EULA version equals the new apk
     * version and eula_url is non-empty. When true, the start dialog opens
     * SystemUpdateEulaFragment first.
     */
    private boolean eulaAccepted;

    /**
     * アップデートの状態
     */
    private enum UpdateState {
        /**
         * Updatable shows the version row and the update button. The other states hide both.
         * LatestVersionUnclear also hides the current-version label.
         */
        Updatable,
        Unnecessary,
        LatestVersionUnclear,
    }

    /**
     * 表示するダイアログの種類
     */
    public enum DialogType {
        ERROR_DIALOG_UPDATE_INTERNET,
        ERROR_DIALOG_UPDATE_WIFI,     // Wifi接続
        CONFIRM_DIALOG_UPDATE_START,  // アップデート開始
        CONFIRM_DIALOG_UPDATE_CANCEL, // アップデート停止
        ERROR_DIALOG_UPDATE_POWER,
        ERROR_DIALOG_UPDATE_AP_MODE,
        ERROR_NO_SPACE_LEFT_SMARTPHONE,
        ERROR_DIALOG_BLE_FAILED;
    }

    public SystemUpdateConfirmFragment() {
        // Required empty public constructor
    }

    /**
     * Returns false only when the device reports NoAC. On a BLE error it shows the error dialog
     * and still returns true, so the caller goes on to the network check.
     */
    private boolean isBatterySufficient(Context context) {
        try {
            if (BleAccess.getConnection(context).getDeviceIfs().getBatteryLevel().state == BatteryLevel.BatteryState.NoAC) {
                return false;
            }
        } catch (BleError e) {
            BleErrorDialogs.showErrorDialog(this, e);
        }
        return true;
    }

    private boolean isNetworkReady(Context context) {
        // Polls for up to 10 s at 333 ms intervals, which is about 30 attempts. Only a BLE error
        // leads to another try; the first successful read returns.
        final long TIMEOUT = 10 * 1000;
        long start = System.currentTimeMillis();
        BleError lastErr = null;
        while (TIMEOUT > (System.currentTimeMillis() - start)) {
            try {
                SocAppState state = BleAccess.getConnection(context).getSocIfs().getAppState();
                // 序数3, 6のアプリ状態ではアップデート不可
                switch (state.ordinal()) {
                    case 6:
                    case 3:
                        return false;
                    default:
                        return true;
                }
            } catch (BleError e) {
                lastErr = e;
            }
            ThreadUtil.sleep(333);
        }
        // After the timeout the last BLE error is shown, but the result is still true.
        if (lastErr != null) {
            BleErrorDialogs.showErrorDialog(this, lastErr);
        }
        return true;
    }

    /**
     * アプデの有無等に合わせ、表示する文言を変更する。
     */
    private void checkForUpdate(final Context context, String current, boolean forceCheck) {

        // Runs on a worker thread. An IOException shows LatestVersionUnclear and leaves the cache
        // untouched.
        SystemUpdateChecker checker = new SystemUpdateChecker(context);
        boolean needUpdate = false;
        try {
            needUpdate = checker.checkUpdate(current, forceCheck);
        } catch (final IOException e) {
            showUpdateResult(UpdateState.LatestVersionUnclear, current, null);
            return;
        }

        Logger.debug("SystemUpdate", "Update:" + needUpdate);

        // The check can outlast the view, so results are dropped when rootView is null.
        if (rootView == null) {
            return;
        }

        if (needUpdate) {
            String newVersion = UpdateCache.getString(context, "apk_version");
            // 新しいバージョンがある場合は、EULA表示の要否を判定し、バージョン情報の表示を変更する
            eulaAccepted = newVersion.equals(UpdateCache.getString(context, "eula_version"))
                    && !TextUtils.isEmpty(UpdateCache.getString(context, "eula_url"));
            Logger.debug("SystemUpdate", "current:" + current + " apk:" + newVersion);
            showUpdateResult(UpdateState.Updatable, current, newVersion);
        } else {
            // 新しバージョン情報がない場合はそのままで表示変更
            showUpdateResult(UpdateState.Unnecessary, current, null);
            // Cached update data is cleared when no update is needed.
            UpdateCache.clear(context);
        }
    }

    private void updateButtonVisibility(UpdateState state) {
        View[] viewLists = new View[]{
                rootView.findViewById(R.id.layout_update_version),
                rootView.findViewById(R.id.button_update),
        };
        switch (state) {
            case Updatable:
                rootView.findViewById(R.id.button_update).setOnClickListener(this);
                for (View view : viewLists) {
                    ViewUtil.show(view);
                }
                break;

            default:
                for (View view : viewLists) {
                    ViewUtil.hide(view);
                }
                break;
        }
    }

    private String getCurrentVersion(Context context) {
        String current = SystemUpdateChecker.getInstalledVersion(context);
        // Falls back to the stored preference, and then to an empty string. An empty version
        // forces the check in onActivityCreated.
        if (MessageFormatter.isEmpty(current)) {
            current = Prefs.getString2(context, "lspxp1_version", "");
        }
        return current;
    }


    private void hideProgress() {
        try {
            // Called from worker threads, so the overlay is touched only on the UI thread.
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.fadeOut();
                }
            });
        } catch (IllegalAccessException ignored) {
        }
    }

    private void showProgress() {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.fadeIn();
                    ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
                }
            });
        } catch (IllegalAccessException ignored) {
        }
    }

    private void showUpdateResult(final UpdateState state, final String currentVersion, final String nextVersion) {
        // Called from worker threads. All view changes are posted so they run on the UI thread, in
        // this order.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showVersionInfo(currentVersion, nextVersion);
                updateCurrentVersionLabel(state);
                updateButtonVisibility(state);
                updateMessages(state);
            }
        });
    }

    private void showErrorDialog(final DialogType dialogType) {
        // Does nothing before the view exists. Dialog types without a case show nothing.
        if (rootView != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (dialogType) {
                            case ERROR_DIALOG_UPDATE_INTERNET:
                                DialogHelper.showMessageDialogWithListener(getActivity(), getString(R.string.error_dialog_title_update)
                                        ,getString(R.string.error_dialog_weather), dialogClickListener);
                                break;
                            case CONFIRM_DIALOG_UPDATE_START:
                                DialogHelper.showOkCancelMessage(getActivity(), getString(R.string.dialog_title_update), getString(R.string.dialog_start_update), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (eulaAccepted) {
                                            replaceFragment(new SystemUpdateEulaFragment());
                                        } else {
                                            replaceFragment(new SystemUpdateFragment());
                                        }
                                    }
                                }, null);
                                break;
                            case ERROR_DIALOG_UPDATE_POWER:
                                // The product name is substituted into the power message.
                                String destMessage = String.format(getString(R.string.error_dialog_update_power), getString(R.string.name_product));
                                DialogHelper.showMessageDialog(getActivity(), getString(R.string.error_dialog_title_start_update), destMessage);
                                break;
                            case ERROR_DIALOG_UPDATE_AP_MODE:
                                String title = getContextEx().getString(R.string.error_dialog_title_start_update);
                                String message = MessageFormatter.format(getContextEx(), R.string.error_cant_update_because_mode_not_home, R.string.name_hdmi, R.string.app_name_disp, R.string.poster_title);
                                DialogHelper.showMessageDialog(getActivity(), title, message);
                                break;
                            default:
                                break;
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateMessages(UpdateState state) {
        try {
            String msg = "";
            String notice = "";
            switch (state) {
                case Unnecessary:
                    msg = getContextEx().getString(R.string.setting_info_latest_version);
                    break;
                case Updatable:
                    msg = getContextEx().getString(R.string.setting_info_update_available);
                    notice = MessageFormatter.format(getContextEx(), R.string.info_update_restart, AppHelper.getProductName(getContextEx()));
                    break;
                case LatestVersionUnclear:
                    msg = getContextEx().getString(R.string.error_cannot_get_version);
                    break;
            }
            TextView textMessage = (TextView) rootView.findViewById(R.id.text_update_message);
            // An empty message fades the view out instead of showing blank text.
            if (!MessageFormatter.isEmpty(msg)) {
                textMessage.setText(msg);
                ViewUtil.show(textMessage);
            } else {
                ViewUtil.fadeOut(textMessage);
            }

            TextView textNotice = (TextView) rootView.findViewById(R.id.text_update_notice);
            if (!MessageFormatter.isEmpty(notice)) {
                textNotice.setText(notice);
                ViewUtil.show(textNotice);
            } else {
                ViewUtil.fadeOut(textNotice);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Empty values leave the existing text in place. The version shown by onCreateView stays until
     * a non-empty one arrives.
     */
    private void showVersionInfo(String current, String nextVersion) {
        // バージョン情報を表示する
        if (!MessageFormatter.isEmpty(current)) {
            TextView versionLabel = (TextView) rootView.findViewById(R.id.text_update_current_version);
            versionLabel.setText(current);
        }
        if (!MessageFormatter.isEmpty(nextVersion)) {
            TextView nextVersionLabel = (TextView) rootView.findViewById(R.id.text_update_next_version);
            nextVersionLabel.setText(nextVersion);
        }
    }

    private void updateCurrentVersionLabel(UpdateState state) {
        View[] viewLists = new View[] {
            rootView.findViewById(R.id.text_update_current_version_label),
            rootView.findViewById(R.id.text_update_current_version),
        };
        switch (state) {
            case LatestVersionUnclear:
                rootView.findViewById(R.id.button_update).setOnClickListener(this);
                for(View view : viewLists) {
                    view.setVisibility(View.GONE);
                }
                break;
            default:
                for(View view : viewLists) {
                    ViewUtil.show(view);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread may start after the fragment has detached, so it stops when there is
                // no activity.
                Context context = getActivity();
                if (context == null) {
                    return;
                }
                try {
                    showProgress();
                    // The application context is used because the checks outlive the activity
                    // reference.
                    context = context.getApplicationContext();
                    boolean forceCheck = false;
                    NetworkTopology topology = NetworkTopology.Unknown;
                    try {
                        topology = BleAccess.getConnection(context).getSocIfs().getNetworkTopology();
                    } catch (BleError e) {
                        Logger.debug("SystemUpdate", e.toString());
                    }
                    // Matching is by ordinal. The log names 1 Miracast, 4 Wifi-Direct and 7 Wivu.
                    // forceCheck is true for 4 and 7, and otherwise whenever the 5000 ms
                    // reachability probe fails.
                    switch (topology.ordinal()) {
                        case 1:
                            Logger.debug("SystemUpdate", "current net mode: Miracast");
                            AppHelper.setNetworkBinding(context, true);
                            forceCheck = !DeviceAddressStore.isReachable("https://firmware-check.example", 5000);
                            if (forceCheck) {
                                Logger.error("SystemUpdate", "Internet connection failed.");
                            }
                            break;
                        case 4:
                            Logger.debug("SystemUpdate", "current net mode: Wifi-Direct");
                            AppHelper.setNetworkBinding(context, true);
                            forceCheck = true;
                            break;
                        case 7:
                            Logger.debug("SystemUpdate", "current net mode: Wivu");
                            forceCheck = true;
                            break;
                        default:
                            Logger.debug("SystemUpdate", "current net mode: Unknown");
                            forceCheck = !DeviceAddressStore.isReachable("https://firmware-check.example", 5000);
                            break;
                    }
                    String current = getCurrentVersion(context);
                    // With no known current version, the check is always forced.
                    if (TextUtils.isEmpty(current)) {
                        forceCheck = true;
                    }
                    // The network binding is applied before the update check runs.
                    AppHelper.applyNetworkBinding(context);
                    checkForUpdate(context, current, forceCheck);
                } finally {
                    // Runs even if the check throws, so the update button works again and the
                    // overlay is always hidden.
                    updateThread = null;
                    hideProgress();
                }
            }
        });
        updateThread.start();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.button_update) {
            // Ignored while the initial check or a previous pre-update check is running.
            if (null != updateThread) {
                return;
            }
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Battery is checked before the network. Each failure shows its own dialog and
                    // clears updateThread before returning.
                    if (!isBatterySufficient(v.getContext())) {
                        showErrorDialog(DialogType.ERROR_DIALOG_UPDATE_POWER);
                        updateThread = null;
                        return;
                    }
                    if (!isNetworkReady(v.getContext())) {
                        showErrorDialog(DialogType.ERROR_DIALOG_UPDATE_AP_MODE);
                        updateThread = null;
                        return;
                    }
                    // The confirm dialog's positive button opens the EULA screen or the update
                    // screen, depending on eulaAccepted.
                    showErrorDialog(DialogType.CONFIRM_DIALOG_UPDATE_START);
                    updateThread = null;
                }
            });

            updateThread.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_system_update_confirm, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_update);
        showToolbarUpNavigation(true);

        // Attached here so the overlay exists before the thread from onActivityCreated calls
        // showProgress.
        progressView = ProgressOverlay.attach(getActivity(), rootView);

        try {
            String current = getCurrentVersion(getContextEx());
            showVersionInfo(current, null);
            // Unnecessary keeps the current-version label visible until the check finishes.
            updateCurrentVersionLabel(UpdateState.Unnecessary);
        } catch (IllegalAccessException ignored) {
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_update));
        }
        return rootView;
    }
}
