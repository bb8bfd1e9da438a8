/*
 * Maps each poster theme the app offers to its background image, stored preference string,
 * protocol theme value and coordinator state, and converts back from a saved preference string or
 * from a theme value. Both lookups scan the constants in declaration order, take the first match
 * and fall back to DEFAULT (Digital2) when nothing matches. The Distributed constant is a single
 * shared instance: both lookups overwrite its theme before returning it, so its theme, preference
 * string, log target and is* checks follow the most recent distributed lookup.
 */
package jp.co.draratro.ts.ble;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.DistributedPosterPrefs;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;

public abstract class PosterThemeUtils {

    public static int getUnknownThemeValue() {
        return PosterTheme.V10.Unknown.value();
    }

    /**
     * True for the weather theme and the four clock themes (Analog1, Analog2, Digital1, Digital2);
     * any other value gives false.
     */
    public static boolean isClockTheme(int localThemeValue) {
        if (PosterTheme.V10.Weather.value() == localThemeValue ||
                PosterTheme.V10.Analog1.value() == localThemeValue ||
                PosterTheme.V10.Analog2.value() == localThemeValue ||
                PosterTheme.V10.Digital1.value() == localThemeValue ||
                PosterTheme.V10.Digital2.value() == localThemeValue) {
            return true;
        }

        return false;
    }

    public enum PosterType {
        Weather(R.drawable.ic_poster_weather_sam, "Weather", PosterTheme.V10.Weather, PosterCoordinator.PosterState.Weather, true),
        Digital1(R.drawable.ic_poster_clock2_sam, "DigitalClock1", PosterTheme.V10.Digital1, PosterCoordinator.PosterState.DigitalClock1, false),
        Digital2(R.drawable.ic_poster_clock1_sam, "DigitalClock2", PosterTheme.V10.Digital2, PosterCoordinator.PosterState.DigitalClock2, false),
        Analog1(R.drawable.ic_poster_clock3_sam, "AnalogClock1", PosterTheme.V10.Analog1, PosterCoordinator.PosterState.AnalogClock1, false),
        Analog2(R.drawable.ic_poster_clock4_sam, "AnalogClock2", PosterTheme.V10.Analog2, PosterCoordinator.PosterState.AnalogClock2, false),
        Ambient1(R.drawable.ic_poster_aday_sam, "ambient_3", PosterTheme.V10.Day, PosterCoordinator.PosterState.Ambient, false),
        Ambient2(R.drawable.ic_poster_journey_sam, "ambient_4", PosterTheme.V10.Journey, PosterCoordinator.PosterState.Ambient, false),
        Ambient3(R.drawable.ic_poster_nightdreams_sam, "ambient_5", PosterTheme.V10.NightDream, PosterCoordinator.PosterState.Ambient, false),
        Ambient4(R.drawable.ic_poster_window_sam, "ambient_6", PosterTheme.V10.Window, PosterCoordinator.PosterState.Ambient, false),
        MySlideshow(R.drawable.ic_top_sendphoto_sam, "MySlideshow", PosterTheme.V10.MySlideshow, PosterCoordinator.PosterState.MySlideshow, true),
        /**
         * Shares the preference string "MySlideshow" with MySlideshow, which is declared first, so
         * getPosterFromPreference returns MySlideshow for that string; of the two lookups, only
         * getPosterFromV10 can yield this constant.
         */
        MySlideshow2(R.drawable.ic_top_sendphoto_sam, "MySlideshow", PosterTheme.V10.MySlideshow2, PosterCoordinator.PosterState.MySlideshow, true),
        /**
         * Starts with the Unknown theme and no background; the lookups below replace its theme,
         * but its ambient stays null because it was built from the starting theme.
         */
        Distributed(0, "", PosterTheme.V10.Unknown, PosterCoordinator.PosterState.Distributed, false)
        ;

        public static final PosterType DEFAULT = Digital2;
        private final int mBackgroundResId;
        private final String mPreferenceString;
        /**
         * Not final because the lookups reassign it on Distributed; every other constant keeps its
         * constructor value.
         */
        private PosterTheme.V10 mV10;
        private final PosterCoordinator.PosterState mPosterState;
        private final boolean mHasSubMenu;
        private final Ambient mAmbient;

        PosterType(int backgroundResId, String preferenceString, PosterTheme.V10 v10, PosterCoordinator.PosterState posterState, boolean hasSubMenu) {
            this.mBackgroundResId = backgroundResId;
            this.mPreferenceString = preferenceString;
            this.mV10 = v10;
            this.mPosterState = posterState;
            this.mHasSubMenu = hasSubMenu;
            // Built once from the constructor theme, so later changes to mV10 on Distributed do
            // not change it.
            this.mAmbient = createAmbient(this.mV10);
        }

