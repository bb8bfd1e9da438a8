package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.crypto.DecryptException;
import standin.DistributionServer;

@RunWith(RobolectricTestRunner.class)
public class DistributedPosterManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private DistributionServer server;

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
        poster("30001", "");
        poster("30002", "2020-01-31");
        poster("30003", "");
        server = new DistributionServer(folder.getRoot(), 2);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void catalogueIsStoredAndAPosterDownloadsDecryptsAndUnzips() throws Exception {
        DistributedPosterChecker.checkUpdate(context);
        DistributedPosterManager manager = new DistributedPosterManager(context);
        List<DistributedPoster> posters = manager.getDistributedPosterInfoListFromDb();
        assertEquals(3, posters.size());
        assertEquals("Poster 30003", posters.get(2).getTitle("en"));
        assertTrue(posters.get(1).isExpiredPoster());

        DistributedPoster poster = posters.get(0);
        String zip = manager.getZipFileFromUrl(poster.getId(), poster.getZipUrl(), progress -> { }, poster.getZipFileSize());
        manager.decryptZipFile(zip, "decrypt_" + zip);
        assertEquals(Arrays.asList("a.jpg", "playlist.json"), manager.unZip("decrypt_" + zip));
    }

    @Test
    public void truncatedDownloadFailsToDecrypt() throws Exception {
        byte[] theme = server.getTheme("30001");
        Files.write(new File(context.getFilesDir(), "DownloadPoster_30001.zip").toPath(), Arrays.copyOf(theme, theme.length - 3));
        try {
            new DistributedPosterManager(context).decryptZipFile("DownloadPoster_30001.zip", "decrypt_DownloadPoster_30001.zip");
            fail();
        } catch (DecryptException expected) {
            assertTrue(!new File(context.getFilesDir(), "decrypt_DownloadPoster_30001.zip").exists());
        }
    }
}
