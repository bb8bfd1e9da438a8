/*
 * Runs the firmware update screen through three steps: it downloads the update archive, sends it
 * to the device at the stored Wi-Fi address, and then asks for a forced install, showing progress
 * and a final message. Each step is started by the callback of the one before it: onStart, then
 * onFinished, then onUploadResult, then onForceUpdateResult. Worker threads reach the UI through
 * the shared handler, which onStop clears under lock so that late work is dropped. The same lock
 * guards the handler, the downloader and the timer that fills the last part of the bar during
 * install.
 */
package app.firmware;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.BleAccess;
import app.base.BaseFragment;
import app.firmware.SystemUpdateConfirmFragment.DialogType;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.ToastHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * Manage firmware update.
 */
public class SystemUpdateFragment extends BaseFragment implements View.OnClickListener, FirmwareDownloader.DownloadListener, UpdateWorker.Callback {
    /**
     * Each value is posted to setStage, which uses it to set the progress text, the cancel button
     * and the final message.
     */
    private enum UpdateStage {
        DOWNLOAD,
        UPLOAD,
        UPDATE,
        DONE
    }

    /** Downloader */
    private FirmwareDownloader downloader = null;
    /** Uploader */
    private UpdateWorker uploader = null;
    /** Progress info */
    private UpdateLog log = new UpdateLog();
    /** Text showing loading/uploading. */
    private TextView progressText;
    /** Progress bar */
    private ProgressBar progressBar;
    /** Message view */
    private TextView messageView;
    /** Cancel button */
    private Button cancelButton;
    /** Handler */
    private Handler handler;
    /** Progress timer */
    private Timer timer = null;
    /** Protect timer variable */
    private final Object lock = new Object();


