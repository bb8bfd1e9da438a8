/*
 * Checks for and downloads firmware updates as queued background work, and keeps a wake-up alarm
 * for the next check. enqueueUpdate queues a POLLING item, which re-arms the alarm, and optionally
 * a CHECK_UPDATE item; the alarm fires BootCompletedReceiver, which queues both again, so the
 * cycle repeats. A check records its time and asks SystemUpdateChecker. On an update it notifies
 * and, on Wi-Fi, starts FirmwareDownloader, then blocks on a one-slot queue until the download
 * callbacks put SUCCESS or FAILED. The static RUNNING flag makes any item that arrives during a
 * check or reschedule return at once.
 */
package jp.co.draratro.ts.lspxp1.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import app.firmware.FirmwareDownloader;
import app.firmware.SystemUpdateChecker;
import app.firmware.UpdateCache;
import app.firmware.UpdateLog;

import app.log.Logger;

import app.notification.NotificationHelper;
import app.notification.PreferenceStore;

import app.util.AppHelper;
import app.util.MessageFormatter;
import app.util.Prefs;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.receiver.BootCompletedReceiver;

public class SystemUpdateService extends JobIntentService {
    /**
     * Set during a reschedule and during a check; onHandleWork drops, rather than retries, any
     * item it sees while the flag is true. Being static, it is shared by every instance in the
     * process.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public static enum UpdateResult {
        SUCCESS, FAILED
    }

    /**
     * One job id serves both POLLING and CHECK_UPDATE items, since JobIntentService expects a
     * single id per service class.
     */
    private static final int JOB_ID = SystemUpdateService.class.hashCode();
    /**
     * Fed by onProgress with the total and each sample, and read back as the percentage shown in
     * debug notifications.
     */
    private final UpdateLog progressTracker = new UpdateLog();
    /**
     * Last percentage shown in a debug progress notification; a new one is shown once the rate is
     * at least 10 above it.
     */
    private long lastReportedProgress = 0L;
    /**
     * Replaced with a one-slot queue by each check that finds an update; the check thread waits in
     * take() for the single result put through putResult.
     */
    private ArrayBlockingQueue resultQueue;

    public SystemUpdateService() {
    }

    /**
     * This PendingIntent must match the one built in schedulePolling (same receiver, action,
     * request code 0 and flags), or the alarm is not found. From API 31 the mutability flag is
     * required.
     */
    public static void cancelPolling(Context context) {
        Logger.debug("SystemUpdate", "cancel polling");
        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("action.CHECK_UPDATE");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int flags;
        if (Build.VERSION.SDK_INT < 31) {
            flags = 0;
        } else {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        alarmManager.cancel(
                PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /**
     * Removes the notification with id 1002, the id every post from showNotification uses, so each
     * new post also replaces the previous one.
     */
    public static void cancelUpdateNotification(Context context) {
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(1002);
    }

    /**
     * Posts content under the update-available title, or, when UpdateCache reports notifications
     * disabled, removes any posted one instead. The thread sleeps 300 ms before posting; an
     * interrupt is only printed and the post still happens.
     */
    private static void showNotification(Context context, String content) {
        if (!UpdateCache.isNotificationEnabled(context)) {
            cancelUpdateNotification(context);
            return;
        }
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager == null) {
            return;
        }
        Notification notification = NotificationHelper.createNotificationBuilder(
                context,
                "firm_update",
                context.getString(R.string.notification_update_available),
                content).build();
        // FLAG_AUTO_CANCEL makes the notification disappear when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        try {
            Thread.sleep(300L);
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }
        notificationManager.notify(1002, notification);
    }

    /**
     * Posts the update-available notification with no body text.
     */
    private static void showUpdateNotification(Context context) {
        showNotification(context, null);
    }

    private void openMainScreen() {
        MainActivity.notifyUpdate(this);
    }

    /**
     * Does nothing for a null context. Always queues a POLLING item, and queues a CHECK_UPDATE
     * item after it only when scheduleNext is true; both go to the same job, and the boot and
     * alarm paths in BootCompletedReceiver pass true.
     */
    public static void enqueueUpdate(Context context, boolean scheduleNext) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SystemUpdateService.class);
        intent.setAction("action.POLLING");
        enqueueWork(context, SystemUpdateService.class, JOB_ID, intent);
        if (!scheduleNext) {
            return;
        }
        Intent intent2 = new Intent(context, SystemUpdateService.class);
        intent2.setAction("action.CHECK_UPDATE");
        enqueueWork(context, SystemUpdateService.class, JOB_ID, intent2);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // An item arriving while RUNNING is set is discarded, not retried; the alarm set by the
        // running item brings the next check.
        if (RUNNING.get()) {
            return;
        }
        if (intent == null) {
            return;
        }
        Logger.debug("SystemUpdate", "onHandleIntent : " + intent.getAction());
        // POLLING only clears expired cache entries and re-arms the alarm from the stored
        // last-check time, without asking the server.
        if ("action.POLLING".equals(intent.getAction())) {
            UpdateCache.clearExpired(context);
            RUNNING.set(true);
            schedulePolling(context);
            RUNNING.set(false);
            return;
        }

