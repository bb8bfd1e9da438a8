/*
 * Shows the phone's images, videos and audio from a chosen album in a grid and sends the tapped
 * item to a projector, with pause, resume, seek and rotate controls. A tap runs startContent, then
 * playContentWithType and playContent, then a worker thread in startPlayback. That thread finds
 * the projector's app state, powers it on, may switch its network, then uploads or streams the
 * item and reports back through sendPlayMessage to the main-thread handler, which runs
 * handlePlayState or handleDeviceError. Player callbacks (playerStateChanged, contentTick) and
 * handler ticks move the seek bar. A connection check gathers topology, app state and reachability
 * into connectionStatus, then picks the grid or one of two error pages. Selection, pause and seek
 * flags and contentsPlayer are shared by the UI thread and several worker threads.
 */
package app.contents;

import app.ble.BleCommandDefs.BleCommandType;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.BleConnectionChecker;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.pairing.WifiDirectFragment;
import app.log.Logger;
import app.slideshow.FolderListAdapter;
import app.util.AppHelper;
import app.util.DelayedRunner;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.ToastHelper;
import app.util.ViewUtil;
import app.util.WifiMonitor;
import app.util.MessageFormatter;

import hdmi.HdmiConnectionManager;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.HomeFragment;
import jp.co.draratro.ts.lspxp1.service.http.HttpServerService;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ContentsPlayer;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.models.APIModelBase;
import jp.co.draratro.ts.lspxsdk.models.PlayerContent;
import jp.co.draratro.ts.lspxsdk.models.PlayerState;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsTopScreenSoc;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

/**
 * As ContentsPlayer.SystemStateChangedListener it receives playerStateChanged, contentTick and the
 * other player callbacks once connectPlayer or startPlayback registers it. As
 * WifiMonitor.ReachabilityListener it receives onReachabilityChanged between onResume, which adds
 * it under TAG, and onPause, which removes it.
 */
public class ContentViewerFragment extends BaseViewerFragment implements ContentsPlayer.SystemStateChangedListener, WifiMonitor.ReachabilityListener{
   /**
    * Serves as the log tag, as the key under which this fragment registers and unregisters with
    * WifiMonitor, and as the value returned by getDeviceAddress.
    */
   private static final String TAG = "f0.e";

    /**
     * Holds the three facts a connection check needs to pick a page: network topology, app state,
     * and whether the projector answered the reachability probe. A check runs from start() in
     * checkConnectionError until stop() in updateView.
     */
    private class ConnectionStatus extends HomeFragment.TaskState {
        private NetworkTopology topology;
        private SocAppState appState;
        /**
         * Boxed so it can be null, meaning the reachability probe has not answered yet; onStarted
         * resets it to null at the start of each check.
         */
        private Boolean projectorOn;

        /**
         * Checks run in a fixed order and the first match wins. A reachable projector always gives
         * Main. Otherwise a non-guest topology whose app state fails isViewerAppState gives
         * ErrorConnection, and guest mode without a link to the app's Wi-Fi gives ErrorWiDi.
         * Example: Home topology, non-viewer state, projectorOn false gives ErrorConnection.
         * GuestMode, projectorOn false and isConnectedToAppWifi true falls through to Main.
         */
        private ViewerPage resolveViewerPage(
                NetworkTopology topology,
                SocAppState appState,
                Boolean projectorOn) {
            if (!canRun()) {
                return ViewerPage.Unknown;
            }

            Logger.debug(TAG, String.format("ViewerButtonFunction[%s/%s/%s]", topology, appState, projectorOn));

            if (projectorOn) {
                return ViewerPage.Main;
            }

            boolean isGuestMode = (topology == NetworkTopology.GuestMode);
            boolean canViewContent = isViewerAppState(appState);

            if (!isGuestMode && !canViewContent) {
                return ViewerPage.ErrorConnection;
            }

            if (isGuestMode && !isConnectedToAppWifi()) {
                return ViewerPage.ErrorWiDi;
            }

            return ViewerPage.Main;
        }

        @Override
        public void onStarted() {
            // Seeds topology and app state from values the BLE layer cached earlier, so a check
            // can finish on the reachability answer alone when both are cached. Only the probe
            // result has to be fresh.
            Object topoValue = BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET);
            topology = (topoValue != null) ? (NetworkTopology) topoValue : null;

            Object appStateValue = BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
            appState = (appStateValue != null) ? (SocAppState) appStateValue : null;

            projectorOn = null;
        }

        @Override
        protected boolean isAvailable() {
            // A reachable projector is enough by itself, because resolveViewerPage returns Main in
            // that case whatever the other two values are. Otherwise all three facts are needed.
            // Example: projectorOn false with topology known but appState still null returns
            // false, so the check keeps waiting.
            if(projectorOn != null && projectorOn == true) {
                return true;
            }
            if ((topology != null) && (appState != null) &&  (projectorOn != null)) {
                return true;
            }
            return false;
        }

        /**
         * Returns Unknown while canRun() is false, which updateView shows as the connection error
         * page.
         */
        public ViewerPage getViewerPage() {
            if (!canRun()) {
                return ViewerPage.Unknown;
            }
            return resolveViewerPage(topology, appState, projectorOn);
        }

        public boolean hasAppState() {
            return (appState != null);
        }

        public boolean hasTopology() {
            return (topology != null);
        }

        /**
         * Each setter re-evaluates canRun(), passes it to setSuspended and returns it. Callers
         * resolve and show a page only when the return value is true.
         */
        public boolean setAppState(SocAppState appState) {
            this.appState = appState;
            setSuspended(canRun());
            return canRun();
        }

        public boolean setTopology(NetworkTopology topology) {
            this.topology = topology;
            setSuspended(canRun());
            return canRun();
        }

