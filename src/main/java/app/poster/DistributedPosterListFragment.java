/*
 * Shows the sample slideshow posters plus distributed posters from the DB, and takes a selected
 * distributed poster through download, decryption, extraction and upload to the projector, or
 * applies it once it is there. Clicks go through onPosterClicked, then startTransfer, then
 * sendDownloadMessage; the queued message is handled by downloadPoster on one "work"
 * HandlerThread, so downloads run one at a time. A failed download sets downloadFailed, which
 * makes still-queued messages mark their posters FAILED instead of running, until the next
 * sendDownloadMessage clears it. Projector state comes back through fetchProjectorPosters and
 * refreshList(Map), which rebuilds the adapter. The scroll listener collects ids of posters seen
 * in displayedIds, which are written to the DB on pause, or all region-valid posters are marked at
 * once when both list ends were reached.
 */
package app.poster;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import app.ble.BleErrorDialogs;
import app.crypto.DecryptException;
import app.log.Logger;
import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.NetworkUtil;
import app.util.Prefs;
import app.util.WifiMonitor;
import app.util.ToastHelper;
import device.state.WirelessDisplayState;
import hdmi.HdmiConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils.PosterType;
import jp.co.draratro.ts.lspxp1.poster.common.json.DistributedPosterPlaylist;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPoster;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterDeleter;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterException;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterCancelledException;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterManager;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterTagLoader;
import jp.co.draratro.ts.lspxp1.util.view.DistributedPosterItemView;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.models.StorageOverflowException;

public class DistributedPosterListFragment extends PosterListFragment {
    private static final String TAG = "j.g";

    /**
     * Language tag set in onCreate and passed to getTitle for every row title and dialog message
     * built here.
     */
    private String language;
    /**
     * Created in onCreate and used for all DB reads and writes, file handling and uploads; its
     * cancel flag is set by cancelDownload and onDestroy and cleared at the start of each
     * downloadPoster.
     */
    private DistributedPosterManager repository;
    /**
     * Non-null once markDisplayedPosters has started a thread, which blocks further runs; it is
     * cleared only in onStop, not when the thread ends, so at most one pass runs per start of the
     * fragment.
     */
    private Thread refreshThread = null;
    /**
     * Non-null while the reloadPosters background fetch runs; the thread clears it itself, and
     * overlapping reloads are dropped meanwhile.
     */
    private Thread fetchThread = null;
    /**
     * Looper of the "work" thread, kept so onDestroy can quit it and let that thread end.
     */
    private Looper workLooper = null;
    /**
     * Handler on the work thread; each message's what is the poster id as an int, which
     * cancelDownload uses to find and drop a queued request.
     */
    private Handler workHandler = null;
    /**
     * Read on the work thread by the handler: while true, queued downloads are marked FAILED and
     * saved instead of running.
     */
    private boolean downloadFailed = false;
    /**
     * Set in onStop so that the next onResume resets wifiPromptShown, letting the mobile-data
     * prompt appear again.
     */
    private boolean wifiCheckFlag = false;
    /**
     * True once the user answered the mobile-data prompt with either button; later downloads then
     * start without asking.
     */
    private boolean wifiPromptShown = false;
    /**
     * Ids of distributed posters scrolled into view, stored in the DB as displayed by
     * flushDisplayedIds.
     */
    private final Set displayedIds = new HashSet();

    /**
     * Marks every DB poster valid for the current region as displayed, on a background thread,
     * then refreshes the list; called once the list was scrolled to both ends.
     */
    private void markDisplayedPosters() {
        if (refreshThread != null) {
            return;
        }
        refreshThread = new Thread(new Runnable() {
            DistributedPosterListFragment fragment;
            {
                fragment = DistributedPosterListFragment.this;
            }

            @Override
            public void run() {
                List<DistributedPoster> list;
                // The DB read runs on the new thread, not the UI thread.
                list = fragment.repository.getDistributedPosterInfoListFromDb();
                Region region;
                try {
                    // If this throws IllegalAccessException no poster is marked, but the list is
                    // still refreshed below.
                    region = Prefs.getRegion(fragment.getContextEx());
                    for (DistributedPoster poster : list) {
                        // Mark posters valid for the current region as displayed
                        if (poster.isValidModel(region) && !poster.isDisplayedPoster()) {
                            fragment.repository.updateDistributedPosterInfoDbEntryIsDisplayed(poster.getId(), true);
                        }
                    }
                } catch (IllegalAccessException e) {
                }
                fragment.refreshList();
            }
        });
        refreshThread.start();
    }

