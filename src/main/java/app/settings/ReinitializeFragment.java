/*
 * Settings menu for reinitializing the product, with entries for a settings reset, a contents
 * reset and wireless HDMI pairing. Each reset asks for confirmation first. On OK it shows the
 * progress overlay, sends the base-class reset request and clears SDK caches on a background
 * thread. The overridden hooks resetAllSettings and startResetTimer clear local data.
 * startResetTimer also schedules a restart into OobeMainActivity after ten seconds, which onPause
 * cancels. Each path ends by fading the overlay: on completion, on restart, on pause or on a
 * command error.
 */
package app.settings;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.notification.PreferenceStore;
import app.poster2.PosterUtils;
import app.poster2.UploadContentStore;
import app.poster2.WelraRoUtil;
import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.Prefs;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterChecker;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterPrefs;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ContentsPlayer;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * Settings screen for reinitializing the device settings and contents
 */
public class ReinitializeFragment extends BaseFragment implements View.OnClickListener {

    private static final String screenTag = "y.a";

    /**
     * Non-null only while a restart is pending. It is cleared when the timer fires or when onPause
     * cancels it.
     */
    private Timer resetTimer = null;
    /**
     * Attached in onCreateView. Faded in when a reset is confirmed and faded out on every ending
     * path.
     */
    private ProgressOverlay overlay;

    @Override
    protected String getScreenTag() {
        return screenTag;
    }

    @Override
    protected boolean onCommandError(BleCommandType target, BleError bleError) {
        // Hidden first, so a failed command never leaves the progress overlay up, whether or not
        // the base class handles the error.
        overlay.fadeOut();
        // When the base class reports the error handled, no generic error dialog is shown here.
        if( super.onCommandError(target, bleError)){
            return true;
        }
        try {
            String title = getContextEx().getString(R.string.error_init);
            String message = getContextEx().getString(R.string.error_unknown);
            DialogHelper.showHighPriorityMessage(getActivityEx(),title,message);
        }catch (IllegalAccessException e){
            /* nop */
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_setting_misc, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_reinitialize);
        showToolbarUpNavigation(true);

        // The overlay covers the root view and starts hidden until a reset is confirmed.
        overlay = ProgressOverlay.attach(getActivity(), rootView);

        rootView.findViewById(R.id.layout_lspxp1_reset).setOnClickListener(this);
        rootView.findViewById(R.id.layout_lspxp1_init).setOnClickListener(this);
        rootView.findViewById(R.id.text_hdmi_paring).setOnClickListener(this);

        TextView resetSettings = rootView.findViewById(R.id.text_lspxp1_reset_sub);
        resetSettings.setText(getString(R.string.info_reinitialize_settings, getString(R.string.name_product), getString(R.string.app_name_disp)));

        TextView resetContents = rootView.findViewById(R.id.text_lspxp1_init_sub);
        resetContents.setText(getString(R.string.info_reinitialize_contents, getString(R.string.name_product)));

        TextView hdmiLayout = rootView.findViewById(R.id.text_hdmi_paring);
        hdmiLayout.setText(String.format(getString(R.string.setting_item_paring_hdmi), getString(R.string.name_wireless_hdmi)));

        // Below API 28 the screen name is announced explicitly. Unlike the HDMI screens, no pane
        // title is set for newer versions.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_reinitialize));
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here keeps the restart from firing while the screen is paused. The overlay is
        // hidden because the restart that would have replaced it will not come. Nulling lets a
        // later startResetTimer schedule again.
        if( resetTimer != null ) {
            resetTimer.cancel();
            resetTimer = null;
            overlay.fadeOut();
        }
    }

