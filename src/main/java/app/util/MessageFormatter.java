package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Message texts built from string resources, and the string comparisons the screens use.
 */
public abstract class MessageFormatter {

    /**
     * Formats the string resource resId with args. An Integer argument that is the id of a string
     * resource is replaced by that string, so names such as R.string.name_product can be passed
     * directly; any other argument (numbers, texts) is used as it is.
     */
    public static String format(Context context, int resId, Object... args) {
        Resources res = context.getResources();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i];
            if (args[i] instanceof Integer) {
                int id = (Integer) args[i];
                try {
                    if ("string".equals(res.getResourceTypeName(id))) {
                        values[i] = res.getString(id);
                    }
                } catch (Resources.NotFoundException e) {
                    // a plain number
                }
            }
        }
        return res.getString(resId, values);
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Equal texts (names, addresses); two nulls are the same.
     */
    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Equal SSIDs. Android reports the SSID of the current network in double quotes, scan results
     * and the projector without, so quotes are ignored.
     */
    public static boolean isSameSsid(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.replace("\"", "").equals(b.replace("\"", ""));
    }
}
