package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.PhoneWithProjector;
import app.ble.BleCommandDefs.BleCommandType;
import app.crypto.DecryptException;
import app.util.DeviceAddressStore;
import app.util.Prefs;
import jp.co.draratro.ts.lspxp1.poster.common.json.DistributedPosterPlaylist;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.models.StorageOverflowException;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import standin.DistributionServer;

@RunWith(RobolectricTestRunner.class)
public class DistributedPosterManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * In-memory projector whose fields, such as groups, contents and storage, the tests read
     * directly to see what the app sent.
     */
    private final ProjectorState projector = new ProjectorState();
    private DistributionServer server;
    private ProjectorHttpFace face;

    /**
     * Lays out one poster folder: descriptions with an English title, a thumbnail, and rules with
     * an expiration_date, left empty for none. It also writes a theme holding a one-entry playlist
     * that points at a five-byte image.
     */
    private void poster(String id, String expiry) throws Exception {
        File dir = new File(folder.getRoot(), id);
        new File(dir, "theme/img").mkdirs();
        Files.write(new File(dir, "descriptions.json").toPath(),
                ("{\"descriptions\":[{\"language\":\"en\",\"title\":\"Poster " + id + "\"}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "thumbnail.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(dir, "rules.properties").toPath(), ("expiration_date=" + expiry).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "theme/playlist.json").toPath(),
                "{\"content\":[\"img/a.jpg\"],\"bgm\":[]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "theme/img/a.jpg").toPath(), new byte[]{1, 2, 3, 4, 5});
    }

    @Before
    public void setUp() throws Exception {
        // Poster 30002 gets a past expiry date, which the catalogue test reads back as expired.
        poster("30001", "");
        poster("30002", "2020-01-31");
        poster("30003", "");
        server = new DistributionServer(folder.getRoot(), 2);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The database is cleared through a throwaway activity's context.
        DistributedPosterDatabase.clear(Robolectric.buildActivity(Activity.class).get());
        PosterCoordinator.clear();
        if (face != null) face.stop();
    }

    /** Catalogue fetched, the first poster downloaded, decrypted and unzipped; returns its folder. */
    private String downloaded(DistributedPosterManager manager) throws Exception {
        // checkUpdate must run first. The poster row read next, with its zip URL and size, comes
        // from the catalogue this call stores.
        DistributedPosterChecker.checkUpdate(context);
        DistributedPoster poster = manager.getDistributedPosterInfoFromDb("30001");
        // The progress callback is ignored. The returned name is resolved against the app's files
        // directory, as the cancelled-download test does.
        String zip = manager.getZipFileFromUrl(poster.getId(), poster.getZipUrl(), progress -> { }, poster.getZipFileSize());
        manager.decryptZipFile(zip, "decrypt_" + zip);
        manager.unZip("decrypt_" + zip);
        // Decryption writes "decrypt_" plus the zip name. The folder used later is that name
        // without ".zip", so decrypt_X.zip gives decrypt_X.
        return "decrypt_" + zip.replace(".zip", "");
    }

    /** The phone on Wi-Fi with the projector stand-in as its device. */
    private void projectorOnWifi() throws Exception {
        // Starts the HTTP face, saves its host as the device address, and reports a connected
        // Wi-Fi network as active, which the projector calls in these tests need.
        face = ProjectorHttpFace.start(projector);
        DeviceAddressStore.saveAddress(context, projector.endpointHost);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void catalogueIsStoredAndAPosterDownloadsDecryptsAndUnzips() throws Exception {
        DistributedPosterChecker.checkUpdate(context);
        DistributedPosterManager manager = new DistributedPosterManager(context);
        List<DistributedPoster> posters = manager.getDistributedPosterInfoListFromDb();
        // Order follows the poster ids here: index 1 is 30002, the one with the past expiry, and
        // index 2 is 30003.
        assertEquals(3, posters.size());
        assertEquals("Poster 30003", posters.get(2).getTitle("en"));
        assertTrue(posters.get(1).isExpiredPoster());

        String folder = downloaded(manager);
        // Unzipping the decrypted file again returns the two entry names, the image and the
        // playlist. Sets are compared so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "playlist.json")), new HashSet<>(manager.unZip(folder + ".zip")));

        projectorOnWifi();
        // The storage check runs before any upload. Here the projector has room, so it returns and
        // the upload goes ahead.
        manager.checkProjectorFreeStorage(folder);
        DistributedPosterPlaylist playlist = manager.getPlaylistFromJsonFile(folder);
        manager.uploadAndAddImageFile(posters.get(0), folder, playlist.content[0], null);
        // Uploading the image puts poster 30001 into the projector's distributed groups.
        assertTrue(projector.distributedGroups.contains("30001"));
        // A retry counts the image already on the projector as sent.
        assertEquals(5, manager.checkUploadedContents(manager.getPlaylistFromJsonFile(folder), posters.get(0), folder));
        // A BGM file of the playlist goes up as audio.
        File song = new File(context.getFilesDir(), folder + "/bgm/s.mp3");
        // The BGM file is written straight into the unzipped folder under the files directory,
        // since the poster's own playlist has no bgm entries.
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[]{7, 7, 7});
        manager.uploadAndAddBgmFile(posters.get(0), folder, "bgm/s.mp3", null);
        // The group's bgm list holds a content key. Looking that key up in posterContents gives
        // the stored record, whose type shows the .mp3 went up as audio/mpeg.
        String bgm = projector.groupBgm.get("30001").get(0).getAsString();
        assertEquals("audio/mpeg", projector.posterContents.get(bgm).record.get("type").getAsString());
    }

    @Test
    public void projectorWithoutRoomForThePosterRefusesIt() throws Exception {
        DistributedPosterManager manager = new DistributedPosterManager(context);
        String folder = downloaded(manager);
        projectorOnWifi();
        // Leaves exactly 2 bytes free, fewer than the 5-byte image alone, so the check has to
        // throw.
        projector.posterStorageSize = projector.posterStorageUsed() + 2;
        try {
            manager.checkProjectorFreeStorage(folder);
            fail();
        } catch (StorageOverflowException expected) {
            // The refusal comes before anything is uploaded, so no group exists on the projector.
            assertTrue(projector.distributedGroups.isEmpty());
        }
    }

    @Test
    public void truncatedDownloadFailsToDecrypt() throws Exception {
        // Takes the encrypted theme the server serves for 30001, drops its last 3 bytes, and
        // writes the result under the name a download would use.
        byte[] theme = server.getTheme("30001");
        Files.write(new File(context.getFilesDir(), "DownloadPoster_30001.zip").toPath(), Arrays.copyOf(theme, theme.length - 3));
        try {
            new DistributedPosterManager(context).decryptZipFile("DownloadPoster_30001.zip", "decrypt_DownloadPoster_30001.zip");
            fail();
        } catch (DecryptException expected) {
            // A failed decryption leaves no output file behind.
            assertTrue(!new File(context.getFilesDir(), "decrypt_DownloadPoster_30001.zip").exists());
        }
    }

    @Test
    public void transferredPosterIsTaggedOnTheProjectorAndDeletedFromIt() throws Exception {
        DistributedPosterManager manager = new DistributedPosterManager(context);
        String folder = downloaded(manager);
        projectorOnWifi();
        DistributedPoster poster = manager.getDistributedPosterInfoFromDb("30001");
        manager.checkProjectorFreeStorage(folder);
        manager.uploadAndAddImageFile(poster, folder, manager.getPlaylistFromJsonFile(folder).content[0], null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // After the upload, postDownload leaves the poster marked COMPLETED in the database.
        manager.postDownload(activity, poster, folder);
        assertEquals(DistributedPoster.DistributeState.COMPLETED, manager.getDistributedPosterInfoFromDb("30001").getDistributeState());

        List<Map<String, String>> tags = new ArrayList<>();
        // The loader reports maps from poster id to state through the callback, asynchronously,
        // hence the wait on the list size.
        DistributedPosterTagLoader loader = new DistributedPosterTagLoader(activity, tags::add);
        loader.getDistributedPosterInfo();
        PhoneWithProjector.await(() -> tags.size() == 1);
        assertEquals(Collections.singletonMap("30001", "done"), tags.get(0));

        List<String> deleted = new ArrayList<>();
        new DistributedPosterDeleter(activity, new DistributedPosterDeleter.DeleteListener() {
            public void onNoticeDeleteContentsSuccess() {
                deleted.add(poster.getId());
            }

            public void onNotifyBleError(BleCommandType command, BleError error) { }
        }).deleteContents(poster);
        PhoneWithProjector.await(() -> deleted.size() == 1);
        loader.getDistributedPosterInfo();
        PhoneWithProjector.await(() -> tags.size() == 2);
        assertEquals(Collections.emptyMap(), tags.get(1));
        // The group for 30001 still exists, but its contents array is now empty.
        assertEquals(0, projector.groups.get("30001").getAsJsonArray("contents").size());
    }

    @Test
    public void newPosterBadgeShowsUntilThePostersAreSeen() throws Exception {
        DistributedPosterChecker.checkUpdate(context);
        Prefs.putBoolean(context, "poster_theme_tab_displayed", true);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> badges = new ArrayList<>();
        DistributedPosterChecker.checkHasNewDistributedPoster(activity, () -> badges.add("new"));
        // With no poster yet marked displayed, the first check calls back once.
        PhoneWithProjector.await(() -> badges.size() == 1);

        DistributedPosterManager manager = new DistributedPosterManager(context);
        for (DistributedPoster poster : manager.getDistributedPosterInfoListFromDb()) {
            // Marks every poster as displayed, so the second check must not call back.
            manager.updateDistributedPosterInfoDbEntryIsDisplayed(poster.getId(), true);
        }
        DistributedPosterChecker.checkHasNewDistributedPoster(activity, () -> badges.add("new"));
        // Uses idle rather than await because the test only needs any posted callback to run, then
        // checks the count stayed at one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, badges.size());
    }

    @Test
    public void cancelledDownloadKeepsItsPartAndResumesFromIt() throws Exception {
        // A 40000-byte image from a fixed seed makes the theme large enough that the first
        // progress report comes before the download ends.
        byte[] big = new byte[40000];
        new Random(1).nextBytes(big);
        Files.write(new File(folder.getRoot(), "30003/theme/img/a.jpg").toPath(), big);
        DistributedPosterChecker.checkUpdate(context);
        DistributedPosterManager manager = new DistributedPosterManager(context);
        DistributedPoster poster = manager.getDistributedPosterInfoFromDb("30003");
        List<Integer> progress = new ArrayList<>();
        // The first progress callback sets the cancel flag, so the download stops with part of the
        // file on disk.
        String zip = manager.getZipFileFromUrl("30003", poster.getZipUrl(), p -> {
            progress.add(p);
            manager.setCancel(true);
        }, poster.getZipFileSize());
        File file = new File(context.getFilesDir(), zip);
        assertTrue(file.length() < server.getTheme("30003").length);

        // Clearing the flag and calling again resumes from the partial file. The result must match
        // the server's bytes exactly, and the final progress value must be 50.
        manager.setCancel(false);
        manager.getZipFileFromUrl("30003", poster.getZipUrl(), progress::add, poster.getZipFileSize());
        assertArrayEquals(server.getTheme("30003"), Files.readAllBytes(file.toPath()));
        assertEquals(50, (int) progress.get(progress.size() - 1));
    }
}