    /** {@inheritDoc} */
    @Override
    public void onStop() {
        // Setting handler to null under lock means a startDownload thread that has not yet started
        // its downloader sees a different handler and returns. setStage and showErrorDialog also
        // do nothing while it is null.
        synchronized (lock) {
            handler = null;

            if (downloader != null)
                downloader.stopDownload();
        }

        // getActivity is null once the fragment is detached, so the flags can only be cleared
        // while it is still attached.
        if (getActivity() != null) {
            // Cleared only while attached. It is set again in onStart.
            SystemUpdateService.RUNNING.set(false);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onStop();
    }

    /**
     * Show error information.
     *
     * @param type Error type
     */
    private void showErrorDialog(final DialogType type) {
        // This is called from worker threads, so the dialog is posted to the main looper. After
        // onStop the handler is null and the error is dropped without being shown.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case  ERROR_DIALOG_UPDATE_WIFI:
                            String message01wifi = String.format(
                                    getString(R.string.error_dialog_not_connect_ap),
                                    getString(R.string.name_product),
                                    getString(R.string.setting_item_wifi_direct),
                                    getString(R.string.setting_button_update));
                            DialogHelper.showMessageDialogWithListener(getActivity(),
                                    getString(R.string.error_dialog_title_update),
                                    message01wifi,
                                    dismissListener);
                            break;

                        case ERROR_DIALOG_BLE_FAILED:
                            String message03ble =
                                    String.format(getString(R.string.error_dialog_ble),
                                            getString(R.string.name_product));
                            DialogHelper.showMessageDialogWithListener(getActivity(),
                                    getString(R.string.error_dialog_title_update),
                                    message03ble,
                                    dismissListener);
                            break;
                        case  ERROR_DIALOG_UPDATE_INTERNET:
                            DialogHelper.showMessageDialogWithListener(getActivity(),
                                    getString(R.string.error_dialog_title_update),
                                    getString(R.string.error_dialog_weather),
                                    dismissListener);
                            break;
                        case ERROR_NO_SPACE_LEFT_SMARTPHONE:
                            DialogHelper.showMessageDialogWithListener(getActivity(),
                                    getString(R.string.error_dialog_title_update),
                                    getString(R.string.dialog_not_enough_free_space),
                                    dismissListener);
                            break;
                        // Only the OK button has a listener here, so confirming leaves the screen
                        // and cancelling just closes the dialog. This case ends the switch, so it
                        // needs no break.
                        case CONFIRM_DIALOG_UPDATE_CANCEL:
                            DialogHelper.showOkCancelMessage(getActivity(), getString(R.string.dialog_title_update_cancel), getString(R.string.dialog_update_cancel), dismissListener,null);
                    }
                }
            });
        }
    }

    /**
     * Clicked event listener to cancel dialog
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every error dialog and the positive button of the cancel confirmation end up here
            // and leave the screen.
            popBackStack2();
        }
    };

    /**
     * Start download firmware file.
     * @param context Context
     */
    private void startDownload(final Context context) {
        setStage(UpdateStage.DOWNLOAD);
        // The handler is captured at request time so the worker thread can tell whether onStop, or
        // a later onStart, replaced it in the meantime.
        final Handler startHandler = handler;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. The downloader gets the handler that was set when
                // the download was requested, and only starts if the screen has not stopped since.
                final FirmwareDownloader d = new FirmwareDownloader(context, UpdateCache.getValue(context, "apk_url"), "updater.zip", SystemUpdateFragment.this);
                d.setDigest(UpdateCache.getValue(context, "digest_algorithm"),
                        UpdateCache.getValue(context, "digest_hash"));
                synchronized (lock) {
                    // For example, if onStart runs and then onStop runs before this thread gets
                    // the lock, handler is null and no download starts. If onStart runs again, it
                    // has its own handler and has started its own download, so this older thread
                    // gives way.
                    if (startHandler == null || handler != startHandler) {
                        return;
                    }
                    downloader = d;
                    // set Handler
                    d.start2(startHandler);
                }
            }
        }).start();
    }

    /**
     * Start upload firmware file.
     *
     * @param file Target file.
     */
    private void startUpload(final File file) {
        // The UPLOAD stage turns off the cancel button, so once the transfer begins it cannot be
        // cancelled from this screen.
        setStage(UpdateStage.UPLOAD);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // WiFi Direct
                    final String ip = DeviceAddressStore.getDeviceAddress(getContextEx());
                    // An empty address is raised as a plain Exception, so it ends in the general
                    // catch and shows the Wi-Fi dialog.
                    if (TextUtils.isEmpty(ip)) {
                        throw new Exception("lspxp1 ip not found.");
                    }
                    // Bluetooth
                    BleAccess.getConnection(getContextEx());
                    // Once uploader is assigned, hasUploader returns true and a later onStart will
                    // not start another download. It gets whatever handler is current at this
                    // moment, which is null if the screen has already stopped.
                    uploader = new UpdateWorker(SystemUpdateFragment.this, handler, ip);
                    uploader.uploadFile(file);
                } catch (BleError e) {
                    showErrorDialog(DialogType.ERROR_DIALOG_BLE_FAILED);
                } catch (Exception e) {
                    log.append(e.toString());
                    showErrorDialog(DialogType.ERROR_DIALOG_UPDATE_WIFI);
                }
            }
        }).start();
    }

    /**
     * Update progress bar.
     */
    private void startProgressTimer() {
        synchronized (lock) {
            // Only one timer may exist at a time; calls made while it runs do nothing, because
            // onUploadProgress can report 100% more than once.
            if (timer == null) {
                timer = new Timer();
                // Estimate the rate at which the bar moves
                final long startTime = System.currentTimeMillis();
                // Runs every 123 ms for about 70 s and moves the bar across the 6% that
                // updateProgress leaves empty. For example, with max 1000 the range is 60 and the
                // bar starts at 940. At 35000 ms the filler is 30, so the bar is at 970, and at
                // 70000 ms it reaches 1000.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            int total = progressBar.getMax();
                            int range = progressBar.getMax() * 6 / 100;
                            int filler = (int) (range * elapsed / 70000L);
                            progressBar.setProgress(total - range + filler);
                            Logger.debug("SystemUpdate", String.format("elpsed:%d / range:%d / filler:%d", elapsed, range, filler));
                            if (elapsed >= 70000L) {
                                // This runs while lock is already held, and stopProgressTimer
                                // takes the same lock. Java monitors are re-entrant, so the timer
                                // cancels itself without deadlock.
                                stopProgressTimer();
                            }
                        }
                    }
                }, 123, 123);
            }
        }
    }

    /**
     * Upload result for installation
     * @param result boolean
     * @param message String
     */
    @Override
    public void onUploadResult(boolean result, String message) {
        // The timer is stopped before the activity check so that it does not keep running after a
        // result arrives.
        stopProgressTimer();

        // Results that arrive after the activity is gone or finishing are ignored, with no dialog
        // and no next step.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!result) {
            log.append("[Upload]:" + message);
            showErrorDialog(DialogType.ERROR_DIALOG_UPDATE_WIFI);
            return;
        }
        setStage(UpdateStage.UPDATE);
        // Install
        final Context context = getActivity().getApplicationContext();
        // The install request goes through the same UpdateWorker, and its outcome comes back
        // through onForceUpdateResult.
        uploader.startForceUpdate(context);
    }

    /**
     * Result to forced install
     * @param result boolean
     * @param message String
     */
    @Override
    public void onForceUpdateResult(boolean result, String message) {
        stopProgressTimer();
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!result) {
            log.append("[UpdateForce]:" + message);
            // A failed install is shown with the Bluetooth error dialog, while a failed upload
            // uses the Wi-Fi dialog.
            showErrorDialog(DialogType.ERROR_DIALOG_BLE_FAILED);
            return;
        }

        final Context context = getActivity().getApplicationContext();
        // After the DONE stage is posted, the cached values and the downloaded archive are removed
        // on a background thread so they are not used again.
        setStage(UpdateStage.DONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateCache.clear(context);
                UpdateCache.deleteFile(context, "updater.zip");
            }
        }).start();

    }

    /**
     * Download process is finished.
     *
     * @param result    Result
     * @param errorCode Error code
     */
    @Override
    public void onFinished(final String result, final String errorCode) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Any non-empty error code counts as a failure. "DISKFULL" shows the no-space dialog and
        // every other code shows the internet dialog.
        if (!TextUtils.isEmpty(errorCode)) {
            log.append("[Download]" + errorCode);
            DialogType type = DialogType.ERROR_DIALOG_UPDATE_INTERNET;
            if (errorCode.equals("DISKFULL")) { type = DialogType.ERROR_NO_SPACE_LEFT_SMARTPHONE; }
            showErrorDialog(type);
            return;
        }

        // On success, result is the path of the downloaded file, and it is passed straight to the
        // upload step.
        startUpload(new File(result));
    }

    /**
     * Uploading process progress.
     *
     * @param current   Current
     * @param total     Total
     */
    @Override
    public void onUploadProgress(long current, long total) {
        // log shares one total and progress value between download and upload. updateProgress
        // treats getProgress as a value on the bar's 0..max scale, which onCreateView set through
        // log.setMax.
        log.setTotal(total);
        log.setUploaded(current);
        updateProgress(log.getProgress());
        // Once the upload reaches 100%, the timer takes over and fills the reserved part of the
        // bar while the device installs.
        if (log.getPercent() == 100) { startProgressTimer(); }
    }

    /**
     * Download process progress.
     *
     * @param current     Current
     * @param total     Total
     */
    @Override
    public void onProgress(long current, long total) {
        log.setTotal(total);
        log.setDownloaded(current);
        updateProgress(log.getProgress());
    }

    /**
     * Manage UI elements according to progress.
     */
    private void updateProgress(final long progress) {
        try {
            // getActivityEx can throw IllegalAccessException, and when it does this progress
            // update is dropped without effect.
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The last 6% of the bar is reserved for the install phase
                    int total = progressBar.getMax();
                    int toBeUpload = total - (total * 6 / 100);
                    // The progress is rescaled into the first 94% of the bar. For example, with
                    // max 1000, toBeUpload is 940, and a progress of 500 puts the bar at 500 × 940
                    // / 1000 = 470.
                    int nowProgress = (int) (progress * toBeUpload / total);
                    progressBar.setProgress(nowProgress);
                }
            });
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Update content according to progress.
     *
     * @param stage UpdateStage
     */
    private void setStage(final UpdateStage stage) {
        // Stage changes requested after onStop are dropped, because the handler is null then.
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity)getActivity();
                // The activity's started flag is cleared for every stage and set again only when
                // the DONE stage is reached.
                activity.started = false;
                switch (stage) {
                    case DOWNLOAD:
                        progressText.setText(R.string.setting_info_file_downloading);
                        ToastHelper.announce(getContext(), getString(R.string.setting_info_file_downloading));
                        break;
                    case UPLOAD:
                        cancelButton.setEnabled(false);
                        progressText.setText(R.string.setting_info_file_transferming);
                        ToastHelper.announce(getContext(), getString(R.string.setting_info_file_transferming));
                        break;
                    case UPDATE:
                        cancelButton.setEnabled(false);
                        break;
                    case DONE:
                        activity.started = true;
                        cancelButton.setEnabled(true);
                        cancelButton.setText(R.string.button_ok);
                        // The "OK" tag makes onClick take the branch that pops the whole back
                        // stack instead of asking to cancel.
                        cancelButton.setTag("OK");
                        progressText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        final String message = String.format(getString(R.string.info_update_complete),
                                getString(R.string.name_product),
                                getString(R.string.poster_title));
                        messageView.setText(message);
                        ToastHelper.announce(getContext(), message);
                        break;
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_system_update, container, false);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        // Tool bar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_update);
        showToolbarUpNavigation(false);
        // Message
        messageView = (TextView) view.findViewById(R.id.text_update_message);
        // Progress
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Gives the progress log the bar's maximum, so both use the same scale.
        log.setMax(progressBar.getMax());
        progressText = (TextView) view.findViewById(R.id.text_update_progress);
        // Buttons
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pending update notification is cancelled once this screen is showing.
        SystemUpdateService.cancelUpdateNotification(getActivity().getApplicationContext());

        // Set while the screen is started; onStart sets it again after each onStop.
        SystemUpdateService.RUNNING.set(true);
        // Allocate a Handler to the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Keep the screen on.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Allocate a Handler to the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Restored here because onStop clears them.
        SystemUpdateService.RUNNING.set(true);
        // Wakes the screen again after onStop. A download starts only when no upload has begun, so
        // returning to the screen mid-upload does not restart it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Start download (then upload)
        if (!hasUploader()) { startDownload(getActivity().getApplicationContext()); }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // The back-stack count is read once before the loop. For example, with 3 entries
        // popBackStack2 is called 3 times.
        if ("OK".equals(v.getTag())) {
            int max = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            for ( int i = 0; i < max; i++ ) {
                popBackStack2(); // Pop every back stack entry.
            }
        } else switch (v.getId()) {
            case R.id.button_cancel:
                // The cancel button does not stop the update at once. It shows a confirmation
                // whose OK button leaves the screen.
                showErrorDialog(DialogType.CONFIRM_DIALOG_UPDATE_CANCEL);
                break;
        }
    }

    /**
     * Indicate the worker start status.
     *
     * @return boolean
     */
    private boolean hasUploader() {
        // uploader is assigned on the upload worker thread, so this turns true only after
        // startUpload's thread has created it.
        return uploader != null;
    }

    /**
     * Stop progress timer.
     */
    private void stopProgressTimer() {
        synchronized (lock) {
            // The timer is cancelled and cleared under lock so that a later startProgressTimer can
            // create a new one.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
