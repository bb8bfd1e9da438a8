/*
 * Calls BootCompletedReceiver.onReceive directly with a boot-completed intent, then reads
 * JobScheduler's pending jobs and expects exactly the thumbnail update service and the system
 * update service to be queued.
 */
package jp.co.draratro.ts.lspxp1.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxp1.service.ThumbnailUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootQueuesTheThumbnailScanAndTheUpdateCheck() {
        Application app = RuntimeEnvironment.getApplication();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Collected as a set of service class names: order and repeats of one service don't
        // matter, but any extra or missing service fails the equality below.
        Set<String> services = new HashSet<>();
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        Set<String> expected = new HashSet<>();
        expected.add(ThumbnailUpdateService.class.getName());
        expected.add(SystemUpdateService.class.getName());
        assertEquals(expected, services);
    }
}
