/*
 * Holds the poster and slideshow settings: it maps sort orders and refresh intervals to and from
 * radio-button ids, converts app enums to the values the poster side uses, and reads and writes
 * the last chosen theme, order and interval through Prefs. Enums are stored as ordinals, so the
 * stored values depend on enum declaration order. The two lookup maps are built once in static
 * blocks and cannot be changed afterwards. getCurrentPlaybackInterval uses the stored interval,
 * the stored custom seconds and getIntervalTime together to recover which option a slider value
 * stands for.
 */
package app.poster2;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.util.Prefs;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;

public abstract class PosterUtils {
    private static final String DEFAULT_THEME_NAME = PosterCoordinator.PosterState.DigitalClock2.name();
    private static final String LAST_INTERVAL_FOR_SLIDESHOW = "interval_for_slideshow";
    private static final String LAST_CUSTOM_INTERVAL_FOR_SLIDESHOW = "custom_interval_for_slideshow";
    private static final String LAST_ORDER_FOR_SLIDESHOW = "order_for_slideshow";
    private static final String PREF_KEY_CURRENT_THEME = "current_theme";
    public static final PosterCoordinator.PosterState DEFAULT_THEME = PosterCoordinator.PosterState.DigitalClock2;

    public static final AppEnums.SortOrder DEFAULT_PLAYBACK_ORDER = AppEnums.SortOrder.Random;

    /**
     * Keys are SortOrder ordinals and values are radio-button ids; the getOrderId and
     * getItemId(SortOrder) lookups both read this map.
     */
    private static final Map orderIdMap;

    static {
        Map map = new HashMap();
        map.put(AppEnums.SortOrder.Descending.ordinal(), R.id.radiobutton_descending);
        map.put(AppEnums.SortOrder.Ascending.ordinal(), R.id.radiobutton_ascending);
        // The key comes from DEFAULT_PLAYBACK_ORDER (Random), so the random button is tied to
        // whichever order is the default.
        map.put(DEFAULT_PLAYBACK_ORDER.ordinal(), R.id.radiobutton_random);
        orderIdMap = Collections.unmodifiableMap(map);
    }

    public static final AppEnums.RefreshInterval DEFAULT_PLAYBACK_INTERVAL = AppEnums.RefreshInterval.Second_10;

    /**
     * Keys are RefreshInterval ordinals and values are radio-button ids. Day_1 and Invalid have no
     * entry, so getItemId returns -1 for them.
     */
    private static final Map intervalIdMap;

    static {
        Map map = new HashMap();
        // The key comes from DEFAULT_PLAYBACK_INTERVAL (Second_10), so this button follows
        // whatever the default interval is.
        map.put(DEFAULT_PLAYBACK_INTERVAL.ordinal(), R.id.radiobutton_second_10);
        map.put(AppEnums.RefreshInterval.Minute_5.ordinal(), R.id.radiobutton_minute_5);
        map.put(AppEnums.RefreshInterval.Minute_15.ordinal(), R.id.radiobutton_minute_15);
        map.put(AppEnums.RefreshInterval.Minute_30.ordinal(), R.id.radiobutton_minute_30);
        map.put(AppEnums.RefreshInterval.Hour_1.ordinal(), R.id.radiobutton_hour_1);
        map.put(AppEnums.RefreshInterval.Hour_12.ordinal(), R.id.radiobutton_hour_12);
        map.put(AppEnums.RefreshInterval.Custom.ordinal(), R.id.radiobutton_custom);
        intervalIdMap = Collections.unmodifiableMap(map);
    }

    public static void clear(final Context context) {
        // Resets only the saved order, by storing Invalid's ordinal; the saved interval and theme
        // are left as they are.
        PosterUtils.setLastOrderForSlideshow(context, AppEnums.SortOrder.Invalid);
    }

    public static PlaybackOrder convertPlaybackOrderInfo(final AppEnums.SortOrder order) {
        PlaybackOrder playbackOrder;
        switch (order) {
            case Ascending:
                playbackOrder = PlaybackOrder.Ascending;
                break;
            case Descending:
                playbackOrder = PlaybackOrder.Descending;
                break;
            case Random:
                playbackOrder = PlaybackOrder.Random;
                break;
            default:
                playbackOrder = PlaybackOrder.Invalid;
                break;
        }
        return playbackOrder;
    }

    /**
     * Only the four listed themes yield an Ambient, each with a fixed id string; every other theme
     * returns null.
     */
    public static Ambient getAmbientFromV10(final PosterTheme.V10 themeV10) {
        String id;
        switch (themeV10) {
            case Day:
                id = "3";
                break;
            case Journey:
                id = "4";
                break;
            case NightDream:
                id = "5";
                break;
            case Window:
                id = "6";
                break;
            default:
                return null;
        }
        return new Ambient(id, null, null, 1, null, 0, 0, null, null);
    }

