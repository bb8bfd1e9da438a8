/*
 * Runs the app's main screen, tying the Android lifecycle to the BLE connection, background
 * services and fragment navigation. onCreate registers local broadcast receivers, a media content
 * observer, the BLE service listener, a Bluetooth state receiver and a clock-sync heartbeat. Its
 * finally block releases bootLatch, so onDestroy and the killed-process callback wait for it
 * before exitApp tears everything down. On API 31 and later onResume runs startMainFlow, which
 * checks Bluetooth permissions before installing the home fragment and registering the connect and
 * BLE heartbeats; older APIs register those directly in onResume, and onPause unregisters them and
 * disconnects. Intents from onNewIntent or the two local receivers choose between refresh, notice,
 * poster and back-to-home handling.
 */
package jp.co.draratro.ts.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import app.ble.AutoDisconnectTimer;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandDefs;
import app.base.BaseFragment;
import app.log.Logger;
import app.notification.NotificationHelper;
import app.notification.PreferenceStore;
import app.poster.PosterMainFragment;
import app.projector.SettingFragment;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;
import app.util.DialogHelper;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.WifiMonitor;
import hdmi.HdmiConnectionManager;
import hdmi.HdmiErrorDialog;
import hdmi.HdmiInfoFragment;
import info.NoticeFragment;
import notice.NoticeUpdater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterChecker;
import jp.co.draratro.ts.lspxp1.poster.weather.WeatherUpdater;
import jp.co.draratro.ts.lspxp1.service.KilledProcessListenerService;
import jp.co.draratro.ts.lspxp1.service.ThumbnailUpdateService;
import jp.co.draratro.ts.lspxp1.service.ble.BleNotifications;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.service.http.HttpServerService;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.BlankFragment;
import jp.co.draratro.ts.lspxp1.util.view.BluetoothPermissionDialog;
import jp.co.draratro.ts.lspxsdk.ContentsPlayer;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

public class MainActivity extends AppCompatActivity implements BleService.ProjectorListener, HdmiConnectionManager.ConnectionListener {
    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Counted down once, in the finally block of onCreate. waitForBoot therefore returns at once
     * after onCreate has ended, or gives up after its 3 second timeout.
     */
    private final CountDownLatch bootLatch = new CountDownLatch(1);
    /**
     * Set true by exitApp and reset to false in onCreate. The 500 ms delayed runnables check it so
     * they do not start the HTTP server or a thumbnail job after teardown.
     */
    private boolean exiting = false;
    /**
     * Guards the one-time part of startMainFlow, so later resumes do not reinstall the home
     * fragment or start the sync threads again. Only startMainFlow sets it, to true, and nothing
     * here clears it.
     */
    private boolean initialized = false;
    /**
     * Set in onStart. Until then onBackPressed shows a toast and swallows the back press.
     */
    public boolean started;