    @Override
    protected void resetAllSettings() {
        super.resetAllSettings();
        try {
            Activity activity = getActivityEx();
            // Stores null under the theme key before the caches and globals are cleared.
            Prefs.putString(activity, "current_theme", null);
            ContentUtil.clearGlideDiskCache(getContextEx());
            ContentUtil.clearAppGlobals(getActivityEx());
            // From API 30 (R), uploaded contents are reset through a store instance bound to the
            // activity; older versions use the static reset.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                UploadContentStore store = new UploadContentStore(getActivity());
                store.resetContentsForScopedStorage();
            }else {
                UploadContentStore.resetContents();
            }
            // The poster update check runs off the UI thread. Completion is posted back afterward.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = null;
                    try {
                        activity = getActivityEx();
                        PreferenceStore.getInstance().putBoolean(activity, "oneshot_distributed_poster_url", false);
                        DistributedPosterChecker.checkUpdate(activity);
                    }catch (IllegalAccessException e){
                        /* nop */
                    }finally {
                        // The overlay is faded and completion announced only if an activity was
                        // obtained. The outer catch covers the case where none was available
                        // before the thread started.
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    overlay.fadeOut();
                                    ToastHelper.announce(getContext(), getString(R.string.dialog_title_complete));
                                }
                            });
                        }
                    }
                }
            }).start();
        }catch (IllegalAccessException e){
            overlay.fadeOut();
        }
    }

    @Override
    protected void startResetTimer() {
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        super.startResetTimer();
        try {
            // Local access data and preferences are cleared on every call. The null check below
            // only prevents scheduling a second restart.
            BleAccess.reset(getContextEx());
            Prefs.clearAppPrefs(getContextEx());
            if(AppHelper.isAtLeastVersion31(getActivityEx())){
                PosterUtils.setLastOrderForSlideshow(getActivityEx(), AppEnums.SortOrder.Random);
            }
            Prefs.clearMultiplePrefs(getContextEx());
            if( resetTimer != null ) {
                return;
            }
            resetTimer = new Timer();
            // Runs on the Timer's own thread after 10,000 ms. It clears the field before
            // restarting, so restartApp must post its UI work.
            resetTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    resetTimer = null;
                    restartApp();
                }
            }, 10000); // 10sec
        }catch (IllegalAccessException e){
            overlay.fadeOut();
        }
    }

    private void restartApp() {
        try {
            // Opens onboarding with the init flag set, then finishes the current activity, so the
            // app starts over from setup.
            Intent intent = new Intent(getContextEx(), OobeMainActivity.class);
            intent.putExtra("OobeMainActivity.key_init", true);
            startActivity(intent);
            getActivityEx().finish();
        } catch (IllegalAccessException e) {
            /* nop */
        }finally {
            // The overlay is faded on the UI thread in every case, because restartApp is called
            // from the Timer thread.
            try {
                getActivityEx().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlay.fadeOut();
                    }
                });
            } catch (IllegalAccessException e) {
                /* nop */
            }
        }
    }

    /**
     * Confirm reset of contents
     *
     * @param activity Activity
     */
    private void confirmResetContents(final FragmentActivity activity) {
        // Without an activity there is nothing to show the dialog on, so the request is dropped.
        if (activity == null) {
            return;
        }

        DialogHelper.showOkCancelMessage(activity,
                activity.getString(R.string.setting_item_reinitialize_contents),
                String.format(activity.getString(R.string.dialog_contents_reinitialize), AppHelper.getProductName(activity)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        overlay.fadeIn();
                        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
                        requestContentsReset();
                        // The three poster stores and the SDK singletons are cleared on a separate
                        // thread, so the dialog callback does not wait for them.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // clear all contents
                                DistributedPosterPrefs.clear(activity);
                                WelraRoUtil.clear(activity);
                                PosterUtils.clear(activity);
                                // clear values & cache
                                PosterCoordinator.clear();
                                ContentsPlayer.clear();
                                DeviceController.clear();
                            }
                        }).start();
                    }
                }, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. Nothing has been shown or sent yet.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {}
                });
    }

    /**
     * Confirm reset of Settings
     *
     * @param activity Activity
     */
    private void confirmResetSettings(final FragmentActivity activity) {
        if (activity == null) {
            return;
        }

        DialogHelper.showOkCancelMessage(activity,
                activity.getString(R.string.setting_item_reinitialize_settings),
                String.format(activity.getString(R.string.dialog_setting_reinitialize), AppHelper.getProductName(activity)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        overlay.fadeIn();
                        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
                        requestSettingsReset();
                        // Unlike the contents reset, only the SDK caches are cleared here; the
                        // poster stores are left as they are.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // clear values & cache
                                PosterCoordinator.clear();
                                ContentsPlayer.clear();
                                DeviceController.clear();
                            }
                        }).start();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {}
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_lspxp1_reset:
                confirmResetSettings(getActivity());
                break;
            case R.id.layout_lspxp1_init:
                confirmResetContents(getActivity());
                break;
            case R.id.text_hdmi_paring:
                // Opens the intro screen. Its progress screen pops twice on success, which returns
                // here.
                replaceFragment(new HdmiPairingFragment());
                break;
            default:
                break;
        }
    }

}
