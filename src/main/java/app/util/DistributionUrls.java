package app.util;

import android.content.Context;

/**
 * Addresses of the poster catalogue and of the notices. The app holds neither: each is a setting
 * (a system property), empty when not set.
 */
public abstract class DistributionUrls {

    /** System property holding the URL of the poster catalogue's root page. */
    public static final String DISTRIBUTION_URL_PROPERTY = "distribution.url";
    /** System property holding the URL of the notices' root page. */
    public static final String NOTICE_URL_PROPERTY = "notice.url";

    public static String getDistributionUrl(Context context) {
        return System.getProperty(DISTRIBUTION_URL_PROPERTY, "");
    }

    public static String getNoticeUrl(Context context) {
        return System.getProperty(NOTICE_URL_PROPERTY, "");
    }
}