        /**
         * Only the four ambient themes get an Ambient, and its first argument matches the number
         * in the constant's preference string (Day gives "3" for "ambient_3"); every other theme
         * gives null.
         */
        private Ambient createAmbient(PosterTheme.V10 v10) {
            Ambient ambient = null;
            switch (v10) {
                case Day:
                    ambient = new Ambient("3", null, null, 1, null, 0, 0, null, null);
                    break;
                case Journey:
                    ambient = new Ambient("4", null, null, 1, null, 0, 0, null, null);
                    break;
                case NightDream:
                    ambient = new Ambient("5", null, null, 1, null, 0, 0, null, null);
                    break;
                case Window:
                    ambient = new Ambient("6", null, null, 1, null, 0, 0, null, null);
                    break;
            }

            return ambient;
        }

        /**
         * The first constant whose stored string is equal wins. If none matches and
         * DistributedPosterPrefs recognises the string, the theme parsed from it is stored on
         * Distributed and Distributed is returned; otherwise Digital2 is returned.
         */
        public static PosterType getPosterFromPreference(String preferenceString) {
            for (PosterType posterType : values()) {
                if (posterType.mPreferenceString.equals(preferenceString)) {
                    return posterType;
                }
            }

            if (DistributedPosterPrefs.isDistributedPoster(preferenceString)) {
                PosterType posterType = PosterType.Distributed;
                posterType.mV10 = PosterTheme.V10.fromString(preferenceString);
                return posterType;
            }

            return DEFAULT;
        }

        /**
         * Distributed is skipped in this scan and is only returned for distributed themes.
         * Unmatched themes that are not distributed give DEFAULT.
         */
        public static PosterType getPosterFromV10(PosterTheme.V10 v10) {
            // Themes are compared by identity; a null theme matches no constant here, fails the
            // distributed check and gives DEFAULT.
            for (PosterType posterType : values()) {
                if (posterType != Distributed && posterType.mV10 == v10) {
                    return posterType;
                }
            }

            if (v10 != null && v10.isDistributed()) {
                PosterType posterType = PosterType.Distributed;
                posterType.mV10 = v10;
                return posterType;
            }

            return DEFAULT;
        }

        public Ambient getAmbient() {
            return mAmbient;
        }

        public int getBackgroundResId() {
            return mBackgroundResId;
        }

        /**
         * Gets operation log.
         * {Target type: Weather, MySlide show, Clock, Ambient}
         *
         * @return Operation log
         */
        public String getOperationLogTarget() {
            // Weather and slideshow themes log their own preference string, for example "Weather".
            if (this.isWeather() || this.isMySlideshow()) {
                return this.mPreferenceString;
            }

            // Clock, web and ambient themes log a fixed label. The clock labels follow the
            // drawable numbering, not the constant names: Digital2 logs "Clock1" and Analog1 logs
            // "Clock3". A theme in these groups that has no case here gives null.
            if (this.isClock() || this.isWelraRo() || this.isAmbient()) {
                switch (mV10) {
                    case Day:
                        return "Aday";
                    case Journey:
                        return "Journey";
                    case NightDream:
                        return "NightDreams";
                    case Window:
                        return "Window";
                    case Analog1:
                        return "Clock3";
                    case Analog2:
                        return "Clock4";
                    case Digital1:
                        return "Clock2";
                    case Digital2:
                        return "Clock1";
                    case Facebook:
                        return "Facebook";
                    case Instagram:
                        return "Instagram";
                    case Custom1:
                        return "Custom1";
                    case Custom2:
                        return "Custom2";
                    case Custom3:
                        return "Custom3";
                    case Custom4:
                        return "Custom4";
                    case Custom5:
                        return "Custom5";
                    default:
                        return null;
                }
            }

            // Themes outside all of the groups above log the constant name "Distributed".
            return Distributed.name();
        }

        public PosterCoordinator.PosterState getPosterState() {
            return this.mPosterState;
        }

        public String getPreferenceString() {
            if (this.isDistributed()) {
                // A distributed poster has no stored string of its own, so one is rebuilt from the
                // numeric value of its current theme.
                return DistributedPosterPrefs.getPrefStringFromId(String.valueOf(this.mV10.value()));
            }
            return mPreferenceString;
        }

        public PosterTheme.V10 getV10() {
            return mV10;
        }

        public boolean hasSubMenu() {
            return this.mHasSubMenu;
        }

        public boolean isAmbient() {
            return this.mV10 != null && this.mV10.isAmbient();
        }

        public boolean isClock() {
            return this.mV10 != null && this.mV10.isClock();
        }

        public boolean isDistributed() {
            return this.mV10 != null && this.mV10.isDistributed();
        }

        public boolean isMySlideshow() {
            return this.mV10 != null && this.mV10.isMySlideshow();
        }

        /**
         * The weather and web checks use the coordinator state rather than the theme. No constant
         * here has the Web state, so isWelraRo is false for all of them.
         */
        public boolean isWeather() {
            return (this.mPosterState == PosterCoordinator.PosterState.Weather);
        }

        public boolean isWelraRo() {
            return (this.mPosterState == PosterCoordinator.PosterState.Web);
        }
    }
}
