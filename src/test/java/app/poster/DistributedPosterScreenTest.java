package app.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.PhoneWithProjector;
import app.util.AppHelper;
import app.util.Prefs;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPoster;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterManager;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.DistributionServer;

/** Distributed posters on the poster selection screen's second tab, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class DistributedPosterScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final PhoneWithProjector phone = new PhoneWithProjector();
    private DistributionServer server;
    private ListView list;
    private MainActivity main;

    @After
    public void tearDown() {
        phone.close();
        if (server != null) server.stop();
        // The catalogue database the app keeps open: a new process starts without it.
        try {
            Method clear = Class.forName("jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterDatabase")
                    .getMethod("clear", Activity.class);
            clear.setAccessible(true);
            clear.invoke(null, phone.activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls the app (main looper and workers) until the condition holds, at most 60 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) PhoneWithProjector.runFor(500);
        assertTrue(condition.getAsBoolean());
    }

    /** The distribution stand-in with one poster of two pictures; MainActivity once it has the catalogue. */
    private void serve() throws Exception {
        File dir = new File(folder.getRoot(), "30001");
        new File(dir, "theme/img").mkdirs();
        Files.write(new File(dir, "descriptions.json").toPath(),
                "{\"descriptions\":[{\"language\":\"en\",\"title\":\"Harbour\"}]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "thumbnail.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(dir, "theme/playlist.json").toPath(), "{\"content\":[\"img/a.jpg\",\"img/b.jpg\"],\"bgm\":[]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "theme/img/a.jpg").toPath(), new byte[]{1, 2, 3, 4, 5});
        Files.write(new File(dir, "theme/img/b.jpg").toPath(), new byte[]{6, 7, 8, 9});
        server = new DistributionServer(folder.getRoot(), 10);
        server.start();
        // Room on the phone for the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);

        // The projector's firmware version, as the app caches it (distributed posters need 3.0 or later).
        phone.projector.packageVersion = "3.1.0";
        AppHelper.refreshVersionDefault(phone.context, true);
        main = phone.openMain();
        // MainActivity fetches the catalogue at its start.
        waitFor(() -> new DistributedPosterManager(phone.context).getDistributedPosterInfoFromDb("30001") != null);
    }

    private void openPosterTab() throws Exception {
        serve();
        main.findViewById(R.id.panel_view_poster).findViewById(R.id.panel_left_menu).performClick();
        PhoneWithProjector.runFor(3000);
        ((ViewPager) phone.shown().getView().findViewById(R.id.poster_view_pager)).setCurrentItem(1);
        PhoneWithProjector.runFor(2000);
        list = findList(phone.shown().getView());
    }

    /** The second tab's list: the one holding distributed posters. */
    private static ListView findList(View root) {
        if (root instanceof ListView && posterRow((ListView) root) >= 0) return (ListView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int posterRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof PosterItem && ((PosterItem) item).getDistributedPoster() != null) return i;
        }
        return -1;
    }

    private DistributedPoster poster() {
        return ((PosterItem) list.getItemAtPosition(posterRow(list))).getDistributedPoster();
    }

    /** Taps the poster's row. */
    private void tapPoster() throws InterruptedException {
        int row = posterRow(list);
        // The row as the list shows it (the list is not laid out under Robolectric).
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    @Test
    public void newPosterMarksTheHomePosterCard() throws Exception {
        // The poster tab was seen before.
        Prefs.putBoolean(phone.context, "poster_theme_tab_displayed", true);
        serve();
        // Back on Home.
        phone.click(R.id.setting_icon, 3000);
        phone.back(3000);
        TextView card = main.findViewById(R.id.panel_view_poster).findViewById(R.id.panel_description);
        waitFor(() -> card.getText().toString().equals(phone.context.getString(R.string.top_poster_new)));
    }

    @Test
    public void posterIsDownloadedTransferredAppliedAndDeleted() throws Exception {
        openPosterTab();
        assertTrue(list != null);
        tapPoster();
        waitFor(() -> poster().getDistributeState() == DistributedPoster.DistributeState.COMPLETED);
        assertTrue(phone.projector.distributedGroups.contains("30001"));
        // Both pictures, each added to the poster's group on its own.
        assertEquals(2, phone.projector.groups.get("30001").getAsJsonArray("contents").size());

        // Tapped once transferred, it is applied.
        tapPoster();
        waitFor(() -> "30001".equals(phone.projector.selectedGroup()));

        // Its row's delete icon, confirmed: the pictures leave the projector.
        int row = posterRow(list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.dist_poster_delete).performClick();
        PhoneWithProjector.runFor(1000);
        PhoneWithProjector.agree();
        waitFor(() -> poster().getDistributeState() == DistributedPoster.DistributeState.NOT_TRANSFERRED);
        assertEquals(0, phone.projector.groups.get("30001").getAsJsonArray("contents").size());
    }

    @Test
    public void downloadCancelledMidwayLeavesThePosterUnsent() throws Exception {
        openPosterTab();
        server.slowLine = new CountDownLatch(1);
        tapPoster();
        waitFor(() -> server.getRequests().contains("GET /posters/30001/theme.zip"));
        // The row's cancel icon while the theme is on its way.
        list.getAdapter().getView(posterRow(list), null, list).findViewById(R.id.dist_poster_cancel).performClick();
        assertEquals(DistributedPoster.DistributeState.NOT_TRANSFERRED, poster().getDistributeState());
        server.slowLine.countDown();
        // The download stops once the theme is in: nothing is unpacked or sent.
        byte[] theme = server.getTheme("30001");
        waitFor(() -> new File(phone.context.getFilesDir(), "DownloadPoster_30001.zip").length() == theme.length);
        assertTrue(phone.projector.distributedGroups.isEmpty());
        // Tapped again, it is sent from the theme already on the phone.
        tapPoster();
        waitFor(() -> poster().getDistributeState() == DistributedPoster.DistributeState.COMPLETED);
        assertTrue(phone.projector.distributedGroups.contains("30001"));
    }
}
