/*
 * Unit tests for DistributedPoster built directly from database-style constructor values. Expiry
 * is judged against today's date, and an empty date means the poster never expires. The models
 * JSON list decides whether a poster fits a region, and the language picks which title is shown.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.draratro.ts.lspxsdk.ble.model.Region;

@RunWith(RobolectricTestRunner.class)
public class DistributedPosterTest {
    private static final String TITLES =
            "{\"descriptions\":[{\"language\":\"en\",\"title\":\"Autumn\"},{\"language\":\"ja\",\"title\":\"秋\"}]}";

    /** A poster row as the database gives it, expiring the given number of days from today. */
    private static DistributedPoster expiringIn(int days, String models) {
        // Adds the given days to today and formats the date as yyyy-MM-dd in the US locale, so the
        // format does not depend on the default locale.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        String expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        return new DistributedPoster("30001", "2020-01-01", expiry, TITLES, models, "thumbnail_30001.png",
                "http://127.0.0.1/posters/30001/theme.zip", 0, 0, 0, 304);
    }

    @Test
    public void posterExpiresOnlyAfterItsLastDay() {
        // A poster expiring today is still valid; one that expired yesterday is not.
        assertFalse(expiringIn(0, null).isExpiredPoster());
        assertTrue(expiringIn(-1, null).isExpiredPoster());
        assertFalse(new DistributedPoster("30002", "2020-01-01", "", TITLES, null, null, null, 0, 0, 0, 0)
                .isExpiredPoster());
    }

    @Test
    public void regionListAndTitleLanguageChooseWhatIsShown() {
        DistributedPoster poster = expiringIn(30, "[\"JP\",\"US\"]");
        assertTrue(poster.isValidModel(Region.USA));
        assertFalse(poster.isValidModel(Region.Korea));
        // An empty region list accepts any region, here Korea. A language with no title, fr, gets
        // the English title, which is also the first entry.
        assertTrue(expiringIn(30, "[]").isValidModel(Region.Korea));
        assertEquals("秋", poster.getTitle("ja"));
        assertEquals("Autumn", poster.getTitle("fr"));
    }
}