    /**
     * Target for dispatchNotify and onConnectionChanged. Each forwards only when this fragment
     * implements the matching interface, and a null value turns both off.
     */
    private Fragment currentFragment;
    /**
     * Fallback poster id used by onNewIntent when the "Id" extra is missing, out of range or has
     * no V10 theme.
     */
    private final int defaultTabId = 3;
    /**
     * Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry. showInfoNotice and
     * showPoster then build their own stack from empty.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) return;
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31 (S), so older
     * devices count as granted.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionUtil.hasBluetoothPermissions(this);
    }

    /**
     * When the system says a rationale is due for both permissions, this shows
     * BluetoothPermissionDialog, whose button re-enters startMainFlow. In every other case a
     * message dialog appears and its button asks for both permissions with request code 0.
     * onResume skips startMainFlow while BluetoothPermissionDialog is showing, so the flow does
     * not run twice.
     */
    private void showPermissionRationale(Activity activity) {
        boolean b1 = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
        boolean b2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN);
        if (b1 && b2) {
            BluetoothPermissionDialog.show(
                    getSupportFragmentManager(),
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startMainFlow();
                        }
                    }
            );
        } else {
            DialogHelper.showMessageDialogWithListener(
                    this,
                    getString(R.string.dialog_title_bluetooth_permission_rationale),
                    getString(R.string.dialog_bluetooth_permission_rationale, getString(R.string.name_product)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // When the system permission dialog closes, the activity resumes and
                            // onResume calls startMainFlow again, which checks the grant once
                            // more.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 0);
                        }
                    }
            );
        }
    }

    /**
     * The notice callback may arrive off the main thread. It is posted to the UI thread before
     * dispatchNotify touches the current fragment.
     */
    private void handleNoticeAction() {
        NoticeUpdater.checkOneshotNotices(this, new NoticeUpdater.NoticeCallback() {
            @Override
            public void onNoticesUpdated() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.dispatchNotify("ACTION_NOTIFY_NOTICE");
                    }
                });
            }
        });
    }

    /**
     * Decides log_collection_level only once. A stored nonzero value (1 or -1) means it is already
     * set. An Unknown region leaves it at 0 so a later launch can decide. For example, a region
     * whose isLogEnable() is true stores 1, and any other known region stores -1.
     */
    private void initLogCollectionLevel() {
        Context context = MainActivity.this.getApplicationContext();
        if (0 != Prefs.getInt2(context, "log_collection_level", 0)) {
            return;
        }
        Region region = Prefs.getRegion(MainActivity.this.getApplicationContext());
        if (region == Region.Unknown) {
            return;
        }
        Prefs.putInt(context, "log_collection_level", region.isLogEnable() ? 1 : -1);
    }

    /**
     * Disconnects the current BLE connection on a worker thread. A non-null disconnectThread means
     * a disconnect is already running, so overlapping calls from onPause, tryLockConnection and
     * the Bluetooth-off receiver are dropped. The field is cleared in finally so a later call can
     * start again, and a BleError is ignored.
     */
    private void disconnectBle() {
        if (null != disconnectThread) {
            return;
        }
        disconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BleConnection connection = BleConnector.getCurrentConnection();
                    if (null != connection) {
                        Logger.debug(TAG, "[LSPXP]disconnect");
                        connection.disconnect();
                    }
                } catch (BleError e) {
                } finally {
                    disconnectThread = null;
                }
            }
        });
        disconnectThread.start();
    }

    private final int defaultFocusMode = 1;
    /**
     * maxPosterId and minPosterId bound the poster id accepted by ACTION_SHOW_POSTER to the
     * inclusive range 30001 to 30100.
     */
    private final int maxPosterId = 30100;
    private final int minPosterId = 30001;
    private final int noPosterId = -1;

    /**
     * Timer entry with a 28000 ms timeout that stops the BLE service when it fires. It is built
     * with setEnabled(false), registered by onResume or startMainFlow, and unregistered in
     * onPause.
     */
    private final AutoDisconnectTimer.AutoDisconnectEntry bleHeartbeat = new AutoDisconnectTimer.AutoDisconnectEntry(
            28000,
            new AutoDisconnectTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    Logger.debug("MainActivity", "[BLE heartbeat] to service");
                    BleAccess.stopBleService(getApplicationContext());
                }
            })
            .setEnabled(false);

    /**
     * Number of consecutive autoConnect failures. A successful autoConnect resets it to 0.
     */
    private int connectFailCount = 0;
    private Thread connectThread = null;
    /**
     * Entry with a 57000 ms timeout that retries the BLE link on a new thread. connectThread stays
     * non-null while an attempt runs, so timeouts do not overlap. Failures are not reset, so from
     * the second consecutive failure on, every further failure calls recoverConnection: fail gives
     * 1, fail gives 2 and recovers, fail gives 3 and recovers again.
     */
    private final AutoDisconnectTimer.AutoDisconnectEntry connectHeartbeat = new AutoDisconnectTimer.AutoDisconnectEntry(
            57000,
            new AutoDisconnectTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    Logger.debug("MainActivity", String.format("[BLE heartbeat] connect : %s", null == connectThread ? "true" : "false"));
                    if (null != connectThread) return;

                    connectThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BleConnection connection = BleConnector.getCurrentConnection();
                                if (null == connection) return;
                                // No connection, or a suspended AutoDisconnectTimer, ends the
                                // attempt without counting it as a failure.
                                if (AutoDisconnectTimer.getInstance().isSuspended()) return;

                                connection.autoConnect();
                                connectFailCount = 0;
                            } catch (Exception bleError) {
                                connectFailCount += 1;
                                if (2 <= connectFailCount) {
                                    BleService.recoverConnection(getApplicationContext());
                                }
                            } finally {
                                connectThread = null;
                            }
                        }
                    });
                    connectThread.start();
                }
            }
    );

    /**
     * Registered on the application context in onCreate and removed in onDestroy. When Bluetooth
     * turns off the link is torn down. When it turns back on, connectHeartbeat is advanced only
     * while it is registered, that is between startMainFlow or onResume and onPause.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            // getInt returns 0 when the extra is absent. 0 matches neither STATE_OFF nor STATE_ON,
            // so such broadcasts are ignored.
            int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    disconnectBle();
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (AutoDisconnectTimer.getInstance().isRegistered(connectHeartbeat)) {
                        connectHeartbeat.advance();
                    }
                    break;
            }
        }
    };

    /**
     * Static, so it outlives a recreated activity within the same process. It limits device clock
     * writes to one per hour.
     */
    private static long lastClockSyncTime = 0;
    /**
     * Entry with a 61000 ms timeout that writes the phone's time to the device on a new thread.
     * lastClockSyncTime changes only after setLocalTime succeeds, so after an IOException the next
     * timeout tries again.
     */
    private final AutoDisconnectTimer.AutoDisconnectEntry clockSyncHeartbeat = new AutoDisconnectTimer.AutoDisconnectEntry(
            61000,
            new AutoDisconnectTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    long now = DeviceTimeSync.currentUnixSeconds();
                    // Needs at least 3600 seconds since the last sync. With last = 1000, now =
                    // 4500 gives 3500 and returns, while now = 4600 gives exactly 3600 and
                    // proceeds.
                    if (60 * 60 > now - lastClockSyncTime) return;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug("heartbeat", "set clock : " + now);
                                DeviceController deviceController = DeviceController.connect(DeviceAddressStore.getDeviceAddress(MainActivity.this.getApplicationContext()));
                                deviceController.setLocalTime(now);
                                lastClockSyncTime = now;
                            } catch (IOException e) {
                            }
                        }
                    }).start();
                }
            }
    );

    /**
     * One dialog helper, reused for every HDMI error type reported by onDialogTypeChanged.
     */
    private final HdmiErrorDialog permissionChecker = new HdmiErrorDialog();
    /**
     * After the user confirms the HDMI dialog, the screen returns to homeFragment, pushed onto the
     * back stack, unless that fragment is already visible.
     */
    private void checkPermissionAndShowHome(AppCompatActivity activity, HdmiErrorDialog.DialogType type) {
        permissionChecker.showWithType(activity, type, new HdmiErrorDialog.Callback() {
            @Override
            public void onConfirm() {
                if (!homeFragment.isFragmentVisible()) {
                    replaceFragment(homeFragment, true, null);
                }
            }
        });
    }

    /**
     * The fragment stored here receives refresh, notice and power-state callbacks until it is
     * replaced.
     */
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * HdmiConnectionManager callback. It is posted to the UI thread, and the connected flag
     * reaches the fragment as a power state. The instanceof test is already false for null.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof PowerStateListener) {
                    ((PowerStateListener) currentFragment).onPowerStateChanged(connected);
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it shows a dialog and may replace fragments.
     */
    @Override
    public void onDialogTypeChanged(HdmiErrorDialog.DialogType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkPermissionAndShowHome(MainActivity.this, type);
            }
        });
    }

    /**
     * Rebuilds the stack as Home, then Setting, then Notice, each added to the back stack, so back
     * moves Notice to Setting to Home. The commits run asynchronously in the order issued.
     */
    private void showInfoNotice() {
        clearBackStack();
        replaceFragment(new HomeFragment(), true, null);
        replaceFragment(new SettingFragment(), true, null);
        replaceFragment(new NoticeFragment(), true, null);
    }

    /**
     * Replaces whatever is in root_fragment. With addToBackStack the transaction is recorded under
     * tag so back undoes it. commit() throws IllegalStateException if the activity state has
     * already been saved.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.root_fragment, fragment);
        transaction.commit();
    }

    /**
     * Clears the stack, then opens PosterMainFragment with arguments that focus and scroll to
     * posterId. The entry is recorded under PosterMainFragment.TAG.
     */
    private void showPoster(int posterId) {
        clearBackStack();
        Bundle bundle = new Bundle();
        bundle.putInt("focused_poster_id", posterId);
        bundle.putBoolean("is_focus_poster", true);
        bundle.putBoolean("scroll_position", true);
        PosterMainFragment fragment = new PosterMainFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, true, PosterMainFragment.TAG);
    }

    /**
     * Single HdmiInfoFragment instance that checkPermissionAndShowHome reuses each time it returns
     * home.
     */
    private final HdmiInfoFragment homeFragment = new HdmiInfoFragment();
    private final String blankFragmentTag = "BLANK_FRAGMENT";
    /**
     * Created in onCreate, then unregistered and nulled in exitApp.
     */
    private ContentObserver mediaObserver;

    /**
     * Worker that reads the device power state. It stays non-null while running, which keeps
     * onStart and startMainFlow from starting a second one.
     */
    private Thread startThread = null;

    /**
     * POST_NOTIFICATIONS exists from API 33, so onCreate calls this only on TIRAMISU and later.
     * Code 0 is the same request code used for the Bluetooth request.
     */
    private void requestNotificationPermission() {
        if (PermissionUtil.hasNotificationPermission(this)) return;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    /**
     * Entry point on API 31 and later, called from onResume and the permission dialog. Without
     * permissions it shows the rationale and returns, and the dialogs bring control back here. The
     * first successful call installs the home screen and starts the time and power sync. Every
     * call then registers heartbeats, loads the BLE cache, marks the app foreground, starts HDMI
     * monitoring unless OOBE takes over, and queues a thumbnail refresh.
     */
    private void startMainFlow() {
        if (!hasBluetoothPermission()) {
            showPermissionRationale(this);
            if (!PermissionUtil.hasBluetoothPermissions(this)) return;
        }

        if (!initialized) {
            // Committed without a back stack entry so home becomes the root. The commit replaces
            // the BlankFragment that onCreate put in place on these API levels.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_fragment, new HomeFragment());
            transaction.commit();
            // A notice requested at launch is built on top of the home screen, as on older versions.
            if (ACTION_SHOW_INFO_NOTICE.equals(getIntent().getAction())) {
                showInfoNotice();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceTimeSync.syncLocalTime(MainActivity.this, true);
                }
            }).start();

            Context context = getApplicationContext();
            if (null == startThread) {
                startThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads the device power state over BLE and stores it through
                            // BleAccess.setDevicePower. A BleError leaves the stored state
                            // unchanged.
                            boolean state = BleAccess.getConnection(getApplicationContext()).getDeviceIfs().getPower();
                            BleAccess.setDevicePower(context, state);
                        } catch (BleError bleError) {
                        } finally {
                            startThread = null;
                        }
                    }
                });
                startThread.start();
            }

            initialized = true;
        }
        // The heartbeats run only while the activity is resumed, because onPause unregisters both.
        AutoDisconnectTimer.getInstance().register(connectHeartbeat);
        AutoDisconnectTimer.getInstance().register(bleHeartbeat);
        BleCache.loadCache(this);
        BleAccess.updateService(getApplicationContext());
        AppGlobals app = (AppGlobals) getApplication();
        app.setLoading(true);

        // The File object is recreated whenever the file is missing, and deleteOnExit asks for
        // removal at normal JVM exit. "f" marks the foreground, and onPause writes "b".
        if (null != foregroundMarkerFile) {
            if (!foregroundMarkerFile.exists()) {
                foregroundMarkerFile = new File(getCacheDir(), "lspxp1_isForeground.tmp");
                foregroundMarkerFile.deleteOnExit();
            }
        } else {
            foregroundMarkerFile = new File(getCacheDir(), "lspxp1_isForeground.tmp");
            foregroundMarkerFile.deleteOnExit();
        }
        writeForegroundState("f");

        // When OOBE is unfinished, showOobeIfNeeded has already started it and finished this
        // activity, so HDMI monitoring is not started.
        if (!showOobeIfNeeded()) {
            HdmiConnectionManager.init(this, this);
        }

        // Delayed 500 ms. The exiting check keeps a thumbnail job from being queued after exitApp.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.exiting) return;
                MainActivity.this.startThumbnailService2(null);
            }
        }, 500L);
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context. It must be paired with the single unregister in
        // onDestroy, since Context.unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Requests HttpServerService only when Wi-Fi is connected, and returns whether the start was
     * requested. onCreate calls it 500 ms after launch.
     */
    private boolean startHttpServer() {
        // Logs this method's own name, taken from the stack trace.
        Logger.debug(new Throwable().getStackTrace()[0].getMethodName());
        if (!WifiMonitor.isWifiConnected(this)) {
            Logger.debug("Wifi is not connected.");
            return false;
        }

        startService(new Intent(this, HttpServerService.class));

        return true;
    }

    /**
     * Static hook any component can call to refresh the current screen. The broadcast goes through
     * LocalBroadcastManager to updateReceiver, which passes it to onNewIntent and on to
     * FragmentRefreshListener.refresh.
     */
    public static void notifyUpdate(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_NOTIFY_UPDATE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Paired with unregisterNoticeReceiver in exitApp. The same pattern holds for the update
     * receiver.
     */
    private void registerNoticeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFY_NOTICE);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(noticeReceiver, filter);
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFY_UPDATE);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateReceiver, filter);
    }

    /**
     * Returns true after starting OOBE and finishing this activity. Callers then skip the work
     * that assumes setup is complete.
     */
    private boolean showOobeIfNeeded() {
        if (!OobeMainActivity.isOobeFinished(getApplicationContext())) {
            OobeMainActivity.startOobe(this);
            finish();
            return true;
        }
        return false;
    }

    /**
     * The two NOTIFY actions arrive by local broadcast. The two SHOW actions arrive as launch or
     * new intents.
     */
    private static final String ACTION_NOTIFY_UPDATE = "ACTION_NOTIFY_UPDATE";
    private static final String ACTION_NOTIFY_NOTICE = "ACTION_NOTIFY_NOTICE";
    private static final String ACTION_SHOW_POSTER = "ACTION_SHOW_POSTER";
    private static final String ACTION_SHOW_INFO_NOTICE = "ACTION_SHOW_INFO_NOTICE";

    /**
     * Queues a thumbnail update through ThumbnailUpdateService. A null URI omits the content_uri
     * extra, and the method always returns true.
     */
    private boolean startThumbnailService2(String someUri) {
        Logger.debug("startThumbnailService() uri = " + someUri);
        Intent intent = new Intent(this, ThumbnailUpdateService.class);
        if (someUri != null) {
            intent.putExtra("content_uri", someUri);
        }

        Context context = getApplicationContext();
        ThumbnailUpdateService.enqueueThumbnailUpdate(context, intent);

        return true;
    }

    private void unregisterBluetoothReceiver() {
        getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Sends a pause only when the cached SoC app state is ContentViewer and the current source is
     * a video. The pause runs on a background thread that always closes the player in finally. An
     * IOException is printed, and any other exception is rethrown on that worker thread.
     */
    private void pauseVideoIfPlaying(Context context) {
        Object value = BleCache.getValue(BleCommandDefs.BleCommandType.SOC_APP_STATE_GET);
        if (null == value) return;

        SocAppState state = (SocAppState) value;
        if (state != SocAppState.ContentViewer) return;

        AppGlobals app = (AppGlobals) getApplication();
        ContentUtil.MediaItem media = app.getSource();
        if (null != media && media.mediaType == AppEnums.ContentType.Video) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentsPlayer player = null;
                    try {
                        player = ContentsPlayer.connect(DeviceAddressStore.getDeviceAddress(context));
                        if (null != player) {
                            player.pause();
                        }
                    } catch (Exception thrown) {
                        if (!(thrown instanceof IOException)) throw thrown;
                        IOException e = (IOException) thrown;
                        e.printStackTrace();
                    } finally {
                        if (null != player) {
                            player.close();
                        }
                    }
                }
            }).start();
        }
    }

    private void stopHttpServer() {
        Logger.debug(new Throwable().getStackTrace()[0].getMethodName());
        stopService(new Intent(this, HttpServerService.class));
    }

    private void unregisterNoticeReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(noticeReceiver);
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateReceiver);
    }

    /**
     * Both onDestroy and the killed-process listener call this. Being synchronized together with
     * the exiting flag makes the teardown run once. Steps: restart services, cancel the BLE
     * notification unless in poster mode, drop the local receivers, pause video, stop the HTTP
     * server, drop the media observer, then clear the last content ids.
     */
    private synchronized void exitApp() {
        Logger.debug(TAG, "onExitApp");
        if (exiting) return;
        exiting = true;

        BleAccess.restartServices(getApplicationContext());
        if (!BleAccess.isPosterMode(getApplicationContext())) {
            BleNotifications.cancelNotification(getApplicationContext());
        }

        unregisterUpdateReceiver();
        unregisterNoticeReceiver();

        pauseVideoIfPlaying(this);
        stopHttpServer();

        if (null != mediaObserver) {
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }

        ContentUtil.clearLastContentIds(this);
    }

    /**
     * The loop only retries after an interrupt, and each retry starts a fresh 3 second wait. On a
     * timeout it still breaks, so exitApp can proceed even when onCreate has not finished.
     */
    private void waitForBoot() {
        while (true) {
            try {
                Logger.debug(TAG, "waitBooted: " + bootLatch.getCount());
                boolean booted = bootLatch.await(3L, TimeUnit.SECONDS);
                Logger.debug(TAG, booted ? "waitBooted: complete" : "waitBooted: timeout");
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void notifyMode(NetworkTopology topology) {
    }

    /**
     * Ignores power-on. On power-off, a cached GuestMode topology is rewritten to Home, and any
     * other topology or an empty cache is left alone.
     */
    @Override
    public void notifyPower(boolean state) {
        if (state) return;

        Object value = BleCache.getValue(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET);
        if (null == value) return;

        if ((NetworkTopology) value == NetworkTopology.GuestMode) {
            BleCache.putValue(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET, NetworkTopology.Home);
        }
    }

    @Override
    public void notifyVolume(PropertyInt integer) {
    }

    /**
     * Recreates the weather updater, then asks for an immediate update.
     */
    @Override
    public void notifyWeatherUpdateInterval() {
        WeatherUpdater.createUpdater(getApplicationContext());
        WeatherUpdater.quickUpdate();
    }

    /**
     * Forwards ACTION_NOTIFY_UPDATE to refresh and ACTION_NOTIFY_NOTICE to showNotice, and only
     * when the current fragment implements FragmentRefreshListener. Other actions do nothing.
     */
    private void dispatchNotify(String action) {
        if (currentFragment == null) return;
        if (!(currentFragment instanceof FragmentRefreshListener)) return;

        if (ACTION_NOTIFY_UPDATE.equals(action)) {
            ((FragmentRefreshListener) currentFragment).refresh();
        } else if (ACTION_NOTIFY_NOTICE.equals(action)) {
            ((FragmentRefreshListener) currentFragment).showNotice();
        }
    }

    /**
     * Cache-dir file holding "f" while the activity is in the foreground and "b" after onPause.
     * Every caller of writeForegroundState sets this field first.
     */
    private File foregroundMarkerFile = null;
    /**
     * Overwrites the whole file with state. An IOException is printed and not propagated.
     */
    private void writeForegroundState(String state) {
        try {
            FileWriter filewriter = new FileWriter(foregroundMarkerFile);
            filewriter.write(state);
            filewriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when a connect session already exists. In that case it refuses new connections
     * and disconnects only if forceDisconnect is set. Otherwise it refuses new connections,
     * enables the service heartbeat, optionally disconnects, and returns true. unlockConnection
     * reverses both flags.
     */
    @Override
    public boolean tryLockConnection(boolean forceDisconnect) {
        Logger.debug(TAG, "tryLockConnection : " + forceDisconnect);
        if (BleConnector.isExistConnectSession()) {
            if (forceDisconnect) {
                BleConnector.refuseNewConnection(true);
                disconnectBle();
            }
            return false;
        }

        BleConnector.refuseNewConnection(true);
        BleService.setHeartBeatEnabled(true);

        if (forceDisconnect) {
            disconnectBle();
        }

        return true;
    }

    /**
     * Turns the heartbeat off, then allows new connections again, undoing the successful path of
     * tryLockConnection.
     */
    @Override
    public void unlockConnection() {
        Logger.debug(TAG, "unlockConnection");
        BleService.setHeartBeatEnabled(false);
        BleConnector.refuseNewConnection(false);
    }

    /**
     * Before onStart the back press is swallowed with a toast, and unfinished OOBE takes over.
     * Otherwise a BaseFragment in root_fragment is told first, and super always runs afterwards to
     * pop the stack or finish.
     */
    @Override
    public void onBackPressed() {
        if (!started) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_disable_back), Toast.LENGTH_SHORT).show();
            return;
        }

        if (showOobeIfNeeded()) return;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_fragment);
        if (fragment != null && fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            baseFragment.onBackPressed();
        }
        super.onBackPressed();
    }

    /**
     * Both local receivers route through onNewIntent. The NOTIFY actions return there before
     * super.onNewIntent runs.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };

    private final BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };

    /**
     * Non-null while a disconnect worker runs, so disconnectBle can drop duplicate requests.
     */
    private Thread disconnectThread = null;
    /**
     * The body sits in try/finally so bootLatch is released even when a step throws, and
     * waitForBoot then does not sit out its full timeout.
     */
    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {
        // On API 31 and later the foreground marker file is set up here. On older levels onPause
        // never writes it, and startMainFlow is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            foregroundMarkerFile = new File(getCacheDir(), "lspxp1_isForeground.tmp");
            foregroundMarkerFile.deleteOnExit();
        }

        try {
            Logger.debug(AppHelper.getVersionInfo(getApplicationContext()));
            long startTime = System.currentTimeMillis();

            super.onCreate(savedInstanceState);
            exiting = false;

            // A killed process triggers the same teardown as onDestroy, after onCreate has
            // finished.
            KilledProcessListenerService.registerListener(new KilledProcessListenerService.ProcessKilledListener() {
                @Override
                public void onProcessKilled() {
                    waitForBoot();
                    exitApp();
                }
            });
            startService(new Intent(getBaseContext(), KilledProcessListenerService.class));

            registerUpdateReceiver();
            registerNoticeReceiver();

            BleService.addListener(TAG, this);

            // Preferences are migrated only on a fresh launch, not when state is restored.
            if (null == savedInstanceState) {
                Prefs.migrateMultiplePrefs(this);
            }

            NotificationHelper.createNotificationChannels(this);

            boolean oobeFinished = Prefs.getBoolean2(this, "oobe_finished", false);
            // Without finished OOBE this starts setup and calls finish(), but the rest of onCreate
            // still runs. Its registrations are released later by onDestroy and exitApp.
            if (!oobeFinished) {
                Intent intent = new Intent(this, OobeMainActivity.class);
                intent.putExtra("OobeMainActivity.key_init", true);
                startActivity(intent);
                finish();
            } else {
                setContentView(R.layout.activity_main);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // Fragments restored from saved state are removed first. Executing immediately
                    // puts the blank root in place before startMainFlow installs the home screen.
                    List<Fragment> fragmentList = manager.getFragments();
                    if (fragmentList != null) {
                        for (Fragment fragment : fragmentList) {
                            transaction.remove(fragment);
                        }
                    }

                    transaction.replace(R.id.root_fragment, new BlankFragment(), blankFragmentTag);
                    transaction.commit();
                    manager.executePendingTransactions();
                } else {
                    // Below API 31 no permission gate exists, so home is installed here directly
                    // and a launch info notice is handled at once.
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    List<Fragment> fragmentList = manager.getFragments();
                    if (fragmentList != null) {
                        for (Fragment fragment : fragmentList) {
                            transaction.remove(fragment);
                        }
                    }

                    transaction.replace(R.id.root_fragment, new HomeFragment());
                    transaction.commit();
                    // Executing the pending transactions makes the removals and the home
                    // replacement take effect before showInfoNotice clears the stack and pushes
                    // its own fragments.
                    manager.executePendingTransactions();

                    Intent intent = getIntent();
                    if (ACTION_SHOW_INFO_NOTICE.equals(intent.getAction())) {
                        showInfoNotice();
                    }
                }
            }

            initLogCollectionLevel();

            // The HTTP server starts 500 ms later, and not at all if exitApp has already run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this.exiting) return;
                    MainActivity.this.startHttpServer();
                }
            }, 500L);

            // Runs on a main-thread Handler. A change under the external images or video URI
            // queues a thumbnail update for that exact URI string. deliverSelfNotifications
            // returning true means changes caused by this process are reported too.
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Logger.debug("onChange called. uri = " + uri.toString());
                    super.onChange(selfChange, uri);

                    String path = uri.toString();
                    if (path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ||
                            path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                        startThumbnailService2(path);
                    }
                }
            };
            ContentResolver resolver = getContentResolver();
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

            // The entry is unregistered before it is registered, so it never ends up in the timer
            // twice.
            AutoDisconnectTimer.getInstance().start();
            AutoDisconnectTimer.getInstance().unregister(clockSyncHeartbeat);
            AutoDisconnectTimer.getInstance().register(clockSyncHeartbeat);

            Logger.debug(String.valueOf(System.currentTimeMillis() - startTime) + " msec");

            final Context context = getApplicationContext();
            // Weather setup runs off the main thread. If creating the updater throws, the error is
            // printed and the check is skipped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WeatherUpdater updater = null;
                    try {
                        updater = WeatherUpdater.createUpdater(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null != updater) {
                        updater.checkUpdate(false);
                    }
                }
            }).start();

            PreferenceStore prefs = PreferenceStore.getInstance();
            // When the stored oneshot_app_version differs from 30209, the four oneshot flags are
            // reset once and 30209 is stored, so the next launch skips this block.
            if (30209 != prefs.getInt(this, "oneshot_app_version")) {
                prefs.putInt(this, "oneshot_app_version", 30209);
                prefs.putBoolean(this, "oneshot_distributed_poster_url", false);
                prefs.putBoolean(this, "oneshot_information_url", false);
                prefs.putBoolean(this, "oneshot_update_url", false);
                prefs.putBoolean(this, "oneshot_distributed_poster_sys_error_not_update", false);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    DistributedPosterChecker.checkUpdate(MainActivity.this);
                }
            }).start();

            int sdk = Build.VERSION.SDK_INT;
            // On API 31 and later the time sync waits for startMainFlow, after the Bluetooth
            // permissions are granted.
            if (sdk < Build.VERSION_CODES.S) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceTimeSync.syncLocalTime(MainActivity.this, true);
                    }
                }).start();
            }

            registerBluetoothReceiver();

        } finally {
            // Releases waiters in onDestroy and in the killed-process listener.
            bootLatch.countDown();
            Logger.debug(TAG, "onCreate: " + bootLatch.getCount());
        }
    }

    @Override
    public void onDestroy() {
        // This must run exactly once per onCreate registration, otherwise unregisterReceiver
        // throws.
        unregisterBluetoothReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (null != foregroundMarkerFile) {
                foregroundMarkerFile.delete();
            }
        }

        // Waits for onCreate to finish before tearing down what it registered, then clears the
        // PreferenceStore singleton before super.onDestroy.
        waitForBoot();
        exitApp();

        PreferenceStore store = PreferenceStore.getInstance();
        store.clearInstance();
        super.onDestroy();

        Logger.debug(TAG, "onDestroy");
    }

    /**
     * The NOTIFY actions return early: an update refreshes the fragment, and a notice first checks
     * oneshot notices. SHOW_INFO_NOTICE and SHOW_POSTER rebuild the stack. Any other intent is
     * checked for KEY_BACK_TO_HOME.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (null == intent) return;

        if (null != intent.getAction()) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_NOTIFY_UPDATE:
                    dispatchNotify(ACTION_NOTIFY_UPDATE);
                    return;
                case ACTION_NOTIFY_NOTICE:
                    handleNoticeAction();
                    return;
            }
        }

        super.onNewIntent(intent);

        if (ACTION_SHOW_INFO_NOTICE.equals(intent.getAction())) {
            showInfoNotice();
            return;
        }

        if (ACTION_SHOW_POSTER.equals(intent.getAction())) {
            // Any failure falls back to defaultTabId, and showPoster runs in finally in every
            // case. Integer.compare returns exactly -1, 0 or 1. For example, 30050 with a V10
            // theme is kept, while 29999 gives cmpMin -1, 30101 gives cmpMax 1, and a missing
            // extra gives 3, which already fails the minimum check; each of these ends as 3.
            int posterId = defaultTabId;
            try {
                posterId = intent.getIntExtra("Id", defaultTabId);
                PosterTheme.V10 theme = PosterTheme.V10.fromValue(posterId);
                int cmpMin = Integer.compare(posterId, minPosterId);
                int cmpMax = Integer.compare(posterId, maxPosterId);
                if (null == theme || -1 == cmpMin || 1 == cmpMax) {
                    posterId = defaultTabId;
                }
            } catch (Exception e) {
                posterId = defaultTabId;
            } finally {
                showPoster(posterId);
            }
            return;
        }

        Bundle bundle = intent.getExtras();
        if (null == bundle) return;

        // The key counts when it is a non-null string or a true boolean. The activity finishes and
        // relaunches itself with the same intent minus that key, so the relaunch does not loop.
        if (null != bundle.getString("KEY_BACK_TO_HOME") || bundle.getBoolean("KEY_BACK_TO_HOME", false)) {
            finish();
            intent.removeExtra("KEY_BACK_TO_HOME");
            startActivity(intent);
        }
    }

    /**
     * Persists the BLE cache and marks the app not loading. On API 31 and later it writes "b" to
     * the marker file. It then unregisters both heartbeats, releases HDMI monitoring and
     * disconnects BLE, so nothing keeps the link alive while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BleCache.saveCache(this);

        AppGlobals app = (AppGlobals) getApplication();
        app.setLoading(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (null != foregroundMarkerFile) {
                if (!foregroundMarkerFile.exists()) {
                    foregroundMarkerFile = new File(getCacheDir(), "lspxp1_isForeground.tmp");
                    foregroundMarkerFile.deleteOnExit();
                }
            } else {
                foregroundMarkerFile = new File(getCacheDir(), "lspxp1_isForeground.tmp");
                foregroundMarkerFile.deleteOnExit();
            }
            writeForegroundState("b");
        }

        AutoDisconnectTimer.getInstance().unregister(connectHeartbeat);
        AutoDisconnectTimer.getInstance().unregister(bleHeartbeat);

        HdmiConnectionManager.release();
        disconnectBle();
    }

    /**
     * On API 31 and later the permission-gated startMainFlow runs unless the permission dialog is
     * up, since that dialog's button calls it itself. Older levels repeat the per-resume steps of
     * startMainFlow without the marker file.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!BluetoothPermissionDialog.isShowing(getSupportFragmentManager())) {
                startMainFlow();
            }
        } else {
            AutoDisconnectTimer.getInstance().register(connectHeartbeat);
            AutoDisconnectTimer.getInstance().register(bleHeartbeat);
            BleCache.loadCache(this);
            BleAccess.updateService(getApplicationContext());
            AppGlobals app = (AppGlobals) getApplication();
            app.setLoading(true);

            if (!showOobeIfNeeded()) {
                HdmiConnectionManager.init(this, this);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this.exiting) return;
                    MainActivity.this.startThumbnailService2(null);
                }
            }, 500L);
        }
    }

    /**
     * Below API 31 this reads the device power on a worker, unless one is already running. Later
     * levels do it in startMainFlow once permissions exist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;

        Context context = getApplicationContext();
        if (null != startThread) return;

        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.S) {
            startThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean state = BleAccess.getConnection(MainActivity.this.getApplicationContext()).getDeviceIfs().getPower();
                        BleAccess.setDevicePower(context, state);
                    } catch (BleError bleError) {
                    } finally {
                        startThread = null;
                    }
                }
            });
            startThread.start();
        }
    }

    // Interface @{
    public interface FragmentRefreshListener {
        /**
         * Called on the current fragment for ACTION_NOTIFY_UPDATE.
         */
        void refresh();

        /**
         * Called on the UI thread after the oneshot notice check for ACTION_NOTIFY_NOTICE
         * completes.
         */
        void showNotice();
    }

    public interface PowerStateListener {

        /**
         * isOn carries the connected flag reported by HdmiConnectionManager, delivered on the UI
         * thread.
         */
        void onPowerStateChanged(boolean isOn);

    }
    // @}

}
