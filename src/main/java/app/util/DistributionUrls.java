package app.util;

import android.content.Context;

import jp.co.draratro.lspx001.R;

/**
 * First pages of the distribution servers (string resources, so a build can point them
 * elsewhere).
 */
public abstract class DistributionUrls {

    /**
     * Catalogue of the distributed posters.
     */
    public static String getDistributionUrl(Context context) {
        return context.getString(R.string.distribution_url);
    }

    /**
     * First page of the information notices.
     */
    public static String getNoticeUrl(Context context) {
        return context.getString(R.string.notice_url);
    }
}
