/*
 * Shows the poster's slideshow playback interval and lets the user change it through a separate
 * picker fragment. onCreate loads the last interval and custom seconds from PosterUtils storage.
 * Opening the picker sets intervalCalled; on the next onResume the values stored in AppGlobals are
 * compared with the current ones and, if they differ, sent to the poster on a worker thread
 * through a PosterCoordinator that connects on first use. A successful send saves the values,
 * while a failure restores the saved ones and shows an error. Without a picker return, the
 * interval is fetched from the device when isBleMode is set. Worker threads refresh the label only
 * by sending message 0 to updateHandler.
 */
package poster;

import app.ble.BleCommandDefs.BleCommandType;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.poster2.PosterBaseFragment;
import app.poster2.PosterUtils;
import app.slideshow.PosterSlideshowIntervalFragment;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.ToastHelper;
import device.state.WirelessDisplayState;

import java.io.IOException;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

public class PosterSettingFragment extends PosterBaseFragment {
    /**
     * Interval shown on screen. Custom means the real value is held in customInterval.
     */
    private AppEnums.RefreshInterval currentInterval = PosterUtils.DEFAULT_PLAYBACK_INTERVAL;
    /**
     * Custom interval in seconds. It is multiplied by 1000 when sent and divided by 1000 when read
     * back.
     */
    private int customInterval = 7200; // 2 hour default
    /**
     * Created in onCreate. Messages with what 0 refresh intervalText.
     */
    private Handler updateHandler;
    private TextView intervalText;
    private LinearLayout settingsLayout;
    private boolean isBleMode;

    /**
     * Set by connectPoster and reused by every later send or fetch.
     */
    private PosterCoordinator coordinator2;
    /**
     * Set when the picker opens so the next onResume reads the picked values. It is saved across
     * recreation in onSaveInstanceState.
     */
    private boolean intervalCalled = false;

    /**
     * While wireless display is active, the picker is not opened and only an error message is
     * shown.
     */
    private void openIntervalPicker(){
        if(WirelessDisplayState.isWirelessDisplayActive()){
            showOkCancelMessage(getWirelessDisplayErrorMessage());
        } else {
            PosterSlideshowIntervalFragment fragment = new PosterSlideshowIntervalFragment();
            intervalCalled = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("CurrentInterval", currentInterval);
            bundle.putInt("CustomInterval", customInterval);
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        }
    }

    @Override
    protected void onIntervalReceived(long intervalValue) {
        Log.d("PosterGetting", "interval time = " + intervalValue);
        applyPlaybackInterval(intervalValue);
    }

    /**
     * The error argument is not read. Any result for POSTER_PLAYBACK_INTERVAL_SET restores the
     * saved interval and shows the failure message, and true is returned for every command.
     */
    @Override
    protected boolean onCommandResult(BleCommandType cmd, BleError error){
        switch (cmd) {
            case POSTER_PLAYBACK_INTERVAL_SET:
                restoreLastInterval();
                onIntervalSetFailed();
                return true;
        }
        return true;
    }

