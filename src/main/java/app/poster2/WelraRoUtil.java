/*
 * Resets the stored poster transfer state and then clears the WelraRo cache. For slots 1 to 5 of
 * both preset and user posters, it zeroes the poster count and the unuploaded image count and sets
 * the error status to NONE.
 */
package app.poster2;

import android.content.Context;

import app.util.Prefs;
import welraro.cache.WelraRoCache;

public abstract class WelraRoUtil {
    public static final Object LOCK = new Object();

    public static void clear(Context context) {
        // 重置用户和预设海报的计数
        for(int i = 1; i <= 5; i++){
            Prefs.putInt(context, "web_preset_poster_count" + i, 0);
        }
        for(int i = 1; i <= 5; i++){
            Prefs.putInt(context, "web_user_poster_count" + i, 0);
        }

        // 重置用户和预设海报的错误状态及未上传图片数
        for(int i = 1; i <= 5; i++){
            Prefs.putString(context, "web_preset_poster_error" + i, WelraRoCache.TransferStatus.NONE.toString());
            Prefs.putInt(context, "web_preset_poster_unupload_image_count" + i, 0);
        }
        for(int i = 1; i <= 5; i++){
            Prefs.putString(context, "web_user_poster_error" + i, WelraRoCache.TransferStatus.NONE.toString());
            Prefs.putInt(context, "web_user_poster_unupload_image_count" + i, 0);
        }

        WelraRoCache mWelraRoCache = new WelraRoCache(context);
        mWelraRoCache.clear();
    }

    /**
     * Inserts the link unquoted and unescaped into an opening anchor tag; for example, page.html
     * yields <a href=page.html>.
     */
    public static String createHtmlLink(String link) {
        return "<a href=" + link + ">";
    }

}
