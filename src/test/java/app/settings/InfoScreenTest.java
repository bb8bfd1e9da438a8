/*
 * Opens the notice, version and licence screens from settings through ScreenHost. For each, it
 * waits with Phone.await until the screen shows what it gets from the projector, from a local
 * NoticeServer or from the app's assets. The notice test points the notice.url system property at
 * its server. tearDown clears that property, and closes the server when one was started, so later
 * tests see neither.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import app.poster.PosterMainFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.co.draratro.lspx001.R;

import notices.NoticeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/** The information screens reached from settings: notices, version, licences. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class InfoScreenTest {
    private final ScreenHost host = new ScreenHost();
    private NoticeServer notices;

    @After
    public void tearDown() throws Exception {
        host.stop();
        if (notices != null) notices.close();
        System.clearProperty("notice.url");
    }

    private String versionText() {
        return host.text(R.id.text_lspxp1_version);
    }

    @Test
    public void versionScreenShowsTheProjectorsAndTheAppsVersions() throws Exception {
        host.start().openSettings().click(R.id.link_info_version, 500);
        // Polls for up to 30000 ms, with the current version text as the failure message.
        assertTrue(versionText(), Phone.await(() -> versionText().startsWith("Version 3.1.0"), 30_000));
        String app = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        // The app's line must be "Version", then the package versionName, then a dot and more
        // text.
        assertTrue(host.text(R.id.text_app_version).startsWith("Version " + app + "."));
    }

    /** The projector's web API cannot be reached over the network: the version comes over BLE. */
    @Test
    public void versionComesOverBleWhenTheProjectorIsUnreachableOverHttp() throws Exception {
        host.start();
        // The host's HTTP side is stopped after start and the projector's version is changed to
        // 3.2.0. Only a version read over BLE can then show 3.2.0.
        host.http.stop();
        host.projector.packageVersion = "3.2.0";
        host.openSettings().click(R.id.link_info_version, 500);
        assertTrue(versionText(), Phone.await(() -> versionText().startsWith("Version 3.2.0"), 60_000));
    }

    @Test
    public void noticesListTheServersNoticesAndAPosterLinkOpensThePosterList() throws Exception {
        notices = new NoticeServer(5);
        // Set before the host starts, so the notice list is fetched from this server.
        System.setProperty("notice.url", notices.url());
        notices.add("7", "2026-03-01", Collections.<String>emptyList(),
                Collections.singletonMap("en", "<a href=\"internal://poster:30002\">poster</a>"));
        host.start().openSettings().click(R.id.link_info_notice, 500);
        ListView list = (ListView) host.view(R.id.info_list);
        assertTrue(Phone.await(() -> list.getAdapter().getCount() == 1, 30_000));
        // The row's page: once it has loaded, a tap on its poster link.
        WebView page = (WebView) list.getAdapter().getView(0, null, list);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(notices.url()));
        // The page-finished callback is called directly, so the client behaves as it would for a
        // loaded page before the link is tried.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        WebViewClient links = shadowOf(page).getWebViewClient();
        // true means the app handles the poster link itself instead of loading it in the page.
        assertTrue(links.shouldOverrideUrlLoading(page, "internal://poster:30002"));
        Intent show = shadowOf(host.main).getNextStartedActivity();
        // The started intent is handed back to the running activity as a new intent, and that is
        // what opens the poster list.
        host.controller.newIntent(show);
        ScreenHost.runFor(1000);
        assertTrue(String.valueOf(host.shown()), host.shown() instanceof PosterMainFragment);
        // Poster id 30002 from the link must reach the fragment as its focused_poster_id argument.
        assertEquals(30002, host.shown().getArguments().getInt("focused_poster_id"));
    }

    @Test
    public void licenceScreenShowsTheLicenceTextsOfTheAssets() throws Exception {
        String licences;
        // The expected text is the whole License.txt asset, read as UTF-8.
        try (InputStream in = host.app.getAssets().open("License.txt")) {
            licences = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        host.start().openSettings().click(R.id.link_info_license, 500);
        TextView text = host.main.findViewById(R.id.text_asset_content);
        // The licence screen must show exactly that text within 30000 ms.
        assertTrue(Phone.await(() -> licences.equals(text.getText().toString()), 30_000));
    }
}
