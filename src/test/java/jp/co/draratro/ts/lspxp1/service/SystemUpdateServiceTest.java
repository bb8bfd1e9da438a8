/*
 * Tests SystemUpdateService against a local UpdateServer offering 3.2.0 while the projector face
 * reports 3.1.0, so a newer firmware exists. setUp points SystemUpdateChecker at the server's info
 * URL, stores the projector address and fakes a Wi-Fi connection. The first test arms the daily
 * alarm with a polling intent, fires it and sees a job queued for the service. It then runs the
 * check and expects notification 1002 and a downloaded zip equal to the served bytes. The second
 * test switches notification and auto-download off and expects only the update to be recorded as
 * available.
 */
package jp.co.draratro.ts.lspxp1.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.firmware.SystemUpdateChecker;
import app.firmware.UpdateCache;
import app.util.DeviceAddressStore;
import app.util.Prefs;

import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

import projector.ProjectorHttpFace;
import projector.ProjectorState;
import start.Phone;
import updateserver.UpdateServer;

/** The background update check: its daily alarm, the job it queues, and what the check does. */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] firmware = new byte[20000];
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace http;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same 20000 firmware bytes on every run, so the byte comparison after
        // download is repeatable.
        new Random(1).nextBytes(firmware);
        server = new UpdateServer("3.2.0", firmware, "Terms of the firmware");
        Prefs.putString(app, SystemUpdateChecker.KEY_SERVER_URL, server.getInfoUrl());
        projector.packageVersion = "3.1.0";
        http = ProjectorHttpFace.start(projector);
        DeviceAddressStore.saveAddress(app, projector.endpointHost);
        // the phone on a Wi-Fi network with a usable signal
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        // Set on the WifiManager shadow, so the service reads this WifiInfo as the current
        // connection.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() {
        http.stop();
        server.close();
    }

    @Test
    public void dailyAlarmQueuesTheCheckJobWhichNotifiesAndDownloads() throws Exception {
        SystemUpdateService service = Robolectric.buildService(SystemUpdateService.class).create().get();
        // The last check is one second ago, so an alarm counted from it differs from one counted
        // from now.
        long lastCheck = System.currentTimeMillis() - 1000;
        UpdateCache.setLastCheckTime(app, lastCheck);
        // the polling item of the job arms the alarm one day after the last check
        service.onHandleWork(new Intent("action.POLLING"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // One day is 86,400,000 ms. With the last check at now minus 1000, the trigger is now plus
        // 86,399,000 ms, which fails if the service counted from the current time.
        assertEquals(lastCheck + 86400000L, alarm.getTriggerAtMs());

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are cleared first, so the job found below must have been queued by the
        // fired alarm.
        jobs.cancelAll();
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the alarm's delivered work run before the pending jobs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Android O on: the check is queued as work of the service's job
        assertEquals(SystemUpdateService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // the system runs the queued check
        Phone.run(() -> {
            service.onHandleWork(new Intent("action.CHECK_UPDATE"));
            return null;
        });
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002));
        // The whole download is compared byte for byte with the served firmware, so a truncated or
        // altered file fails.
        assertArrayEquals(firmware, Files.readAllBytes(UpdateCache.getFile(app, "updater.zip").toPath()));
    }

    @Test
    public void withBothSwitchesOffTheCheckNeitherNotifiesNorDownloads() throws Exception {
        // as the update settings screen saves them
        Prefs.putBoolean(app, "updater_notification", false);
        // Both keys are set to false; the test expects that together they turn off both the
        // notification and the download.
        Prefs.putBoolean(app, "updater_auto_download_110", false);
        SystemUpdateService service = Robolectric.buildService(SystemUpdateService.class).create().get();
        Phone.run(() -> {
            service.onHandleWork(new Intent("action.CHECK_UPDATE"));
            return null;
        });
        // The check itself still runs and records the newer version; only the notification and the
        // download are absent.
        assertTrue(UpdateCache.isUpdateAvailable(app));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002));
        assertFalse(UpdateCache.getFile(app, "updater.zip").exists());
    }
}