    /**
     * On connect, the current values are saved and the progress dialog is closed. On disconnect,
     * the saved values come back and an error is shown.
     */
    @Override
    protected void onConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            restoreLastInterval();
            onIntervalSetFailed();
        } else {
            saveLastInterval();
            refreshSlideshowView();
            updateHandler.sendMessage(updateHandler.obtainMessage(0));
        }
    }

    /**
     * Shows the progress dialog first. The worker then works out the interval in milliseconds,
     * connects if needed and sends it, closing the dialog through refreshSlideshowView on success
     * and on a non-BLE failure.
     */
    private void sendIntervalToPoster() {
        showSettingSaved();

        new Thread(new Runnable() {
            @Override
            public void run() {
                long intervalTimeMs = PosterUtils.getIntervalTime(currentInterval);
                if (currentInterval == AppEnums.RefreshInterval.Custom) {
                    // Seconds become milliseconds in long arithmetic; the default 7200 gives
                    // 7,200,000 ms, and the 1000L keeps large second counts from overflowing int.
                    intervalTimeMs = customInterval * 1000L;
                }

                Log.d("PosterSetting", "interval time = " + intervalTimeMs);

                try {
                    connectPoster();
                    // A null coordinator after connecting is handled like a failed connection. The
                    // BLE path retries through requestPlaybackIntervalSet; the other path restores
                    // the saved values and shows an error.
                    if (coordinator2 == null) {
                        if (isBleMode) {
                            fallbackSetInterval(intervalTimeMs);
                        } else {
                            restoreLastInterval();
                            onPosterError();
                        }
                        return;
                    }

                    if (!isBleMode) {
                        coordinator2.setIntervalForAll(intervalTimeMs);
                        
                        // Restart slideshow only if currently in slideshow
                        try {
                            // A failure while checking or restarting the slideshow is only logged
                            // and does not stop the values from being saved.
                            if (coordinator2.getCurrentTheme() == PosterCoordinator.PosterState.MySlideshow) {
                                coordinator2.startSlideshow();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        coordinator2.setPlaybackInterval(intervalTimeMs);
                    }

                    // Values are persisted only after the send finishes without an IOException.
                    saveLastInterval();
                    refreshSlideshowView();
                } catch (IOException e) {
                    // In BLE mode an IOException also falls back to requestPlaybackIntervalSet
                    // instead of reporting an error.
                    if (isBleMode) {
                        fallbackSetInterval(intervalTimeMs);
                    } else {
                        e.printStackTrace();
                        restoreLastInterval();
                        onPosterError();
                    }
                }
            }
        }).start();
    }


    private void fallbackSetInterval(long intervalTime){
        requestPlaybackIntervalSet(intervalTime);
    }

    /**
     * Unlike restoreLastInterval, this maps a stored Invalid to DEFAULT_PLAYBACK_INTERVAL.
     */
    private void loadLastInterval() {
        AppEnums.RefreshInterval lastInterval = PosterUtils.getLastIntervalForSlideshow(getActivity());
        currentInterval = lastInterval == AppEnums.RefreshInterval.Invalid ? PosterUtils.DEFAULT_PLAYBACK_INTERVAL
                : lastInterval;
        customInterval = PosterUtils.getLastCustomIntervalForSlideshow(getActivity());
    }

    /**
     * Reverts to the saved pair without the Invalid substitution, so a stored Invalid ends up
     * showing the 10-second label through getIntervalLabel's fallback.
     */
    private void restoreLastInterval() {
        currentInterval = PosterUtils.getLastIntervalForSlideshow(getActivity());
        customInterval = PosterUtils.getLastCustomIntervalForSlideshow(getActivity());
    }

    /**
     * Writes both values so restoreLastInterval can later return to exactly this pair.
     */
    private void saveLastInterval() {
        PosterUtils.setLastIntervalForSlideshow(getActivity(), currentInterval);
        PosterUtils.setLastCustomIntervalForSlideshow(getActivity(), customInterval);
    }

    /**
     * Called from worker threads as well. The label is refreshed through updateHandler, and the
     * message is shown only while the fragment is attached.
     */
    private void onIntervalSetFailed(){
        // Failed to set the interval on the Poster. Reset the menu
        refreshSlideshowView();
        if(isAdded()) {
            showOkCancelMessage(getString(R.string.error_dialog_ble, getString(R.string.name_product)));
        }
        updateHandler.sendMessage(updateHandler.obtainMessage(0));
    }

    /**
     * Same steps as onIntervalSetFailed, but shows getErrorMessage instead of the product-specific
     * message.
     */
    private void onPosterError() {
        // Failed to set interval for Poster. Reset the menu
        refreshSlideshowView();
        if (isAdded()) {
            showOkCancelMessage(getErrorMessage());
        }
        updateHandler.sendMessage(updateHandler.obtainMessage(0));
    }

    /**
     * Maps a device value in milliseconds to a RefreshInterval. For Custom it keeps the value in
     * seconds, so 5,400,000 ms gives 5400. It then saves the values, closes the progress dialog
     * and refreshes the label.
     */
    private void applyPlaybackInterval(long intervalValue) {
        currentInterval = PosterUtils.getCurrentPlaybackInterval(getActivity(), intervalValue);

        if (currentInterval == AppEnums.RefreshInterval.Custom) {
            customInterval = (int) intervalValue / 1000;
        }

        saveLastInterval();
        refreshSlideshowView();
        updateHandler.sendMessage(updateHandler.obtainMessage(0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLastInterval();
        // Checking isAdded drops refresh messages that arrive after the fragment is detached.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && isAdded()) {
                    intervalText.setText(getIntervalLabel());
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poster_settings, container, false);
        Toolbar toolbar = view.findViewById(R.id.poster_main_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.poster_fragment_title_setting);
        showToolbarUpNavigation(true);

        // Restore whether the interval picker was opened
        if (savedInstanceState != null) {
            intervalCalled = savedInstanceState.getBoolean("CalledInterval");
        }
        view.findViewById(R.id.setting_playback_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntervalPicker();
            }
        });
        intervalText = view.findViewById(R.id.view_screen_current_time);
        intervalText.setText(getIntervalLabel());
        settingsLayout = view.findViewById(R.id.poster_settings);

        // On API 33 and above the title becomes the layout's accessibility pane title; older
        // versions announce it instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settingsLayout.setAccessibilityPaneTitle(getString(R.string.poster_fragment_title_setting));
        } else {
            ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_setting));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, before either the send or the fetch relies on it.
        isBleMode = AppHelper.isAtLeastVersion2(getActivity());
        if (intervalCalled) {
            // Returned from the interval picker
            AppEnums.RefreshInterval interval = getGlobalInterval();
            // This local variable shadows the field, so the comparisons and assignments below use
            // this. explicitly.
            int customInterval = getGlobalCustomInterval();
            boolean intervalChanged = interval != this.currentInterval;
            boolean customIntervalChanged = customInterval != this.customInterval;
            if (intervalChanged || customIntervalChanged) {
                this.currentInterval = interval;
                this.customInterval = customInterval;
                intervalText.setText(getIntervalLabel());
                // This reads as (Custom && customIntervalChanged) || intervalChanged. Switching
                // from 1 hour to 5 minutes sends; changing only the custom seconds sends only
                // while Custom is selected, and otherwise just updates the fields and the label.
                if (this.currentInterval == AppEnums.RefreshInterval.Custom && customIntervalChanged || intervalChanged) {
                    // Send the new interval (including a changed custom value)
                    sendIntervalToPoster();
                }
            }
            // Cleared so later resumes fetch from the device instead of rereading the picker
            // values.
            intervalCalled = false; // Reset dialog set flag
        } else {
            if (isBleMode) {
                fetchPlaybackInterval();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("CalledInterval", intervalCalled);
    }

    /**
     * Refreshes the label on every start, covering values that changed while the fragment was
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        intervalText.setText(getIntervalLabel());
    }

    /**
     * Reads the interval from the poster on a worker thread. A null coordinator or an IOException
     * goes to handleConnectionError, and a successful read goes through applyPlaybackInterval.
     */
    private void fetchPlaybackInterval() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connectPoster();
                    if (coordinator2 == null) {
                        onConnectFailed();
                        return;
                    }
                    long value = coordinator2.getPlaybackInterval();
                    applyPlaybackInterval(value);
                } catch (IOException e) {
                    onConnectFailed();
                }
            }
        }).start();
    }



    /**
     * Opens the progress dialog that refreshSlideshowView later closes, and announces the setting
     * title for accessibility.
     */
    private void showSettingSaved() {
        DialogHelper.showProgressDialog(getActivity());
        ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));
    }

    private void onConnectFailed() {
        handleConnectionError();
    }

    private AppEnums.RefreshInterval getGlobalInterval() {
        return ((AppGlobals)getActivity().getApplication()).getRefreshInterval();
    }

    /**
     * The custom seconds come from getSelectedIndex in AppGlobals.
     */
    private int getGlobalCustomInterval() {
        return ((AppGlobals)getActivity().getApplication()).getSelectedIndex();
    }

    /**
     * Any value not listed, including Invalid, falls back to the 10-second label.
     */
    private String getIntervalLabel() {

        if(currentInterval == AppEnums.RefreshInterval.Second_10){
            return getString(R.string.poster_item_playback_10sec);
        }else if(currentInterval == AppEnums.RefreshInterval.Minute_5){
            return getString(R.string.poster_item_playback_5min);
        }else if(currentInterval == AppEnums.RefreshInterval.Minute_15){
            return getString(R.string.poster_item_playback_15min);
        }else if(currentInterval == AppEnums.RefreshInterval.Minute_30){
            return getString(R.string.poster_item_playback_30min);
        }else if(currentInterval == AppEnums.RefreshInterval.Hour_1){
            return getString(R.string.poster_item_playback_1h);
        }else if(currentInterval == AppEnums.RefreshInterval.Hour_12){
            return getString(R.string.poster_item_playback_12h);
        }else if(currentInterval == AppEnums.RefreshInterval.Custom){
            return PosterUtils.getCustomIntervalString(getActivity(), customInterval);
        } else {
            return getString(R.string.poster_item_playback_10sec);
        }
    }

    /**
     * Connects only while no coordinator is held. If connect throws, coordinator2 stays null, so
     * the next call tries again.
     */
    private void connectPoster() throws IOException {
        if (coordinator2 == null) {
            coordinator2 = PosterCoordinator.connect(DeviceAddressStore.getDeviceAddress(getActivity()), isBleMode);
        }
    }


    /**
     * Posts the dismissal to the UI thread so worker threads can call this. If getActivityEx
     * throws IllegalAccessException, nothing is dismissed.
     */
    private void refreshSlideshowView() {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissProgressDialog(getActivity());
                }
            });
        } catch (IllegalAccessException e) {
        }
    }
}