        boolean checkUpdate = "action.CHECK_UPDATE".equals(intent.getAction());
        if (!checkUpdate) {
            return;
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // Once a check has finished without an exception this flag is true, and every later
        // CHECK_UPDATE item returns here without checking.
        if (preferenceStore.getBoolean(context, "oneshot_update_url")) {
            return;
        }
        RUNNING.set(true);
        SystemUpdateChecker checker = new SystemUpdateChecker(context);
        try {
            // The time is stored before the check, so schedulePolling in the finally block sets
            // the next alarm a full interval from now whether the check succeeds or fails.
            UpdateCache.setLastCheckTime(context, System.currentTimeMillis());
            AppHelper.refreshVersionDefault(context, true);
            String currentVersion = SystemUpdateChecker.getInstalledVersion(context);
            // When the installed version comes back blank, the stored lspxp1_version preference,
            // defaulting to an empty string, is compared instead.
            if (MessageFormatter.isBlank(currentVersion)) {
                currentVersion = Prefs.getString2(context, "lspxp1_version", "");
            }
            boolean updateAvailable = checker.checkUpdate(currentVersion, false);
            if (updateAvailable) {
                openMainScreen();
                showUpdateNotification(context);
                // A fresh one-slot queue per check; without Wi-Fi FAILED is put at once, so take()
                // below returns immediately and the check ends through the exception path.
                resultQueue = new ArrayBlockingQueue(1);
                if (isWifiConnected(context)) {
                    startDownload(checker);
                } else {
                    putResult(UpdateResult.FAILED);
                }
                // blocks until the download reports its result
                if (((UpdateResult) resultQueue.take()) == UpdateResult.FAILED) {
                    // Turning FAILED into an exception skips setting oneshot_update_url, so the
                    // next alarm checks again.
                    throw new Exception("download failed.");
                }
            } else {
                // No update: any update notification posted earlier is removed.
                cancelUpdateNotification(context);
            }
            // Reached only when no update was found or the download reported SUCCESS.
            preferenceStore.putBoolean(context, "oneshot_update_url", true);
        } catch (Exception exception) {
            Logger.error("SystemUpdate", exception.toString());
        } finally {
            // Runs on every exit from the check, failures included: the checker is cleared, the
            // alarm re-armed, RUNNING cleared and the service asked to stop.
            checker.clear();
            schedulePolling(context);
            RUNNING.set(false);
            stopSelf();
        }
    }

