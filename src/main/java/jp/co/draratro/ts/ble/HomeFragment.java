/*
 * Drives the home screen for a projector reached over BLE. The screen has three top panels
 * (poster, HDMI and photo), a power toggle, a volume slider, and battery and connection
 * indicators. Clicks flow through onClick to a handler for each panel, which checks connection
 * state in BleStatusMonitor and then asks PosterSettingsController to power on, switch topology or
 * apply a poster. When the screen is off, the chosen panel is kept in pendingMode and replayed
 * once onScreenChanged reports it on. Device events arrive from the controller's listener, the BLE
 * command callbacks and the status monitor, often on worker threads, and are posted to the UI
 * thread before views change. onCreate builds the controller and the monitor, onCreateView binds
 * views, onResume registers listeners and starts polling and worker threads, and onPause removes
 * the listeners and stops polling.
 */
package jp.co.draratro.ts.ble;

import android.app.Activity;
import android.arch.lifecycle.g_2;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCommandHandler;
import app.ble.BleErrorDialogs;
import app.ble.DeviceNameUpdater;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.Prefs;
import common.RestorableFragment;
import app.util.ToastHelper;
import app.util.ViewUtil;
import app.util.WifiMonitor;
import app.contents.ContentViewerFragment;
import app.firmware.UpdateCache;
import hdmi.HdmiConnectionManager;
import hdmi.HdmiInfoDialog;
import hdmi.HdmiInfoFragment;
import app.log.Logger;
import notice.NoticeUpdater;
import app.poster.PosterMainFragment;
import app.projector.SettingFragment;
import app.slideshow.PosterSlideshowFragment;
import app.notification.PreferenceStore;
import app.poster2.PosterUtils;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPoster;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterChecker;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterManager;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterPrefs;
import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;
import jp.co.draratro.ts.lspxp1.util.view.PowerButton;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxp1.util.view.TopViewItem;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.ble.model.WirelessHdmiStatus;

/**
 * Implements six listener interfaces so that one instance receives device-name changes, view
 * clicks, activity refresh and power callbacks, BLE command results and errors, and
 * connection-status changes.
 */