    /**
     * Appends DB posters to the adapter. Example: a FAILED poster that isExpiredPoster reports is
     * skipped; a COMPLETED expired poster is flagged expired in the DB and still added; a
     * NOT_TRANSFERRED poster is added only when valid for the region.
     */
    private void loadPosterList() {
        Region region;

        List<DistributedPoster> posterList = repository.getDistributedPosterInfoListFromDb();
        // Region is read once for the whole loop.
        region = Prefs.getRegion(getActivity());
        for (DistributedPoster poster : posterList) {
                // Expiry filtering applies only to posters not yet on the projector; a completed
                // poster stays listed so it can still be applied or deleted.
                if (poster.getDistributeState() != DistributedPoster.DistributeState.COMPLETED) {
                    if (poster.isAlreadyExpired()) {
                        Logger.debug(TAG, "already expired : " + poster.getId());
                        continue;
                    } else if (poster.isExpiredPoster()) {
                        Logger.debug(TAG, "expired : " + poster.getId());
                        continue;
                    }
                }
                if (poster.getDistributeState() == DistributedPoster.DistributeState.COMPLETED) {
                    // Poster already downloaded; record in the DB whether it has expired
                    if (poster.isExpiredPoster()) {
                        // The expired flag is only ever set to true here, never cleared.
                        this.repository.updateDistributedPosterInfoDbEntryIsExpired(poster.getId(), true);
                    }
                    // Add the poster
                    this.adapter.add(new PosterItem(poster.getTitle(language), poster));
                } else if (poster.isValidModel(region)) {
                    // Add the poster if it is for the current region
                        this.adapter.add(new PosterItem(poster.getTitle(language), poster));
                }
        }
    }

    @Override
    List createPosterItems() {
        ArrayList items = new ArrayList();
        items.add(new PosterItem(this.getString(R.string.poster_item_sample_slideshow_1), PosterType.Ambient1));
        items.add(new PosterItem(this.getString(R.string.poster_item_sample_slideshow_2), PosterType.Ambient2));
        items.add(new PosterItem(this.getString(R.string.poster_item_sample_slideshow_3), PosterType.Ambient3));
        items.add(new PosterItem(this.getString(R.string.poster_item_sample_slideshow_4), PosterType.Ambient4));
        return items;
    }