        public boolean setProjectorOn(boolean on) {
            this.projectorOn = on;
            setSuspended(canRun());
            return canRun();
        }
    }

    /**
     * Page ids start at -1 for Unknown, so isValid is true for every page except Unknown.
     * updateView maps only Main, Unknown, ErrorConnection and ErrorWiDi to views. For Page41 and
     * Page42 it stops the check and returns with the screen unchanged.
     */
    private enum ViewerPage {
        Unknown(-1),
        Main(0),
        ErrorConnection(1),
        ErrorWiDi(2),
        Page41(3),
        Page42(4);

        private final int id;
        ViewerPage(int id) {
            this.id = id;
        }
        public int getId() {
            return this.id;
        }
        public boolean isValid() {
            return (id >= Main.getId());
        }
    }

    /**
     * SSID and password shown on the ErrorWiDi page. restoreState loads them from AppGlobals,
     * saveAppState writes them back, and onSocCredentialsReceived replaces them. The two format
     * fields are filled in initWidiViews and must be set before updateWidiInfo runs.
     */
    private String widiSsid = null;
    private String widiPassword = null;
    private String widiSsidFormat = null;
    private String widiPasswordFormat = null;

    /**
     * Read and written both on the UI thread and on the probe thread started by
     * checkConnectionError.
     */
    ConnectionStatus connectionStatus = new ConnectionStatus();
    /**
     * Position in contentAdapter of the highlighted item; -1 means nothing is selected.
     * previousIndex records the old value each time the selection is cleared or moved.
     */
    private int selectedIndex = -1;
    private int	previousIndex = -1;
    /**
     * The item last sent successfully to the projector (set after a play succeeds in
     * startPlayback). It survives album changes and restarts through AppGlobals, and
     * getCurrentContent falls back to it when nothing is selected in the grid.
     */
    private ContentUtil.MediaItem currentContent = null;

    private String bucketId = null;

    /**
     * Becomes true once the player reports play. playerStateChanged acts on finish and stop only
     * after that, so transitions seen before the first play are ignored. startPlayback clears it
     * on every new play.
     */
    private boolean playedOnce = false;
    /**
     * Set by the rotate button and cleared by startContent; while true, resetPlayback returns
     * without clearing the selection.
     */
    private boolean rotated = false;

    private GridView gridView;
    private ThumbnailGridAdapter contentAdapter;

    private ImageView resumeButton;
    private ImageView pauseButton;
    private TextView startTimeText;
    private TextView finishTimeText;
    private SeekBar progressBar;
    private RelativeLayout controlView;

    private ImageView rotateButton;

    /**
     * Codes handled by the handler built in onCreate. Worker threads post codes 10 to 13 so that
     * UI work happens on the main thread. Codes 2 and 3 drive the one-second seek-bar tick loop.
     */
    private static final int MSG_STARTING_PLAY_CONTENT = 1;
    private static final int MSG_PROGRESS_BAR_INCREMENT = 2;
    private static final int MSG_PROGRESS_BAR_INCREMENT_LOOP = 3;
    private static final int MSG_STOP_PLAY_CONTENT = 4;
    private static final int MSG_ANIMATION_PAUSE_BUTTON = 5;
    private static final int MSG_CLOSE_UPLOADING_DIALOG = 6;

    private static final int MSG_PLAYER_UPDATE_RESULT = 10;
    private static final int MSG_PLAYER_UPDATE_ERROR = 11;
    private static final int MSG_PLAYER_UPDATE_CONNECTION_ERROR = 12;
    private static final int MSG_RECEIVE_PLAYER_STATE = 13;
    private static final int MSG_DELAYED_UPDATE_WIFI_INFO = 103;

    /**
     * Read from resources in onCreate and passed to ContentUtil.correctImageOrientation when
     * convertEnabled is true and an image is uploaded.
     */
    private int contentWidth;
    private int contentHeight;
    private int contentQuality;
    private boolean convertEnabled;

    /**
     * Seek-bar values in whole seconds. seekMax is the duration rounded up to the next second (see
     * updateSeekBar), and seekPosition only moves forward during playback.
     */
    private int seekPosition;
    private int seekMax;

    /**
     * While either flag is set, contentTick and playerStateChanged leave the seek bar and item
     * state alone. pausedByUser follows the pause and resume actions, and stopRequested is set
     * when the player reports finish.
     */
    private boolean pausedByUser;
    private boolean stopRequested;

    /**
     * Millisecond target saved when the user seeks while paused or stopped; the next "resume"
     * action passes it to contentsPlayer.resume and resets it to -1.
     */
    private int resumePosition = -1;

    /**
     * Copied from item.getPosition(), which for media items holds the duration in milliseconds
     * (updateControls fills it from the media store when it is -1).
     */
    private long durationMs;

    private View errorViewConnection, errorViewWidi;
    private TextView errorTextConnection, errorTextWidi;
    private Button moveToWidiButton;
    private TextView widiSsidText;
    private TextView widiPasswordText;

    /**
     * Last reachability value seen; onReachabilityChanged schedules a new check only when the
     * value flips.
     */
    private boolean connected = true;

    /**
     * Last playback position in milliseconds, from player state or contentTick. playerStateChanged
     * needs it above zero before it reacts to finish or stop.
     */
    private long lastPosition = 0;
    /**
     * Touch-tracking flags for the seek bar: seeking is set at the first touch and cleared when
     * the seek completes or fails; seekPending marks a second touch that began before the first
     * seek finished.
     */
    private boolean seeking;
    private boolean seekPending;

    /**
     * Created by connectPlayer and set back to null at the end of every startPlayback run, so each
     * user action reconnects. Several threads read and write it.
     */
    private ContentsPlayer contentsPlayer = null;
    private PlayerContent   lastContent = null;
    /**
     * Last state from playerStateChanged; onReachabilityChanged uses it to decide whether a
     * disconnect message is needed.
     */
    ContentsPlayer.MediaState  mediaState = ContentsPlayer.MediaState.stop;

    private boolean storagePermitted;
    /**
     * Set by waitUntilProjectorPowerOn to record whether this app powered the projector on.
     * enableWifiConnection waits for a topology change only in that case.
     */
    private boolean projectorPoweredByApp;

    /**
     * Set by the cancel button of the upload dialog and reset at the start of each startPlayback
     * run. The polling loop checks it and so does throwIfCancelled between upload steps.
     */
    private boolean uploadCancelled = false;

    /**
     * Selects the row of the retry schedule in scheduleRetry and also decides in handleStateChange
     * whether the connection error page is shown; onResume resets it to 0.
     */
    private int retryCount = 0;
    private DelayedRunner.DelayedTask retryTask = null;


    public ContentViewerFragment() {}

    /**
     * "gallery" is the marker loadContents uses to load media from all albums instead of one
     * bucket.
     */
    private String getBucketId() {
        if (bucketId == null) {
            bucketId = "gallery";
        }
        return bucketId;
    }

    /**
     * Prefers the adapter item at selectedIndex when that index is in range and falls back to
     * currentContent, so the result can be null when neither exists.
     */
    private ContentUtil.MediaItem getCurrentContent() {
        if (selectedIndex != -1 && contentAdapter != null
                && selectedIndex < contentAdapter.getCount()) {
            return (ContentUtil.MediaItem) contentAdapter.getItem(selectedIndex);
        }
        return currentContent;
    }

    /**
     * Keeps the saved item only if the media store still has it, and the saved bucket only if it
     * is not "gallery" and still holds media; otherwise it falls back to no item and "gallery".
     * Runs at the end of onCreate, before any view exists.
     */
    private void restoreState() {
        AppGlobals appGlobals = (AppGlobals) getActivity().getApplication();
        ContentUtil.MediaItem item = appGlobals.getSource();
        if (item != null && ContentUtil.getMediaItemById(getActivity(), item.mediaId) != null) {
            currentContent = item;
        } else {
            currentContent = null;
        }
        String bucket = appGlobals.getLastBucketId();
        if (bucket != null && !bucket.equals("gallery") &&
                ContentUtil.hasBucketMedia(getActivity(), bucket)) {
            bucketId = bucket;
        }
        else {
            bucketId = "gallery";
        }
        widiSsid = appGlobals.getDeviceIdString();
        widiPassword = appGlobals.getServerUrl();
    }

    /**
     * Looks the id up in the adapter first and falls back to currentContent, so a result can still
     * arrive for an item from an album that is no longer shown.
     */
    private ContentUtil.MediaItem	findContentById(long contentId) {
        ContentUtil.MediaItem	item = null;
        if (contentAdapter != null) {
            item = contentAdapter.getItemById(contentId);
        }
        if (item == null) {
            item = currentContent;
        }
        return item;
    }

    private PlayerContent	toPlayerContent(PlayerState state) {
        PlayerContent	c = new PlayerContent();
        c.id = state.id;
        c.url = state.url;
        c.type = state.type;
        return c;
    }

    /**
     * Runs on a new thread because it makes network calls. It connects lazily when no player
     * exists and gives up quietly if connecting fails. The state is handed to handlePlayerState on
     * the main thread, and any exception is turned into a synthetic stop through notifyStop.
     */
    private void	queryPlayerState() {
        new Thread( new Runnable() {
            public void	run() {
                try {
                    PlayerState	state;
                    ContentsPlayer	player = contentsPlayer;
                    if (player == null) {
                        connectPlayer();
                        player = contentsPlayer;
                        if (player == null)
                            return;
                    }
                    state = player.getState();
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_RECEIVE_PLAYER_STATE;
                    msg.obj = state;
                    handler.sendMessage(msg);
                } catch (Throwable t) {
                    notifyStop();
                }
            }
        }).start();
    }

    /**
     * getString throws IllegalStateException when the fragment is not attached; returning an empty
     * string lets worker threads build a dialog message after detachment.
     */
    private String	getStringSafe(int resId) {
        try {
            return getString(resId);
        } catch (IllegalStateException ex) {
            return "";
        }
    }

    /**
     * False only when a cached app state exists and is not ContentViewer. A missing cache entry or
     * any exception counts as true.
     */
    private boolean	isContentViewerState() {
        try {
            SocAppState state = (SocAppState)BleCache.getValue(BleCommandType.SOC_APP_STATE_GET);
            if (state != null && state != SocAppState.ContentViewer)
                return false;
        } catch (Exception ex) {}
        return true;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * An image counts as displayed only when a last internal content id is saved and the item's
     * tag equals the content id the player reports. Example: tag "abc" and state.content "abc"
     * gives true; a null tag gives false.
     */
    private boolean	isCurrentDisplayed(ContentUtil.MediaItem item, PlayerState state) {
        String	currentId = null;
        try {
             currentId = Prefs.getString2(getActivity(), "last_internal_content_id", null);
        }catch(Exception e) {
            Logger.debug(TAG, "isCurrentDisplayed : occured");
            e.printStackTrace();
        }
        if (currentId == null) {
            return false;
        }
        if (item.getTag() != null && state.content != null) {
            return item.getTag().equals(state.content);
        }
        return false;
    }

    /**
     * Zero or negative gives "00:00". Minutes are not capped at 59: 125000 ms gives 125 s and
     * "02:05", and 3725000 ms gives "62:05".
     */
    private String formatTime(long timeInMillis) {
        if (timeInMillis <= 0) {
            return "00:00";
        }
        long	second = timeInMillis / 1000;
        return String.format("%1$02d:%2$02d", second / 60, second % 60);
    }

    /**
     * Blocking; called only from the startPlayback worker thread. It stops the projector's app,
     * waits for the WirelessHdmi topology if this app powered it on in the Wivu state, sets a home
     * topology, then polls the device endpoint until connectTo succeeds. It returns false when the
     * loop runs out or getContextEx fails. A BleError from the first calls propagates to the
     * caller.
     */
    private boolean	enableWifiConnection() throws BleError {
        Logger.debug("CV", "makeWifiEnable");
        try {
            BleConnection	connection = BleAccess.getConnection(getContextEx());
            connection.getSocIfs().stopApp();

            SocAppState	appState = connection.getSocIfs().getAppState();
            if (projectorPoweredByApp && appState == SocAppState.Wivu) {

                // Wait up to 60 seconds for the projector to switch to WirelessHdmi
                long startSleepTime = System.currentTimeMillis();
                // The check follows each sleep and the loop ends once 60 s have passed, so with 20
                // s sleeps only about three topology probes fit, against roughly twenty with 3 s
                // sleeps.
                do {
                    if(AppHelper.isAtLeastVersion31(getContextEx())) {
                         ThreadUtil.sleep(3 * 1000);
                    } else {
                         ThreadUtil.sleep(20 * 1000);
                    }
                    if (connection.getSocIfs().getNetworkTopology() == NetworkTopology.WirelessHdmi) {
                        break;
                    }
                } while ((System.currentTimeMillis() - startSleepTime) <= 1000L * 60);
            }

            // Newer devices get HomeCv and others Home, but the cache is set to Home in both
            // cases.
            if (AppHelper.isAtLeastVersion3(getActivityEx())) {
                connection.getSocIfs().setNetworkTopology(NetworkTopology.HomeCv);
            } else {
                connection.getSocIfs().setNetworkTopology(NetworkTopology.Home);
            }
            BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, NetworkTopology.Home);

            EndPoint	endPoint = null;
            // Up to 30 attempts one second apart. A new endpoint is fetched when none is known or
            // the last one is direct. BleError inside an attempt is swallowed so the next attempt
            // still runs, and the first host that connects is stored for later sessions.
            for (int retries = 0; retries < 30; ++retries) {
                try {
                    if (endPoint == null || endPoint.isDirect())
                        endPoint = connection.getDeviceIfs().getEndPoint();
                    if (connectTo(endPoint.host)) {
                        Logger.debug(getViewerTag(), String.format("Wivu to " + getViewerTag() + " succeeded[%s]", endPoint.host));
                        DeviceAddressStore.saveAddress(getContextEx(), endPoint.host);
                        return true;
                    } else {
                        Logger.debug(getViewerTag(), String.format("Wivu to " + getViewerTag() + " ...[%s]", endPoint.host));
                    }
                } catch (BleError	ex) {}
                ThreadUtil.sleep(1000);
            }
        } catch (IllegalAccessException ex) {}
        return false;
    }


    /**
     * Requests storage or media read permissions on API 23 and later.
     */
    private void requestStoragePermission() {
        // Below API 23 permissions are granted at install, so nothing is requested.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.M) {
            return;
        }
        FragmentActivity activity = getActivity();
        // From API 33 the media read permissions are requested through the activity, so the result
        // reaches the activity rather than this fragment. Older versions request write storage
        // through the fragment and skip the request when a rationale should be shown. onResume
        // re-checks the grant either way.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            String readImagePerm = "android.permission.READ_MEDIA_IMAGES";
            String readVideoPerm = "android.permission.READ_MEDIA_VIDEO";

            ActivityCompat.requestPermissions(activity, new String[]{readImagePerm,readVideoPerm}, 1);
        } else {
            String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return;
            }
            String[] perms = {perm};
            requestPermissions(perms, 1);
        }
    }

    /**
     * loadContents only adds items, so the adapter is cleared first to avoid mixing albums;
     * loadContents also reselects currentContent if the new album contains it.
     */
    private void	changeBucket(String  bucketId) {
        this.bucketId = bucketId;
        if (!contentAdapter.isEmpty()) {
            contentAdapter.clear();
        }
        loadContents();
        contentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread from the handler. It does nothing when no item has been sent. It
     * maps the player's state string onto the item, then either fully deselects (Stop) or
     * refreshes the controls, seek bar and listener for continued playback.
     */
    private void	handlePlayerState(PlayerState state) {
        ContentUtil.MediaItem	item = currentContent;
        if (item == null) { 
            return;
        }
        if (selectedIndex != -1) {
            item = getCurrentContent();
        }
        if (item.mediaType != ContentType.Image) {
            if ("play".equals(state.state)) {
                item.setState(AppEnums.PlaybackState.Playing);
                lastPosition = state.position;
            } else if ("pause".equals(state.state)) {
                item.setState(AppEnums.PlaybackState.Pause);
                if (!pausedByUser) {
                    pausedByUser = true;
                }
                // A paused position at or past the duration is treated as the start. Example:
                // duration 95400 ms and reported position 95400 gives lastPosition 0.
                lastPosition = state.position;
                if (lastPosition >= item.getPosition()) {
                    lastPosition = 0;
                }
            } else if ("stop".equals(state.state)) {
                item.setState(AppEnums.PlaybackState.Stop);
            }
        } else {
            // Images have no play or pause state, so they count as stopped unless the player still
            // shows this item.
            if (!isCurrentDisplayed(item, state)) {
                item.setState(AppEnums.PlaybackState.Stop);
            }
        }

        // The stop path also clears currentContent and removes the player listener, so later
        // callbacks no longer reach this fragment.
        if (item.getState() == AppEnums.PlaybackState.Stop) {
            if (contentsPlayer != null) {
                contentsPlayer.removeOnListener(this);
            }
            item.setSelected(false);
            updateControls(item, AppEnums.PlaybackState.None);
            previousIndex = selectedIndex;
            selectedIndex = -1;
            currentContent = null;
            contentAdapter.notifyDataSetChanged();
        } else {
            updateControls(item, item.getState());
            if (item.mediaType != ContentType.Image) {
                // Converts milliseconds to whole seconds for the seek bar, e.g. 61500 ms gives 61.
                setProgressAt(item, (int) lastPosition / 1000);
                if (contentsPlayer != null) {
                    contentsPlayer.addListener(this);
                }
            }
        }
    }

    /**
     * Used when a video finishes: the item stays selected but shows as paused at 00:00, ready to
     * resume from the start.
     */
    private void	resetToPaused(ContentUtil.MediaItem item) {
        item.setState(AppEnums.PlaybackState.Pause);
        updateControls(item, AppEnums.PlaybackState.Pause);
        updateSeekBar(item, 0, true);
        setStartTime(0);
    }

    /**
     * Unlike the stop path in handlePlayerState, this keeps currentContent. The controls are
     * updated before selectedIndex is cleared, so getCurrentContent still returns the selected
     * item here.
     */
    private void	stopPlayback(ContentUtil.MediaItem item) {
        if(contentsPlayer != null) {
            contentsPlayer.removeOnListener(this);
        }
        item.setState(AppEnums.PlaybackState.Stop);
        item.setSelected(false);
        updateControls(getCurrentContent(), AppEnums.PlaybackState.None);
        previousIndex = selectedIndex;
        selectedIndex = -1;
    }

    /**
     * Returns true only when updateItem finds currentContent in the adapter with a non-negative
     * index, which then becomes the selection.
     */
    private boolean	selectCurrentItem() {
        if (currentContent!= null) {
            int	index = contentAdapter.updateItem(currentContent);
            if (index >= 0) {
                selectedIndex = index;
                return true;
            }
        }
        return false;
    }

    private void	setProgressAt(ContentUtil.MediaItem item, int pos) {
        updateSeekBar(item, pos, true);
    }

    /**
     * The check runs on its own thread; a failed result shows the BLE error dialog. The handler
     * calls this after each successful play.
     */
    private void	checkBleConnection() {
        final BleConnectionChecker checker = new BleConnectionChecker(getActivity());
        checker.setListener(new BleConnectionChecker.ResultListener() {
            @Override
            public void onNotifyResult(boolean success, boolean changed) {
                if (!success) {
                    showBleErrorDialog(getActivity());
                }
            }
        });
        new Thread(new Runnable() {
            public void	run() {
                checker.check();
            }
        }).start();
    }

    /**
     * Retries only while resumed. Schedule by retryCount: 0 checks at once with a 1000 ms timeout,
     * 1 waits 1 s and uses 5000 ms, 2 waits 5 s and uses 5000 ms, and 3 or more stops. Each
     * scheduled retry raises retryCount, so a resume allows at most three retries after the first
     * check.
     */
    private void	scheduleRetry() {
        if(isResumed() == false) {
            return;
        }
        final int	timeout;
        int	delay;
        switch (retryCount) {
        case 0:
            timeout = 1000;
            delay = 0;
        break;
        case 1:
            timeout = 5000;
            delay = 1000;
        break;
        case 2:
            timeout = 5000;
            delay = 5000;
        break;
        default:
            timeout = -1;
            delay = 0;
        break;
        }
        if (timeout < 0)
            return;
        ++retryCount;
        retryTask = DelayedRunner.scheduleDelayed(delay, new Runnable() {
            public void	run() {
                checkConnectionError(timeout);
            }
        });
    }

    /**
     * Clears every pause and seek flag left from the previous item before starting a new one. The
     * old selection is reset, and currentContent stays null until startPlayback reports success,
     * so a failed upload leaves no stale current item.
     */
    private void startContent(int position, final ContentUtil.MediaItem ci, final boolean toggle) {
        if (pausedByUser) {
            HttpServerService.setInPause(false);
            pausedByUser = false;
        }
        if (stopRequested) {
            stopRequested = false;
        }
        seeking = false;
        seekPending = false;
        resumePosition = -1;

        // Controls are reset to Stop only when another item was selected before.
        if (selectedIndex != -1) {
            ContentUtil.MediaItem itemCurrent = (ContentUtil.MediaItem) contentAdapter.getItem(selectedIndex);
            itemCurrent.setSelected(false);
            previousIndex = selectedIndex;
            resetSeekBar();
            updateControls(ci, AppEnums.PlaybackState.Stop);
        }

        currentContent = null;
        ci.setSelected(true);
        ci.setState(AppEnums.PlaybackState.Stop);
        selectedIndex = position;
        rotated = false;
        playContentWithType(ci, "play", toggle);
    }

    /**
     * Only "play" shows a progress dialog. A video sent without upload (annotation 0) gets a
     * message without a cancel button; every other play gets a cancel button wired to
     * cancelUpload. All actions then run the same worker in startPlayback.
     */
    private void	playContent(ContentUtil.MediaItem item, String action, int annotation) {
        if ("play".equals(action)) {
            boolean	progressIndicator;
            String	message;
            if (item.mediaType == ContentType.Video && annotation == 0) {
                message = getStringSafe(R.string.dialog_preparing_display);
                progressIndicator = false;
            } else {
                message = getStringSafe(R.string.dialog_preparing_display);
                progressIndicator = true;
            }
            showProgressDialog(message, progressIndicator);
        }
        startPlayback(item.mediaId, item.mediaType, item.mimeType, action, annotation);
    }

    /**
     * Images use annotation 1, which makes startPlayback upload the file. Video and audio use 0,
     * which hands the player a URL instead.
     */
    private void	playContentWithType(ContentUtil.MediaItem item, String action, boolean toggle) {
        int annotation;
        if (item.mediaType == ContentType.Image) {
            annotation = 1;
        } else {
            annotation = 0;
        }
        playContent(item, action, annotation);
    }

    /**
     * Posts a synthetic "stop" PlayerState through the same path as a real one, so
     * handlePlayerState clears the selection on the main thread. That only happens while
     * currentContent is set, because handlePlayerState returns early otherwise.
     */
    private void	notifyStop() {
        ContentUtil.MediaItem	ci = getCurrentContent();

        // Image content without a tag is skipped.
        if (ci != null) {
            if (ci.mediaType == ContentType.Image && ci.getTag() == null)
                return;

            PlayerState state = new PlayerState(ci.getTag(), null, "stop",
                    0, false, 0, 0, 0, null);
            Message msg = handler.obtainMessage();
            msg.what = MSG_RECEIVE_PLAYER_STATE;
            msg.obj = state;
            handler.sendMessage(msg);
        }
    }

    /**
     * Appends media from all albums for "gallery" or from one bucket otherwise; changeBucket
     * clears the adapter before calling this. The selection is then rebuilt from currentContent,
     * and it is cleared if currentContent is absent from the new list.
     */
    private void loadContents() {
        View view = getView();
        if (view != null) {
            TextView viewNoContents = (TextView)view.findViewById(R.id.view_no_content);
            viewNoContents.setText(getString(R.string.error_not_found_contents));
        }

        String	bid = getBucketId();
        if ("gallery".equals(bid)) {
            contentAdapter.addAll(ContentUtil.getAllMediaFiles(getActivity()));
        } else {
            contentAdapter.addAll(ContentUtil.getMediaFilesInBucket(getActivity(), bid));
        }

        if (selectedIndex == -1) {
            selectCurrentItem();
        } else {
            previousIndex = selectedIndex;
            if (!selectCurrentItem()) {
                selectedIndex = -1;
            }
        }
    }

    private void setStartTime(long start) {
        startTimeText.setText(formatTime(start));
    }

    private void setFinishTime(long finish) {
        finishTimeText.setText(formatTime(finish));
    }

    /**
     * Counterpart of restoreState, called from onDestroy; the values persist in AppGlobals for the
     * next instance of this fragment.
     */
    private void	saveAppState() {
        AppGlobals appGlobals = (AppGlobals) getActivity().getApplication();
        appGlobals.setSource(currentContent);
        appGlobals.setLastBucketId(bucketId);

        appGlobals.setDeviceId(widiSsid);
        appGlobals.setServerUrl(widiPassword);
    }

    /**
     * Without an item, only the resume button remains and the control bar hides. Images show just
     * the rotate button while active. Video and audio show the time labels and seek bar, with
     * pause while playing or resuming and resume while paused, and the bar hides otherwise.
     */
    private void	updateControls(ContentUtil.MediaItem item, AppEnums.PlaybackState state) {
        if (contentAdapter != null) {
            contentAdapter.onScrollIdle();
        }

        if (item == null) {
            pauseButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            return;
        }

        if (item.mediaType == ContentType.Image) {
            if (state == AppEnums.PlaybackState.None || state == AppEnums.PlaybackState.Stop) {
                rotateButton.setVisibility(View.GONE);
                controlView.setVisibility(View.GONE);
            } else {
                rotateButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                startTimeText.setVisibility(View.GONE);
                finishTimeText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (controlView.getVisibility() != View.VISIBLE) {
                    controlView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            rotateButton.setVisibility(View.GONE);
            startTimeText.setVisibility(View.VISIBLE);
            finishTimeText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (state == AppEnums.PlaybackState.Playing || state == AppEnums.PlaybackState.PlayResume) {
                if (state == AppEnums.PlaybackState.Playing) {
                    // A duration of -1 means unknown, so it is read from the media store once and
                    // cached on the item for durationMs and later pause states.
                    long contentDuration = item.getPosition();
                    if (contentDuration == -1) {
                        contentDuration = ContentUtil.getVideoDuration(getActivity(), item.mediaId);
                        item.setPosition(contentDuration);
                    }
                    setFinishTime(contentDuration);
                    setStartTime(0);
                    progressBar.setProgress(0);
                }
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                if (controlView.getVisibility() != View.VISIBLE) {
                    controlView.setVisibility(View.VISIBLE);
                }
            } else if (state == AppEnums.PlaybackState.Pause) {
                setFinishTime(item.getPosition());
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                if (controlView.getVisibility() != View.VISIBLE) {
                    controlView.setVisibility(View.VISIBLE);
                }
            } else {
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the flag even without a player, so the polling loop and throwIfCancelled in a running
     * startPlayback still see the cancel.
     */
    private void	cancelUpload() {
        if (contentsPlayer != null)
            contentsPlayer.uploadCancel();
        uploadCancelled = true;
    }

    private void	retryConnectionCheck() {
        checkConnectionError(1000);
    }

    /**
     * Fills the two format strings loaded in initWidiViews with the current SSID and password;
     * called from onResume or via MSG_DELAYED_UPDATE_WIFI_INFO so it runs on the main thread.
     */
    private void	updateWidiInfo() {
        String	ssid = String.format(widiSsidFormat, widiSsid);
        widiSsidText.setText(ssid);
        String	password = String.format(widiPasswordFormat, widiPassword);
        widiPasswordText.setText(password);
    }

    /**
     * Only one check runs at a time. It asks over BLE for app state and topology when neither a
     * cached value nor a pending request exists, and probes the projector on a worker thread
     * within the given timeout. The page is resolved by whichever answer completes the status
     * last: this probe, onAppStateReceived, onTopologyReceived or onBleError.
     */
    private void checkConnectionError(final int timeout) {
        Logger.debug(TAG, String.format("checkConnectionError[timeout:%d/retry:%d]", timeout, retryCount));

        if (connectionStatus.isActive()) {
            return;
        }
        connectionStatus.start();

        if (!connectionStatus.hasAppState() && !isCommandPending(BleCommandType.SOC_APP_STATE_GET)) {
            requestAppState();
        }
        if (!connectionStatus.hasTopology() && !isCommandPending(BleCommandType.SOC_TOPOLOGY_GET)) {
            requestTopology();
        }

        new Thread(new Runnable() {
            public void run() {
                boolean connected = connectToDefault(timeout);
                try {
                    // The probe result is also stored in WifiMonitor, so onCreateView can read it
                    // later as the starting reachability value.
                    WifiMonitor.setReachable(getContextEx(), connected);
                } catch (IllegalAccessException ex) {}

                // isActive is tested again because updateView may have stopped this check while
                // the probe was running.
                if (connectionStatus.isActive() && connectionStatus.setProjectorOn(connected)) {
                    handleStateChange(connectionStatus.getViewerPage());
                }
            }
        }).start();
    }

    /**
     * Switches pages on the UI thread. Null target means the main grid: both error views fade out
     * and the album spinner is rebuilt. A target error view fades in after any progress dialog is
     * dismissed and playback is reset, and the toolbar shows the plain title. Fading takes 345 ms
     * when fade is true and is instant otherwise.
     */
    private void animateHideOrShow(final View target, final boolean fade) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                public void	run() {
                    try {
                        long	duration = fade ? 345 : 0;
                        if (target != errorViewConnection) {
                            ViewUtil.fadeOut(errorViewConnection, duration);
                        }
                        if (target != errorViewWidi) {
                            ViewUtil.fadeOut(errorViewWidi, duration);
                        }
                        if (target != null) {
                            if (isResumed()) {
                                DialogHelper.dismissProgressDialog(getActivityEx());
                            }
                            resetPlayback();
                            ViewUtil.fadeIn(target, duration);
                        }
                        if (target != null) {
                            showToolbarTitle();
                        } else {
                            setupToolbarFolderSpinner();
                        }
                    } catch (IllegalAccessException e) {}
                }
            });
        } catch (IllegalAccessException e) {}
    }

    /**
     * Uses the path of the adapter item with this id and checks that the file still exists on disk
     * before a play starts.
     */
    private boolean contentFileExists(ContentUtil.MediaItem item) {
        String path = getContentPath(item.mediaId);
        File file = new File(path);
        return file.exists();
    }

    /**
     * With progress true the dialog has a cancel button that calls cancelUpload; otherwise it is a
     * plain message.
     */
    private void	showProgressDialog(String message, boolean progress) {
        if (progress) {
            DialogHelper.showCancelableProgress(getActivity(), "", message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelUpload();
                    }
                });
        } else {
            DialogHelper.showProgressMessage(getActivity(), "",  message);
        }
    }

    /**
     * Throws ProtocolException on purpose so a cancel takes startPlayback's ProtocolException
     * branch, which posts MSG_PLAYER_UPDATE_CONNECTION_ERROR and resets playback without an error
     * dialog.
     */
    private void	throwIfCancelled() throws ProtocolException {
        if (uploadCancelled) {
            throw new ProtocolException("Upload cancelled from App.");
        }
    }

    /**
     * Worker for every player action. It resolves the projector's app state, requires a stored
     * device address, and in content viewer mode powers the projector on and switches it to Wi-Fi
     * when needed. It then connects the player and performs the action. Each failure posts
     * MSG_PLAYER_UPDATE_ERROR or MSG_PLAYER_UPDATE_CONNECTION_ERROR and returns, and success posts
     * MSG_PLAYER_UPDATE_RESULT with the action.
     */
    private void	startPlayback(final long contentId, final ContentType contentType, final String mimeType, final String action, final int annotation) {
        new Thread( new Runnable() {
            public void	run() {
                SocAppState	appState = null;
                uploadCancelled = false;

                long	start = System.currentTimeMillis();
                // Polls once a second, first over the projector's HTTP settings API and then over
                // BLE when Bluetooth is on. It gives up after about 20 s with appState null. A
                // cancel returns without posting any message.
                while (appState == null) {
                    RowSettingsAPI projectorApi = createProjectorApi();
                    if (projectorApi != null) {
                        try {
                            SettingsTopScreenSoc	screen = projectorApi.getTopScreenSoc();
                            if (screen != null) {
                                appState = SocAppState.fromValue(screen.app);
                                BleCache.putValue(BleCommandType.SOC_APP_STATE_GET, appState);
                            }
                        } catch (Exception ex) {}
                    }
                    if (appState == null) {
                        if (isBluetoothEnabled()) {
                            try {
                                BleConnection	connection = BleAccess.getConnection(getContextEx());
                                appState = connection.getSocIfs().getAppState();
                            } catch (BleError e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (appState != null) {
                        break;
                    }
                    if (System.currentTimeMillis() - start > 1000L * 20) {
                        appState = null;
                        break;
                    }
                    if (uploadCancelled)
                        return;
                    ThreadUtil.sleep(1000);
                }

                Logger.debug("CV","appstate " +appState);
                SocAppState finalAppState = appState;

                if(finalAppState == null) {
                    sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                    try {
                        showBleErrorDialog(getActivityEx());
                    } catch (IllegalAccessException ex1) {}
                    return;
                }
                // The projector counts as reachable over Wi-Fi unless it runs Miracast or Wivu; in
                // that case enableWifiConnection must switch it first.
                boolean	wifiEnabled = (finalAppState != SocAppState.Miracast) && (finalAppState != SocAppState.Wivu);
                Logger.debug("CV","isWifiEnable " +wifiEnabled);

            		try {
								// Without a stored projector address neither the HTTP API nor the
								// player can be reached, so the play fails with the not-found
								// message.
								if(!DeviceAddressStore.hasDeviceAddress(getContextEx())){
                    sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
								String message = MessageFormatter.format(getContextEx(),
												R.string.error_dialog_not_found_projector,
												R.string.name_product);

                    postResult(new ResultData(getContextEx().getString(R.string.error_dialog_title_play),message));
										return;
								}

          		} catch (IllegalAccessException iex) {}

            // needsTopologyRefresh(ContentViewer) decides whether power-on and the Wi-Fi switch
            // are attempted at all; otherwise the player is contacted directly.
            if (isContentViewerMode()) {
                if (!waitUntilProjectorPowerOn(finalAppState)) {
                    sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                    try {
                        showBleErrorDialog(getActivityEx());
                    } catch (IllegalAccessException ex1) {}
                    return;
                }

                try {
                    // The assignment only runs when wifiEnabled is false, so enableWifiConnection
                    // is called only for Miracast or Wivu. After a failed switch the projector app
                    // is stopped as well as the error being reported.
                    if (!wifiEnabled && !(wifiEnabled = enableWifiConnection())) {
                        sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                        try {
                            String message = getString(R.string.error_dialog_not_found_projector, getString(R.string.name_product));
                            postResult(new ResultData(getString(R.string.error_dialog_title_play), message));
                        } catch (IllegalStateException ex1) {}
                        try {
                            BleAccess.getConnection(getContextEx()).getSocIfs().stopApp();
                        } catch (IllegalAccessException | BleError e) {}
                        return;
                    }
                } catch (BleError ex1) {
                    sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                    try {
                        showBleErrorDialog(getActivityEx());
                    } catch (IllegalAccessException ex) {
                    }
                    return;
                }
            }

            // contentsPlayer is null at the start of most runs, because every run ends by clearing
            // it.
            if (contentsPlayer == null) {
                connectPlayer();
								if (contentsPlayer == null) {
                        try {
			                      	sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
	                            String message = MessageFormatter.format(getContextEx(),
	                                                R.string.error_dialog_not_found_projector,
	                                                R.string.name_product);
	                            postResult(new ResultData(getContextEx().getString(R.string.error_dialog_title_play),message));
                        } catch (IllegalStateException ex) {
                        } catch (IllegalAccessException e) { }
                        return;
								}
            }

            ResultData	result = null;
            try {
                if ("play".equals(action)) {
                    // Removes the listener before adding it so that one play registers this
                    // fragment only once.
                    if (contentsPlayer.hasListener()) {
                        contentsPlayer.removeOnListener(ContentViewerFragment.this);
                    }
                    contentsPlayer.addListener(ContentViewerFragment.this);
                    // Upload path. The list of contents already on the projector is fetched before
                    // the new upload, so the cleanup at the end deletes at most 10 of those older
                    // entries and never the one just added.
                    if (annotation == 1) {
                        PlayerContent[]	contents = contentsPlayer.getContentsList();
                        Logger.debug("CV", String.format("count of upload contents = %d", contents == null ? 0 : contents.length));
                        PlayerContent	chosenContent = null;
                        // With conversion on, images are resized and reoriented into a temporary
                        // file. The file is deleted in finally whether the upload succeeds,
                        // returns null or throws, and deleteOnExit is the fallback when deletion
                        // fails.
                        if (convertEnabled && contentType == ContentType.Image) {
                            ContentUtil.MediaItem	item = getContentOrCurrent(contentId);
                            File file = ContentUtil.correctImageOrientation(getActivity(), contentId, mimeType,
                                    getContentUri(contentId, contentType), item.width, item.height, item.getRotation(), item.getOrientation(), contentWidth, contentHeight, contentQuality);
                            if (file != null) {
                                try {
                                throwIfCancelled();
                                chosenContent = contentsPlayer.addContent(file);
                                if (chosenContent != null) {
                                    getCurrentContent().setTag(chosenContent.id);
                                    Prefs.putString(getActivity(), "last_internal_content_id", String.valueOf(item.mediaId));

                                    chosenContent.title = file.getName();
                                    chosenContent.type = item.mimeType;
                                    chosenContent.tag = String.valueOf(item.mediaId);
                                    contentsPlayer.updateContent(chosenContent);
                                }
                                } finally {
                                    if (file.delete() == false) {
                                        file.deleteOnExit();
                                    }
                                }
                            }
                        }
                        // Falls back to uploading the original file when conversion is off,
                        // produced no file, or addContent returned null.
                        if (chosenContent == null) {
                            String	path = getContentPath(contentId);
                            throwIfCancelled();
                            chosenContent = contentsPlayer.addContent(new File(path));
                            Prefs.putString(getActivity(), "last_internal_content_id", String.valueOf(contentId));
                            getCurrentContent().setTag(chosenContent.id);
                        }
                        throwIfCancelled();
                        // Images are shown and resume the app services; video and audio are played
                        // and stop them.
                        if (contentType == ContentType.Image) {
                            AppHelper.resumeAppServices(getActivity());
                            contentsPlayer.show(chosenContent.id);
                        } else {
                            AppHelper.stopAppServices(getActivity());
                            contentsPlayer.play(chosenContent.id);
                        }
                        // Saved so restoreLastContent can later match the projector's current
                        // content with this upload.
                        Prefs.putString(getActivity(), "last_contents_viewer_content_id", chosenContent.id);
                        lastContent = chosenContent;
                        Logger.debug("CV", String.format("start delete contents"));

                        if (contents != null && contents.length > 0) {
                            int deleteCount = 0;
                            int maxDeleteCount = 10;
                            for (APIModelBase content : contents) {
                                if (deleteCount >= maxDeleteCount) {
                                    break;
                                }
                                contentsPlayer.deleteContent(content.id);
                                deleteCount++;
                            }
                        }
                        Logger.debug("CV", String.format("finish delete contents"));
                    } else {
                        // Streaming path: the player receives a URL under the device's base
                        // address instead of a file. Both saved content ids are removed, so
                        // restoreLastContent will not reselect this item later.
                        AppHelper.stopAppServices(getActivity());
                        String path = getContentFilePath(contentId, contentType);
                        PlayerState state = contentsPlayer.addContent(path, mimeType);
                        Prefs.removePref(getActivity(), "last_internal_content_id");
                        Prefs.removePref(getActivity(), "last_contents_viewer_content_id");
                        getCurrentContent().setTag(state.content);
                        PlayerContent	content = toPlayerContent(state);
                        lastContent = content;
                    }
                    // currentContent is set only here, after the action succeeded, which is why
                    // startContent clears it beforehand.
                    if (selectedIndex != -1) {
                        currentContent = getCurrentContent();
                    }
                    lastPosition = 0;
                    playedOnce = false;
                } else if ("resume".equals(action)) {
                    // A position saved while paused is used once and then cleared; otherwise
                    // playback resumes where it stopped.
                    if (resumePosition != -1) {
                        contentsPlayer.resume(resumePosition);
                        resumePosition = -1;
                    } else {
                        contentsPlayer.resume();
                    }
                } else if ("pause".equals(action)) {
                    contentsPlayer.pause();
                } else if ("stop".equals(action)) {
                    contentsPlayer.stop();
                    lastContent = null;
                    currentContent = null;
                } else if ("seek".equals(action)) {
                    // Converts the bar's seconds to milliseconds and clamps to durationMs.
                    // Example: duration 95400 ms and seekMax 96; seeking to 96 gives 96000 >
                    // 95400, so position 95400, and while playing a position not below the
                    // duration seeks to 0. Seeking to 50 gives seek(50000). While paused or
                    // stopped, only positions below the duration are saved for the next resume.
                    int	position;
                    if (seekPosition*1000L <= durationMs) {
                        // If a rounded off of seekMax is bigger than duration, seek to duration adjusts seek.
                        position = seekPosition*1000;
                    } else {
                        position = (int) durationMs;
                    }
                    if (!pausedByUser && !stopRequested) {
                        if (position < (int)durationMs)
                            contentsPlayer.seek(position);
                        else
                            contentsPlayer.seek(0);
                    } else if(position < (int)durationMs) {
                        resumePosition = position;
                    }
                }
            } catch (ProtocolException e) {
                sendPlayMessage(MSG_PLAYER_UPDATE_CONNECTION_ERROR, contentId, action);
                contentsPlayer = null;
                return;
            } catch (IOException e) {
                try {
                    String message = MessageFormatter.format(getContextEx(),
                        R.string.error_dialog_not_found_projector,
                        R.string.name_product);
                    result = new ResultData(getContextEx().getString(R.string.error_dialog_title_play),message);
                } catch (IllegalAccessException ex) {
                }
                e.printStackTrace();
                sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                if (result != null) {
                    postResult(result);
                }
                contentsPlayer = null;
                return;
            } catch (Throwable t) {
                try {
                    String message = getContextEx().getString(R.string.error_dialog_title_play);
                    result = new ResultData(null, message);
                } catch (IllegalAccessException ex) {
                }
                t.printStackTrace();
                sendPlayMessage(MSG_PLAYER_UPDATE_ERROR, contentId, action);
                if (result != null) {
                    postResult(result);
                }
                contentsPlayer = null;
                return;
            }
            // On success the cache records ContentViewer so later checks see the projector in
            // viewer mode. The player reference is dropped, so the next action reconnects.
            BleCache.putValue(BleCommandType.SOC_APP_STATE_GET, SocAppState.ContentViewer);
            sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, contentId, action);
            contentsPlayer = null;
          }
        }).start();
    }

    /**
     * Returns early while rotated is set, so resets triggered during a rotate replay keep the
     * selection. Otherwise the listener is removed and the current item is unselected with state
     * None; currentContent itself is kept.
     */
    private void resetPlayback() {
        if (contentAdapter != null) {
            contentAdapter.onScrollIdle();
        }

        if (rotated == true) {
            return;
        }

        if (contentsPlayer != null) {
            contentsPlayer.removeOnListener(this);
        }

        ContentUtil.MediaItem	item = getCurrentContent();
        if (item != null) {
            item.setState(AppEnums.PlaybackState.None);
            item.setSelected(false);
        }
        selectedIndex = -1;
        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tries BLE first: if power is already on it returns true with projectorPoweredByApp false,
     * otherwise it switches power on and polls 30 times one second apart. If BLE is off or fails,
     * Wivu gives false, because the HTTP API is not used in that state. Other states try the HTTP
     * settings API once, with a single re-read after one second.
     */
    private boolean	waitUntilProjectorPowerOn(SocAppState appState) {
        Logger.debug("CV", "waitUntilProjectorPowerOn");
        if (isBluetoothEnabled()) {
            try {
                BleConnection connection = BleAccess.getConnection(getContextEx());
                if (connection.getDeviceIfs().getPower()) {
                    Logger.debug("CV", "already ON");
                    projectorPoweredByApp = false;
                    return true;
                }
                connection.getDeviceIfs().setPower(true);
                for (int retries = 0; retries < 30; ++retries) {
                    ThreadUtil.sleep(1000);
                    try {
                        if (connection.getDeviceIfs().getPower()) {
                            Logger.debug("CV", "turned ON");
                            projectorPoweredByApp = true;
                            return true;
                        }
                    } catch (BleError bleError) {
                        Logger.debug("CV", "does not get Power Status");
                    }
                }
            } catch (BleError ex) {
                Logger.debug("CV", "BLE disabled");
            } catch (IllegalAccessException ex) {
                Logger.debug("CV", "BLE disabled");
            }
        }
        if (appState == SocAppState.Wivu) {
            return false;
        }

        RowSettingsAPI	projectorApi = createProjectorApi();
        if (projectorApi != null) {
            try {
                SettingsBasicState	state = projectorApi.getBasicState();
                if (state == null || !state.screen) {
                    projectorApi.setPower(new SettingsBasicState(true, -1));
                    ThreadUtil.sleep(1000);
                    state = projectorApi.getBasicState();
                } else {
                    Logger.debug("CV", "already ON");
                    projectorPoweredByApp = false;
                    return true;
                }
                if (state != null && state.screen == true) {
                    Logger.debug("CV", "turned ON");
                    projectorPoweredByApp = true;
                    return true;
                }
            } catch (Exception ex) {
                Logger.debug("CV", "Turn power on failed by wifi");
            }
        }
        return false;
    }

    /**
     * Clears seek flags as well as the selection, so an error while seeking does not leave the bar
     * blocked.
     */
    private void handleDeviceError(ContentUtil.MediaItem item) {
        seeking = false;
        seekPending = false;
        stopPlayback(item);
        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread for MSG_PLAYER_UPDATE_RESULT and updates the item and controls to
     * match the action the worker completed. "pause" also posts MSG_STOP_PLAY_CONTENT one second
     * later to end the tick loop. "seek" only clears the seek flags, and "finished" keeps the item
     * selected but paused at zero.
     */
    private void handlePlayState(ContentUtil.MediaItem item, String action) {
        if ("play".equals(action)) {
            item.setState(AppEnums.PlaybackState.Playing);
            updateControls(item, AppEnums.PlaybackState.Playing);
            resetProgress(item);
        } else if ("pause".equals(action)) {
            item.setState(AppEnums.PlaybackState.Pause);
            pausedByUser = true;
            HttpServerService.setInPause(true);
            updateControls(getCurrentContent(), AppEnums.PlaybackState.Pause);
            sendDelayedMessage(MSG_STOP_PLAY_CONTENT);
        } else if ("resume".equals(action)) {
            item.setState(AppEnums.PlaybackState.Playing);
            HttpServerService.setInPause(false);
            pausedByUser = false;
            stopRequested = false;
            updateControls(getCurrentContent(), AppEnums.PlaybackState.PlayResume);
        } else if ("stop".equals(action)) {
            resetSeekBar();
            stopPlayback(item);
        } else if ("seek".equals(action)) {
            seeking = false;
            seekPending = false;
        } else if ("finished".equals(action)) {
            resetSeekBar();
            resetToPaused(item);
        }

        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    private void	resetProgress(ContentUtil.MediaItem item) {
        updateSeekBar(item, 0, true);
    }

    /**
     * Does nothing while the bar is hidden, as for images. The maximum is the duration rounded up
     * to whole seconds: 95400 ms gives 95 + 1 = 96 and 90000 ms gives 90. When progress is false,
     * the one-second tick loop is started.
     */
    private void	updateSeekBar(ContentUtil.MediaItem item, int position, boolean progress) {
        if (progressBar.getVisibility() != View.VISIBLE)
            return;
        seekPosition = position;
        durationMs = item.getPosition();
        seekMax = (int)durationMs/1000;
        if((durationMs % 1000) != 0) {
           seekMax = seekMax + 1;
        }
        progressBar.setProgress(position);
        progressBar.setMax(seekMax);
        if (!progress) {
            sendDelayedMessage(MSG_PROGRESS_BAR_INCREMENT);
        }
    }

    /**
     * Also removes queued tick messages, so a stopped item's loop cannot move the bar after the
     * reset.
     */
    private void resetSeekBar() {
        if (progressBar.getVisibility() != View.VISIBLE)
            return;
        seekPosition = 0;
        durationMs = 0;
        seekMax = 0;
        progressBar.setProgress(0);
        progressBar.setMax(0);

        handler.removeMessages(MSG_PROGRESS_BAR_INCREMENT);
        handler.removeMessages(MSG_PROGRESS_BAR_INCREMENT_LOOP);
    }

    /**
     * Every delayed message here fires one second later, which matches the one-second step of the
     * tick loop.
     */
    private void sendDelayedMessage(int message) {
        Message msg = handler.obtainMessage();
        msg.what = message;
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * The content id is always attached; the action is attached only to result messages, where the
     * handler reads it as "playState".
     */
    private void sendPlayMessage(int message, long contentId, String action) {
        Message msg = handler.obtainMessage();
        msg.what = message;
        Bundle extras = new Bundle();
        extras.putLong("contentId", contentId);
        if (message == MSG_PLAYER_UPDATE_RESULT) {
            extras.putString("playState", action);
        }
        msg.setData(extras);
        handler.sendMessage(msg);
    }

    /**
     * Same lookup as findContentById without the adapter null check; used only inside
     * startPlayback after the grid exists.
     */
    private ContentUtil.MediaItem	getContentOrCurrent(long contentId) {
        ContentUtil.MediaItem	item = contentAdapter.getItemById(contentId);
        if (item == null) {
            item = currentContent;
        }
        return item;
    }

    /**
     * Returns null when the id is not in the current adapter, e.g. after the album changed.
     */
    private String	getContentPath(long contentId) {
        ContentUtil.MediaItem	item = contentAdapter.getItemById(contentId);
        return item == null ? null : item.path;
    }

    /**
     * Builds a media store content URI by appending the id to the external URI for the type.
     */
    private String	getContentUri(long contentId, ContentType contentType) {
        Uri uri = null;
        if (contentType == ContentType.Video) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (contentType == ContentType.Audio) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (contentType == ContentType.Image) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return ContentUris.withAppendedId(uri, contentId).toString();
    }

    /**
     * Builds the URL the projector streams from, e.g. base address + "/content/video/42" for video
     * id 42.
     */
    private String	getContentFilePath(long contentId, ContentType contentType) {
        String	folder;
        if (contentType == ContentType.Video) {
            folder = "video";
        } else if (contentType == ContentType.Audio) {
            folder = "audio";
        } else if (contentType == ContentType.Image) {
            folder = "image";
        } else {
            folder = null;
        }
        return DeviceAddressStore.getBaseUrl(getActivity()) + "/content/" + folder + "/" + contentId;
    }

    /**
     * Returns null on any failure, and callers then skip the HTTP path and rely on BLE.
     */
    private RowSettingsAPI createProjectorApi() {
        try {
            String address = DeviceAddressStore.getDeviceAddress(getActivityEx());
            return new RowSettingsAPI(address);
        } catch (Exception ex) {
            Logger.debug(TAG, "Connect Projector: Exception");
            return null;
        }
    }

    /**
     * ContentsPlayer.getState throws IOException without declaring it.
     */
    private PlayerState getPlayerState() throws IOException {
        return contentsPlayer.getState();
    }

    /**
     * Called from worker threads. Connects to the stored address and registers this listener. When
     * the projector is in content viewer mode (or its state is not cached) and shows content, the
     * matching grid item is reselected. Otherwise, or when fetching state fails, the saved last
     * content ids are cleared.
     */
    void connectPlayer() {
        String address = DeviceAddressStore.getDeviceAddress(getActivity());

        contentsPlayer = ContentsPlayer.connect(address);
        if(contentsPlayer != null ) {
            contentsPlayer.addListener(this);
            PlayerState state = null;

            try {
               if(isContentViewerState() == true) {
                   state = getPlayerState();
                   if (state != null && !MessageFormatter.isBlank(state.content)) {
                       restoreLastContent(state);
                   }
               } else {
                   ContentUtil.clearLastContentIds(getActivity());
               }
            } catch (IOException ex) {
               ContentUtil.clearLastContentIds(getActivity());
            } catch (Exception ex) {
               ex.printStackTrace();
               if(state == null ) {
                   ContentUtil.clearLastContentIds(getActivity());
               }

            }
        }
    }

    /**
     * A new BLE connection refreshes app state and topology through reload.
     */
    @Override
    protected void	onDeviceConnected(BleDevice bleDevice) {
        super.onDeviceConnected(bleDevice);
        reload();
    }

    @Override
    protected String	getDeviceAddress() {
        return TAG;
    }

    /**
     * Both requests are inherited; their answers arrive in onAppStateReceived and
     * onTopologyReceived.
     */
    @Override
    protected void	reload() {
        loadAppState();
        loadTopology();
    }

    protected boolean	isContentViewerMode() {
        return needsTopologyRefresh(SocAppState.ContentViewer);
    }

    /**
     * During an active check, a failed forced request is replaced with a fallback, Poster for app
     * state and Home for topology, so the check can still finish; a completed status then picks a
     * page. The return value comes from the base class.
     */
    @Override
    protected boolean	onBleError(BleCommandType cmd, BleError error) {
        if (connectionStatus.isActive()) {
            boolean changed = false;
            switch (cmd) {
            case SOC_APP_STATE_GET_FORCE:
                changed = connectionStatus.setAppState(SocAppState.Poster);
            break;
            case SOC_TOPOLOGY_GET_FORCE:
                changed = connectionStatus.setTopology(NetworkTopology.Home);
            break;
            }
            if (changed) {
                handleStateChange(connectionStatus.getViewerPage());
            }
        }
        if (super.onBleError(cmd, error)) {
            return true;
        }
        return false;
    }

    /**
     * Ignored while the bar is hidden, the user is dragging, or playback is paused or ending.
     * currentTime is in milliseconds and the bar moves in whole seconds; seekPosition only
     * increases here.
     */
    @Override
    public void	contentTick(long currentTime) {
        if (progressBar.getVisibility() != View.VISIBLE || seeking || pausedByUser || stopRequested) {
            return;
        }

        if (currentTime > 0) {
            lastPosition = currentTime;
            int currentSeconds = (int) lastPosition / 1000;
            // Snap to the end when within the last second
            if (seekMax - seekPosition <= 1) {
                // Example: seekMax 96, seekPosition 95, currentTime 95000 and durationMs 95400
                // give a 400 ms gap, so the bar jumps to 96 and shows the end.
                long	diffMs = durationMs - currentTime;
                if (diffMs < 1000)
                    currentSeconds = seekMax;
            }
            progressBar.setProgress(currentSeconds);
            if (seekPosition < currentSeconds) {
                seekPosition = currentSeconds;
            }
        }
    }

    @Override
    public void	contentsChanged() {
    }

    /**
     * Losing reachability during playback shows a disconnect message and marks the media stopped.
     * Any change in reachability schedules a new connection check 678 ms later; new Handler()
     * binds to the looper of the thread that delivers this callback.
     */
    @Override
    public void onReachabilityChanged(boolean isReachable) {
        if (!isReachable) {
            if (mediaState.isPlaying()) {
                try {
                    String message = getContextEx().getString(R.string.error_dialog_disconnect);
                    postResult(new ResultData(null, message));
                } catch (IllegalAccessException ex) {ex.printStackTrace();
                }
                mediaState = ContentsPlayer.MediaState.stop;
            }
        }
        if (connected != isReachable) {
            connected = isReachable;

            new android.os.Handler().postDelayed(new Runnable() {
                public void	run() {
                    retryConnectionCheck();
                }
            }, 678L);
        }
    }

    /**
     * Builds the album spinner from all albums and preselects the current bucket, or the first
     * entry when it is not found. A selection reloads the grid only when it names a different
     * bucket, so the initial selection callback does not reload.
     */
    protected void	setupToolbarFolderSpinner() {
        setToolbarTitle("");
        final FolderListAdapter	folderAdapter = new FolderListAdapter(getActivity());
        folderAdapter.addFolderList(ContentUtil.getAllAlbums(getActivity()));
        int	position = folderAdapter.getPositionByBucketId(bucketId);
        setToolbarSpinner(folderAdapter, position < 0 ? 0 : position, new AdapterView.OnItemSelectedListener(){
            public void	onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ContentUtil.AlbumItem	item = (ContentUtil.AlbumItem) folderAdapter.getItem(position);
                if (item != null && item.bucketId != null && !item.bucketId.equals(bucketId)) {
                    changeBucket(item.bucketId);
                }
            }
            public void	onNothingSelected(AdapterView<?> parent) {}
        });   
    }

    /**
     * Called from connectPlayer on a worker thread, so the work is posted to the main thread. An
     * item is marked selected only when both saved ids exist, the projector's content equals the
     * saved viewer id, and any current item matches the saved internal id. Only the highlight
     * changes; selectedIndex is not set.
     */
    void	restoreLastContent(final PlayerState state) {
        if (state == null) {
            return;
        }

        handler.post(new Runnable() {
            public void	run() {
                ContentUtil.MediaItem	currentItem = getCurrentContent();
                String lastContentId = null;
                String lastContentTag = null;
                try {
                    lastContentId = Prefs.getString2(getActivity(), "last_contents_viewer_content_id", null);
                    lastContentTag = Prefs.getString2(getContextEx(), "last_internal_content_id", null);
                } catch(Exception e) {
                    Logger.debug(TAG, "setSelection : Exception");
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(lastContentId) || TextUtils.isEmpty(lastContentTag)
                        || !state.content.equals(lastContentId)) {
                    return;
                }
                if (currentItem != null && !String.valueOf(currentItem.mediaId).equals(lastContentTag)) {
                    return;
                }
                if (MessageFormatter.isBlank(state.content)) {
                    return;
                }

                for (int i = 0; i < contentAdapter.getCount(); i++) {
                    ContentUtil.MediaItem item = (ContentUtil.MediaItem) contentAdapter.getItem(i);
                    if (String.valueOf(item.mediaId).equals(lastContentTag)) {
                        if (!item.isSelected()) {
                            item.setSelected(true);
                            // Passes the visible child for this position so the adapter redraws it
                            // in place; the child is null when the row is scrolled out of view.
                            View view = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
                            contentAdapter.getView(i, view, gridView);
                        }
                        return;
                    }
                }
            }
        });
    }

    protected void showToolbarTitle() {
        removeToolbarWidgetArea();
        setToolbarTitle(R.string.top_cast_viewer);
    }

    @Override
    public void	uploadStateChanged(ContentsPlayer.UploadState state) {
    }

    @Override
    public void	notifyInformation(String msg, ContentsPlayer.NotifyWarningLevel level) {
    }

    /**
     * Reads the conversion settings, builds the main-thread handler that worker threads post to,
     * then restores saved state; the handler must exist before any worker runs.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Resources resources = getResources();
        contentWidth = resources.getInteger(R.integer.content_width);
        contentHeight = resources.getInteger(R.integer.content_height);
        contentQuality = resources.getInteger(R.integer.content_quality);
        convertEnabled = resources.getBoolean(R.bool.content_convert_enabled);

        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_STARTING_PLAY_CONTENT:
                    DialogHelper.dismissProgressDialog(getActivity());
                    ResultData	result = (ResultData)msg.obj;
                    DialogHelper.showMessageDialog(getActivity(), result.key, result.value);
                    break;
                // Each tick adds one second and re-posts itself one second later until seekMax is
                // reached. Example: seekMax 96 and seekPosition 94 give ticks at 95 and 96, then
                // the bar is pinned to 96 and the loop ends.
                case MSG_PROGRESS_BAR_INCREMENT:
                case MSG_PROGRESS_BAR_INCREMENT_LOOP:
                    // seekPosition is 1000ms passed so increments before progressBar.setProgress()
                    seekPosition = seekPosition + 1;
                    if(seekPosition < seekMax) {
                        progressBar.setProgress(seekPosition);
                        sendDelayedMessage(MSG_PROGRESS_BAR_INCREMENT_LOOP);
                    } else {
                        progressBar.setProgress(seekMax);
                        // Get ready remove old message remained in its loop
                        handler.removeMessages(MSG_PROGRESS_BAR_INCREMENT_LOOP);
                    }
                    break;
                case MSG_STOP_PLAY_CONTENT:
                    handler.removeMessages(MSG_PROGRESS_BAR_INCREMENT_LOOP);
                    break;
                case MSG_ANIMATION_PAUSE_BUTTON:
                    resetToPaused(getCurrentContent());
                    break;
                case MSG_CLOSE_UPLOADING_DIALOG:
                    DialogHelper.dismissProgressDialog(getActivity());
                    break;
                // Applies the completed action to the item found by id, then checks the BLE link
                // after a play.
                case MSG_PLAYER_UPDATE_RESULT:
                    DialogHelper.dismissProgressDialog(getActivity());
                    long contentId = msg.getData().getLong("contentId");
                    String playState = msg.getData().getString("playState");
                    ContentUtil.MediaItem item = findContentById(contentId);
                    if (item != null) {
                        handlePlayState(item, playState);
                    }
                    if (playState != null && playState.equals("play")) {// only if play click
                        checkBleConnection();
                    }
                    break;
                case MSG_PLAYER_UPDATE_ERROR:
                    DialogHelper.dismissProgressDialog(getActivity());
                    contentId = msg.getData().getLong("contentId");
                    item = findContentById(contentId);
                    if (item != null) {
                        handleDeviceError(item);
                    }
                    break;
                case MSG_PLAYER_UPDATE_CONNECTION_ERROR:
                    DialogHelper.dismissProgressDialog(getActivity());
                    resetPlayback();
                    break;
                case MSG_RECEIVE_PLAYER_STATE:
                    PlayerState	state = (PlayerState)msg.obj;
                    handlePlayerState(state);
                    break;
                case MSG_DELAYED_UPDATE_WIFI_INFO:
                    updateWidiInfo();
                    break;
                default:
                break;
                }
            }
        };

        restoreState();
    }

    /**
     * Checks the storage permissions for the running API level and loads media before the view
     * exists when allowed. It then builds the grid, the playback controls and the error pages. The
     * page is chosen from the reachability stored by WifiMonitor, without fading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        contentAdapter = new ThumbnailGridAdapter(getActivity());
				if (Build.VERSION.SDK_INT >= 33) { //Define permission state

            storagePermitted = PermissionUtil.hasImagePermission(getActivity()) && PermissionUtil.hasVideoPermission(getActivity());

    } else { //Define permission state
        storagePermitted = PermissionUtil.hasStoragePermission(getActivity());

        }
        if (isExternalStorageReadable() && storagePermitted) {
            loadContents();
        }

        View view = super.onCreateView(inflater, container, savedState);
        setupToolbarFolderSpinner();

        RelativeLayout	mainView = getContentLayout();
        mainView.setGravity(Gravity.FILL_VERTICAL);

        View viewer = inflater.inflate(R.layout.fragment_contents_viewer_main, null);

        ToastHelper.announce(getContext(),getString(R.string.top_cast_viewer));

        gridView = (GridView)viewer.findViewById(R.id.content_list_viewer);
        gridView.setAdapter(contentAdapter);
        // Tapping the selected item again does nothing. Another item starts only if its file still
        // exists; otherwise an error dialog appears.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void	onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentUtil.MediaItem item = (ContentUtil.MediaItem) contentAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (position != selectedIndex) {
                    if(contentFileExists(item)) {
                        HdmiConnectionManager.setForcedActive(false);

                        startContent(position, item, false);
                    } else {
                        DialogHelper.showMessageDialog(getActivity(),
                                               getString(R.string.error_dialog_title_play),
                                               getString(R.string.error_dialog_play_not_found));
                                               return;
                    }
                }

            }
        });
        // Long press applies only to videos other than the selected one and starts them with
        // toggle true.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean	onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContentUtil.MediaItem item = (ContentUtil.MediaItem) contentAdapter.getItem(position);
                if (item == null || item.mediaType != ContentType.Video) {
                    return false;
                }
                if (position != selectedIndex) {
                    startContent(position, item, true); // only when video content
                    return true;
                }
                return false;
            }
        });

        // The grid's empty view explains why nothing is listed: denied permission, which also
        // triggers a request, or unreadable storage.
        TextView   viewNoContents = (TextView)viewer.findViewById(R.id.view_no_content);
        if (!storagePermitted) {
            viewNoContents.setText(R.string.error_storage_permission_denied);
						requestStoragePermission();
        } else if (!isExternalStorageReadable()) {
            viewNoContents.setText(R.string.error_dialog_mount);
        }
        gridView.setEmptyView(viewNoContents);
        gridView.setOnScrollListener(contentAdapter.scrollListener);

        resumeButton = (ImageButton)viewer.findViewById(R.id.resume_btn);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ContentUtil.MediaItem	item = getCurrentContent();
                playContent(item, "resume", 0);
            }
        });

        pauseButton = (ImageButton)viewer.findViewById(R.id.pause_btn);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ContentUtil.MediaItem	item = getCurrentContent();
                playContent(item, "pause", 0);
            }
        });

        startTimeText = (TextView)viewer.findViewById(R.id.start_time_text);
        startTimeText.setText("00:00");
        finishTimeText = (TextView)viewer.findViewById(R.id.finish_time_text);
        finishTimeText.setText("00:00");
        progressBar = (SeekBar)viewer.findViewById(R.id.playback_progress);
        // Bar values are seconds. While dragging, the time label is left alone, and at the last
        // step it shows the exact duration instead of seekMax seconds. A touch that begins before
        // the previous seek finished only sets seekPending, and its release sends nothing.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seeking) {
                    return;
                }
                setStartTime((progress < seekMax) ? progress * 1000L : durationMs);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (!seeking) {
                    seeking = true;
                    seekPending = false;
                } else {
                    seekPending = true;
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (seeking && !seekPending) {
                    seekPosition = seekBar.getProgress();
                    playContentWithType(getCurrentContent(), "seek", false);
                    // Same clamp as the seek action. Example: duration 95400 ms and position 96
                    // give a label of 95400 ms, shown as "01:35".
                    int seekPositionNow = seekPosition * 1000L > durationMs ? (int) durationMs : seekPosition * 1000;
                    setStartTime(seekPositionNow);
                }
            }
        });
        controlView = (RelativeLayout)viewer.findViewById(R.id.control_view);
        rotateButton = (ImageButton)viewer.findViewById(R.id.rotate_btn);
        // Rotates the item and uploads it again as a new play. rotated keeps resetPlayback from
        // clearing the selection during the re-upload.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ContentUtil.MediaItem item = getCurrentContent();
                if (item != null) {
                    item.rotate();
                    rotated = true;
                    playContent(item, "play", 1);
                }
            }
        });
        rotateButton.setVisibility(View.GONE);

        // Starts with controls hidden until an item plays.
        updateControls(null, AppEnums.PlaybackState.Stop);

        initErrorViews(viewer);
        initWidiViews(viewer);

        // Begins a check and feeds it the stored reachability at once; a reachable projector
        // completes it immediately and shows the main page.
        connectionStatus.start();

        try {
            if (connectionStatus.setProjectorOn(WifiMonitor.isReachable(getContextEx()))) {
                updateView(connectionStatus.getViewerPage(), false);
            }
        } catch (IllegalAccessException ex) {}

        // Adds the grid page into the base layout; any failure is ignored, so the fragment still
        // returns its base view.
        try{
            View v = viewer.findViewById(R.id.mainpage_view);
            connectFragmentView(v);
            mainView.addView(v);
        }catch(Throwable e){}
        return view;
    }

    /**
     * Saves the current item, bucket and Wi-Fi credentials so the next instance can restore them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveAppState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentAdapter.release();
        gridView.setAdapter(null);
    }

    /**
     * Cancels a pending retry and stops reachability callbacks, so no check runs while paused. It
     * also drops queued result dialogs, stores the BLE cache and closes any open player.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }

        try {
            WifiMonitor.removeListener(getContextEx(), TAG);
        } catch (IllegalAccessException ex) {}
        
        handler.removeMessages(MSG_STARTING_PLAY_CONTENT);

        try {
            BleCache.saveCache(getContextEx());
            if (contentsPlayer != null) {
                contentsPlayer.close();
            }
        } catch (IllegalAccessException ex) {}
    }

    /**
     * Loads the grid if permission was granted while the fragment was paused. A worker thread
     * reconnects the player and either syncs state from the projector or, when it is no longer in
     * viewer mode, posts a stop for the remembered item. Retries then restart from zero with a
     * 1000 ms check, and guest mode fetches or shows the Wi-Fi credentials.
     */
    @Override
    public void onResume() {
        super.onResume();
        contentAdapter.resetSelectedView();
        DeviceAddressStore.restoreDeviceAddress(getActivity());
        boolean storagePermissionGranted ;
				if (Build.VERSION.SDK_INT >= 33) {
						 storagePermissionGranted = PermissionUtil.hasImagePermission(getActivity())&& PermissionUtil.hasVideoPermission(getActivity());
				} else {
						 storagePermissionGranted = PermissionUtil.hasStoragePermission(getActivity());
				}

        if (storagePermitted == false && storagePermissionGranted) {
            storagePermitted = true;
            setupToolbarFolderSpinner();
            loadContents();
        }
        new Thread( new Runnable() {
				 public void	run() {
							connectPlayer();
							if (contentsPlayer != null) {
									if (isContentViewerState() == true) {
											queryPlayerState();
									}
									else {
										if (currentContent != null) {
											notifyStop();
										}
									}
							}
           }
       }).start();
       try {
           retryCount = 0;
           WifiMonitor.addListener(getContextEx(), TAG, this);
           checkConnectionError(1000);

           if (isGuestMode()) {
               if (widiSsid == null || widiSsid.isEmpty()) {
                   fetchSoftApCredentials();
               } else {
                   updateWidiInfo();
               }
           }
      } catch (IllegalAccessException ex) {}
    }

    /**
     * Ignored while paused by the user or stopping. For an image, any non-stop state on an active
     * item posts a "stop" result. Video finish or stop is acted on only after at least one play
     * and a positive position, so early transitions are skipped. Finish also sets stopRequested so
     * ticks stop. Audio is ignored.
     */
    @Override
    public void playerStateChanged(ContentsPlayer.MediaState state) {
        mediaState = state;

        ContentUtil.MediaItem item = getCurrentContent();
        if (item != null && !pausedByUser && !stopRequested) {
            if (item.mediaType == ContentType.Image) {
                if (state != ContentsPlayer.MediaState.stop && item.getState() != AppEnums.PlaybackState.Stop) {
                    sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, item.mediaId, "stop");
                }
                return;
            }
            if (item.mediaType != ContentType.Video) {
                return;
            }
            if (lastPosition > 0 && playedOnce) {
                if (state == ContentsPlayer.MediaState.finish) {
                    stopRequested = true;
                    sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, item.mediaId, "finished");
                } else if (state == ContentsPlayer.MediaState.stop
                        && item.getState() != AppEnums.PlaybackState.Stop) {
                    sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, item.mediaId, "stop");
                }
            }
            if (state == ContentsPlayer.MediaState.play) {
                playedOnce = true;
            }
        }
    }

    /**
     * Null values become empty strings, and the text update is posted to the handler so it runs on
     * the main thread.
     */
    @Override
    protected void onSocCredentialsReceived(String ssid, String password) {
        widiSsid     = (ssid     != null) ? ssid     : "";
        widiPassword = (password != null) ? password : "";

        Message msg = handler.obtainMessage();
        msg.what = MSG_DELAYED_UPDATE_WIFI_INFO;
        handler.sendMessage(msg);
    }

    /**
     * During a check, a non-cancelled answer fills the status and may pick a page. Outside a
     * check, any state other than ContentViewer means the projector left viewer mode, so an active
     * item is marked stopped.
     */
    @Override
    protected void	onAppStateReceived(SocAppState appState, boolean cached, boolean canceled) {
        super.onAppStateReceived(appState, cached, canceled);
        if (connectionStatus.isActive()) {
            if (!canceled && connectionStatus.setAppState(appState)) {
                handleStateChange(connectionStatus.getViewerPage());
            }
        } else {
            if (appState != SocAppState.ContentViewer) {
                ContentUtil.MediaItem	item = getCurrentContent();
                if (item != null && item.getState() != AppEnums.PlaybackState.Stop) {
                   sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, item.mediaId, "stop");
                }
            }
        }
    }

    /**
     * During a check, answers flagged as previous are ignored. Outside a check, a switch to
     * WirelessHdmi stops the active item as well.
     */
    @Override
    protected void	onTopologyReceived(NetworkTopology topology, boolean cached, boolean canceled, boolean isPrevious) {
        super.onTopologyReceived(topology, cached, canceled, isPrevious);
        if (connectionStatus.isActive()) {
            if (!isPrevious && connectionStatus.setTopology(topology)) {
                handleStateChange(connectionStatus.getViewerPage());
            }
        } else {
            if (topology == NetworkTopology.WirelessHdmi) {
                ContentUtil.MediaItem	item = getCurrentContent();
                if (item != null && item.getState() != AppEnums.PlaybackState.Stop) {
                   sendPlayMessage(MSG_PLAYER_UPDATE_RESULT, item.mediaId, "stop");
                }
            }
        }
    }

    /**
     * The error text and button label are built from several product strings. The button opens
     * WifiDirectFragment, and the page starts hidden until updateView shows it.
     */
    private void initErrorViews(View v) {
        try {
            errorViewConnection = v.findViewById(R.id.cv_error_view_connection);

            errorTextConnection = (TextView) v.findViewById(R.id.cv_error_text_connection);
            errorTextConnection.setText(
                MessageFormatter.format(getContextEx(),
                R.string.error_viewer_not_found,
                R.string.name_product,
                R.string.setting_item_wifi_direct,
                R.string.top_cast_viewer
                ));

            moveToWidiButton = (Button) v.findViewById(R.id.btn_move_to_widi);
            moveToWidiButton.setText(
                MessageFormatter.format(getContextEx(),
                R.string.button_wifi_direct_setting,
                R.string.setting_item_wifi_direct
                ));
            moveToWidiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
										replaceFragment(new WifiDirectFragment());
                }
            });
            errorViewConnection.setVisibility(View.GONE);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the running check before switching pages, so late BLE or probe answers are ignored.
     * Unknown shares the connection error page, and Main hides both error pages.
     */
    private void updateView(ViewerPage page, boolean fade) {

        Logger.debug(TAG, "updateView:" + page);

        connectionStatus.stop();

        View target;

        switch (page) {
        case Main:
            target = null;
            break;
        case Unknown:
        case ErrorConnection:
            target = errorViewConnection;
            break;
        case ErrorWiDi:
            target = errorViewWidi;
            break;
        default:
            return;
        }

        animateHideOrShow(target, fade);
    }

    /**
     * Loads the format strings updateWidiInfo needs and wires the copy button. Above API 32 the
     * copied password clip is passed through markClipSensitive before it is placed on the
     * clipboard.
     */
    private void initWidiViews(View v) {

        errorViewWidi = v.findViewById(R.id.cv_error_view_widi);
        errorTextWidi = (TextView) v.findViewById(R.id.text_msg32);
        String msg32Text = getString(R.string.error_viewer_not_found_widi);
        errorTextWidi.setText(msg32Text);

        widiSsidText = (TextView)v.findViewById(R.id.view_widi_ssid);
        widiSsidFormat = getString(R.string.setting_widi_info_ssid);
        widiPasswordText = (TextView)v.findViewById(R.id.view_widi_password);
        widiPasswordFormat = getString(R.string.setting_widi_info_password);
        v.findViewById(R.id.btn_copy_password).setOnClickListener(new View.OnClickListener() {
            public void	onClick(View v) {
                ClipboardManager	clipboard = (ClipboardManager)getActivity().getSystemService("clipboard");
                ClipData	clip = ClipData.newPlainText("password", widiPassword);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                    markClipSensitive(clip);
                }
                clipboard.setPrimaryClip(clip);
            }
        });

        errorViewWidi.setVisibility(View.GONE);
    }
    /**
     * On the first check (retryCount 0) a connection error is not shown: the check is stopped and
     * a retry is scheduled. Later errors are shown while retries continue. Example after onResume:
     * check 1 fails silently, then an immediate retry (1000 ms), a retry after 1 s (5000 ms) and
     * one after 5 s (5000 ms), each showing the error, and no more after that.
     */
    private void handleStateChange(ViewerPage page) {
        if (ViewerPage.ErrorConnection != page) {
            updateView(page, true);
        } else if (ViewerPage.ErrorConnection == page) {
            if (retryCount > 0)
                updateView(page, true);
            else
                connectionStatus.stop();
            scheduleRetry();
        }
    }
}