public class HomeFragment
        extends BaseFragment
        implements
            DeviceNameUpdater.NameListener,
            View.OnClickListener,
            MainActivity.FragmentRefreshListener,
            MainActivity.PowerStateListener,
            BleCommandHandler.BleCallback,
            BleStatusMonitor.StatusListener {

    /**
     * Power state seen by the previous updatePowerState call. It is compared with the new value so
     * HDMI is forced active only on an off-to-on transition while the HDMI panel is selected.
     */
    private boolean powerOn;

    /**
     * Used as the key for the BLE connection listener and for BleConnector.removeOnConnectionListener.
     */
    private static final String TAG = "jp.co.draratro.ts.lspxp1.c";
    /**
     * Non-null while a device-name lookup runs, so loadDeviceName skips starting another. The
     * worker clears it in its finally block.
     */
    private Thread nameThread = null;
    /**
     * Guards the check-and-set of powerThread in showPowerOffDialog. The worker also takes this
     * lock, so it cannot start its body until the starting thread has stored the reference and
     * released the lock.
     */
    private final Object lock = new Object();

    /**
     * Set while the power-off dialog worker is running and cleared when it finishes, so repeated
     * power-off toggles do not queue several dialogs.
     */
    private Thread powerThread;
    private ImageView volumeIcon;
    private ImageView projectorIcon;
    /**
     * Drawable taken from the layout in onCreateView and restored on the projector icon whenever
     * the device is not connected.
     */
    private Drawable projectorIconDefault;
    /**
     * Written by the loadDeviceName worker and by onNameChanged. While it is null, tapping the
     * projector icon shows nothing.
     */
    private String projectorName = null;
    private FrameLayout powerLayout;
    private ImageView badgeUpdate;
    private PowerButton powerButton;
    private ImageView batteryIcon;
    private TextView btConnectionStatus;
    private TextView wifiConnectionStatus;
    private ImageView wifiLogoIcon;
    private ImageView bluetoothIcon;
    private TextView batteryPercentage;
    private OffsetSeekBar volumeSeekBar;
    /**
     * Holds the poster, HDMI and photo panels in that order. It is assigned in onCreateView only
     * after setupTopViewItems, and every loop over it assumes the view has been created.
     */
    private TopViewItem[] topViewItems;
    /**
     * Created in onCreate. Power, volume, topology, poster and polling commands all go through
     * this controller.
     */
    private PosterSettingsController socController;
    private TopViewItem posterItem;
    private TopViewItem hdmiItem;
    private TopViewItem photoItem;
    /**
     * Lets the alarm-sync worker in onResume skip a run while an earlier one has not finished.
     */
    private boolean updating;

    /**
     * Holds BLE and poster connection state. This fragment is its listener, so state changes
     * arrive in onStatusChanged.
     */
    private BleStatusMonitor bleStateHolder;

    /**
     * Runs on a worker thread started by selectPhoto when HDMI was showing with the screen off. It
     * powers on, resumes polling and then checks every 20 s whether the cached topology is Home or
     * HomePoster. It gives up once more than 60 s have passed since the start, which means roughly
     * three or four checks.
     */
    private void waitForHomeTopology() {
        HomeFragment.this.socController.setPowerAsync(true);
        HomeFragment.this.socController.registerPollListener();

        long startTime = System.currentTimeMillis();
        // Dropping the cached topology first means only a value reported after this point can end
        // the wait, not the WirelessHdmi value cached earlier.
        BleCache.removeValue(getActivity(), BleCommandType.SOC_TOPOLOGY_GET);
        while (true) {
            // Sleeps before each check so the power-on and topology change have time to be
            // reported into the cache.
            ThreadUtil.sleep(20000L);
            HomeFragment.this.socController.onSlideshowReady();

            NetworkTopology result = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
            if (result != null && (result == NetworkTopology.Home || result == NetworkTopology.HomePoster)) {
                //  トポロジーが Home または HomePoster になったので戻る
                return;
            }
            // TIMEOUT の場合も戻る
            if (System.currentTimeMillis() - startTime > 60 * 1000) {
                return;
            }
        }
    }

    /**
     * Variant used when AppHelper.isAtLeastVersion31 holds: it waits for the SoC app state to
     * become Poster instead of watching the topology. It pauses 3 s, then each round calls
     * onSlideshowReady, sleeps 3 s and reads the cache. The 60 s timeout starts after the first
     * pause, so the whole wait can last about 63 s plus the last round.
     */
    private void waitForPosterAppState() {
        //  アプリ状態が Poster になるのを待つ
        HomeFragment.this.socController.setPowerAsync(true);
        HomeFragment.this.socController.registerPollListener();

        ThreadUtil.sleep(3 * 1000L);

        long startTime = System.currentTimeMillis();
        // Clears the cached app state so a stale Poster value cannot end the wait at once.
        BleCache.removeValue(getActivity(), BleCommandType.SOC_APP_STATE_GET);
        while (true) {
            HomeFragment.this.socController.onSlideshowReady();
            ThreadUtil.sleep(3 * 1000L);
            SocAppState result = (SocAppState) BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
            if (result != null && result == SocAppState.Poster) {
                //  アプリ状態が Poster になったので戻る
                return;
            }
            // TIMEOUT の場合も戻る
            if (System.currentTimeMillis() - startTime > 60 * 1000) {
                return;
            }
        }
    }

    /**
     * Same wait as waitForHomeTopology, started by selectPoster, except that each 20 s round
     * reapplies the poster saved in preferences instead of signalling the slideshow.
     */
    private void waitForHomeTopologyForPoster() {
        //  設定済みのポスターを適用しながら Home または HomePoster への遷移を待つ
        socController.setPowerAsync(true);
        socController.registerPollListener();

        long startTime = System.currentTimeMillis();

        BleCache.removeValue(getActivity(), BleCommandType.SOC_TOPOLOGY_GET);
        while (true) {
            ThreadUtil.sleep(20000L);
            socController.applyPosterFromPreference();

            NetworkTopology result = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
            if (result != null && (result == NetworkTopology.Home || result == NetworkTopology.HomePoster)) {
                //  トポロジーが Home または HomePoster になったので戻る
                return;
            }
            // TIMEOUT の場合も戻る
            if (System.currentTimeMillis() - startTime > 60 * 1000) {
                return;
            }
        }
    }

    /**
     * Poster-panel counterpart of waitForPosterAppState: each 3 s round reapplies the saved poster
     * until the app state is Poster or 60 s have passed.
     */
    private void waitForPosterAppStateForPoster() {
        //  設定済みのポスターを適用しながらアプリ状態が Poster になるのを待つ
        socController.setPowerAsync(true);
        socController.registerPollListener();

        ThreadUtil.sleep(3 * 1000L);
        long startTime = System.currentTimeMillis();
        BleCache.removeValue(getActivity(), BleCommandType.SOC_APP_STATE_GET);
        while (true) {
            socController.applyPosterFromPreference();

            ThreadUtil.sleep(3 * 1000L);
            SocAppState result = (SocAppState) BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
            if (result != null && result == SocAppState.Poster) {
                //  アプリ状態が Poster になったので戻る
                return;
            }
            // TIMEOUT の場合も戻る
            if (System.currentTimeMillis() - startTime > 60 * 1000) {
                return;
            }
        }
    }

    /**
     * Opens the poster chooser. The scroll_position argument is set to true for
     * PosterMainFragment.
     */
    private void showPosterSelection() {
        Bundle args = new Bundle();
        args.putBoolean("scroll_position", true);

        PosterMainFragment posterMainFragment = new PosterMainFragment();
        posterMainFragment.setArguments(args);
        replaceFragment(posterMainFragment, PosterMainFragment.TAG);
    }

    /**
     * Returns {@code true} if any of the top view items reports being busy.
     */
    private boolean anyItemBusy() {
        // "Busy" here means isExpandedWithoutDetail. Callers use it to skip selecting a new panel
        // and to disable every popup menu entry.
        for (TopViewItem item : topViewItems) {
            if (item.isExpandedWithoutDetail()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls showOnAirForOtherPanel on each selected panel. It runs right after setItemsActive in
     * several paths so the on-air marker follows the new selection.
     */
    private void resetSelectedItems() {
        for (TopViewItem item : topViewItems) {
            if (item.isSelected()) {
                item.showOnAirForOtherPanel();
            }
        }
    }

    /**
     * The checks run in a fixed order, so a disconnected device always gets the BLE error dialog
     * even when a panel is busy. If the poster link is up but BLE is not, a Bluetooth dialog is
     * shown. If a panel is busy or HDMI is already selected, a failed HDMI connection refreshes
     * the dialog type, and otherwise the projector is only powered on if it is off. Only in the
     * remaining case is HDMI selected afresh.
     */
    private void onHdmiClicked() {
        // Clicks are ignored in demo mode
        if (socController.getSocMode() == SocMode.Demo) {
            return;
        }
        if (bleStateHolder.isDisconnected()) {
            showBleErrorDialog(getActivity());
        }
        else if (bleStateHolder.isPosterConnected() && !bleStateHolder.isBleConnected()) {
            showBluetoothErrorDialog();
        }
        else if (anyItemBusy() || hdmiItem.isSelected()) {
            final boolean result = HdmiConnectionManager.isConnectionSuccess();
            if (!result) {
                HdmiConnectionManager.refreshDialogType();
            }
            else if (!powerButton.isChecked()) {
                socController.setPowerAsync(true);
            }
        }
        else {
            selectHdmi();
        }
    }

    /**
     * Follows the same order as onHdmiClicked but without the Bluetooth-only check. When a panel
     * is busy or photo is already selected, the only action is powering on a projector that is
     * off.
     */
    private void onPhotoClicked() {
        // Clicks are ignored in demo mode
        if (socController.getSocMode() == SocMode.Demo) {
            return;
        }
        if (bleStateHolder.isDisconnected()) {
            showBleErrorDialog(getActivity());

        }
        else if (anyItemBusy() || photoItem.isSelected()) {
            if (!powerButton.isChecked()) {
                socController.setPowerAsync(true);
            }
        }
        else {
            selectPhoto();
        }
    }

    /**
     * Same rules as onPhotoClicked, applied to the poster panel.
     */
    private void onPosterClicked() {
        // Clicks are ignored in demo mode
        if (socController.getSocMode() == SocMode.Demo) {
            return;
        }
        if (bleStateHolder.isDisconnected()) {
            showBleErrorDialog(getActivity());

        }
        else if (anyItemBusy() || posterItem.isSelected()) {
            if (!powerButton.isChecked()) {
                socController.setPowerAsync(true);
            }
        }
        else {
            selectPoster();
        }
    }

    /**
     * Posts to the UI thread and expands only the panel that equals target, collapsing the others.
     * Passing null collapses all three. If getActivityEx throws, nothing changes.
     */
    private void setItemsActive(final View target, final boolean focus) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (TopViewItem item : topViewItems) {
                        item.setExpanded(item == target, focus);
                    }
                }
            });
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Handles the result of SOC_TOPOLOGY_SET; a null topology is ignored. For Home, it refreshes
     * settings when the poster panel is already selected and applies the current poster otherwise.
     * For WirelessHdmi, it moves the on-air marker and resumes the poll listener. Other topologies
     * change nothing.
     */
    private void onSocTopologyNotified(final NetworkTopology topology) {
        Logger.debug(TAG, "onNotifySocTopology [value : " + topology + "]");
        if (topology == null) {
            return;
        }
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (topology) {
                        case Home:
                            if (posterItem.isSelected()) {
                                socController.refreshSettings();
                            } else {
                                socController.applyCurrentPoster();
                            }
                            break;
                        case WirelessHdmi:
                            resetSelectedItems();
                            socController.registerPollListener();
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Expects a non-null status. Only a connected status has an effect: it marks the HDMI panel on
     * air if that panel is selected.
     */
    private void onWivuStatus(final WirelessHdmiStatus result) {
        if (result.isConnected()) {
            try {
                getActivityEx().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hdmiItem.updateOnAirIfSelected(true);
                    }
                });
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Wires clicks and texts for the three panels. The poster panel gets a popup-menu listener
     * plus one action (poster selection). HDMI gets no listeners and its popup is hidden. Photo
     * gets a popup plus two actions, slideshow and content viewer. It must run after the three
     * panel fields are bound.
     */
    private void setupTopViewItems() {
        // Draws the poster card from the saved theme before the panels become interactive.
        refreshPosterBackground();

        hdmiItem.setImage(R.drawable.ic_top_hdmi_sam);
        photoItem.setImage(R.drawable.ic_top_sendphoto_sam);

        posterItem.setOnClickListener(this);
        hdmiItem.setOnClickListener(this);
        photoItem.setOnClickListener(this);

        View.OnClickListener posterPopupClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks are ignored in demo mode
                        if (socController.getSocMode() == SocMode.Demo) {
                            return;
                        }
                        // The ContextThemeWrapper applies the PanelPopupMenu style to the popup
                        // without changing the activity theme.
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PanelPopupMenu);
                        final PopupMenu popup = new PopupMenu(wrapper, view);
                        popup.getMenuInflater().inflate(R.menu.menu_topview_poster, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.topview_popup_change_poster) {
                                    showPosterSelection();
                                }
                                return false;
                            }
                        });


                        // While any panel is busy, the menu still opens but every entry is
                        // disabled.
                        if (anyItemBusy()) {
                            disableMenuItems(popup);
                        }
                        popup.show();
                    }
                };

        View.OnClickListener posterClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPosterSelection();
                    }
                };

        posterItem.setClickListeners(posterPopupClickListener, posterClickListener, null);
        hdmiItem.setClickListeners(null, null, null);
        hdmiItem.hidePopup();

        View.OnClickListener photoPopupClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Clicks are ignored in demo mode
                        if (socController.getSocMode() == SocMode.Demo) {
                            return;
                        }
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PanelPopupMenu);
                        final PopupMenu popup = new PopupMenu(wrapper, view);
                        popup.getMenuInflater().inflate(R.menu.menu_topview_photo, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.topview_popup_slideshow:
                                        showSlideshow();
                                        break;
                                    case R.id.topview_popup_cv:
                                        replaceFragment(new ContentViewerFragment());
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });

                        if (anyItemBusy()) {
                            disableMenuItems(popup);
                        }
                        popup.show();
                    }
                };

        View.OnClickListener slideClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSlideshow();
                    }
                };

        View.OnClickListener contentClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        replaceFragment(new ContentViewerFragment());
                    }
                };

        // The photo panel's two actions map to slideshow and content viewer, matching the entries
        // in its popup menu.
        photoItem.setClickListeners(photoPopupClickListener, slideClickListener, contentClickListener);

        posterItem.setTitleDescriptionAndLeft(
                R.string.poster_title,
                R.string.top_info_poster,
                R.string.top_change_poster);

        hdmiItem.setTitleAndDescription(
                R.string.name_hdmi,
                R.string.top_info_hdmi);

        photoItem.setAllTexts(
                R.string.viewer_title,
                R.string.top_info_cast,
                R.string.poster_fragment_title_user_slideshow,
                R.string.top_cast_viewer);

        posterItem.setPopupDescription(R.string.accessibility_top_postor_menu_button);
        photoItem.setPopupDescription(R.string.accessibility_top_viewer_menu_button);
    }

    /**
     * If the SoC is currently showing the content viewer, the photo panel is selected first so the
     * device leaves that state, and then the slideshow screen opens.
     */
    private void showSlideshow() {
        // Reselect the photo item while the content viewer is shown
        if (socController.getSocAppState() == SocAppState.ContentViewer) {
            selectPhoto();
        }

        replaceFragment(new PosterSlideshowFragment());
    }

    /**
     * Called from onResume to redraw the selection from the controller's cached state. For Wivu,
     * it expands HDMI without focus, sets on-air from the HDMI connection result and enables the
     * selected panel. For Poster, it picks photo for a MySlideshow theme and poster otherwise.
     * Other states leave the panels as they are.
     */
    private void restoreSelection(PosterThemeUtils.PosterType type, SocAppState state) {
        if (state == SocAppState.Wivu) {
            setItemsActive(hdmiItem, false);

            onPowerStateChanged(HdmiConnectionManager.isConnectionSuccess());
            setItemsEnabled(true);
        } else if (state == SocAppState.Poster) {
            if (type.isMySlideshow()) {
                setItemsActive(photoItem, false);
                resetSelectedItems();

                refreshPosterBackground();
            } else {
                setItemsActive(posterItem, false);
                resetSelectedItems();
            }
        }
    }

    /**
     * Distributed posters take a separate path. A MySlideshow theme shows DEFAULT's background,
     * and any other type shows its own resource.
     */
    private void applyPosterBackground(PosterThemeUtils.PosterType type) {
        if (type == PosterThemeUtils.PosterType.Distributed) {
            applyDistributedPosterBackground();
            return;
        }
        PosterThemeUtils.PosterType bgType = type.isMySlideshow() ? PosterThemeUtils.PosterType.DEFAULT : type;
        posterItem.setImage(bgType.getBackgroundResId());
    }

    /**
     * Looks up the saved theme string. If it is not a distributed poster, or the database has no
     * record for its id, the default background is used. If a record exists but has no thumbnail,
     * a placeholder is shown, two one-shot notice flags are cleared, and an update check starts.
     * Otherwise the thumbnail is shown.
     */
    private void applyDistributedPosterBackground() {
        int bgResId;
        String uri = PosterUtils.getCurrentThemeFromPreference(getActivity());
        boolean isDistributed = DistributedPosterPrefs.isDistributedPoster(uri);
        if (!isDistributed) {
            bgResId = PosterThemeUtils.PosterType.DEFAULT.getBackgroundResId();
            posterItem.setImage(bgResId);

        }
        else {
            DistributedPosterManager posterManager = new DistributedPosterManager(getActivity());
            final String id = DistributedPosterPrefs.getIdFromPrefString(uri);
            final DistributedPoster poster = posterManager.getDistributedPosterInfoFromDb(id);

            if (poster == null) {
                bgResId = PosterThemeUtils.PosterType.DEFAULT.getBackgroundResId();
                posterItem.setImage(bgResId);
            }
            else {
                if (poster.getThumbnail(getActivity()) == null) {
                    posterItem.setImage(R.drawable.ic_poster_default_sam);

                    //  OneShotお知らせ抑止フラグクリア
                    PreferenceStore prefStore = PreferenceStore.getInstance();
                    prefStore.putBoolean(getContext(), "oneshot_distributed_poster_url", false);
                    prefStore.putBoolean(getContext(), "oneshot_distributed_poster_sys_error_not_update", false);

                    // The update check runs on its own thread so this method, which is reached
                    // from view setup, returns immediately.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DistributedPosterChecker.checkUpdate(getActivity());
                        }
                    }).start();
                }
                else{
                    posterItem.setImage(poster.getThumbnail(getActivity()));
                }
            }
        }
    }

    /**
     * Converts the saved theme string to a PosterType and redraws the poster card from it.
     */
    private void refreshPosterBackground() {
        String uri = PosterUtils.getCurrentThemeFromPreference(getActivity());
        PosterThemeUtils.PosterType type = PosterThemeUtils.PosterType.getPosterFromPreference(uri);

        applyPosterBackground(type);
    }

    /**
     * Looks up the selected device's name on a worker thread. If the lookup fails, the previous
     * projectorName is kept. nameThread is reset in finally, so a later call can try again.
     */
    private void loadDeviceName() {
        if (nameThread != null) {
            return;
        }

        nameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    projectorName = BleAccess.getSelectedDevice(getContextEx()).getName();
                } catch (IllegalAccessException ignored) {

                } catch (BleError ignored) {

                } finally {
                    nameThread = null;
                }
            }
        });
        nameThread.start();
    }

    /**
     * Replaces the cached name with the one pushed by DeviceNameUpdater. The next tap on the
     * projector icon shows it.
     */
    @Override
    public void onNameChanged(String name) {
        projectorName = name;
    }

    /**
     * A null adapter, meaning the device has no Bluetooth, falls to the "unconnected" message just
     * like an enabled adapter. Only a present but disabled adapter gets the "BLE off" text. Both
     * cases share the same title.
     */
    private void showBluetoothErrorDialog() {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        String title;
        String message;
        if (ba != null && !ba.isEnabled()) {
            title = getString(R.string.error_dialog_title_cannot_connect);
            message = MessageFormatter.format(getActivity(), R.string.error_dialog_hdmi_ble_off, getString(R.string.name_product), getString(R.string.app_name_disp));
        } else {
            title = getString(R.string.error_dialog_title_cannot_connect);
            message = MessageFormatter.format(getActivity(), R.string.error_dialog_hdmi_ble_unconnected, getString(R.string.name_product), getString(R.string.app_name_disp));
        }
        DialogHelper.showMessageDialog(getActivity(), title, message);
    }

    /**
     * Shows the HDMI info dialog only while coach_mark_displayed is false. Setting
     * ui_changed_displayed to true here means checkUiChangeDialog will not later show the
     * UI-change notice to this user as well.
     */
    private void showCoachMarkDialog() {
        final String key = "coach_mark_displayed";
        if (!Prefs.getBoolean2(getActivity(), key, false)) {
            final HdmiInfoDialog dialog = new HdmiInfoDialog();
            dialog.setPositiveListener(dialogListener);
            dialog.show(getFragmentManager(), HdmiInfoDialog.class.getName());
            final String keyUi = "ui_changed_displayed";
            Prefs.putBoolean(getActivity(), keyUi, true);
        }
    }

    /**
     * Kept as a field so it can be reattached to an HdmiInfoDialog restored after recreation. The
     * positive button opens HdmiInfoFragment.
     */
    private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                replaceFragment(new HdmiInfoFragment());
            }
        }
    };

    /**
     * Builds the dialog on a worker thread because it reads the region through BleAccess. It does
     * nothing if the user chose "never show" or the region is not Japan. The checkbox stores the
     * "never" choice only for changes the user makes. powerThread is cleared in finally so a later
     * toggle can show the dialog again.
     */
    private void showPowerOffDialog() {
        synchronized (lock) {
            if (powerThread != null) {
                return;
            }
            powerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                    try {
                        if (Prefs.getBoolean2(getContextEx(), "KEY_NEVER_SHOW_POWER_DIMMING", false)) {
                            return;
                        }
                        final Context context = getContextEx();
                        final Region region = BleAccess.getRegion2(context);
                        // Only the Japan region gets this dialog; every other region returns
                        // without showing anything.
                        if (region == Region.Japan) {
                            final String title = MessageFormatter.format(context, R.string.dialog_title_power_off, AppHelper.getProductName(context));
                            final String message = MessageFormatter.format(context, R.string.dialog_power_off, AppHelper.getAppNameDisplay(context), AppHelper.getProductName(context));
                            final String label = context.getString(R.string.checkbox_never);
                            DialogHelper.showCheckboxMessage(getActivityEx(), title, message, label, false, new CheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
                                    if (!fromUser) {
                                        return;
                                    }
                                    try {
                                        Prefs.putBoolean(getContextEx(), "KEY_NEVER_SHOW_POWER_DIMMING", isChecked);
                                    } catch (IllegalAccessException ignored) {
                                    }
                                }
                            });
                        } else {
                            return;
                        }
                    } catch (IllegalAccessException e) {
                        return;
                    } finally {
                        powerThread = null;
                    }
                    }
                }
            });
            powerThread.start();
        }
    }

    /**
     * Only selected panels are enabled or disabled; unselected ones keep their state.
     */
    private void setItemsEnabled(boolean enabled) {
        for (TopViewItem item : topViewItems) {
            if (item.isSelected()) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Puts selected panels into their progress display. It is used when the user turns power on
     * and the selection is about to become live.
     */
    private void resetItemsHighlight() {
        for (TopViewItem item : topViewItems) {
            if (item.isSelected()) {
                item.showProgress();
            }
        }
    }

    /**
     * Shows the UI-change notice once, and only to users who have already seen the coach mark. It
     * then loads the BLE cache and reads the auto-sleep settings.
     */
    private void checkUiChangeDialog() {
        final String key = "coach_mark_displayed";
        if (Prefs.getBoolean2(getActivity(), key, false)) {
            final String keyUi = "ui_changed_displayed";
            if (!Prefs.getBoolean2(getActivity(), keyUi, false)) {
                final String title = getString(R.string.dialog_title_change_ui);
                final String message = getString(R.string.dialog_change_ui);
                DialogHelper.showMessageDialog(getActivity(), title, message);
                Prefs.putBoolean(getActivity(), keyUi, true);
                BleCache.loadCache(getContext());
                // Prefers the value cached from DEVICE_AUTO_SLEEP_GET and falls back to the one
                // cached from DEVICE_AUTO_SLEEP_SET.
                AutoSleep autoSleep = (AutoSleep) BleCache.getValue(BleCommandType.DEVICE_AUTO_SLEEP_GET);
                if (autoSleep == null) {
                    autoSleep = (AutoSleep) BleCache.getValue(BleCommandType.DEVICE_AUTO_SLEEP_SET);
                }
                if (autoSleep != null) {
                    autoSleep.proximity.isAutoOn();
                    autoSleep.proximity.isAutoOff();
                }
            }
        }
    }

    /**
     * Stops the poll listener, expands HDMI with focus, resumes app services and clears the last
     * content ids and source. If power is off, it records Hdmi as pending, starts the poll timer
     * and powers on. onScreenChanged(true) then calls this method again, which takes the powered
     * branch. With power on, WirelessHdmi is written into the cache before the command so readers
     * see it at once, and HDMI is forced active.
     */
    private void selectHdmi() {
        HomeFragment.this.socController.unregisterPollListener();
        setItemsActive(hdmiItem, true);

        try {
            AppHelper.resumeAppServices(getActivityEx());
        } catch (IllegalAccessException ignored) {

        }

        clearSettings();

        if (!powerButton.isChecked()) {
            pendingMode = PendingMode.Hdmi;
            socController.startPollTimer();
            socController.setPowerAsync(true);
        } else {
            BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, NetworkTopology.WirelessHdmi);
            socController.setTopology(NetworkTopology.WirelessHdmi);

            HdmiConnectionManager.setForcedActive(true);
        }
    }

    /**
     * If the cached topology is WirelessHdmi and the screen is off, a worker waits for the device
     * to leave HDMI. The firmware version check chooses between waiting on the app state and
     * waiting on the topology. Otherwise a worker signals slideshow-ready and, if power is off,
     * records Photo as pending and powers on so onScreenChanged replays this selection.
     */
    private void selectPhoto() {
        HdmiConnectionManager.setForcedActive(false);

        HomeFragment.this.socController.unregisterPollListener();
        setItemsActive(photoItem, true);

        AppHelper.resumeAppServices(getActivity());

        // HDMI 表示中で画面オフの場合は遷移の完了を待つ
        NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
        if (topology != null && topology == NetworkTopology.WirelessHdmi && !powerButton.isChecked()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (AppHelper.isAtLeastVersion31(getContextEx())) {
                            waitForPosterAppState();
                        }
                        else {
                            waitForHomeTopology();
                        }
                    } catch (IllegalAccessException e) {
                        return;
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    HomeFragment.this.socController.onSlideshowReady();

                    if (!powerButton.isChecked()) {
                        pendingMode = PendingMode.Photo;
                        HomeFragment.this.socController.startPollTimer();
                        HomeFragment.this.socController.setPowerAsync(true);
                    }
                }
            }).start();
        }
    }

    /**
     * Poster counterpart of selectPhoto: it uses the poster wait helpers, and on the direct path
     * it applies the saved poster before the power-on and pending logic.
     */
    private void selectPoster() {
        HdmiConnectionManager.setForcedActive(false);

        HomeFragment.this.socController.unregisterPollListener();
        setItemsActive(posterItem, true);

        AppHelper.resumeAppServices(getActivity());

        // HDMI 表示中で画面オフの場合は遷移の完了を待つ
        NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
        if (topology != null && topology == NetworkTopology.WirelessHdmi && !powerButton.isChecked()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (AppHelper.isAtLeastVersion31(getContextEx())) {
                            waitForPosterAppStateForPoster();
                        }
                        else {
                            waitForHomeTopologyForPoster();
                        }
                    } catch (IllegalAccessException e) {
                        return;
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    socController.applyPosterFromPreference();

                    if (!powerButton.isChecked()) {
                        pendingMode = PendingMode.Poster;
                        socController.startPollTimer();
                        socController.setPowerAsync(true);
                    }
                }
            }).start();
        }
    }

    /**
     * Panel whose selection is replayed once onScreenChanged reports the screen on. None means
     * nothing is waiting.
     */
    private enum PendingMode {
        None,
        Poster,
        Hdmi,
        Photo
    }

    /**
     * Set by the select methods when they have to power on first. It is reset to None after a
     * replay and by clearPendingMode when the device disconnects.
     */
    private PendingMode pendingMode = PendingMode.None;

    /**
     * A null level shows the empty icon and the "can't get" text. Levels: at least 0.9 gives lv4,
     * at least 0.6 gives lv3, at least 0.4 gives lv2, above 0.1 gives lv1, and the rest gives the
     * red icon with the low text. So 0.55 gives lv2 and exactly 0.1 gives red. Charging or Full
     * then replaces only the text, so 0.05 while charging shows the red icon with the charging
     * text.
     */
    private void updateBattery(BatteryLevel batteryLevel) {
        String chargeStateView;
        if (batteryLevel == null) {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv0);
            batteryPercentage.setText(getString(R.string.top_battery_cant_get));
            return;
        }
        final BatteryLevel.BatteryState batteryState = batteryLevel.state;
        final float percentage = batteryLevel.getPercentage();
        Logger.debug(TAG, "updateChargeState :[ " + batteryState + " ] updateBatteryState :[ " + percentage + " ]");
        if (percentage >= 0.9f) {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv4);
            chargeStateView = getString(R.string.top_battery_mode);
        } else if (percentage >= 0.6f) {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv3);
            chargeStateView = getString(R.string.top_battery_mode);
        } else if (percentage >= 0.4f) {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv2);
            chargeStateView = getString(R.string.top_battery_mode);
        } else if (percentage > 0.1f) {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv1);
            chargeStateView = getString(R.string.top_battery_mode);
        } else {
            batteryIcon.setBackgroundResource(R.drawable.ic_battery_lv1_red);
            chargeStateView = getString(R.string.top_battery_low);
        }
        if (batteryState == BatteryLevel.BatteryState.Charging) {
            chargeStateView = getString(R.string.top_battery_charging);
        } else if (batteryState == BatteryLevel.BatteryState.Full) {
            chargeStateView = getString(R.string.top_battery_full);
        }
        batteryPercentage.setText(chargeStateView);
    }

    /**
     * The checks are ordered: unknown BLE shows "connecting"; BLE off shows its text and disables
     * selected panels; BLE connected shows "connected"; a known poster state shows "unconnected".
     * Only an unknown poster state falls back to "connecting".
     */
    private void updateConnectionStatus() {
        if (bleStateHolder.isBleUnknown()) {
            btConnectionStatus.setText(getString(R.string.top_connection_connecting));
        }
        else if (bleStateHolder.isBleOff()) {
            btConnectionStatus.setText(getString(R.string.top_connection_ble_off));
            setItemsEnabled(false);
        }
        else if ( bleStateHolder.isBleConnected() ){
            btConnectionStatus.setText(getString(R.string.top_connection_ble_connected));
        }
        else if ( !bleStateHolder.isPosterUnknown() ){
            btConnectionStatus.setText(getString(R.string.top_connection_ble_unconnected));
        }
        else {
            btConnectionStatus.setText(getString(R.string.top_connection_connecting));
        }
    }

    /**
     * Stores the address reported by the controller when it is non-empty, then runs the Wi-Fi
     * reachability check. A null or empty address skips only the save.
     */
    private void showToastMessage(String address) {
        try {
            if (!TextUtils.isEmpty(address)) {
                DeviceAddressStore.saveAddress(getActivityEx(), address);
            }
            WifiMonitor.checkReachability(getActivityEx());
        } catch (IllegalAccessException e) {
            return;
        }
    }

    /**
     * Acts only while the SoC app state is Poster. A MySlideshow theme moves the selection to
     * photo. Any other theme selects poster and redraws its background.
     */
    private void updatePosterUi(PosterThemeUtils.PosterType type) {
        SocAppState actualState = socController.getSocAppState();
        if (actualState != SocAppState.Poster) {
            return;
        }
        if (type.isMySlideshow()) {
            setItemsActive(photoItem, true);
            resetSelectedItems();
        } else {
            setItemsActive(posterItem, true);
            resetSelectedItems();
            applyPosterBackground(type);
        }
    }

    /**
     * Converts the V10 theme and updates the panels. resetSelectedItems runs afterwards even when
     * updatePosterUi returned early because the app state is not Poster.
     */
    private void updatePosterState(final PosterTheme.V10 theme) {
        Logger.debug(TAG, "updatePosterState " + theme);
        PosterThemeUtils.PosterType type = PosterThemeUtils.PosterType.getPosterFromV10(theme);
        updatePosterUi(type);

        resetSelectedItems();
    }

    /**
     * Syncs the power button from device state; the checked listener ignores changes that do not
     * come from the user. On power off, forced HDMI is dropped. A pending topology request is
     * re-requested with a "cannot operate in standby" dialog, and a selected HDMI panel keeps its
     * on-air marker. On power on, HDMI is forced active only when powerOn was false before.
     */
    private void updatePowerState(boolean on) {
        Logger.debug(TAG, "updatePowerState " + on);
        powerButton.setCheckedFromCode(on);
        for (final TopViewItem item : topViewItems) {
            item.updateOnAirVisibility(on);
        }
        if (!on) {
            HdmiConnectionManager.setForcedActive(false);
            // A topology change still in flight cannot complete in standby, so the state is
            // queried again and the user is told why.
            if (socController.isRequestActive(BleCommandType.SOC_TOPOLOGY_SET)) {
                try {
                    socController.requestStates(new BleCommandType[]{BleCommandType.SOC_TOPOLOGY_SET});
                    String title = getActivity().getString(R.string.error_dialog_title_bt_off);
                    String message = getActivity().getString(R.string.error_dialog_cannot_operate_in_standby);
                    DialogHelper.showMessageDialog(getActivityEx(), title, message);
                } catch (IllegalAccessException ignored) {
                }
            }
            if (hdmiItem.isSelected()) {
                onPowerStateChanged(true);
            }
        } else {
            if (hdmiItem.isSelected() && !powerOn) {
                HdmiConnectionManager.setForcedActive(true);
            }
        }
        powerOn = on;
    }

    /**
     * For ContentViewer, photo is selected. For Wivu, HDMI is selected only when neither poster
     * nor photo is selected, so those choices are not overridden. Youtube, Dlna, Miracast and
     * Unknown collapse every panel. Poster is not handled here but in updatePosterUi.
     */
    private void updateSocAppState(SocAppState type) {
        Logger.debug(TAG, "updateSocAppState " + type);
        switch (type) {
            case ContentViewer:
                setItemsActive(photoItem, true);
                resetSelectedItems();
                break;
            case Wivu:
                if (!posterItem.isSelected() && !photoItem.isSelected()) {
                    setItemsActive(hdmiItem, true);
                    resetSelectedItems();
                }
                break;
            case Youtube:
            case Dlna:
            case Miracast:
            case Unknown:
                setItemsActive(null, true);
                break;
        }
    }

    /**
     * Updates all the status indicators on the screen to match the current
     * BLE connection state. Must be called on the UI thread.
     */
    private void updateStatusViews() {
        final Activity activity = getActivity();
        // Returns when detached or finishing, because the view updates below need a live activity.
        if (getActivity() == null || activity.isFinishing()) {
            return;
        }

        updateConnectionStatus();
        updateWifiViews();
        if ( bleStateHolder.isConnected() ){
            powerLayout.setVisibility(View.VISIBLE);
        }
        else {
            powerLayout.setVisibility(View.GONE);
        }
        if (bleStateHolder.isConnected() ) {
            projectorIcon.setEnabled(true);
            projectorIcon.setImageResource(R.drawable.ic_projector_on);
        } else {
            projectorIcon.setEnabled(false);
            projectorIcon.setImageDrawable(projectorIconDefault);
        }
        // While connecting, the panels are dimmed and the volume shows 0 with its thumb disabled.
        // Once connected, the panels are undimmed. Once disconnected, the panels are dimmed and
        // HDMI is marked inactive.
        if (bleStateHolder.isConnecting()) {
            posterItem.updateDimmer(false, false);
            hdmiItem.updateDimmer(false, false);
            photoItem.updateDimmer(false, false);
            volumeSeekBar.setProgress(volumeSeekBar.toProgress(0));
            volumeSeekBar.setThumbEnable(false);
        }
        else if (bleStateHolder.isConnected()) {
            posterItem.updateDimmer(true, true);
            hdmiItem.updateDimmer(true, true);
            photoItem.updateDimmer(true, true);
            volumeSeekBar.setThumbEnable(true);
        } else if (bleStateHolder.isDisconnected()) {
            posterItem.updateDimmer(false, true);
            hdmiItem.updateDimmer(false, true);
            photoItem.updateDimmer(false, true);
            HdmiConnectionManager.setHdmiActive(false);
        }
        if ( bleStateHolder.isConnected() ) {
            powerButton.setEnabled(true);
            volumeSeekBar.setEnabled(true);
            volumeIcon.setImageResource(R.drawable.ic_sound_on);
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_on);
        }
        else if (bleStateHolder.isConnecting() || bleStateHolder.isDisconnected()) {
            powerButton.setEnabled(false);
            volumeSeekBar.setEnabled(false);
            volumeIcon.setImageResource(R.drawable.ic_sound_off);
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_off);
        }
        // A disconnect also collapses the panels, shows the battery as unknown, zeroes the volume
        // and drops any pending selection, so a later power-on does not replay a stale choice.
        if (bleStateHolder.isDisconnected()) {
            setItemsActive(null, false);
            updateBattery(null);
            volumeSeekBar.setProgress(volumeSeekBar.toProgress(0));
            volumeSeekBar.setThumbEnable(false);
            clearPendingMode();
        }
    }

    /**
     * Entry point for callbacks that may run off the UI thread. If no activity is available, the
     * update is skipped.
     */
    private void refreshStatusOnUiThread() {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusViews();
                }
            });
        } catch (IllegalAccessException e) {
            return;
        }
    }

    /**
     * Device volume uses the 0–100 range set in onCreateView; toProgress maps it to the slider
     * position.
     */
    private void updateVolume(int volume) {
        Logger.debug(TAG, "updateVolumeView " + volume);
        volumeSeekBar.setProgress(volumeSeekBar.toProgress(volume));
    }

    /**
     * The Wi-Fi indicator shows only when BLE is neither unknown nor connected and the poster link
     * is connected. Every other combination hides it.
     */
    private void updateWifiViews() {
        int visibility;
        if ( bleStateHolder.isBleUnknown() || bleStateHolder.isBleConnected() ) {
            visibility = View.GONE;
        }
        else if ( !bleStateHolder.isPosterConnected() ) {
            visibility = View.GONE;
        }
        else {
            visibility = View.VISIBLE;
        }
        wifiConnectionStatus.setVisibility(visibility);
        wifiLogoIcon.setVisibility(visibility);
    }

    /**
     * Stops the poll timer that a pending power-on started, and forgets the pending panel.
     */
    private void clearPendingMode() {
        socController.resetPollTimer();
        pendingMode = PendingMode.None;
    }

    /**
     * Forgets the last content ids and the application's source. This is skipped if no context is
     * available.
     */
    private void clearSettings() {
        try {
            final Context context = getContextEx();
            ContentUtil.clearLastContentIds(context);
            final AppGlobals app = (AppGlobals) getActivityEx().getApplication();
            app.setSource(null);
        } catch (IllegalAccessException ignored) {

        }
    }

    /**
     * Disables each entry but leaves the menu visible.
     */
    private void disableMenuItems(final PopupMenu popupMenu) {
        final Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setEnabled(false);
        }
    }

    /**
     * Updates the on-air marker of selected panels. It is also called internally with the HDMI
     * connection result.
     */
    @Override
    public void onPowerStateChanged(boolean on) {
        for (final TopViewItem item : topViewItems) {
            if (item.isSelected()) {
                item.updateOnAirIfSelected(on);
            }
        }
    }

    /**
     * The monitor may call this off the UI thread, so the redraw is posted.
     */
    @Override
    public void onStatusChanged() {
        refreshStatusOnUiThread();
    }

    /**
     * Fade-in duration, in milliseconds, for the update badge.
     */
    private static final int SLIDE_DURATION_MILLI = 789;

    /**
     * Fades the update badge in when an update is available and the badge is not already visible.
     * This method never hides it.
     */
    @Override
    public void refresh() {
        try {
            if (UpdateCache.isUpdateAvailable(getContextEx())) {
                if (badgeUpdate.getVisibility() != View.VISIBLE) {
                    ViewUtil.fadeIn(badgeUpdate, SLIDE_DURATION_MILLI);
                }
            }
        } catch (IllegalAccessException ignored) {

        }
    }

    /**
     * Refreshes connection state first so any dialog reflects it. If the topology change failed,
     * HDMI stops being forced and polling resumes. Poster group failures resume polling and
     * re-expand HDMI if the cache still says WirelessHdmi. A failed power command flips the button
     * back. ACCESS_DENIED narrows the controller's requests. An error dialog is shown in every
     * case.
     */
    @Override
    public void onNotifyBleError(BleCommandType command, BleError error) {
        bleStateHolder.refreshFromBle();
        switch ( command ){
            case SOC_TOPOLOGY_SET:
                HdmiConnectionManager.setForcedActive(false);
                if (socController != null) {
                    socController.registerPollListener();
                }
                break;
            case POSTER_GROUP_SET:
            case POSTER_GROUP_LIST_GET: {
                if (socController != null) {
                    socController.registerPollListener();
                    NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
                    if (topology == NetworkTopology.WirelessHdmi) {
                        setItemsActive(hdmiItem, true);
                    }
                }
                break;
            }
            case DEVICE_POWER_SET:
                if ( error.isError() ){
                    try {
                        getActivityEx().runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // The user's toggle changed the button before the command was
                                // sent, so flipping it restores the state the device still has.
                                powerButton.setCheckedFromCode(!powerButton.isChecked());
                            }
                        });
                    } catch (IllegalAccessException ignored) {
                    }
                }
            default:
                break;
        }

        switch ( error.code ){
            case ACCESS_DENIED:
                if (socController != null) {
                    socController.filterSupportedRequests();
                }
                break;
            default:
                break;
        }
        BleErrorDialogs.showErrorDialogWithCallback(getFragment(), error, command);
    }

    /**
     * Only the WirelessHdmi status and topology-set results are acted on; every other command
     * result is ignored here.
     */
    @Override
    public void onNotifyBleResult(BleCommandType command, Object result, boolean isCacheLoading) {

        switch (command) {
            case SOC_WIVU_STATUS_GET:
                onWivuStatus((WirelessHdmiStatus) result);
                break;
            case SOC_TOPOLOGY_SET:
                onSocTopologyNotified((NetworkTopology) result);
                break;
        }
    }

    @Override
    public void showNotice() {
        if (badgeUpdate.getVisibility() != View.VISIBLE) {
            ViewUtil.fadeIn(badgeUpdate, SLIDE_DURATION_MILLI);
        }
    }

    /**
     * Once the first-run setup flag oobe_finished is set, a system update check is queued.
     * One-shot notices are then checked, and the badge is shown when they update.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            if (Prefs.getBoolean2(getContextEx(), "oobe_finished", false)) {
                SystemUpdateService.enqueueUpdate(getContextEx(), true);
            }
        } catch (IllegalAccessException e) {
        }

        NoticeUpdater.checkOneshotNotices(getActivity(), new NoticeUpdater.NoticeCallback() {
            @Override
            public void onNoticesUpdated() {
                HomeFragment.this.showNotice();
            }
        });
    }

    /**
     * Reacts only to user toggles. Turning off may show the power-off dialog, and turning on shows
     * progress on selected panels. The power command is sent either way, and turning off while
     * HDMI is active stops forcing HDMI.
     */
    private final CheckedChangeListener onCheckedChangeListener = new CheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            if (!isChecked) {
                showPowerOffDialog();
            } else {
                resetItemsHighlight();
            }
            final PosterSettingsController controller = socController;
            controller.setPowerAsync(isChecked);
            if (!isChecked && HdmiConnectionManager.isHdmiActive()) {
                HdmiConnectionManager.setForcedActive(false);
            }
        }
    };

    /**
     * Handles click events from the view.
     */
    @Override
    public void onClick(final View view) {
        // Each panel click announces the setting title for accessibility and marks the network
        // available before its handler runs. The settings icon opens SettingFragment.
        final AppGlobals app = (AppGlobals) getActivity().getApplicationContext();
        final int id = view.getId();
        switch (id) {
            case R.id.panel_view_poster:
                ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));
                app.setNetworkAvailable(true);
                onPosterClicked();
                break;
            case R.id.panel_view_hdmi:
                ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));
                app.setNetworkAvailable(true);
                onHdmiClicked();
                break;
            case R.id.panel_view_photo:
                ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));
                app.setNetworkAvailable(true);
                onPhotoClicked();
                break;
            case R.id.setting_icon:
                replaceFragment(new SettingFragment());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Most controller callbacks post their view work to the UI thread. onAddressChanged does
        // not post, and onPosterThemeChanged saves preferences on the calling thread before
        // posting.
        PosterSettingsController.Listener listener = new PosterSettingsController.Listener() {

            @Override
            public void onAppStateChanged(final SocAppState type) {
                final Activity activity;
                try {
                    activity = getActivityEx();
                } catch (IllegalAccessException e) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Caching WirelessHdmi for Wivu lets selectPhoto and selectPoster see that
                        // HDMI is showing before a topology report arrives.
                        if (SocAppState.Wivu == type) {
                            BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, NetworkTopology.WirelessHdmi);
                        }
                        updateSocAppState(type);
                        if (hdmiItem.isSelected()) {
                            HdmiConnectionManager.setHdmiActive(true);
                        }
                    }
                });
            }

            @Override
            public void onScreenChanged(final boolean screenOn) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is on, a selection deferred by a select method is
                            // replayed exactly once. It now takes the powered branch, and the
                            // pending state and poll timer are then reset.
                            updatePowerState(screenOn);
                            if (screenOn) {
                                if (pendingMode != PendingMode.None) {
                                    switch (pendingMode) {
                                        case Poster:
                                            selectPoster();
                                            break;
                                        case Photo:
                                            selectPhoto();
                                            break;
                                        case Hdmi:
                                            selectHdmi();
                                            break;
                                        default:
                                            break;
                                    }
                                    pendingMode = PendingMode.None;
                                    socController.resetPollTimer();
                                }
                            }
                        }
                    });
                } catch (IllegalAccessException e) {
                    return;
                }
            }

            @Override
            public void onBatteryChanged(final BatteryLevel level) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBattery(level);
                        }
                    });
                } catch (IllegalAccessException e) {
                    return;
                }
            }

            @Override
            public void onVolumeChanged(final int level) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateVolume(level);
                        }
                    });
                } catch (IllegalAccessException e) {
                    return;
                }
            }

            @Override
            public void onAddressChanged(String address) {
                showToastMessage(address);
            }

            @Override
            public void onConnectionChanged(boolean connected) {
                // The monitor is updated before the redraw is posted so updateStatusViews reads
                // the new state.
                bleStateHolder.onPosterConnectionChanged(connected);
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusViews();
                        }
                    });
                } catch (IllegalAccessException e) {
                    return;
                }
            }

            @Override
            public void onPosterThemeChanged(final PosterTheme.V10 theme) {
                Activity activity;
                try {
                    final boolean posterTabOpen = socController.getSocAppState() == SocAppState.Poster;
                    // Parsed as (posterTabOpen && theme != null && !isMySlideshow) ||
                    // posterItem.isSelected(). A selected poster panel therefore makes it true
                    // even with a null theme.
                    final boolean appActive = posterTabOpen && theme != null && !theme.isMySlideshow() || posterItem.isSelected();
                    activity = getActivityEx();

                    final AppGlobals app = (AppGlobals) activity.getApplication();
                    app.setInitialized(appActive);

                    final PosterThemeUtils.PosterType type =
                            PosterThemeUtils.PosterType.getPosterFromV10(theme);

                    // Non-slideshow themes are saved as current_theme, which
                    // refreshPosterBackground and applyDistributedPosterBackground read later.
                    if (type != null && !type.isMySlideshow()) {
                        Prefs.putString(
                                getContextEx(), "current_theme", type.getPreferenceString());
                    }

                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updatePosterState(theme);
                        }
                    });
                } catch (IllegalAccessException e) {
                    return;
                }
            }
        };

        // The controller also receives this fragment; it is created here, before any view exists.
        socController = new PosterSettingsController(getActivity(), listener, HomeFragment.this);

        // The monitor is created here, but it is registered with BleConnector only in onCreateView
        // and onResume.
        bleStateHolder = new BleStatusMonitor();
        bleStateHolder.setListener(this);
    }

    /**
     * Creates the view for this fragment and its subviews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        v.findViewById(R.id.setting_icon).setOnClickListener(this);
        badgeUpdate = (ImageView) v.findViewById(R.id.badge_update);
        final View powerLayerOn = v.findViewById(R.id.home_power_layer_on);
        powerButton = (PowerButton) v.findViewById(R.id.home_power_base);
        powerButton.setLayer(powerLayerOn);
        powerLayout = (FrameLayout) v.findViewById(R.id.power_button);
        powerLayout.setVisibility(View.GONE);
        powerButton.setOnCheckedChangeListener(onCheckedChangeListener);

        volumeIcon = (ImageView) v.findViewById(R.id.volume_icon);
        volumeSeekBar = (OffsetSeekBar) v.findViewById(R.id.volume_control);
        // Slider values use the 0–100 device range. toProgress and toRangeValue convert between
        // that range and slider positions.
        volumeSeekBar.setRange(new OffsetSeekBar.Range(0, 100));
        volumeSeekBar.setProgress(volumeSeekBar.toProgress(0));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user send volume; programmatic progress changes from device
                // reports do not echo back.
                if (!fromUser) {
                    return;
                }
                OffsetSeekBar seekBar2 = (OffsetSeekBar) seekBar;
                int level = seekBar2.getProgress();
                socController.setVolumeAsync(seekBar2.toRangeValue(level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        volumeSeekBar.setOnAccessibilityKeyListener(new OffsetSeekBar.OnAccessibilityKeyListener() {
            @Override
            public void onKey(OffsetSeekBar caller, int keyCode) {
                // Scroll backward or forward moves by the key increment, and other actions resend
                // the current value. Either way, the resulting position is sent to the device.
                int seekBarProgress = caller.getProgress();
                switch (keyCode) {
                    case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                        seekBarProgress -= caller.getKeyProgressIncrement();
                        break;
                    case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                        seekBarProgress += caller.getKeyProgressIncrement();
                        break;
                    default:
                        break;
                }
                caller.setProgress(seekBarProgress);
                socController.setVolumeAsync(caller.toRangeValue(caller.getProgress()));
            }
        });

        projectorIcon = (ImageView) v.findViewById(R.id.projector_icon);
        projectorIconDefault = projectorIcon.getDrawable();
        projectorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a loaded name, the popup would be empty, so the tap is ignored.
                if (projectorName == null) {
                    return;
                }
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenu().add(projectorName);
                popup.show();
            }
        });
        projectorIcon.setEnabled(false);

        batteryPercentage = (TextView) v.findViewById(R.id.battery_percentage);
        batteryIcon = (ImageView) v.findViewById(R.id.battery_icon);
        btConnectionStatus = (TextView) v.findViewById(R.id.bt_connection_status);
        wifiConnectionStatus = (TextView) v.findViewById(R.id.wifi_connection_status);
        wifiLogoIcon = (ImageView) v.findViewById(R.id.wifi_logo_icon);
        bluetoothIcon = (ImageView) v.findViewById(R.id.bluetooth_logo_icon);
        wifiConnectionStatus.setVisibility(View.GONE);
        wifiLogoIcon.setVisibility(View.GONE);

        final LinearLayout cardArea = (LinearLayout) v.findViewById(R.id.poster_card_area);
        // Runs once after the first layout and then removes itself. Each card gets the area's full
        // width and half its height, so a 1080×800 area lays out cards at 1080×400. By then
        // topViewItems has been assigned.
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int cardRowHeight = cardArea.getHeight();
                for (final TopViewItem item : topViewItems) {
                    item.layoutForSize(cardArea.getWidth(), cardRowHeight / 2);
                }
            }
        };
        cardArea.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        posterItem = (TopViewItem) v.findViewById(R.id.panel_view_poster);
        hdmiItem = (TopViewItem) v.findViewById(R.id.panel_view_hdmi);
        photoItem = (TopViewItem) v.findViewById(R.id.panel_view_photo);

        setupTopViewItems();

        // Built after setupTopViewItems so the array holds the three bound panels.
        topViewItems = new TopViewItem[]{posterItem, hdmiItem, photoItem};

        // Draws the initial connection state before any callback arrives.
        updateStatusViews();

        // On first creation only: if privacy_mark_displayed is false and the region is unknown,
        // the flag stays false and no coach mark is shown, so this is asked again next time. A
        // known region shows the coach mark and sets the flag. With the flag already set, the
        // coach mark is attempted and shows only if not yet seen.
        if ( savedInstanceState == null ) {
            if ( Prefs.getBoolean2( getActivity(), "privacy_mark_displayed", false ) == false ) {
                if ( Prefs.getRegion( getActivity() ).equals( Region.Unknown ) ) {
                    Prefs.putBoolean( getActivity(), "privacy_mark_displayed", false );
                } else {
                    showCoachMarkDialog();
                    Prefs.putBoolean( getActivity(), "privacy_mark_displayed", true );
                }
            } else {
                showCoachMarkDialog();
            }
            checkUiChangeDialog();
        }

        // Once the coach mark has been seen, poster_theme_tab_displayed is set so later code
        // treats the poster theme tab as shown.
        final String keyCoach = "coach_mark_displayed";
        if (Prefs.getBoolean2(getActivity(), keyCoach, false)) {
            final String keyPtab = "poster_theme_tab_displayed";
            if (!Prefs.getBoolean2(getActivity(), keyPtab, false)) {
                Prefs.putBoolean(getActivity(), keyPtab, true);
            }
        }

        if (savedInstanceState != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(RestorableFragment.class.getName());
            if (fragment != null) {
                g_2.a(fragment);
                throw null;
            }

            // A restored HdmiInfoDialog comes back without its positive listener, so the same
            // listener is attached again.
            fragment = fragmentManager.findFragmentByTag(HdmiInfoDialog.class.getName());
            if (fragment != null) {
                HdmiInfoDialog dialog = (HdmiInfoDialog) fragment;
                dialog.setPositiveListener(dialogListener);
            }
        }

        // Registers the monitor under TAG so onPause can remove exactly this registration.
        BleConnector.setOnConnectionListener( TAG, bleStateHolder );
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards against a view that was destroyed before onCreateView finished; otherwise each
        // panel's bitmap is released.
        if (topViewItems != null) {
            for (TopViewItem topViewItem : topViewItems) {
                topViewItem.recycleBitmap();
            }
        }
    }

    private final RestorableFragment.Listener fragmentListener = new RestorableFragment.Listener() {
    };

    /**
     * Called when leaving this fragment (eg. pressing HOME button).
     */
    @Override
    public void onPause() {
        // Undoes the registrations made in onResume and stops polling. onResume adds them back.
        super.onPause();
        DeviceNameUpdater.removeListener(HomeFragment.this);
        BleConnector.removeOnConnectionListener(TAG);

        socController.stopPolling();
    }

    /**
     * Called when returning to this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The name lookup starts first, and connection state is refreshed before the controller's
        // cached poster, app state and mode are read.
        loadDeviceName();
        BleConnector.setOnConnectionListener( TAG, bleStateHolder );
        bleStateHolder.refreshFromBle();

        PosterThemeUtils.PosterType type = socController.getCurrentPoster();
        final SocAppState state = socController.getSocAppState();
        final SocMode mode = socController.getSocMode();

        // In DEMO mode the selection is not restored.
        if (type != null && state != null && mode != SocMode.Demo) {
            restoreSelection(type, state);
        }

        updateBattery(socController.getBatteryLevel());

        socController.startUpdateThread();

        try {
            DeviceNameUpdater.addListener(HomeFragment.this);
            DeviceNameUpdater.startUpdate(getContextEx());
        } catch (IllegalAccessException ignored) {
        }

        refreshStatusOnUiThread();

	    new Thread(new Runnable() {
            public void run() {
                try {
                    // Skips this run while an earlier sync is still in progress; the flag is reset
                    // after each run, including a failed context lookup.
                    if (updating) {
                        return;
                    }
                    updating = true;

                    DeviceTimeSync.syncAlarmsIfStale(getContextEx());
                } catch (IllegalAccessException e) {
                    // ignore
                }
                updating = false;
            }
        }).start();


        new Thread(new Runnable() {
            public void run() {
                try {
                    // When a new distributed poster exists, the poster panel's description
                    // switches to the "new" text; titles and the left label stay the same.
                    DistributedPosterChecker.checkHasNewDistributedPoster(getActivityEx(), new DistributedPosterChecker.NewPosterListener() {
                        @Override
                        public void onNotifyHasNewDistributedPoster() {
                            //  ポスターに New マークを可視状態にする
                            posterItem.setTitleDescriptionAndLeft(
                                    R.string.poster_title,
                                    R.string.top_poster_new,
                                    R.string.top_change_poster);
                        }
                    });
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }).start();
    }

    /**
     * Called when making this fragment visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Feeds the result of connectToDefault in as the poster connection state before the
        // controller syncs poster state.
        bleStateHolder.onPosterConnectionChanged( connectToDefault() );
        socController.syncPosterState();

        AppGlobals app = (AppGlobals) getActivity().getApplication();
        int count = app.getPageCount();
        // The badge shows when an update is available or the application reports a nonzero page
        // count, and is hidden otherwise.
        badgeUpdate.setVisibility(UpdateCache.isUpdateAvailable(getActivity()) || count != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Tracks whether a task has been started and is not suspended.
     */
    public abstract static class TaskState {
        private boolean started;
        private boolean resumed;

        public boolean isActive() {
            return started && resumed;
        }

        protected boolean canRun() {
            return started && isAvailable();
        }

        protected void setSuspended(boolean suspended) {
            resumed = !suspended;
        }

        /**
         * Sets both flags before calling onStarted, so the hook already sees an active, runnable
         * state.
         */
        public void start() {
            started = true;
            resumed = true;
            onStarted();
        }

        public void stop() {
            started = false;
        }

        protected abstract void onStarted();

        protected abstract boolean isAvailable();
    }
}
