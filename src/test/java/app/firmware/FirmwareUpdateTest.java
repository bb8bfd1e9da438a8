/*
 * Tests SystemUpdateChecker and FirmwareDownloader against a local UpdateServer offering version
 * 2.1.0, 50000 seeded random bytes and a EULA text, whose info URL is put into Prefs before each
 * test. The check tests compare version strings and read what UpdateCache stored. The download
 * tests run the downloader with a main-looper handler, poll until its listener reports, and read
 * the Range headers the server received.
 */
package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.util.Prefs;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private Context context;
    private UpdateServer server;
    private byte[] firmware;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        firmware = new byte[50000];
        // Seed 1 makes the firmware bytes, and so the server's digest, the same on every run.
        new Random(1).nextBytes(firmware);
        server = new UpdateServer("2.1.0", firmware, "Terms of the firmware");
        Prefs.putString(context, SystemUpdateChecker.KEY_SERVER_URL, server.getInfoUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void checkCachesNewerFirmwareAndEulaIsReadFromItsUrl() throws Exception {
        SystemUpdateChecker checker = new SystemUpdateChecker(context);
        // An equal version, "2.1.0", is no update and leaves the cache without one; the older
        // "2.0.9" is, and caches the server's version and digest.
        assertFalse(checker.checkUpdate("2.1.0", false));
        assertFalse(UpdateCache.isUpdateAvailable(context));

        assertTrue(checker.checkUpdate("2.0.9", false));
        assertTrue(UpdateCache.isUpdateAvailable(context));
        assertEquals("2.1.0", UpdateCache.getValue(context, "apk_version"));
        assertEquals(server.getDigest(), UpdateCache.getValue(context, "digest_hash"));

        checker.setFileKind(SystemUpdateChecker.FileKind.EULA_INFO);
        // With the file kind switched to EULA info, the remote file is loaded through its
        // "eula_url" key and parsed into the info body.
        checker.loadRemote("eula_url").parse();
        assertEquals("Terms of the firmware", checker.getInfo().body.text);
    }

    @Test
    public void unknownVersionNeedsForcedCheckAndDebugForcesSameVersion() throws Exception {
        SystemUpdateChecker checker = new SystemUpdateChecker(context);
        // An empty version yields no update unless the second argument forces the check.
        assertFalse(checker.checkUpdate("", false));
        assertTrue(checker.checkUpdate("", true));

        // With force update set, even the version the server offers counts as an update.
        SystemUpdateChecker.setForceUpdate(context, true);
        assertTrue(checker.checkUpdate("2.1.0", false));
    }

    @Test
    public void downloadFetchesWholeFileAndVerifiesIt() throws Exception {
        String[] result = download(server.getDigest());
        assertNull(result[1]);
        assertArrayEquals(firmware, Files.readAllBytes(new File(result[0]).toPath()));
        // A fresh download asks the server for the whole file, from byte 0.
        assertEquals(Arrays.asList("bytes=0-"), server.getRangeHeaders());
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        // A saved hash equal to the server's digest plus the first 20000 of 50000 bytes on disk
        // make the downloader ask for "bytes=20000-" and finish with the full file.
        AlarmTimerManager.saveString(context, "current_download_hash", server.getDigest());
        try (FileOutputStream out = new FileOutputStream(UpdateCache.getFile(context, "updater.zip"))) {
            out.write(firmware, 0, 20000);
        }
        String[] result = download(server.getDigest());
        assertNull(result[1]);
        assertEquals(Arrays.asList("bytes=20000-"), server.getRangeHeaders());
        assertArrayEquals(firmware, Files.readAllBytes(new File(result[0]).toPath()));
    }

    @Test
    public void wrongDigestDeletesFileAndReportsError() throws Exception {
        // The digest's first two characters become "00", so verification of the downloaded file
        // must fail.
        String[] result = download("00" + server.getDigest().substring(2));
        assertTrue(result[1].contains("hash not matched"));
        // A file that fails verification must be deleted.
        assertFalse(UpdateCache.getFile(context, "updater.zip").exists());
    }

    /** Runs the downloader as the update screen does; returns {path, error}. */
    private String[] download(String digest) throws Exception {
        // Holds the path and the error; both stay null until onFinished runs.
        final String[] result = new String[2];
        FirmwareDownloader downloader = new FirmwareDownloader(context, server.getBaseUrl() + "/updater.zip", "updater.zip",
                new FirmwareDownloader.DownloadListener() {
                    @Override
                    public void onFinished(String path, String error) {
                        result[0] = path;
                        result[1] = error;
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                    }
                });
        downloader.setDigest(UpdateServer.DIGEST_ALGORITHM, digest);
        downloader.start2(new Handler(Looper.getMainLooper()));
        // Polls for up to 10 s of wall time, sleeping 20 ms and idling the main looper on each
        // round so callbacks posted to the handler run.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop stops once a path arrives; if none does, the array is returned with whatever
        // was set.
        return result;
    }
}
