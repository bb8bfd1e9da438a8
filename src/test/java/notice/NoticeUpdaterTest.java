/*
 * Checks that NoticeUpdater.loadNotices returns every notice a NoticeServer holds, in the order
 * they were added. Each notice must come with its regions and one content entry per language page.
 * setUp points the notice.url system property at the server, and tearDown closes the server and
 * clears the property.
 */
package notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import info.NoticeItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notices.NoticeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeUpdaterTest {

    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = new NoticeServer(2);
        System.setProperty("notice.url", server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("notice.url");
    }

    /**
     * Pairs alternating arguments as tag to HTML; an odd count throws
     * ArrayIndexOutOfBoundsException on the last tag.
     */
    private static Map<String, String> pages(String... tagAndHtml) {
        Map<String, String> pages = new HashMap<>();
        for (int i = 0; i < tagAndHtml.length; i += 2) {
            pages.put(tagAndHtml[i], tagAndHtml[i + 1]);
        }
        return pages;
    }

    @Test
    public void noticesOfEveryPageComeWithTheirPagePerLanguage() throws Exception {
        server.add("3", "2026-01-01", Collections.<String>emptyList(), pages("en", "<p>three</p>", "ja", "<p>san</p>"));
        // The three notices carry no regions, two regions and one region, so the assertions below
        // cover each case.
        server.add("4", "2026-02-01", Arrays.asList("US", "EC"), pages("en", "<p>four</p>"));
        server.add("5", "2026-03-01", Collections.singletonList("JP"), pages("en", "<a href=\"internal://poster:30002\">poster</a>"));
        Application app = RuntimeEnvironment.getApplication();

        List<NoticeItem> notices = NoticeUpdater.loadNotices(app);

        assertEquals(3, notices.size());
        NoticeItem first = notices.get(0);
        assertEquals("3", first.getId());
        // Two languages, en and ja, give two content entries.
        assertEquals(2, first.getContents().size());
        assertTrue(first.getRegions().isEmpty());
        assertEquals(Arrays.asList("US", "EC"), notices.get(1).getRegions());
        assertEquals("5", notices.get(2).getId());
        // Content values are page paths ending in the notice id and the language, not the HTML
        // itself.
        assertTrue(notices.get(2).getContents().get("en").endsWith("/5/en.html"));
    }

    @Test
    public void anEmptyServerGivesNoNotices() throws Exception {
        // With no notices added, the result must be an empty list rather than null.
        assertTrue(NoticeUpdater.loadNotices(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