    @Override
    public void onCreate(@Nullable Bundle sis) {
        super.onCreate(sis);

        // The work thread exists before any click can queue a download; onDestroy quits its
        // looper.
        workHandler = createWorkHandler();
        repository = new DistributedPosterManager(getActivity());
        language = AppHelper.getLanguageTag();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater ih, @Nullable ViewGroup vg, Bundle sis) {
        View view;

        view = super.onCreateView(ih, vg, sis);
        // Distributed posters from the DB are added to the adapter before the saved selection is
        // restored.
        loadPosterList();
        restoreSelection();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            DistributedPosterListFragment il;
            {
                il = DistributedPosterListFragment.this;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Clicks are ignored while the adapter reports a pending download.
                if (il.adapter.hasPendingDownload()) {
                    return;
                }
                PosterItem itemAtPosition = (PosterItem) il.adapter.getItem(pos);
                if (itemAtPosition == null) {
                    return;
                }
                // When canApplyPoster is true only the apply dialog is shown and nothing else
                // happens for this click.
                if (il.canApplyPoster(itemAtPosition)) {
                    il.showApplyDialog();
                    return;
                }
                // The poster id preference and the forced HDMI state are updated before either
                // branch runs.
                DistributedPosterListFragment.super.setPosterIdPreference();
                HdmiConnectionManager.setForcedActive(false);
                if (itemAtPosition.getPosterInfo() != null) {
                    // selected non-distributed poster (sample)
                    il.applyPoster(pos, itemAtPosition);
                } else {
                    // selected distributed poster
                    il.onPosterClicked(pos, itemAtPosition.getDistributedPoster(), view);
                }
            }
        });
        listView.setOnScrollListener(new ScrollListener());
        return view;
    }

    @Override
    public void onDestroy()  {
        super.onDestroy();
        // The cancel flag stops a running download, and quitting the looper ends the work thread;
        // messages still queued are discarded by the quit and never handled.
        this.repository.setCancel(true);
        workLooper.quit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writing ids on pause keeps them from being lost; the empty check avoids starting a
        // thread with nothing to write.
        if (!this.displayedIds.isEmpty()) {
            flushDisplayedIds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after an onStop resets the prompt; a pause without a stop keeps
        // the user's earlier answer.
        if (this.wifiCheckFlag) {
            Logger.debug(TAG, "Wifi Check flag cleared");
            this.wifiPromptShown = false;
            this.wifiCheckFlag = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.wifiCheckFlag = true;
        // Lets markDisplayedPosters start again after a restart; a thread still running is not
        // stopped.
        this.refreshThread = null;
    }

    @Override
    protected void reloadPosters() {
        try {
            // The preference is written only when still false; an IllegalAccessException skips it
            // silently.
            if (!Prefs.getBoolean2(this.getActivityEx(), "poster_theme_tab_displayed", false)) {
                Prefs.putBoolean(this.getActivityEx(), "poster_theme_tab_displayed", true);
            }
        } catch (IllegalAccessException rsp) {
        }
        // On older projectors neither the fetch nor the base reload runs.
        if (!AppHelper.isAtLeastVersion3(getActivity())) {
            return;
        }
        if (this.fetchThread != null) {
            return;
        }
        this.fetchThread = new Thread(new Runnable() {

            @Override
            public void run() {
                fetchProjectorPosters();
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted after fetchProjectorPosters returns; if getActivityEx throws,
                            // the base reload is skipped for this call.
                            DistributedPosterListFragment.super.reloadPosters();
                        }
                    });
                } catch (IllegalAccessException rsp) {
                }
                // Cleared after the try/catch, so a later reload can start a new fetch whether or
                // not the post succeeded.
                fetchThread = null;
            }
        });
        this.fetchThread.start();
    }

    /**
     * Drops the poster's request if it is still queued, otherwise sets the shared cancel flag to
     * stop the running download. Example: id "12" gives what 12; if hasMessages(12) the message is
     * removed and the flag is untouched. The id must parse as an int, or parseInt throws
     * NumberFormatException.
     */
    private void cancelDownload(DistributedPoster poster) {
        int theme = Integer.parseInt(poster.getId());
        if (!this.workHandler.hasMessages(theme)) {
            this.repository.setCancel(true);
        } else {
            this.workHandler.removeMessages(theme);
        }
    }

    @Override
    void onCurrentPoster(String currentPoster) {
    }

    @Override
    void onDeleteContents(PosterItem item) {
        confirmDelete(item);
    }

    @Override
    void onDownloadCancel(PosterItem item) {
        cancelDownload(item.getDistributedPoster());
        // The in-memory state is reset so the row shows the poster as not transferred again.
        item.getDistributedPoster().setDistributeState(DistributedPoster.DistributeState.NOT_TRANSFERRED);
        refreshList();
    }

    @Override
    void onPosterCount(String themeId, int thumbnailCount) {
    }

    @Override
    void onPosterTitle(String posterId, String title) {
    }

    @Override
    void onSettingSelected(PosterItem item) {
    }

    /**
     * Starts the "work" HandlerThread, stores its looper in workLooper for onDestroy, and returns
     * a Handler that runs queued downloads on it.
     */
    private Handler createWorkHandler() {
        HandlerThread ht;

        ht = new HandlerThread("work");

        ht.start();
        workLooper = ht.getLooper();
        return new Handler(this.workLooper) {
            DistributedPosterListFragment fragment;
            {
                fragment = DistributedPosterListFragment.this;
            }

            @Override
            public void handleMessage(Message msg) {
                DistributedPoster item;
                Object[] item2;
                DistributedPosterItemView posterItemView;

                // obj is the two-element array built in sendDownloadMessage: the poster first,
                // then its row view.
                item2 = (Object[]) msg.obj;
                item = (DistributedPoster) item2[0];
                posterItemView = (DistributedPosterItemView) item2[1];
                // After one failure the rest of the queue is marked FAILED and saved rather than
                // downloaded, until a new request clears the flag.
                if (fragment.downloadFailed) {
                    item.setDistributeState(DistributedPoster.DistributeState.FAILED);
                    fragment.repository.updateDistributedPosterInfoDbEntry(item);
                    fragment.refreshList();
                    return;
                }
                fragment.downloadPoster(item, posterItemView);
            }
        };
    }

    /**
     * Shows a progress dialog and asks the projector to delete the poster's contents. On success
     * the poster is reset to NOT_TRANSFERRED in memory and in the DB, then removed from the list
     * if expired or else the row is refreshed; a BLE error dismisses the progress and shows an
     * error dialog. If getActivityEx throws, nothing is done.
     */
    private void deleteContents2(final DistributedPoster poster)  {
        try {
            final FragmentActivity activity = getActivityEx();
            DialogHelper.showProgressDialog(activity);
            // The spoken announcement accompanies the progress dialog for accessibility services.
            ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));

            DistributedPosterDeleter deleter = new DistributedPosterDeleter(activity, new DistributedPosterDeleter.DeleteListener() {
                DistributedPosterListFragment il ;
                {
                    il = DistributedPosterListFragment.this;
                }
                @Override
                public void onNoticeDeleteContentsSuccess() {
                    DialogHelper.dismissProgressDialog(activity);
                    ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_complete));
                    poster.setDistributeState(DistributedPoster.DistributeState.NOT_TRANSFERRED);
                    repository.updateDistributedPosterInfoDbEntry(poster);

                    if (poster.isExpiredPoster()) {
                        removePoster(poster);
                    } else {
                        refreshList();
                    }
                }

                @Override
                public void onNotifyBleError(BleCommandType command, BleError error) {
                    DialogHelper.dismissProgressDialog(activity);
                    BleErrorDialogs.showErrorDialogWithCallback(il.getFragment(), error, command);
                }
            });
            deleter.deleteContents(poster);
        } catch (IllegalAccessException iae) {
            return;
        }
    }

    private void confirmDelete(final PosterItem item) {
        String title;
        String message;
        final DistributedPoster poster;

        poster = item.getDistributedPoster();
        // Text depends on expiry: no expiry date, already expired, or still valid, each with its
        // own message.
        if (poster.getExpireDate() == null) {
            title = getString(R.string.dialog_title_delete_distribution_contents);
            message = getString(R.string.dialog_delete_distribution_contents, poster.getTitle(language));
        } else if (poster.isExpiredPoster()) {
            title = getString(R.string.dialog_title_delete_distribution_poster);
            message = getString(R.string.dialog_delete_distribution_poster_expired, poster.getTitle(language));
        } else {
            title = getString(R.string.dialog_title_delete_distribution_contents);
            message = getString(R.string.dialog_delete_distribution_contents_unexpired, poster.getTitle(language));
        }
        DialogHelper.showOkCancelMessage( getActivity(), title, message, new DialogInterface.OnClickListener() {
            DistributedPosterListFragment il ;
            {
                il = DistributedPosterListFragment.this; }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteContents2(poster);
                // The delete starts asynchronously, and if this poster was the selected one a
                // default clock item is applied right away; -1 is passed since that item is not a
                // list row.
                if (item.isSelected()) {
                    il.applyPoster(-1, new PosterItem(il.getString(R.string.poster_item_clock_1), PosterType.DEFAULT));
                }
            }
        }, null);

    }

    /**
     * Confirming removes the poster's row from the adapter through removePoster.
     */
    private void showExpiredDialog(final DistributedPoster poster) {
        DialogHelper.showMessageDialogWithListener(getActivity(), getString(R.string.dialog_title_delete_poster_expired),
                getString(R.string.dialog_delete_poster_expired, poster.getTitle(language)), new DialogInterface.OnClickListener() {
                    DistributedPosterListFragment il = DistributedPosterListFragment.this;
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        il.removePoster(poster);
                    }
                });
    }

    private void showLocalStorageDialog(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        try {
            // Like the other OK/Retry dialogs below: OK refreshes the list, Retry goes through
            // retryDownload, which checks expiry and local storage again. If getActivityEx throws,
            // no dialog is shown.
            DialogHelper.showOkRetryMessage(getActivityEx(),
                    getString(R.string.poster_indicator_cant_download),
                    getString(R.string.error_dialog_dl_poster_not_enough_storage_on_local),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshList();
                        }
                    }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retryDownload(poster, posterItemView);
                }
            });
        } catch (IllegalAccessException iae) {
            return;
        }
    }

    private void showProjectorNotFoundDialog(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        try {
            // Message is filled with the product name and the retry button label.
            DialogHelper.showOkRetryMessage(getActivityEx(),
                    getString(R.string.poster_indicator_cant_download),
                    getString(R.string.error_dialog_dl_poster_cannot_upload_projector_not_found, getString(R.string.name_product), getString(R.string.button_retry)),
                    new DialogInterface.OnClickListener() {
                        DistributedPosterListFragment il ;
                        {
                            il = DistributedPosterListFragment.this ;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            il.refreshList();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retryDownload(poster, posterItemView);
                        }
                    });
        } catch (IllegalAccessException iae) {
            return;
        }
    }

    private void showHdmiModeDialog(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        try {
            // Shown when the projector is in a mode that blocks the upload; the message names
            // HDMI, the display app, the poster title and the retry label.
            DialogHelper.showOkRetryMessage(getActivityEx(), getString(R.string.poster_indicator_cant_download),
                    getString(R.string.error_dialog_dl_poster_cannot_upload_mode, getString(R.string.name_hdmi), getString(R.string.app_name_disp), getString(R.string.poster_title), getString(R.string.button_retry)),
                    new DialogInterface.OnClickListener() {

                        DistributedPosterListFragment il ;
                        {
                            il = DistributedPosterListFragment.this ;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            il.refreshList();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        DistributedPosterListFragment il ;
                        {
                            il = DistributedPosterListFragment.this ;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            il.retryDownload(poster, posterItemView);
                        }
                    });
        } catch (IllegalAccessException iae) {
            return;
        }
    }

    private void showProjectorStorageDialog(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        try {
            // Shown when StorageOverflowException is raised while the upload stage runs.
            DialogHelper.showOkRetryMessage(getActivityEx(),
                    getString(R.string.poster_indicator_cant_download),
                    getString(R.string.error_dialog_dl_poster_not_enough_storage_on_projector, getString(R.string.name_product), getString(R.string.button_retry)),
                    new DialogInterface.OnClickListener() {
                        DistributedPosterListFragment il ;
                        {
                            il = DistributedPosterListFragment.this;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            il.refreshList();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retryDownload(poster, posterItemView);
                        }
                    });
        } catch (IllegalAccessException iae) {
            return;
        }
    }

    private void showWifiOffDialog(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        try {
            // Shown for failures before the upload stage and for DistributedPosterException during
            // it.
            DialogHelper.showOkRetryMessage(getActivityEx(),
                    getString(R.string.poster_indicator_cant_download),
                    getString(R.string.error_dialog_dl_poster_cannot_upload_wifi_off),
                    new DialogInterface.OnClickListener() {
                        DistributedPosterListFragment il ;
                        {
                            il = DistributedPosterListFragment.this ;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            il.refreshList();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retryDownload(poster, posterItemView);
                        }
                    });
        } catch (IllegalAccessException iae) {
            return;
        }
    }


    /**
     * On version 3 or later projectors, NOT_TRANSFERRED and FAILED posters are downloaded after
     * expiry and network checks, COMPLETED ones are applied, and other states such as TRANSFERRING
     * are ignored; older projectors get an update prompt instead.
     */
    private void onPosterClicked(final int position, final DistributedPoster poster, View view) {
        String msg;
        String title;
        final DistributedPosterItemView posterItemView;

        // The clicked row view is a DistributedPosterItemView; it is passed on so progress can be
        // drawn on it.
        posterItemView = (DistributedPosterItemView) view;
        if (AppHelper.isAtLeastVersion3(getActivity())) {
            switch (poster.getDistributeState()) {
                case NOT_TRANSFERRED:
                case FAILED:
                    if (poster.isExpiredPoster()) {
                        // poster already expired. Offer to remove poster from list
                        showExpiredDialog(poster);
                     } else if ((this.wifiPromptShown) ||
                            (!NetworkUtil.isMobileConnected(getContext())) ||
                            (WifiMonitor.isWifiConnected(getContext()))) {
                        startTransfer(poster, posterItemView);
                     } else {
                        DialogHelper.showOkCancelMessage(getActivity(),
                                getString(R.string.dialog_title_poster_download),
                                getString(R.string.dialog_poster_download),
                                new DialogInterface.OnClickListener() {
                                    DistributedPosterListFragment il ;
                                    {
                                        il = DistributedPosterListFragment.this ;

                                    }
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        il.wifiPromptShown = true;
                                        il.startTransfer(poster, posterItemView);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    DistributedPosterListFragment il ;
                                    {
                                        il = DistributedPosterListFragment.this ;
                                    }
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel also sets the flag, so the prompt is not repeated
                                        // until an onResume that follows an onStop.
                                        il.wifiPromptShown = true;
                                    }
                                });
                        break;
                     }
                    break;
                case COMPLETED:
                    // Applies the adapter item at the clicked position.
                    applyPoster(position, (PosterItem)this.adapter.getItem(position));
                    break;
                default:
                    break;
            }
        } else {
            title = getString(R.string.error_dialog_title_version);
            msg = getString(R.string.error_dialog_version, getString(R.string.name_product), getString(R.string.setting_item_update));
            DialogHelper.showMessageDialogWithListener(getActivity(), title, msg, null);
        }
    }

    /**
     * Runs on the work thread. Downloads the zip, decrypts it to a "decrypt_"-prefixed path,
     * unzips it, then uploads each image and each BGM file from the playlist with progress,
     * records completion and deletes local files. Failures up to extraction reach the outer catch;
     * failures in the upload stage reach the inner catch, which picks a dialog by exception type.
     */
    private void downloadPoster(DistributedPoster poster, DistributedPosterItemView posterItemView) {
        String zipFilePath = null;
        String decFilePath = null;
        List<String> extractedFiles;
        long totalContentSize;
        String contentFilePath;

        try {
            // Cleared at the start of every run, so a cancel aimed at an earlier download does not
            // stop this one.
            repository.setCancel(false);

            // download zip file
            zipFilePath = repository.getZipFileFromUrl(poster.getId(), poster.getZipUrl(), posterItemView, poster.getZipFileSize());
            // The prefix goes in front of the whole returned string; if it were "12.zip" this
            // gives "decrypt_12.zip".
            decFilePath = "decrypt_" + zipFilePath;

            // decrypt zip file
            try {
                repository.decryptZipFile(zipFilePath, decFilePath);
            } catch (DecryptException e) {
                // Wrapping sends decryption failures down the outer IOException path: FAILED
                // state, file cleanup and the Wi-Fi dialog.
                throw new IOException(e);
            }

            // extract the zip file
            contentFilePath = decFilePath.replace(".zip", "");
            extractedFiles = repository.unZip(decFilePath);
            // A cancel also yields an empty list: it returns as before, keeping the partial files
            // for a resumed download. Any other empty or null extraction goes to the outer handler
            // as an IOException.
            if ((extractedFiles == null) || extractedFiles.isEmpty()) {
                if (repository.isCancelled()) {
                    return;
                }
                throw new IOException("no extracted files");
            }

            try {
                // get total size of contents
                totalContentSize = this.repository.checkProjectorFreeStorage(contentFilePath);
                Logger.debug(TAG, "totalContentSize : " + totalContentSize);
                DistributedPosterPlaylist playlist = this.repository.getPlaylistFromJsonFile(contentFilePath);
                Logger.debug(TAG, "playlist : ");
                // Starting byte count for the upload; the loops below add each file's returned
                // size to it.
                long uploadedContentSize = this.repository.checkUploadedContents(playlist, poster, contentFilePath);

                // Progress runs from 50 to 100 percent during the upload stage.
                updateProgress(posterItemView, totalContentSize, uploadedContentSize);
                ProgressTracker tracker = new ProgressTracker(totalContentSize, posterItemView);
                tracker.setBaseBytes(uploadedContentSize);

                if (playlist.content != null) {
                    for (String content : playlist.content) {
                        uploadedContentSize += this.repository.uploadAndAddImageFile(poster, contentFilePath, content, tracker.getListener());
                        // The base moves to the running total after each file, so the listener's
                        // per-file bytes add on top of it.
                        tracker.setBaseBytes(uploadedContentSize);
                    }
                }
                if (playlist.bgm != null) {
                    for(String bgm : playlist.bgm) {
                        uploadedContentSize += this.repository.uploadAndAddBgmFile(poster, contentFilePath, bgm, tracker.getListener());
                        tracker.setBaseBytes(uploadedContentSize);
                    }
                }

                try {
                    // Reached only after every listed file returned from upload; if getActivityEx
                    // throws, this and the announcement are skipped, but the list is still
                    // refreshed and files deleted.
                    repository.postDownload(getActivityEx(), poster, poster.getTitle(language));
                    ToastHelper.announce(getContext(), getContext().getString(R.string.accessibility_download_completed));

                } catch (IllegalAccessException e) {
                }

                refreshList();
                // Delete files from device
                if (!TextUtils.isEmpty(decFilePath)) {
                    cleanupFiles(decFilePath, zipFilePath, posterItemView);
                }
            } catch (IOException ioe) {
                // A cancel during upload resets the poster to NOT_TRANSFERRED with no DB write and
                // no dialog, and the local files are not deleted.
                if (ioe instanceof DistributedPosterCancelledException) {
                    poster.setDistributeState(DistributedPoster.DistributeState.NOT_TRANSFERRED);
                    refreshList();
                    return;
                }
                // there was an error processing the poster
                poster.setDistributeState(DistributedPoster.DistributeState.FAILED);
                repository.updateDistributedPosterInfoDbEntry(poster);
                if (!PosterMainFragment.isPageOneSelected()) {
                    // Poster page is not selected; no dialog is shown
                    downloadFailed = true;
                } else {
                    if (ioe instanceof StorageOverflowException) {
                        showProjectorStorageDialog(poster, posterItemView);
                    } else if (ioe instanceof  DistributedPosterException) {
                        // Only this branch of the inner catch deletes local files; after storage,
                        // mode or not-found errors they stay on the device.
                        cleanupFiles(decFilePath, zipFilePath, posterItemView);
                        showWifiOffDialog(poster, posterItemView);
                    } else {
                        // Show the mode dialog when the projector runs Miracast or a wireless HDMI display
                        SocAppState app = repository.getSocAppByBle();
                        // Example: state Miracast gives the mode dialog; a null state gives the
                        // not-found dialog even on a wireless HDMI topology.
                        if ((app != null) && ((app == SocAppState.Miracast) || (WirelessDisplayState.isWirelessHdmiTopology()))) {
                            showHdmiModeDialog(poster, posterItemView);
                        } else {
                            showProjectorNotFoundDialog(poster, posterItemView);
                        }
                    }
                    downloadFailed = true;
                }
            }
        } catch (IOException e) {
            // Download, decrypt and unzip errors end here: FAILED is saved, files are deleted, the
            // dialog shows only on page one, and the flag stops queued downloads.
            Logger.error(TAG, "downloadDistributedPoster FAIL : " + e.toString());
            poster.setDistributeState(DistributedPoster.DistributeState.FAILED);
            repository.updateDistributedPosterInfoDbEntry(poster);

            // Delete files from device
            cleanupFiles(decFilePath, zipFilePath, posterItemView);
            if (PosterMainFragment.isPageOneSelected()) {
                showWifiOffDialog(poster, posterItemView);
            }
            downloadFailed = true;
        }
    }

    /**
     * Maps upload bytes onto the upper half of the bar as 50 + 50 * uploaded / total. Example:
     * total 200, uploaded 50 gives 62.5, cast to 62. A total of 0 leaves the bar unchanged and
     * avoids a division by zero.
     */
    private void updateProgress(DistributedPosterItemView view, long totalContentSize, long uploadedContentSize) {
        if (totalContentSize != 0) {
            int progress = (int)(50f * uploadedContentSize / totalContentSize + 50f);
            view.setProgress(progress);
            Logger.debug(TAG, "progress : " + progress);
        }
    }

    /**
     * Called from the UI thread on a click and from retryDownload's background thread on a retry.
     */
    private void startTransfer(DistributedPoster poster, DistributedPosterItemView posterItemView) {
        // Check to see if we have the space
        if (repository.checkLocalStorage(poster)) {
            // No space, show not enough storage notification
            showLocalStorageDialog(poster, posterItemView);
        } else {
            // There is storage space.  Queue up the download
            poster.setDistributeState(DistributedPoster.DistributeState.TRANSFERRING);
            refreshList();
            sendDownloadMessage(poster, posterItemView);
        }
    }

    /**
     * Stores the poster id in what so cancelDownload can find the request; clearing downloadFailed
     * lets this request run after an earlier failure. Messages are handled in send order.
     */
    private void sendDownloadMessage(DistributedPoster poster, DistributedPosterItemView posterItemView) {
        Message msg;

        msg = workHandler.obtainMessage();
        msg.what = Integer.parseInt(poster.getId());
        msg.obj = new Object[]{poster, posterItemView};
        this.downloadFailed = false;
        this.workHandler.sendMessage(msg);
    }

    /**
     * Deletes the decrypted file, then the zip, and resets the row's progress to 0.
     */
    private void cleanupFiles(String decFilePath, String zipFilePath, DistributedPosterItemView posterItemView) {
        repository.cleanupDownloadedFiles(decFilePath);
        repository.cleanupDownloadedFiles(zipFilePath);
        posterItemView.setProgress(0);
    }

    /**
     * Removes the first adapter row whose distributed poster has the same id, skipping sample
     * rows; only the list changes, not the DB.
     */
    private void removePoster(DistributedPoster poster) {
        DistributedPoster poster3;
        PosterItem item;
        int i;

        for (i = 0; i < this.adapter.getCount(); i++) {
            item = (PosterItem) this.adapter.getItem(i);
            if ((item != null) && (item.getDistributedPoster() != null)) {
                poster3 = item.getDistributedPoster();
                if (poster.getId().equals(poster3.getId())) {
                    // Found the poster; remove it from the list
                    this.adapter.remove(item);
                    break;
                }
            }
        }
        refreshList();
    }

    /**
     * Expired posters are offered for removal instead of a retry. Otherwise a new thread shows
     * TRANSFERRING, waits one second, then calls startTransfer, which checks local storage again
     * before queuing.
     */
    private void retryDownload(final DistributedPoster poster, final DistributedPosterItemView posterItemView) {
        if (poster.isExpiredPoster()) {
            // poster already expired. Offer to remove poster from list
            showExpiredDialog(poster);
        } else {
            Runnable ill;
            ill = new Runnable() {
                @Override
                public void run() {
                    poster.setDistributeState(DistributedPoster.DistributeState.TRANSFERRING);
                    refreshList();
                    ThreadUtil.sleep(1000L);
                    startTransfer(poster, posterItemView);
                }
            };
            new Thread(ill).start();
        }
    }

    /**
     * Runs on fetchThread. The tag loader reports a map of poster id to state string; its listener
     * rebuilds the list from it and passes the same map to deleteDistributedPosterFromProjector.
     */
    private void fetchProjectorPosters() {
        Activity activity;
        DistributedPosterTagLoader tagLoader;

        // Only query the projector when distributed posters are in the list
        if (adapter.getCount() != createPosterItems().size()) {
            try {
                activity = getActivityEx();
                tagLoader = new DistributedPosterTagLoader(activity, new DistributedPosterTagLoader.TagInfoListener() {
                    @Override
                    public void onNoticeDistributedPosterInfo(Map<String, String> posterInfo) {
                        refreshList(posterInfo);
                        repository.deleteDistributedPosterFromProjector(activity, posterInfo);
                    }
                });
                tagLoader.getDistributedPosterInfo();
            } catch (IllegalAccessException iae) {
                return;
            }
        }
    }

    private void flushDisplayedIds() {
        // The set is copied before the thread starts, so clearing displayedIds right after does
        // not affect the write.
        final Set idSet = new HashSet(this.displayedIds);
        new Thread(new Runnable() {
            DistributedPosterListFragment fragment;
            {
                fragment = DistributedPosterListFragment.this;
            }
            @Override
            public void run() {
                Iterator it = idSet.iterator();
                while (it.hasNext()) {
                    String id = (String)it.next();
                    fragment.repository.updateDistributedPosterInfoDbEntryIsDisplayed(id, true);
                }
            }
        }).start();
        this.displayedIds.clear();
    }

    /**
     * Rebuilds the list from the samples plus all DB posters, matched against the projector map.
     * Example: id "7" mapped to "done" becomes COMPLETED; mapped to "deleted" it is dropped; any
     * other value leaves it as is. A null map leaves the list unchanged.
     */
    private void refreshList(Map posterInfo) {
        if (posterInfo == null) {
            return;
        }
        PosterListAdapter tempAdapter;
        List<DistributedPoster> posters;
        // Rows to drop are collected first, since removing them during the index loop would skip
        // the row after each removal.
        List<PosterItem> idsToDelete = new ArrayList<PosterItem>();
        // Unlike loadPosterList, no region or expiry filter is applied before the match below.
        posters = repository.getDistributedPosterInfoListFromDb();
        tempAdapter = new PosterListAdapter(this.getActivity());
        // add sample posters
        tempAdapter.addAll(createPosterItems());
        // add distributed posters
        for (DistributedPoster poster2: posters) {
            tempAdapter.add(new PosterItem(poster2.getTitle(language), poster2));
        }

        for (int i = 0; i < tempAdapter.getCount(); i++) {
            final PosterItem item = (PosterItem) tempAdapter.getItem(i);

            if (item == null || item.getDistributedPoster() == null) {
                // Sample poster
                continue;
            }

            // Distributed poster
            DistributedPoster poster3 = item.getDistributedPoster();

            if (posterInfo.containsKey(poster3.getId())) {
                // known to the projector: mark as completed if done, remove if deleted
                String str = (String) posterInfo.get(poster3.getId());
                if ("done".equals(str)) {
                    poster3.setDistributeState(DistributedPoster.DistributeState.COMPLETED);
                } else if ("deleted".equals(str)) {
                    idsToDelete.add(item);
                }
            } else if (poster3.getDistributeState() == DistributedPoster.DistributeState.COMPLETED) {
                // completed and not on projector, set to not-transferred
                poster3.setDistributeState(DistributedPoster.DistributeState.NOT_TRANSFERRED);
            } else if (poster3.isExpiredPoster()) {
                // add to the delete list to be removed from poster list
                idsToDelete.add(item);
            }
        }

        for (PosterItem posterItem : idsToDelete) {
            tempAdapter.remove(posterItem);
        }

        // clear the adapter, then reload it with the temp adapter's data
        adapter.clear();
        for (int i = 0; i < tempAdapter.getCount(); i++) {
            final PosterItem item = (PosterItem) tempAdapter.getItem(i);
            adapter.add(item);
        }

        refreshList();
    }

    /**
     * Collects ids of unseen distributed posters as rows come into view. trackDisplayedItem
     * commits the previously pending id and holds the new one pending, so each id is committed one
     * step later, or when the top or bottom is reached. Once both ends were seen and scrolling
     * stops, all posters are marked via markDisplayedPosters; atTop and atBottom stay set once
     * true.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        private int prevFirstVisible;
        private int prevVisibleCount;
        private boolean atTop;
        private boolean atBottom;
        private String pendingId;
        /**
         * Counts onScroll calls taken by the first branch; it grows until it equals the item
         * count.
         */
        private int scrollCount = 0;

        /**
         * Sample rows (posterInfo set) and posters already displayed never become pending.
         */
        private void trackDisplayedItem(PosterItem item) {
            if (pendingId != null) {
                DistributedPosterListFragment.this.displayedIds.add(pendingId);
            }
            if ((item != null) && (item.getPosterInfo() == null)) {
                DistributedPoster poster = item.getDistributedPoster();
                if ((poster != null) && !(poster.isDisplayedPoster())) {
                    pendingId = poster.getId();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with 6 items, the first 6 calls take this branch and track the last visible
            // row; after that the direction checks below apply.
            if ((totalItemCount != 0) && (totalItemCount != this.scrollCount)) {
                final PosterItem posterItem;

                // Track the last visible item until the call count reaches the item count
                posterItem = (PosterItem) view.getItemAtPosition(visibleItemCount + firstVisibleItem - 1);

                trackDisplayedItem(posterItem);
                this.scrollCount++;
                this.prevFirstVisible = firstVisibleItem;
                return;
            } else if ((this.prevFirstVisible < firstVisibleItem) || (this.prevVisibleCount != visibleItemCount)) {
                // Scrolling down, the last visible item is last in the viewing window
                final PosterItem posterItem;

                posterItem = (PosterItem) view.getItemAtPosition(firstVisibleItem + visibleItemCount - 1);
                trackDisplayedItem(posterItem);
                this.prevFirstVisible = firstVisibleItem;
            } else if (this.prevFirstVisible > firstVisibleItem) {
                // Scrolling up, the first visible item is now visible
                final PosterItem posterItem = (PosterItem) view.getItemAtPosition(firstVisibleItem);

                trackDisplayedItem(posterItem);
                this.prevFirstVisible = firstVisibleItem;
            }
            this.prevVisibleCount = visibleItemCount;

            // The top counts as reached only when the first row's top edge sits exactly at the top
            // padding.
            if ((view.getFirstVisiblePosition() == 0) && (view.getChildAt(0) != null) &&
                    (view.getChildAt(0).getTop() == view.getPaddingTop())) {
                this.atTop = true;
                // Add the last item you're on, if necessary
                if (pendingId != null) {
                    DistributedPosterListFragment.this.displayedIds.add(pendingId);
                }
            }
            // The bottom counts as reached when the last row is visible and its bottom edge is
            // inside the bottom padding.
            if ((view.getLastVisiblePosition() == totalItemCount - 1) &&
                    (view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getBottom() - view.getPaddingBottom())) {
                this.atBottom = true;
                // Add the last item you're on, if necessary
                if (pendingId != null) {
                    DistributedPosterListFragment.this.displayedIds.add(pendingId);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // The both-ends check runs only when scrolling stops.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if ((this.atBottom) && (this.atTop)) {
                    // Both ends of the list were seen; mark all posters as displayed
                    DistributedPosterListFragment.this.displayedIds.clear();
                    markDisplayedPosters();
                }
            }
        }
    }

    /**
     * Turns per-file byte callbacks into overall progress: baseBytes is the total of files already
     * uploaded, so each report shows base plus the current file's bytes out of the tracker's own
     * total.
     */
    private class ProgressTracker {
        private long totalBytes;
        private long baseBytes = 0;
        private final DistributedPosterItemView progressView;
        private final PosterCoordinator.ProcessingProgressListener listener;
        private long lastReportTime = 0;

        ProgressTracker(long totalBytes, DistributedPosterItemView progressView) {
            this.progressView = progressView;
            this.totalBytes = totalBytes;
            listener = new PosterCoordinator.ProcessingProgressListener() {
                @Override
                public void transferred(long currentBytes, long totalBytes) {
                    long currentTime = System.currentTimeMillis();
                    // Rate-limit updates
                    if ((currentTime - lastReportTime) > 30) {
                        updateProgress(ProgressTracker.this.progressView, ProgressTracker.this.totalBytes, baseBytes + currentBytes);
                        lastReportTime = currentTime;
                    }
                }
            };
        }

        void setBaseBytes(long baseBytes) {
            this.baseBytes = baseBytes;
        }

        public PosterCoordinator.ProcessingProgressListener getListener() {
            return this.listener;
        }
    }
}