    public static String getAmbientId(Ambient currentAmbient) {
        // With an Ambient whose id is "3", this gives "ambient_3"; with a null ambient it gives
        // null.
        return null == currentAmbient ? null : "ambient_" + currentAmbient.id;
    }

    /**
     * sliderInterval is in milliseconds. A stored Custom choice wins only if its saved seconds
     * times 1000 equal the slider value. Otherwise the value is matched against the presets, and
     * anything that matches no preset is reported as Custom. For example, a stored Custom of 600 s
     * with slider 600000 gives Custom, while slider 300000 gives Minute_5.
     */
    public static AppEnums.RefreshInterval getCurrentPlaybackInterval(final Context context,
                                                                      final long sliderInterval) {
        AppEnums.RefreshInterval interval = PosterUtils.getLastIntervalForSlideshow(context);
        AppEnums.RefreshInterval currentInterval;

        // Stored as int seconds but read into a long, so the multiplication by 1000 below cannot
        // overflow.
        long lastCustomIntervalSeconds = PosterUtils.getLastCustomIntervalForSlideshow(context);
        if ((AppEnums.RefreshInterval.Custom != interval)
                || (lastCustomIntervalSeconds * 1000) != sliderInterval) {
            if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Second_10) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Second_10;
            } else if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Minute_5) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Minute_5;
            } else if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Minute_15) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Minute_15;
            } else if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Minute_30) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Minute_30;
            } else if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Hour_1) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Hour_1;
            } else if (PosterUtils.getIntervalTime(AppEnums.RefreshInterval.Hour_12) == sliderInterval) {
                currentInterval = AppEnums.RefreshInterval.Hour_12;
            } else {
                currentInterval = AppEnums.RefreshInterval.Custom;
            }
        } else {
            currentInterval = AppEnums.RefreshInterval.Custom;
        }
        return currentInterval;
    }

    public static String getCurrentThemeFromPreference(final Context context) {
        String theme = null;
        try {
            // Returns the DigitalClock2 name when nothing is stored; if Prefs throws, the method
            // returns null instead.
            theme = Prefs.getString2(context, PREF_KEY_CURRENT_THEME, PosterUtils.DEFAULT_THEME_NAME);
        } catch (Exception e) {
            // nothing
        }
        return theme;
    }

    /**
     * Splits the seconds into h/m/s and picks the shortest format. For example, 45 uses the
     * seconds-only string, 125 gives 2 min 5 s, and 3725 gives 1 h 2 min 5 s. Once hours are
     * nonzero the hms format is used even when minutes are zero.
     */
    public static String getCustomIntervalString(Context context, int customIntervalSeconds) {
        int hour = customIntervalSeconds / 3600;
        int minute = (customIntervalSeconds % 3600) / 60;
        int second = customIntervalSeconds % 60;
        Resources res = context.getResources();

        String customIntervalString;
        if (hour == 0) {
            if (minute == 0) {
                customIntervalString = res.getString(R.string.poster_slideshow_custom_interval_string_s,
                        second);
            } else {
                customIntervalString = res.getString(R.string.poster_slideshow_custom_interval_string_ms,
                        minute, second);
            }
        } else {
            customIntervalString = res.getString(R.string.poster_slideshow_custom_interval_string_hms,
                    hour, minute, second);
        }

        return customIntervalString;
    }

    /**
     * Does a reverse lookup by scanning all entries to find the button id, then turns the stored
     * ordinal back into the enum. Any unknown id gives Invalid.
     */
    public static AppEnums.RefreshInterval getIntervalId(int id) {
        for (Object object : PosterUtils.intervalIdMap.entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            if (((Integer) entry.getValue()).intValue() == id) {
                return AppEnums.RefreshInterval.values()[((Integer) entry.getKey()).intValue()];
            }
        }
        return AppEnums.RefreshInterval.Invalid;
    }

    /**
     * Returns milliseconds. Custom, Invalid and any other unlisted value give 0, so a caller must
     * handle 0 as "no fixed time".
     */
    public static long getIntervalTime(AppEnums.RefreshInterval interval) {
        switch (interval) {
            case Second_10:
                return 10000;
            case Minute_5:
                return 300000;
            case Minute_15:
                return 900000;
            case Minute_30:
                return 1800000;
            case Hour_1:
                return 3600000;
            case Hour_12:
                return 43200000;
            case Day_1:
                return 86400000;
            default:
                return 0;
        }
    }

    public static int getItemId(AppEnums.RefreshInterval interval) {
        Integer intervalId = (Integer) PosterUtils.intervalIdMap.get(interval.ordinal());
        return intervalId == null ? -1 : intervalId.intValue();
    }

    public static int getLastCustomIntervalForSlideshow(final Context context) {
        // The default, 7200 seconds, is used when no custom interval has been saved.
        Integer pref = Prefs.getInt2(context, LAST_CUSTOM_INTERVAL_FOR_SLIDESHOW, 7200);
        return pref.intValue();
    }

    public static AppEnums.RefreshInterval getLastIntervalForSlideshow(final Context context) {
        // -1 is the "never saved" marker. Any other value indexes values() directly, so it has to
        // be an ordinal that setLastIntervalForSlideshow wrote.
        int index = Prefs.getInt2(context, LAST_INTERVAL_FOR_SLIDESHOW, -1);
        return index == -1 ? AppEnums.RefreshInterval.Invalid : AppEnums.RefreshInterval.values()[index];
    }

    public static AppEnums.SortOrder getLastOrderForSlideshow(final Context context) {
        int index = Prefs.getInt2(context, LAST_ORDER_FOR_SLIDESHOW, -1);
        return index == -1 ? AppEnums.SortOrder.Invalid : AppEnums.SortOrder.values()[index];
    }

    /**
     * Reverse lookup like getIntervalId, but over orderIdMap; unmatched ids give Invalid.
     */
    public static AppEnums.SortOrder getOrderId(int id) {
        for (Object object : PosterUtils.orderIdMap.entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            if (((Integer) entry.getValue()).intValue() == id) {
                return AppEnums.SortOrder.values()[((Integer) entry.getKey()).intValue()];
            }
        }
        return AppEnums.SortOrder.Invalid;
    }

    /**
     * The category checks run before the switch, so an ambient, web or distributed theme is never
     * matched by the cases below. A null theme gives UnKnown.
     */
    public static PosterCoordinator.PosterState getPosterStateFromV10(PosterTheme.V10 theme) {
        if (theme == null) {
            return PosterCoordinator.PosterState.UnKnown;
        } else if (theme.isAmbient()) {
            return PosterCoordinator.PosterState.Ambient;
        } else if (theme.isWebPresetPoster() || theme.isWebUserPoster()) {
            return PosterCoordinator.PosterState.Web;
        } else if (theme.isDistributed()) {
            return PosterCoordinator.PosterState.Distributed;
        } else {
            switch (theme) {
                case Analog1:
                    return PosterCoordinator.PosterState.AnalogClock1;
                case Analog2:
                    return PosterCoordinator.PosterState.AnalogClock2;
                case Digital1:
                    return PosterCoordinator.PosterState.DigitalClock1;
                case Digital2:
                    return PosterCoordinator.PosterState.DigitalClock2;
                case MySlideshow:
                    return PosterCoordinator.PosterState.MySlideshow;
                case Weather:
                    return PosterCoordinator.PosterState.Weather;
                default:
                    return PosterCoordinator.PosterState.UnKnown;
            }
        }
    }

    /**
     * Compares by enum name. A null or unknown string gives false, because equals(null) is false.
     */
    public static boolean isSelectedWeatherOrClock(@Nullable final String selectedTheme) {
        return (PosterCoordinator.PosterState.Weather.toString().equals(selectedTheme))
                || (PosterCoordinator.PosterState.DigitalClock1.toString().equals(selectedTheme))
                || (PosterCoordinator.PosterState.DigitalClock2.toString().equals(selectedTheme))
                || (PosterCoordinator.PosterState.AnalogClock1.toString().equals(selectedTheme))
                || (PosterCoordinator.PosterState.AnalogClock2.toString().equals(selectedTheme));
    }

    /**
     * selectedTheme must be non-null because equals is called on it. The MySlideshow value is
     * never saved, so the previous theme stays current.
     */
    public static void setCurrentThemeToPreference(final Context context, final String selectedTheme) {
        if (selectedTheme.equals(PosterThemeUtils.PosterType.MySlideshow.getPreferenceString())) {
            // ignore!
            return;
        }

        try {
            // Failures to write are swallowed, so a caller cannot tell whether the theme was
            // saved.
            Prefs.putString(context, PREF_KEY_CURRENT_THEME, selectedTheme);
        } catch (Exception e) {
            // nothing
        }
    }

    public static void setLastCustomIntervalForSlideshow(final Context context,
                                                         int interval) {
        Prefs.putInt(context, LAST_CUSTOM_INTERVAL_FOR_SLIDESHOW, interval);
    }

    public static void setLastIntervalForSlideshow(final Context context,
                                                   final AppEnums.RefreshInterval interval) {
        // Stores the ordinal, which getLastIntervalForSlideshow later uses to index values().
        Prefs.putInt(context, LAST_INTERVAL_FOR_SLIDESHOW, interval.ordinal());
    }

    public static void setLastOrderForSlideshow(final Context context,
                                                final AppEnums.SortOrder order) {
        Prefs.putInt(context, LAST_ORDER_FOR_SLIDESHOW, order.ordinal());
    }

    /**
     * Returns -1 when the order has no button, for example Invalid.
     */
    public static int getItemId(AppEnums.SortOrder order) {
        Integer orderId = (Integer) PosterUtils.orderIdMap.get(order.ordinal());
        return orderId == null ? -1 : orderId.intValue();
    }

}