    /**
     * Only stops the service when the user removes the app's task.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        Logger.debug("SystemUpdate", "Process Removed");
        stopSelf();
    }

    private boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // calculateSignalLevel with 5 levels maps RSSI to 0 through 4, so this is true for any
        // signal above the lowest level.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) > 0;
    }

    private void startDownload(SystemUpdateChecker checker) {
        Context context = getApplicationContext();
        // With auto-download off (the preference defaults to on) SUCCESS is put without
        // downloading, so the check completes normally and sets its flag.
        if (!Prefs.getBoolean2(context, "updater_auto_download_110", true)) {
            putResult(UpdateResult.SUCCESS);
            return;
        }
        try {
            // The download URL and the digest are read from UpdateCache; an empty URL is turned
            // into an exception so the catch block puts FAILED.
            String firmUrl = UpdateCache.getValue(context, "apk_url");
            if (TextUtils.isEmpty(firmUrl)) {
                throw new Exception("invalid firmware distribution.");
            }
            FirmwareDownloader downloader = new FirmwareDownloader(
                    getApplicationContext(),
                    firmUrl,
                    "updater.zip",
                    new FirmwareDownloader.DownloadListener() {
                        // Whether the notification and main screen have been shown since
                        // notifications were last enabled; disabling resets it so both appear
                        // again once notifications are re-enabled during the download.
                        private boolean mainScreenOpened = false;

                        @Override
                        public void onFinished(String filePath, String errorMessage) {
                            // Documents are fetched before SUCCESS is put, so the waiting check
                            // cannot finish before they are saved. This runs on the main looper,
                            // so the fetches run on a thread of their own.
                            if (!TextUtils.isEmpty(errorMessage)) {
                                Logger.error("SystemUpdate", errorMessage);
                                putResult(UpdateResult.FAILED);
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDocuments(context, checker);
                                        putResult(UpdateResult.SUCCESS);
                                    }
                                }).start();
                                if (SystemUpdateChecker.isDebugMode(context)) {
                                    String message = context.getString(R.string.debug_updater_downloaded);
                                    showNotification(context, message);
                                }
                            }
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                            progressTracker.setTotal(total);
                            if (UpdateCache.isNotificationEnabled(context)) {
                                if (!mainScreenOpened) {
                                    showUpdateNotification(context);
                                    mainScreenOpened = true;
                                    openMainScreen();
                                }
                            } else {
                                mainScreenOpened = false;
                                cancelUpdateNotification(context);
                            }
                            if (progressTracker.addSample(progress) && SystemUpdateChecker.isDebugMode(context)) {
                                long rate = progressTracker.getPercent();
                                // Example with lastReportedProgress 0: a rate of 7 shows nothing,
                                // 12 shows and stores 12, 21 shows nothing, 22 shows and stores
                                // 22. A rate of 1 always shows, and stores and displays 0, which
                                // restarts the count.
                                if (rate == 1L || (rate - lastReportedProgress >= 10L)) {
                                    lastReportedProgress = rate == 1L ? 0L : rate;
                                    String message = MessageFormatter.format(context, R.string.debug_updater_downloading, lastReportedProgress);
                                    showNotification(context, message);
                                }
                            }
                        }
                    });
            // If the static downloading flag is already set, this check reports FAILED rather than
            // start a second download, and the downloader built above is not started.
            if (FirmwareDownloader.downloading.get()) {
                putResult(UpdateResult.FAILED);
                return;
            }
            downloader.setDigest(
                    UpdateCache.getValue(context, "digest_algorithm"),
                    UpdateCache.getValue(context, "digest_hash"));
            // While the download runs, the check thread stays blocked in take() until a callback
            // puts the result.
            downloader.start2(new Handler(Looper.getMainLooper()));
        } catch (Exception exception) {
            Logger.error("SystemUpdate", exception.toString());
            putResult(UpdateResult.FAILED);
        }
    }

    /**
     * Uses the queue of the current check, so it is only called after onHandleWork has created
     * one; put waits while a result is still unread.
     */
    private void putResult(UpdateResult result) {
        try {
            resultQueue.put(result);
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Fetches the EULA and then the notice document, each only when its URL entry in UpdateCache
     * is non-empty. The checker is switched to the matching file kind and given the cache key
     * rather than the URL read here, and its content is saved as eula.xml or notice.xml. A failure
     * in one is logged, deletes that file, and does not stop the other.
     */
    private void downloadDocuments(Context context, SystemUpdateChecker checker) {
        String type;
        String url;
        String url2;
        url2 = UpdateCache.getValue(context, "eula_url");
        String filename = "eula.xml";
        try {
            if (!TextUtils.isEmpty(url2)) {
                checker.setFileKind(SystemUpdateChecker.FileKind.EULA_INFO);
                checker.loadRemote("eula_url");
                UpdateCache.saveFile(getApplicationContext(), filename, checker.getContent());
            }
        } catch (Exception eulaException) {
            Logger.error("SystemUpdate", "download eula:" + eulaException.toString());
            UpdateCache.deleteFile(context, filename);
        }

        type = "notice.xml";
        url = UpdateCache.getValue(context, "notice_url");
        String mainIntent = type;
        try {
            if (!TextUtils.isEmpty(url)) {
                checker.setFileKind(SystemUpdateChecker.FileKind.NOTICE_INFO);
                checker.loadRemote("notice_url");
                UpdateCache.saveFile(getApplicationContext(), mainIntent, checker.getContent());
            }
        } catch (Exception noticeException) {
            Logger.error("SystemUpdate", "download notice:" + noticeException.toString());
            UpdateCache.deleteFile(context, mainIntent);
        }
    }

    /**
     * Next alarm time is the last check plus the polling interval, or one minute from now once
     * that time has passed. With the daily interval of 86,400,000 ms, a check one hour ago gives
     * now plus 82,800,000 ms; a check 25 hours ago gives now plus 60,000 ms.
     */
    private static void schedulePolling(Context context) {
        long now = System.currentTimeMillis();
        long lastChecked = UpdateCache.getLastCheckTime(context);
        long interval = getPollingIntervalMillis(context);
        long next = now;
        long whenIntervalElapsed = lastChecked + interval;
        if (next > whenIntervalElapsed) {
            whenIntervalElapsed = 60000L + now;  // already overdue: poll again in one minute
        }
        Logger.debug("SystemUpdate", "next polling:" + new Date(whenIntervalElapsed));
        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("action.CHECK_UPDATE");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int flags;
        if (Build.VERSION.SDK_INT < 31) {
            flags = 0;
        } else {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, flags);
        // Cancelling first replaces any alarm already set for this PendingIntent;
        // setAndAllowWhileIdle lets the new one fire during Doze. The receiver queues the check as
        // work of this service's job (a service started from an alarm does not run on Android O on).
        alarmManager.cancel(alarm);
        AlarmManagerCompat.setAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                whenIntervalElapsed,
                alarm);
    }

    private static long getPollingIntervalMillis(Context context) {
        // Five minutes (300,000 ms) in debug mode, otherwise one day (86,400,000 ms).
        return (long) (SystemUpdateChecker.isDebugMode(context) ? 300000 : 86400000);
    }
}
